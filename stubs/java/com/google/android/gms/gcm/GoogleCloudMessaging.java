/*
 * Stand-in for Play services' GoogleCloudMessaging. GCM is an outside service and is not rebuilt:
 * register() answers a registration token made on the device.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	private static GoogleCloudMessaging sInstance;

	private GoogleCloudMessaging() {
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (sInstance == null) sInstance = new GoogleCloudMessaging();
		return sInstance;
	}

	/** A new registration token for the sender ids; blocking, like the real call. */
	public String register(String... senderIds) throws IOException {
		return UUID.randomUUID().toString();
	}
}
