package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The agent's saved login (keys userNo, devId, ipaddr, port, appListUrl), kept in private SharedPreferences
 * so a restarted service can reconnect without extras.
 */
public final class PreferenceStore {
	private static final String PREF_NAME = "TRPushAgent";

	private SharedPreferences mPrefs;

	public PreferenceStore(Context context) {
		mPrefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public final void putValue(String key, String value) {
		mPrefs.edit().putString(key, value).commit();
	}

	public final void putString(String key, String value) {
		putValue(key, value);
	}

	/** The saved value, or null if none was saved. */
	public final String getValue(String key) {
		return mPrefs.getString(key, null);
	}
}
