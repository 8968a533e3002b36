/*
 * Supplies defaults for every DatabaseObject method: the hooks return null, or an empty string for
 * getId, while insert, update and delete build SQLite calls from getTable, getContentValues,
 * getIdName and getId. Subclasses override those hooks to get working persistence.
 */
package com.ixvato.vsns.hairbotox.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

abstract public class BaseObject implements DatabaseObject {

	@Override
	public DatabaseObject getObjectFromDb(Cursor cursor) {
		// nothing to do
		return null;
	}
	
	@Override
	public String getId() {
		return "";
	}
	
	@Override
	public String getTable() {
		return null;
	}

	@Override
	public String getIdName() {
		return null;
	}


	@Override
	public ContentValues getContentValues() {
		return null;
	}

	@Override
	public long insertIntoDb(SQLiteDatabase db) {
		// SQLiteDatabase.insert returns the new row id, or -1 if the insert fails.
		return db.insert(getTable(), null, getContentValues());
	}

	@Override
	public int updateInDb(SQLiteDatabase db) {
		ContentValues cv = getContentValues();
		// Matches one column through a bound parameter, for example "id=?" with args {getId()}.
		// Both update and delete return the number of rows affected.
		String selection = getIdName() + "=?";
        String[] selectionArgs = { getId() };
		return db.update(getTable(), cv, selection, selectionArgs);
	}

	@Override
	public int deleteInDb(SQLiteDatabase db) {
		String selection = getIdName() + "=?";
        String[] selectionArgs = { getId() };
		return db.delete(getTable(), selection, selectionArgs);
	}

}
