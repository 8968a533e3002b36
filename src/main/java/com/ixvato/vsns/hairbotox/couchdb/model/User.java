/*
 * Member profile model with one field per profile attribute, read and replaced through plain
 * getters and setters with no checks. The no-argument constructor leaves every field at its
 * declared default, and the copy constructor builds a snapshot of another User whose two id lists
 * are new ArrayLists. The list getters and setters hand over the list objects themselves, so
 * outside code that changes a list it got from, or gave to, a User also changes that User.
 */
package com.ixvato.vsns.hairbotox.couchdb.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 회원 정보. 로그인 회원은 Preferences 에 Gson 으로 통째로 저장되므로 필드 이름을 바꾸지 않는다.
 * new User() 는 손님(id "0", level 4 는 호출하는 쪽에서 지정)이다.
 */
public class User {

    /**
     * The other strings default to "" rather than null, so their getters on a new User return ""
     * until a setter stores something else.
     */
    private String mId = "0";
    private String mRev = "";
    private String mToken = "";
    private String mTokenTimestamp = "";
    private String mAndroidToken = "";
    private String mName = "";
    private String mPassword = "";
    private String mEmail = "";
    private String mPhoneNumber = "";
    private String mBirthday = "";
    private String mGender = "";
    private String mAbout = "";
    private String mLastLogin = "";
    private String mOnlineStatus = "";
    private String mAvatarFileId = "";
    private String mAvatarThumbFileId = "";
    /**
     * Starts at 0, which the getLevel comment lists as an administrator level, so a new User
     * reports 0 until the caller sets the guest value.
     */
    private int mLevel;
    /**
     * These flags and counts all start at 0; where the getter comments give a meaning, 1 means
     * open or certified, so a new User has birthday and phone number not open and email not
     * certified.
     */
    private int mBirthDayOpen;
    private int mPhoneNumberOpen;
    private int mFeedEnable;
    private int mCommentEnable;
    private int mChatEnable;
    private int mSoundType;
    private int mIsEmailCertified;
    private int mMaxContactCount;
    /**
     * Both lists start empty, not null, so callers can iterate over or add to them on a new User
     * without a null check.
     */
    private List<String> mContactIds = new ArrayList<String>();
    private List<String> mGroupIds = new ArrayList<String>();

    public User() {
    }

    /**
     * Copies every field: strings are shared, which is harmless since Java strings are immutable,
     * while both id lists are copied into new ArrayLists so later adds or removes on one User do
     * not show up in the other. A null argument throws NullPointerException on the first read, and
     * so does a source User whose list was set to null, because the ArrayList copy constructor
     * rejects null.
     */
    public User(User user) {
        mId = user.mId;
        mRev = user.mRev;
        mToken = user.mToken;
        mTokenTimestamp = user.mTokenTimestamp;
        mAndroidToken = user.mAndroidToken;
        mName = user.mName;
        mPassword = user.mPassword;
        mEmail = user.mEmail;
        mPhoneNumber = user.mPhoneNumber;
        mBirthday = user.mBirthday;
        mGender = user.mGender;
        mAbout = user.mAbout;
        mLastLogin = user.mLastLogin;
        mOnlineStatus = user.mOnlineStatus;
        mAvatarFileId = user.mAvatarFileId;
        mAvatarThumbFileId = user.mAvatarThumbFileId;
        mLevel = user.mLevel;
        mBirthDayOpen = user.mBirthDayOpen;
        mPhoneNumberOpen = user.mPhoneNumberOpen;
        mFeedEnable = user.mFeedEnable;
        mCommentEnable = user.mCommentEnable;
        mChatEnable = user.mChatEnable;
        mSoundType = user.mSoundType;
        mIsEmailCertified = user.mIsEmailCertified;
        mMaxContactCount = user.mMaxContactCount;
        mContactIds = new ArrayList<String>(user.mContactIds);
        mGroupIds = new ArrayList<String>(user.mGroupIds);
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

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        mToken = token;
    }

