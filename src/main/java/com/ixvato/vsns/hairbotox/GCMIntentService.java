/*
 * Receives push messages and registration events from the push service, keeping the registration
 * token in Preferences and routing each message one of three ways. A message carrying a "tp" extra
 * restarts the ThunderRiderPush agent instead of being shown. Otherwise, if the app is in the
 * foreground with the screen on, the extras go out as a local broadcast tagged "push_intent" =
 * "push_gcm"; in every other case a public notification is posted. Failures in the foreground or
 * notification path are caught and printed, so a bad message never escapes onMessage.
 */
package com.ixvato.vsns.hairbotox;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gcm.GCMBaseIntentService;
import com.ixvato.util.MLog;
import com.ixvato.vsns.hairbotox.app.Const;
import com.ixvato.vsns.hairbotox.app.Preferences;
import com.ixvato.vsns.hairbotox.app.VsnsApp;
import com.ixvato.vsns.hairbotox.util.NotificationUtils;
import com.ixvato.vsns.hairbotox.util.VsnsUtils;

import kr.co.prilevio.TRPushLib.PushConf;
import kr.co.prilevio.TRPushLib.ThunderRiderPush;

public class GCMIntentService extends GCMBaseIntentService
{
	private final String TAG = GCMIntentService.class.getSimpleName();

	public final static String PUSH = "com.ixvato.vsns.hairbotox.GCMIntentService.PUSH";
	/**
	 * One static Intent is reused for every broadcast; replaceExtras below swaps in the whole
	 * extras bundle each time, so nothing from an earlier message is left on it.
	 */
	private static final Intent mPushBroadcast = new Intent(PUSH);

	public GCMIntentService(){
		super(Const.PUSH_SENDER_ID);
	}

	@Override
	protected void onRegistered(Context context, String registrationId){
		if(!registrationId.equals(null)){
			savePushToken(context, registrationId);
		}
	}

	@Override
	protected void onUnregistered(Context context, String registrationId){
		if(!registrationId.equals(null)){
			removePushToken(context);
		}
	}

	@Override
	protected void onMessage(Context context, Intent intent){

		// Set for every incoming message, before the branch, so it holds whichever route the
		// message takes.
		NotificationUtils.isHandlePushNotification = true;

		Bundle	pushExtras = intent.getExtras();
		String	pushTitle	= intent.getStringExtra("title");
		String	pushMessage	= intent.getStringExtra("message");
		
	    String  keyValue = intent.getExtras().getString("tp");
	    
	    // The "tp" extra alone chooses the route: when present, the message never reaches the
	    // broadcast or notification code below.
	    if(keyValue != null){
	    	
		    PushConf mPushConf = new PushConf("HB", null, "push.example", "7777", null, null, null );
		    
	// push 생성 및 초기화
		    ThunderRiderPush.getInstance().init( context.getApplicationContext(), mPushConf );
		    
	// ThunderRiderPush agent 재구동
			ThunderRiderPush.getInstance().restartAgent( context.getApplicationContext() );
	    	
	   } else {
	    
		try
		{
			boolean isForeground = VsnsUtils.isAppRunning(context);
			boolean isScreenOn = VsnsUtils.isScreenOn(context);
	
			MLog.d("onMessage : " + pushTitle + ", " + pushMessage + ", " + isForeground + ", " + isScreenOn);
	
			// Both conditions must hold to skip the system notification. App running but screen
			// off still posts a notification.
			if(isForeground && isScreenOn){
				// This marker is written into the message's own extras bundle before it is
				// attached to the shared broadcast Intent.
				pushExtras.putString("push_intent", "push_gcm");
				mPushBroadcast.replaceExtras(pushExtras);
				VsnsApp.getLocalBroadcastManager().sendBroadcast(mPushBroadcast);
			}else{		
				triggerNotification(this, pushTitle, pushMessage, pushExtras);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	   }
	}

    @Override
    protected void onError(Context context, String errorId) {
        MLog.e("GCMIntentServiceReceived error: " + errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        return super.onRecoverableError(context, errorId);
    }

    // Sends push notification with an intent and a title within an intent
    public void triggerNotification(Context context, String title, String message, Bundle bundleData) {
        // A missing title falls back to the app name, but a missing message means no notification
        // at all.
        if (title == null) title = context.getString(R.string.app_name);

        if(message != null){
        	NotificationUtils.sendPublicNotification(context, title, message, bundleData);
        }
    }

	private void savePushToken(Context context, String pushToken)
	{
        Preferences.setUserPushToken(context, pushToken);
	}
	
	private void removePushToken(Context context)
	{
        // Unregistering stores an empty string rather than clearing the key.
        Preferences.setUserPushToken(context, "");
    }

}
