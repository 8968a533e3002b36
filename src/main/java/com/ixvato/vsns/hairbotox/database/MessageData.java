/*
 * Maps one chat message between the Message model and a row of the local SQLite "Message" table.
 * An instance is filled in one of three ways: from a Message, stamped with the logged-in user's
 * id; from the current cursor row via getObjectFromDb; or field by field after the default
 * constructor's empty defaults. getContentValues turns the fields back into column values under
 * the same FIELD_ keys used when reading. getTable and getIdName supply the table and key column
 * names for the BaseObject contract. Every field except ctime is both read from and written to the
 * row, so ctime exists only in memory.
 */
package com.ixvato.vsns.hairbotox.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixvato.vsns.hairbotox.couchdb.model.Message;
import com.ixvato.vsns.hairbotox.manager.UsersManager;

/**
 * Booleans from the model are kept as int flags and timestamps as long, so every field maps
 * directly onto an SQLite column type through ContentValues and Cursor.
 */
public class MessageData extends BaseObject {
	// database table
    public static final String DB_TABLE = "Message";
    // database fields
    public static final String FIELD_USER_ID = "user_id";
    /**
     * Uses the model document's own key names; "_id" is also the name getIdName returns as this
     * table's key column.
     */
    public static final String FIELD_ID = "_id";
    public static final String FIELD_REV = "_rev";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_MESSAGE_TYPE = "message_type";
    public static final String FIELD_MESSAGE_TARGET_TYPE = "message_target_type";
    public static final String FIELD_BODY = "body";
    public static final String FIELD_FROM_USER_ID = "from_user_id";
    public static final String FIELD_FROM_USER_NAME = "from_user_name";
    public static final String FIELD_TO_USER_ID = "to_user_id";
    public static final String FIELD_TO_USER_NAME = "to_user_name";
    public static final String FIELD_TO_GROUP_ID = "to_group_id";
    public static final String FIELD_TO_GROUP_NAME = "to_group_name";
    public static final String FIELD_CREATED = "created";
    public static final String FIELD_MODIFIED = "modified";
    /**
     * Not among the columns read in getObjectFromDb or written in getContentValues, so a ctime
     * value never reaches the table.
     */
    public static final String FIELD_CTIME = "ctime";
    public static final String FIELD_VALID = "valid";
    public static final String FIELD_ATTACHMENTS = "_attachments";
    public static final String FIELD_LATITUDE = "latitude";
    public static final String FIELD_LONGITUDE = "longitude";
    /**
     * Column for mImageFileId; the field and column names differ, so match them by this constant
     * rather than by name.
     */
    public static final String FIELD_PICTURE_FILE_ID = "picture_file_id";
    public static final String FIELD_PICTURE_THUMB_FILE_ID = "picture_thumb_file_id";
    public static final String FIELD_VIDEO_FILE_ID = "video_file_id";
    public static final String FIELD_VOICE_FILE_ID = "voice_file_id";
    public static final String FIELD_EMOTICON_IMAGE_URL = "emoticon_image_url";
    public static final String FIELD_MESSAGE_URL = "message_url";
    /**
     * Column for mAvatarFileId, despite the thumb in its name.
     */
    public static final String FIELD_AVATAR_THUMB_FILE_ID = "avatar_thumb_file_id";
    public static final String FIELD_DELETE_TYPE = "delete_type";
    /**
     * Column for mDelete; there is no field called deleteAt.
     */
    public static final String FIELD_DELETE_AT = "delete_at";
    public static final String FIELD_READ_AT = "read_at";
    public static final String FIELD_READ_COUNT = "read_count";
    
