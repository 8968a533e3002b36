/*
 * Holds a chat room's owner id and its member list; a new instance starts with an empty id and an
 * empty list, and setUserIds replaces the list reference outright.
 */
package com.ixvato.vsns.hairbotox.data;

import com.ixvato.vsns.hairbotox.couchdb.model.User;

import java.util.ArrayList;

public class ChatRoomInfo {
	private String mOwnerId;
	private ArrayList<User> mUsers;
	public ChatRoomInfo() {

		mOwnerId = "";
		mUsers = new ArrayList<User>();

	}

	public String getOwnerId() {
		return mOwnerId;
	}
	public void setOwnerId(final String id) {
		mOwnerId = id;
	}
	public ArrayList<User> getUsers() {
		return mUsers;
	}
	public void setUserIds(final ArrayList<User> users) {
		mUsers = users;
	}
	public void addUser(final User user) {
		mUsers.add(user);
	}
	public void removeUser(final User user) {
		mUsers.remove(user);
	}

}
