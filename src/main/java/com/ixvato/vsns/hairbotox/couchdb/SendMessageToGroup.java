/*
 * Wraps one message in a Command so a group send can run later; execute passes the stored message
 * to CouchDB.sendMessageToGroup and returns its Boolean unchanged.
 */
package com.ixvato.vsns.hairbotox.couchdb;

import com.ixvato.vsns.hairbotox.couchdb.model.Message;

import java.io.IOException;

import org.json.JSONException;

/**
 * CouchDB.sendMessageToGroup 을 VsnsAsyncTask 에서 실행한다.
 */
public class SendMessageToGroup implements Command<Boolean> {

	private Message mMessage;

	public SendMessageToGroup(Message message) {
		mMessage = message;
	}

	@Override
	public Boolean execute() throws JSONException, IOException, SpikaException {
		return CouchDB.sendMessageToGroup(mMessage);
	}
}
