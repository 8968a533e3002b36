/*
 * Stand-in for the Crashlytics crash-report SDK: crash reporting is an outside service, so start
 * only logs that it was asked for.
 */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {

	public static void start(Context context) {
		Log.i("Crashlytics", "start (stand-in, no crash reports sent) for " + context.getPackageName());
	}
}
