/*
 * Stand-in for the android-xmlrpc library's client: one XML-RPC endpoint, calls handed on to the
 * Apache XML-RPC client. Structs come back as HashMap<String, Object>, arrays as Object[], and
 * int, boolean, string, double, dateTime and base64 as Integer, Boolean, String, Double, Date and
 * byte[].
 */
package org.xmlrpc.android;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

public class XMLRPCClient {

	private final XmlRpcClient mClient;

	public XMLRPCClient(String url) {
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		try {
			config.setServerURL(new URL(url));
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(url, e);
		}
		mClient = new XmlRpcClient();
		mClient.setConfig(config);
	}

	/**
	 * Calls the method with the given parameters (Map and Hashtable become structs, List and
	 * Object[] arrays, byte[] base64) and returns its result.
	 */
	public Object call(String method, Object[] params) throws XMLRPCException {
		try {
			return mClient.execute(method, params);
		} catch (XmlRpcException e) {
			throw new XMLRPCException(method + ": " + e.getMessage(), e);
		}
	}
}
