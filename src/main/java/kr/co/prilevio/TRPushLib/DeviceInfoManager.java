/*
 * Static helpers that read device details: a hashed device ID, the phone number, the OS version,
 * the model and a fixed platform code. Each value except the ID and the platform code is logged as
 * it is read.
 */
package kr.co.prilevio.TRPushLib;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import kr.co.prilevio.TRPushLib.etc.LogUtility;

import unnamed.PushServiceLocator;

public class DeviceInfoManager {
	
	private static String tag = "DeviceInfoManager";
	
	public static String getCombinedDeviceID(Context ctx) {
		return PushServiceLocator.toMd5Hex(PushServiceLocator.getMacAddressBytes(ctx));
	}

	public static String getPhoneNumber(Context context) {
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

		String strPhoneNumber = null;

		if(tm!=null){
			// A number starting with +82 loses that prefix and gains a leading 0, so +821012345678
			// becomes 01012345678. A null line number gives an empty string, while a null
			// TelephonyManager leaves the result null.
			strPhoneNumber = tm.getLine1Number()!=null ? (tm.getLine1Number().startsWith("+82") ?
					"0"+tm.getLine1Number().substring(3) : tm.getLine1Number()) : "";
			strPhoneNumber = strPhoneNumber==null ? "" : strPhoneNumber;
		}

		LogUtility.common_l(false, tag, "getPhoneNumber:["+strPhoneNumber+"]");

		return strPhoneNumber;
	}
	
	public static String getOSVersion() {
		String strOSVersion = Build.VERSION.RELEASE;
		strOSVersion = strOSVersion==null ? "" : strOSVersion;
		
		LogUtility.common_l(false, tag, "getOSVersion:["+strOSVersion+"]");
		
		return strOSVersion;
	}
	
	public static String getModelName() {
		String strModelName = Build.MODEL;
		// Falls back to "unknown", whereas getOSVersion falls back to an empty string.
		strModelName = strModelName==null ? "unknown" : strModelName;
		
		LogUtility.common_l(false, tag, "getModelName:["+strModelName+"]");
		
		return strModelName;
	}
	
	public static String getOSPlatform() {
		return "A"; // for Android
	}
}
