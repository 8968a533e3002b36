/*
 * Talks to a WordPress site over XML-RPC. Each method builds a parameter array of blog ID 0, the
 * stored user ID and credential, and the call's own arguments, then makes a blocking call through
 * the one shared client and casts the reply. On XMLRPCException the stack trace is printed and the
 * method returns null, false or 0, so callers must treat those values as failure. editPost stores
 * post content as text followed by a gallery shortcode, and parseContent splits such content back
 * into text and image IDs.
 */
package com.ixvato.vsns.hairbotox.util;

import com.ixvato.util.FileUtil;
import com.ixvato.vsns.hairbotox.R;
import com.ixvato.vsns.hairbotox.app.VsnsApp;
import com.ixvato.vsns.hairbotox.manager.UsersManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import org.xmlrpc.android.XMLRPCClient;
import org.xmlrpc.android.XMLRPCException;

public class WordpressUtils {

	/**
	 * One client instance is shared by every call in this class.
	 */
	private static final XMLRPCClient mClient = new XMLRPCClient("https://service.example/wordpress/xmlrpc.php");
	
	/**
	 * Read once when the class is first loaded, so a login user must exist before any method here
	 * is used, and later changes to the login user are not picked up.
	 */
	private static String mUserId = UsersManager.getLoginUser().getId();
	private static String mUserPassword = UsersManager.getLoginUser().getPhoneNumber();
	
	public static HashMap<String, Object> getPost(final String postId) {
		
		HashMap<String, Object> post = null;
		
		ArrayList<Object> feedInfo = new ArrayList<Object>();
		feedInfo.add("post_id");
		feedInfo.add("post_title");
		feedInfo.add("post_content");
		
		// Requests only the ID, title and content fields; postId must be numeric or
		// Integer.valueOf throws NumberFormatException.
		final Object[] params = { 0, mUserId, mUserPassword, Integer.valueOf(postId), feedInfo };
		try {
			post = (HashMap<String, Object>) mClient.call("wp.getPost", params);
		} catch (XMLRPCException e) {
			e.printStackTrace();
		}
		
		return post;
	}
	
	public static boolean editPost(final String postId, final String textContent, final String photoIds) {
		boolean result = false;
		
		String title = textContent;
		// Example: text "hi" with photoIds "12,13" gives content hi[gallery ids="12,13" ...],
		// which parseContent splits back into "hi" and "12,13".
		String text_content = textContent + "[gallery ids=\"" + photoIds + "\" order=\"ASC\" orderby=\"ID\" columns=\"5\" size=\"thumbnail\"]";
		// An empty text falls back to the localized photo string as the title, while the content
		// then holds only the shortcode.
		if (title.length() == 0) {
			title = VsnsApp.getActivity().getString(R.string.photo);
		}
		Hashtable<String, Object> postInfo = new Hashtable<String, Object>();
		postInfo.put("post_title", title);
		postInfo.put("post_content", text_content);
		
		final Object[] params = { 0, mUserId, mUserPassword, Integer.valueOf(postId), postInfo };
		try {
			result = (Boolean) mClient.call("wp.editPost", params);
		} catch (XMLRPCException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	public static boolean deletePost(final String postId) {
		boolean result = false;
		
		// postId is passed as a string here, whereas getPost and editPost convert it to an
		// integer.
		final Object[] params = { 0, mUserId, mUserPassword, postId };
		try {
			result = (Boolean) mClient.call("wp.deletePost", params);
		} catch (XMLRPCException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	public static int newComment(final String postId, final String comment) {
		int result = 0;
		
		Hashtable<String, Object> commentInfo = new Hashtable<String, Object>();
		// A top-level comment: no parent comment (0).
		commentInfo.put("comment_parent", 0);
		commentInfo.put("content", comment);
		commentInfo.put("author", UsersManager.getLoginUser().getName());
		commentInfo.put("author_url", "");
		commentInfo.put("author_email", UsersManager.getLoginUser().getEmail());
		
		final Object[] params = { 0, mUserId, mUserPassword, postId, commentInfo };
		try {
			// The reply is the new comment's ID; 0 means the call failed.
			result = (Integer) mClient.call("wp.newComment", params);
		} catch (XMLRPCException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	public static boolean deleteComment(final String commentId) {
		boolean result = false;
		
		final Object[] params = { 0, mUserId, mUserPassword, commentId };
		try {
			result = (Boolean) mClient.call("wp.deleteComment", params);
		} catch (XMLRPCException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	public static HashMap<String, Object> getMediaItem(final String id) {
		HashMap<String, Object> result = null;
		
		final Object[] params = { 0, mUserId, mUserPassword, Integer.valueOf(id) };		
		try {
			result = (HashMap<String, Object>) mClient.call("wp.getMediaItem", params);
		} catch (XMLRPCException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	public static HashMap<String, Object> uploadFile(String filePath) {
		HashMap<String, Object> result = null;
		
		File file = new File(filePath);
		// A missing file returns null without contacting the server.
		if(file.exists()) {
			Hashtable<String, Object> imageInfo = new Hashtable<String, Object>();
			imageInfo.put("name", FileUtil.getFileNameFromPath(filePath));
			imageInfo.put("type", "image/jpg");
			// The whole file is read into memory and sent in the request; the type is declared as
			// image/jpg whatever the file's actual format.
			imageInfo.put("bits", FileUtil.fileToByte(new File(filePath)));
			imageInfo.put("overwrite", 0);
			
			final Object[] params = { 0, mUserId, mUserPassword, imageInfo, true };
			try {
				result = (HashMap<String, Object>) mClient.call("wp.uploadFile", params);
			} catch (XMLRPCException e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	/**
	 * Returns null for null input; otherwise post_text is always present, and post_images is
	 * present only when a non-empty ID list is found.
	 */
	public static HashMap<String, String> parseContent(String content) {
		HashMap<String, String> results = null;
		
		if (content == null) {
			return results;
		}
		
		results = new HashMap<String, String>();
		
		String findText = "[gallery ids=";
		
		int idx = content.indexOf(findText);
		
		if (idx < 0) {
			// Without a shortcode the whole content becomes the post text.
			findText = content.substring(0, content.length());

			results.put("post_text", findText);
			return results;
		}
		
		findText = content.substring(0, idx);
		
		results.put("post_text", findText);
		
		// Skips the 13-character marker plus the opening quote, so for hi[gallery ids="12,13" ...]
		// idx is 2, sidx is 16 and eidx is 21, giving "12,13".
		int sidx = idx + "[gallery ids=".length() + 1;
		int eidx = content.indexOf('"', sidx);
		
		// An empty list (sidx equal to eidx) or no closing quote (eidx is -1) leaves post_images
		// out.
		if (sidx < eidx) {
			findText = content.substring(sidx, eidx);

			results.put("post_images", findText);
		}
		
		return results;
	}
	
	/**
	 * Holder for a media item's ID, full URL and thumbnail URL; every field starts as an empty
	 * string rather than null.
	 */
	public static class MediaItem {
		private String mId;
		private String mUrl;
		private String mThumbUrl;
		
		public MediaItem() {
			mId = "";
			mUrl = "";
			mThumbUrl = "";
		}
		
		public String getId() {
			return mId;
		}
		public void setId(String id) {
			this.mId = id;
		}
		public String getUrl() {
			return mUrl;
		}
		public void setUrl(String url) {
			this.mUrl = url;
		}
		public String getThumbUrl() {
			return mThumbUrl;
		}
		public void setThumbUrl(String thumbUrl) {
			this.mThumbUrl = thumbUrl;
		}
	}
	
}
