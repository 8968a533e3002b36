/*
 * Pairs a user id with that user's unread-message total, both set once in the constructor.
 */
package com.ixvato.vsns.hairbotox.couchdb.model;

/**
 * 회원의 활동 요약 (user_id, total_unread_messages).
 */
public class ActivitySummary {
    private String mUserId;
    private int mTotalUnreadMessages;

    public ActivitySummary(String userId, int totalUnreadMessages) {
        mUserId = userId;
        mTotalUnreadMessages = totalUnreadMessages;
    }
}
