/*
 * Wraps one message in a Command so a one-to-one send can run later; execute passes the stored
 * message to CouchDB.sendMessageToUser and returns its Boolean unchanged.
 */
package com.ixvato.vsns.hairbotox.couchdb;

import com.ixvato.vsns.hairbotox.couchdb.model.Message;

import java.io.IOException;

import org.json.JSONException;

/**
 * CouchDB.sendMessageToUser 을 VsnsAsyncTask 에서 실행한다.
 */
public class SendMessageToUser implements Command<Boolean> {

	private Message mMessage;

	public SendMessageToUser(Message message) {
		mMessage = message;
	}

	@Override
	public Boolean execute() throws JSONException, IOException, SpikaException {
		return CouchDB.sendMessageToUser(mMessage);
	}
}
