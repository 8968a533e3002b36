/*
 * Handles message-received broadcasts from the push agent. It parses the "msgTable" extra into a
 * MessageTable and drops any message whose app ID differs from PushConfClient.APP_ID, then routes
 * the rest. If the message's ext code resolves to the JPG or PNG popup index,
 * ImagePushMessageActivity opens directly. Any other message goes out as a local broadcast when
 * this app's own activity is on top, or as a tray notification otherwise. MessageTable keeps the
 * parsed JSON fields, with defaults for absent keys.
 */
package kr.co.prilevio.push;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.view.View;

import com.ixvato.util.MLog;
import com.ixvato.vsns.hairbotox.R;
import com.ixvato.vsns.hairbotox.activity.ImagePushMessageActivity;
import com.ixvato.vsns.hairbotox.activity.MainActivity;
import com.ixvato.vsns.hairbotox.activity.SplashScreenActivity;
import com.ixvato.vsns.hairbotox.app.Preferences;
import com.ixvato.vsns.hairbotox.app.VsnsApp;
import com.ixvato.vsns.hairbotox.util.NotificationUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import kr.co.prilevio.TRPushLib.ThunderRiderPush;
import kr.co.prilevio.TRPushLib.core.PushConfCore;
import kr.co.prilevio.TRPushLib.etc.LogUtility;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PushBroadcastReceiver extends BroadcastReceiver  
{
	/**
	 * Used as the log tag when an image load fails in showNotification(Context, MessageTable,
	 * String).
	 */
	private String tag = "PushBroadcastReceiver";
	
	/**
	 * Set by showCustomPopup; processMessage declares its own local pm that shadows this field.
	 */
	private PowerManager pm;
	/**
	 * The wake lock from showCustomPopup, acquired with a timeout so it releases itself.
	 */
	private PowerManager.WakeLock wl;
	
	/**
	 * One static Intent reused for every foreground message; replaceExtras drops the previous
	 * message's extras before each send.
	 */
	private final static Intent mPushBroadcast = 
			new Intent("com.ixvato.vsns.hairbotox.GCMIntentService.PUSH");
	
    @Override
    public void onReceive(Context _context, Intent _intent) 
    {
       // Putting the constant first makes a null action compare false instead of throwing.
       if("kr.co.prilevio.TRPushAgent.MESSAGE_RECEIVED".equals(_intent.getAction()))
       {
    	   // Set for any message-received broadcast, before the app-ID filter below.
    	   NotificationUtils.isHandlePushNotification = true;
    	   LogUtility.common_l(true, "push", "PushBroadcastReceiver onReceive:"+_intent.getExtras().toString());
    	   
    	   String strMsgId = _intent.getStringExtra("msgId");
		   String strMsgTable = _intent.getStringExtra("msgTable");
		   
		   // A parse failure is caught inside MessageTable, which leaves m_strAppID at "", so the
		   // app-ID check below drops that message.
		   MessageTable msgTable = new MessageTable(strMsgId, strMsgTable);
		   // Only tables whose "app" key equals APP_ID get processed; other apps sharing the agent
		   // are ignored.
		   if(PushConfClient.APP_ID.equals(msgTable.m_strAppID))
		   {
			   LogUtility.common_l(true, "push", "PushBroadcastReceiver onReceive: Message Table " + msgTable.toString());
			   processMessage(_context, msgTable);
		   }
       }
    }
    
    
	@SuppressWarnings("deprecation")
	private void processMessage(Context _context, MessageTable _msgTable)
    {
    	PowerManager pm = (PowerManager)_context.getSystemService(Context.POWER_SERVICE);
   		ActivityManager am = (ActivityManager) _context.getSystemService(Context.ACTIVITY_SERVICE);
   		// Asks for at most one task, the one on top; the deprecation warning for this call is
   		// suppressed on the method.
   		List<ActivityManager.RunningTaskInfo> runningTasks = am.getRunningTasks(1);
			
   		// An empty list yields a blank component, so the package comparison below fails and the
   		// message is handled as background.
   		ComponentName topActivity = runningTasks.isEmpty() ? new ComponentName("", "") : runningTasks.get(0).topActivity;
   		LogUtility.common_l(true,_context.getApplicationContext().getPackageName(), "topPackage:"+topActivity.getPackageName());
   		LogUtility.common_l(true,_context.getApplicationContext().getPackageName(), "topClass:"+topActivity.getClassName());
   		
   		// bRunning and bCustomPopup only feed the log line below; routing depends on nExt and
   		// bForeground.
   		boolean bRunning = ThunderRiderPush.getInstance().isHandlePushMessage();
   		boolean bForeground = false;
   		boolean bCustomPopup = false;
   		// Foreground means the top activity belongs to this application's package.
   		if(topActivity.getPackageName().equals(_context.getApplicationContext().getPackageName()))
   		{
   			bForeground = true;
   			if(topActivity.getClassName().equals(PushConfClient.STR_CLS_NAME_POPUP_CUSTOM))
   			{	
   				bCustomPopup = true;
   			}
   		}
   		LogUtility.common_l(true,_context.getApplicationContext().getPackageName(), "Running:"+bRunning+", Froeground:"+bForeground+", CustomPopup:"+bCustomPopup);
   		MLog.e("Push - id : %s, title :%s, msg : %s ext : %s, img :%s", _msgTable.m_strMsgId, _msgTable.m_strTitle, _msgTable.m_strParam, _msgTable.m_strExt, _msgTable.m_strImg);
   		// 팝업 메시지 여부 
   		int nExt = 0;
   		// Linear search of the ext code in PushConfCore.arrPopupTypeCode; the first match gives
   		// the index. With no match nExt stays 0, so an unknown code is handled like the code at
   		// index 0.
   		for(int nIndex = 0 ; nIndex < PushConfCore.arrPopupTypeCode.size(); nIndex++)
   		{
   			if(_msgTable.m_strExt.equals(PushConfCore.arrPopupTypeCode.get(nIndex)))
   			{	
   				nExt = nIndex;
   				break;
   			}
   		}
   		
   		// Image messages open their activity whatever the foreground state.
   		if(nExt == PushConfCore.POPUPTYPE_INDEX_JPG || nExt == PushConfCore.POPUPTYPE_INDEX_PNG) {
   			Intent i = new Intent(_context, ImagePushMessageActivity.class);
   	    	Bundle extras = new Bundle();
   	    	extras.putString("push_intent", "push_private");
   	    	extras.putString("msgParam", _msgTable.m_strParam);
   	    	extras.putString("msgId", _msgTable.m_strMsgId);
   	    	extras.putString("msgTitle", _msgTable.m_strTitle);
   	    	extras.putString("ext", _msgTable.m_strExt);
   	    	extras.putString("imgBin", _msgTable.m_strImg);
   	    	
   	    	i.putExtras(extras);
   	    	
   	    	// NEW_TASK is required because a receiver's context is not an activity.
   	    	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
   	    	_context.startActivity(i);
   	    	// Sound is played after the activity start is requested.
   	    	NotificationUtils.playNotiSound(_context);
   		}
   		else {
	   		// In foreground no sound is played; the app's own screens receive the message through
	   		// the local broadcast.
	   		if(bForeground == true) {
	   			Bundle extras = new Bundle();
	   			extras.putString("push_intent", "push_private");
	   	    	extras.putString("msgParam", _msgTable.m_strParam);
	   	    	extras.putString("msgId", _msgTable.m_strMsgId);
	   	    	extras.putString("msgTitle", _msgTable.m_strTitle);
	   	    	extras.putString("ext", _msgTable.m_strExt);
	   	    	extras.putString("imgBin", _msgTable.m_strImg);
				// LAUNCHPUSH marks these extras as coming from a push.
				extras.putString("LAUNCHPUSH", "TRUE");
				mPushBroadcast.replaceExtras(extras);
		   		// LocalBroadcastManager delivers only inside this process, so only receivers
		   		// registered by this app see it.
		   		VsnsApp.getLocalBroadcastManager().sendBroadcast(mPushBroadcast);
	   		}else {
	   			// In background the sound plays first, then a notification is posted without a
	   			// bitmap.
	   			NotificationUtils.playNotiSound(_context);
				notificationWithBigPicture(_context, _msgTable, null);
	   		}
	   		
   		}
   		
    	
    }
    
    /**
   	 * 사운드 및 진동 처리
   	 * @param _context
   	 */
   	private void playSoundAndVibration(Context _context, MessageTable _msgTable)
   	{
		// getIdentifier returns 0 when no raw resource with this name exists in STR_PACKAGE_NAME.
		// Example: sound "ding.mp3" is stored as "ding" by removeExtension and looked up as
		// raw/ding.
		int resID = _context.getResources().getIdentifier(_msgTable.m_strSoundFile, "raw", PushConfClient.STR_PACKAGE_NAME);
	    	
		Uri ringtoneUri = null;

		// A missing custom sound falls back to the user's default notification ringtone.
		if (resID == 0)
			ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(_context, RingtoneManager.TYPE_NOTIFICATION);
		else
			ringtoneUri = Uri.parse("android.resource://" + PushConfClient.STR_PACKAGE_NAME + "/" + resID);

		// The default ringtone URI can be null when none is set; the vibration below still runs.
		if (ringtoneUri != null)
		{
			Ringtone ringTone = RingtoneManager.getRingtone(_context, ringtoneUri);
			ringTone.play();
		}

		Vibrator mVibe = (Vibrator) _context.getSystemService(Context.VIBRATOR_SERVICE);

		// Per Vibrator's pattern format: wait 300 ms, vibrate 300 ms, then 10000 ms off.
		long[] pattern =
		{ 300, 300, 10000 };

		// Repeat index -1 plays the pattern once.
		mVibe.vibrate(pattern, -1);
    }
    
   	private void saveMsgToSMS(Context _context, MessageTable _msgTable)
   	{
   	}
    
    /**
	 * 메시지를 다시 보냄
	 * @param _context
	 */
	private void sendMessage(Context _context, MessageTable _msgTable)
	{
		// Posts only the message type, with no payload; nothing is sent when the push library has
		// no handler.
		Handler pushHandler = ThunderRiderPush.getInstance().getHandler();
		if(pushHandler != null)
		{
			Message message = pushHandler.obtainMessage();
	        message.what = ThunderRiderPush.MESSAGE_TYPE_RECEIVE_PUSH_MESSAGE;
	        pushHandler.sendMessage(message);
		}
	}
	
	/**
	 * @param _context
	 * @param _msgTable
	 * @param _bForeground
	 */
	private void showCustomPopup(Context _context, MessageTable _msgTable, boolean _bForeground)
	{
		// ACQUIRE_CAUSES_WAKEUP turns the screen on, and ON_AFTER_RELEASE keeps it lit briefly
		// after the lock ends.
		pm = (PowerManager) _context.getSystemService(Context.POWER_SERVICE);
		wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "push");
   		// The 1000 ms timeout releases the lock without an explicit release call.
   		wl.acquire(1000);
		
		Intent intent = new Intent();
		// Tells the popup whether the app was already on top.
		intent.putExtra("foreGround", _bForeground);
		intent.putExtra("msgParam", _msgTable.m_strParam);
		intent.putExtra("msgId", _msgTable.m_strMsgId);
		intent.putExtra("msgTitle", _msgTable.m_strTitle);
		intent.putExtra("msgTemplate", _msgTable.m_strTemplate);
		intent.putExtra("ext", _msgTable.m_strExt);
		intent.putExtra("imgBin", _msgTable.m_strImg);
		// imgUrl carries the same value as msgParam.
		intent.putExtra("imgUrl", _msgTable.m_strParam);
		
		// The popup is named by class string, the same name processMessage compares against the
		// top activity.
		intent.setClassName(_context.getApplicationContext(), PushConfClient.STR_CLS_NAME_POPUP_CUSTOM);
		// NO_HISTORY keeps the popup off the back stack; MULTIPLE_TASK together with NEW_TASK
		// opens it in a fresh task each time.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		_context.getApplicationContext().startActivity(intent);
	}
    
	
	/**
	 * @param _context
	 * @param _msgTable
	 */
	@SuppressWarnings("deprecation")
	private void showNotification(Context _context, MessageTable _msgTable)
	{
		NotificationManager mNoti = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Intent intent = new Intent(_context, MainActivity.class);
		
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		// setComponent replaces the class given in the constructor, so the target is
		// STR_CLS_NAME_MAINACTIVITY_APP in this package.
		intent.setComponent(new ComponentName(_context.getApplicationContext().getPackageName(), PushConfClient.STR_CLS_NAME_MAINACTIVITY_APP));
		
		Bundle extras = new Bundle();
    	extras.putString("msgParam", _msgTable.m_strParam);
    	extras.putString("msgId", _msgTable.m_strMsgId);
    	extras.putString("msgTitle", _msgTable.m_strTitle);
    	extras.putString("LAUNCHPUSH", "TRUE");
    	intent.putExtras(extras);
		
		// Request code 0 with FLAG_UPDATE_CURRENT means a newer message rewrites the extras of the
		// existing PendingIntent, so an older notification opens with the newest message.
		PendingIntent am = PendingIntent.getActivity(_context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		Notification notification = new NotificationCompat.Builder(_context).setSmallIcon(PushConfClient.RES_ID_ICON_APP).setTicker(_msgTable.m_strTitle).setWhen(System.currentTimeMillis())
				.setContentTitle(_context.getResources().getString(org.xmlrpc.R.string.app_name)).setContentText(_msgTable.m_strTitle).setContentIntent(am).build();

		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
		// Notification id 0 replaces any earlier one, including those posted by
		// notificationWithBigPicture.
		mNoti.notify(0, notification);
	}
	
	/***************************************************************/
	// NOTIFICATION
	/***************************************************************/
	
	void showNotification(final Context context,final MessageTable _msgTable,String url) {
		// The configuration is built and passed to init on each call, before loading.
		com.nostra13.universalimageloader.core.ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.build();

		ImageLoader.getInstance().init(config);
		// On success the bitmap goes to notificationWithBigPicture; on failure the reason is only
		// logged and no notification is posted.
		ImageLoader.getInstance().loadImage(url, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingFailed(String imageUri, View view,FailReason failReason) {
				super.onLoadingFailed(imageUri, view, failReason);
				LogUtility.common_l(true, tag, failReason.toString());
			}

			@Override
			public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
				 notificationWithBigPicture(context, _msgTable, loadedImage);
			}
		});
	}
	
	void notificationWithBigPicture(Context context,final MessageTable _msgTable,
			Bitmap banner)
	{
		// A tap on the notification opens the splash screen carrying the message extras.
		Intent ii= new Intent(context, SplashScreenActivity.class);
		ii.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		ii.addCategory(Intent.CATEGORY_LAUNCHER);
		Bundle extras = new Bundle();
		extras.putString("push_intent", "push_private");
    	extras.putString("msgParam", _msgTable.m_strParam);
    	extras.putString("msgId", _msgTable.m_strMsgId);
    	extras.putString("msgTitle", _msgTable.m_strTitle);
    	extras.putString("ext", _msgTable.m_strExt);
    	extras.putString("imgBin", _msgTable.m_strImg);
    	extras.putString("LAUNCHPUSH", "TRUE");
    	ii.putExtras(extras);
		// Shares request code 0 with showNotification, so FLAG_UPDATE_CURRENT overwrites the
		// extras of any pending intent already there.
		PendingIntent intent = PendingIntent.getActivity(context, 0, ii, PendingIntent.FLAG_UPDATE_CURRENT);
	
		// Title text is split on " : ". Example: "Shop : Sale today" gives title "Shop" and
		// message "Sale today". Text with no separator becomes the title with an empty message.
		// With "a : b : c", only "b" becomes the message.
		String[] splitPush = _msgTable.m_strTitle.split(" : ");
		String title;
		String message;
		if(splitPush.length > 1) {
			title = splitPush[0];
			message = splitPush[1];
		}
		else {
			title = splitPush[0];
			message = "";
		}
		
		// The stored count goes up by one for each posted notification and is shown as the
		// notification number below.
		Preferences.setPrivateNotification(context, Preferences.getPrivateNotification(context) + 1);
		
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context);
		// 시스템 트레이 아이콘(큰사이즈)
		mBuilder.setLargeIcon(BitmapFactory.decodeResource(
				context.getResources(),R.drawable.icon_feed_notification_large));
		mBuilder.setSmallIcon(R.drawable.icon_feed_notification);
		mBuilder.setTicker(message);
		// 시스템트레이 타이틀
		mBuilder.setContentTitle(title);
		// 시스템트레이 메시지
		mBuilder.setContentText(message);
		mBuilder.setNumber(Preferences.getPrivateNotification(context));
		mBuilder.setContentIntent(intent);
		mBuilder.setAutoCancel(true);
		mBuilder.setContentIntent(intent);

		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Id 0 means each new message replaces the previous tray entry rather than stacking.
		mNotificationManager.notify(0, mBuilder.build());
	}
	/**
	 * 푸시 메시지 테이블(JSON)에서 정보를 가져온다.<br>
	 */
    class MessageTable
    {
    	/**
    	 * Except m_strParam, each string field starts as "" so that missing JSON keys leave usable
    	 * defaults.
    	 */
    	String m_strAppID 		  = "";
    	String m_strTitle    	  = "";
    	String m_strMsgId    	  = "";
    	String m_strSender    	  = "";
    	String m_strSoundFile 	  = "";
    	/**
    	 * Defaults to null, so "msgParam" extras are null when the table has no "param" key.
    	 */
    	String m_strParam 		  = null;
    	String m_strTemplate 	  = "";
    	String m_strExt 	 	  = "";
    	String m_strImg 		  = "";
    	int    m_nBadgeCount  	  = 0;
    	
    	public MessageTable(String _strMsgId, String _strMsgTable)
    	{
    		// The message id comes from the intent extra, not from the JSON table.
    		this.m_strMsgId = _strMsgId;
    		
    		try
			{
				// A JSON error is swallowed, and fields parsed before it keep their values.
				// Example: a non-numeric "badge" leaves ext, img and template at their defaults,
				// so template stays "" rather than "event".
				parseJSONObject(_strMsgTable);
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
    	}
    	
    	/**
    	 * @param _strMsgTable
    	 * @throws JSONException
    	 */
    	private void parseJSONObject(String _strMsgTable) throws JSONException
    	{
    		JSONObject jsonObj = new JSONObject(_strMsgTable);
        	
        	if(jsonObj.has(PushConfClient.MSGTABLE_KEY_APP))
        	{
        		this.m_strAppID = jsonObj.getString(PushConfClient.MSGTABLE_KEY_APP);
        	}
        	
        	if(jsonObj.has(PushConfClient.MSGTABLE_KEY_TITLE))
        	{
        		this.m_strTitle = jsonObj.getString(PushConfClient.MSGTABLE_KEY_TITLE);
        	}
        	
        	if(jsonObj.has(PushConfClient.MSGTABLE_KEY_SENDER))
        	{
        		this.m_strSender = jsonObj.getString(PushConfClient.MSGTABLE_KEY_SENDER);
        	}
        	
        	if(jsonObj.has(PushConfClient.MSGTABLE_KEY_SOUND))
        	{
        		// Only the base name is kept, so it can be matched against a raw resource name.
        		this.m_strSoundFile = removeExtension(jsonObj.getString(PushConfClient.MSGTABLE_KEY_SOUND));
        	}
        	
        	if(jsonObj.has(PushConfClient.MSGTABLE_KEY_PARAM))
        	{
        		this.m_strParam = jsonObj.getString(PushConfClient.MSGTABLE_KEY_PARAM);
        	}
        	
        	if(jsonObj.has(PushConfClient.MSGTABLE_KEY_BADGE))
        	{
        		this.m_nBadgeCount = jsonObj.getInt(PushConfClient.MSGTABLE_KEY_BADGE);
        	}
        	
        	if(jsonObj.has(PushConfClient.MSGTABLE_KEY_EXT))
        	{
        		this.m_strExt = jsonObj.getString(PushConfClient.MSGTABLE_KEY_EXT);
        	}
        	
        	if(jsonObj.has(PushConfClient.MSGTABLE_KEY_IMG))
        	{
        		// 콤마 앞부분(헤더)을 제거한다
        		this.m_strImg = jsonObj.getString(PushConfClient.MSGTABLE_KEY_IMG);
        		// Without a comma indexOf gives -1 and substring(0) keeps the whole value.
        		// Example: "header,BODY" becomes "BODY".
        		int startIndex = m_strImg.indexOf(",");
    			m_strImg = m_strImg.substring(startIndex+1, m_strImg.length());

        	}
        	
        	if(jsonObj.has(PushConfClient.MSGTABLE_KEY_TEMPLATE))
        	{
        		this.m_strTemplate = jsonObj.getString(PushConfClient.MSGTABLE_KEY_TEMPLATE);
        	}
        	else
        	{
        		// Absent template keys default to "event".
        		this.m_strTemplate = "event";
        	}
    	}
    	
    	
    	/**
    	 * @param  _fileName
    	 * @return ~
    	 */
		private String removeExtension(String _fileName)
		{
			// Splits on a literal dot and keeps the first piece. Examples: "a.b.mp3" gives "a",
			// and ".mp3" gives "".
			String [] splitFile = _fileName.split("\\.");

			if(splitFile != null && splitFile.length >= 1) 	
				return splitFile[0];
			else
				return "";
		}
    	
		@Override
		public String toString() {
			// Used for the onReceive log line; it leaves out m_strMsgId.
			return "[[ m_strAppID = "+m_strAppID + ", m_strTitle = "+m_strTitle+ ", m_strSender = "+ m_strSender 
					+ ", m_strSoundFile = "+m_strSoundFile+", m_strParam = "+m_strParam+", m_nBadgeCount = "+m_nBadgeCount
					+ ", m_strTemplate = "+m_strTemplate + ", m_strExt = "+m_strExt+ ", m_strImg = "+m_strImg+" ]]";
		}
    }
}
