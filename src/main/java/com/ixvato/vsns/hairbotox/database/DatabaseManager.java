/*
 * Singleton that owns the app's local SQLite cache of chat rooms, messages, chat images and typed
 * text, opened through the inner DatabaseHelper. Most operations borrow the shared connection from
 * getDatabase, do one read or write, and give it back through closeDatabase in a finally block.
 * The connection only closes once the open count falls to zero. Queries turn cursor rows into
 * ChatRoomData or MessageData through getObjectFromDb, and filters scope rows to the logged-in
 * user from UsersManager and, for messages, to the room from ChatRoomManager. Exceptions are
 * caught and printed, so callers get -1, 0, an empty list or null.
 */
package com.ixvato.vsns.hairbotox.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixvato.util.MLog;
import com.ixvato.vsns.hairbotox.app.Preferences;
import com.ixvato.vsns.hairbotox.app.VsnsApp;
import com.ixvato.vsns.hairbotox.couchdb.model.ChatRoom;
import com.ixvato.vsns.hairbotox.manager.ChatRoomManager;
import com.ixvato.vsns.hairbotox.manager.UsersManager;

import java.util.ArrayList;

public class DatabaseManager {
	public final static String DB_NAME = "hairbotox.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version as oldVersion on
	 * the next open.
	 */
	public final static int DB_VERSION = 2;
	
	private final String TAG = getClass().getSimpleName();
	private Context mContext = null;
	private SQLiteDatabase mDB = null;
	/**
	 * volatile is what lets the double-checked locking in getInstance publish a fully constructed
	 * instance to other threads.
	 */
	private static volatile DatabaseManager mDatabaseManager = null;
	/**
	 * Assigned in the constructor; getInstance constructs only once, so one helper backs every
	 * connection.
	 */
	private static DatabaseHelper mDatabaseHelper = null;
	/**
	 * Number of getDatabase calls not yet matched by closeDatabase; the connection stays open
	 * while it is above zero.
	 */
	private int openCount = 0;

	private DatabaseManager(Context context) {
		mContext = context;
		mDatabaseHelper = new DatabaseHelper(context, DB_NAME, null, DB_VERSION);
	}
	
	/**
	 * Built from the VsnsApp application instance, so the singleton holds the application context
	 * rather than a screen's.
	 */
	public static DatabaseManager getInstance() {
		if (mDatabaseManager == null) {
			synchronized (DatabaseManager.class) {
				if (mDatabaseManager == null) {
					mDatabaseManager = new DatabaseManager(VsnsApp.getInstance()); 
				}
			}
		}
		
		return mDatabaseManager;
	}
	
	/**
	 * Opening a writable database makes the helper run onCreate or onUpgrade now; the connection
	 * is then closed, leaving mDB closed but non-null, which getDatabase detects through isOpen.
	 */
	public void initDatabase() {
		mDB = mDatabaseHelper.getWritableDatabase();
		mDB.close();
	}

	// Reference-counted open; the database is closed again when the last user calls closeDatabase().
	public SQLiteDatabase getDatabase() {
		// Reopens when nothing was opened yet or when closeDatabase or initDatabase closed the
		// last connection.
		if (mDB == null || !mDB.isOpen()) {
			mDB = mDatabaseHelper.getWritableDatabase();
		}
		openCount++;
		return mDB;
	}
	
	/**
	 * Decrement is floored at zero. Example: two nested getDatabase calls make the count 2; the
	 * first close leaves it open at 1, the second reaches 0 and closes it and clears mDB.
	 */
	public void closeDatabase() {
		if (openCount > 0) {
			openCount--;
		}
		if (openCount == 0) {
			if (mDB != null  && mDB.isOpen()) {
				mDB.close();
			}
			mDB = null;
		}
	}
	
	public void dropTable(String table) {
		SQLiteDatabase db = getDatabase();
		db.execSQL("DROP TABLE IF EXISTS " + table);
		db.close();
	}
	
