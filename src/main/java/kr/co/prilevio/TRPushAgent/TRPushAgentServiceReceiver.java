/*
 * Starts the push agent service after boot or after the restart alarm scheduled by
 * TRPushAgentService.onDestroy. It asks PushServiceLocator for the installed agent package and
 * starts TRPushAgentService there if no running agent is recorded. It then records that package as
 * the running one.
 */
package kr.co.prilevio.TRPushAgent;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import unnamed.Logger;
import unnamed.PushServiceLocator;

public class TRPushAgentServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if(intent.getAction().equals("android.intent.action.BOOT_COMPLETED") ||
                intent.getAction().equals("intent.action.RESTART_SERVICE")) {
            Logger.log(false, "push", "TRPushAgentServiceReceiver onReceive - " + intent.getAction());

            PushServiceLocator locator = PushServiceLocator.getInstance();

            locator.initPackageName(context);

            // Skipped when no installed agent was found or one is already recorded as running.
            if(locator.installServiceInfo.packageName != null && locator.runningServiceInfo.packageName == null) {
                Logger.logFiltered(false, "push", "startService startService ==> " + locator.installServiceInfo.packageName);
                context.startService(new Intent().setComponent(new ComponentName(locator.installServiceInfo.packageName,
                        "kr.co.prilevio.TRPushAgent.TRPushAgentService")));
            }

            // Recorded even when nothing was started, so that the next broadcast sees a running
            // package and starts nothing.
            locator.runningServiceInfo.packageName = locator.installServiceInfo.packageName;
        }
    }
}
