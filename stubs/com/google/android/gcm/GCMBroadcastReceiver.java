/*
 * Stand-in for the push service's client library (com.google.android.gcm), which no registry
 * serves: hands the push service's intents to the app's <package>.GCMIntentService.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		// The library's receiver also holds a wake lock for the service, but this stub starts the
		// service without one.
		Intent serviceIntent = new Intent(intent);
		serviceIntent.setClassName(context, context.getPackageName() + ".GCMIntentService");
		context.startService(serviceIntent);
	}
}
