/*
 * Service-side implementation of the agent's binder calls, working on the service only through its
 * static accessors. connect and reconnect each cancel any pending timer and task of their own kind
 * and schedule a fresh one 5 seconds ahead. Repeated calls within that window therefore leave only
 * the latest one pending. setUserInfo stores the user and device ids on the service and in its
 * preferences, and getStatus reports the active flag and start time.
 */
package unnamed;

import java.util.Timer;

import kr.co.prilevio.TRPushAgent.TRPushAgentService;
import kr.co.prilevio.TRPushLib.ThunderRiderPush;

public final class PushAgentBinderImpl extends PushAgentBinderStub {
	
	public PushAgentBinderImpl(TRPushAgentService service) {
		this.service = service;
	}

	@Override
	public final void connect() {
		Logger.log(true, "push", "TRPushAgentService : connect");
		
		if (TRPushAgentService.getConnectTimer(service) != null) {
			TRPushAgentService.getConnectTimer(service).cancel();
			TRPushAgentService.setConnectTimer(service, null);
		}
		
		if (TRPushAgentService.getConnectTask(service) != null) {
			TRPushAgentService.getConnectTask(service).cancel();
			TRPushAgentService.setConnectTask(service, null);
		}
		
		// A new Timer and task are created each time because a cancelled Timer cannot schedule
		// again and a TimerTask can be scheduled only once.
		TRPushAgentService.setConnectTask(service, new ConnectTask(this));
		TRPushAgentService.setConnectTimer(service, new Timer());
		TRPushAgentService.getConnectTimer(service).schedule(TRPushAgentService.getConnectTask(service), 5000L);
	}

	@Override
	public final void reconnect() {
		// restartConnection runs immediately, before the delayed ReconnectTask, which later closes
		// the connection and starts it again.
		TRPushAgentService.restartConnection(service);
		
		Logger.log(true, "push", "TRPushAgentService : reconnect : " + TRPushAgentService.getUserNo(service) + ", " + TRPushAgentService.getDeviceId(service));
		
		if (TRPushAgentService.getReconnectTimer(service) != null) {
			TRPushAgentService.getReconnectTimer(service).cancel();
			TRPushAgentService.setReconnectTimer(service, null);
		}
		
		if (TRPushAgentService.getReconnectTask(service) != null) {
			TRPushAgentService.getReconnectTask(service).cancel();
			TRPushAgentService.setReconnectTask(service, null);
		}
		
		TRPushAgentService.setReconnectTask(service, new ReconnectTask(this));
		TRPushAgentService.setReconnectTimer(service, new Timer());
		TRPushAgentService.getReconnectTimer(service).schedule(TRPushAgentService.getReconnectTask(service), 5000L);
	}

	@Override
	public final void setUserInfo(String _strUserNo, String _strDeviceID) {
		Logger.log(false, "push", "_strUserNo = " + _strUserNo + ", _strDeviceID = " + _strDeviceID);
		TRPushAgentService.setUserNo(service, _strUserNo);
		TRPushAgentService.setDeviceId(service, _strDeviceID);
		TRPushAgentService.getPreferences(service).putString("userNo", TRPushAgentService.getUserNo(service));
		TRPushAgentService.getPreferences(service).putString("devId", TRPushAgentService.getDeviceId(service));
	}
	
	@Override
	public final String[] getStatus() {
		// Only the connected-state and start-time slots are filled; any other slots stay null.
		String[] status = new String[ThunderRiderPush.CONNECTION_INFO_SIZE];
		
		String active;
		if (TRPushAgentService.isActive(service))
			active = "true";
		else {
			active = "false";
		}
		
		status[ThunderRiderPush.CONNECTION_INFO_CONNECTED_STATE_INDEX] = active;
		
		status[ThunderRiderPush.CONNECTION_INFO_CONNECTED_TIME_STATE_INDEX] = String.valueOf(TRPushAgentService.getStartTime(service));
		
		return status;
	}

	@Override
	public final int getVersion() {
		return 1;
	}
	
	/**
	 * Package-private so that ConnectTask and ReconnectTask can reach the service through their
	 * owner.
	 */
	TRPushAgentService service;
}
