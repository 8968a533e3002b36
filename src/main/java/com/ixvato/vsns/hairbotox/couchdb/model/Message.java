/*
 * Chat message model with one field per message attribute, built either empty with its declared
 * defaults and then filled through the setters, or as a field-for-field copy of a stored
 * MessageData row. Getters and setters read and replace single fields with no checks. compareTo
 * orders messages by the sender-side ctime alone, so sorting a list of messages gives send order,
 * and a stable sort leaves messages with equal ctime in their existing order.
 */
package com.ixvato.vsns.hairbotox.couchdb.model;

import com.ixvato.vsns.hairbotox.database.MessageData;

/**
 * 채팅 메시지. 문자열 필드는 null 대신 "" 를 기본값으로 가진다 (CouchDB.sendMessage 가 equals("") 로 검사).
 * modified, created 는 초 단위, ctime 은 보낸 기기의 밀리초 시각이다.
 * 자연 순서는 보낸 순서(ctime)이다.
 */
public class Message implements Comparable<Message> {

    private String mId = "";
    private String mRev = "";
    private String mType = "";
    private String mMessageType = "";
    private String mMessageTargetType = "";
    private String mBody = "";
    private String mFromUserId = "";
    private String mFromUserName = "";
    private String mToUserId = "";
    private String mToUserName = "";
    private String mToGroupId = "";
    private String mToGroupName = "";
    /**
     * The three time fields start at 0, so a message whose ctime was never set sorts ahead of
     * every message with a positive ctime.
     */
    private long mCreated;
    private long mModified;
    private long mCTime;
    /**
     * Starts true for a message built with the no-argument constructor; the MessageData
     * constructor replaces it with a test on the stored int.
     */
    private boolean mValid = true;
    private String mAttachments = "";
    private String mLatitude = "";
    private String mLongitude = "";
    private String mImageFileId = "";
    private String mImageThumbFileId = "";
    private String mVideoFileId = "";
    private String mVoiceFileId = "";
    private String mEmoticonImageUrl = "";
    private String mMessageUrl = "";
    private String mAvatarFileId = "";
    /**
     * These four int fields start at 0 and are copied as-is from MessageData; this class gives the
     * numbers no further meaning.
     */
    private int mDeleteType;
    private int mDelete;
    private int mReadAt;
    private int mReadCount;

    /**
     * Leaves every field at its declared default, for building an outgoing message through the
     * setters.
     */
    public Message() {
    }

    /**
     * DB 에 저장된 메시지로부터 만든다.
     */
    public Message(MessageData data) {
        // Copies all thirty fields one by one and overwrites each default with whatever
        // MessageData returns, so the "" defaults hold only as far as that source returns non-null
        // strings; a field added to this class must also be copied here, or a stored message comes
        // back with the default.
        mId = data.getId();
        mRev = data.getRev();
        mType = data.getType();
        mMessageType = data.getMessageType();
        mMessageTargetType = data.getMessageTargetType();
        mBody = data.getBody();
        mFromUserId = data.getFromUserId();
        mFromUserName = data.getFromUserName();
        mToUserId = data.getToUserId();
        mToUserName = data.getToUserName();
        mToGroupId = data.getToGroupId();
        mToGroupName = data.getToGroupName();
        mCreated = data.getCreated();
        mModified = data.getModified();
        mCTime = data.getCtime();
        // Only a stored value of exactly 1 gives true; 0, 2 or any other number gives false.
        mValid = data.getValid() == 1;
        mAttachments = data.getAttachments();
        mLatitude = data.getLatitude();
        mLongitude = data.getLongitude();
        mImageFileId = data.getImageFileId();
        mImageThumbFileId = data.getImageThumbFileId();
        mVideoFileId = data.getVideoFileId();
        mVoiceFileId = data.getVoiceFileId();
        mEmoticonImageUrl = data.getEmoticonImageUrl();
        mMessageUrl = data.getMessageUrl();
        mAvatarFileId = data.getAvatarFileId();
        mDeleteType = data.getDeleteType();
        mDelete = data.getDelete();
        mReadAt = data.getReadAt();
        mReadCount = data.getReadCount();
    }

    @Override
    public int compareTo(Message another) {
        // Compares the two longs directly instead of subtracting, since mCTime - another.mCTime
        // cast to int could overflow and flip the sign. For example, ctime 1000 against 2500 gives
        // -1, 2500 against 1000 gives 1, and equal ctimes give 0 even when the ids differ, so a
        // sorted set keyed on this ordering keeps only one of two messages sent in the same
        // millisecond.
        return mCTime < another.mCTime ? -1 : (mCTime > another.mCTime ? 1 : 0);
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

    /** text, image, emoticon, location, voice, video (받을 때는 date, invite, exit 도 있음) */
    public String getMessageType() {
        return mMessageType;
    }

    public void setMessageType(String messageType) {
        mMessageType = messageType;
    }

    /** "group" 또는 "user" */
    public String getMessageTargetType() {
        return mMessageTargetType;
    }

    public void setMessageTargetType(String messageTargetType) {
        mMessageTargetType = messageTargetType;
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

    public long getCTime() {
        return mCTime;
    }

    public void setCTime(long cTime) {
        mCTime = cTime;
    }

    public boolean isValid() {
        return mValid;
    }

    public void setValid(boolean valid) {
        mValid = valid;
    }

    /** _attachments 의 JSON 문자열, 없으면 "" */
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

    /** 보낸 회원의 avatar_thumb_file_id */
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

    public int getDelete() {
        return mDelete;
    }

    public void setDelete(int delete) {
        mDelete = delete;
    }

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
}
