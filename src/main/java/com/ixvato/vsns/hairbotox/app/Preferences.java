package com.ixvato.vsns.hairbotox.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.ixvato.vsns.hairbotox.R;
import com.ixvato.vsns.hairbotox.couchdb.model.User;

/**
 * Stores every setting as a key in one private SharedPreferences file, named after the app_name
 * string resource. Each getter returns a fixed default when its key was never written. Each setter
 * uses commit(), which writes to disk synchronously before returning, so calls block the calling
 * thread.
 */
public class Preferences {
	/**
	 * Loaded on the first call and cached for the life of the process. Later calls ignore the
	 * context they are given.
	 */
	private static String APP_PREFERENCES_NAME = null;

	/**
	 * preference key string
	 */
	private static final String KEY_BUCKET_ID = "bucket_id";
	private static final String KEY_DATA_DOWNLOAD = "data_download";
	private static final String KEY_DEVICE_ID = "device_id";
	private static final String KEY_HELP_INDEX = "help_index";
	private static final String KEY_NOTICE_INDEX = "notice_index";
	private static final String KEY_PROCEDURE_INDEX = "procedure_index";
	private static final String KEY_PRODUCT_INDEX = "product_index";
	private static final String KEY_PROMOTION_INDEX = "promotion_index";
	private static final String KEY_USER = "user";
	private static final String KEY_USER_EMAIL = "email";
	private static final String KEY_USER_ID = "user_id";
	private static final String KEY_USER_PASSWORD = "user_password";
	private static final String KEY_USER_PHONENUMBER = "phone_number";
	private static final String KEY_USER_PUSH_TOKEN = "user_push_token";
	private static final String KEY_USER_TOKEN = "user_token";

	/**
	 * These keys are protected, so subclasses and classes in this package can read them. Renaming
	 * any key, here or above, orphans the values already saved under the old name.
	 */
	protected static final String KEY_CURRENT_VERSION = "current_version";
	protected static final String KEY_LATEST_VERSION = "latest_version";
	protected static final String KEY_EMOTICON_PAGE = "emoticon_page";
	protected static final String KEY_PUBLIC_NOTIFICATION = "public_notification";
	protected static final String KEY_PRIVATE_NOTIFICATION = "private_notification";
	protected static final String KEY_LATEST_NOTIFICATION = "latest_notification";

	private static String getPreferencesName(Context context) {

		// This check is not synchronized. Two threads may both load the name, but they read the
		// same resource, so the result is the same.
		if (APP_PREFERENCES_NAME == null) {
			APP_PREFERENCES_NAME = context.getString(R.string.app_name);
		}

		return APP_PREFERENCES_NAME;
	}

	/**
	 * Get the device ID
	 * 
	 * @param context
	 * @return device ID
	 */
	public static String getDeviceId(Context context) {

		SharedPreferences preference = context.getSharedPreferences(getPreferencesName(context), Context.MODE_PRIVATE);
		// Returns "" until setDeviceId has run. VsnsApp treats "" as the signal to fetch and store
		// a new ID.
		return preference.getString(KEY_DEVICE_ID, "");
	}

	/**
	 * Set the device ID
	 * 
	 * @param context
	 * @param deviceId the device ID
	 */
	public static void setDeviceId(Context context, String deviceId) {

		SharedPreferences preference = context.getSharedPreferences(getPreferencesName(context), Context.MODE_PRIVATE);
		preference.edit().putString(KEY_DEVICE_ID, deviceId).commit();
	}

	/**
	 * Get user
	 * 
	 * @param context
	 * @return user
	 */
	public static User getUser(Context context) {

		SharedPreferences preference = context.getSharedPreferences(getPreferencesName(context), Context.MODE_PRIVATE);
		// An empty string here means no user has been saved yet.
		String json = preference.getString(KEY_USER, "");

		Gson gson = new Gson();
		// Gson returns null for empty input, so callers get null before setUser has ever run.
		return gson.fromJson(json, User.class);
	}

	/**
	 * Set user
	 * 
	 * @param context
	 * @param user
	 */
	public static void setUser(Context context, User user) {

		Gson gson = new Gson();
		// A null user serializes to "null", which also reads back as null in getUser.
		String json = gson.toJson(user);

		SharedPreferences preference = context.getSharedPreferences(getPreferencesName(context), Context.MODE_PRIVATE);
		// The boolean returned by commit() is ignored, so a failed write is not reported.
		preference.edit().putString(KEY_USER, json).commit();
	}

