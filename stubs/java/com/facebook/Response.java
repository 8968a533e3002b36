/*
 * Stand-in for the Facebook SDK 3 Response: the answer to a Graph request.
 */
package com.facebook;

public class Response {

	Response() {
	}
}
