/*
 * Rebinds the push service when the agent broadcasts its bind-request action; any other action is
 * only logged.
 */
package kr.co.prilevio.TRPushLib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kr.co.prilevio.TRPushLib.etc.LogUtility;

public class BindBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		LogUtility.common_l(false, "BindBroadcastReceiver", "BindBroadcastReceiver!!! action:" + intent.getAction());

		// The constant comes first, so a null action yields false instead of throwing.
		if ("kr.co.prilevio.TRPushAgent.BIND_REQUEST".equals(intent.getAction())) {
			ThunderRiderPush.getInstance().bindService();
		}
	}

}
