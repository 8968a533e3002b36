/*
 * Mirrors a chat room summary as one row of the ChatRoom table: group, avatar, member count,
 * title, push flag, last message and new-message counters. It can be built from a ChatRoom model,
 * taking the current login user's id, or filled from a cursor by getObjectFromDb. Insert uses the
 * inherited code unchanged. Update and delete replace the base single-column match with their own
 * where clause.
 */
package com.ixvato.vsns.hairbotox.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixvato.vsns.hairbotox.couchdb.model.ChatRoom;
import com.ixvato.vsns.hairbotox.manager.UsersManager;

public class ChatRoomData extends BaseObject {
    /**
     * DB_TABLE and the column-name constants are the literal SQL names used both as ContentValues
     * keys and in cursor lookups.
     */
    public static final String DB_TABLE = "ChatRoom";
    public static final String FIELD_USER_ID = "user_id";
    /**
     * group_id is this table's id column; update and delete match it together with user_id.
     */
    public static final String FIELD_ID = "group_id";
    public static final String FIELD_NAME = "group_name";
    public static final String FIELD_AVATAR_FILE_ID = "avatar_file_id";
    public static final String FIELD_USER_CNT = "user_cnt";
    public static final String FIELD_USER_NAME = "user_name";
    public static final String FIELD_TITLE = "title";
    public static final String FIELD_PUSHONOFF = "pushonoff";
    public static final String FIELD_MESSAGE_BODY = "message_body";
    public static final String FIELD_MESSAGE_TYPE = "message_type";
    public static final String FIELD_MESSAGE_DATE = "message_date";
    public static final String FIELD_MESSAGE_TIME = "message_time";
    /**
     * These two column names lack the FIELD_ prefix, but they are read and written like the others
     * and back mNewChat and mNewCount.
     */
    public static final String NEWCHAT = "newChat";
    public static final String NEWCOUNT = "newCount";

    private String mUserId;
    private String mId;
    private String mGroupName;
    private String mAvatarFileId;
    /**
     * Stored in column user_cnt; being a long, it goes into ContentValues through the long
     * overload of put.
     */
    private long mCount;
    private String mUserName;
    private String mTitle;
    private int mPushOnOff;
    private String mMessageType;
    private String mMessageBody;
    private String mMessageDate;
    private String mMessageTime;
    private int mNewChat;
    private int mNewCount;

    public ChatRoomData() {
        init();
    }

    /**
     * Copies every field from the ChatRoom and takes mUserId from UsersManager.getLoginUser(), so
     * a logged-in user must exist when this runs, and the row belongs to that user.
     */
    public ChatRoomData(ChatRoom chatRoom) {
        mUserId = UsersManager.getLoginUser().getId();
        mId = chatRoom.getId();
        mGroupName = chatRoom.getGroupName();
        mAvatarFileId = chatRoom.getAvatarFileId();
        mCount = chatRoom.getCount();
        mUserName = chatRoom.getUserName();
        mTitle = chatRoom.getTitle();
        mPushOnOff = chatRoom.getPushOnOff();
        mMessageType = chatRoom.getMessageType();
        mMessageBody = chatRoom.getMessageBody();
        mMessageDate = chatRoom.getMessageDate();
        mMessageTime = chatRoom.getMessageTime();
        mNewChat = chatRoom.getNewChat();
        mNewCount = chatRoom.getNewCount();
    }

    /**
     * Gives each field it sets an empty string or zero, so getContentValues writes no null for
     * those columns.
     */
    private void init() {
        mId = "";
        mGroupName = "";
        mAvatarFileId = "";
        mCount = 0;
        mUserName = "";
        mTitle = "";
        mPushOnOff = 0;
        mMessageType = "";
        mMessageBody = "";
        mMessageDate = "";
        mMessageTime = "";
        mNewChat = 0;
        mNewCount = 0;
    }

