/*
 * Carries one chat room row: Gson fills it from JSON using the SerializedName keys, or it is
 * copied from a ChatRoomData record or built from just an id, count and user name. The getters for
 * group name, message type, body, date and time replace a null field with an empty string and
 * store that value, so reading them changes the object. The title, avatar id and user name are
 * returned as they are, so they can still be null.
 */
package com.ixvato.vsns.hairbotox.couchdb.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ixvato.vsns.hairbotox.database.ChatRoomData;

public class ChatRoom {
    /**
     * Expose marks the field for a Gson instance configured to serialize only annotated fields;
     * every field in this class carries it.
     */
    @Expose
    @SerializedName("group_id")
    private String mId;
    
    @Expose
    @SerializedName("group_name")
    private String mGroupName;

    @Expose
    @SerializedName("avatar_file_id")
    private String mAvatarFileId;

    /**
     * Member count; it is the only long field, while the other counters are ints.
     */
    @Expose
    @SerializedName("user_cnt")
    private long mCount;

    @Expose
    @SerializedName("user_name")
    private String mUserName;

    @Expose
    @SerializedName("title")
    private String mTitle;

    /**
     * Push setting as an int; the short constructor sets it to 1.
     */
    @Expose
    @SerializedName("pushonoff")
    private int mPushOnOff;

    @Expose
    @SerializedName("message_type")
    private String mMessageType;

    @Expose
    @SerializedName("message_body")
    private String mMessageBody;
    
    @Expose
    @SerializedName("message_date")
    private String mMessageDate;
    
    @Expose
    @SerializedName("message_time")
    private String mMessageTime;
    
    @Expose
    @SerializedName("newChat")
    private int mNewChat;

    @Expose
    @SerializedName("newCount")
    private int mNewCount;

    /**
     * Left empty so Gson can instantiate the object and then set the fields directly.
     */
    public ChatRoom() {
    }
    
    /**
     * Copies every field one to one from the database record, keeping any nulls until a getter
     * replaces them.
     */
    public ChatRoom(ChatRoomData chatRoomData) {
        mId = chatRoomData.getId();
        mGroupName = chatRoomData.getGroupName();
        mAvatarFileId = chatRoomData.getAvatarFileId();
        mCount = chatRoomData.getCount();
        mUserName = chatRoomData.getUserName();
        mTitle = chatRoomData.getTitle();
        mPushOnOff = chatRoomData.getPushOnOff();
        mMessageType = chatRoomData.getMessageType();
        mMessageBody = chatRoomData.getMessageBody();
        mMessageDate = chatRoomData.getMessageDate();
        mMessageTime = chatRoomData.getMessageTime();
        mNewChat = chatRoomData.getNewChat();
        mNewCount = chatRoomData.getNewCount();
    }

    /**
     * Fills only the listed fields. mGroupName, mTitle, mMessageDate and mMessageTime stay null;
     * the getters turn all of them except mTitle into "" when read.
     */
    public ChatRoom(String roomId, long roomCount, String userName) {
        mId = roomId;
        mCount = roomCount;
        mUserName = userName;
        mAvatarFileId = "";
        mPushOnOff = 1;
        mMessageType = "";
        mMessageBody = "";
        mNewChat = 0;
        mNewCount = 0;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    /**
     * Returns "" for a missing group name and saves it, so a later toString or serialization sees
     * "" rather than null.
     */
    public String getGroupName() {
        if (mGroupName == null) {
            mGroupName = "";
        }
        return mGroupName;
    }

    public void setGroupName(String groupName) {
        this.mGroupName = groupName;
    }
    
    public String getAvatarFileId() {
        return mAvatarFileId;
    }

    public void setAvatarFileId(String fileId) {
        this.mAvatarFileId = fileId;
    }

    public long getCount() {
        return mCount;
    }

    public void setCount(long count) {
        this.mCount = count;
    }

    public String getUserName() {
        return mUserName;
    }

    public void setUserName(String userName) {
        this.mUserName = userName;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public int getPushOnOff() {
        return mPushOnOff;
    }

    public void setPushOnOff(int pushOnOff) {
        this.mPushOnOff = pushOnOff;
    }

    public String getMessageType() {
        if (mMessageType == null) {
            mMessageType = "";
        }
        return mMessageType;
    }

    public void setMessageType(String messageType) {
        this.mMessageType = messageType;
    }
    
    public String getMessageBody() {
        if (mMessageBody == null) {
            mMessageBody = "";
        }
        return mMessageBody;
    }

    public void setMessageBody(String messageBody) {
        this.mMessageBody = messageBody;
    }

    public String getMessageDate() {
        if (mMessageDate == null) {
            mMessageDate = "";
        }
        return mMessageDate;
    }

    public void setMessageDate(String messageDate) {
        this.mMessageDate = messageDate;
    }
    
    public String getMessageTime() {
        if (mMessageTime == null) {
            mMessageTime = "";
        }
        return mMessageTime;
    }
    
    public void setMessageTime(String messageTime) {
        this.mMessageTime = messageTime;
    }

    public int getNewChat() {
        return mNewChat;
    }

    public void setNewChat(int newChat) {
        this.mNewChat = newChat;
    }

    public int getNewCount() {
        return mNewCount;
    }

    public void setNewCount(int newCount) {
        this.mNewCount = newCount;
    }

    /**
     * Leaves out mGroupName and mPushOnOff, and prints null for string fields whose getters have
     * not been called yet.
     */
    @Override
    public String toString() {
        return "Chat [mId=" + mId + ", mAvatarFileId="
                + mAvatarFileId + ", mCount=" + mCount
                + ", mUserName=" + mUserName + ", mTitle="
                + mTitle + ", mMessageType=" + mMessageType 
                + ", mMessageBody=" + mMessageBody 
                + ", mMessageDate=" + mMessageDate 
                + ", mMessageTime=" + mMessageTime 
                + ", mNewChat=" + mNewChat
                + ", mNewCount=" + mNewCount + "]";
    }
}
