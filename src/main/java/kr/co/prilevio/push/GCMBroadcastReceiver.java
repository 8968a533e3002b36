/*
 * Restarts the push agent when a platform push broadcast arrives. It acts only on the C2DM receive
 * action with a "tp" extra. It then builds a push configuration from the app ID and the
 * development delivery host and port in PushConfClient. Next it initialises the ThunderRiderPush
 * singleton with that configuration, and finally asks it to restart the agent.
 */
package kr.co.prilevio.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kr.co.prilevio.TRPushLib.PushConf;
import kr.co.prilevio.TRPushLib.ThunderRiderPush;
import kr.co.prilevio.TRPushLib.etc.LogUtility;

public class GCMBroadcastReceiver extends BroadcastReceiver  
{
	@Override
	public void onReceive(Context context, Intent intent) {
		LogUtility.common_l(false, "push", "GCMBroadcastReceiver onReceive");
		String action = intent.getAction();
		if(action.equals("com.google.android.c2dm.intent.RECEIVE")) {
			if(intent.hasExtra("tp") == true) {
				LogUtility.common_l(false, "push", "GCMBroadcastReceiver onReceive GCM");
				
				LogUtility.common_l(true, "push", "GCMBroadcastReceiver onReceive - Agent is restarting.");
				// Only the development endpoint pair is passed here, whatever
				// PushConfClient.ISREAL holds.
				PushConf conf_push = new PushConf(PushConfClient.APP_ID, null, PushConfClient.DELIVERY_ADDR_DEV, PushConfClient.DELIVERY_PORT_DEV, null, null, null);
				ThunderRiderPush.getInstance().init(context.getApplicationContext(), conf_push);
			    ThunderRiderPush.getInstance().restartAgent(context.getApplicationContext());
			}
		}
	}
}
