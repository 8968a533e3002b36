package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import stubserver.StubServer.Request;
import stubserver.StubServer.Response;
import stubserver.Store.Invite;
import stubserver.Store.Message;
import stubserver.Store.Order;
import stubserver.Store.Post;
import stubserver.Store.Report;
import stubserver.Store.Room;
import stubserver.Store.Shop;
import stubserver.Store.StoredFile;
import stubserver.Store.User;

/**
 * The API host of the stub server: /biz/v1/... and /spika/wwwroot/api/... (file upload and download
 * included), answering with the keys CouchDBHelper and ConnectionHandler of the app read, and the plain
 * pages other paths ask for. Every request works on the Store under its lock.
 */
public class Api {

	private static final String BIZ = "/biz/v1/", SPIKA = "/spika/wwwroot/api/";

	private final Store mStore;
	private final Random mRandom = new SecureRandom();
	/** The push server, which POST /push/send hands a push to */
	PushServer mPush;

	public Api(Store store) {
		mStore = store;
	}

	public Response handle(Request req) {
		synchronized (mStore) {
			if (req.mPath.startsWith(BIZ)) return biz(req, segments(req.mPath.substring(BIZ.length())), body(req));
			if (req.mPath.startsWith(SPIKA)) return spika(req, segments(req.mPath.substring(SPIKA.length())));
			if (req.mPath.equals("/push/send")) return pushSend(req);
			return page(req);
		}
	}

	// ---- biz ----

	/** getSharingData/{id}/pro: the promotion's text and its picture's address ("" without one). */
	private Response promotionSharingData(String id) {
		Store.Article promotion = mStore.promotion(id);
		if (promotion == null) return error("No promotion");
		JsonObject json = okJson();
		json.addProperty("text", promotion.mText);
		json.addProperty("image", promotion.mImageId == null ? "" : Store.mediaUrl(promotion.mImageId));
		return json(json);
	}