	/**
	 * Get the user password
	 * 
	 * @param context
	 * @return user password
	 */
	public static String getUserPassword(Context context) {

		SharedPreferences preference = context.getSharedPreferences(getPreferencesName(context), Context.MODE_PRIVATE);
		// As with the other string getters, "" means the value was never stored.
		return preference.getString(KEY_USER_PASSWORD, "");
	}

	/**
	 * Set the user password
	 * 
	 * @param context
	 * @param password user password
	 */
	public static void setUserPassword(Context context, String password) {

		SharedPreferences preference = context.getSharedPreferences(getPreferencesName(context), Context.MODE_PRIVATE);
		preference.edit().putString(KEY_USER_PASSWORD, password).commit();
	}

	/**
	 * Get the user phone number
	 * 
	 * @param context
	 * @return user phone number
	 */
	public static String getUserPhoneNumber(Context context) {

		SharedPreferences preference = context.getSharedPreferences(getPreferencesName(context), Context.MODE_PRIVATE);
		return preference.getString(KEY_USER_PHONENUMBER, "");
	}

	/**
	 * Set the user phone number
	 * 
	 * @param context
	 * @param phoneNumber the user phone number
	 */
	public static void setUserPhoneNumber(Context context, String phoneNumber) {

		SharedPreferences preference = context.getSharedPreferences(getPreferencesName(context), Context.MODE_PRIVATE);
		preference.edit().putString(KEY_USER_PHONENUMBER, phoneNumber).commit();
	}

	/**
	 * Get the user email
	 * 
	 * @param context
	 * @return user email
	 */
	public static String getUserEmail(Context context) {

		SharedPreferences preference = context.getSharedPreferences(getPreferencesName(context), Context.MODE_PRIVATE);
		return preference.getString(KEY_USER_EMAIL, "");
	}

	/**
	 * Set the user email
	 * 
	 * @param context
	 * @param email the user email
	 */
	public static void setUserEmail(Context context, String email) {

		SharedPreferences preference = context.getSharedPreferences(getPreferencesName(context), Context.MODE_PRIVATE);
		preference.edit().putString(KEY_USER_EMAIL, email).commit();
	}

	/**
	 * Get the user push token
	 * 
	 * @param context
	 * @return user push token
	 */
	public static String getUserPushToken(Context context) {

		SharedPreferences preference = context.getSharedPreferences(getPreferencesName(context), Context.MODE_PRIVATE);
		return preference.getString(KEY_USER_PUSH_TOKEN, "");
	}

	/**
	 * Set user push token
	 * 
	 * @param context
	 * @param pushToken the push token
	 */
	public static void setUserPushToken(Context context, String pushToken) {

		SharedPreferences preference = context.getSharedPreferences(getPreferencesName(context), Context.MODE_PRIVATE);
		preference.edit().putString(KEY_USER_PUSH_TOKEN, pushToken).commit();
	}

	/**
	 * Get the user token
	 * 
	 * @param context
	 * @return user token
	 */
	public static String getUserToken(Context context) {

		SharedPreferences preference = context.getSharedPreferences(getPreferencesName(context), Context.MODE_PRIVATE);
		return preference.getString(KEY_USER_TOKEN, "");
	}

	/**
	 * Set user token
	 * 
	 * @param context
	 * @param token the user token
	 */
	public static void setUserToken(Context context, String token) {

		SharedPreferences preference = context.getSharedPreferences(getPreferencesName(context), Context.MODE_PRIVATE);
		preference.edit().putString(KEY_USER_TOKEN, token).commit();
	}

	/**
	 * Get the user id
	 * 
	 * @param context
	 * @return user id
	 */
	public static String getUserId(Context context) {

		SharedPreferences preference = context.getSharedPreferences(getPreferencesName(context), Context.MODE_PRIVATE);
		return preference.getString(KEY_USER_ID, "");
	}

	/**
	 * Set the user id
	 * 
	 * @param context
	 * @param id user id
	 */
	public static void setUserId(Context context, String id) {

		SharedPreferences preference = context.getSharedPreferences(getPreferencesName(context), Context.MODE_PRIVATE);
		preference.edit().putString(KEY_USER_ID, id).commit();
	}

	/**
	 * Data downloaded
	 * 
	 * @param context
	 * @return data download status
	 */
	public static boolean getDataDownload(Context context) {

		SharedPreferences preference = context.getSharedPreferences(getPreferencesName(context), Context.MODE_PRIVATE);
		// False until setDataDownload(true) has been committed.
		return preference.getBoolean(KEY_DATA_DOWNLOAD, false);
	}