    /**
     * Id of the user the local copy was stored for, taken from the login user; it is separate from
     * mFromUserId, the sender.
     */
    private String mUserId;
    private String mId;
    private String mRev;
    private String mType;
    private String mMessageType;
    private String mMessageTargetType;
    private String mBody;
    private String mFromUserId;
    private String mFromUserName;
    private String mToUserId;
    private String mToUserName;
    private String mToGroupId;
    private String mToGroupName;
    private long mCreated;
    private long mModified;
    /**
     * 1 or 0, converted from the model's boolean; init starts it at 1.
     */
    private int mValid;
    private String mAttachments;
    private String mLatitude;
    private String mLongitude;
    private String mImageFileId;
    private String mImageThumbFileId;
    private String mVideoFileId;
    private String mVoiceFileId;
    private String mEmoticonImageUrl;
    private String mMessageUrl;
    private String mAvatarFileId;
    private int mDeleteType = 0;
    private int mDelete = 0;
    private int mReadAt = 0;
    private int mReadCount;
    /**
     * Set only through setCtime or clone; neither the Message constructor nor getObjectFromDb
     * assigns it, so it defaults to 0.
     */
    private long mCTime;

    /**
     * Gives every string field "" rather than null, so getters on a fresh object are safe to
     * concatenate or compare; mUserId is not touched by init and stays null until setUserId.
     */
    public MessageData() {
        super();
        init();
    }

    /**
     * Calls getId on whatever UsersManager.getLoginUser() returns, so a login user must exist
     * before converting; otherwise this throws NullPointerException. mCTime is not copied and
     * stays 0.
     */
    public MessageData(Message message) {
        super();
        mUserId = UsersManager.getLoginUser().getId();
        mId = message.getId();
        mRev = message.getRev();
        mType = message.getType();
        mMessageType = message.getMessageType();
        mMessageTargetType = message.getMessageTargetType();
        mBody = message.getBody();
        mFromUserId = message.getFromUserId();
        mFromUserName = message.getFromUserName();
        mToUserId = message.getToUserId();
        mToUserName = message.getToUserName();
        mToGroupId = message.getToGroupId();
        mToGroupName = message.getToGroupName();
        mCreated = message.getCreated();
        mModified = message.getModified();
        // stored as an int flag in the database
		mValid = (message.isValid() ? 1 : 0);
        mAttachments = message.getAttachments();
        mLatitude = message.getLatitude();
        mLongitude = message.getLongitude();
        mImageFileId = message.getImageFileId();
        mImageThumbFileId = message.getImageThumbFileId();
        mVideoFileId = message.getVideoFileId();
        mVoiceFileId = message.getVoiceFileId();
        mEmoticonImageUrl = message.getEmoticonImageUrl();
        mMessageUrl = message.getMessageUrl();
        mAvatarFileId = message.getAvatarFileId();
        mDeleteType = message.getDeleteType();
        mDelete = message.getDelete();
        mReadAt = message.getReadAt();
        mReadCount = message.getReadCount();
    }

    /**
     * Runs only from the no-argument constructor; the other constructors assign fields directly.
     */
    private void init() {
        mId = "";
        mRev = "";
        mType = "";
        mMessageType = "";
        mMessageTargetType = "";
        mBody = "";
        mFromUserId = "";
        mFromUserName = "";
        mToUserId = "";
        mToUserName = "";
        mToGroupId = "";
        mToGroupName = "";
        mCreated = 0;
        mModified = 0;
        // A new, empty message counts as valid until a row or setter says otherwise.
        mValid = 1;
        mAttachments = "";
        mLatitude = "";
        mLongitude = "";
        mImageFileId = "";
        mImageThumbFileId = "";
        mVideoFileId = "";
        mVoiceFileId = "";
        mEmoticonImageUrl = "";
        mMessageUrl = "";
        mAvatarFileId = "";
        mDeleteType = 0;
        mDelete = 0;
        mReadAt = 0;
        mReadCount = 0;
    }

