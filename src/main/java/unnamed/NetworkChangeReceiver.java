/*
 * Reacts to connectivity-change broadcasts by comparing the service's recorded connected flag with
 * a fresh check, then closing, restarting or starting the push connection. The fresh check,
 * isNetworkConnected, also moves the current network type into the last type and records the new
 * one. That is why it runs before the type comparison in onReceive. All state is read and written
 * through the service's static accessors.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import kr.co.prilevio.TRPushAgent.TRPushAgentService;

public final class NetworkChangeReceiver extends BroadcastReceiver {
	public NetworkChangeReceiver(TRPushAgentService service) {
		this.service = service;
	}
	
	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ((action != null) && (action.equals("android.net.conn.CONNECTIVITY_CHANGE"))) {
			Logger.log(true, "smartset", "ConnectivityManager.CONNECTIVITY_ACTION!!!");

			// There are three cases. Connected before and after with a different type: reconnect.
			// Connected before and not now: record the flag and close. Not connected before and
			// connected now: record the flag and start. Not connected before or after does
			// nothing.
			boolean networkStatus = isNetworkConnected(context);
			if (TRPushAgentService.isNetworkConnected(this.service))
			{
				if (networkStatus)
				{
					// When the service has no connection object, a type change triggers nothing.
					if (this.service.connection != null)
					{
						if (TRPushAgentService.getNetworkType(this.service) != TRPushAgentService.getLastNetworkType(this.service)) {
							Logger.log(true, "push", "[" + TRPushAgentService.getLastNetworkType(this.service) + "]Connected --> [" + TRPushAgentService.getNetworkType(this.service) + "]Connected reConnect!!!");
							this.service.closeConnection();
							TRPushAgentService.startConnectionNow(this.service);
						}
					}
				} else {
					Logger.log(true, "push", "Connected --> Disconnected closeConn!!!");
					TRPushAgentService.setNetworkConnected(this.service, networkStatus);
					this.service.closeConnection();
				}
			} else if (networkStatus) {
				Logger.log(true, "push", "Disconnected --> Connected startConn!!!");
				TRPushAgentService.setNetworkConnected(this.service, networkStatus);
				TRPushAgentService.startConnectionNow(this.service);
			}
		}
	}

	/**
	 * Returns true only when an active network exists and is both available and connected. A
	 * missing ConnectivityManager or no active network gives false.
	 */
	public final boolean isNetworkConnected(Context context) {
		boolean status = false;
		ConnectivityManager connectManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectManager != null) {
			NetworkInfo networkInfo = connectManager.getActiveNetworkInfo();
			if (networkInfo != null) {
				status = networkInfo.isAvailable();
 				if (status) {
					status = networkInfo.isConnected();
					if(status){
						// This check has a side effect: on each connected check the previous type
						// moves into lastNetworkType and the current type is stored as networkType,
						// which the comparison above depends on.
						TRPushAgentService.setLastNetworkType(this.service, TRPushAgentService.getNetworkType(this.service));
						TRPushAgentService.setNetworkType(this.service, networkInfo.getType());
					}
				}
				Logger.log(true, "push", "NetworkStatus[" + networkInfo.getTypeName() + "]!!! bAvailable:" + networkInfo.isAvailable()
						+ " bConnected:" + status + " bFailover:" + networkInfo.isFailover());
			}
		}
		return status;
	}
	
	private TRPushAgentService service;
}
