package com.ixvato.util;

import android.util.Log;

import com.ixvato.vsns.hairbotox.BuildConfig;

/**
 * 앱 공통 로그. 디버그 빌드에서만 남긴다.<br>
 *
 * 인자가 있으면 msg를 String.format 형식으로 쓴다. 예) MLog.d("not found : %s", path)
 */
public class MLog {

	private static final String TAG = "HairBotox";

	public static void d(String msg, Object... args) {
		if (BuildConfig.DEBUG)
			Log.d(TAG, format(msg, args));
	}

	public static void w(String msg, Object... args) {
		if (BuildConfig.DEBUG)
			Log.w(TAG, format(msg, args));
	}

	public static void e(String msg, Object... args) {
		if (BuildConfig.DEBUG)
			Log.e(TAG, format(msg, args));
	}

	private static String format(String msg, Object... args) {
		if (args == null || args.length == 0)
			return String.valueOf(msg);
		return String.format(msg, args);
	}
}
