/*
 * Checks the push path end to end under Robolectric. A registration id reaches AppServer and is
 * marked accepted, and an id whose post failed is posted again by the next MainActivity start. A
 * refusal or a non-JSON answer clears the accepted flag, and a push message opens
 * ShowPushMsgActivity with its text. Each test resets the HttpRequester singleton and routes HTTP
 * through a new AppServer proxy, which tearDown stops.
 */
package kr.co.zenvavo.withcarpool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gcm.GCMRegistrar;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import appserver.AppServer;
import kr.co.zenvavo.withcarpool.activities.MainActivity;
import kr.co.zenvavo.withcarpool.activities.ShowPushMsgActivity;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {
	private Application app;
	private AppServer server;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetHttpRequester();
		app = RuntimeEnvironment.getApplication();
		server = new AppServer();
		server.useAsProxy();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	// Android's part: delivers the push service's broadcast to the receiver, then runs the service
	// that the receiver starts.
	private void deliverToService() {
		// Registering only queues a broadcast. Idling delivers it to the receiver, whose
		// startService is only recorded here, so the service is then run by hand.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildIntentService(GCMIntentService.class, started).create().handleIntent();
	}

	@Test
	public void registrationIsPostedToServerAndRecorded() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup();
		deliverToService();

		assertTrue(AppTestSupport.idleUntil(() -> GCMRegistrar.isRegisteredOnServer(app)));
		String regId = GCMRegistrar.getRegistrationId(app);
		assertTrue(regId.length() > 0);
		assertEquals(Collections.singletonList(regId), server.getRegistrationIds());
	}

	@Test
	public void idNotAcceptedIsPostedAgainOnNextStart() throws Exception {
		// The first post fails: nothing listens at the proxy port any more.
		String closedPort = System.getProperty("http.proxyPort");
		server.stop();
		// stop() cleared the proxy properties, so they are set again pointing at the dead port;
		// the post then fails rather than going straight to the real host.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", closedPort);
		Robolectric.buildActivity(MainActivity.class).setup();
		deliverToService();
		// The post runs on another thread, and its answer is handled only when the Looper idles.
		// The flag set here therefore turns false only once the failure has been handled.
		GCMRegistrar.setRegisteredOnServer(app, true);
		assertTrue(AppTestSupport.idleUntil(() -> !GCMRegistrar.isRegisteredOnServer(app)));

		server = new AppServer();
		server.useAsProxy();
		// This start finds the stored id with the flag false, so it posts that id instead of
		// registering anew. The null next service below confirms that.
		Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(AppTestSupport.idleUntil(() -> GCMRegistrar.isRegisteredOnServer(app)));
		assertEquals(Collections.singletonList(GCMRegistrar.getRegistrationId(app)), server.getRegistrationIds());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void refusalOrNonJsonAnswerLeavesRegistrationUnrecorded() throws Exception {
		// The server stand-in refuses a registration without an id.
		GCMRegistrar.setRegisteredOnServer(app, true);
		// An empty id goes out as an empty regId field, which AppServer answers with result false.
		GCMIntentService.registerOnServer(app, "");
		assertTrue(AppTestSupport.idleUntil(() -> !GCMRegistrar.isRegisteredOnServer(app)));

		HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		page.createContext("/", exchange -> {
			byte[] html = "<html>maintenance</html>".getBytes("utf-8");
			exchange.sendResponseHeaders(200, html.length);
			exchange.getResponseBody().write(html);
			exchange.close();
		});
		page.start();
		try {
			System.setProperty("http.proxyPort", Integer.toString(page.getAddress().getPort()));
			GCMRegistrar.setRegisteredOnServer(app, true);
			GCMIntentService.registerOnServer(app, "some-id");
			assertTrue(AppTestSupport.idleUntil(() -> !GCMRegistrar.isRegisteredOnServer(app)));
		} finally {
			page.stop(0);
		}
	}

	@Test
	public void pushMessageOpensNoticeWithItsMessage() throws Exception {
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.putExtra("msg", "Your ride leaves at 8").putExtra("toUrl", "http://app-server.example/carpool/history.do");
		// The receiver copies the whole intent, extras included, into the service intent, and the
		// base class sends this RECEIVE action to onMessage.
		app.sendBroadcast(push);
		deliverToService();

		Intent notice = shadowOf(app).getNextStartedActivity();
		assertEquals(ShowPushMsgActivity.class.getName(), notice.getComponent().getClassName());
		assertEquals("http://app-server.example/carpool/history.do", notice.getStringExtra("toUrl"));
		// startActivity is only recorded, so the notice is built here so that its setup shows the
		// dialog.
		Robolectric.buildActivity(ShowPushMsgActivity.class, notice).setup();
		assertEquals("Your ride leaves at 8", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
	}
}
