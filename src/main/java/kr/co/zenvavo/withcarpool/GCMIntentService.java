/*
 * Connects the push library's callbacks to the app. When the library delivers a new registration
 * id, onRegistered passes it to registerOnServer. That method posts the id as the regId form field
 * to REGISTER_PATH through the shared HttpRequester. A received push starts ShowPushMsgActivity
 * and carries over the push's msg and toUrl extras. Registration errors are only logged.
 */
package kr.co.zenvavo.withcarpool;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import java.util.HashMap;
import java.util.Map;

import kr.co.zenvavo.withcarpool.activities.ShowPushMsgActivity;
import kr.co.zenvavo.withcarpool.net.HttpRequester;

/**
 * The app's push service: sends the registration id to the app server and shows push messages.
 */
public class GCMIntentService extends GCMBaseIntentService {
	private static final String TAG = "GCMIntentService";
	// Relative to HttpRequester.SERVER_URL.
	public static final String REGISTER_PATH = "/gcm/register.do";
	public static final String FIELD_REG_ID = "regId";

	@Override
	public void onCreate() {
		super.onCreate();
		// HttpRequester's handler binds to the Looper of the thread that first creates it.
		HttpRequester.instance(getApplicationContext());
	}

	/**
	 * Posts the registration id to the app server; OnPushRegistrationOnServer records its answer.
	 */
	public static void registerOnServer(Context context, String regId) {
		// The key identifies this request to HttpRequester, and the same value is passed to the
		// listener's constructor.
		int key = HttpRequester.getNextKey();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(FIELD_REG_ID, regId);
		HttpRequester.instance(context).requestText(key, REGISTER_PATH, params, new OnPushRegistrationOnServer(context, key));
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		registerOnServer(context, registrationId);
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.e(TAG, "registration failed: " + errorId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Intent msgIntent = new Intent(context, ShowPushMsgActivity.class);
		// A service has no task of its own, so an activity started from it needs
		// FLAG_ACTIVITY_NEW_TASK.
		msgIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		msgIntent.putExtra("msg", intent.getStringExtra("msg"));
		msgIntent.putExtra("toUrl", intent.getStringExtra("toUrl"));
		context.startActivity(msgIntent);
	}
}