	private Response biz(Request req, String[] s, JsonObject body) {
		User user;
		switch (s[0]) {
		case "createuser": {
			String name = str(body, "name"), phone = str(body, "phonenumber"), password = str(body, "password");
			if (name.isEmpty() || phone.isEmpty() || password.isEmpty()) return error("Required field");
			if (mStore.findUserByPhone(phone) != null) return error("Already exist phone number");
			if (mStore.findUserByName(name) != null) return error("Already exist user name");
			user = mStore.user(mStore.addUser(name, phone, password, "", num(body, "user_level", 4)));
			user.mBirthday = str(body, "birthday");
			user.mBirthdayOnOff = num(body, "birthday_onoff", 1);
			user.mPhoneOnOff = num(body, "phonenumber_onoff", 1);
			user.mDeviceId = str(body, "dev_id");
			return ok();
		}
		case "login": {
			// 전화번호 로그인은 email 을, 이메일 로그인은 phonenumber 를 보내지 않는다 (또는 "")
			String phone = str(body, "phonenumber"), email = str(body, "email");
			user = !phone.isEmpty() ? mStore.findUserByPhone(phone) : mStore.findUserByEmail(email);
			if (user == null || !user.mPassword.equals(str(body, "password")))
				return error("Wrong phone number, e-mail or password");
			user.mToken = randomHex(20);
			user.mTokenTimestamp = String.valueOf(System.currentTimeMillis() / 1000);
			JsonObject json = userJson(user, true);
			json.addProperty("error", false);
			json.addProperty("message", "Success");
			return json(json);
		}
		case "updateToken":
			if ((user = mStore.user(str(body, "_id"))) == null) return error("No user");
			user.mAndroidToken = str(body, "android_push_token");
			user.mDeviceId = str(body, "private_push_token");
			return ok();
		case "createEmail": {
			if ((user = mStore.user(str(body, "_id"))) == null) return error("No user");
			String email = str(body, "email");
			if (email.isEmpty()) return error("Required field");
			User owner = mStore.findUserByEmail(email);
			if (owner != null && owner != user) return error("Already exist Email");
			user.mEmail = email;
			user.mEmailCertified = 0;
			sendCertificationMail(user);
			return ok();
		}
		case "changePwd":
			if ((user = mStore.findUserByPhone(str(body, "phonenumber"))) == null) return error("No user");
			user.mPassword = str(body, "newPwd");
			return ok();
		case "updatePwd":
			if ((user = mStore.user(str(body, "_id"))) == null) return error("No user");
			if (!user.mPassword.equals(str(body, "prePwd"))) return error("Wrong password");
			user.mPassword = str(body, "newPwd");
			return ok();
		case "authNumber": {
			// authNumber/{create|find}/{phone}: SMS 로 보낸 번호를 앱이 기기에서 비교한다
			String phone = s[2];
			if (s[1].equals("create") && mStore.findUserByPhone(phone) != null) return error("Already exist phone number");
			String code = String.valueOf(1 + mRandom.nextInt(9));
			for (int n = 3 + mRandom.nextInt(3); n > 0; n--) code += mRandom.nextInt(10);
			mStore.mCertCodes.put(phone, code);
			JsonObject json = okJson();
			json.addProperty("code", code);
			return json(json);
		}
		case "findPwd": {
			// 임시 비밀번호를 만들어 회원의 이메일로 보낸다
			user = mStore.findUserByEmail(s[1]);
			if (user == null) user = mStore.findUserByPhone(s[1]);
			if (user == null || user.mEmail.isEmpty()) return error("Not registered e-mail");
			String password = randomHex(4);
			user.mPassword = Store.md5(password);
			mStore.sendMail(user.mEmail, "[HairBotox] 임시 비밀번호", user.mName + "님의 임시 비밀번호는 " + password + " 입니다.");
			return ok();
		}
		case "emailAuth":
			if ((user = mStore.findUserByEmail(s[1])) == null) return error("Not registered e-mail");
			sendCertificationMail(user);
			return ok();
		case "getEmailStatus": {
			user = mStore.findUserByEmail(s[1]);
			JsonObject json = user == null ? errorJson("Not registered e-mail") : okJson();
			json.addProperty("email_certified", user == null ? 0 : user.mEmailCertified);
			return json(json);
		}
		case "removeEmail":
			if ((user = mStore.user(s[1])) == null) return error("No user");
			user.mEmail = "";
			user.mEmailCertified = 0;
			return ok();
		case "updateUserProfile": {
			if ((user = mStore.user(str(body, "_id"))) == null) return error("No user");
			String name = str(body, "name"), phone = str(body, "phonenumber");
			User other = mStore.findUserByPhone(phone);
			if (other != null && other != user) return error("Already exist phone number");
			other = mStore.findUserByName(name);
			if (other != null && other != user) return error("Already exist user name");
			user.mName = name;
			user.mPhone = phone;
			user.mBirthday = str(body, "birthday");
			user.mAvatarFileId = str(body, "avatar_file_id");
			user.mAvatarThumbFileId = str(body, "avatar_thumb_file_id");
			user.mBirthdayOnOff = num(body, "birthday_onoff", user.mBirthdayOnOff);
			user.mPhoneOnOff = num(body, "phonenumber_onoff", user.mPhoneOnOff);
			return ok();
		}
		case "updatePushSet":
			if ((user = mStore.user(s[1])) == null) return error("No user");
			user.mFeedOnOff = num(body, "feed_onoff", user.mFeedOnOff);
			user.mCommentOnOff = num(body, "comment_onoff", user.mCommentOnOff);
			user.mChatOnOff = num(body, "chat_onoff", user.mChatOnOff);
			return ok();
		case "updateSoundSet":
			if ((user = mStore.user(s[1])) == null) return error("No user");
			user.mSoundType = num(body, "sound_type", user.mSoundType);
			return ok();
		case "getMember":
			return users(new ArrayList<User>(mStore.mUsers.values()));
		case "userLikeList": {
			List<User> users = new ArrayList<User>();
			Post post = mStore.post(s[1]);
			if (post != null) {
				for (String id : post.mLikes) users.add(mStore.user(id));
			}
			return users(users);
		}
		case "getOperatorInfo": {
			JsonObject json = userJson(mStore.user(mStore.mOperatorId), false);
			json.addProperty("error", false);
			json.addProperty("message", "Success");
			return json(json);
		}
		case "getNewTag": {
			JsonObject json = okJson();
			int chat = 0;
			for (Room room : mStore.mRooms.values()) {
				if (mStore.unread(room, s[1]) > 0) chat = 1;
			}
			json.addProperty("chat", chat);
			for (String key : mStore.mNewTags.keySet()) json.addProperty(key, mStore.mNewTags.get(key));
			return json(json);
		}
		case "inviteUser": {
			if ((user = mStore.user(str(body, "_id"))) == null) return error("No user");
			if (str(body, "key").isEmpty()) return error("Required field");
			Invite invite = new Invite();
			invite.mKey = str(body, "key");
			invite.mFromUserId = user.mId;
			invite.mName = str(body, "name");
			invite.mMessage = str(body, "message");
			mStore.mInvites.put(invite.mKey, invite);
			return ok();
		}
		case "checkInvite": {
			Invite invite = mStore.mInvites.get(s[1]);
			if (invite == null || invite.mAcceptedPhone != null) return error("No invite");
			User from = mStore.user(invite.mFromUserId);
			JsonObject inviteJson = new JsonObject();
			inviteJson.addProperty("from_user_name", from.mName);
			inviteJson.addProperty("avatar_file_id", from.mAvatarFileId);
			JsonObject json = okJson();
			json.add("invite", inviteJson);
			return json(json);
		}
		case "acceptInvite": {
			Invite invite = mStore.mInvites.get(s[2]);
			if (invite == null || invite.mAcceptedPhone != null) return error("No invite");
			invite.mAcceptedPhone = s[1];
			return ok();
		}
		case "addpost": {
			if ((user = mStore.user(str(body, "_id"))) == null) return error("No user");
			List<String> images = new ArrayList<String>();
			for (String id : str(body, "images_id").split("\\|")) {
				if (!id.isEmpty()) images.add(id);
			}
			mStore.addPost(user.mId, str(body, "contents"), images);
			return ok();
		}
		case "reportpost": {
			if (mStore.user(str(body, "_id")) == null || mStore.post(str(body, "postid")) == null)
				return error("No post");
			Report report = new Report();
			report.mUserId = str(body, "_id");
			report.mPostId = str(body, "postid");
			report.mReason = str(body, "reason");
			mStore.mReports.add(report);
			return ok();
		}
		case "getSharingData": {
			// getSharingData/{postId}/{feed|pro}
			if (s[2].equals("pro")) return promotionSharingData(s[1]);
			Post post = mStore.post(s[1]);
			if (post == null) return error("No post");
			JsonObject json = okJson();
			json.addProperty("text", post.mContents);
			JsonArray images = new JsonArray();
			for (String id : post.mImageIds) images.add(Store.mediaUrl(id));
			json.add("images", images);
			return json(json);
		}
		case "getLinkToShare": {
			JsonObject json = okJson();
			if (mStore.promotion(s[1]) != null) {
				json.addProperty("link", "http://www.shop.example/wordpress/?hbpromotion=" + s[1]);
				return json(json);
			}
			if (mStore.post(s[1]) == null) return error("No post");
			json.addProperty("link", "http://feed.example/wordpress/?p=" + s[1]);
			return json(json);
		}
		case "getShopCount": {
			int count = 0;
			for (Shop shop : mStore.mShops) {
				if (String.valueOf(shop.mType).equals(s[1])) count++;
			}
			JsonObject json = okJson();
			json.addProperty("count", count);
			return json(json);
		}
		case "addshop":
			if (str(body, "shopname").isEmpty() || str(body, "phonenum").isEmpty()) return error("Required field");
			mStore.addShop(2, str(body, "shopname"), str(body, "phonenum"), str(body, "localbig"),
					str(body, "localsma"), str(body, "localarea"), str(body, "address"));
			return ok();
		case "getProductList": {
			JsonObject json = okJson();
			JsonArray products = new JsonArray();
			for (String name : mStore.mProducts) products.add(name);
			json.add("products", products);
			return json(json);
		}
		case "orderProduct": {
			if (mStore.user(str(body, "_id")) == null) return error("No user");
			List<String> items = new ArrayList<String>();
			if (body.has("order") && body.get("order").isJsonArray()) {
				for (JsonElement item : body.getAsJsonArray("order")) items.add(item.getAsString());
			}
			if (items.isEmpty() || items.size() % 2 != 0) return error("Required field");
			Order order = new Order();
			order.mUserId = str(body, "_id");
			order.mName = str(body, "name");
			order.mPhone = str(body, "phonenumber");
			order.mItems = items;
			mStore.mOrders.add(order);
			return ok();
		}
		default:
			return Response.notFound();
		}
	}

