/*
 * Holds one piece of typed text under an id and maps it to and from the two-column "TypedText"
 * table. It is filled from a cursor row or by setters and written back through getContentValues.
 */
package com.ixvato.vsns.hairbotox.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Database Data Object for typed text
 */
public class TypedTextData extends BaseObject {
	// database table
	public static final String DB_TABLE = "TypedText";
	// database fields
	public static final String FIELD_ID = "id";
	public static final String FIELD_TEXT = "text";

	public static final String TEXT_CHAT = "chat";
	public static final String TEXT_FEED = "feed";
	public static final String TEXT_COMMENT = "comment";

	private String mId;
	
	private String mText;

	private String mType;

	public TypedTextData() {
		super();
		init();
	}

	/**
	 * Skips init, so null arguments stay null instead of becoming "".
	 */
	public TypedTextData(String id, String text) {
		super();
		mId = id;
		mText = text;
	}

	private void init() {
		mId = "";
		mText = "";
	}

	/**
	 * Copies only id and text, the two values that reach the database.
	 */
	public TypedTextData clone() {
		TypedTextData obj = new TypedTextData();
		obj.setId(getId());
		obj.setText(getText());
		return obj;
	}

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}

	public String getText() {
		return mText;
	}

	public void setText(String text) {
		mText = text;
	}

	// selector for BaseObject
	@Override
	public String getTable() {
		return DB_TABLE;
	}

	@Override
	public String getIdName() {
		return FIELD_ID;
	}

	/**
	 * Overwrites this instance from the cursor's current row and returns it; throws
	 * IllegalArgumentException if either column is missing from the query.
	 */
	@Override
	public DatabaseObject getObjectFromDb(Cursor cursor) {
		mId = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_ID));
		mText = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_TEXT));
		return this;
	}

	/**
	 * Uses the same two keys read in getObjectFromDb, so written values read back unchanged.
	 */
	@Override
	public ContentValues getContentValues() {
		ContentValues args = new ContentValues();
		args.put(FIELD_ID, mId);
		args.put(FIELD_TEXT, mText);
		return args;
	}

	public long insertIntoDb(SQLiteDatabase db) {
		return super.insertIntoDb(db);
	}

	public int updateInDb(SQLiteDatabase db) {
		return super.updateInDb(db);
	}

	public int deleteInDb(SQLiteDatabase db) {
		return super.deleteInDb(db);
	}
}
