/*
 * Maps one row of the ChatImage table, with user id, group id, image id and path all held as
 * strings, to and from SQLite. getObjectFromDb fills this instance from the cursor's current row
 * and returns it. getContentValues writes the same four columns back. The inherited insert, update
 * and delete then use table ChatImage, keyed on the id column alone.
 */
package com.ixvato.vsns.hairbotox.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class ChatImageData extends BaseObject implements DatabaseObject {

	public static final String DB_TABLE = "ChatImage";
	public static final String FIELD_USER_ID = "user_id";
	public static final String FIELD_GROUP_ID = "group_id";
	public static final String FIELD_ID = "id";
	public static final String FIELD_PATH = "path";


	private String mUserId;
	private String mGroupId;
	private String mId;
	private String mPath;

	public ChatImageData() {
		init();
	}
	
	/**
	 * Fields start as empty strings rather than null, so a freshly built object gives four empty
	 * values to getContentValues.
	 */
	private void init() {
		mUserId = "";
		mGroupId = "";
		mId = "";
		mPath = "";
	}
	
	/**
	 * Builds the copy through the no-arg constructor and setters; the String references are
	 * shared, and String is immutable.
	 */
	@Override
	public ChatImageData clone(){
		ChatImageData obj = new ChatImageData();
		obj.setUserId(getUserId());
		obj.setGroupId(getGroupId());
		obj.setId(getId());
		obj.setPath(getPath());
		return obj;
	}
	
	public String getUserId() {
		return mUserId;
	}
	public void setUserId(String userId) {
		mUserId = userId;
	}
	public String getGroupId() {
		return mGroupId;
	}
	public void setGroupId(String groupId) {
		mGroupId = groupId;
	}
	public String getId() {
		return mId;
	}
	public void setId(String id) {
		mId = id;
	}
	public String getPath() {
		return mPath;
	}
	public void setPath(String path) {
		mPath = path;
	}

	@Override
	public String getTable() {
		return DB_TABLE;
	}
	
	@Override
	public String getIdName() {
		return FIELD_ID;
	}

	@Override
	public DatabaseObject getObjectFromDb(Cursor cursor) {
		// getColumnIndexOrThrow throws IllegalArgumentException when a column is absent, so the
		// query's projection must include all four columns.
		mUserId = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_USER_ID));
		mGroupId = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_GROUP_ID));
		mId = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_ID));
		mPath = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_PATH));
		return this;
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues cv = new ContentValues();
		cv.put(FIELD_USER_ID, mUserId);
		cv.put(FIELD_GROUP_ID, mGroupId);
		cv.put(FIELD_ID, mId);
		cv.put(FIELD_PATH, mPath);
		return cv;
	}

	@Override
	public long insertIntoDb(SQLiteDatabase db) {
		return super.insertIntoDb(db);
	}

	@Override
	public int updateInDb(SQLiteDatabase db) {
		return super.updateInDb(db);
	}

	@Override
	public int deleteInDb(SQLiteDatabase db) {
		return super.deleteInDb(db);
	}

}
