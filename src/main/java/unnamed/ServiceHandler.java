/*
 * Runs on the handler's thread and routes each message code to a service call. Code 1 broadcasts
 * the packet in obj, 2 passes arg1 to onConnectionError, 5 passes arg1 to stopServiceIfIdle, and 3
 * clears the connection. Code 4 or any other code does nothing.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

import kr.co.prilevio.TRPushAgent.TRPushAgentService;

public final class ServiceHandler extends Handler {

	public ServiceHandler(TRPushAgentService service) {
		this.service = service;
	}

	@Override
	public final void handleMessage(Message message) {   
		switch (message.what)
		{    
			case 1:
				TRPushAgentService.broadcastMessage(this.service, (Packet)message.obj);
				break;
			case 2:
				TRPushAgentService.onConnectionError(this.service, message.arg1);
				break;    
			case 5:
				TRPushAgentService.stopServiceIfIdle(this.service, message.arg1);
				break;   
			case 4:
				break;
			case 3:
				TRPushAgentService.clearConnection(this.service);
		}
	}
	
	private TRPushAgentService service;
}