	/**
	 * Set data download status
	 * 
	 * @param context
	 * @param isDownload data download status
	 */
	public static void setDataDownload(Context context, boolean isDownload) {

		SharedPreferences preference = context.getSharedPreferences(getPreferencesName(context), Context.MODE_PRIVATE);
		preference.edit().putBoolean(KEY_DATA_DOWNLOAD, isDownload).commit();
	}

	/**
	 * 선택된 갤러리 bucket id
	 * 
	 * @param context
	 * @return gallery bucket id
	 */
	public static String getSelectedGallery(Context context) {

		SharedPreferences preference = context.getSharedPreferences(getPreferencesName(context), Context.MODE_PRIVATE);
		// "" means no gallery bucket has been selected yet.
		return preference.getString(KEY_BUCKET_ID, "");
	}

	/**
	 * Set selected gallery
	 * 
	 * @param context
	 * @param id gallery bucket id
	 */
	public static void setSelectedGallery(Context context, String id) {

		SharedPreferences preference = context.getSharedPreferences(getPreferencesName(context), Context.MODE_PRIVATE);
		preference.edit().putString(KEY_BUCKET_ID, id).commit();
	}

	/**
	 * get the product page index
	 * 
	 * @param context
	 * @return page index
	 */
	public static int getProductIndex(Context context) {

		SharedPreferences preference = context.getSharedPreferences(getPreferencesName(context), Context.MODE_PRIVATE);
		// The page indexes default to 0, the first page, when never set.
		return preference.getInt(KEY_PRODUCT_INDEX, 0);
	}

	/**
	 * Set product page index
	 * 
	 * @param context
	 * @param index page index
	 */
	public static void setProductIndex(Context context, int index) {

		SharedPreferences preference = context.getSharedPreferences(getPreferencesName(context), Context.MODE_PRIVATE);
		preference.edit().putInt(KEY_PRODUCT_INDEX, index).commit();
	}

	/**
	 * Get the procedure page index
	 * 
	 * @param context
	 * @return page index
	 */
	public static int getProcedureIndex(Context context) {

		SharedPreferences preference = context.getSharedPreferences(getPreferencesName(context), Context.MODE_PRIVATE);
		return preference.getInt(KEY_PROCEDURE_INDEX, 0);
	}

	/**
	 * Set procedure page index
	 * 
	 * @param context
	 * @param index page index
	 */
	public static void setProcedureIndex(Context context, int index) {

		SharedPreferences preference = context.getSharedPreferences(getPreferencesName(context), Context.MODE_PRIVATE);
		preference.edit().putInt(KEY_PROCEDURE_INDEX, index).commit();
	}

	/**
	 * Get the notice page index
	 * 
	 * @param context
	 * @return index
	 */
	public static int getNoticeIndex(Context context) {

		SharedPreferences preference = context.getSharedPreferences(getPreferencesName(context), Context.MODE_PRIVATE);
		return preference.getInt(KEY_NOTICE_INDEX, 0);
	}

	/**
	 * Set notice page index
	 * 
	 * @param context
	 * @param index
	 */
	public static void setNoticeIndex(Context context, int index) {

		SharedPreferences preference = context.getSharedPreferences(getPreferencesName(context), Context.MODE_PRIVATE);
		preference.edit().putInt(KEY_NOTICE_INDEX, index).commit();
	}

	/**
	 * Get the help page index
	 * 
	 * @param context
	 * @return index
	 */
	public static int getHelpIndex(Context context) {

		SharedPreferences preference = context.getSharedPreferences(getPreferencesName(context), Context.MODE_PRIVATE);
		return preference.getInt(KEY_HELP_INDEX, 0);
	}

	/**
	 * Set the help page index
	 * 
	 * @param context
	 * @param index
	 */
	public static void setHelpIndex(Context context, int index) {

		SharedPreferences preference = context.getSharedPreferences(getPreferencesName(context), Context.MODE_PRIVATE);
		preference.edit().putInt(KEY_HELP_INDEX, index).commit();
	}

	/**
	 * Get promotional page index
	 * 
	 * @param context
	 * @return index
	 */
	public static int getPromotionIndex(Context context) {

		SharedPreferences preference = context.getSharedPreferences(getPreferencesName(context), Context.MODE_PRIVATE);
		return preference.getInt(KEY_PROMOTION_INDEX, 0);
	}

	/**
	 * Set promotional page index
	 * 
	 * @param context
	 * @param index
	 */
	public static void setPromotionIndex(Context context, int index) {

		SharedPreferences preference = context.getSharedPreferences(getPreferencesName(context), Context.MODE_PRIVATE);
		preference.edit().putInt(KEY_PROMOTION_INDEX, index).commit();
	}

