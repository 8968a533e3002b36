/*
 * Static helpers used across the app. They check whether the app's tasks are running or on top and
 * whether the screen is on, and they build timestamped file names and MD5 key codes. They also
 * convert angle brackets to and from entities, load the admin user asynchronously into
 * UsersManager, read phone contacts into a number-to-name map and launch the square image cropper.
 * The class keeps no state of its own. getKeyCode and the admin lookup depend on UsersManager, and
 * cropImage names its output with getNewImageFileName.
 */
package com.ixvato.vsns.hairbotox.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import com.ixvato.util.FileUtil;
import com.ixvato.vsns.hairbotox.activity.CropImageActivity;
import com.ixvato.vsns.hairbotox.app.Const;
import com.ixvato.vsns.hairbotox.couchdb.CouchDB;
import com.ixvato.vsns.hairbotox.couchdb.ResultListener;
import com.ixvato.vsns.hairbotox.couchdb.model.User;
import com.ixvato.vsns.hairbotox.manager.FileManager;
import com.ixvato.vsns.hairbotox.manager.UsersManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * 애플리케이션 내부 동작에서 사용하는 유틸리티
 */
public class VsnsUtils {

	/**
	 * Scans up to 100 recent tasks, so this is true when any task of this package is among them,
	 * even if it is in the background.
	 */
	public static boolean isAppRunning(Context context) {
		return VsnsUtils.checkRunning(context, 100);
	}
	
	/**
	 * Only the single most recent task is examined, so this is true only when the app's task is
	 * frontmost.
	 */
	public static boolean isAppRunningOnTop(Context context) {
		return VsnsUtils.checkRunning(context, 1);
	}
	
	/**
	 * True when the top activity of any of the first checkingNum tasks returned by ActivityManager
	 * belongs to this application's package; an empty task list gives false.
	 */
	private static boolean checkRunning(Context context, int checkingNum) {
    	ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(checkingNum);
		String packageName = context.getApplicationContext().getPackageName();
		for (ActivityManager.RunningTaskInfo task : taskList) {
			ComponentName topActivity = task.topActivity;
			if (topActivity.getPackageName().equals(packageName))
                return true;
		}
        
        return false;
    }
	
	/**
	 * get Screen Status
	 */
	public static boolean isScreenOn(Context context) {
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		return powerManager.isScreenOn();
	}
	
	/**
	 * 기본 파일 이름을 만들기
	 */
	public static String getNewImageFileName() {
		// The timestamp has one-second resolution, so two names made within the same second are
		// identical.
		return "HairBotox" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()) + ".png";
	}
	
	/**
	 * 로그인 사용자 ID 와 현재 시각으로 MD5 코드를 만들기
	 */
	public static String getKeyCode() {
		// Requires a logged-in user; hashes the user ID followed by the 14-digit yyyyMMddHHmmss
		// time, so two calls in the same second return the same code.
		return FileManager.md5(UsersManager.getLoginUser().getId() 
				+ (new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date())));
	}
	
	/**
	 * Encoding escapes only angle brackets, not ampersands, so decoding is not its exact inverse.
	 * When decoding, &amp; is replaced first, so a literal "&amp;lt;" ends as "<" rather than
	 * "&lt;". &nbsp; becomes a tab, not a space. Null or empty input returns "".
	 */
	public static String replaceTag(String str, boolean encode) {
		if(str == null || str.length() == 0) return "";
		
		// replaceAll takes regular expressions, but none of these patterns contains a regex
		// metacharacter, so each is replaced literally.
		if(encode) {
			str = str.replaceAll("<", "&lt;");
			str = str.replaceAll(">", "&gt;");
		}else {
			str = str.replaceAll("&amp;", "&");
			str = str.replaceAll("&lt;", "<");
			str = str.replaceAll("&gt;", ">");
			str = str.replaceAll("&nbsp;", "\t");
		}
		return str;
	}
	
	public static void getAdmin(Context context) {
		// The result arrives later through GetAdminListener, so the admin user may not be set yet
		// when this returns.
		CouchDB.getAdminAsync(new GetAdminListener(), context, false);
	}
	
	
	/**
	 * Stores the fetched admin in UsersManager only when it is non-null; a failure or a null
	 * result leaves any previously stored admin as it was.
	 */
	private static class GetAdminListener implements ResultListener<User> {
		@Override
		public void onResultsSucceded(User admin) {
			if(admin != null)
				UsersManager.setAdminUser(admin);
		}
		
		@Override
		public void onResultsFail() {}
	}
	
	/**
	 * 사용자의 핸드폰 연락처 읽어들이기 (번호 -> 이름)
	 */
	public static HashMap<String, String> getContactList(Activity activity) {
		HashMap<String, String> contactList = new HashMap<String, String>();
		
		// A missing or finishing activity yields an empty map without querying the contacts
		// provider.
		if (activity == null || activity.isFinishing())
    		return contactList;
		
    	ContentResolver cr = activity.getContentResolver();
    	Cursor mCursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
    			null,
    			null,
    			null,
    			null);

    	// On an empty result moveToFirst returns false, so the loop is skipped and the map stays
    	// empty.
    	if (mCursor.moveToFirst() && mCursor.getCount() > 0){
    		do{
    			String number = mCursor.getString(mCursor.getColumnIndex(
    					ContactsContract.CommonDataKinds.Phone.NUMBER));
    			String name = mCursor.getString(mCursor.getColumnIndex(
    					ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));

    			// Numbers are the keys, so when two rows share a number the later row's name
    			// replaces the earlier one.
    			contactList.put(number, name);
    		} while(mCursor.moveToNext());
    	}
    	mCursor.close();
    	
    	return contactList;
	}
	
	/**
	 * 이미지를 가공하기 위해 정사각형 영역을 잘라내는 기능이 구현된 CropImageActivity 로 이동하기
	 */
	public static void cropImage(final Activity activity, final Uri uri, final String filePath) {
		
		// The source image is handed over as a file-system path resolved from the URI, while the
		// cropped result goes to a new timestamped file inside filePath.
		final String path = FileUtil.getFilePathFromUri(activity, uri);
		final String fileName = VsnsUtils.getNewImageFileName();
		final Uri output = Uri.fromFile(new File(filePath, fileName));
		
        Intent intent = new Intent(activity, CropImageActivity.class);
        
        intent.putExtra("image-path", path);
        intent.putExtra("scale", false);
        intent.putExtra("cropRatio", true);	// 1:1 고정으로 할 것인지
        // An aspect of 1f by 1f makes the crop area square.
        intent.putExtra("aspectCropX", 1f);
        intent.putExtra("aspectCropY", 1f);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        
        // The outcome comes back to the caller's onActivityResult under request code
        // Const.REQ_CROP.
        activity.startActivityForResult(intent, Const.REQ_CROP);
	}
}
