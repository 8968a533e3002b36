/*
 * Posts and clears status-bar notifications for incoming push messages and plays the alert that
 * goes with them. Public and private pushes each raise their own counter in Preferences, mark the
 * push extras with a push_intent value, and wrap them in a PendingIntent for the activity that
 * should open. Both post under notification id 0, so a newer notification of either kind replaces
 * the one showing. Preferences' latest-notification value records which push is showing (the
 * group_id, or push_private), and the remove methods compare against it before cancelling id 0.
 * The SoundPool is built once and kept in static fields for later alerts.
 */
package com.ixvato.vsns.hairbotox.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import com.ixvato.vsns.hairbotox.R;
import com.ixvato.vsns.hairbotox.activity.ChatActivity;
import com.ixvato.vsns.hairbotox.activity.MainActivity;
import com.ixvato.vsns.hairbotox.activity.SplashScreenActivity;
import com.ixvato.vsns.hairbotox.app.Const;
import com.ixvato.vsns.hairbotox.app.Preferences;
import com.ixvato.vsns.hairbotox.couchdb.model.User;
import com.ixvato.vsns.hairbotox.manager.ChatRoomManager;
import com.ixvato.vsns.hairbotox.manager.UsersManager;

public class NotificationUtils 
{
	/**
	 * Created on the first ringtone alert and reused afterwards; mSound holds the sample id its
	 * load call returned.
	 */
	private static SoundPool mSoundPool;
	
	private static int mSound;
	
	public static boolean isHandlePushNotification = false;
	
	public static void sendPublicNotification(Context context, String title, String message, Bundle pushExtras) 
	{	
		// Increase notification count
		int count = Preferences.getPublicNotification(context);
		Preferences.setPublicNotification(context, count + 1);

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(context);

		// sound
		playNotiSound(context);   
		
		// The push_intent extra tells the opened activity which kind of push launched it.
		pushExtras.putString("push_intent", "push_gcm");
		
		Intent intent;
		// While the app is running the notification opens the chat screen directly; otherwise it
		// starts from the splash screen.
		if(VsnsUtils.isAppRunning(context))
			intent = new Intent(context, ChatActivity.class);
		else
			intent = new Intent(context, SplashScreenActivity.class);

	    intent.replaceExtras(pushExtras);
	    // A per-call action string makes this Intent differ from earlier ones under
	    // Intent.filterEquals, so getActivity with request code 0 builds a new PendingIntent
	    // instead of matching an existing one.
	    intent.setAction(Long.toString(System.currentTimeMillis()));
	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_FROM_BACKGROUND);

	    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	    
	    notifyBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_chat_notification_large));
	    notifyBuilder.setSmallIcon(R.drawable.icon_chat_notification);
	    notifyBuilder.setTicker(message);
	    notifyBuilder.setContentTitle(title);
	    notifyBuilder.setContentText(message);
	    // The badge shows the counter just raised, e.g. a stored 2 is saved as 3 and 3 is shown.
	    notifyBuilder.setNumber(Preferences.getPublicNotification(context));
	    notifyBuilder.setContentIntent(pendingIntent);
	    notifyBuilder.setAutoCancel(true);

	    notificationManager.notify(0, notifyBuilder.build());
	    
	    // set latest push notification
	    Preferences.setLatestNotification(context, pushExtras.getString("group_id"));
	}
	
	
	public static void sendPrivateNotification(Context context, String title, String message, Bundle pushExtras) 
	{	
		// Increase notification count
		int count = Preferences.getPrivateNotification(context);
		Preferences.setPrivateNotification(context, count + 1);

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(context);

		// sound
		playNotiSound(context);   
		
		pushExtras.putString("push_intent", "push_private");
		// The title travels in the extras so MainActivity receives it along with the rest of the
		// push.
		pushExtras.putString("title", title);
		
		Intent intent = new Intent(context, MainActivity.class);
	    intent.replaceExtras(pushExtras);
	    intent.setAction(Long.toString(System.currentTimeMillis()));
	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_FROM_BACKGROUND);

	    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	    
	    notifyBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_feed_notification_large));
	    notifyBuilder.setSmallIcon(R.drawable.icon_feed_notification);
	    notifyBuilder.setTicker(message);
	    notifyBuilder.setContentTitle(title);
	    notifyBuilder.setContentText(message);
	    notifyBuilder.setNumber(Preferences.getPrivateNotification(context));
	    notifyBuilder.setContentIntent(pendingIntent);
	    notifyBuilder.setAutoCancel(true);

	    // Same id 0 as public notifications, so this replaces a group notification still showing,
	    // and the latest value below is overwritten to match.
	    notificationManager.notify(0, notifyBuilder.build());
	    
	    // set latest push notification
	    Preferences.setLatestNotification(context, "push_private");
	}

	
	public static void playNotiSound(Context context)
	{
		// Nothing happens when no user is logged in. Otherwise the user's sound type and the
		// ringer mode decide: a mute setting or silent ringer gives nothing, a vibrate ringer
		// gives only a one-second vibration, and a normal ringer vibrates and also plays the
		// sample when the sound type is SET_SOUND_RINGTONE.
		User user = UsersManager.getLoginUser();

		if(user != null)
		{
			int setSound = user.getSoundType();
			
			// sound type 0: no notification at all
			if(setSound == Const.SET_SOUND_MUTE)
			{
				// do nothing
			}
			else
			{
				AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				
				int mode = am.getRingerMode();
				
				if(mode == AudioManager.RINGER_MODE_SILENT)
				{
					// do nothing
				}
				
				else
				{
					Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
					vibrator.vibrate(1000);				
					
					if(mode == AudioManager.RINGER_MODE_VIBRATE)
					{
						//do nothing
					}
					else
					{
						// sound type 2: ring as well as vibrate
						if(setSound == Const.SET_SOUND_RINGTONE)
						{
							if(mSoundPool == null)
							{
								// One stream at a time on the music stream, so the alert follows
								// media volume rather than ringer volume.
								mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
								// the sample loads in the background: the first sound plays once it is loaded
								mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
									@Override
									public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
										// A status of 0 means the sample loaded successfully.
										if(status == 0) soundPool.play(sampleId, 1, 1, 0, 0, 1.0f);
									}
								});
								mSound = mSoundPool.load(context, R.raw.push_sound, 1);
							}
							// Once loaded, the sample plays at full volume on both channels, once,
							// at normal speed.
							mSoundPool.play(mSound, 1, 1, 0 /*priority*/ , 0 /*loop*/, 1.0f /*speed*/);
						}
					}
				}
			}
		}
	}

	
	public static void removePublicNotification(Context context)
	{
		// If the latest notification came from the current room, remove it.
		if(Preferences.getLatestNotification(context).equals(ChatRoomManager.getRoomId()))
		{
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager nMgr = (NotificationManager) context.getSystemService(ns);
			// Id 0 is the one both send methods post under; clearing the latest value afterwards
			// stops a second call from cancelling a newer notification until another push records
			// itself.
			nMgr.cancel(0);
			Preferences.setLatestNotification(context, "");
		}
	}
	
	
	public static void removePrivateNotification(Context context)
	{
		// Cancels only when the showing notification came from sendPrivateNotification, which
		// stores push_private as the latest value.
		if(Preferences.getLatestNotification(context).equals("push_private"))
		{
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager nMgr = (NotificationManager) context.getApplicationContext().getSystemService(ns);
			nMgr.cancel(0);
			Preferences.setLatestNotification(context, "");
		}
	}
}
