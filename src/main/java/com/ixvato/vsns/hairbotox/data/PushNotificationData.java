/*
 * Carries the seven string fields of one push notification, assigned by the constructor in
 * parameter order with no checks or parsing; all fields stay public and mutable.
 */
package com.ixvato.vsns.hairbotox.data;

public class PushNotificationData {

	public String mType;
	public String mTitle;
	public String mMessage;
	public String mGroupId;
	public String mPostId;
	public String mPostType; 
	public String mUserId; 

	public PushNotificationData(String type
			, String title, String message, String groupId
			, String postId, String postType, String userId){
		mType = type;
		mTitle = title;
		mMessage = message;
		mGroupId = groupId;
		mPostId = postId;
		mPostType = postType;
		mUserId = userId;
		
	}

}
