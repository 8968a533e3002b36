package com.ixvato.vsns.hairbotox.couchdb.model;

/**
 * 회원 검색 조건. 나이는 문자열 그대로 쿼리에 붙고, gender 는 "female"/"male" 만 쓰인다.
 */
public class UserSearch {
    private String mName;
    private String mFromAge;
    private String mToAge;
    private String mGender;
    private String mOnlineStatus;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getFromAge() {
        return mFromAge;
    }

    public String getToAge() {
        return mToAge;
    }

    public String getGender() {
        return mGender;
    }

    public String getOnlineStatus() {
        return mOnlineStatus;
    }
}
