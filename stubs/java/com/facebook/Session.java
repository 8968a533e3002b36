/*
 * Stand-in for the Facebook SDK 3 Session. Facebook sign-in is an outside service and is not
 * rebuilt: a session opens (OPENED) as soon as it is asked to, and a request for new publish
 * permissions grants them at once (OPENED_TOKEN_UPDATED). The status callback is called on the
 * calling thread each time the state changes.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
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

	/** Makes a new active session and opens it. */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session();
		sActiveSession = session;
		session.mCallback = callback;
		session.setState(SessionState.OPENED);
		return session;
	}

	public boolean isOpened() {
		return mState.isOpened();
	}

	public final List<String> getPermissions() {
		return Collections.unmodifiableList(mPermissions);
	}

	public final void requestNewPublishPermissions(NewPermissionsRequest request) {
		for (String permission : request.mPermissions) {
			if (!mPermissions.contains(permission)) mPermissions.add(permission);
		}
		setState(SessionState.OPENED_TOKEN_UPDATED);
	}

	/**
	 * The stand-in never starts the authorization activity, so there is no pending result to
	 * finish; returns whether the code was the authorization request code.
	 */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult " + requestCode + " " + resultCode);
		return requestCode == DEFAULT_AUTHORIZE_ACTIVITY_CODE;
	}

	private void setState(SessionState state) {
		mState = state;
		Log.d(TAG, "state " + state + " permissions " + mPermissions);
		if (mCallback != null) mCallback.call(this, state, null);
	}
}
