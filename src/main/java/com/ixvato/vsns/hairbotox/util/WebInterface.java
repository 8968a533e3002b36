/*
 * Bridges JavaScript in a WebView to the app. Each @JavascriptInterface method takes a call from
 * the page and forwards it to the AppInterface given at construction, reordering or converting
 * arguments where needed. callClick and homepageClick instead start an intent on the activity
 * returned by VsnsApp.getActivity(). What each click does is left to the AppInterface
 * implementation.
 */
package com.ixvato.vsns.hairbotox.util;

import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.ixvato.vsns.hairbotox.app.VsnsApp;

public class WebInterface {

	/**
	 * The two booleans of onClickFeed come from the bridge methods: feedListClick passes both as
	 * false, and replyClick sets only openKeypad.
	 */
	public interface AppInterface {
		// 일반 피드 클릭
        public void onClickFeed(String url, String userId, String postId, boolean openKeypad, boolean pageDown);
        
        // 댓글 정보를 눌렀을 때
		public void onClickComment(String userName);
		public void onDeleteComment(String commentId);
		
        // 피드의 이미지를 눌렀을 때
        public void onClickFeedImage(String imageUrls, String userName, String profileId, int position);
        
        // 피드 유저 엄지손가락을 눌렀을 때
        public void onClickUserThumb(String userId);
        
        public void onClickLikeInfoList(String postId);
        
        public void onClickNotice(String url);
        
        public void onClickPromotion(String postId);
    }
	
	/**
	 * Every forwarding method calls through this reference, so it must be non-null.
	 */
	private AppInterface mAppInterface;
	
	public WebInterface(AppInterface appInterface) {
		mAppInterface = appInterface;
	}
	
	@JavascriptInterface
	public void feedListClick(final String userId, final String postId, final String url) {
		// Note the order: the page passes the post's url last, and onClickFeed takes it first.
		mAppInterface.onClickFeed(url, userId, postId, false, false);
	}
	
	@JavascriptInterface
	public void replyClick(final String userId, final String postId, final String url) {
		// Same as feedListClick but with openKeypad set to true.
		mAppInterface.onClickFeed(url, userId, postId, true, false);
	}
	
	@JavascriptInterface
	public void feedImageClick(final String postId, final String profileId, final String userName, final String position, final String imagesUrl) {
		// position arrives from the page as text, and a non-numeric value makes Integer.parseInt
		// throw NumberFormatException; the arguments are reordered for onClickFeedImage, and
		// postId is not forwarded.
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
	public void feedUserLikeInfoList(final String postId) {
		mAppInterface.onClickLikeInfoList(postId);
	}
	
	@JavascriptInterface
	public void noticeClick(final String url) {
		mAppInterface.onClickNotice(url);
	}
	
	@JavascriptInterface
	public void promotionListClick(final String postId) {
		mAppInterface.onClickPromotion(postId);
	}
	
	
	@JavascriptInterface
	public void callClick(final String phoneNum) {
		// ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNum));  
		VsnsApp.getActivity().startActivity(intent);
	}
	
	@JavascriptInterface
	public void homepageClick(final String homepage) {
		// The string from the page is parsed as it is; if no installed app handles the resulting
		// URI, startActivity throws ActivityNotFoundException.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(homepage));
		VsnsApp.getActivity().startActivity(intent);
	}
}
