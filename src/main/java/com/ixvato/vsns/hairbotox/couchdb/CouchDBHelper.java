package com.ixvato.vsns.hairbotox.couchdb;

import android.graphics.BitmapFactory;

import com.google.gson.Gson;
import com.ixvato.vsns.hairbotox.app.VsnsApp;
import com.ixvato.vsns.hairbotox.couchdb.model.ActivitySummary;
import com.ixvato.vsns.hairbotox.couchdb.model.ChatRoom;
import com.ixvato.vsns.hairbotox.couchdb.model.Emoticon;
import com.ixvato.vsns.hairbotox.couchdb.model.Group;
import com.ixvato.vsns.hairbotox.couchdb.model.GroupCategory;
import com.ixvato.vsns.hairbotox.couchdb.model.Message;
import com.ixvato.vsns.hairbotox.couchdb.model.User;
import com.ixvato.vsns.hairbotox.couchdb.model.UserGroup;
import com.ixvato.vsns.hairbotox.data.ChatRoomInfo;
import com.ixvato.vsns.hairbotox.manager.ChatRoomManager;
import com.ixvato.vsns.hairbotox.manager.FileManager;
import com.ixvato.vsns.hairbotox.manager.UsersManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 서버 응답(JSON)을 모델로 바꾼다. CouchDB 에서만 호출된다.
 *
 * <pre>
 * Response keys
 * biz (http://api.salonnet.example/biz/v1/...): 모든 응답은 객체이고
 *   "error" (boolean) 와 "message" (상태 문자열: "Success", "Already exist phone number",
 *   "Already exist user name", "Already exist Email", "Required field", 그 밖의 오류 문구) 를 가진다.
 *   login                  회원 필드(아래)를 최상위에 담는다. 로그인 실패는 "_id" 가 없는 응답.
 *   getOperatorInfo        회원 필드를 최상위에 담는다.
 *   getMember, searchMember, userLikeList   "users": [회원, ...]
 *   authNumber             "code": SMS 인증 번호 (기기에서 비교)
 *   updateToken            "error": false 면 갱신됨
 *   checkInvite            "invite": {"from_user_name", "avatar_file_id"}, 없는 키면 "invite" 없음 또는 null
 *   getEmailStatus         "email_certified": 1 이면 인증됨
 *   getNewTag              "chat" (1 = 새 채팅), "hbproduct", "hbknowhow", "hbnotice", "hbhelp", "hbpromotion" (int)
 *   getProductList         "products": [상품 이름, ...]
 *   getSharingData/{id}/feed   "text", "images": [이미지 URL, ...]
 *   getSharingData/{id}/pro    "text", "image": 이미지 URL
 *   getLinkToShare         "link"
 *   getShopCount           "count"
 *   addshop                "error" (CouchDB.addHairshop 이 직접 읽는다)
 * 회원 필드: "_id", "_rev", "name", "email", "phonenumber", "birthday" (yyyy-MM-dd), "birthday_onoff",
 *   "phonenumber_onoff", "user_level", "avatar_file_id", "avatar_thumb_file_id", "token", "token_timestamp",
 *   "android_push_token", "feed_onoff", "comment_onoff", "chat_onoff", "sound_type", "email_certified",
 *   "gender", "about", "last_login", "online_status", "max_contact_count", "contacts": [id], "favorite_groups": [id].
 *   없는 키는 User 의 기본값을 둔다.
 *
 * spika (http://api.salonnet.example/spika/wwwroot/api/...):
 *   getUserInfoById, findUser/*, addContact, removeContact, subscribeGroup, unSubscribeGroup
 *                          회원 필드를 최상위에 담는다.
 *   getTotalUserList, getRoomMem, getOtherMem, searchUsers   [회원, ...] (배열)
 *   getRoomListEx          "rooms": [방], 방 키는 model/ChatRoom 의 이름: "group_id", "group_name",
 *                          "avatar_file_id", "user_cnt", "user_name", "title", "pushonoff", "message_type",
 *                          "message_body", "message_date", "message_time", "newChat", "newCount"
 *   getNewChat             [{"group_id", "newChat", "newCount"}, ...] (배열)
 *   createRoom             "group_id", "user_cnt"
 *   addChatMem             "group_id", "user_name", "user_cnt"
 *   updateChat/{action}/{room}/{user}/{first}/{last}   "messages": [메시지, ...] 오래된 것부터
 *   findMessageById        메시지 필드를 최상위에 담는다.
 *   enterChat, sendMessageToUser, sendMessageToGroup   비어 있지 않은 객체면 보냄 (예: 저장된 메시지)
 *   메시지 필드: database/MessageData 의 열 이름: "_id", "_rev", "type", "message_type",
 *     "message_target_type", "body", "from_user_id", "from_user_name", "to_user_id", "to_user_name",
 *     "to_group_id", "to_group_name", "created", "modified" (초), "ctime" (밀리초), "valid" (boolean),
 *     "_attachments" (객체), "latitude", "longitude", "picture_file_id", "picture_thumb_file_id",
 *     "video_file_id", "voice_file_id", "emoticon_image_url", "message_url", "avatar_thumb_file_id"
 *     (보낸 회원), "delete_type", "delete_at", "read_at", "read_count"
 *   updateGroupName        "result": "1" 바뀜, "2" 그대로 (같은 이름), 그 밖은 실패
 *   exitChat, updateGroupPush   "result": "1" 이면 처리됨
 *   updateUser, deleteGroup     "ok": true
 *   createGroup            "id": 새 그룹 id
 *   GetAvatarFileId        "avatar_file_id"
 *   activitySummary        "user_id", "total_unread_messages"
 *   findGroup/id/{id}      그룹 필드를 최상위에 담는다: "_id", "name", "group_password", "description",
 *                          "avatar_file_id", "avatar_thumb_file_id", "category_id", "category_name"
 *   findGroup/name/, findGroup/categoryId/{id}   CouchDB 뷰 "rows": [{"value": 그룹}, ...]
 *   searchGroups/name/{x}  [그룹, ...] (배열)
 *   _design/app/_view/find_users_by_groupid   "rows": [{"value": {"user_id", "group_id"}}, ...]
 *   findAllGroupCategory   "rows": [{"value": {"_id", "title"}}, ...]
 *   Emoticons              "rows": [{"value": {"identifier", "file_id"}}, ...], 이미지는 filedownloader?file={file_id}
 *   fileuploader / filedownloader   ConnectionHandler 참고
 * 값이 없는 키는 null 대신 빼거나 "" 로 보낸다 (org.json 의 optString 은 null 을 "null" 로 읽는다).
 * </pre>
 */
public class CouchDBHelper {

	/** biz 응답의 상태 문자열. 응답이 없으면 null. */
	public static String getResponseMessage(JSONObject json) throws JSONException {
		if (json == null) {
			return null;
		}
		return json.getString("message");
	}

	/** 로그인, 회원 정보. 로그인 실패(회원 id 없음)면 null. */
	public static User getUser(JSONObject json) throws JSONException {
		if (json == null || !json.has("_id")) {
			return null;
		}
		return parseUser(json);
	}

	public static User getAdmin(JSONObject json) throws JSONException {
		return parseUser(json);
	}

	public static List<User> getMembers(JSONObject json) throws JSONException {
		return parseUsers(json.getJSONArray("users"));
	}

	public static List<User> getChatMembers(JSONArray json) throws JSONException {
		return parseUsers(json);
	}

	public static List<User> parseSearchUsersResult(JSONArray json) throws JSONException {
		return parseUsers(json);
	}

	public static User parseSingleUserObjectWithoutRowParam(JSONObject json) throws JSONException {
		return getUser(json);
	}

	public static String getCertificationCode(JSONObject json) throws JSONException {
		return json.getString("code");
	}

	public static Boolean updateToken(JSONObject json) throws JSONException {
		return !json.getBoolean("error");
	}

	/** 초대장 (from_user_name, avatar_file_id). 없는 초대 키면 null. */
	public static JSONObject parseCheckInviteResult(JSONObject json) throws JSONException {
		if (json == null || json.isNull("invite")) {
			return null;
		}
		return json.getJSONObject("invite");
	}

	public static List<ChatRoom> parseGetChatRoomsResult(JSONObject json) throws JSONException {
		return parseChatRooms(json.getJSONArray("rooms"));
	}

	public static List<ChatRoom> parseGetNewChatResult(JSONArray json) throws JSONException {
		return parseChatRooms(json);
	}

	/**
	 * 새 방: group_id, user_cnt 는 응답에서, user_name 은 고른 회원들의 이름.
	 */
	public static HashMap<String, String> parseCreateChatRoomResult(JSONObject json, ChatRoomInfo chatRoomInfo)
			throws JSONException {
		StringBuilder userName = new StringBuilder();
		for (User user : chatRoomInfo.getUsers()) {
			if (userName.length() > 0) {
				userName.append(", ");
			}
			userName.append(user.getName());
		}

		HashMap<String, String> result = new HashMap<String, String>();
		result.put("group_id", json.getString("group_id"));
		result.put("user_cnt", String.valueOf(json.getInt("user_cnt")));
		result.put("user_name", userName.toString());
		return result;
	}

	public static HashMap<String, Object> parseAddChatMemberResult(JSONObject json) throws JSONException {
		HashMap<String, Object> result = new HashMap<String, Object>();
		result.put("group_id", json.getString("group_id"));
		result.put("user_name", json.getString("user_name"));
		result.put("user_cnt", Integer.valueOf(json.getInt("user_cnt")));
		return result;
	}

	public static List<Message> getAllMessage(JSONObject json) throws JSONException {
		return updateChat(json);
	}

	public static ArrayList<Message> updateChat(JSONObject json) throws JSONException {
		JSONArray messages = json.getJSONArray("messages");
		ArrayList<Message> result = new ArrayList<Message>();
		for (int i = 0; i < messages.length(); i++) {
			result.add(parseMessage(messages.getJSONObject(i)));
		}
		return result;
	}

	public static Message findMessage(JSONObject json) throws JSONException {
		return parseMessage(json);
	}

	/**
	 * "1" 이면 현재 방에 새 이름을 넣고 방 제목을 다시 만든다.
	 */
	public static String updateChatGroupName(JSONObject json, String name) throws JSONException {
		String result = json.getString("result");
		if (result.equals("1")) {
			ChatRoom room = ChatRoomManager.getCurrentRoom();
			room.setGroupName(name == null ? "" : name);
			ChatRoomManager.setRoomTitle(ChatRoomManager.makeRoomTitle(VsnsApp.getInstance(), room));
		}
		return result;
	}

	public static Boolean exitChat(JSONObject json) throws JSONException {
		return json.getString("result").equals("1");
	}

	public static Boolean updateGroupPush(JSONObject json) throws JSONException {
		return json.getString("result").equals("1");
	}

	public static Integer checkEmailCertified(JSONObject json) throws JSONException {
		return json.getInt("email_certified");
	}

	public static HashMap<String, Integer> parseNewTag(JSONObject json) throws JSONException {
		HashMap<String, Integer> result = new HashMap<String, Integer>();
		String[] keys = { "chat", "hbproduct", "hbknowhow", "hbnotice", "hbhelp", "hbpromotion" };
		for (String key : keys) {
			result.put(key, json.getInt(key));
		}
		return result;
	}

	public static ArrayList<String> getProductList(JSONObject json) throws JSONException {
		return toStringList(json.getJSONArray("products"));
	}

	/**
	 * "text" 와 "image". 피드(feed)는 이미지 URL 여러 개를 "|" 로 이어 붙인다.
	 */
	public static HashMap<String, String> getSharingData(String type, JSONObject json) throws JSONException {
		HashMap<String, String> result = new HashMap<String, String>();
		result.put("text", json.getString("text"));
		if (type.equals("feed")) {
			StringBuilder images = new StringBuilder();
			for (String image : toStringList(json.getJSONArray("images"))) {
				if (images.length() > 0) {
					images.append("|");
				}
				images.append(image);
			}
			result.put("image", images.toString());
		} else {
			result.put("image", json.getString("image"));
		}
		return result;
	}

	public static String getLinkToShare(JSONObject json) throws JSONException {
		return json.getString("link");
	}

	public static Integer getShopCount(JSONObject json) throws JSONException {
		return json.getInt("count");
	}

	public static boolean updateUser(JSONObject json, List<String> contactIds, List<String> groupIds)
			throws JSONException {
		return json.getBoolean("ok");
	}

	public static String findAvatarFileId(JSONObject json) throws JSONException {
		return json.getString("avatar_file_id");
	}

	public static Group parseSingleGroupObjectWithoutRowParam(JSONObject json) throws JSONException {
		if (json == null || !json.has("_id")) {
			return null;
		}
		return parseGroup(json);
	}

	public static List<Group> parseMultiGroupObjects(JSONObject json) throws JSONException {
		JSONArray rows = json.getJSONArray("rows");
		List<Group> result = new ArrayList<Group>();
		for (int i = 0; i < rows.length(); i++) {
			result.add(parseGroup(rows.getJSONObject(i).getJSONObject("value")));
		}
		return result;
	}

	public static List<Group> parseSearchGroupsResult(JSONArray json) throws JSONException {
		List<Group> result = new ArrayList<Group>();
		for (int i = 0; i < json.length(); i++) {
			result.add(parseGroup(json.getJSONObject(i)));
		}
		return result;
	}

	public static ActivitySummary parseSingleActivitySummaryObject(JSONObject json) throws JSONException {
		return new ActivitySummary(json.getString("user_id"), json.getInt("total_unread_messages"));
	}

	public static String createGroup(JSONObject json) throws JSONException {
		return json.getString("id");
	}

	public static boolean deleteUserGroup(JSONObject json) throws JSONException {
		return json.getBoolean("ok");
	}

	public static List<UserGroup> parseMultiUserGroupObjects(JSONObject json) throws JSONException {
		JSONArray rows = json.getJSONArray("rows");
		List<UserGroup> result = new ArrayList<UserGroup>();
		for (int i = 0; i < rows.length(); i++) {
			JSONObject value = rows.getJSONObject(i).getJSONObject("value");
			result.add(new UserGroup(value.getString("user_id"), value.getString("group_id")));
		}
		return result;
	}

	public static List<GroupCategory> parseMultiGroupCategoryObjects(JSONObject json) throws JSONException {
		JSONArray rows = json.getJSONArray("rows");
		List<GroupCategory> result = new ArrayList<GroupCategory>();
		for (int i = 0; i < rows.length(); i++) {
			JSONObject value = rows.getJSONObject(i).getJSONObject("value");
			result.add(new GroupCategory(value.getString("_id"), value.getString("title")));
		}
		return result;
	}

	/**
	 * 이모티콘 이미지는 캐시 폴더에 내려받아 Bitmap 으로 읽는다.
	 */
	public static List<Emoticon> parseMultiEmoticonObjects(JSONObject json) throws JSONException, IOException,
			SpikaException {
		JSONArray rows = json.getJSONArray("rows");
		List<Emoticon> result = new ArrayList<Emoticon>();
		User user = UsersManager.getLoginUser();
		for (int i = 0; i < rows.length(); i++) {
			JSONObject value = rows.getJSONObject(i).getJSONObject("value");
			String identifier = value.getString("identifier");
			File file = new File(FileManager._cacheDir, "emoticon_" + identifier);
			ConnectionHandler.getFile(CouchDB.getUrl() + "filedownloader?file=" + value.getString("file_id"), file,
					user.getId(), user.getToken());
			result.add(new Emoticon(identifier, BitmapFactory.decodeFile(file.getAbsolutePath())));
		}
		return result;
	}

	private static User parseUser(JSONObject json) throws JSONException {
		User user = new User();
		user.setId(json.getString("_id"));
		user.setRev(json.optString("_rev", user.getRev()));
		user.setToken(json.optString("token", user.getToken()));
		user.setTokenTimestamp(json.optString("token_timestamp", user.getTokenTimestamp()));
		user.setAndroidToken(json.optString("android_push_token", user.getAndroidToken()));
		user.setName(json.optString("name", user.getName()));
		user.setEmail(json.optString("email", user.getEmail()));
		user.setPhoneNumber(json.optString("phonenumber", user.getPhoneNumber()));
		user.setBirthday(json.optString("birthday", user.getBirthday()));
		user.setGender(json.optString("gender", user.getGender()));
		user.setAbout(json.optString("about", user.getAbout()));
		user.setLastLogin(json.optString("last_login", user.getLastLogin()));
		user.setOnlineStatus(json.optString("online_status", user.getOnlineStatus()));
		user.setAvatarFileId(json.optString("avatar_file_id", user.getAvatarFileId()));
		user.setAvatarThumbFileId(json.optString("avatar_thumb_file_id", user.getAvatarThumbFileId()));
		user.setLevel(json.optInt("user_level", user.getLevel()));
		user.setBirthDayOpen(json.optInt("birthday_onoff", user.getBirthDayOpen()));
		user.setPhoneNumberOpen(json.optInt("phonenumber_onoff", user.getPhoneNumberOpen()));
		user.setFeedEnable(json.optInt("feed_onoff", user.getFeedEnable()));
		user.setCommentEnable(json.optInt("comment_onoff", user.getCommentEnable()));
		user.setChatEnable(json.optInt("chat_onoff", user.getChatEnable()));
		user.setSoundType(json.optInt("sound_type", user.getSoundType()));
		user.setIsEmailCertified(json.optInt("email_certified", user.getIsEmailCertified()));
		user.setMaxContactCount(json.optInt("max_contact_count", user.getMaxContactCount()));
		if (json.has("contacts")) {
			user.setContactIds(toStringList(json.getJSONArray("contacts")));
		}
		if (json.has("favorite_groups")) {
			user.setGroupIds(toStringList(json.getJSONArray("favorite_groups")));
		}
		return user;
	}

	private static List<User> parseUsers(JSONArray json) throws JSONException {
		List<User> result = new ArrayList<User>();
		for (int i = 0; i < json.length(); i++) {
			result.add(parseUser(json.getJSONObject(i)));
		}
		return result;
	}

	private static List<ChatRoom> parseChatRooms(JSONArray json) {
		// ChatRoom 의 @SerializedName 이 응답 키와 같다.
		Gson gson = new Gson();
		List<ChatRoom> result = new ArrayList<ChatRoom>();
		for (int i = 0; i < json.length(); i++) {
			result.add(gson.fromJson(json.optJSONObject(i).toString(), ChatRoom.class));
		}
		return result;
	}

	private static Message parseMessage(JSONObject json) throws JSONException {
		Message message = new Message();
		message.setId(json.getString("_id"));
		message.setRev(json.optString("_rev", ""));
		message.setType(json.optString("type", ""));
		message.setMessageType(json.optString("message_type", ""));
		message.setMessageTargetType(json.optString("message_target_type", ""));
		message.setBody(json.optString("body", ""));
		message.setFromUserId(json.optString("from_user_id", ""));
		message.setFromUserName(json.optString("from_user_name", ""));
		message.setToUserId(json.optString("to_user_id", ""));
		message.setToUserName(json.optString("to_user_name", ""));
		message.setToGroupId(json.optString("to_group_id", ""));
		message.setToGroupName(json.optString("to_group_name", ""));
		message.setCreated(json.optLong("created"));
		message.setModified(json.optLong("modified"));
		message.setCTime(json.optLong("ctime"));
		message.setValid(json.optBoolean("valid", true));
		JSONObject attachments = json.optJSONObject("_attachments");
		message.setAttachments(attachments == null ? "" : attachments.toString());
		message.setLatitude(json.optString("latitude", ""));
		message.setLongitude(json.optString("longitude", ""));
		message.setImageFileId(json.optString("picture_file_id", ""));
		message.setImageThumbFileId(json.optString("picture_thumb_file_id", ""));
		message.setVideoFileId(json.optString("video_file_id", ""));
		message.setVoiceFileId(json.optString("voice_file_id", ""));
		message.setEmoticonImageUrl(json.optString("emoticon_image_url", ""));
		message.setMessageUrl(json.optString("message_url", ""));
		message.setAvatarFileId(json.optString("avatar_thumb_file_id", ""));
		message.setDeleteType(json.optInt("delete_type"));
		message.setDelete(json.optInt("delete_at"));
		message.setReadAt(json.optInt("read_at"));
		message.setReadCount(json.optInt("read_count"));
		return message;
	}

	private static Group parseGroup(JSONObject json) throws JSONException {
		return new Group(json.getString("_id"), json.optString("name", ""), json.optString("group_password", ""),
				json.optString("description", ""), json.optString("avatar_file_id", ""),
				json.optString("avatar_thumb_file_id", ""), json.optString("category_id", ""),
				json.optString("category_name", ""));
	}

	private static ArrayList<String> toStringList(JSONArray json) throws JSONException {
		ArrayList<String> result = new ArrayList<String>();
		for (int i = 0; i < json.length(); i++) {
			result.add(json.getString(i));
		}
		return result;
	}
}