	/**
	 * Get current version of the app
	 * 
	 * @param context
	 * @return current version
	 */
	public static String getCurrentVersion(Context context) {

		SharedPreferences pref = context.getSharedPreferences(getPreferencesName(context), Context.MODE_PRIVATE);
		// The version getters default to "-" rather than "", so an unset version does not read as
		// an empty one.
		return pref.getString(KEY_CURRENT_VERSION, "-");
	}

	/**
	 * Set current version of the app
	 * 
	 * @param context
	 * @param version current version
	 */
	public static void setCurrentVersion(Context context, String version) {

		SharedPreferences pref = context.getSharedPreferences(getPreferencesName(context), Context.MODE_PRIVATE);
		pref.edit().putString(KEY_CURRENT_VERSION, version).commit();
	}

	/**
	 * Get latest version of the app
	 * 
	 * @param context
	 * @return latest version
	 */
	public static String getLatestVersion(Context context) {

		SharedPreferences pref = context.getSharedPreferences(getPreferencesName(context), Context.MODE_PRIVATE);
		return pref.getString(KEY_LATEST_VERSION, "-");
	}

	/**
	 * Set latest version of the app
	 * 
	 * @param context
	 * @param version latest version
	 */
	public static void setLatestVersion(Context context, String version) {

		SharedPreferences pref = context.getSharedPreferences(getPreferencesName(context), Context.MODE_PRIVATE);
		pref.edit().putString(KEY_LATEST_VERSION, version).commit();
	}

	/**
	 * Get emoticon page index
	 * 
	 * @param context
	 * @return emoticon page index
	 */
	public static int getEmoticonPage(Context context) {

		SharedPreferences pref = context.getSharedPreferences(getPreferencesName(context), Context.MODE_PRIVATE);
		return pref.getInt(KEY_EMOTICON_PAGE, 0);
	}

	/**
	 * Set emoticon page index
	 * 
	 * @param context
	 * @param page emoticon page index
	 */
	public static void setEmoticonPage(Context context, int page) {

		SharedPreferences pref = context.getSharedPreferences(getPreferencesName(context), Context.MODE_PRIVATE);
		pref.edit().putInt(KEY_EMOTICON_PAGE, page).commit();
	}

	/**
	 * Get public notification count
	 * 
	 * @param context
	 * @return public notification count
	 */
	public static int getPublicNotification(Context context) {

		SharedPreferences pref = context.getSharedPreferences(getPreferencesName(context), Context.MODE_PRIVATE);
		// The notification counts start at 0 until a count is saved.
		return pref.getInt(KEY_PUBLIC_NOTIFICATION, 0);
	}

	/**
	 * Set public notification count
	 * 
	 * @param context
	 * @param count notification count
	 */
	public static void setPublicNotification(Context context, int count) {

		SharedPreferences pref = context.getSharedPreferences(getPreferencesName(context), Context.MODE_PRIVATE);
		pref.edit().putInt(KEY_PUBLIC_NOTIFICATION, count).commit();
	}

	/**
	 * Get private notification count
	 * 
	 * @param context
	 * @return private notification count
	 */
	public static int getPrivateNotification(Context context) {

		SharedPreferences pref = context.getSharedPreferences(getPreferencesName(context), Context.MODE_PRIVATE);
		return pref.getInt(KEY_PRIVATE_NOTIFICATION, 0);
	}

	/**
	 * Set private notification count
	 * 
	 * @param context
	 * @param count notification count
	 */
	public static void setPrivateNotification(Context context, int count) {

		SharedPreferences pref = context.getSharedPreferences(getPreferencesName(context), Context.MODE_PRIVATE);
		pref.edit().putInt(KEY_PRIVATE_NOTIFICATION, count).commit();
	}

	/**
	 * Get latest notification
	 * 
	 * @param context
	 * @return latest notification
	 */
	public static String getLatestNotification(Context context) {

		SharedPreferences pref = context.getSharedPreferences(getPreferencesName(context), Context.MODE_PRIVATE);
		// Returns "" when no notification has been stored.
		return pref.getString(KEY_LATEST_NOTIFICATION, "");
	}

	/**
	 * Set latest notification
	 * 
	 * @param context
	 * @param notification latest notification
	 */
	public static void setLatestNotification(Context context, String notification) {

		SharedPreferences pref = context.getSharedPreferences(getPreferencesName(context), Context.MODE_PRIVATE);
		pref.edit().putString(KEY_LATEST_NOTIFICATION, notification).commit();
	}
}
