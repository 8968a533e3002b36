/*
 * Timer task that closes the agent service's current connection and then starts a new one
 * immediately, in that order.
 */
package unnamed;

import java.util.TimerTask;

import kr.co.prilevio.TRPushAgent.TRPushAgentService;

final class ReconnectTask extends TimerTask
{
	private PushAgentBinderImpl owner;
	
	ReconnectTask(PushAgentBinderImpl binder)
	{
		this.owner = binder;
	}

	@Override
	public final void run() {
		owner.service.closeConnection();
		TRPushAgentService.startConnectionNow(owner.service);
	}
}
