/*
 * Checks MainActivity under Robolectric, reading the shadow WebView's last loaded URL. The
 * launcher intent opens the homepage with five captioned tabs, and each tab loads its page. A push
 * notice's OK button forwards its toUrl to the running main screen.
 */
package kr.co.zenvavo.withcarpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import kr.co.zenvavo.withcarpool.AppTestSupport;
import kr.co.zenvavo.withcarpool.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private Context context;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetHttpRequester();
		context = RuntimeEnvironment.getApplication();
	}

	private static String loadedUrl(MainActivity activity) {
		return shadowOf((WebView) activity.findViewById(R.id.mainWebView)).getLastLoadedUrl();
	}

	@Test
	public void launchShowsHomePageAndFiveTabs() {
		// This resolves through the manifest, so it also checks that MainActivity is the declared
		// launcher activity.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

		// The expected URLs depend on the homepage string and HttpRequester.SERVER_HOST both
		// naming app-server.example.
		assertEquals("http://app-server.example/", loadedUrl(activity));
		String[] captions = new String[MainActivity.MENU_BUTTONS.length];
		for (int i = 0; i < MainActivity.MENU_BUTTONS.length; i++) {
			captions[i] = ((Button) activity.findViewById(MainActivity.MENU_BUTTONS[i])).getText().toString();
		}
		assertEquals("[Search, Register, Matching, History, More]", Arrays.toString(captions));
	}

	@Test
	public void eachTabOpensItsPage() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// These are in MENU_BUTTONS order, which is also the order of HttpRequester.MENU_LINKS.
		String[] pages = {"/carpool/list.do", "/carpool/register.do", "/mycarpool/list.do", "/carpool/history.do", "/etc/more.do"};
		for (int i = 0; i < MainActivity.MENU_BUTTONS.length; i++) {
			activity.findViewById(MainActivity.MENU_BUTTONS[i]).performClick();
			assertEquals("http://app-server.example" + pages[i], loadedUrl(activity));
		}
	}

	@Test
	public void pushNoticeShowsMessageAndOkOpensItsUrlInRunningMainScreen() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		String toUrl = "http://app-server.example/mycarpool/list.do";
		Intent push = new Intent(context, ShowPushMsgActivity.class).putExtra("msg", "A ride matched").putExtra("toUrl", toUrl);

		ShowPushMsgActivity notice = Robolectric.buildActivity(ShowPushMsgActivity.class, push).setup().get();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("A ride matched", shadowOf(dialog).getMessage().toString());
		// FLAG_SHOW_WHEN_LOCKED lets the notice appear above the lock screen.
		assertTrue((notice.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs whatever the click posted to the main Looper before the notice's state is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(notice.isFinishing());
		Intent forward = shadowOf(notice).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), forward.getComponent().getClassName());
		// The check is exact, so any extra flag fails it. With CLEAR_TOP and SINGLE_TOP, a running
		// MainActivity gets the intent in onNewIntent instead of being recreated.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, forward.getFlags());

		// Robolectric does not deliver the recorded intent by itself, so it is handed to the
		// running activity here.
		main.newIntent(forward);
		assertEquals(toUrl, loadedUrl(main.get()));
	}
}
