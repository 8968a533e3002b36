/*
 * Stand-in for the legacy GCM client helper (gcm.jar) GCMBroadcastReceiver, declared in the
 * manifest: hands the GCM RECEIVE and REGISTRATION intents on to <package>.GCMIntentService.
 */
package com.google.android.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		Intent service = new Intent(intent);
		service.setClassName(context, GCMRegistrar.getServiceClassName(context));
		context.startService(service);
		setResult(Activity.RESULT_OK, null, null);
	}
}
