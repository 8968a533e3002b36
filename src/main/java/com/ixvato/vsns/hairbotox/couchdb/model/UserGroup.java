package com.ixvato.vsns.hairbotox.couchdb.model;

/**
 * 그룹에 속한 회원 한 명 (find_users_by_groupid 뷰의 한 행).
 */
public class UserGroup {
    private String mUserId;
    private String mGroupId;

    public UserGroup(String userId, String groupId) {
        mUserId = userId;
        mGroupId = groupId;
    }
}