	// ---- spika ----

	private Response spika(Request req, String[] s) {
		// 토큰을 보내면 로그인 때 준 토큰과 같아야 한다
		if (!req.mToken.isEmpty()) {
			User caller = mStore.user(req.mUserId);
			if (caller == null || !req.mToken.equals(caller.mToken))
				return new Response(401, "application/json", bytes(errorJson("Invalid token").toString()));
		}
		User user;
		Room room;
		switch (s[0]) {
		case "getUserInfoById":
			if ((user = mStore.user(s[1])) == null) return json(errorJson("No user"));
			return json(userJson(user, false));
		case "getTotalUserList": {
			List<User> users = new ArrayList<User>(mStore.mUsers.values());
			users.remove(mStore.user(s[1]));
			return json(usersJson(users));
		}
		case "getRoomMem":
			if ((room = mStore.mRooms.get(s[2])) == null) return json(new JsonArray());
			return json(usersJson(members(room)));
		case "getOtherMem": {
			if ((room = mStore.mRooms.get(s[1])) == null) return json(new JsonArray());
			List<User> users = new ArrayList<User>(mStore.mUsers.values());
			users.removeAll(members(room));
			return json(usersJson(users));
		}
		case "getRoomListEx": {
			JsonArray rooms = new JsonArray();
			for (Room r : mStore.mRooms.values()) {
				if (r.mMembers.contains(s[1])) rooms.add(roomJson(r, s[1]));
			}
			JsonObject json = new JsonObject();
			json.add("rooms", rooms);
			return json(json);
		}
		case "getNewChat": {
			JsonArray rooms = new JsonArray();
			for (Room r : mStore.mRooms.values()) {
				if (!r.mMembers.contains(s[1])) continue;
				JsonObject json = new JsonObject();
				json.addProperty("group_id", r.mId);
				json.addProperty("newChat", mStore.unread(r, s[1]) > 0 ? 1 : 0);
				json.addProperty("newCount", mStore.unread(r, s[1]));
				rooms.add(json);
			}
			return json(rooms);
		}
		case "createRoom": {
			// 같은 회원들의 방이 있으면 그 방을 준다
			JsonObject body = body(req);
			List<String> ids = new ArrayList<String>();
			ids.add(str(body, "owner_id"));
			addUserIds(ids, body);
			if (mStore.user(ids.get(0)) == null || ids.size() < 2) return json(errorJson("Required field"));
			room = null;
			for (Room r : mStore.mRooms.values()) {
				if (!r.mId.equals(Store.PUBLIC_ROOM) && r.mMembers.size() == ids.size() && r.mMembers.containsAll(ids))
					room = r;
			}
			if (room == null) room = mStore.newRoom(ids);
			JsonObject json = new JsonObject();
			json.addProperty("group_id", room.mId);
			json.addProperty("user_cnt", room.mMembers.size());
			return json(json);
		}
		case "addChatMem": {
			JsonObject body = body(req);
			room = mStore.mRooms.get(str(body, "group_id"));
			user = mStore.user(str(body, "owner_id"));
			if (room == null || user == null || !room.mMembers.contains(user.mId)) return json(errorJson("No room"));
			List<String> ids = new ArrayList<String>();
			addUserIds(ids, body);
			List<String> names = new ArrayList<String>();
			for (String id : ids) {
				if (room.mMembers.contains(id)) continue;
				room.mMembers.add(id);
				names.add(mStore.user(id).mName);
			}
			if (!names.isEmpty()) notice(room, user, "invite", user.mName + "님이 " + String.join(", ", names) + "님을 초대했습니다.");
			JsonObject json = new JsonObject();
			json.addProperty("group_id", room.mId);
			json.addProperty("user_name", otherNames(room, user.mId));
			json.addProperty("user_cnt", room.mMembers.size());
			return json(json);
		}
		case "updateChat": {
			// updateChat/{action}/{room}/{user}/{firstIndex}/{lastIndex}: all = 전부, 그 밖은 firstIndex 부터
			// 최신까지 (firstIndex 가 "0" 이면 최신 30개). 방의 메시지는 모두 그 회원이 읽은 것이 된다.
			room = mStore.mRooms.get(s[2]);
			JsonArray messages = new JsonArray();
			if (room != null && room.mMembers.contains(s[3])) {
				List<Message> list = mStore.messages(room.mId);
				for (Message message : list) {
					if (!message.mDoc.get("from_user_id").getAsString().equals(s[3])) message.mReaders.add(s[3]);
				}
				room.mUnread.put(s[3], 0);
				int first = s[1].equals("all") ? 0 : parseInt(s[4]);
				if (first <= 0 && !s[1].equals("all")) list = list.subList(Math.max(0, list.size() - 30), list.size());
				for (Message message : list) {
					if (message.mId >= first) messages.add(messageJson(message));
				}
			}
			JsonObject json = new JsonObject();
			json.add("messages", messages);
			return json(json);
		}
		case "enterChat": {
			JsonObject doc = body(req);
			room = mStore.mRooms.get(str(doc, "to_group_id"));
			user = mStore.user(str(doc, "from_user_id"));
			if (room == null || user == null || !room.mMembers.contains(user.mId)) return json(errorJson("No room"));
			long now = System.currentTimeMillis();
			if (!doc.has("created")) doc.addProperty("created", now / 1000);
			if (!doc.has("modified")) doc.addProperty("modified", now / 1000);
			if (!doc.has("ctime")) doc.addProperty("ctime", now);
			return json(messageJson(mStore.addMessage(room, user.mId, doc)));
		}
		case "updateGroupName": {
			// updateGroupName/{user}/{room}/{name}: 앱은 "/" 를 %252F 로, 빈 이름을 null 로 보낸다
			room = mStore.mRooms.get(s[2]);
			if (room == null || room.mId.equals(Store.PUBLIC_ROOM) || !room.mMembers.contains(s[1]))
				return result("0");
			String name = s.length < 4 || s[3].equals("null") ? "" : s[3].replace("%2F", "/");
			if (name.equals(room.mName)) return result("2");
			room.mName = name;
			return result("1");
		}
		case "exitChat":
			room = mStore.mRooms.get(s[1]);
			user = mStore.user(s[2]);
			if (room == null || user == null || room.mId.equals(Store.PUBLIC_ROOM) || !room.mMembers.remove(user.mId))
				return result("0");
			room.mUnread.remove(user.mId);
			notice(room, user, "exit", user.mName + "님이 나갔습니다.");
			return result("1");
		case "updateGroupPush":
			room = mStore.mRooms.get(s[2]);
			if (room == null || !room.mMembers.contains(s[1])) return result("0");
			if (s[3].equals("0")) room.mPushOff.add(s[1]);
			else room.mPushOff.remove(s[1]);
			return result("1");
		case "fileuploader": {
			// multipart/form-data 의 "file" 을 저장하고 새 파일 id 를 글자로 답한다
			String boundary = req.mContentType == null ? "" : req.mContentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
			String raw = new String(req.mBody, StandardCharsets.ISO_8859_1);
			for (String part : raw.split("--" + java.util.regex.Pattern.quote(boundary))) {
				int end = part.indexOf("\r\n\r\n");
				if (end < 0 || !part.substring(0, end).contains("name=\"file\"")) continue;
				String headers = part.substring(0, end).toLowerCase();
				String type = headers.contains("content-type:")
						? headers.substring(headers.indexOf("content-type:") + 13).split("\r\n")[0].trim()
						: "application/octet-stream";
				String content = part.substring(end + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
				return Response.text("text/plain", mStore.addFile(type, content.getBytes(StandardCharsets.ISO_8859_1)));
			}
			return new Response(400, "text/plain", bytes("no file"));
		}
		case "filedownloader": {
			StoredFile file = mStore.mFiles.get(req.mQuery.get("file"));
			return file == null ? Response.notFound() : new Response(200, file.mType, file.mBytes);
		}
		default:
			return Response.notFound();
		}
	}

	// ---- push ----

	/** POST /push/send?user=ID, body: the push's msgTable JSON (title, param, ext, img, ...) */
	private Response pushSend(Request req) {
		String userId = req.mQuery.get("user");
		if (userId == null || mStore.user(userId) == null) return error("No user");
		JsonObject json = okJson();
		json.addProperty("msg_id", mPush.send(userId, body(req)));
		json.addProperty("delivered", mPush.isConnected(userId));
		return json(json);
	}

	// ---- plain pages ----

	/** Pages of the other hosts that the app's web views load. */
	private Response page(Request req) {
		switch (req.mPath) {
		case "/wordpress/rules/rules_first.php":
			return html("이용약관", "HairBotox 서비스 이용약관입니다.");
		case "/wordpress/rules/rules_second.php":
			return html("개인정보 취급방침", "HairBotox 개인정보 취급방침입니다.");
		default:
			Response res = WordPress.page(mStore, req);
			if (res == null) res = Pages.page(mStore, req);
			return res != null ? res : Response.notFound();
		}
	}

	static Response html(String title, String text) {
		return Response.text("text/html; charset=UTF-8", "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>"
				+ title + "</title></head><body><h1>" + title + "</h1><p>" + text + "</p></body></html>");
	}

	// ---- JSON ----

	private JsonObject userJson(User user, boolean withToken) {
		JsonObject json = new JsonObject();
		json.addProperty("_id", user.mId);
		json.addProperty("name", user.mName);
		json.addProperty("email", user.mEmail);
		json.addProperty("phonenumber", user.mPhone);
		json.addProperty("birthday", user.mBirthday);
		json.addProperty("birthday_onoff", user.mBirthdayOnOff);
		json.addProperty("phonenumber_onoff", user.mPhoneOnOff);
		json.addProperty("user_level", user.mLevel);
		json.addProperty("avatar_file_id", user.mAvatarFileId);
		json.addProperty("avatar_thumb_file_id", user.mAvatarThumbFileId);
		json.addProperty("feed_onoff", user.mFeedOnOff);
		json.addProperty("comment_onoff", user.mCommentOnOff);
		json.addProperty("chat_onoff", user.mChatOnOff);
		json.addProperty("sound_type", user.mSoundType);
		json.addProperty("email_certified", user.mEmailCertified);
		if (withToken) {
			json.addProperty("token", user.mToken);
			json.addProperty("token_timestamp", user.mTokenTimestamp);
			json.addProperty("android_push_token", user.mAndroidToken);
		}
		return json;
	}

	private JsonArray usersJson(List<User> users) {
		JsonArray array = new JsonArray();
		for (User user : users) array.add(userJson(user, false));
		return array;
	}

	private Response users(List<User> users) {
		JsonObject json = okJson();
		json.add("users", usersJson(users));
		return json(json);
	}

	private List<User> members(Room room) {
		List<User> users = new ArrayList<User>();
		for (String id : room.mMembers) users.add(mStore.user(id));
		return users;
	}

	private String otherNames(Room room, String userId) {
		List<String> names = new ArrayList<String>();
		for (User member : members(room)) {
			if (!member.mId.equals(userId)) names.add(member.mName);
		}
		return String.join(", ", names);
	}

	/** A room as the given member sees it (model/ChatRoom keys). */
	private JsonObject roomJson(Room room, String userId) {
		JsonObject json = new JsonObject();
		String avatar = "";
		for (User member : members(room)) {
			if (room.mMembers.size() == 2 && !member.mId.equals(userId)) avatar = member.mAvatarThumbFileId;
		}
		json.addProperty("group_id", room.mId);
		json.addProperty("group_name", room.mName);
		json.addProperty("avatar_file_id", avatar);
		json.addProperty("user_cnt", room.mMembers.size());
		json.addProperty("user_name", otherNames(room, userId));
		json.addProperty("title", room.mName.isEmpty() ? otherNames(room, userId) : room.mName);
		json.addProperty("pushonoff", room.mPushOff.contains(userId) ? 0 : 1);
		List<Message> messages = mStore.messages(room.mId);
		JsonObject last = messages.isEmpty() ? null : messages.get(messages.size() - 1).mDoc;
		Date date = new Date(last == null ? 0 : last.get("modified").getAsLong() * 1000);
		json.addProperty("message_type", last == null ? "" : str(last, "message_type"));
		json.addProperty("message_body", last == null ? "" : str(last, "body"));
		json.addProperty("message_date", last == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(date));
		json.addProperty("message_time", last == null ? "" : new SimpleDateFormat("HH:mm:ss").format(date));
		json.addProperty("newChat", mStore.unread(room, userId) > 0 ? 1 : 0);
		json.addProperty("newCount", mStore.unread(room, userId));
		return json;
	}

	/** The stored fields and the server's: id, sender's avatar and how many have read it. */
	private JsonObject messageJson(Message message) {
		JsonObject json = message.mDoc.deepCopy();
		User from = mStore.user(str(json, "from_user_id"));
		json.addProperty("_id", String.valueOf(message.mId));
		json.addProperty("_rev", "1");
		json.addProperty("avatar_thumb_file_id", from == null ? "" : from.mAvatarThumbFileId);
		json.addProperty("read_count", message.mReaders.size());
		return json;
	}

	/** invite/exit message shown in the room */
	private void notice(Room room, User user, String type, String text) {
		long now = System.currentTimeMillis();
		JsonObject doc = new JsonObject();
		doc.addProperty("type", "message");
		doc.addProperty("message_type", type);
		doc.addProperty("message_target_type", "group");
		doc.addProperty("body", text);
		doc.addProperty("from_user_id", user.mId);
		doc.addProperty("from_user_name", user.mName);
		doc.addProperty("to_group_id", room.mId);
		doc.addProperty("to_group_name", room.mName);
		doc.addProperty("created", now / 1000);
		doc.addProperty("modified", now / 1000);
		doc.addProperty("ctime", now);
		doc.addProperty("valid", true);
		mStore.addMessage(room, user.mId, doc);
	}

	private void addUserIds(List<String> ids, JsonObject body) {
		if (!body.has("user_id") || !body.get("user_id").isJsonArray()) return;
		for (JsonElement id : body.getAsJsonArray("user_id")) {
			if (mStore.user(id.getAsString()) != null && !ids.contains(id.getAsString())) ids.add(id.getAsString());
		}
	}

	private void sendCertificationMail(User user) {
		mStore.sendMail(user.mEmail, "[HairBotox] 이메일 인증", user.mName + "님, 이메일 " + user.mEmail + " 을 인증해 주세요.");
	}

	private JsonObject okJson() {
		JsonObject json = new JsonObject();
		json.addProperty("error", false);
		json.addProperty("message", "Success");
		return json;
	}

	private JsonObject errorJson(String message) {
		JsonObject json = new JsonObject();
		json.addProperty("error", true);
		json.addProperty("message", message);
		return json;
	}

	private Response ok() {
		return json(okJson());
	}

	private Response error(String message) {
		return json(errorJson(message));
	}

	private Response result(String result) {
		JsonObject json = new JsonObject();
		json.addProperty("result", result);
		return json(json);
	}

	private Response json(JsonElement json) {
		return Response.text("application/json; charset=UTF-8", json.toString());
	}

	// ---- request helpers ----

	private static JsonObject body(Request req) {
		try {
			JsonElement json = JsonParser.parseString(req.bodyText());
			return json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
		} catch (RuntimeException e) {
			return new JsonObject();
		}
	}

	/** Path segments, decoded ("+" stays "+"), at least 6 so routes can index them. */
	private static String[] segments(String path) {
		String[] raw = path.split("/", -1);
		String[] s = new String[Math.max(6, raw.length)];
		for (int i = 0; i < s.length; i++) {
			try {
				s[i] = i < raw.length ? URLDecoder.decode(raw[i].replace("+", "%2B"), "UTF-8") : "";
			} catch (Exception e) {
				s[i] = raw[i];
			}
		}
		return s;
	}

	private static String str(JsonObject json, String key) {
		JsonElement value = json.get(key);
		return value == null || value.isJsonNull() ? "" : value.getAsString();
	}

	private static int num(JsonObject json, String key, int fallback) {
		try {
			return json.has(key) ? json.get(key).getAsInt() : fallback;
		} catch (RuntimeException e) {
			return fallback;
		}
	}

	private static int parseInt(String text) {
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private String randomHex(int bytes) {
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < bytes; i++) hex.append(String.format("%02x", mRandom.nextInt(256)));
		return hex.toString();
	}

	private static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}
}
