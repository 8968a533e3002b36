package com.ixvato.vsns.hairbotox.data;

import android.net.Uri;

/**
 * Builds the query string for sharing either a feed post or a promotion link.
 */
public class ShareData {
	
	public static final String SHARE_TYPE = "type";
	public static final String POST_USER_ID = "user_id";
	public static final String POST_ID = "id";
	public static final String FEED = "feed";
	public static final String PROMOTION = "promotion";
	
	private String mPostType;
	private String mPostUserId;
	private String mPostId;
	private String mPostLink;
	
	/**
	 * Feed share: needs the post id and the posting user's id.
	 */
	public ShareData(final String postId, final String postUserId) {
		mPostType = FEED;
		mPostId = postId;
		mPostUserId = postUserId;
	}
	
	/**
	 * Promotion share: the link is the promotion's id, which getPostId also returns.
	 */
	public ShareData(final String postLink) {
		mPostType = PROMOTION;
		mPostId = postLink;
		mPostLink = postLink;
	}
	
	public String getPostId() {
		return mPostId;
	}
	
	/**
	 * Example for a feed post with id 5 by user 7: "id=5&type=feed&user_id=7". The promotion link is
	 * URL-encoded, so a link with its own & or = stays one value.
	 */
	public String getParameter() {
		String path;
		if(mPostType.equals(FEED)) {
			path = 
					POST_ID + "=" + mPostId + "&" +
					SHARE_TYPE + "=" + mPostType + "&" +
					POST_USER_ID + "=" + mPostUserId;
		} else {
			// A promotion link is sent under the same "id" key used for feed post ids.
			path = 
					POST_ID + "=" + Uri.encode(mPostLink) + "&" +
					SHARE_TYPE + "=" + mPostType;
		}
		
		return path;
	}

}