    /**
     * Builds the copy through setters, mUserId included, so the copy matches the same user_id and
     * group_id row as the original in updateInDb and deleteInDb.
     */
    @Override
    public ChatRoomData clone() {
        ChatRoomData obj = new ChatRoomData();
        obj.setUserId(getUserId());
        obj.setId(getId());
        obj.setGroupName(getGroupName());
        obj.setAvatarFileId(getAvatarFileId());
        obj.setCount(getCount());
        obj.setUserName(getUserName());
        obj.setTitle(getTitle());
        obj.setPushOnOff(getPushOnOff());
        obj.setMessageType(getMessageType());
        obj.setMessageBody(getMessageBody());
        obj.setMessageDate(getMessageDate());
        obj.setMessageTime(getMessageTime());
        obj.setNewChat(getNewChat());
        obj.setNewCount(getNewCount());
        return obj;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getGroupName() {
        return mGroupName;
    }

    public void setGroupName(String groupName) {
        mGroupName = groupName;
    }

    public String getAvatarFileId() {
        return mAvatarFileId;
    }

    public void setAvatarFileId(String avatarFileId) {
        mAvatarFileId = avatarFileId;
    }

    public long getCount() {
        return mCount;
    }

    public void setCount(long count) {
        mCount = count;
    }

    public String getUserName() {
        return mUserName;
    }

    public void setUserName(String userName) {
        mUserName = userName;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public int getPushOnOff() {
        return mPushOnOff;
    }

    public void setPushOnOff(int pushOnOff) {
        mPushOnOff = pushOnOff;
    }

    public String getMessageType() {
        return mMessageType;
    }

    public void setMessageType(String messageType) {
        mMessageType = messageType;
    }

    public String getMessageBody() {
        return mMessageBody;
    }

    public void setMessageBody(String messageBody) {
        mMessageBody = messageBody;
    }

    public String getMessageDate() {
        return mMessageDate;
    }

    public void setMessageDate(String mMessageDate) {
        this.mMessageDate = mMessageDate;
    }

    public String getMessageTime() {
        return mMessageTime;
    }

    public void setMessageTime(String mMessageTime) {
        this.mMessageTime = mMessageTime;
    }

    public int getNewChat() {
        return mNewChat;
    }

    public void setNewChat(int mNewChat) {
        this.mNewChat = mNewChat;
    }

    public int getNewCount() {
        return mNewCount;
    }

    public void setNewCount(int mNewCount) {
        this.mNewCount = mNewCount;
    }

    @Override
    public String getTable() {
        return DB_TABLE;
    }

    @Override
    public String getIdName() {
        return FIELD_ID;
    }

    /**
     * Overwrites this object from the cursor's current row and returns it. Every column name must
     * be in the query's projection, or getColumnIndexOrThrow throws IllegalArgumentException.
     */
    @Override
    public DatabaseObject getObjectFromDb(Cursor cursor) {
        mUserId = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_USER_ID));
        mId = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_ID));
        mGroupName = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_NAME));
        mAvatarFileId = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_AVATAR_FILE_ID));
        mCount = cursor.getInt(cursor.getColumnIndexOrThrow(FIELD_USER_CNT));
        mUserName = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_USER_NAME));
        mTitle = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_TITLE));
        mPushOnOff = cursor.getInt(cursor.getColumnIndexOrThrow(FIELD_PUSHONOFF));
        mMessageType = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_MESSAGE_TYPE));
        mMessageBody = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_MESSAGE_BODY));
        mMessageDate = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_MESSAGE_DATE));
        mMessageTime = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_MESSAGE_TIME));
        mNewChat = cursor.getInt(cursor.getColumnIndexOrThrow(NEWCHAT));
        mNewCount = cursor.getInt(cursor.getColumnIndexOrThrow(NEWCOUNT));
        return this;
    }

    /**
     * Writes every column, the key included.
     */
    @Override
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put(FIELD_USER_ID, mUserId);
        cv.put(FIELD_ID, mId);
        cv.put(FIELD_NAME, mGroupName);
        cv.put(FIELD_AVATAR_FILE_ID, mAvatarFileId);
        cv.put(FIELD_USER_CNT, mCount);
        cv.put(FIELD_USER_NAME, mUserName);
        cv.put(FIELD_TITLE, mTitle);
        cv.put(FIELD_PUSHONOFF, mPushOnOff);
        cv.put(FIELD_MESSAGE_TYPE, mMessageType);
        cv.put(FIELD_MESSAGE_BODY, mMessageBody);
        cv.put(FIELD_MESSAGE_DATE, mMessageDate);
        cv.put(FIELD_MESSAGE_TIME, mMessageTime);
        cv.put(NEWCHAT, mNewChat);
        cv.put(NEWCOUNT, mNewCount);
        return cv;
    }

    @Override
    public long insertIntoDb(SQLiteDatabase db) {
        return super.insertIntoDb(db);
    }

    /**
     * For example, with mUserId "u1" and id "g7", the where clause "user_id=? AND group_id=?"
     * binds {"u1", "g7"}. The return value is the number of rows changed, and 0 means no row
     * matched that pair, so nothing was written.
     */
    @Override
    public int updateInDb(SQLiteDatabase db) {
        // 키는 (user_id, group_id): 이 기기의 다른 회원의 같은 방은 건드리지 않는다
        return db.update(getTable(), getContentValues(), FIELD_USER_ID + "=? AND " + getIdName() + "=?", new String[] { mUserId, getId() });
    }

    /**
     * Uses the same two-column where clause as updateInDb, so only this user's row for this group
     * is removed; returns the count deleted, 0 if none matched.
     */
    @Override
    public int deleteInDb(SQLiteDatabase db) {
        return db.delete(getTable(), FIELD_USER_ID + "=? AND " + getIdName() + "=?", new String[] { mUserId, getId() });
    }

}
