/*
 * Stand-in for the legacy GCM client helper (gcm.jar) GCMRegistrar. GCM push is an outside
 * service and is not rebuilt: register() makes a registration id on the device and delivers it
 * as GCM would, by starting <package>.GCMIntentService with the REGISTRATION intent and the
 * "registration_id" extra. The id is kept in SharedPreferences by GCMBaseIntentService.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public final class GCMRegistrar {

	private static final String TAG = "GCMRegistrar";

	static final String INTENT_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String INTENT_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	/** The stand-in runs on any device. */
	public static void checkDevice(Context context) {
		Log.d(TAG, "checkDevice: stand-in, no Google services needed");
	}

	/** Warns when the app lacks the service GCM delivers to. */
	public static void checkManifest(Context context) {
		Intent intent = new Intent(INTENT_REGISTRATION);
		intent.setClassName(context, getServiceClassName(context));
		if (context.getPackageManager().resolveService(intent, 0) == null) {
			Log.w(TAG, "no service " + getServiceClassName(context) + " declared in the manifest");
		}
	}

	/** The saved registration id, or "" when not registered. */
	public static String getRegistrationId(Context context) {
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	public static boolean isRegisteredOnServer(Context context) {
		return getPreferences(context).getBoolean(PROPERTY_ON_SERVER, false);
	}

	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent(INTENT_REGISTRATION);
		intent.setClassName(context, getServiceClassName(context));
		intent.putExtra(EXTRA_REGISTRATION_ID, UUID.randomUUID().toString());
		context.startService(intent);
	}

	static void setRegistrationId(Context context, String registrationId) {
		getPreferences(context).edit().putString(PROPERTY_REG_ID, registrationId).commit();
	}

	static String getServiceClassName(Context context) {
		return context.getPackageName() + ".GCMIntentService";
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
