/*
 * Turns push listener callbacks into messages on the service's handler, so they are processed on
 * that handler's thread in the order posted. The what codes 1, 2, 3 and 5 match the cases
 * ServiceHandler dispatches. Code 1 carries the packet in obj, 2 the error code in arg1, 3 no
 * payload, and 5 the remaining-app count in arg1.
 */
package unnamed;

import android.os.Message;

import kr.co.prilevio.TRPushAgent.TRPushAgentService;

public final class PushEventSender implements PushListener {
	public PushEventSender(TRPushAgentService service) {
		this.service = service;
	}

	@Override
	public final void onMessageReceived(Packet packet) {
		Message message = Message.obtain(TRPushAgentService.getHandler(this.service), 1, 0, 0, packet);
		TRPushAgentService.getHandler(this.service).sendMessage(message);
	}

	@Override
	public final void onLoginError(int errorCode) {
		Message message = Message.obtain(TRPushAgentService.getHandler(this.service), 2, errorCode, 0, null);
		TRPushAgentService.getHandler(this.service).sendMessage(message);
	}

	@Override
	public final void onLoginSuccess() {
		Message message = Message.obtain(TRPushAgentService.getHandler(this.service), 3, 0, 0, null);
		TRPushAgentService.getHandler(this.service).sendMessage(message);
	}

	@Override
	public final void onAppRemoved(int remainingApps) {
		Message message = Message.obtain(TRPushAgentService.getHandler(this.service), 5, remainingApps, 0, null);
		TRPushAgentService.getHandler(this.service).sendMessage(message);
	}

	private TRPushAgentService service;
}
