/*
 * Stand-in for the android-xmlrpc library's exception: a failed XML-RPC call (transport error or
 * server fault).
 */
package org.xmlrpc.android;

public class XMLRPCException extends Exception {

	private static final long serialVersionUID = 1L;

	public XMLRPCException(String message, Throwable cause) {
		super(message, cause);
	}
}
