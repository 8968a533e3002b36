/*
 * Holds one group record: the constructor takes all eight values in a fixed positional order and
 * each getter returns its value unchanged. Every parameter is a String, so the compiler cannot
 * catch two arguments passed in swapped positions, and callers must follow the declared order.
 */
package com.ixvato.vsns.hairbotox.couchdb.model;

/**
 * Spika 그룹 문서 (_id, name, group_password, description, avatar_file_id, avatar_thumb_file_id,
 * category_id, category_name).
 */
public class Group {
    private String mId;
    private String mName;
    /**
     * Returned as given by getPassword; nothing here hashes or checks it.
     */
    private String mPassword;
    private String mDescription;
    private String mAvatarFileId;
    private String mAvatarThumbFileId;
    private String mCategoryId;
    private String mCategoryName;

    public Group(String id, String name, String password, String description, String avatarFileId,
            String avatarThumbFileId, String categoryId, String categoryName) {
        mId = id;
        mName = name;
        mPassword = password;
        mDescription = description;
        mAvatarFileId = avatarFileId;
        mAvatarThumbFileId = avatarThumbFileId;
        mCategoryId = categoryId;
        mCategoryName = categoryName;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getPassword() {
        return mPassword;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getAvatarFileId() {
        return mAvatarFileId;
    }

    public String getAvatarThumbFileId() {
        return mAvatarThumbFileId;
    }

    public String getCategoryId() {
        return mCategoryId;
    }

    public String getCategoryName() {
        return mCategoryName;
    }
}