    public String getTokenTimestamp() {
        return mTokenTimestamp;
    }

    public void setTokenTimestamp(String tokenTimestamp) {
        mTokenTimestamp = tokenTimestamp;
    }

    public String getAndroidToken() {
        return mAndroidToken;
    }

    public void setAndroidToken(String androidToken) {
        mAndroidToken = androidToken;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        mPhoneNumber = phoneNumber;
    }

    /** yyyy-MM-dd */
    public String getBirthday() {
        return mBirthday;
    }

    public void setBirthday(String birthday) {
        mBirthday = birthday;
    }

    public String getGender() {
        return mGender;
    }

    public void setGender(String gender) {
        mGender = gender;
    }

    public String getAbout() {
        return mAbout;
    }

    public void setAbout(String about) {
        mAbout = about;
    }

    public String getLastLogin() {
        return mLastLogin;
    }

    public void setLastLogin(String lastLogin) {
        mLastLogin = lastLogin;
    }

    public String getOnlineStatus() {
        return mOnlineStatus;
    }

    public void setOnlineStatus(String onlineStatus) {
        mOnlineStatus = onlineStatus;
    }

    public String getAvatarFileId() {
        return mAvatarFileId;
    }

    public void setAvatarFileId(String avatarFileId) {
        mAvatarFileId = avatarFileId;
    }

    public String getAvatarThumbFileId() {
        return mAvatarThumbFileId;
    }

    public void setAvatarThumbFileId(String avatarThumbFileId) {
        mAvatarThumbFileId = avatarThumbFileId;
    }

    /** 0~1 관리자, 4 손님 */
    public int getLevel() {
        return mLevel;
    }

    public void setLevel(int level) {
        mLevel = level;
    }

    /** 1 = 공개 */
    public int getBirthDayOpen() {
        return mBirthDayOpen;
    }

    public void setBirthDayOpen(int birthDayOpen) {
        mBirthDayOpen = birthDayOpen;
    }

    /** 1 = 공개 */
    public int getPhoneNumberOpen() {
        return mPhoneNumberOpen;
    }

    public void setPhoneNumberOpen(int phoneNumberOpen) {
        mPhoneNumberOpen = phoneNumberOpen;
    }

    public int getFeedEnable() {
        return mFeedEnable;
    }

    public void setFeedEnable(int feedEnable) {
        mFeedEnable = feedEnable;
    }

    public int getCommentEnable() {
        return mCommentEnable;
    }

    public void setCommentEnable(int commentEnable) {
        mCommentEnable = commentEnable;
    }

    public int getChatEnable() {
        return mChatEnable;
    }

    public void setChatEnable(int chatEnable) {
        mChatEnable = chatEnable;
    }

    public int getSoundType() {
        return mSoundType;
    }

    public void setSoundType(int soundType) {
        mSoundType = soundType;
    }

    /** 1 = 인증됨 */
    public int getIsEmailCertified() {
        return mIsEmailCertified;
    }

    public void setIsEmailCertified(int isEmailCertified) {
        mIsEmailCertified = isEmailCertified;
    }

    public int getMaxContactCount() {
        return mMaxContactCount;
    }

    public void setMaxContactCount(int maxContactCount) {
        mMaxContactCount = maxContactCount;
    }

    /**
     * Returns the live list, not a copy, so adding an id through it changes this User directly.
     */
    public List<String> getContactIds() {
        return mContactIds;
    }

    /**
     * Stores the given list itself, so later changes the caller makes to that list show up here;
     * null is stored as well, and the copy constructor then throws when copying this User.
     */
    public void setContactIds(List<String> contactIds) {
        mContactIds = contactIds;
    }

    /**
     * Returns the live list, as getContactIds does.
     */
    public List<String> getGroupIds() {
        return mGroupIds;
    }

    /**
     * Stores the list itself, as setContactIds does.
     */
    public void setGroupIds(List<String> groupIds) {
        mGroupIds = groupIds;
    }
}