    /**
     * Builds the copy through the default constructor and setters rather than Object.clone, so the
     * copy also gets init's defaults first. It then copies all 31 fields, including userId and
     * ctime. Strings are shared, which is harmless because they are immutable.
     */
    public MessageData clone() {
        MessageData obj = new MessageData();
        obj.setUserId(getUserId());
        obj.setId(getId());
        obj.setRev(getRev());
        obj.setType(getType());
        obj.setMessageType(getMessageType());
        obj.setMessageTargetType(getMessageTargetType());
        obj.setBody(getBody());
        obj.setFromUserId(getFromUserId());
        obj.setFromUserName(getFromUserName());
        obj.setToUserId(getToUserId());
        obj.setToUserName(getToUserName());
        obj.setToGroupId(getToGroupId());
        obj.setToGroupName(getToGroupName());
        obj.setCreated(getCreated());
        obj.setModified(getModified());
        // Carried over here even though it is never persisted, so a clone keeps an in-memory ctime
        // that a reload from the database would lose.
        obj.setCtime(getCtime());
        obj.setValid(getValid());
        obj.setAttachments(getAttachments());
        obj.setLatitude(getLatitude());
        obj.setLongitude(getLongitude());
        obj.setImageFileId(getImageFileId());
        obj.setImageThumbFileId(getImageThumbFileId());
        obj.setVideoFileId(getVideoFileId());
        obj.setVoiceFileId(getVoiceFileId());
        obj.setEmoticonImageUrl(getEmoticonImageUrl());
        obj.setMessageUrl(getMessageUrl());
        obj.setAvatarFileId(getAvatarFileId());
        obj.setDeleteType(getDeleteType());
        obj.setDelete(getDelete());
        obj.setReadAt(getReadAt());
        obj.setReadCount(getReadCount());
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

    public String getRev() {
        return mRev;
    }

    public void setRev(String rev) {
        mRev = rev;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public String getMessageType() {
        return mMessageType;
    }

    public void setMessageType(String type) {
        mMessageType = type;
    }

    public String getMessageTargetType() {
        return mMessageTargetType;
    }

    public void setMessageTargetType(String type) {
        mMessageTargetType = type;
    }

    public String getBody() {
        return mBody;
    }

    public void setBody(String body) {
        mBody = body;
    }

    public String getFromUserId() {
        return mFromUserId;
    }

    public void setFromUserId(String fromUserId) {
        mFromUserId = fromUserId;
    }

    public String getFromUserName() {
        return mFromUserName;
    }

    public void setFromUserName(String fromUserName) {
        mFromUserName = fromUserName;
    }

    public String getToUserId() {
        return mToUserId;
    }

    public void setToUserId(String toUserId) {
        mToUserId = toUserId;
    }

    public String getToUserName() {
        return mToUserName;
    }

    public void setToUserName(String toUserName) {
        mToUserName = toUserName;
    }

    public String getToGroupId() {
        return mToGroupId;
    }

    public void setToGroupId(String toGroupId) {
        mToGroupId = toGroupId;
    }

    public String getToGroupName() {
        return mToGroupName;
    }

    public void setToGroupName(String toGroupName) {
        mToGroupName = toGroupName;
    }

    public long getCreated() {
        return mCreated;
    }

    public void setCreated(long created) {
        mCreated = created;
    }

    public long getModified() {
        return mModified;
    }

    public void setModified(long modified) {
        mModified = modified;
    }

    /**
     * The only accessor pair whose value does not round-trip through the database.
     */
    public long getCtime() {
        return mCTime;
    }

    public void setCtime(long cTime) {
        mCTime = cTime;
    }

    public int getValid() {
        return mValid;
    }

    public void setValid(int valid) {
        mValid = valid;
    }

    public String getAttachments() {
        return mAttachments;
    }

    public void setAttachments(String attachments) {
        mAttachments = attachments;
    }

    public String getLatitude() {
        return mLatitude;
    }

    public void setLatitude(String latitude) {
        mLatitude = latitude;
    }

    public String getLongitude() {
        return mLongitude;
    }

    public void setLongitude(String longitude) {
        mLongitude = longitude;
    }

    public String getImageFileId() {
        return mImageFileId;
    }

    public void setImageFileId(String imageFileId) {
        mImageFileId = imageFileId;
    }

    public String getImageThumbFileId() {
        return mImageThumbFileId;
    }

    public void setImageThumbFileId(String imageThumbFileId) {
        mImageThumbFileId = imageThumbFileId;
    }

    public String getVideoFileId() {
        return mVideoFileId;
    }

    public void setVideoFileId(String videoFileId) {
        mVideoFileId = videoFileId;
    }

    public String getVoiceFileId() {
        return mVoiceFileId;
    }

    public void setVoiceFileId(String voiceFileId) {
        mVoiceFileId = voiceFileId;
    }

    public String getEmoticonImageUrl() {
        return mEmoticonImageUrl;
    }

    public void setEmoticonImageUrl(String emoticonImageUrl) {
        mEmoticonImageUrl = emoticonImageUrl;
    }

    public String getMessageUrl() {
        return mMessageUrl;
    }

    public void setMessageUrl(String messageUrl) {
        mMessageUrl = messageUrl;
    }

    public String getAvatarFileId() {
        return mAvatarFileId;
    }

    public void setAvatarFileId(String avatarFileId) {
        mAvatarFileId = avatarFileId;
    }

    public int getDeleteType() {
        return mDeleteType;
    }

    public void setDeleteType(int deleteType) {
        mDeleteType = deleteType;
    }

    /**
     * Stored in the delete_at column; 0 both by default and after init.
     */
    public int getDelete() {
        return mDelete;
    }

    public void setDelete(int delete) {
        mDelete = delete;
    }

    /**
     * An int, unlike mCreated and mModified, which are longs.
     */
    public int getReadAt() {
        return mReadAt;
    }

    public void setReadAt(int readAt) {
        mReadAt = readAt;
    }

    public int getReadCount() {
        return mReadCount;
    }

    public void setReadCount(int readCount) {
        mReadCount = readCount;
    }


    /**
     * Table name handed to BaseObject for this type.
     */
    @Override
    public String getTable() {
        return DB_TABLE;
    }

    /**
     * Reports "_id", the same key the message document uses, as the row identifier.
     */
    @Override
    public String getIdName() {
        return FIELD_ID;
    }

    /**
     * Overwrites this instance from the cursor's current row and returns this rather than a new
     * object, so the caller must position the cursor first. getColumnIndexOrThrow throws
     * IllegalArgumentException if any listed column is missing from the query, so the query must
     * select all of them. mCTime is left as it was.
     */
    @Override
    public DatabaseObject getObjectFromDb(Cursor cursor) {
        // The owning user comes from the row, so a row read back keeps the user it was stored for,
        // not the current login.
        mUserId = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_USER_ID));
        mId = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_ID));
        mRev = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_REV));
        mType = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_TYPE));
        mMessageType = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_MESSAGE_TYPE));
        mMessageTargetType = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_MESSAGE_TARGET_TYPE));
        mBody = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_BODY));
        mFromUserId = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_FROM_USER_ID));
        mFromUserName = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_FROM_USER_NAME));
        mToUserId = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_TO_USER_ID));
        mToUserName = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_TO_USER_NAME));
        mToGroupId = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_TO_GROUP_ID));
        mToGroupName = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_TO_GROUP_NAME));
        mCreated = cursor.getLong(cursor.getColumnIndexOrThrow(FIELD_CREATED));
        mModified = cursor.getLong(cursor.getColumnIndexOrThrow(FIELD_MODIFIED));
        // Read back as the same 0/1 int written by getContentValues.
        mValid = cursor.getInt(cursor.getColumnIndexOrThrow(FIELD_VALID));
        mAttachments = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_ATTACHMENTS));
        mLatitude = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_LATITUDE));
        mLongitude = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_LONGITUDE));
        mImageFileId = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_PICTURE_FILE_ID));
        mImageThumbFileId = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_PICTURE_THUMB_FILE_ID));
        mVideoFileId = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_VIDEO_FILE_ID));
        mVoiceFileId = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_VOICE_FILE_ID));
        mEmoticonImageUrl = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_EMOTICON_IMAGE_URL));
        mMessageUrl = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_MESSAGE_URL));
        mAvatarFileId = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_AVATAR_THUMB_FILE_ID));
        mDeleteType = cursor.getInt(cursor.getColumnIndexOrThrow(FIELD_DELETE_TYPE));
        // delete_at fills mDelete, mirroring the write in getContentValues.
        mDelete = cursor.getInt(cursor.getColumnIndexOrThrow(FIELD_DELETE_AT));
        mReadAt = cursor.getInt(cursor.getColumnIndexOrThrow(FIELD_READ_AT));
        mReadCount = cursor.getInt(cursor.getColumnIndexOrThrow(FIELD_READ_COUNT));
        return this;
    }

    @Override
    public ContentValues getContentValues() {
        // Holds one entry per column read in getObjectFromDb, under the same keys, so a write
        // followed by a read restores every persisted field. A null string field is put as a null
        // value for its column.
        ContentValues args = new ContentValues();
        args.put(FIELD_USER_ID, mUserId);
        // The message id travels in the values too, so an inserted row carries the document's own
        // "_id".
        args.put(FIELD_ID, mId);
        args.put(FIELD_REV, mRev);
        args.put(FIELD_TYPE, mType);
        args.put(FIELD_MESSAGE_TYPE, mMessageType);
        args.put(FIELD_MESSAGE_TARGET_TYPE, mMessageTargetType);
        args.put(FIELD_BODY, mBody);
        args.put(FIELD_FROM_USER_ID, mFromUserId);
        args.put(FIELD_FROM_USER_NAME, mFromUserName);
        args.put(FIELD_TO_USER_ID, mToUserId);
        args.put(FIELD_TO_USER_NAME, mToUserName);
        args.put(FIELD_TO_GROUP_ID, mToGroupId);
        args.put(FIELD_TO_GROUP_NAME, mToGroupName);
        // Created and modified go in as longs, matching the getLong reads.
        args.put(FIELD_CREATED, mCreated);
        args.put(FIELD_MODIFIED, mModified);
        args.put(FIELD_VALID, mValid);
        args.put(FIELD_ATTACHMENTS, mAttachments);
        args.put(FIELD_LATITUDE, mLatitude);
        args.put(FIELD_LONGITUDE, mLongitude);
        args.put(FIELD_PICTURE_FILE_ID, mImageFileId);
        args.put(FIELD_PICTURE_THUMB_FILE_ID, mImageThumbFileId);
        args.put(FIELD_VIDEO_FILE_ID, mVideoFileId);
        args.put(FIELD_VOICE_FILE_ID, mVoiceFileId);
        args.put(FIELD_EMOTICON_IMAGE_URL, mEmoticonImageUrl);
        args.put(FIELD_MESSAGE_URL, mMessageUrl);
        args.put(FIELD_AVATAR_THUMB_FILE_ID, mAvatarFileId);
        args.put(FIELD_DELETE_TYPE, mDeleteType);
        // mDelete goes under delete_at; keep this pairing in step with the read above.
        args.put(FIELD_DELETE_AT, mDelete);
        args.put(FIELD_READ_AT, mReadAt);
        args.put(FIELD_READ_COUNT, mReadCount);
        return args;
    }

    /**
     * Public pass-through to the inherited implementation; returns whatever the superclass
     * returns.
     */
    public long insertIntoDb(SQLiteDatabase db) {
        return super.insertIntoDb(db);
    }

    /**
     * Same pass-through for updates, returning the superclass's int result.
     */
    public int updateInDb(SQLiteDatabase db) {
        return super.updateInDb(db);
    }

    /**
     * Same pass-through for deletes.
     */
    public int deleteInDb(SQLiteDatabase db) {
        return super.deleteInDb(db);
    }
}
