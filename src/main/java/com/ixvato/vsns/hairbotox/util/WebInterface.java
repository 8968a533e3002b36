package com.ixvato.vsns.hairbotox.util;

import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.ixvato.vsns.hairbotox.app.VsnsApp;

/**
 * Bridges calls from page script to the app, mostly by forwarding them to the AppInterface given
 * at construction.
 */
public class WebInterface {

	public interface AppInterface {
		// 일반 피드 클릭
        public void onClickFeed(String action, String postId, String parentPostId, boolean without_tag, boolean finished);
        
        // 댓글 정보를 눌렀을 때
		public void onClickComment(String userName);
		public void onDeleteComment(String commentId);
		
        // 피드의 이미지를 눌렀을 때
        public void onClickFeedImage(String imageUrls, String userName, String profileId, int position);
        
        // 피드 유저 엄지손가락을 눌렀을 때
        public void onClickUserThumb(String userId);
        
        public void onClickLikeInfoList(String parentPostId);
        
        public void onClickNotice(String postId);
        
        public void onClickPromotion(String imageUrl);
    }
	
	private AppInterface mAppInterface;
	
	public WebInterface(AppInterface appInterface) {
		mAppInterface = appInterface;
	}
	
	@JavascriptInterface
	public void feedListClick(final String parentPostId, final String postId, final String action) {
		// Note the order: parentPostId goes into the postId parameter position of onClickFeed and
		// postId into parentPostId's.
		mAppInterface.onClickFeed(action, parentPostId, postId, false, false);
	}
	
	@JavascriptInterface
	public void replyClick(final String parentPostId, final String postId, final String action) {
		// Same as feedListClick but with without_tag set to true.
		mAppInterface.onClickFeed(action, parentPostId, postId, true, false);
	}
	
	@JavascriptInterface
	public void feedImageClick(final String parentPostId, final String profileId, final String userName, final String position, final String imagesUrl) {
		// The position arrives as a string; a non-numeric value throws NumberFormatException
		// before the callback runs.
		mAppInterface.onClickFeedImage(imagesUrl, userName, profileId, Integer.parseInt(position));
	}
	
	@JavascriptInterface
	public void feedUserThumbClick(final String userId) {
		mAppInterface.onClickUserThumb(userId);
	}
	
	@JavascriptInterface
	public void replyIdClick(final String userName) {
		mAppInterface.onClickComment(userName);
	}

	@JavascriptInterface
	public void deleteComment(final String commentId) {
		mAppInterface.onDeleteComment(commentId);
	}
	
	@JavascriptInterface
	public void feedUserLikeInfoList(final String parentPostId) {
		mAppInterface.onClickLikeInfoList(parentPostId);
	}
	
	@JavascriptInterface
	public void noticeClick(final String postId) {
		mAppInterface.onClickNotice(postId);
	}
	
	@JavascriptInterface
	public void promotionListClick(final String imageUrl) {
		mAppInterface.onClickPromotion(imageUrl);
	}
	
	
	/**
	 * ACTION_DIAL only opens the dialer with the number filled in; the user still places the call.
	 */
	@JavascriptInterface
	public void callClick(final String phoneNum) {
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNum));  
		// Depends on VsnsApp holding a current activity to start from.
		VsnsApp.getActivity().startActivity(intent);
	}
	
	@JavascriptInterface
	public void homepageClick(final String homepage) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(homepage));
		VsnsApp.getActivity().startActivity(intent);
	}
}
