/*
 * Stand-in for the Facebook SDK 3 Session. Facebook sign-in is an outside service and is not
 * rebuilt: as the SDK does, opening a session and asking for new publish permissions start the
 * Facebook app's authorization screen (com.facebook.katana ProxyAuth, extra "scope") for the
 * result DEFAULT_AUTHORIZE_ACTIVITY_CODE; the activity hands that result to onActivityResult, where
 * RESULT_OK opens the session (OPENED) or grants the permissions (OPENED_TOKEN_UPDATED) and any
 * other result fails (CLOSED_LOGIN_FAILED, or the same state with an exception). The status
 * callback is called each time.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Session {

	private static final String TAG = "Session";

	/** Request code of the (Facebook) authorization activity. */
	public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;

	private static Session sActiveSession;

	private SessionState mState = SessionState.CREATED;
	private final List<String> mPermissions = new ArrayList<String>();
	private StatusCallback mCallback;
	/** permissions asked for on the authorization screen, until its result comes */
	private List<String> mPending;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class NewPermissionsRequest {
		final Activity mActivity;
		final List<String> mPermissions;

		public NewPermissionsRequest(Activity activity, String... permissions) {
			mActivity = activity;
			mPermissions = Arrays.asList(permissions);
		}
	}

	public static Session getActiveSession() {
		return sActiveSession;
	}

	/** Makes a new active session and starts its authorization (see onActivityResult). */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session();
		sActiveSession = session;
		session.mCallback = callback;
		session.authorize(activity, Arrays.asList("public_profile"));
		return session;
	}

	public boolean isOpened() {
		return mState.isOpened();
	}

	public final List<String> getPermissions() {
		return Collections.unmodifiableList(mPermissions);
	}

	public final void requestNewPublishPermissions(NewPermissionsRequest request) {
		authorize(request.mActivity, request.mPermissions);
	}

	/** Finishes the authorization the session started; returns whether the result was its own. */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult " + requestCode + " " + resultCode);
		if (requestCode != DEFAULT_AUTHORIZE_ACTIVITY_CODE || mPending == null) return false;
		List<String> asked = mPending;
		mPending = null;
		if (resultCode == Activity.RESULT_OK) {
			for (String permission : asked) {
				if (!mPermissions.contains(permission)) mPermissions.add(permission);
			}
			setState(isOpened() ? SessionState.OPENED_TOKEN_UPDATED : SessionState.OPENED, null);
		} else {
			setState(isOpened() ? mState : SessionState.CLOSED_LOGIN_FAILED, new Exception("authorization cancelled"));
		}
		return true;
	}

	private void authorize(Activity activity, List<String> permissions) {
		mPending = permissions;
		Intent intent = new Intent().setClassName("com.facebook.katana", "com.facebook.katana.ProxyAuth");
		intent.putExtra("scope", TextUtils.join(",", permissions));
		activity.startActivityForResult(intent, DEFAULT_AUTHORIZE_ACTIVITY_CODE);
	}

	private void setState(SessionState state, Exception exception) {
		mState = state;
		Log.d(TAG, "state " + state + " permissions " + mPermissions);
		if (mCallback != null) mCallback.call(this, state, exception);
	}
}
