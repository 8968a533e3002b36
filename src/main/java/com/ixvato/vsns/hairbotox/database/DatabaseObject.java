/*
 * Contract for a record that maps to a single table row: it names its table and key column,
 * converts itself to ContentValues, fills itself from a cursor, and writes itself through a given
 * database.
 */
package com.ixvato.vsns.hairbotox.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public interface DatabaseObject {
	public String getTable();
	
	public String getId();
	
	public String getIdName();
	
	public ContentValues getContentValues();
	
	public DatabaseObject getObjectFromDb(Cursor cursor);
	
	public long insertIntoDb(SQLiteDatabase db);
	
	public int updateInDb(SQLiteDatabase db);
	
	public int deleteInDb(SQLiteDatabase db);
}
