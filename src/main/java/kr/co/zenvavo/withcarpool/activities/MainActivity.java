/*
 * Shows the app's web pages in one WebView. Each of the five tab buttons loads the server page at
 * the same index of HttpRequester.MENU_LINKS. The first page is a push's toUrl, or the homepage
 * string when there is none. onCreate also starts push registration: a new id is requested when
 * none is stored, and a stored id that the app server has not yet accepted is posted again, so a
 * failed post is retried on the next start. onNewIntent loads a later push's toUrl into the same
 * view.
 */
package kr.co.zenvavo.withcarpool.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gcm.GCMRegistrar;

import kr.co.zenvavo.withcarpool.GCMIntentService;
import kr.co.zenvavo.withcarpool.R;
import kr.co.zenvavo.withcarpool.net.HttpRequester;

/**
 * The main screen: the web view with the five menu tabs below it. Starts the push registration.
 */
public class MainActivity extends Activity {
	// In the order of HttpRequester.MENU_LINKS.
	public static final int[] MENU_BUTTONS = {R.id.searchButton, R.id.registerButton, R.id.matchingButton, R.id.historyButton, R.id.moreButton};

	private WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// HttpRequester's handler binds to the Looper of the thread that first creates it.
		HttpRequester.instance(getApplicationContext());

		webView = (WebView) findViewById(R.id.mainWebView);
		// Without its own WebViewClient, a link tapped in the page would be handed to another app
		// instead of loading in this view.
		webView.setWebViewClient(new WebViewClient());
		for (int i = 0; i < MENU_BUTTONS.length; i++) {
			final String link = "http://" + HttpRequester.SERVER_HOST + HttpRequester.MENU_LINKS[i];
			findViewById(MENU_BUTTONS[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					webView.loadUrl(link);
				}
			});
		}

		String toUrl = getIntent().getStringExtra("toUrl");
		webView.loadUrl(toUrl != null ? toUrl : getString(R.string.homepage_url));

		String regId = GCMRegistrar.getRegistrationId(this);
		if (regId.length() == 0) {
			GCMRegistrar.register(this);
		} else if (!GCMRegistrar.isRegisteredOnServer(this)) {
			GCMIntentService.registerOnServer(getApplicationContext(), regId);
		}
	}

	/**
	 * A running MainActivity brought forward by ShowPushMsgActivity gets its toUrl here.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		String toUrl = intent.getStringExtra("toUrl");
		if (toUrl != null) {
			webView.loadUrl(toUrl);
		}
	}
}
