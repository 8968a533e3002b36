/*
 * Wraps the app's HTTP JSON API in blocking static methods, each paired with an ...Async variant.
 * Each blocking method builds a JSON body or a URL path, sends it through ConnectionHandler, and
 * turns the reply into model objects or a message string through CouchDBHelper. Each ...Async
 * method wraps its arguments in a small nested Command object, hands that to VsnsAsyncTask
 * together with a ResultListener, and returns at once. Many calls read the logged-in user from
 * UsersManager (for ids and tokens) or the current room from ChatRoomManager, so that state must
 * be set before those calls run. A constructed CouchDB instance fills the static base URLs, and a
 * static in-memory map caches raw JSON text between calls.
 */
package com.ixvato.vsns.hairbotox.couchdb;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.zallador.spika.lazy.Emoticons;
import com.zallador.spika.utils.Utils;
import com.ixvato.util.MLog;
import com.ixvato.vsns.hairbotox.R;
import com.ixvato.vsns.hairbotox.app.Const;
import com.ixvato.vsns.hairbotox.app.Preferences;
import com.ixvato.vsns.hairbotox.app.VsnsApp;
import com.ixvato.vsns.hairbotox.couchdb.model.ActivitySummary;
import com.ixvato.vsns.hairbotox.couchdb.model.ChatRoom;
import com.ixvato.vsns.hairbotox.couchdb.model.Emoticon;
import com.ixvato.vsns.hairbotox.couchdb.model.Group;
import com.ixvato.vsns.hairbotox.couchdb.model.GroupCategory;
import com.ixvato.vsns.hairbotox.couchdb.model.GroupSearch;
import com.ixvato.vsns.hairbotox.couchdb.model.Message;
import com.ixvato.vsns.hairbotox.couchdb.model.User;
import com.ixvato.vsns.hairbotox.couchdb.model.UserGroup;
import com.ixvato.vsns.hairbotox.couchdb.model.UserSearch;
import com.ixvato.vsns.hairbotox.data.ChatRoomInfo;
import com.ixvato.vsns.hairbotox.manager.BitmapManager;
import com.ixvato.vsns.hairbotox.manager.ChatRoomManager;
import com.ixvato.vsns.hairbotox.manager.FileManager;
import com.ixvato.vsns.hairbotox.manager.UsersManager;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kr.co.prilevio.TRPushLib.ThunderRiderPush;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Apart from the constructor, every member is static. Constructing an instance only fills the
 * shared static URL fields and records the instance in sCouchDB. Callers then reach everything
 * through the class itself.
 */
public class CouchDB {
	
	/**
	 * Base API path. Only the constructor sets it. getUrl returns it and findUserGroupsByGroupId
	 * builds its query URL from it, so both see null until an instance has been constructed. The
	 * other methods use full literal URLs instead.
	 */
	private static String sUrl;
	private static String TAG = "CouchDB: "; 
	
	/**
	 * Set only through setAuthUrl, which the constructor calls, and read only through getAuthUrl.
	 * No request method in this class uses it itself.
	 */
	private static String sAuthUrl;
	
	/**
	 * Holds the most recently constructed instance. Each further construction overwrites it, and
	 * getCouchDB returns null before the first one.
	 */
	private static CouchDB sCouchDB;
		
	/**
	 * Key under which findGroupCategories keeps the category list as raw JSON text, so later calls
	 * can parse it without a network request.
	 */
	private static final String groupCategoryCacheKey = "groupCategoryCacheKey";
	
	/**
	 * Process-wide store shared by all callers. Entries stay until overwritten, because nothing in
	 * this class removes a key. Storing null under a key makes it read back exactly like a missing
	 * key.
	 */
	private static HashMap<String,String> keyValueCache = new HashMap<String,String>();
	
	/**
	 * Replaces any earlier value stored under the same key. A null value is accepted and acts as
	 * "not cached" for getFromMemCache.
	 */
	public static void saveToMemCache(String aKey, String aValue){
		keyValueCache.put(aKey, aValue);
	}
	
	/**
	 * Returns null both for unknown keys and for keys last stored with null. findGroupCategories
	 * relies on this to force a refetch after it clears a bad entry.
	 */
	public static String getFromMemCache(String aKey){
		return keyValueCache.get(aKey);
	}

	/**
	 * Returns null until the constructor has run at least once.
	 */
	public static CouchDB getCouchDB() {
		return sCouchDB;
	}

	public static String getUrl() {
		return sUrl;
	}

	/**
	 * Every construction assigns the same two base URLs again and re-points sCouchDB at the new
	 * instance. The order does not matter here, because none of the statements reads another's
	 * result.
	 */
	public CouchDB() {
			
		sUrl = "http://api.salonnet.example/spika/wwwroot/api/";				
		
		setAuthUrl("http://api.salonnet.example/spika/wwwroot/api/auth?");
		
		sCouchDB = this;
		
		// The new ConnectionHandler is not stored anywhere, so whatever its constructor does is
		// this line's only effect.
		new ConnectionHandler();
		
	}
	
	/** Create user **/
	public static void createUserAsync(User aUser, ResultListener<String> aResultListener, Context aContext, boolean aToggle){
		
		// Shape shared by every ...Async method in this class: the arguments go into a Command
		// object, the Command goes with the listener, context and toggle flag into a
		// VsnsAsyncTask, and execute() starts it. The method returns before any request is made.
		// The result or failure reaches the caller only through the listener, and the toggle flag
		// is passed on unchanged.
		final CreateUser createUser = new CreateUser(aUser);
		VsnsAsyncTask<String> task = new VsnsAsyncTask<String>(createUser, aResultListener, aContext, aToggle);
		task.execute();						
	}
	
    /**
     * Builds the registration body, hashing the password with FileManager.md5 so the body carries
     * the hash rather than the typed text. Device model and OS fields come from the push library's
     * singleton, and the device id comes from the app instance. The return value is whatever
     * message CouchDBHelper.getResponseMessage extracts from the reply, whether the call succeeded
     * or failed.
     */
    public static String createUser(User aUser) throws ClientProtocolException, IOException, JSONException, SpikaException {
		
		JSONObject user = new JSONObject();
		
		try {
			user.put("name", aUser.getName());
			user.put("password", FileManager.md5(aUser.getPassword()));
			user.put("birthday", aUser.getBirthday());
			user.put("phonenumber", aUser.getPhoneNumber());
			user.put("birthday_onoff", aUser.getBirthDayOpen());
			user.put("phonenumber_onoff", aUser.getPhoneNumberOpen());
			// Both are fixed literals sent with every registration. The same app_id literal is
			// also sent by updateToken.
			user.put("user_level", 4);
			user.put("app_id", "HB");
			user.put("dev_id", VsnsApp.getInstance().getPushDeviceId());
			user.put("dev_model", ThunderRiderPush.getInstance().getModelName());
			user.put("os_id", ThunderRiderPush.getInstance().getOSPlatform());
			user.put("os_ver", ThunderRiderPush.getInstance().getOSVersion());
		} catch (JSONException e) {
			// A JSONException from any put is only printed. The request is then still sent,
			// carrying the fields that were added before the failure.
			e.printStackTrace();
		}
		
		// The two trailing arguments stay empty here. Authenticated calls further down pass the
		// login user's id and token in these positions, so this request goes without them.
		JSONObject responseJson = ConnectionHandler.postJsonObject("http://api.salonnet.example/biz/v1/createuser", user, "", "");
		String error = CouchDBHelper.getResponseMessage(responseJson);
				
		return error;
	}
	
	/** Login **/
	public static void loginAsync(JSONObject aJson, ResultListener<User> aResultListener, Context aContext, boolean aToggle){
		
		// Login receives the request JSON fully built by the caller. Nothing is added or hashed
		// here, so the caller must already supply exactly the fields the login endpoint expects.
		final Login login = new Login(aJson);
		VsnsAsyncTask<User> task = new VsnsAsyncTask<User>(login, aResultListener, aContext, aToggle);
		task.execute();						
	}
	
    public static User login(JSONObject aJson) throws ClientProtocolException, IOException, JSONException, SpikaException {
		
    	MLog.d("login : " + aJson);
		// The caller's JSON is posted unchanged. CouchDBHelper.getUser then turns the reply into
		// the User returned by this method.
		JSONObject responseJson = ConnectionHandler.postJsonObject("http://api.salonnet.example/biz/v1/login", aJson, "", "");				
		User newUser = CouchDBHelper.getUser(responseJson);
		return newUser;
	}
	
	public static void updateTokenAsync(ResultListener<Boolean> aResultListener, Context aContext, boolean aToggle){
		
		final UpdateToken updateToken = new UpdateToken();
		VsnsAsyncTask<Boolean> task = new VsnsAsyncTask<Boolean>(updateToken, aResultListener, aContext, aToggle);
		task.execute();						
	}
	
