/*
 * On an alarm broadcast, wakes the connection of the agent service held by PushServiceLocator.
 */
package kr.co.prilevio.TRPushAgent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.PushServiceLocator;

public class WakeUpAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        PushServiceLocator locator = PushServiceLocator.getInstance();
        TRPushAgentService service = locator.agentService;

        // A missing service or connection throws; the exception is caught and printed, so the
        // broadcast is simply ignored.
        try {
            service.connection.wakeUp();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
