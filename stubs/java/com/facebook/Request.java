/*
 * Stand-in for the Facebook SDK 3 Request: a Graph request (e.g. POST me/feed, me/photos) for an
 * open session. Facebook is an outside service and is not rebuilt: the request is logged (method,
 * path, parameters) when the session is open, and answered with a Response; a file passed as a
 * ParcelFileDescriptor parameter is closed, as the upload would.
 */
package com.facebook;

import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;

public class Request {

	private static final String TAG = "Request";

	private final Session mSession;
	private final String mGraphPath;
	private final Bundle mParameters;
	private final HttpMethod mHttpMethod;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod) {
		mSession = session;
		mGraphPath = graphPath;
		mParameters = parameters;
		mHttpMethod = httpMethod;
	}

	/** Runs the request on the calling thread. */
	public Response executeAndWait() {
		for (String key : mParameters.keySet()) {
			Object value = mParameters.get(key);
			if (value instanceof ParcelFileDescriptor) {
				try {
					((ParcelFileDescriptor) value).close();
				} catch (IOException e) {
					Log.w(TAG, "cannot close " + key, e);
				}
			}
		}
		if (mSession.isOpened()) {
			Log.i(TAG, mHttpMethod + " " + mGraphPath + " " + mParameters);
		} else {
			Log.w(TAG, "session is not open: " + mGraphPath);
		}
		return new Response();
	}
}