    /**
     * Re-registers the current device's push identifiers for the logged-in user. A null login user
     * fails with a NullPointerException at getId before any request is built. The Boolean result
     * is whatever CouchDBHelper.updateToken reads from the reply.
     */
    public static Boolean updateToken() throws ClientProtocolException, IOException, JSONException, SpikaException {
		
    	JSONObject tokenUpdate = new JSONObject();
		User user = UsersManager.getLoginUser();
		
		try {
			tokenUpdate.put("_id", user.getId());
			tokenUpdate.put("app_id", "HB");
			tokenUpdate.put("os_id", ThunderRiderPush.getInstance().getOSPlatform());
			tokenUpdate.put("android_push_token", user.getAndroidToken());
			// The iOS token field is always sent as an empty string. The private push token is the
			// app's push device id, the same value createUser sends as dev_id.
			tokenUpdate.put("ios_push_token", "");
			tokenUpdate.put("private_push_token", VsnsApp.getInstance().getPushDeviceId());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		MLog.d("updateToken : " + tokenUpdate);
		// Posted without the user id and token arguments, so the only identification is the _id
		// inside the body.
		JSONObject responseJson = ConnectionHandler.postJsonObject("http://api.salonnet.example/biz/v1/updateToken", tokenUpdate, "", "");				
		Boolean isUpdated = CouchDBHelper.updateToken(responseJson);
		return isUpdated;
	}
	
	/** E-Mail **/
	public static void createEmailAsync(String aEmail, ResultListener<String> aResultListener, Context aContext, boolean aToggle){
		
		final CreateEmail createEmail = new CreateEmail(aEmail);
		VsnsAsyncTask<String> task = new VsnsAsyncTask<String>(createEmail, aResultListener, aContext, aToggle);
		task.execute();						
	}
	
    /**
     * Attaches the given address to the logged-in user by putting that user's id in the body. The
     * server's reply message is returned as is.
     */
    public static String createEmail(String aEmail) throws ClientProtocolException, IOException, JSONException, SpikaException {
		
		JSONObject createEmail = new JSONObject();
		
		try {
			createEmail.put("_id", UsersManager.getLoginUser().getId());
			createEmail.put("email", aEmail);			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		MLog.d("createEmail : " + createEmail);
		JSONObject responseJson = ConnectionHandler.postJsonObject("http://api.salonnet.example/biz/v1/createEmail", createEmail, "", "");				
		String message = CouchDBHelper.getResponseMessage(responseJson);
		return message;
	}
    
    /** Password **/
    public static void changePasswordAsync(final String aPhoneNumber, final String aNewPassword, ResultListener<String> aResultListener, Context aContext, boolean aToggle){
    	
		final ChangePassword changeUserPassword = new ChangePassword(aPhoneNumber, aNewPassword);
		VsnsAsyncTask<String> task = new VsnsAsyncTask<String>(changeUserPassword, aResultListener, aContext, aToggle);
		task.execute();						
    }
    
    /**
     * Identifies the account by phone number rather than by the logged-in session, so this works
     * with no login user set. Only the new password is sent, hashed with md5.
     */
    public static String changePassword(String aPhoneNumber, String aNewPassword) throws ClientProtocolException, IOException, JSONException, SpikaException {
    	
    	JSONObject changeUserPassword = new JSONObject();
    	
		try {
			changeUserPassword.put("phonenumber", aPhoneNumber);
			changeUserPassword.put("newPwd", FileManager.md5(aNewPassword));			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Only a fixed label is logged. The body holding the password hash stays out of the log,
		// unlike the other calls that log their request JSON.
		MLog.d("changePassword");
		JSONObject responseJson = ConnectionHandler.postJsonObject("http://api.salonnet.example/biz/v1/changePwd", changeUserPassword, "", "");				
		String message = CouchDBHelper.getResponseMessage(responseJson);
		return message;
    }
    
    public static void updatePasswordAsync(String aNewPassword, ResultListener<String> aResultListener, Context aContext, boolean aToggle){
    	
		final UpdatePassword updateUserPassword = new UpdatePassword(aNewPassword);
		VsnsAsyncTask<String> task = new VsnsAsyncTask<String>(updateUserPassword, aResultListener, aContext, aToggle);
		task.execute();								
    }
    
    /**
     * Sends the md5 hash of the password stored on the login user as prePwd, next to the hash of
     * the new one. The User held by UsersManager must therefore carry the current plain password.
     * Nothing here writes the new password back to that User.
     */
    public static String updatePassword(String aNewPassword) throws ClientProtocolException, IOException, JSONException, SpikaException {
    	
    	JSONObject updatePassword = new JSONObject();
		
		try {
			updatePassword.put("_id", UsersManager.getLoginUser().getId());
			updatePassword.put("prePwd", FileManager.md5(UsersManager.getLoginUser().getPassword()));
			updatePassword.put("newPwd", FileManager.md5(aNewPassword));			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		MLog.d("updatePassword");
		JSONObject responseJson = ConnectionHandler.postJsonObject("http://api.salonnet.example/biz/v1/updatePwd", updatePassword, "", "");				
		String message = CouchDBHelper.getResponseMessage(responseJson);
		return message;
    }
    
    public static void certifyAsync(final String aPhoneNumber, final String aType, ResultListener<String> aResultListener, Context aContext, boolean aToggle){
    	
		final Certify certify = new Certify(aPhoneNumber,aType);
		VsnsAsyncTask<String> task = new VsnsAsyncTask<String>(certify, aResultListener, aContext, aToggle);
		task.execute();								
    }
    
    /**
     * Posts an empty body. The type and the phone number are concatenated into the path with no
     * URL encoding, so both must already be path-safe. The code that
     * CouchDBHelper.getCertificationCode reads from the reply is returned.
     */
    public static String certify(String aPhoneNumber, String aType) throws ClientProtocolException, IOException, JSONException, SpikaException {
    	
    	JSONObject certify = new JSONObject();
		JSONObject responseJson = ConnectionHandler.postJsonObject("http://api.salonnet.example/biz/v1/authNumber/" + aType + "/" + aPhoneNumber, certify, "", "");				
		String code = CouchDBHelper.getCertificationCode(responseJson);
		return code;
    }
    
    public static void findPasswordAsync(String aEmailOrPhoneNumber, ResultListener<String> aResultListener, Context aContext, boolean aToggle){
    	
		final FindPassword findPassword = new FindPassword(aEmailOrPhoneNumber);
		VsnsAsyncTask<String> task = new VsnsAsyncTask<String>(findPassword, aResultListener, aContext, aToggle);
		task.execute();								
    }
    
    /**
     * The email address or phone number goes straight into the path without encoding. The body is
     * empty, and the reply message is returned unchanged.
     */
    public static String findPassword(String aEmailOrPhoneNumber) throws ClientProtocolException, IOException, JSONException, SpikaException {
    	
    	JSONObject findPassword = new JSONObject();
		JSONObject responseJson = ConnectionHandler.postJsonObject("http://api.salonnet.example/biz/v1/findPwd/" + aEmailOrPhoneNumber, findPassword, "", "");				
		String message = CouchDBHelper.getResponseMessage(responseJson);
		return message;
    }
    
    /** Invite user **/
    public static void inviteUserAsync(String aMessage, String aKey, ResultListener<String> aResultListener, Context aContext, boolean aToggle){
		
		final InviteUser inviteUser = new InviteUser(aMessage,aKey);
		VsnsAsyncTask<String> task = new VsnsAsyncTask<String>(inviteUser, aResultListener, aContext, aToggle);
		task.execute();						
	}
	
    /**
     * Returns null without making any request when the message or the key is null or empty.
     * Otherwise it posts the login user's id and name with both values and returns the server's
     * message. Callers therefore cannot tell "nothing sent" apart from a null server message.
     */
    public static String inviteUser(String aMessage, String aKey) throws ClientProtocolException, IOException, JSONException, SpikaException {
		
    	String message = null;
    	
    	if(aMessage != null && aMessage.length() != 0 && aKey != null && aKey.length() != 0){
			JSONObject inviteUser = new JSONObject();
			
			try {
				inviteUser.put("_id", UsersManager.getLoginUser().getId());
				inviteUser.put("name", UsersManager.getLoginUser().getName());
				inviteUser.put("message", aMessage);
				inviteUser.put("key", aKey);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			MLog.d("inviteUser : " + inviteUser);
			JSONObject responseJson = ConnectionHandler.postJsonObject("http://api.salonnet.example/biz/v1/inviteUser", inviteUser, "", "");				
			message = CouchDBHelper.getResponseMessage(responseJson);
		}
		return message;
	}
    
    /** Check Invite **/
    public static void checkInviteAsync(String aKey, ResultListener<JSONObject> aResultListener, Context aContext, boolean aToggle){
		
		final CheckInvite checkInvite = new CheckInvite(aKey);
		VsnsAsyncTask<JSONObject> task = new VsnsAsyncTask<JSONObject>(checkInvite, aResultListener, aContext, aToggle);
		task.execute();						
	}
	
    /**
     * Looks up an invitation by key through a GET request, with the key appended to the path as
     * is. The reply is reduced by parseCheckInviteResult and returned as a JSONObject for the
     * caller to read.
     */
    public static JSONObject checkInvite(String aKey) throws ClientProtocolException, IOException, JSONException, SpikaException {
		
    	JSONObject responseJson = ConnectionHandler.getJsonObject("http://api.salonnet.example/biz/v1/checkInvite/" + aKey, "");				
		JSONObject result = CouchDBHelper.parseCheckInviteResult(responseJson);
		return result;
	}
    
    /** AcceptInvite **/
    public static void acceptInviteAsync(String aPhoneNumber, String aKey, ResultListener<String> aResultListener, Context aContext, boolean aToggle){
		
		final AcceptInvite acceptInvite = new AcceptInvite(aPhoneNumber,aKey);
		VsnsAsyncTask<String> task = new VsnsAsyncTask<String>(acceptInvite, aResultListener, aContext, aToggle);
		task.execute();						
	}
	
    /**
     * Like inviteUser, it returns null and sends nothing unless both the phone number and the key
     * are non-empty. Both values become path segments in that order, and the body is empty.
     */
    public static String acceptInvite(String aPhoneNumber, String aKey) throws ClientProtocolException, IOException, JSONException, SpikaException {
		
    	String message = null;
    	
    	if(aPhoneNumber != null && aPhoneNumber.length() != 0 && aKey != null && aKey.length() != 0){
    		JSONObject responseJson = ConnectionHandler.postJsonObject("http://api.salonnet.example/biz/v1/acceptInvite/" + aPhoneNumber + "/" + aKey, new JSONObject(), "", "");				
    		message = CouchDBHelper.getResponseMessage(responseJson);
    	}
		return message;
	}
    
    /** PostFeed **/
    public static void postFeedAsync(String aText, String aImages, ResultListener<String> aResultListener, Context aContext, boolean aToggle){
    	
		final PostFeed postFeed = new PostFeed(aText, aImages);
		VsnsAsyncTask<String> task = new VsnsAsyncTask<String>(postFeed, aResultListener, aContext, aToggle);
		task.execute();
    }
    
    /**
     * Null text or images are replaced with empty strings, so both keys are always present in the
     * body. The images value is sent as one opaque string, and its format is up to the caller.
     */
    public static String postFeed(String aText, String aImages) throws ClientProtocolException, IOException, JSONException, SpikaException {
    	
    	JSONObject postFeed = new JSONObject();
    	if (aText == null) aText = "";
    	if (aImages == null) aImages = "";
		
		try {
			postFeed.put("_id", UsersManager.getLoginUser().getId());
			postFeed.put("contents", aText);
			postFeed.put("images_id", aImages);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		MLog.d("postFeed : " + postFeed);
		JSONObject responseJson = ConnectionHandler.postJsonObject("http://api.salonnet.example/biz/v1/addpost", postFeed, "", "");				
		String message = CouchDBHelper.getResponseMessage(responseJson);
		return message;
    }
    
    public static void reportFeedAsync(String aPostId, String aReason, ResultListener<String> aResultListener, Context aContext, boolean aToggle){
    	
		final ReportFeed reportFeed = new ReportFeed(aPostId, aReason);
		VsnsAsyncTask<String> task = new VsnsAsyncTask<String>(reportFeed, aResultListener, aContext, aToggle);
		task.execute();
    }
    
    /**
     * These puts sit outside any try block, so a JSONException here propagates to the caller
     * instead of being printed. Unlike most posts to the same service, it passes the user id as
     * the third argument but leaves the token empty.
     */
    public static String reportFeed(String aPostId, String aReason) throws ClientProtocolException, IOException, JSONException, SpikaException {
    	
    	String userId = UsersManager.getLoginUser().getId();
    	JSONObject reportFeed = new JSONObject();
		reportFeed.put("_id", userId);
		reportFeed.put("postid", aPostId);
		reportFeed.put("reason", aReason);
		JSONObject responseJson = ConnectionHandler.postJsonObject("http://api.salonnet.example/biz/v1/reportpost", reportFeed, userId, "");				
		String message = CouchDBHelper.getResponseMessage(responseJson);
		return message;
    }
    
    public static void getMembersAsync(ResultListener<List<User>> aResultListener, Context aContext, boolean aToggle){
		
		final GetMembers getMembers = new GetMembers();
		VsnsAsyncTask<List<User>> task = new VsnsAsyncTask<List<User>>(getMembers, aResultListener, aContext, aToggle);
		task.execute();						
	}
    
    /**
     * GETs the member list for the logged-in user, whose id appears both in the path and as the
     * second argument. CouchDBHelper.getMembers parses the reply.
     */
    public static List<User> getMembers() throws ClientProtocolException, IOException, JSONException, SpikaException {
		
    	String userId = UsersManager.getLoginUser().getId();
    	JSONObject responseJson = ConnectionHandler.getJsonObject("http://api.salonnet.example/biz/v1/getMember/" + userId, userId);
		List<User> results = CouchDBHelper.getMembers(responseJson);
		return results;
	}
    
    public static void searchMembersAsync(String aKeyword, ResultListener<List<User>> aResultListener, Context aContext, boolean aToggle){
		
		final SearchMembers searchMembers = new SearchMembers(aKeyword);
		VsnsAsyncTask<List<User>> task = new VsnsAsyncTask<List<User>>(searchMembers, aResultListener, aContext, aToggle);
		task.execute();						
	}
	
    /**
     * The keyword is appended to the path without URL encoding. The reply goes through the same
     * getMembers parser as the full member list.
     */
    public static List<User> searchMembers(String aKeyword) throws ClientProtocolException, IOException, JSONException, SpikaException {
		
    	JSONObject responseJson = ConnectionHandler.getJsonObject("http://api.salonnet.example/biz/v1/searchMember/" + aKeyword, UsersManager.getLoginUser().getId());
		List<User> results = CouchDBHelper.getMembers(responseJson);
		return results;
	}
    
    public static void getChatMembersAsync(int aMode, ResultListener<List<User>> aResultListener, Context aContext, boolean aToggle){
		
		final GetChatMembers getChatMembers = new GetChatMembers(aMode);
		VsnsAsyncTask<List<User>> task = new VsnsAsyncTask<List<User>>(getChatMembers, aResultListener, aContext, aToggle);
		task.execute();						
	}
    
    /**
     * Returns every chat user as seen by the login user. The request uses getJsonArray with both
     * id and token, and getChatMembers parses it, like the other two chat member variants that
     * GetChatMembers chooses between.
     */
    public static List<User> getChatAllMembers() throws ClientProtocolException, IOException, JSONException, SpikaException {
		
    	String userId = UsersManager.getLoginUser().getId();
    	JSONArray responseJson = ConnectionHandler.getJsonArray("http://api.salonnet.example/spika/wwwroot/api/getTotalUserList/" + userId, userId, UsersManager.getLoginUser().getToken());
		List<User> results = CouchDBHelper.getChatMembers(responseJson);
		return results;
	}

	/**
	 * The path carries both the login user id and ChatRoomManager's current room id, so a room
	 * must have been selected before this runs.
	 */
	public static List<User> getChatJoinedMembers() throws ClientProtocolException, IOException, JSONException, SpikaException {
		
    	String userId = UsersManager.getLoginUser().getId();
    	JSONArray responseJson = ConnectionHandler.getJsonArray("http://api.salonnet.example/spika/wwwroot/api/getRoomMem/" + userId+"/"+ChatRoomManager.getRoomId(), userId, UsersManager.getLoginUser().getToken());
		List<User> results = CouchDBHelper.getChatMembers(responseJson);
		return results;
	}

	/**
	 * Only the room id goes in the path. The login user is identified only through the id and
	 * token arguments.
	 */
	public static List<User> getChatBesidesMembers() throws ClientProtocolException, IOException, JSONException, SpikaException {
		
    	String userId = UsersManager.getLoginUser().getId();
    	
    	JSONArray responseJson = ConnectionHandler.getJsonArray("http://api.salonnet.example/spika/wwwroot/api/getOtherMem/" + ChatRoomManager.getRoomId(), userId, UsersManager.getLoginUser().getToken());
		List<User> results = CouchDBHelper.getChatMembers(responseJson);
		return results;
	}
	
	/* Members */
	public static void getLikeMembersAsync(String aPostId, ResultListener<List<User>> aResultListener, Context aContext, boolean aToggle){
		
		final GetLikeMembers getLikeMembers = new GetLikeMembers(aPostId);
		VsnsAsyncTask<List<User>> task = new VsnsAsyncTask<List<User>>(getLikeMembers, aResultListener, aContext, aToggle);
		task.execute();						
	}
    
    /**
     * Capitalised like the Command class that calls it. Unlike the other GETs, it passes the post
     * id, not the login user's id, as the second argument.
     */
    public static List<User> GetLikeMembers(String aPostId) throws ClientProtocolException, IOException, JSONException, SpikaException {
		
    	JSONObject responseJson = ConnectionHandler.getJsonObject("http://api.salonnet.example/biz/v1/userLikeList/" + aPostId, aPostId);
		List<User> results = CouchDBHelper.getMembers(responseJson);
		return results;
	}
    
    public static void getUserInfoByIdAsync(String id, ResultListener<User> aResultListener, Context aContext, boolean aToggle){
		
		final GetUserInfoById getUserInfoById = new GetUserInfoById(id);
		VsnsAsyncTask<User> task = new VsnsAsyncTask<User>(getUserInfoById, aResultListener, aContext, aToggle);
		task.execute();						
	}
    
    /**
     * Parses the reply with the same getUser helper that login uses, so the result has the same
     * shape as a logged-in User.
     */
    public static User getUserInfoById(String aId) throws ClientProtocolException, IOException, JSONException, SpikaException {
		
    	JSONObject json = ConnectionHandler.getJsonObject("http://api.salonnet.example/spika/wwwroot/api/getUserInfoById/" + aId,
    			UsersManager.getLoginUser().getId());
    	User user = CouchDBHelper.getUser(json);
		return user;
	}
	
	/** ChatRooms **/
	public static void getChatRoomsAsync(ResultListener<List<ChatRoom>> aResultListener, Context aContext, boolean aToggle){
		
		final GetChatRooms getChatRooms = new GetChatRooms();
		VsnsAsyncTask<List<ChatRoom>> task = new VsnsAsyncTask<List<ChatRoom>>(getChatRooms, aResultListener, aContext, aToggle);
		task.execute();						
	}
	
	/**
	 * The login user's id goes both into the path and into the second argument.
	 * parseGetChatRoomsResult turns the reply object into the room list.
	 */
	public static List<ChatRoom> getChatRooms() throws ClientProtocolException, IOException, JSONException, SpikaException {
		
		String userId = UsersManager.getLoginUser().getId();
    	JSONObject responseJson = ConnectionHandler.getJsonObject("http://api.salonnet.example/spika/wwwroot/api/getRoomListEx/" + userId, userId);
		List<ChatRoom> results = CouchDBHelper.parseGetChatRoomsResult(responseJson);
		return results;
	}
	
	public static void getNewChatAsync(ResultListener<List<ChatRoom>> aResultListener, Context aContext, boolean aToggle){
		
		final GetNewChat getNewChat = new GetNewChat();
		VsnsAsyncTask<List<ChatRoom>> task = new VsnsAsyncTask<List<ChatRoom>>(getNewChat, aResultListener, aContext, aToggle);
		task.execute();						
	}
	
	/**
	 * This endpoint replies with an array, so getJsonArray is used. The token argument is left
	 * empty even though the user id is passed.
	 */
	public static List<ChatRoom> getNewChat() throws ClientProtocolException, IOException, JSONException, SpikaException {
		
		String userId = UsersManager.getLoginUser().getId();
    	JSONArray responseJson = ConnectionHandler.getJsonArray("http://api.salonnet.example/spika/wwwroot/api/getNewChat/" + userId, userId, "");
		List<ChatRoom> results = CouchDBHelper.parseGetNewChatResult(responseJson);
		return results;
	}
	
	public static void createChatRoomAsync(ChatRoomInfo aChatRoom, ResultListener<HashMap<String,String>> aResultListener, Context aContext, boolean aToggle){
		
		final CreateChatRoom createChatRoom = new CreateChatRoom(aChatRoom);
		VsnsAsyncTask<HashMap<String,String>> task = new VsnsAsyncTask<HashMap<String,String>>(createChatRoom, aResultListener, aContext, aToggle);
		task.execute();						
	}
	
	/**
	 * Posts owner_id plus the ids of aChatRoom.getUsers(), in list order, as the user_id array.
	 * With no users, user_id is left out and only owner_id is sent. For two users u1 and u2 the
	 * body becomes {"owner_id": owner, "user_id": ["u1","u2"]}. The request info is also handed to
	 * the parser so the result can combine it with the reply.
	 */
	public static HashMap<String, String> createChatRoom(ChatRoomInfo aChatRoom) throws ClientProtocolException, IOException, JSONException, SpikaException {

		User user = UsersManager.getLoginUser();
		
		JSONObject chatRoom = new JSONObject();
		chatRoom.put("owner_id", aChatRoom.getOwnerId());
		
		List<String> onlineMemberIds = new ArrayList<String>();
		for (User member : aChatRoom.getUsers()){
			onlineMemberIds.add(member.getId());
		}
		
		JSONArray onlineMembers = new JSONArray();
		if(onlineMemberIds != null && !onlineMemberIds.isEmpty()){
			for(String memberId : onlineMemberIds){
				onlineMembers.put(memberId);
			}
		}
		
		// An empty array is never sent. The key is absent instead.
		if(onlineMembers.length() > 0){
			chatRoom.put("user_id", onlineMembers);
		}
    	JSONObject responseJson = ConnectionHandler.postJsonObject("http://api.salonnet.example/spika/wwwroot/api/createRoom", chatRoom, user.getId(), user.getToken());
    	HashMap<String, String> results = CouchDBHelper.parseCreateChatRoomResult(responseJson, aChatRoom);
		return results;
	}
	
	/** AddChatMember **/
	public static void addChatMemberAsync(ChatRoomInfo aChatRoom, ResultListener<HashMap<String,Object>> aResultListener, Context aContext, boolean aToggle){
		
		final AddChatMember addChatMember = new AddChatMember(aChatRoom);
		VsnsAsyncTask<HashMap<String,Object>> task = new VsnsAsyncTask<HashMap<String,Object>>(addChatMember, aResultListener, aContext, aToggle);
		task.execute();						
	}
	
	/**
	 * Same body as createChatRoom plus group_id, which is read from ChatRoomManager at call time
	 * rather than from aChatRoom. The room must therefore already be current in ChatRoomManager.
	 */
	public static HashMap<String, Object> addChatMember(ChatRoomInfo aChatRoom) throws ClientProtocolException, IOException, JSONException, SpikaException {

		User user = UsersManager.getLoginUser();
		
		JSONObject chatRoom = new JSONObject();
		chatRoom.put("owner_id", aChatRoom.getOwnerId());
		chatRoom.put("group_id", ChatRoomManager.getRoomId());
		
		List<String> memberIds = new ArrayList<String>();
		for (User member : aChatRoom.getUsers()){
			memberIds.add(member.getId());
		}
		
		JSONArray members = new JSONArray();
		if(memberIds != null && !memberIds.isEmpty()){
			for(String memberId : memberIds){
				members.put(memberId);
			}
		}
		
		if(members.length() > 0){
			chatRoom.put("user_id", members);
		}
    	// Sent with the login user's id and token. parseAddChatMemberResult builds the mixed-type
    	// result map from the reply.
    	JSONObject responseJson = ConnectionHandler.postJsonObject("http://api.salonnet.example/spika/wwwroot/api/addChatMem", chatRoom, user.getId(), user.getToken());
    	HashMap<String, Object> results = CouchDBHelper.parseAddChatMemberResult(responseJson);
		return results;
	}
	
	public static void getAllMessageAsync(final String aChatRoomId, ResultListener<List<Message>> aResultListener, Context aContext, boolean aToggle){
		
		final GetMessages getMessages = new GetMessages(aChatRoomId);
		VsnsAsyncTask<List<Message>> task = new VsnsAsyncTask<List<Message>>(getMessages, aResultListener, aContext, aToggle);
		task.execute();						
	}
	
	/**
	 * Fetches a room's whole message list through the same updateChat endpoint as updateChat, with
	 * the action fixed to "all" and both index segments fixed to 0. For room R and user U the path
	 * ends in updateChat/all/R/U/0/0.
	 */
	public static List<Message> getAllMessage(String aChatRoomId) throws ClientProtocolException, IOException, JSONException, SpikaException {
		
		String action = "all";
		int firstIndex = 0;
		int lastIndex = 0;
		String updateUrl = "http://api.salonnet.example/spika/wwwroot/api/updateChat/" + action + "/" + aChatRoomId + "/"
				+ UsersManager.getLoginUser().getId() + "/" + firstIndex + "/" + lastIndex;
		
    	JSONObject responseJson = ConnectionHandler.getJsonObject(updateUrl, UsersManager.getLoginUser().getId());
		List<Message> results = CouchDBHelper.getAllMessage(responseJson);
		return results;
	}
	
	/** UpdateChat **/
	public static ArrayList<Message> updateChat(String aAction) throws ClientProtocolException, IOException, JSONException, SpikaException {

		String updateUrl = "http://api.salonnet.example/spika/wwwroot/api/updateChat/" + aAction + "/" + ChatRoomManager.getRoomId() + "/"
				+ UsersManager.getLoginUser().getId() + "/" + ChatRoomManager.getFirstIndex() + "/" + ChatRoomManager.getLastIndex();
		JSONObject responseJson = ConnectionHandler.getJsonObject(updateUrl, UsersManager.getLoginUser().getId());
		ArrayList<Message> results = CouchDBHelper.updateChat(responseJson);
		return results;
	}
	
	/** SendMessage **/
	public static boolean sendMessage(Message message) throws ClientProtocolException, IllegalStateException, IOException, JSONException, SpikaException {
		
		// Required fields are always written. Each optional field is added only when its getter
		// returns something other than the empty string. Those getters must not return null,
		// because equals is called on their result.
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("message_type", message.getMessageType());
		jsonObj.put("modified", message.getModified());
		jsonObj.put("type", message.getType());
		jsonObj.put("from_user_name", message.getFromUserName());
		jsonObj.put("from_user_id", message.getFromUserId());
		jsonObj.put("valid", message.isValid());
		jsonObj.put("to_group_id", message.getToGroupId());
		jsonObj.put("to_group_name", message.getToGroupName());
		jsonObj.put("message_target_type", message.getMessageTargetType());
		jsonObj.put("created", message.getCreated());
		jsonObj.put("body", message.getBody());
		jsonObj.put("ctime", message.getCTime());
		if(!message.getLatitude().equals(""))
			jsonObj.put("latitude", message.getLatitude());
		if(!message.getLongitude().equals(""))
			jsonObj.put("longitude", message.getLongitude());
		// The attachments string is parsed as a JSON object. Malformed text throws a JSONException
		// out of this method before anything is sent.
		if(!message.getAttachments().equals(""))
			jsonObj.put("_attachments", new JSONObject(message.getAttachments()));
		if(!message.getVideoFileId().equals(""))
			jsonObj.put("video_file_id", message.getVideoFileId());
		if(!message.getVoiceFileId().equals(""))
			jsonObj.put("voice_file_id", message.getVoiceFileId());
		if(!message.getImageFileId().equals(""))
			jsonObj.put("picture_file_id", message.getImageFileId());
		if(!message.getImageThumbFileId().equals(""))
			jsonObj.put("picture_thumb_file_id", message.getImageThumbFileId());
		if(!message.getEmoticonImageUrl().equals(""))
			jsonObj.put("emoticon_image_url", message.getEmoticonImageUrl());
		
		// Only this room-chat path sends ctime. sendMessageToUser and sendMessageToGroup build
		// otherwise similar bodies without it.
		JSONObject responseJsonObj = ConnectionHandler.postJsonObject("http://api.salonnet.example/spika/wwwroot/api/enterChat", jsonObj, UsersManager.getLoginUser().getId(), UsersManager.getLoginUser().getToken());
		// Success means only that postJsonObject returned a non-null object. The content of the
		// reply is not examined.
		boolean isSuccess = true;
		if(responseJsonObj == null){
			isSuccess = false;
		}
		
		return isSuccess;
	}
	
	/** Update ChatGroupName **/
	public static void updateChatGroupNameAsync(String aChatGroupName,ResultListener<String> aResultListener, Context aContext, boolean aToggle){
		
		final UpdateChatGroupName updateChatGroupName = new UpdateChatGroupName(aChatGroupName);
		VsnsAsyncTask<String> task = new VsnsAsyncTask<String>(updateChatGroupName, aResultListener, aContext, aToggle);
		task.execute();						
	}
	
	public static String updateChatGroupName(String aChatGroupName) throws ClientProtocolException, IOException, JSONException, SpikaException {

		// The room id comes from ChatRoomManager and the new name from the argument. The name is
		// encoded so that, for example, "a b/c" becomes "a+b%2Fc", then "a%20b%2Fc", then
		// "a%20b%252Fc" in the final path. A literal plus sign stays as %2B, because URLEncoder
		// produces that before the plus replacement runs.
		User user = UsersManager.getLoginUser();
		// The name goes into the URL path, so spaces and slashes get escaped
		String chatUrl = "http://api.salonnet.example/spika/wwwroot/api/updateGroupName/" + user.getId() + "/" + ChatRoomManager.getRoomId() + "/"
				+ (aChatGroupName == null ? null : URLEncoder.encode(aChatGroupName, "UTF-8").replace("+", "%20").replace("%2F", "%252F").replace("/", "%24"));
		JSONObject responseJson = ConnectionHandler.postJsonObject(chatUrl, new JSONObject(), "", "");
		// Both the reply and the requested name go to the helper, which decides what string is
		// returned to the listener.
		String updateGroupName = CouchDBHelper.updateChatGroupName(responseJson, aChatGroupName);
		return updateGroupName;
	}
	
	/** ExitChat **/
	public static void exitChatAsync(ResultListener<Boolean> aResultListener, Context aContext, boolean aToggle){
		
		final ExitChat exitChat = new ExitChat();
		VsnsAsyncTask<Boolean> task = new VsnsAsyncTask<Boolean>(exitChat, aResultListener, aContext, aToggle);
		task.execute();						
	}
	
	/**
	 * Leaves the current ChatRoomManager room for the login user. The room id precedes the user id
	 * in the path. The Boolean result comes from CouchDBHelper.exitChat.
	 */
	public static Boolean exitChat() throws ClientProtocolException, IOException, JSONException, SpikaException {

		User user = UsersManager.getLoginUser();
		String chatUrl = "http://api.salonnet.example/spika/wwwroot/api/exitChat/" + ChatRoomManager.getRoomId()+"/"+user.getId();
		JSONObject responseJson = ConnectionHandler.postJsonObject(chatUrl, new JSONObject(), user.getId(), user.getToken());
		
		Boolean isCompleted = CouchDBHelper.exitChat(responseJson);
		return isCompleted;
	}
	
	/* ****** Get All Image ************* */
	public static void getAllImageAsync(String aImageId, ResultListener<JSONObject> aResultListener, Context aContext, boolean aToggle){
		
		final GetAllImage getAllimage = new GetAllImage(aImageId);
		VsnsAsyncTask<JSONObject> task = new VsnsAsyncTask<JSONObject>(getAllimage, aResultListener, aContext, aToggle);
		task.execute();						
	}
	
	/**
	 * Reads the room id from ChatRoomManager.getCurrentRoom() rather than getRoomId(), so a
	 * current room object must exist. The reply is returned raw, with no parsing.
	 */
	public static JSONObject getAllImage(String imageId) throws ClientProtocolException, IOException, JSONException, SpikaException {

		JSONObject jsonObj = ConnectionHandler.getJsonObject("http://api.salonnet.example/spika/wwwroot/api/getAllImage/" + ChatRoomManager.getCurrentRoom().getId()+"/"+imageId, UsersManager.getLoginUser().getId());
		
		return jsonObj;
	}

	/* ******* GroupPush *******************/
	public static void updateGroupPushAsync(int aPushNotification, ResultListener<Boolean> aResultListener, Context aContext, boolean aToggle){
		
		final UpdateGroupPush updateGroupPush = new UpdateGroupPush(aPushNotification);
		VsnsAsyncTask<Boolean> task = new VsnsAsyncTask<Boolean>(updateGroupPush, aResultListener, aContext, aToggle);
		task.execute();						
	}
	
	/**
	 * The int flag becomes the last path segment, for example .../updateGroupPush/U/R/1 for flag
	 * 1. The body is empty and the token argument is blank.
	 */
	public static Boolean updateGroupPush(int aOnOff) throws ClientProtocolException, IOException, JSONException, SpikaException {

		String userId = UsersManager.getLoginUser().getId();
		String pushUrl = "http://api.salonnet.example/spika/wwwroot/api/updateGroupPush/" + userId + "/" + ChatRoomManager.getCurrentRoom().getId() + "/" + aOnOff;
		JSONObject responseJson = ConnectionHandler.postJsonObject(pushUrl, new JSONObject(), userId, "");
		Boolean isUpdated = CouchDBHelper.updateGroupPush(responseJson);
		return isUpdated;
	}
	
	/** Update profile **/
	public static void updateProfileAsync(User aUser, ResultListener<String> aResultListener, Context aContext, boolean aToggle){
		
		final UpdateProfile updateProfile = new UpdateProfile(aUser);
		VsnsAsyncTask<String> task = new VsnsAsyncTask<String>(updateProfile, aResultListener, aContext, aToggle);
		task.execute();						
	}
	
	/**
	 * No try block here, so JSON errors propagate to the caller. Null avatar ids are sent as empty
	 * strings, so both avatar keys are always present. No password field is included.
	 */
	public static String updateProfile(User aUser) throws ClientProtocolException, IOException, JSONException, SpikaException {
		
		JSONObject user = new JSONObject();
		
		user.put("_id", aUser.getId());
		user.put("name", aUser.getName());
		user.put("birthday", aUser.getBirthday());
		user.put("phonenumber", aUser.getPhoneNumber());
		user.put("avatar_file_id", aUser.getAvatarFileId() != null ? aUser.getAvatarFileId() : "");
		user.put("avatar_thumb_file_id", aUser.getAvatarThumbFileId() != null ? aUser.getAvatarThumbFileId() : "");
		user.put("birthday_onoff", aUser.getBirthDayOpen());
		user.put("phonenumber_onoff", aUser.getPhoneNumberOpen());
		
		MLog.d("updateProfile args : " + user);
		JSONObject responseJson = ConnectionHandler.postJsonObject("http://api.salonnet.example/biz/v1/updateUserProfile", user, "", "");				
		String message = CouchDBHelper.getResponseMessage(responseJson);
		return message;
	}
	
	/** Update Push Settings **/
	public static void updatePushSettingsAsync(int[] aPushSettings, ResultListener<String> aResultListener, Context aContext, boolean aToggle){
		
		final UpdatePushSettings updatePushSetting = new UpdatePushSettings(aPushSettings);
		VsnsAsyncTask<String> task = new VsnsAsyncTask<String>(updatePushSetting, aResultListener, aContext, aToggle);
		task.execute();						
	}
	
	/**
	 * Reads exactly three positions: index 0 goes to feed_onoff, 1 to comment_onoff and 2 to
	 * chat_onoff. An array shorter than three throws ArrayIndexOutOfBoundsException, and extra
	 * entries are ignored. For {1,0,1} the body is
	 * {"feed_onoff":1,"comment_onoff":0,"chat_onoff":1}.
	 */
	public static String updatePushSettings(int[] aPushSettings) throws ClientProtocolException, IOException, JSONException, SpikaException {
		
		JSONObject pushSettings = new JSONObject();
		
		pushSettings.put("feed_onoff", aPushSettings[0]);
		pushSettings.put("comment_onoff", aPushSettings[1]);
		pushSettings.put("chat_onoff", aPushSettings[2]);
		
		JSONObject responseJson = ConnectionHandler.postJsonObject("http://api.salonnet.example/biz/v1/updatePushSet/" + UsersManager.getLoginUser().getId(), pushSettings, "", "");				
		String message = CouchDBHelper.getResponseMessage(responseJson);
		return message;
	}
	
	/** Update Sound Settings **/
	public static void updateSoundSettingsAsync(int aSoundSetting, ResultListener<String> aResultListener, Context aContext, boolean aToggle){
		
		final UpdateSoundSettings updateSoundSetting = new UpdateSoundSettings(aSoundSetting);
		VsnsAsyncTask<String> task = new VsnsAsyncTask<String>(updateSoundSetting, aResultListener, aContext, aToggle);
		task.execute();						
	}
	
	/**
	 * Sends the single sound value under sound_type. The login user's id goes in the path, not in
	 * the body.
	 */
	public static String updateSoundSettings(int aSoundSetting) throws ClientProtocolException, IOException, JSONException, SpikaException {
		
		JSONObject SoundSettings = new JSONObject();
		
		SoundSettings.put("sound_type", aSoundSetting);
		
		JSONObject responseJson = ConnectionHandler.postJsonObject("http://api.salonnet.example/biz/v1/updateSoundSet/" + UsersManager.getLoginUser().getId(), SoundSettings, "", "");				
		String message = CouchDBHelper.getResponseMessage(responseJson);
		return message;
	}
	
	/** Remove the registered email **/
	public static void removeEmailAsync(ResultListener<String> aResultListener, Context aContext, boolean aToggle){
		
		final RemoveEmail removeEmail = new RemoveEmail();
		VsnsAsyncTask<String> task = new VsnsAsyncTask<String>(removeEmail, aResultListener, aContext, aToggle);
		task.execute();						
	}
	
	/**
	 * The request carries nothing but the login user's id in the path. The body is an empty
	 * object.
	 */
	public static String removeEmail() throws ClientProtocolException, IOException, JSONException, SpikaException {
		
		JSONObject removeEmail = new JSONObject();
		JSONObject responseJson = ConnectionHandler.postJsonObject("http://api.salonnet.example/biz/v1/removeEmail/" + UsersManager.getLoginUser().getId(), removeEmail, "", "");				
		String message = CouchDBHelper.getResponseMessage(responseJson);
		return message;
	}
	
	/** Verify the email certification status **/
	public static void checkEmailCertifiedAsync(ResultListener<Integer> aResultListener, Context aContext, boolean aToggle){
		
		final CheckEmailCertified checkEmailCertified = new CheckEmailCertified();
		VsnsAsyncTask<Integer> task = new VsnsAsyncTask<Integer>(checkEmailCertified, aResultListener, aContext, aToggle);
		task.execute();						
	}
	
	/**
	 * The login user's email address goes into the path unencoded. checkEmailCertified reduces the
	 * reply to an Integer status.
	 */
	public static Integer checkEmailCertified() throws ClientProtocolException, IOException, JSONException, SpikaException {
		
		JSONObject responseJson = ConnectionHandler.getJsonObject("http://api.salonnet.example/biz/v1/getEmailStatus/" + UsersManager.getLoginUser().getEmail(), UsersManager.getLoginUser().getId());				
		Integer result = CouchDBHelper.checkEmailCertified(responseJson);
		return result;
	}
	
	/** Send RE-E-Mail certify mail**/
	public static void certifyEmailAsync(String aEmail, int aCertified, ResultListener<String> aResultListener, Context aContext, boolean aToggle){
		
		final CertifyEmail certifyEmail = new CertifyEmail(aEmail, aCertified);
		VsnsAsyncTask<String> task = new VsnsAsyncTask<String>(certifyEmail, aResultListener, aContext, aToggle);
		task.execute();						
	}
	
	/**
	 * The email address and the int flag are concatenated into the path, for example
	 * .../emailAuth/E/1 for flag 1. The body is empty.
	 */
	public static String certifyEmail(String aEmail, int aCertified) throws ClientProtocolException, IOException, JSONException, SpikaException {
		
		JSONObject certifyEmail = new JSONObject();
		JSONObject responseJson = ConnectionHandler.postJsonObject("http://api.salonnet.example/biz/v1/emailAuth/" + aEmail + "/" + aCertified, certifyEmail, "", "");				
		String result = CouchDBHelper.getResponseMessage(responseJson);
		return result;
	}
	
	/** Get the service operator **/
	public static void getAdminAsync(ResultListener<User> aResultListener, Context aContext, boolean aToggle){
		
		final GetAdmin getAdmin = new GetAdmin();
		VsnsAsyncTask<User> task = new VsnsAsyncTask<User>(getAdmin, aResultListener, aContext, aToggle);
		task.execute();						
	}
	
	public static User getAdmin() throws ClientProtocolException, IOException, JSONException, SpikaException {

		// The only identification passed is an empty string, so this call does not need a login
		// user.
		JSONObject responseJson = ConnectionHandler.getJsonObject("http://api.salonnet.example/biz/v1/getOperatorInfo", "");
		User user = CouchDBHelper.getAdmin(responseJson);
		return user;
	}
	
	/** Check the counter display**/
	public static HashMap<String, Integer> checkNew() throws ClientProtocolException, IOException, JSONException, SpikaException {

		// Has no async wrapper and runs on the caller's thread. The fixed trailing segment is sent
		// unchanged on every call. parseNewTag turns the reply into named integer counters.
		String checkNewUrl = "http://api.salonnet.example/biz/v1/getNewTag/" + UsersManager.getLoginUser().getId() + "/1.0";				
		JSONObject responseJson = ConnectionHandler.getJsonObject(checkNewUrl, UsersManager.getLoginUser().getId());
		HashMap<String, Integer> result = CouchDBHelper.parseNewTag(responseJson);	
		return result;
	}
	
	/** Get the product list **/
	public static void getProductListAsync(ResultListener<ArrayList<String>> aResultListener, Context aContext, boolean aToggle){
		
		final GetProductList getProductList = new GetProductList();
		VsnsAsyncTask<ArrayList<String>> task = new VsnsAsyncTask<ArrayList<String>>(getProductList, aResultListener, aContext, aToggle);
		task.execute();						
	}
	
	public static ArrayList<String> getProductList() throws ClientProtocolException, IOException, JSONException, SpikaException {

		// No parameters beyond the login user's id. CouchDBHelper.getProductList reduces the reply
		// to a list of strings.
		JSONObject responseJson = ConnectionHandler.getJsonObject("http://api.salonnet.example/biz/v1/getProductList", UsersManager.getLoginUser().getId());
		ArrayList<String> result = CouchDBHelper.getProductList(responseJson);
		return result;
	}
	
	/** Order a product **/
	public static void orderProductAsync(JSONObject aJson, ResultListener<String> aResultListener, Context aContext, boolean aToggle){
		
		final OrderProduct orderProduct = new OrderProduct(aJson);
		VsnsAsyncTask<String> task = new VsnsAsyncTask<String>(orderProduct, aResultListener, aContext, aToggle);
		task.execute();						
	}
	
	public static String orderProduct(JSONObject aJson) throws ClientProtocolException, IOException, JSONException, SpikaException {

		// Posts the caller's order JSON unchanged. The reply message is returned.
		JSONObject responseJson = ConnectionHandler.postJsonObject("http://api.salonnet.example/biz/v1/orderProduct", aJson, "", "");				
		String result = CouchDBHelper.getResponseMessage(responseJson);
		return result;
	}
	
	/** Add a hair shop **/
	public static void addHairshopAsync(JSONObject aShop, ResultListener<Boolean> aResultListener, Context aContext, boolean aToggle){
		
		final AddHairshop addHairshop = new AddHairshop(aShop);
		VsnsAsyncTask<Boolean> task = new VsnsAsyncTask<Boolean>(addHairshop, aResultListener, aContext, aToggle);
		task.execute();						
	}
	
	/**
	 * The result is decided here rather than in CouchDBHelper: it is true only when a reply
	 * arrived and its "error" field is false. A null reply gives false. A reply without a boolean
	 * "error" field throws a JSONException instead of returning false.
	 */
	public static Boolean addHairshop(JSONObject aShop) throws ClientProtocolException, IOException, JSONException, SpikaException {

		JSONObject responseJson = ConnectionHandler.postJsonObject("http://api.salonnet.example/biz/v1/addshop", aShop, "", "");				
		Boolean result = false;
		
		if(responseJson != null){
			if(!responseJson.getBoolean("error"))
				result = true;		
		}
		return result;
	}
	
	/** Get sharing data **/
	public static void getSharingDataAsync(String aPostId, String aType, ResultListener<HashMap<String,String>> aResultListener, Context aContext, boolean aToggle){
		
		final GetSharingData getSharingData = new GetSharingData(aPostId, aType);
		VsnsAsyncTask<HashMap<String,String>> task = new VsnsAsyncTask<HashMap<String,String>>(getSharingData, aResultListener, aContext, aToggle);
		task.execute();						
	}
	
	public static HashMap<String,String> getSharingData(String aPostId, String aType) throws SpikaException, 
		ClientProtocolException, IOException, IllegalStateException, JSONException {
				
			// The type appears in the path and is also passed to the parser, so the shape of the
			// returned map can vary by type.
			JSONObject obj = ConnectionHandler.getJsonObject("http://api.salonnet.example/biz/v1/getSharingData/" + aPostId + "/" + aType, "");
			
			HashMap<String,String> result = CouchDBHelper.getSharingData(aType, obj);
			
			return result;
	}
	
	/** Get Link for sharing **/
	public static void getLinkToShareAsync(String aPostId, ResultListener<String> aResultListener, Context aContext, boolean aToggle){
		
		final GetLinkToShare getLinkToShare = new GetLinkToShare(aPostId);
		VsnsAsyncTask<String> task = new VsnsAsyncTask<String>(getLinkToShare, aResultListener, aContext, aToggle);
		task.execute();						
	}
	
	public static String getLinkToShare(String aPostId) throws SpikaException, 
		ClientProtocolException, IOException, IllegalStateException, JSONException {
				
			// A GET with no user identification. getLinkToShare pulls the link string out of the
			// reply.
			JSONObject obj = ConnectionHandler.getJsonObject("http://api.salonnet.example/biz/v1/getLinkToShare/" + aPostId, "");
			String result = CouchDBHelper.getLinkToShare(obj);
			return result;
	}
	
	/** Get the number of Hairshops**/
	public static void getShopCountAsync(int aType, ResultListener<Integer> aResultListener, Context aContext, boolean aToggle){
		
		final GetShopCount getShopCount = new GetShopCount(aType);
		VsnsAsyncTask<Integer> task = new VsnsAsyncTask<Integer>(getShopCount, aResultListener, aContext, aToggle);
		task.execute();						
	}
	
    public static Integer getShopCount(int aType) throws ClientProtocolException, IOException, JSONException, SpikaException {
		// The int type is the last path segment. getShopCount reads the count from the reply.
		JSONObject responseJson = ConnectionHandler.getJsonObject("http://api.salonnet.example/biz/v1/getShopCount/" + aType, "");	
		Integer result = CouchDBHelper.getShopCount(responseJson);
		return result;
	}
	
	/** ** File ** **/
    public static void uploadFileAsync(String aFilePath, ResultListener<ArrayList<String>> aResultListener, Context aContext, boolean aToggle){
		
		// The listener receives a two-element list, not the single id that the blocking uploadFile
		// returns. UploadFile uploads both the image and a generated thumbnail. Its constructor
		// already rotates the image on the calling thread, before the task starts.
		final UploadFile uploadFile = new UploadFile(aFilePath);
		VsnsAsyncTask<ArrayList<String>> task = new VsnsAsyncTask<ArrayList<String>>(uploadFile, aResultListener, aContext, aToggle);
		task.execute();						
	}
    
	/**
	 * A null or empty path returns null without contacting the server. Otherwise the local path
	 * goes out as the "file" parameter, and getIdFromFileUploader returns the id the server
	 * assigned.
	 */
	public static String uploadFile(String aFilePath) throws SpikaException,
			ClientProtocolException, IOException, UnsupportedOperationException,
			JSONException {

		List<NameValuePair> params = new ArrayList<NameValuePair>();

		String result = null;
		
		if(aFilePath == null || aFilePath.equals("")) {
        	return result;
        }else{
			params.add(new BasicNameValuePair("file", aFilePath));
			result = ConnectionHandler.getIdFromFileUploader("http://api.salonnet.example/spika/wwwroot/api/fileuploader", params);
        }
		
		return result;
	}

	public static void downloadFileAsync(String aFileId, File aFile, ResultListener<File> aResultListener, Context aContext, boolean aToggle){
		
		final DownloadFile downloadFile = new DownloadFile(aFileId, aFile);
		VsnsAsyncTask<File> task = new VsnsAsyncTask<File>(downloadFile, aResultListener, aContext, aToggle);
		task.execute();						
	}
	
    /**
     * Writes the downloaded content into the caller's File and returns that same object. Failures
     * surface only as exceptions from getFile.
     */
    public static File downloadFile(String aFileId, File aFile) throws SpikaException,
		ClientProtocolException, IOException, IllegalStateException, JSONException {
		
		ConnectionHandler.getFile("http://api.salonnet.example/spika/wwwroot/api/filedownloader?file=" + aFileId, aFile, UsersManager.getLoginUser().getId(), UsersManager.getLoginUser().getToken());
		return aFile;
	}
	
	/**
	 * On an encoding failure the raw name is used and the request still goes out, whereas
	 * findUserByEmail and findUserById return null in that case. The second argument is null
	 * rather than a user id.
	 */
	private static User findUserByName(String name) throws ClientProtocolException, IOException, JSONException, SpikaException {
		User user = null;
		try {
			name = URLEncoder.encode(name, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		JSONObject obj = ConnectionHandler.getJsonObject("http://api.salonnet.example/spika/wwwroot/api/findUser/name/" + name, null);
		user = CouchDBHelper.parseSingleUserObjectWithoutRowParam(obj);

		return user;
	}

	/**
	 * Holds the name until execute runs, then forwards it to findUserByName.
	 */
	private static class FindUserByName implements Command<User> {

		String username;

		public FindUserByName(String username) {
			super();
			this.username = username;
		}

		@Override
		public User execute() throws JSONException, IOException, SpikaException {
			return findUserByName(username);
		}

	}

	public static void findUserByNameAsync(final String name, ResultListener<User> aResultListener, Context aContext, boolean aToggle){
		
		final FindUserByName findUserByName = new FindUserByName(name);
		VsnsAsyncTask<User> task = new VsnsAsyncTask<User>(findUserByName, aResultListener, aContext, aToggle);
		task.execute();						
	}
	
	/**
	 * Works before login. When UsersManager has no login user, an empty id is passed instead of
	 * dereferencing null. Encoding failure returns null without a request.
	 */
	public static User findUserByEmail(String email)
			throws ClientProtocolException, IOException, JSONException, SpikaException {
		User user = null;
		try {
			email = URLEncoder.encode(email, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return user;
		}
		
		String url = "http://api.salonnet.example/spika/wwwroot/api/findUser/email/" + email;
		JSONObject obj = null;
		// Checks for a login user here, unlike the lookups below, which all dereference the login
		// user unconditionally.
		if(UsersManager.getLoginUser() != null)
			obj = ConnectionHandler.getJsonObject(url, UsersManager.getLoginUser().getId());
		else
			obj = ConnectionHandler.getJsonObject(url, "");
		user = CouchDBHelper.parseSingleUserObjectWithoutRowParam(obj);
		return user;
	}
	
	private static class FindUserByEmail implements Command<User> {

		String email;

		public FindUserByEmail(String email) {
			super();
			this.email = email;
		}

		@Override
		public User execute() throws JSONException, IOException, SpikaException {
			return findUserByEmail(email);
		}

	}
	
	public static void findUserByEmailAsync(String email, ResultListener<User> aResultListener, Context aContext, boolean aToggle){
		
		final FindUserByEmail findUserByEmail = new FindUserByEmail(email);
		VsnsAsyncTask<User> task = new VsnsAsyncTask<User>(findUserByEmail, aResultListener, aContext, aToggle);
		task.execute();						
	}

	/**
	 * The id is URL-encoded before going into the path. findUserContacts and
	 * findUserFavoriteGroups build on this lookup, and it is also exposed as a public Command.
	 */
	public static User findUserById(String id) throws JSONException,
			ClientProtocolException, IOException, SpikaException {
		User user = null;
		try {
			id = URLEncoder.encode(id, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return user;
		}
		String url = "http://api.salonnet.example/spika/wwwroot/api/findUser/id/" + id;
		JSONObject obj = ConnectionHandler.getJsonObject(url, UsersManager.getLoginUser().getId());
		user = CouchDBHelper.parseSingleUserObjectWithoutRowParam(obj);
		return user;
	}

	public static class FindUserById implements Command<User> {

		String id;

		public FindUserById(String id) {
			super();
			this.id = id;
		}

		@Override
		public User execute() throws JSONException, IOException, SpikaException {
			return findUserById(id);
		}

	}

	public static void findUserByIdAsync(final String id, ResultListener<User> aResultListener, Context aContext, boolean aToggle){
		
		final FindUserById findUserById = new FindUserById(id);
		VsnsAsyncTask<User> task = new VsnsAsyncTask<User>(findUserById, aResultListener, aContext, aToggle);
		task.execute();						
	}

	/**
	 * Sends a full user document for aUser, including _rev. The password, session token and push
	 * token are read from Preferences, not from aUser, so the stored values must be up to date.
	 * The contact and group id lists go to the parser together with the reply.
	 */
	public static boolean updateUser(User aUser) throws JSONException,
			ClientProtocolException, IllegalStateException, IOException, SpikaException {
		Context ctx = VsnsApp.getInstance();
		JSONObject userJson = new JSONObject();

		// These empty lists are replaced by the user's own lists before use. getContactIds and
		// getGroupIds must not return null, because isEmpty is called on them.
		List<String> serverContacts = new ArrayList<String>();
		List<String> serverGroups = new ArrayList<String>();

		userJson.put("_id", aUser.getId());
		userJson.put("_rev", aUser.getRev());
		userJson.put("email", aUser.getEmail());
		userJson.put("name", aUser.getName());
		userJson.put("type", "user");
		// The password read from Preferences is hashed before being sent, matching how createUser
		// and createGroup hash theirs.
		userJson.put("password", FileManager.md5(Preferences.getUserPassword(ctx)));
		userJson.put("last_login", aUser.getLastLogin());
		userJson.put("about", aUser.getAbout());
		userJson.put("birthday", aUser.getBirthday());
		userJson.put("gender", aUser.getGender());
		userJson.put("token", Preferences.getUserToken(ctx));
		userJson.put("token_timestamp", aUser.getTokenTimestamp());
		userJson.put("android_push_token", Preferences.getUserPushToken(ctx));
		userJson.put("online_status", aUser.getOnlineStatus());
		userJson.put("avatar_file_id", aUser.getAvatarFileId());
		userJson.put("max_contact_count", aUser.getMaxContactCount());
		userJson.put("avatar_thumb_file_id", aUser.getAvatarThumbFileId());

		JSONArray contacts = new JSONArray();
		serverContacts = aUser.getContactIds();

		if (!serverContacts.isEmpty()) {
			for (String con : serverContacts) {
				contacts.put(con);
			}
		}
		// As with chat rooms, an empty list omits the key entirely rather than sending an empty
		// array.
		if (contacts.length() > 0) {
			userJson.put("contacts", contacts);
		}

		JSONArray groups = new JSONArray();
		serverGroups = aUser.getGroupIds();

		if (!serverGroups.isEmpty()) {
			for (String gro : serverGroups) {
				groups.put(gro);
			}
		}

		if (groups.length() > 0) {
			userJson.put("favorite_groups", groups);
		}

		JSONObject responseJson = ConnectionHandler.postJsonObject("http://api.salonnet.example/spika/wwwroot/api/updateUser",
				userJson, aUser.getId(), aUser.getToken());
		boolean result = CouchDBHelper.updateUser(responseJson, serverContacts, serverGroups);
		return result;
	}
	
	public static void updateUserAsync(User aUser, ResultListener<Boolean> aResultListener, Context aContext, boolean aToggle){
		
		final UpdateUser updateUser = new UpdateUser(aUser);
		VsnsAsyncTask<Boolean> task = new VsnsAsyncTask<Boolean>(updateUser, aResultListener, aContext, aToggle);
		task.execute();						
	}

	/**
	 * Builds a query string from whichever filters are set, then returns the parsed user list. The
	 * name is URL-encoded and written back into userSearch, so passing the same object again
	 * encodes it a second time. For name "a b", fromAge "20" and gender "male" the query is
	 * n=a+b&af=20&g=male.
	 */
	public static List<User> searchUsers(UserSearch userSearch) throws ClientProtocolException, IOException, JSONException, SpikaException {
		String params = "";
		if (userSearch.getName() != null) {
			try {
				userSearch.setName(URLEncoder.encode(userSearch.getName(), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return null;
			}
			params = "n="+userSearch.getName();
		}
		// When no name was given, params starts empty, so the first appended filter begins with
		// "&", for example "&af=20".
		if (userSearch.getFromAge() != null && !"".equals(userSearch.getFromAge())) {
			params += "&af=" + userSearch.getFromAge();
		}
		if (userSearch.getToAge() != null && !"".equals(userSearch.getToAge())) {
			params += "&at=" + userSearch.getToAge();
		}
		// Any gender other than exactly "female" or "male" is left out of the query.
		if (userSearch.getGender() != null
				&& (userSearch.getGender().equals("female") || userSearch.getGender().equals("male"))) {
			params += "&g=" + userSearch.getGender();
		}
		if (userSearch.getOnlineStatus() != null && !userSearch.getOnlineStatus().equals("")){
			params += "&status=" + userSearch.getOnlineStatus();
		}
		// Logs the full query URL at error level on every search.
		MLog.e("Search", "http://api.salonnet.example/spika/wwwroot/api/searchUsers?" + params);
		JSONArray json = ConnectionHandler.getJsonArray("http://api.salonnet.example/spika/wwwroot/api/searchUsers?" + params, UsersManager.getLoginUser().getId(), UsersManager.getLoginUser().getToken());
		List<User> results = CouchDBHelper.parseSearchUsersResult(json);	
		return results;
	}
	
	public static void searchUsersAsync(UserSearch aUserSearch, ResultListener<List<User>> aResultListener, Context aContext, boolean aToggle){
		
		final SearchUsers searchUsers = new SearchUsers(aUserSearch);
		VsnsAsyncTask<List<User>> task = new VsnsAsyncTask<List<User>>(searchUsers, aResultListener, aContext, aToggle);
		task.execute();						
	}

	/**
	 * As in findUserByName, an encoding failure is only printed and the raw name is used.
	 * parseSingleGroupObjectWithoutRowParam reads a single group from the reply.
	 */
	public static Group getGroupByName(String groupname)
			throws ClientProtocolException, IOException, JSONException, SpikaException {

		try {
			groupname = URLEncoder.encode(groupname, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();

		}
		String URL = "http://api.salonnet.example/spika/wwwroot/api/findGroup/name/" + groupname;
		JSONObject obj = ConnectionHandler.getJsonObject(URL	, UsersManager
				.getLoginUser().getId());
		Group result = CouchDBHelper.parseSingleGroupObjectWithoutRowParam(obj);
		return result;
	}

	private static class GetGroupByName implements Command<Group> {

		String groupname;

		public GetGroupByName(String groupname) {
			super();
			this.groupname = groupname;
		}

		@Override
		public Group execute() throws JSONException, IOException, SpikaException {
			return getGroupByName(groupname);
		}

	}

	public static void getGroupByNameAsync(String groupname, ResultListener<Group> aResultListener, Context aContext, boolean aToggle){
		
		final GetGroupByName getGroupByName = new GetGroupByName(groupname);
		VsnsAsyncTask<Group> task = new VsnsAsyncTask<Group>(getGroupByName, aResultListener, aContext, aToggle);
		task.execute();						
	}
	
	/**
	 * The name is encoded and written back into groupSearch, like searchUsers does. With a null
	 * name the path ends with "name/" and nothing after it.
	 */
	public static List<Group> searchGroups(GroupSearch groupSearch)
			throws ClientProtocolException, IOException, JSONException, SpikaException {
		String params = "";
		if (groupSearch.getName() != null) {
			try {
				groupSearch.setName(URLEncoder.encode(groupSearch.getName(), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return null;
			}
			params = groupSearch.getName();
		}

		JSONArray json = ConnectionHandler.getJsonArray("http://api.salonnet.example/spika/wwwroot/api/searchGroups/name/" + params,
				UsersManager.getLoginUser().getId(), UsersManager.getLoginUser()
						.getToken());
		List<Group> results = CouchDBHelper.parseSearchGroupsResult(json);
		return results;
	}

	public static void searchGroupsAsync(GroupSearch aGroupSearch, ResultListener<List<Group>> aResultListener, Context aContext, boolean aToggle){
		
		final SearchGroups searchGroups = new SearchGroups(aGroupSearch);
		VsnsAsyncTask<List<Group>> task = new VsnsAsyncTask<List<Group>>(searchGroups, aResultListener, aContext, aToggle);
		task.execute();						
	}
	
	/**
	 * Looks up only the avatar file id for a user. findAvatarIdAndDisplay uses it to feed the
	 * image loader.
	 */
	public static String findAvatarFileId(String userId) throws ClientProtocolException, IOException, JSONException, SpikaException {
		String avatarFileId = null;
		try {
			userId = URLEncoder.encode(userId, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return null;
		}
		JSONObject obj = ConnectionHandler.getJsonObject("http://api.salonnet.example/spika/wwwroot/api/GetAvatarFileId/" + userId,
				UsersManager.getLoginUser().getId());
		avatarFileId = CouchDBHelper.findAvatarFileId(obj);
		return avatarFileId;
	}

	private static class FindAvatarFileId implements Command<String> {
		String userId;

		public FindAvatarFileId(String userId) {
			super();
			this.userId = userId;
		}

		@Override
		public String execute() throws JSONException, IOException, SpikaException {
			return findAvatarFileId(userId);
		}

	}

	public static void findAvatarByIdAsync(final String userId, ResultListener<String> aResultListener, Context aContext, boolean aToggle){
		
		final FindAvatarFileId findAvatarFileId = new FindAvatarFileId(userId);
		VsnsAsyncTask<String> task = new VsnsAsyncTask<String>(findAvatarFileId, aResultListener, aContext, aToggle);
		task.execute();						
	}

	/**
	 * On success it passes the returned file id to Utils.displayImage with the "_small" suffix and
	 * the stub resource. On failure it does nothing, so the ImageView keeps whatever it showed
	 * before.
	 */
	private static class FindAvatarResultListener implements ResultListener<String> {
		
		ImageView view;
		int stubId;
		
		public FindAvatarResultListener(ImageView view, int stubId) {
			super();
			this.view = view;
			this.stubId = stubId;
		}

		@Override
		public void onResultsSucceded(String result) {
			Utils.displayImage(result, view, "_small", stubId, false);
		}

		@Override
		public void onResultsFail() {}
	}
	
	/**
	 * Starts the lookup with the toggle set to false. The ImageView is updated later from the
	 * listener, not when this method returns.
	 */
	public static void findAvatarIdAndDisplay(String userId,
			int stubId, ImageView view, Context aContext) {
		FindAvatarResultListener resultListener = new FindAvatarResultListener(
				view, stubId);
		findAvatarByIdAsync(userId, resultListener, aContext, false);
	}

	/**
	 * Falls back to the default user icon as the stub image.
	 */
	public static void findAvatarIdAndDisplay(String userId,
			ImageView view, Context aContext) {
		findAvatarIdAndDisplay(userId, R.drawable.icon_user_default, view, aContext);
	}

	/**
	 * Makes one request for the user and then one per contact, strictly in sequence. A user with
	 * three contacts costs four requests. Any failing lookup throws and discards the contacts
	 * collected so far.
	 */
	public static List<User> findUserContacts(String id) throws JSONException,
			IOException, SpikaException {
		List<User> contacts = new ArrayList<User>();
		User user = findUserById(id);
		List<String> contactIds = user.getContactIds();
		for (String userId : contactIds) {
			contacts.add(findUserById(userId));
		}
		return contacts;
	}

	public static class FindUserContacts implements Command<List<User>> {
		String id;

		public FindUserContacts(String id) {
			super();
			this.id = id;
		}

		@Override
		public List<User> execute() throws JSONException, IOException, SpikaException {
			return findUserContacts(id);
		}

	}

	public static void findUserContactsAsync(final String id, ResultListener<List<User>> aResultListener, Context aContext, boolean aToggle){
		
		final FindUserContacts findUserContacts = new FindUserContacts(id);
		VsnsAsyncTask<List<User>> task = new VsnsAsyncTask<List<User>>(findUserContacts, aResultListener, aContext, aToggle);
		task.execute();						
	}

	/**
	 * Reports true whenever addUser returns without throwing. Failures reach the listener only as
	 * exceptions.
	 */
	private static class AddUserContact implements Command<Boolean> {
		String userId;

		public AddUserContact(String userId) {
			super();
			this.userId = userId;
		}

		@Override
		public Boolean execute() throws JSONException, IOException, SpikaException {
			addUser(userId);
			return true;
		}
	}
	
	public static void addUserContactAsync(final String userId, ResultListener<Boolean> aResultListener, Context aContext, boolean aToggle){
		
		final AddUserContact addUserContact = new AddUserContact(userId);
		VsnsAsyncTask<Boolean> task = new VsnsAsyncTask<Boolean>(addUserContact, aResultListener, aContext, aToggle);
		task.execute();						
	}

	/**
	 * The reply to addContact is parsed as a user and replaces the login user in UsersManager. The
	 * server's updated contact list thereby becomes the local one.
	 */
	private static void addUser(String id) throws JSONException,
			ClientProtocolException, IllegalStateException, IOException, SpikaException {
		User loginUser = UsersManager.getLoginUser();
		JSONObject jsonRequest = new JSONObject();
		jsonRequest.put("_id", loginUser.getId());
		jsonRequest.put("user_id", id);
		JSONObject jsonResponse = ConnectionHandler.postJsonObject(
				"http://api.salonnet.example/spika/wwwroot/api/addContact", jsonRequest, loginUser.getId(),
				loginUser.getToken());
		loginUser = CouchDBHelper.parseSingleUserObjectWithoutRowParam(jsonResponse);
		UsersManager.setLoginUser(loginUser);
	}

	private static class RemoveUserContact implements Command<Boolean> {
		String userId;

		public RemoveUserContact(String userId) {
			this.userId = userId;
		}

		@Override
		public Boolean execute() throws JSONException, IOException, SpikaException {
			removeContact(userId);
			return true;
		}
	}
	
	public static void removeUserContactAsync(final String userId, ResultListener<Boolean> aResultListener, Context aContext, boolean aToggle){
		
		final RemoveUserContact removeUserContact = new RemoveUserContact(userId);
		VsnsAsyncTask<Boolean> task = new VsnsAsyncTask<Boolean>(removeUserContact, aResultListener, aContext, aToggle);
		task.execute();						
	}

	/**
	 * Mirrors addUser against the removeContact endpoint, again replacing the login user with the
	 * one parsed from the reply.
	 */
	private static void removeContact(String id) throws JSONException,
			ClientProtocolException, IllegalStateException, IOException, SpikaException {
		User loginUser = UsersManager.getLoginUser();
		JSONObject jsonRequest = new JSONObject();
		jsonRequest.put("_id", loginUser.getId());
		jsonRequest.put("user_id", id);
		JSONObject jsonResponse = ConnectionHandler.postJsonObject(
				"http://api.salonnet.example/spika/wwwroot/api/removeContact", jsonRequest, loginUser.getId(),
				loginUser.getToken());

		loginUser = CouchDBHelper.parseSingleUserObjectWithoutRowParam(jsonResponse);
		UsersManager.setLoginUser(loginUser);
	}

	/**
	 * Uses the name lookup endpoint with an empty name. Unlike getGroupByName, the reply is parsed
	 * as a list of groups.
	 */
	public static List<Group> findAllGroups() throws ClientProtocolException, IOException, JSONException, SpikaException {
		JSONObject json = ConnectionHandler.getJsonObject("http://api.salonnet.example/spika/wwwroot/api/findGroup/name/",
				UsersManager.getLoginUser().getId());
		List<Group> result = CouchDBHelper.parseMultiGroupObjects(json);
		return result;
	}

	private static class FindAllGroups implements Command<List<Group>> {
		public List<Group> execute() throws JSONException, IOException, SpikaException {
			return findAllGroups();
		}
	}
	
	public static void findAllGroupsAsync(ResultListener<List<Group>> aResultListener, Context aContext, boolean aToggle){
		
		final FindAllGroups findAllGroups = new FindAllGroups();
		VsnsAsyncTask<List<Group>> task = new VsnsAsyncTask<List<Group>>(findAllGroups, aResultListener, aContext, aToggle);
		task.execute();						
	}

	/**
	 * The id is encoded before use. An encoding failure returns null instead of sending the
	 * request.
	 */
	public static Group findGroupById(String id) throws ClientProtocolException,
			IOException, JSONException, SpikaException {
		Group result = null;
		try {
			id = URLEncoder.encode(id, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return result;
		}
		JSONObject json = ConnectionHandler.getJsonObject("http://api.salonnet.example/spika/wwwroot/api/findGroup/id/" + id,
				UsersManager.getLoginUser().getId());
		result = CouchDBHelper.parseSingleGroupObjectWithoutRowParam(json);
		return result;
	}

	public static class FindGroupById implements Command<Group> {
		String id;

		public FindGroupById(String id) {
			super();
			this.id = id;
		}

		@Override
		public Group execute() throws JSONException, IOException, SpikaException {
			return findGroupById(id);
		}

	}

	public static void findGroupByIdAsync(final String id, ResultListener<Group> aResultListener, Context aContext, boolean aToggle){
		
		final FindGroupById findGroupById = new FindGroupById(id);
		VsnsAsyncTask<Group> task = new VsnsAsyncTask<Group>(findGroupById, aResultListener, aContext, aToggle);
		task.execute();						
	}

	/**
	 * Shares the endpoint with getGroupByName but parses the reply as several groups. An encoding
	 * failure returns null.
	 */
	public static List<Group> findGroupsByName(String name) throws ClientProtocolException, IOException, JSONException, SpikaException {
		List<Group> result = null;
		try {
			name = URLEncoder.encode(name, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return result;
		}
		String url = "http://api.salonnet.example/spika/wwwroot/api/findGroup/name/" + name;
		JSONObject json = ConnectionHandler.getJsonObject(url, UsersManager
				.getLoginUser().getId());
		result = CouchDBHelper.parseMultiGroupObjects(json);
		return result;
	}

	public static class FindGroupsByName implements Command<List<Group>> {
		String name;

		public FindGroupsByName(String name) {
			super();
			this.name = name;
		}

		@Override
		public List<Group> execute() throws JSONException, IOException, SpikaException {
			return findGroupsByName(name);
		}
	}
	
	public static void findGroupsByNameAsync(String aGroupName, ResultListener<List<Group>> aResultListener, Context aContext, boolean aToggle){
		
		final FindGroupsByName findGroupsByName = new FindGroupsByName(aGroupName);
		VsnsAsyncTask<List<Group>> task = new VsnsAsyncTask<List<Group>>(findGroupsByName, aResultListener, aContext, aToggle);
		task.execute();						
	}

	/**
	 * Makes one request for the user and one per favorite group id, in sequence. Groups are added
	 * in the same order as the user's id list.
	 */
	public static List<Group> findUserFavoriteGroups(String id) throws ClientProtocolException,
			JSONException, IOException, SpikaException {
		List<Group> groups = new ArrayList<Group>();
		User user = findUserById(id);
		List<String> groupIds = user.getGroupIds();
		for (String groupId : groupIds) {
			Group group = findGroupById(groupId);
			groups.add(group);
		}
		return groups;
	}

	private static class FindUserFavoriteGroups implements Command<List<Group>> {
		String id;

		public FindUserFavoriteGroups(String id) {
			super();
			this.id = id;
		}

		@Override
		public List<Group> execute() throws JSONException, IOException, SpikaException {
			return findUserFavoriteGroups(id);
		}
	}
	
	public static void findUserFavoriteGroupsAsync(final String id, ResultListener<List<Group>> aResultListener, Context aContext, boolean aToggle){
		
		final FindUserFavoriteGroups findUserFavoriteGroups = new FindUserFavoriteGroups(id);
		VsnsAsyncTask<List<Group>> task = new VsnsAsyncTask<List<Group>>(findUserFavoriteGroups, aResultListener, aContext, aToggle);
		task.execute();						
	}

	/**
	 * The URL carries no user id. The id travels only as the second argument to getJsonObject.
	 */
	private static ActivitySummary findUserActivitySummary(String id) throws ClientProtocolException, IOException, JSONException, SpikaException {
		String url = "http://api.salonnet.example/spika/wwwroot/api/activitySummary";
		JSONObject obj = ConnectionHandler.getJsonObject(url, id);
		ActivitySummary activitySummary = CouchDBHelper.parseSingleActivitySummaryObject(obj);
		return activitySummary;
	}

	private static class FindUserActivitySummary implements
			Command<ActivitySummary> {

		String id;

		public FindUserActivitySummary(String id) {
			super();
			this.id = id;
		}

		@Override
		public ActivitySummary execute() throws JSONException, IOException, SpikaException {
			return findUserActivitySummary(id);
		}
	}
	
	/**
	 * This public async method shares its name with the private blocking one and is told apart
	 * only by its parameters.
	 */
	public static void findUserActivitySummary(String aUserId, ResultListener<ActivitySummary> aResultListener, Context aContext, boolean aToggle){
		
		final FindUserActivitySummary findUserActivitySummary = new FindUserActivitySummary(aUserId);
		VsnsAsyncTask<ActivitySummary> task = new VsnsAsyncTask<ActivitySummary>(findUserActivitySummary, aResultListener, aContext, aToggle);
		task.execute();						
	}

	/**
	 * The group password is hashed with md5 before sending. type is fixed to "group" and deleted
	 * to false. The login user becomes user_id, so a login user must exist.
	 */
	public static String createGroup(Group group) throws JSONException, IllegalStateException, IOException, SpikaException {
		JSONObject json = new JSONObject();
		json.put("name", group.getName());
		json.put("group_password", FileManager.md5(group.getPassword()));
		json.put("type", "group");
		json.put("user_id", UsersManager.getLoginUser().getId());
		json.put("description", group.getDescription());
		json.put("avatar_file_id", group.getAvatarFileId());
		json.put("avatar_thumb_file_id", group.getAvatarThumbFileId());
		json.put("category_id", group.getCategoryId());
		json.put("category_name", group.getCategoryName());
		json.put("deleted", false);
		JSONObject obj = ConnectionHandler.postJsonObject("http://api.salonnet.example/spika/wwwroot/api/createGroup", json,
				UsersManager.getLoginUser().getId(), UsersManager
						.getLoginUser().getToken());
		String result = CouchDBHelper.createGroup(obj);
		return result;
	}

	private static class CreateGroup implements Command<String> {
		Group group;

		public CreateGroup(Group group) {
			super();
			this.group = group;
		}

		@Override
		public String execute() throws JSONException, IOException, IllegalStateException, SpikaException {
			return createGroup(group);
		}
	}

	public static void createGroupAsync(Group aGroup, ResultListener<String> aResultListener, Context aContext, boolean aToggle){
		
		final CreateGroup createGroup = new CreateGroup(aGroup);
		VsnsAsyncTask<String> task = new VsnsAsyncTask<String>(createGroup, aResultListener, aContext, aToggle);
		task.execute();						
	}

	/**
	 * After subscribing, the reply is parsed as a user and replaces the login user. The local
	 * favorite group list thereby follows the server's.
	 */
	public static void addFavoriteGroup(String groupId) throws ClientProtocolException, JSONException, IOException, SpikaException {
		User user = UsersManager.getLoginUser();
		JSONObject create = new JSONObject();
		create.put("group_id", groupId);
		JSONObject userJson = ConnectionHandler.postJsonObject(
				"http://api.salonnet.example/spika/wwwroot/api/subscribeGroup", create, user.getId(),
				user.getToken());

		user = CouchDBHelper.parseSingleUserObjectWithoutRowParam(userJson);
		UsersManager.setLoginUser(user);
	}

	private static class AddFavoriteGroup implements Command<Boolean> {
		String groupId;

		public AddFavoriteGroup(String groupId) {
			super();
			this.groupId = groupId;
		}

		@Override
		public Boolean execute() throws JSONException, IOException, SpikaException {
			addFavoriteGroup(groupId);
			return true;
		}
	}

	public static void addFavoriteGroupAsync(final String aGroupId, ResultListener<Boolean> aResultListener, Context aContext, boolean aToggle){
		
		final AddFavoriteGroup addFavoriteGroup = new AddFavoriteGroup(aGroupId);
		VsnsAsyncTask<Boolean> task = new VsnsAsyncTask<Boolean>(addFavoriteGroup, aResultListener, aContext, aToggle);
		task.execute();						
	}

	/**
	 * Same flow as addFavoriteGroup against the unsubscribe endpoint. The login user is replaced
	 * by the user parsed from the reply.
	 */
	public static void removeFavoriteGroup(String groupId) throws ClientProtocolException, JSONException, IOException, SpikaException {
		User user = UsersManager.getLoginUser();
		JSONObject create = new JSONObject();
		create.put("group_id", groupId);
		JSONObject userJson = ConnectionHandler.postJsonObject(
				"http://api.salonnet.example/spika/wwwroot/api/unSubscribeGroup", create, user.getId(),
				user.getToken());

		user = CouchDBHelper.parseSingleUserObjectWithoutRowParam(userJson);
		UsersManager.setLoginUser(user);
	}

	private static class RemoveFavoriteGroup implements Command<Boolean> {
		String groupId;

		public RemoveFavoriteGroup(String groupId) {
			super();
			this.groupId = groupId;
		}

		@Override
		public Boolean execute() throws JSONException, IOException, SpikaException {
			removeFavoriteGroup(groupId);
			return true;
		}
	}

	public static void removeFavoriteGroupAsync(String aGroupId, ResultListener<Boolean> aResultListener, Context aContext, boolean aToggle){
		
		final RemoveFavoriteGroup removeFavoriteGroup = new RemoveFavoriteGroup(aGroupId);
		VsnsAsyncTask<Boolean> task = new VsnsAsyncTask<Boolean>(removeFavoriteGroup, aResultListener, aContext, aToggle);
		task.execute();						
	}

	private static boolean deleteGroup(String id, String rev) throws JSONException, ClientProtocolException, IllegalStateException, IOException, SpikaException {
		JSONObject create = new JSONObject();
		// Only the group id goes into the request body.
		create.put("_id", id);
		JSONObject delete = ConnectionHandler.postJsonObject(
				"http://api.salonnet.example/spika/wwwroot/api/deleteGroup", create,
				UsersManager.getLoginUser().getId(), UsersManager
						.getLoginUser().getToken());
		// deleteUserGroup decides the boolean result from the reply.
		boolean result = CouchDBHelper.deleteUserGroup(delete);
		return result;
	}

	private static class DeleteGroup implements Command<Boolean> {
		String id;

		public DeleteGroup(String id) {
			super();
			this.id = id;
		}

		@Override
		public Boolean execute() throws JSONException, IOException, SpikaException {
			return deleteGroup(id, "");
		}
	}

	public static void deleteGroupAsync(String aGroupId, ResultListener<Boolean> aResultListener, Context aContext, boolean aToggle){
		
		final DeleteGroup deleteGroup = new DeleteGroup(aGroupId);
		VsnsAsyncTask<Boolean> task = new VsnsAsyncTask<Boolean>(deleteGroup, aResultListener, aContext, aToggle);
		task.execute();						
	}

	public static List<UserGroup> findUserGroupsByGroupId(String groupId)
			throws ClientProtocolException, IOException, JSONException, SpikaException {
		// Wraps the id in double quotes before encoding, so the key is sent as a quoted string.
		// For id g1 the key becomes "g1" and then %22g1%22 in the query.
		groupId = "\"" + groupId + "\"";
		List<UserGroup> results = null;
		String key = "";
		try {
			key = URLEncoder.encode(groupId, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return results;
		}
		// Built from sUrl rather than a literal, so an instance must have been constructed first
		// or the URL begins with "null".
		JSONObject json = ConnectionHandler.getJsonObject(sUrl
				+ "_design/app/_view/find_users_by_groupid?key=" + key,
				UsersManager.getLoginUser().getId());
		results = CouchDBHelper.parseMultiUserGroupObjects(json);
		return results;
	}

	private static class FindUserGroupsByGroupId implements
			Command<List<UserGroup>> {
		String groupId;

		public FindUserGroupsByGroupId(String groupId) {
			super();
			this.groupId = groupId;
		}

		@Override
		public List<UserGroup> execute() throws JSONException, IOException, SpikaException {
			return findUserGroupsByGroupId(groupId);
		}

	}

	/**
	 * Overloads the blocking method's name. The extra listener, context and toggle parameters
	 * select this async form.
	 */
	public static void findUserGroupsByGroupId(String groupId, ResultListener<List<UserGroup>> aResultListener, Context aContext, boolean aToggle){
		
		final FindUserGroupsByGroupId findUserGroupsByGroupId = new FindUserGroupsByGroupId(groupId);
		VsnsAsyncTask<List<UserGroup>> task = new VsnsAsyncTask<List<UserGroup>>(findUserGroupsByGroupId, aResultListener, aContext, aToggle);
		task.execute();						
	}

	/**
	 * The first call fetches the categories, caches the reply text under groupCategoryCacheKey and
	 * parses it. Later calls parse the cached text with no request. A cached value that fails to
	 * parse is cleared and the method calls itself once, which then takes the fetch path.
	 */
	public static List<GroupCategory> findGroupCategories()
			throws ClientProtocolException, IOException, JSONException, SpikaException {
		String cachedJSON = getFromMemCache(groupCategoryCacheKey);
		List<GroupCategory> cats = null;
		if (cachedJSON == null) {
			JSONObject json = ConnectionHandler.getJsonObject("http://api.salonnet.example/spika/wwwroot/api/findAllGroupCategory", UsersManager
							.getLoginUser().getId());
			// The text is cached before parsing, so a reply that fails to parse stays cached, and
			// the next call then goes down the clearing path.
			saveToMemCache(groupCategoryCacheKey, json.toString());
			cats = CouchDBHelper.parseMultiGroupCategoryObjects(json);
		} else {
			try {
				JSONObject json = new JSONObject(cachedJSON);
				cats = CouchDBHelper.parseMultiGroupCategoryObjects(json);
			} catch (JSONException e) {
				// Storing null makes getFromMemCache report a miss, so the recursive call fetches.
				// A parse failure in that fetch path is not caught and propagates, which keeps the
				// recursion to one level.
				saveToMemCache(groupCategoryCacheKey, null);
				return findGroupCategories();
			}
		}
		return cats;
	}

	private static class FindGroupCategories implements
			Command<List<GroupCategory>> {
		public List<GroupCategory> execute() throws JSONException, IOException, SpikaException {
			return findGroupCategories();
		}
	}
	
	public static void findGroupCategoriesAsync(ResultListener<List<GroupCategory>> aResultListener, Context aContext, boolean aToggle){
		
		final FindGroupCategories findGroupCategories = new FindGroupCategories();
		VsnsAsyncTask<List<GroupCategory>> task = new VsnsAsyncTask<List<GroupCategory>>(findGroupCategories, aResultListener, aContext, aToggle);
		task.execute();						
	}

	/**
	 * The category id is encoded into the path. The reply is parsed as a list of groups, and an
	 * encoding failure returns null.
	 */
	public static List<Group> findGroupByCategoryId(String id) throws ClientProtocolException, IOException, JSONException, SpikaException {
		List<Group> result = null;
		try {
			id = URLEncoder.encode(id, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return result;
		}
		JSONObject json = ConnectionHandler.getJsonObject("http://api.salonnet.example/spika/wwwroot/api/findGroup/categoryId/" + id,
				UsersManager.getLoginUser().getId());
		result = CouchDBHelper.parseMultiGroupObjects(json);
		return result;
	}

	private static class FindGroupByCategoryId implements Command<List<Group>> {
		String id;

		public FindGroupByCategoryId(String id) {
			super();
			this.id = id;
		}

		@Override
		public List<Group> execute() throws JSONException, IOException, SpikaException {
			return findGroupByCategoryId(id);
		}
	}
	
	public static void findGroupByCategoryIdAsync(final String id, ResultListener<List<Group>> aResultListener, Context aContext, boolean aToggle){
		
		final FindGroupByCategoryId findGroupByCategoryId = new FindGroupByCategoryId(id);
		VsnsAsyncTask<List<Group>> task = new VsnsAsyncTask<List<Group>>(findGroupByCategoryId, aResultListener, aContext, aToggle);
		task.execute();						
	}
	
	/** Message Logic**/
	public static Message findMessageById(String id) throws ClientProtocolException, IOException, JSONException, SpikaException {
		// Fetches one message by id, appended to the path as is. CouchDBHelper.findMessage parses
		// the reply.
		JSONObject jsonObj = ConnectionHandler.getJsonObject("http://api.salonnet.example/spika/wwwroot/api/findMessageById/" + id, UsersManager.getLoginUser().getId());
		return CouchDBHelper.findMessage(jsonObj);
	}
	
	private static class FindMessageById implements Command<Message>{
		String id;
		
		public FindMessageById(String id) {
			super();
			this.id = id;
		}
		
		@Override
		public Message execute() throws JSONException, IOException, SpikaException {
			return CouchDB.findMessageById(id);
		}
	}
	
	public static void findMessageByIdAsync(String aMessageId, ResultListener<Message> aResultListener, Context aContext, boolean aToggle){
		
		final FindMessageById findMessageById = new FindMessageById(aMessageId);
		VsnsAsyncTask<Message> task = new VsnsAsyncTask<Message>(findMessageById, aResultListener, aContext, aToggle);
		task.execute();						
	}
	
	/**
	 * Builds a direct-message body with to_user fields instead of to_group fields. Optional fields
	 * follow the same rule as sendMessage, so their getters must not return null. Success means
	 * only that the reply was non-null.
	 */
	public static boolean sendMessageToUser (Message message) throws ClientProtocolException, IllegalStateException, IOException, JSONException, SpikaException {

		boolean isSuccess = true;
		
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("message_type", message.getMessageType());
		jsonObj.put("modified", message.getModified());
		jsonObj.put("type", message.getType());
		jsonObj.put("from_user_name", message.getFromUserName());
		jsonObj.put("from_user_id", message.getFromUserId());
		jsonObj.put("valid", message.isValid());
		jsonObj.put("message_target_type", message.getMessageTargetType());
		jsonObj.put("created", message.getCreated());
		jsonObj.put("to_user_name", message.getToUserName());
		jsonObj.put("to_user_id", message.getToUserId());
		jsonObj.put("body", message.getBody());
		if(!message.getLatitude().equals(""))
			jsonObj.put("latitude", message.getLatitude());
		if(!message.getLongitude().equals(""))
			jsonObj.put("longitude", message.getLongitude());
		if(!message.getAttachments().equals(""))
			jsonObj.put("_attachments", new JSONObject(message.getAttachments()));
		if(!message.getVideoFileId().equals(""))
			jsonObj.put("video_file_id", message.getVideoFileId());
		if(!message.getVoiceFileId().equals(""))
			jsonObj.put("voice_file_id", message.getVoiceFileId());
		if(!message.getImageFileId().equals(""))
			jsonObj.put("picture_file_id", message.getImageFileId());
		if(!message.getImageThumbFileId().equals(""))
			jsonObj.put("picture_thumb_file_id", message.getImageThumbFileId());
		if(!message.getEmoticonImageUrl().equals(""))
			jsonObj.put("emoticon_image_url", message.getEmoticonImageUrl());

		JSONObject responseJsonObj = ConnectionHandler.postJsonObject("http://api.salonnet.example/spika/wwwroot/api/sendMessageToUser", jsonObj, UsersManager.getLoginUser().getId(), UsersManager.getLoginUser().getToken());
		if(responseJsonObj == null)
			isSuccess = false;
		
		return isSuccess;
	}
	
	public static void sendMessageToUserAsync(Message message, boolean isPut, ResultListener<Boolean> aResultListener, Context aContext, boolean aToggle){
		
		final SendMessageToUser sendMessageToUser = new SendMessageToUser(message);
		VsnsAsyncTask<Boolean> task = new VsnsAsyncTask<Boolean>(sendMessageToUser, aResultListener, aContext, aToggle);
		task.execute();						
	}
	
	/**
	 * Identical to sendMessageToUser except that it sends to_group_id and to_group_name and posts
	 * to the group endpoint.
	 */
	public static boolean sendMessageToGroup (Message message) throws ClientProtocolException, IllegalStateException, IOException, JSONException, SpikaException {

		boolean isSuccess = true;
		
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("message_type", message.getMessageType());
		jsonObj.put("modified", message.getModified());
		jsonObj.put("type", message.getType());
		jsonObj.put("from_user_name", message.getFromUserName());
		jsonObj.put("from_user_id", message.getFromUserId());
		jsonObj.put("valid", message.isValid());
		jsonObj.put("to_group_id", message.getToGroupId());
		jsonObj.put("to_group_name", message.getToGroupName());
		jsonObj.put("message_target_type", message.getMessageTargetType());
		jsonObj.put("created", message.getCreated());
		jsonObj.put("body", message.getBody());
		if(!message.getLatitude().equals(""))
			jsonObj.put("latitude", message.getLatitude());
		if(!message.getLongitude().equals(""))
			jsonObj.put("longitude", message.getLongitude());
		if(!message.getAttachments().equals(""))
			jsonObj.put("_attachments", new JSONObject(message.getAttachments()));
		if(!message.getVideoFileId().equals(""))
			jsonObj.put("video_file_id", message.getVideoFileId());
		if(!message.getVoiceFileId().equals(""))
			jsonObj.put("voice_file_id", message.getVoiceFileId());
		if(!message.getImageFileId().equals(""))
			jsonObj.put("picture_file_id", message.getImageFileId());
		if(!message.getImageThumbFileId().equals(""))
			jsonObj.put("picture_thumb_file_id", message.getImageThumbFileId());
		if(!message.getEmoticonImageUrl().equals(""))
			jsonObj.put("emoticon_image_url", message.getEmoticonImageUrl());

		JSONObject responseJsonObj = ConnectionHandler.postJsonObject("http://api.salonnet.example/spika/wwwroot/api/sendMessageToGroup", jsonObj, UsersManager.getLoginUser().getId(), UsersManager.getLoginUser().getToken());
		if(responseJsonObj == null)
			isSuccess = false;
		
		return isSuccess;
	}
	
	public static void sendMessageToGroupAsync(Message message, boolean isPut, ResultListener<Boolean> aResultListener, Context aContext, boolean aToggle){
		
		final SendMessageToGroup sendMessageToGroup = new SendMessageToGroup(message);
		VsnsAsyncTask<Boolean> task = new VsnsAsyncTask<Boolean>(sendMessageToGroup, aResultListener, aContext, aToggle);
		task.execute();						
	}
	
	/**
	 * The string reply from postJsonObjectForString is discarded. Success is known only from the
	 * absence of an exception.
	 */
	private static void deleteMessage(String messageId, String deleteType) throws JSONException, ClientProtocolException, IllegalStateException, IOException, SpikaException {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("message_id", messageId);
		jsonObj.put("delete_type", deleteType);
		ConnectionHandler.postJsonObjectForString("http://api.salonnet.example/spika/wwwroot/api/setDelete", jsonObj, UsersManager.getLoginUser().getId(), UsersManager.getLoginUser().getToken());
	}
	
	/**
	 * The Void result is always null. A listener learns of success only from being called back.
	 */
	private static class DeleteMessage implements Command<Void> {
		String messageId, deleteType;
		
		public DeleteMessage(String messageId, String deleteType) {
			super();
			this.messageId = messageId;
			this.deleteType = deleteType;
		}
		
		@Override
		public Void execute() throws JSONException, IOException, SpikaException {
			deleteMessage(messageId, deleteType);
			return null;
		}
	}
	
	public static void deleteMessageAsync(String aMessageId, String aDeleteType, ResultListener<Void> aResultListener, Context aContext, boolean aToggle){
		
		final DeleteMessage deleteMessage = new DeleteMessage(aMessageId, aDeleteType);
		VsnsAsyncTask<Void> task = new VsnsAsyncTask<Void>(deleteMessage, aResultListener, aContext, aToggle);
		task.execute();						
	}
	
	
	// Server Auth URL
	public static String getAuthUrl() {
		return sAuthUrl;
	}

	/**
	 * The parameter shadows the static field of the same name, which is why the assignment
	 * qualifies the field with the class name.
	 */
	public static void setAuthUrl(String sAuthUrl) {
		CouchDB.sAuthUrl = sAuthUrl;
	}

	/**
	 * Each nested Command from here on keeps its constructor arguments in fields, and its execute
	 * forwards them to the matching static blocking method. Commands without fields read
	 * UsersManager and ChatRoomManager when execute runs, not when they are created.
	 */
	private static class Login implements Command<User> {

		private JSONObject json;

		public Login(JSONObject json) {
			this.json = json;
		}

		@Override
		public User execute() throws JSONException, IOException, SpikaException {
			return login(json);
		}

	}

	private static class CreateUser implements Command<String> {

		private User user;

		public CreateUser(User user) {
			this.user = user;
		}

		@Override
		public String execute() throws JSONException, IOException, SpikaException {
			return createUser(user);
		}

	}
	
	private static class FindPassword implements Command<String> {

		private String anEmailOrPhoneNumber;

		public FindPassword(String anEmailOrPhoneNumber) {
			this.anEmailOrPhoneNumber = anEmailOrPhoneNumber;
		}

		@Override
		public String execute() throws JSONException, IOException, SpikaException {
			return findPassword(anEmailOrPhoneNumber);
		}

	}

	/**
	 * Captures nothing, so the push tokens sent are those of whichever user is logged in when
	 * execute runs.
	 */
	private static class UpdateToken implements Command<Boolean> {
		
		@Override
		public Boolean execute() throws JSONException, IOException, SpikaException {
			return updateToken();
		}

	}
	
	private static class CreateEmail implements Command<String> {
		
		private String email;
		
		public CreateEmail(String aEmail){
			this.email = aEmail;
		}
		
		@Override
		public String execute() throws JSONException, IOException, SpikaException {
			return createEmail(email);
		}

	}
	
	private static class ChangePassword implements Command<String> {
		
		private String phoneNumber;
		private String password;
		
		public ChangePassword(String aPhoneNumber, String aNewPassword){
			this.phoneNumber = aPhoneNumber;
			this.password = aNewPassword;
		}
		
		@Override
		public String execute() throws JSONException, IOException, SpikaException {
			return changePassword(phoneNumber,password);
		}

	}
	
	private static class UpdatePassword implements Command<String> {
		
		private String newPassword;
		
		public UpdatePassword(String aNewPassword){
			this.newPassword = aNewPassword;
		}
		
		@Override
		public String execute() throws JSONException, IOException, SpikaException {
			return updatePassword(newPassword);
		}

	}
	
	private static class Certify implements Command<String> {
		
		private String phoneNumber;
		private String type;
		
		public Certify(String aPhoneNumber, String aType){
			this.phoneNumber = aPhoneNumber;
			this.type = aType;
		}
		
		@Override
		public String execute() throws JSONException, IOException, SpikaException {
			return certify(phoneNumber,type);
		}

	}
	
	private static class InviteUser implements Command<String> {
		
		private String message;
		private String key;
		
		public InviteUser(String aMessage, String aKey){
			this.message = aMessage;
			this.key = aKey;
		}
		
		@Override
		public String execute() throws JSONException, IOException, SpikaException {
			return inviteUser(message, key);
		}

	}
	
	private static class CheckInvite implements Command<JSONObject> {
		
		private String key;
		
		public CheckInvite(String aKey){
			this.key = aKey;
		}
		
		@Override
		public JSONObject execute() throws JSONException, IOException, SpikaException {
			return checkInvite(key);
		}

	}
	
	private static class AcceptInvite implements Command<String> {
		
		private String phoneNumber;
		private String key;
		
		public AcceptInvite(String aPhoneNumber, String aKey){
			this.phoneNumber = aPhoneNumber;
			this.key = aKey;
		}
		
		@Override
		public String execute() throws JSONException, IOException, SpikaException {
			return acceptInvite(phoneNumber,key);
		}

	}
	
	private static class CreateChatRoom implements Command<HashMap<String,String>> {
		
		ChatRoomInfo info;
		
		public CreateChatRoom(ChatRoomInfo info) {
			super();
			this.info = info;
		}
		
		@Override
		public HashMap<String, String> execute() throws JSONException, IOException, SpikaException {
			return createChatRoom(info);
		}
	}
	
	private static class AddChatMember implements Command<HashMap<String,Object>> {
		
		ChatRoomInfo info;
		
		public AddChatMember(ChatRoomInfo info) {
			super();
			this.info = info;
		}
		
		@Override
		public HashMap<String, Object> execute() throws JSONException, IOException, SpikaException {
			return addChatMember(info);
		}
	}
	
	private static class UpdateProfile implements Command<String> {
		
		private User user;
		
		public UpdateProfile(User user) {
			super();
			this.user = user;
		}
		
		@Override
		public String execute() throws JSONException, IOException, SpikaException {
			return updateProfile(user);
		}
	}
	
	private static class RemoveEmail implements Command<String> {
		
		public RemoveEmail() {}
		
		@Override
		public String execute() throws JSONException, IOException, SpikaException {
			return removeEmail();
		}
	}
	
	private static class CheckEmailCertified implements Command<Integer> {
		
		public CheckEmailCertified() {}
		
		@Override
		public Integer execute() throws JSONException, IOException, SpikaException {
			return checkEmailCertified();
		}
	}
	
	private static class CertifyEmail implements Command<String> {
		
		private String email;
		private int type;
		
		public CertifyEmail(String aEmail, int aType) {
			this.email = aEmail;
			this.type = aType;
		}
		
		@Override
		public String execute() throws JSONException, IOException, SpikaException {
			return certifyEmail(email, type);
		}
	}
	
	private static class UpdatePushSettings implements Command<String> {
		
		int[] settings;
		
		public UpdatePushSettings(int[] aPushSettings) {
			super();
			this.settings = aPushSettings;
		}
		
		@Override
		public String execute() throws JSONException, IOException, SpikaException {
			return updatePushSettings(settings);
		}
	}
	
	private static class UpdateSoundSettings implements Command<String> {
		
		int type;
		
		public UpdateSoundSettings(int aSoundType) {
			super();
			this.type = aSoundType;
		}
		
		@Override
		public String execute() throws JSONException, IOException, SpikaException {
			return updateSoundSettings(type);
		}
	}
	
	private static class GetAdmin implements Command<User> {

		public GetAdmin() {}

		@Override
		public User execute() throws JSONException, IOException, SpikaException {
			return getAdmin();
		}
	}
	
	/**
	 * The only Command whose constructor does real work. It rotates the image on the constructing
	 * thread, and the rotated file's path is what both uploads use.
	 */
	private static class UploadFile implements Command<ArrayList<String>> {

		String filePath;

		public UploadFile(String aFilePath) {
			filePath = BitmapManager.getRotatedBitmap(aFilePath);
		}

		@Override
		public ArrayList<String> execute() throws JSONException, IOException, SpikaException {

			// Upload original image
			String imageFileId = uploadFile(filePath);
			
			// Generate thumbnail and upload image
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// A sample size of 2 decodes at half the width and half the height. A 4000 by 3000
			// image therefore arrives as 2000 by 1500 before scaleBitmap reduces it toward 240 by
			// 240.
			opts.inSampleSize = 2;
			Bitmap bitmapOriginal = BitmapFactory.decodeFile(filePath, opts);
			Bitmap bitmap = Utils.scaleBitmap(bitmapOriginal, 240, 240);
			// The thumbnail path is fixed, so each upload overwrites the thumbnail file left by
			// the previous one.
			String fullPath = FileManager._cacheDir.getAbsolutePath() + File.separatorChar + "temp.png";
			Utils.saveBitmapToJpgFile(bitmap, fullPath);
			// The thumbnail is uploaded after the original, so a failure here loses the original's
			// id, even though the original has already been sent.
			String imageThumbFileId = uploadFile(fullPath);
			
			ArrayList<String> newFileIdList = new ArrayList<String>();
			// The order is fixed: index 0 holds the original image's id and index 1 the
			// thumbnail's. Listeners read the ids by these positions.
			newFileIdList.add(imageFileId);
			newFileIdList.add(imageThumbFileId);

			// Both bitmaps are released only after the thumbnail file has been written and
			// uploaded. After this point neither bitmap is used again.
			bitmapOriginal.recycle();
			bitmap.recycle();

			return newFileIdList;
		}
	}
	
	private static class DownloadFile implements Command<File> {

		String fileId;
		File file;

		public DownloadFile(String aFileId, File aFile) {
			fileId = aFileId;
			file = aFile;
		}

		@Override
		public File execute() throws JSONException, IOException, SpikaException {
			return downloadFile(fileId, file);
		}
	}
	
	private static class UpdateUser implements Command<Boolean> {

		User user;

		public UpdateUser(User aUser) {
			user = aUser;
		}

		@Override
		public Boolean execute() throws JSONException, IOException,
				IllegalStateException, SpikaException {
			return updateUser(user);
		}
	}
	
	private static class SearchUsers implements Command<List<User>> {

		UserSearch userSearch;

		public SearchUsers(UserSearch aUserSearch) {
			userSearch = aUserSearch;
		}

		@Override
		public List<User> execute() throws JSONException, IOException,
				IllegalStateException, SpikaException {
			return searchUsers(userSearch);
		}
	}
	
	private static class SearchGroups implements Command<List<Group>> {

		GroupSearch groupSearch;

		public SearchGroups(GroupSearch aGroupSearch) {
			groupSearch = aGroupSearch;
		}

		@Override
		public List<Group> execute() throws JSONException, IOException,
				IllegalStateException, SpikaException {
			return searchGroups(groupSearch);
		}
	}
	
	public static class GetMessages implements Command<List<Message>> {

		String groupId;

		public GetMessages(String groupId) {
			this.groupId = groupId;
		}

		@Override
		public List<Message> execute() throws JSONException, IOException,
				IllegalStateException, SpikaException {
			return getAllMessage(groupId);
		}
	}
	
	private static class PostFeed implements Command<String> {
		
		private String text;
		private String images;
		
		public PostFeed(String aText, String aImages) {
			super();
			this.text = aText;
			this.images = aImages;
		}
		
		@Override
		public String execute() throws JSONException, IOException, SpikaException {
			return postFeed(text, images);
		}
	}
	private static class ReportFeed implements Command<String> {
		
		private String postId;
		private String reason;
		
		public ReportFeed(String aPostId, String aReason) {
			super();
			this.postId = aPostId;
			this.reason = aReason;
		}
		
		@Override
		public String execute() throws JSONException, IOException, SpikaException {
			return reportFeed(postId, reason);
		}
	}
	
	private static class UpdateChatGroupName implements Command<String> {
		
		private String chatGroupName;
		
		public UpdateChatGroupName(String  aChatGroupName) {
			super();
			this.chatGroupName = aChatGroupName;
		}
		
		@Override
		public String execute() throws JSONException, IOException, SpikaException {
			return updateChatGroupName(chatGroupName);
		}
	}
	
	private static class GetMembers implements Command<List<User>> {
		
		public GetMembers() {}
		
		@Override
		public List<User> execute() throws JSONException, IOException, SpikaException {
			return getMembers();
		}
	}
	
	private static class GetChatRooms implements Command<List<ChatRoom>> {
		
		public GetChatRooms() {}
		
		@Override
		public List<ChatRoom> execute() throws JSONException, IOException, SpikaException {
			return getChatRooms();
		}
	}
	
	private static class GetNewChat implements Command<List<ChatRoom>> {
		
		public GetNewChat() {}
		
		@Override
		public List<ChatRoom> execute() throws JSONException, IOException, SpikaException {
			return getNewChat();
		}
	}
	
	private static class SearchMembers implements Command<List<User>> {
		
		private String keyword;
		
		public SearchMembers(String aKeyword) {
			super();
			this.keyword = aKeyword;
		}
		
		@Override
		public List<User> execute() throws JSONException, IOException, SpikaException {
			return searchMembers(keyword);
		}
	}
	
	/**
	 * The mode is fixed at construction. The room id used by the room-based variants is read from
	 * ChatRoomManager only when execute runs.
	 */
	private static class GetChatMembers implements Command<List<User>> {
		
		int mMode;
		
		public GetChatMembers(int aMode) {
			super();
			this.mMode = aMode;
		}
		
		@Override
		public List<User> execute() throws JSONException, IOException, SpikaException {
			// 1: members of the current room, 2: users not in the current room, otherwise all users
			if(mMode == Const.GET_JOINED_MEMBERS)
				return getChatJoinedMembers();
			else if(mMode == Const.GET_BESIDES_MEMBERS)
				return getChatBesidesMembers();
			else 
				return getChatAllMembers();
		}
	}
	
	private static class GetLikeMembers implements Command<List<User>> {
		
		private String postId;
		
		public GetLikeMembers(String aPostId) {
			super();
			this.postId = aPostId;
		}
		
		@Override
		public List<User> execute() throws JSONException, IOException, SpikaException {
			// This call refers to the static method GetLikeMembers, not to this class, because the
			// name is used in a method call.
			return GetLikeMembers(postId);
		}
	}
	
	private static class GetUserInfoById implements Command<User> {
		
		private String id;
		
		public GetUserInfoById(String aId) {
			super();
			this.id = aId;
		}
		
		@Override
		public User execute() throws JSONException, IOException, SpikaException {
			return getUserInfoById(id);
		}
	}

	private static class ExitChat implements Command<Boolean> {
		
		public ExitChat() {}
		
		@Override
		public Boolean execute() throws JSONException, IOException, SpikaException {
			return exitChat();
		}
	}
	
	private static class GetAllImage implements Command<JSONObject> {
		
		private String imageId;
		
		public GetAllImage(String aImageId) {
			super();
			this.imageId = aImageId;
		}
		
		@Override
		public JSONObject execute() throws JSONException, IOException, SpikaException {
			return getAllImage(imageId);
		}
	}

	private static class UpdateGroupPush implements Command<Boolean> {
		
		int onOff;
		
		public UpdateGroupPush(int aPushNotification) {
			super();
			this.onOff = aPushNotification;
		}
		
		@Override
		public Boolean execute() throws JSONException, IOException, SpikaException {
			
			return updateGroupPush(onOff);
		}
	}

	private static class GetProductList implements Command<ArrayList<String>> {
		
		public GetProductList() {}
		
		@Override
		public ArrayList<String> execute() throws JSONException, IOException, SpikaException {
			return getProductList();
		}
	}

	private static class OrderProduct implements Command<String> {
		
		private JSONObject orderInfo;
		
		public OrderProduct(JSONObject aJson) {
			super();
			this.orderInfo = aJson;
		}
		
		@Override
		public String execute() throws JSONException, IOException, SpikaException {
			return orderProduct(orderInfo);
		}
	}

	private static class AddHairshop implements Command<Boolean> {
		
		private JSONObject hairshopInfo;
		
		public AddHairshop(JSONObject aShop) {
			super();
			this.hairshopInfo = aShop;
		}
		
		@Override
		public Boolean execute() throws JSONException, IOException, SpikaException {
			return addHairshop(hairshopInfo);
		}
	}
	
	private static class GetSharingData implements Command<HashMap<String,String>> {
		
		String postId;
		String type;
		
		public GetSharingData(String aPostId, String aType) {
			super();
			this.postId = aPostId;
			this.type = aType;
		}
		
		@Override
		public HashMap<String, String> execute() throws JSONException, IOException, SpikaException {
			return getSharingData(postId, type);
		}
	}

	
	private static class GetLinkToShare implements Command<String> {
		
		String postId;
		
		public GetLinkToShare(String aPostId) {
			super();
			this.postId = aPostId;
		}
		
		@Override
		public String execute() throws JSONException, IOException, SpikaException {
			return getLinkToShare(postId);
		}
	}

	private static class GetShopCount implements Command<Integer> {
		
		private int type;
		
		public GetShopCount(int aType) {
			super();
			this.type = aType;
		}
		
		@Override
		public Integer execute() throws JSONException, IOException, SpikaException {
			return getShopCount(type);
		}
	}
	
	private static class SendPassword implements Command<Void> {

		String email;

		public SendPassword(String email) {
			this.email = email;
		}

		@Override
		public Void execute() throws JSONException, IOException, SpikaException {
			sendPassword(email);
			return null;
		}
	}

	/**
	 * The email address is appended to the query string unencoded. The reply text from getString
	 * is ignored, and no user id is passed.
	 */
	private static void sendPassword(String email) throws ClientProtocolException, IllegalStateException,
			IOException, SpikaException, JSONException {
		String url = "http://api.salonnet.example/spika/wwwroot/api/resetPassword?email=" + email;
		ConnectionHandler.getString(url, null);
	}

	/**
	 * The public async form shares its name with the private blocking sendPassword and is told
	 * apart by its parameter list.
	 */
	public static void sendPassword(String aEmail, ResultListener<Void> aResultListener, Context aContext, boolean aToggle){

		final SendPassword sendPassword = new SendPassword(aEmail);
		VsnsAsyncTask<Void> task = new VsnsAsyncTask<Void>(sendPassword, aResultListener, aContext, aToggle);
		task.execute();
	}

	/**
	 * Always contacts the server. The in-memory lookup happens only in FindAllEmoticons.
	 */
	public static List<Emoticon> findAllEmoticons() throws ClientProtocolException, IOException, JSONException, SpikaException {
		JSONObject json = ConnectionHandler.getJsonObject("http://api.salonnet.example/spika/wwwroot/api/Emoticons", UsersManager.getLoginUser().getId());
		List<Emoticon> result = CouchDBHelper.parseMultiEmoticonObjects(json);
		return result;
	}

	/**
	 * Returns the list already held by the Emoticons singleton when it is non-null, and fetches
	 * only otherwise. The fetched list is not stored back here, so every run while the singleton
	 * holds null fetches again.
	 */
	public static class FindAllEmoticons implements Command<List<Emoticon>> {
		public List<Emoticon> execute() throws JSONException, IOException, SpikaException {
			List<Emoticon> emots = Emoticons.getInstance().getEmoticons();
			if (emots == null) {
				emots = findAllEmoticons();
			}
			return emots;
		}
	}

	public static void findAllEmoticonsAsync(ResultListener<List<Emoticon>> aResultListener, Context aContext, boolean aToggle){
		
		FindAllEmoticons findAllEmoticons = new FindAllEmoticons();
		VsnsAsyncTask<List<Emoticon>> task = new VsnsAsyncTask<List<Emoticon>>(findAllEmoticons, aResultListener, aContext, aToggle);
		task.execute();						
	}
}
