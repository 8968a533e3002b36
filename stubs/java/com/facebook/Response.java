/*
 * Stand-in for the Facebook SDK 3 Response: the answer to a Graph request.
 */
package com.facebook;

public class Response {

	private final Request mRequest;
	private final FacebookRequestError mError;

	Response(Request request, FacebookRequestError error) {
		mRequest = request;
		mError = error;
	}

	public final Request getRequest() {
		return mRequest;
	}

	/** Null when the request succeeded. */
	public final FacebookRequestError getError() {
		return mError;
	}
}
