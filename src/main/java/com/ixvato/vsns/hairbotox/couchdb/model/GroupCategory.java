/*
 * Pairs a group category id with its title, both set only in the constructor.
 */
package com.ixvato.vsns.hairbotox.couchdb.model;

/**
 * 그룹 분류 (_id, title).
 */
public class GroupCategory {
    private String mId;
    private String mTitle;

    public GroupCategory(String id, String title) {
        mId = id;
        mTitle = title;
    }
}
