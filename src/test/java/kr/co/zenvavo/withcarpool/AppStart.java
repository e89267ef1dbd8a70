/*
 * Starts the app as the launcher would, under Robolectric, with AppServer acting as the HTTP
 * proxy. It drives push registration through to that server, then prints the loaded page, the tab
 * captions and the registration state. The launch activity is found from the manifest rather than
 * named in code. The finally block always stops the server, which also clears the proxy
 * properties.
 */
package kr.co.zenvavo.withcarpool;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import appserver.AppServer;
import kr.co.zenvavo.withcarpool.activities.MainActivity;

/**
 * The README's start, not a test (surefire's default names leave it out): does the host's part
 * under Robolectric, with the app-server stand-in, and prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		AppServer server = new AppServer();
		server.useAsProxy();
		try {
			Application app = RuntimeEnvironment.getApplication();
			// The launcher: the manifest's MAIN/LAUNCHER activity, started in a new task.
			Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
			// get(0) throws when no activity matches the launcher intent, and takes the first one
			// when several do.
			ActivityInfo info = app.getPackageManager().queryIntentActivities(launch, 0).get(0).activityInfo;
			launch.setClassName(info.packageName, info.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Activity main = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), launch).setup().get();

			// Android: hands the push service's answer to the receiver and runs the service it starts.
			shadowOf(Looper.getMainLooper()).idle();
			Intent service = shadowOf(app).getNextStartedService();
			// There is no started service when an id was already stored, because MainActivity then
			// asks for no new id.
			if (service != null) {
				Robolectric.buildIntentService(Class.forName(service.getComponent().getClassName()).asSubclass(IntentService.class), service)
						.create().handleIntent();
			}
			// The post's answer is handled on the main Looper, so the loop idles it until the
			// server holds an id and the flag is set. After ten seconds the false result is
			// ignored, and the printout then shows it.
			AppTestSupport.idleUntil(() -> !server.getRegistrationIds().isEmpty() && GCMRegistrar.isRegisteredOnServer(app));

			System.out.println("web view: " + shadowOf((WebView) main.findViewById(R.id.mainWebView)).getLastLoadedUrl());
			StringBuilder tabs = new StringBuilder();
			for (int id : MainActivity.MENU_BUTTONS) {
				tabs.append(" [").append(((Button) main.findViewById(id)).getText()).append(']');
			}
			System.out.println("tabs:" + tabs);
			System.out.println("push registration id: " + GCMRegistrar.getRegistrationId(app)
					+ ", accepted by the app server: " + GCMRegistrar.isRegisteredOnServer(app));
		} finally {
			server.stop();
		}
	}
}
