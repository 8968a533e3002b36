/*
 * Timer task that, when it fires, starts the agent service's connection at once through the
 * service held by the binder that scheduled it.
 */
package unnamed;

import java.util.TimerTask;

import kr.co.prilevio.TRPushAgent.TRPushAgentService;

final class ConnectTask extends TimerTask
{
	private PushAgentBinderImpl owner;
	
	ConnectTask(PushAgentBinderImpl binder)
	{
		this.owner = binder;
	}

	@Override
	public final void run() {
		TRPushAgentService.startConnectionNow(owner.service);
	}
}
