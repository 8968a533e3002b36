/*
 * Reacts to package-removal broadcasts. When this app itself is uninstalled rather than replaced,
 * it looks up the running push agent through PushServiceLocator and starts that agent's service
 * with a deleteAppId extra, which TRPushAgentService.onStartCommand passes to its connection.
 */
package kr.co.prilevio.TRPushAgent;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import unnamed.Logger;
import unnamed.PushServiceLocator;

public class PackageRemoveReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Logger.log(false, "push", "PackageRemoveReceiver getAction : " + intent.getAction() + ", Scheme : "+ intent.getData().toString());

        if (intent.getAction().equals("android.intent.action.PACKAGE_REMOVED")) {
            PushServiceLocator locator = PushServiceLocator.getInstance();
            // The data is a package URI such as package:a.b; substring(8) drops the 8-character
            // scheme prefix and leaves a.b.
            String deletedAppId = intent.getData().toString().substring(8);
            // Defaults to true, so a broadcast without EXTRA_REPLACING is treated as an update and
            // ignored.
            boolean isReplacing = intent.getExtras().getBoolean(Intent.EXTRA_REPLACING, true);
            String selfId = context.getApplicationContext().getPackageName();

            if (isReplacing == false && deletedAppId.equals(selfId)) {
                locator.searchRunningService(context);

                Intent i = new Intent();
                // If the locator found no running agent or no package name, nothing is sent.
                if(locator.runningServiceInfo == null || locator.runningServiceInfo.packageName == null)
                    return;

                Logger.logFiltered(false, "push", "sendDeleteAppId startService ==> " + locator.runningServiceInfo.packageName);
                i.setComponent(new ComponentName(locator.runningServiceInfo.packageName,
                        "kr.co.prilevio.TRPushAgent.TRPushAgentService"));
                i.putExtra("deleteAppId", "HB");

                context.startService(i);
            }
        }
    }

}