	/**
	 * Returns the new row id, or -1 when SQLite reports failure or an exception is thrown.
	 */
	public long insertTable(String table, ContentValues values) {
		long insertId = -1;
		try {
			insertId = getDatabase().insert(table, null, values);

			if (insertId == -1) {
				MLog.d(TAG + "\tinsertTable fail");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDatabase();
		}
		
		return insertId;
	}
	
	/**
	 * Returns the number of rows changed; 0 means no row matched or the update threw.
	 */
	public int updateTable(String table, ContentValues values, String whereClause, String[] whereArgs) {
		mDB = getDatabase();
		
		int updateCount = 0;
		try {
			mDB = getDatabase();
			updateCount = mDB.update(table, values, whereClause, whereArgs);
	
			if (updateCount == 0) {
				MLog.d(TAG + "\tupdateTable fail");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDatabase();
		}
		
		return updateCount;
	}
	
	/**
	 * Per the Android API, a null whereClause deletes every row; returns the deleted count, or 0
	 * on no match or error.
	 */
	public int deleteTable(String table, String whereClause, String[] whereArgs) {
		int deleteCount = 0;
		try {
			deleteCount = getDatabase().delete(table, whereClause, whereArgs);
			if (deleteCount == 0) {
				MLog.d(TAG + "\tdeleteTable fail");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDatabase();
		}

		return deleteCount;
	}
	
	
	public void truncateTable(String table) {
		try {
			SQLiteDatabase db = getDatabase();
			// SQLite has no TRUNCATE statement; a DELETE without a WHERE clause empties the table.
			db.execSQL("DELETE FROM " + table + ";");			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDatabase();
		}		
	}
	
	@SuppressLint("NewApi")
	public void query(String sql, String[] selectionArgs) {
		Cursor mCursor = null;
		
		int nColCount, nFormat;
		
		MLog.d(TAG + "\tquery : \'" + sql + "\'");
		
		try {
			SQLiteDatabase db = getDatabase();
			
			mCursor = db.rawQuery(sql, selectionArgs);
			
			// The count check ends at once on an empty result, and moveToNext steps from the start
			// position onto the first row.
			while (mCursor.getCount() > 0 && mCursor.moveToNext()) {
				MLog.d("==================================");
				nColCount = mCursor.getColumnCount();
				for (int nCol = 0; nCol < nColCount; nCol += 1) {
					if (mCursor.isNull(nCol)) {
						MLog.d("COLUMN : NULL");
						continue;
					}
					String columnName = mCursor.getColumnName(nCol);
					
					MLog.d("COLUMN : " + columnName);
		
					nFormat = mCursor.getType(nCol);
					switch (nFormat) {
					case Cursor.FIELD_TYPE_FLOAT:
						MLog.d(String.valueOf(mCursor.getDouble(nCol)));
						break;
					case Cursor.FIELD_TYPE_INTEGER:
						MLog.d(String.valueOf(mCursor.getInt(nCol)));
						break;
					case Cursor.FIELD_TYPE_STRING:
						String strValue = mCursor.getString(nCol);
						MLog.d(strValue);
						break;
					case Cursor.FIELD_TYPE_BLOB:
						MLog.d(String.valueOf(mCursor.getBlob(nCol).length));
						break;
					case Cursor.FIELD_TYPE_NULL:
						break;
					default:
						MLog.d("Unkown format (" + String.valueOf(nFormat) + ")");
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (mCursor != null && !mCursor.isClosed()) {
				mCursor.close();
			}
			closeDatabase();
		}
	}
	
	@SuppressLint("NewApi")
	public int queryInteger(String sql) {
		Cursor mCursor = null;
		int result = 0;
		
		try {
			mCursor = getDatabase().rawQuery(sql, null);
			
			if (mCursor.getCount() > 0 && mCursor.moveToFirst()) {
				result = mCursor.getInt(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (mCursor != null && !mCursor.isClosed()) {
				mCursor.close();
			}
			closeDatabase();
		}
		
		return result;
	}
	
	@SuppressLint("NewApi")
	public int getTableCount (String table) {
		Cursor mCursor = null;
		int result = 0;
		
		try {
			SQLiteDatabase db = getDatabase();
			
			// The table name is formatted straight into the SQL, since identifiers cannot be bound
			// as arguments.
			String sql = String.format("SELECT COUNT(*) FROM %s;", table);
			mCursor = db.rawQuery(sql, null);
			
			if (mCursor.getCount() > 0 && mCursor.moveToFirst()) {
				result = mCursor.getInt(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (mCursor != null && !mCursor.isClosed()) {
				mCursor.close();
			}
			closeDatabase();
		}
		
		return result;
  	}
	
	/**
	 * Needs a logged-in user; with a null column list every column is read, in the table's default
	 * order.
	 */
	public ArrayList<ChatRoomData> getChatRoomDataList() {
    	String selection = "user_id = ?";
    	String[] selectionArgs = { UsersManager.getLoginUser().getId() };
    	
    	return getChatRoomDataList(null, selection, selectionArgs, null);
    }
	
	@SuppressLint("NewApi")
	public ArrayList<ChatRoomData> getChatRoomDataList(String columns[], String selection, String[] selectionArgs, String orderBy) {
		Cursor mCursor = null;
		ArrayList<ChatRoomData> datas = new ArrayList<ChatRoomData>();
		
		try {
			SQLiteDatabase db = getDatabase();
			mCursor = db.query("ChatRoom", 
							columns,
							selection,
							selectionArgs, null, null,
							orderBy);	
			
			
			while (mCursor.getCount() > 0 && mCursor.moveToNext()) {			
				ChatRoomData data = new ChatRoomData();
				data.getObjectFromDb(mCursor);
				datas.add(data);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (mCursor != null && !mCursor.isClosed()) {
				mCursor.close();
			}
			closeDatabase();
		}
		
		return datas;
	}
	
	/**
	 * Removes only the rooms cached for the logged-in user; other users' rows stay.
	 */
	public void deleteChatRoom() {	
		try {
			SQLiteDatabase db = getDatabase();		
	
			String whereClause = "user_id = ?";
			String[] whereArgs = { UsersManager.getLoginUser().getId() };
			db.delete("ChatRoom", whereClause, whereArgs);
	
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDatabase();
		}
	}
	
	/**
	 * Example: type "pol" or a count of 0 gives a limit of 30; any other type with count 12 gives
	 * 42. Newest first by modified, in the current room only. messageType must not be null.
	 */
	public ArrayList<MessageData> getMessageDataList(String messageType, long count) {
		long limit = 0;
		
		if (messageType.equals("pol") || count == 0) {
			limit = 30;
		} else {
			limit = count + 30;
		}

		String selection = "user_id = ? AND to_group_id = ?";
    	String[] selectionArgs = { UsersManager.getLoginUser().getId(), ChatRoomManager.getCurrentRoom().getId() };
    	String orderBy = "modified DESC";

    	return getMessageDataList(null, selection, selectionArgs, orderBy, String.valueOf(limit));
    }
	
	/**
	 * Image messages of the current room, oldest first, with ties broken by _id and no row limit.
	 */
	public ArrayList<MessageData> getImageMessageDataList() {
    	String selection = "user_id = ? AND to_group_id = ? AND message_type = ?";
    	String[] selectionArgs = { UsersManager.getLoginUser().getId(), ChatRoomManager.getCurrentRoom().getId(), "image" };
    	String orderBy = "modified, _id";

    	return getMessageDataList(null, selection, selectionArgs, orderBy, null);
    }
	
	@SuppressLint("NewApi")
	public ArrayList<MessageData> getMessageDataList(String columns[], String selection, String[] selectionArgs, String orderBy, String limit) {
		Cursor mCursor = null;
		ArrayList<MessageData> datas = new ArrayList<MessageData>();
			
		try {			
			SQLiteDatabase db = getDatabase();
				
			mCursor = db.query("Message",
							columns, 
							selection, 
							selectionArgs, null, null, 
							orderBy,  
							limit);

			while (mCursor.getCount() > 0 && mCursor.moveToNext()) {
				MessageData data = new MessageData();
				data.getObjectFromDb(mCursor);
				datas.add(data);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (mCursor != null && !mCursor.isClosed()) {
				mCursor.close();
			}
			closeDatabase();;
		}
		
		return datas;
	}
	
	/**
	 * Shares one connection across all updates. Each row is located by user id plus the message's
	 * own key column and table. Updates are not wrapped in a transaction, so an exception keeps
	 * the rows already written.
	 */
	public void updateMessageReadCount(ArrayList<MessageData> messages) {
		try {			
			SQLiteDatabase db = getDatabase();
				
			for (MessageData message : messages) {
				ContentValues values = new ContentValues();
				values.put("read_count", message.getReadCount());
		
				String whereClause = "user_id = ? AND " + message.getIdName() + " = ?";
				String[] whereArgs = { UsersManager.getLoginUser().getId(), message.getId() };
		
				db.update(message.getTable(), values, whereClause, whereArgs);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDatabase();
		}
	}
	
	/**
	 * Clears the logged-in user's messages in every room.
	 */
	public void deleteMessage() {
		try {
			SQLiteDatabase db = getDatabase();
			
			String whereClause = "user_id = ?";
			String[] whereArgs = { UsersManager.getLoginUser().getId() };
			db.delete("Message", whereClause, whereArgs);
			
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDatabase();	
		}
	}
	
	/**
	 * Clears only the logged-in user's messages addressed to the given room.
	 */
	public void deleteMessage(ChatRoom room) {
		try {
			SQLiteDatabase db = getDatabase();
			
			String whereClause = "user_id = ? AND to_group_id = ?";
			String[] whereArgs = { UsersManager.getLoginUser().getId(), room.getId() };
			db.delete("Message", whereClause, whereArgs);
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDatabase();
		}
	}
		
	/**
	 * Reads the saved text for the given id from TypedText; null when no row exists or the query
	 * fails.
	 */
	public String getTypedText(String userID) {
		String text = null;
		try {
			SQLiteDatabase db = getDatabase();
			String columns[] = { "text" };
			String selection = "id=?";
			String[] selectionArgs = { userID };
			Cursor cursor = db.query("TypedText", columns, selection, selectionArgs, null, null, null);
			
			if (cursor.getCount() > 0 && cursor.moveToFirst()) {
				text = cursor.getString(0);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDatabase();			
		}
		
		return text;
	}
	
	/**
	 * Inner, non-static class so onUpgrade can reach the outer mContext for preferences.
	 */
	public class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context, String name, CursorFactory factory, int version) {
			super(context, name, factory, version);
		}
	
		@Override
		public void onCreate(SQLiteDatabase db) {			
			initDatabase(db);
		}
	
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {									
			// Only an upgrade from version 1 has a step: Message is dropped so initDatabase
			// recreates it with the current columns, and the data-download preference is set to
			// false. Other versions only run initDatabase.
			switch (oldVersion) {
			case 1:
				db.execSQL("DROP TABLE IF EXISTS Message");
				Preferences.setDataDownload(mContext, false);
				break;
				
			default:
				break;
			}
			
			// Every CREATE uses IF NOT EXISTS, so tables that survived the upgrade keep their
			// rows.
			initDatabase(db);
		}
		
		private void initDatabase(SQLiteDatabase db) {
			createChatRoomTable(db);
			createMessageTable(db);
			createImageTable(db);
			createTypedTextTable(db);
		}
		
		public void createChatRoomTable(SQLiteDatabase db) {
			try {
				// The composite key lets the same group be cached once per user.
				final String sql = "CREATE TABLE IF NOT EXISTS ChatRoom("
						+ "user_id TEXT,"
						+ "group_id TEXT,"
						+ "group_name TEXT,"
						+ "avatar_file_id TEXT,"
						+ "user_cnt INTEGER,"
						+ "user_name TEXT,"
						+ "title TEXT,"
						+ "pushonoff INTEGER,"
						+ "message_type TEXT,"
						+ "message_body TEXT,"
						+ "message_date TEXT,"
						+ "message_time TEXT,"
						+ "newChat INTEGER,"
						+ "newCount INTEGER,"
						+ "PRIMARY KEY(user_id, group_id)"
						+ ");";
				
				db.execSQL(sql);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		public void createMessageTable(SQLiteDatabase db) {
			try {
				// Keyed by user and _id, so inserting a message already cached for that user
				// fails; to_group_id is required because message queries filter on it.
				final String sql = "CREATE TABLE IF NOT EXISTS Message("
						+ "user_id TEXT,"
						+ "_id TEXT,"
						+ "_rev TEXT,"
						+ "type TEXT,"
						+ "message_type TEXT,"
						+ "message_target_type TEXT,"
						+ "body TEXT,"
						
						+ "from_user_id TEXT,"
						+ "from_user_name TEXT ,"
						+ "to_user_id TEXT,"
						+ "to_user_name TEXT,"
						+ "to_group_id TEXT NOT NULL,"
						+ "to_group_name TEXT,"
						+ "created BIGINT,"
						+ "modified BIGINT ,"
						+ "valid INTEGER,"
						+ "_attachments TEXT,"
						+ "latitude TEXT,"
						+ "longitude TEXT,"
						+ "picture_file_id TEXT,"
						+ "picture_thumb_file_id TEXT,"
						+ "video_file_id TEXT,"
						+ "voice_file_id TEXT,"
						
						+ "emoticon_image_url TEXT,"
						+ "message_url TEXT ,"
						+ "avatar_thumb_file_id TEXT,"
						+ "delete_type INTEGER,"
						+ "delete_at INTEGER,"
						+ "read_at INTEGER,"
						+ "read_count INTEGER,"
						+ "PRIMARY KEY(user_id, _id)"
						+ ");";
				
				db.execSQL(sql);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		public void createImageTable(SQLiteDatabase db) {
			try {
				// One row per user, group and image id.
				final String sql = "CREATE TABLE IF NOT EXISTS ChatImage("
						+ "user_id TEXT,"
						+ "group_id TEXT,"
						+ "id TEXT,"
						+ "path TEXT,"
						+ "PRIMARY KEY(user_id, group_id, id)"
						+ ");";
				
				db.execSQL(sql);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		public void createTypedTextTable(SQLiteDatabase db) {
			try {
				// One row per id, which getTypedText looks up.
				final String sql = "CREATE TABLE IF NOT EXISTS TypedText("
						+ "id TEXT,"
						+ "text TEXT,"
						+ "PRIMARY KEY(id)"
						+ ");";
				
				db.execSQL(sql);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
