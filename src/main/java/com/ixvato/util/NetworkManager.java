/*
 * Reports whether Wi-Fi or mobile data is both available and connected, and shows a long toast
 * from a string resource when neither is.
 */
package com.ixvato.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.ixvato.vsns.hairbotox.R;

public class NetworkManager {

	/** Check Network Connection */
	public static boolean hasNetworkConnection(Context context) {
		boolean WifiAvail = false;
		boolean WifiConn = false;
		boolean MobileAvail = false;
		boolean MobileConn = false;

		// A null context or a finishing activity returns true at once, so no toast is attempted on
		// it.
		if (context == null || ((context instanceof Activity) && ((Activity) context).isFinishing())) {
			return true;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (ni != null) {
			WifiAvail = ni.isAvailable();
			WifiConn = ni.isConnected();
		}
		ni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (ni != null) {
			MobileAvail = ni.isAvailable();
			MobileConn = ni.isConnected();
		}

		// Each network counts only when available and connected, e.g. Wi-Fi available but not
		// connected plus mobile connected still returns true.
		if ((WifiAvail && WifiConn) || (MobileAvail && MobileConn)) {
			return true;
		} else {
			Toast.makeText(context, R.string.network_is_not_available, Toast.LENGTH_LONG).show();
			return false;
		}

	}

}
