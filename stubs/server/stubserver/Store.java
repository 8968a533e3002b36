package stubserver;

import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The in-memory state of the stub server: members, SMS codes, invitations, chat rooms and messages, files,
 * feed posts, shops, products, orders and the mails the server "sent". Api reads and changes it while the
 * program runs; tests seed and inspect it through the public methods.
 */
public class Store {

	/** 모든 회원이 들어 있는 공개 채팅방 */
	public static final String PUBLIC_ROOM = "1";

	/** A member. mPassword is the md5 hex the app sends. */
	public static class User {
		public String mId, mName = "", mPhone = "", mPassword = "", mEmail = "", mBirthday = "";
		public String mToken = "", mTokenTimestamp = "", mAndroidToken = "", mDeviceId = "";
		public String mAvatarFileId = "", mAvatarThumbFileId = "";
		public int mLevel = 4, mBirthdayOnOff = 1, mPhoneOnOff = 1, mFeedOnOff = 1, mCommentOnOff = 1, mChatOnOff = 1;
		public int mSoundType, mEmailCertified;
	}

	public static class Room {
		public String mId, mName = "";
		public final List<String> mMembers = new ArrayList<String>();
		/** user id -> messages not read yet */
		public final Map<String, Integer> mUnread = new HashMap<String, Integer>();
		/** members who turned the room's push off */
		public final Set<String> mPushOff = new HashSet<String>();
	}

	/** A chat message: the fields the app sent, and who has read it. */
	public static class Message {
		public int mId;
		public String mRoomId;
		public JsonObject mDoc;
		public final Set<String> mReaders = new HashSet<String>();
	}

	public static class Invite {
		public String mKey, mFromUserId, mName, mMessage, mAcceptedPhone;
	}

	public static class Mail {
		public final String mTo, mSubject, mBody;

		Mail(String to, String subject, String body) {
			mTo = to;
			mSubject = subject;
			mBody = body;
		}
	}

	public static class Post {
		public int mId;
		public String mUserId, mContents;
		/** WordPress media ids */
		public List<String> mImageIds = new ArrayList<String>();
		public final Set<String> mLikes = new LinkedHashSet<String>();
	}

	public static class Report {
		public String mUserId, mPostId, mReason;
	}

	/** type 1 = store, 2 = hair shop */
	public static class Shop {
		public int mType;
		public String mName, mPhone, mLocalBig = "", mLocalSmall = "", mLocalArea = "", mAddress = "";
	}

	public static class Order {
		public String mUserId, mName, mPhone;
		/** name, count, name, count ... */
		public List<String> mItems;
	}

	public static class StoredFile {
		public String mType;
		public byte[] mBytes;
	}

	final Map<String, User> mUsers = new LinkedHashMap<String, User>();
	final Map<String, String> mCertCodes = new HashMap<String, String>();
	final Map<String, Invite> mInvites = new HashMap<String, Invite>();
	final Map<String, Room> mRooms = new LinkedHashMap<String, Room>();
	final List<Message> mMessages = new ArrayList<Message>();
	final Map<String, StoredFile> mFiles = new HashMap<String, StoredFile>();
	final List<Post> mPosts = new ArrayList<Post>();
	final List<Report> mReports = new ArrayList<Report>();
	final List<Shop> mShops = new ArrayList<Shop>();
	final List<String> mProducts = new ArrayList<String>();
	final List<Order> mOrders = new ArrayList<Order>();
	final List<Mail> mMails = new ArrayList<Mail>();
	/** hbproduct, hbknowhow, hbnotice, hbhelp, hbpromotion -> index of the newest content */
	final Map<String, Integer> mNewTags = new LinkedHashMap<String, Integer>();
	final String mOperatorId;
	private int mNextUserId = 1, mNextRoomId = 2, mNextMessageId = 1, mNextFileId = 1, mNextPostId = 1;

	public Store() {
		Room room = new Room();
		room.mId = PUBLIC_ROOM;
		room.mName = "HairBotox 전체";
		mRooms.put(room.mId, room);

		mOperatorId = addUser("운영자", "01000000000", md5("operator"), "help@salonnet.example", 1);
		mUsers.get(mOperatorId).mEmailCertified = 1;

		for (String key : new String[] { "hbproduct", "hbknowhow", "hbnotice", "hbhelp", "hbpromotion" }) {
			mNewTags.put(key, 0);
		}
		addShop(1, "헤어보톡스 강남점", "0212345678", "서울", "강남구", "역삼동", "서울 강남구 역삼동 1");
		addShop(1, "헤어보톡스 부산점", "0511234567", "부산", "해운대구", "우동", "부산 해운대구 우동 2");
		addShop(2, "살롱 드 보톡스", "0223456789", "서울", "마포구", "서교동", "서울 마포구 서교동 3");
		mProducts.addAll(Arrays.asList("글래머 샴푸 (500ml)", "루비 트리트먼트 (300ml)", "서프 클리닉 (980ml)",
				"서프 클리닉 (500ml)", "카카오 헤어팩 (200g)"));
	}

	// ---- for tests: seed and inspect ----

	/** Adds a member (password as md5 hex) to the public room and returns the new id. */
	public synchronized String addUser(String name, String phone, String md5pw, String email, int level) {
		User user = new User();
		user.mId = String.valueOf(mNextUserId++);
		user.mName = name;
		user.mPhone = phone;
		user.mPassword = md5pw;
		user.mEmail = email == null ? "" : email;
		user.mLevel = level;
		mUsers.put(user.mId, user);
		mRooms.get(PUBLIC_ROOM).mMembers.add(user.mId);
		return user.mId;
	}

	/** The last SMS code made for the phone, or null. */
	public synchronized String certCode(String phone) {
		return mCertCodes.get(phone);
	}

	public synchronized User findUserByPhone(String phone) {
		for (User user : mUsers.values()) {
			if (user.mPhone.equals(phone)) return user;
		}
		return null;
	}

	public synchronized List<Mail> sentMails() {
		return new ArrayList<Mail>(mMails);
	}

	/** Messages of a room, oldest first. */
	public synchronized List<Message> messages(String roomId) {
		List<Message> result = new ArrayList<Message>();
		for (Message message : mMessages) {
			if (message.mRoomId.equals(roomId)) result.add(message);
		}
		return result;
	}

	/** New content in a section (hbproduct, hbknowhow, hbnotice, hbhelp, hbpromotion): its index goes up. */
	public synchronized void bumpNewTag(String key) {
		mNewTags.put(key, mNewTags.get(key) + 1);
	}

	/** The member opened the link of the certification mail. */
	public synchronized void certifyEmail(String email) {
		findUserByEmail(email).mEmailCertified = 1;
	}

	/** A like, which the feed pages give. */
	public synchronized void likePost(int postId, String userId) {
		post(String.valueOf(postId)).mLikes.add(userId);
	}

	// ---- used by Api ----

	User user(String id) {
		return id == null ? null : mUsers.get(id);
	}

	User findUserByEmail(String email) {
		for (User user : mUsers.values()) {
			if (email.length() > 0 && user.mEmail.equalsIgnoreCase(email)) return user;
		}
		return null;
	}

	User findUserByName(String name) {
		for (User user : mUsers.values()) {
			if (user.mName.equals(name)) return user;
		}
		return null;
	}

	Room newRoom(List<String> members) {
		Room room = new Room();
		room.mId = String.valueOf(mNextRoomId++);
		room.mMembers.addAll(members);
		mRooms.put(room.mId, room);
		return room;
	}

	/** Stores a message and counts it as unread for the other members. */
	Message addMessage(Room room, String fromUserId, JsonObject doc) {
		Message message = new Message();
		message.mId = mNextMessageId++;
		message.mRoomId = room.mId;
		message.mDoc = doc;
		mMessages.add(message);
		for (String member : room.mMembers) {
			if (!member.equals(fromUserId)) room.mUnread.put(member, unread(room, member) + 1);
		}
		return message;
	}

	int unread(Room room, String userId) {
		Integer count = room.mUnread.get(userId);
		return count == null ? 0 : count;
	}

	String addFile(String type, byte[] bytes) {
		StoredFile file = new StoredFile();
		file.mType = type;
		file.mBytes = bytes;
		String id = String.valueOf(mNextFileId++);
		mFiles.put(id, file);
		return id;
	}

	Post addPost(String userId, String contents, List<String> imageIds) {
		Post post = new Post();
		post.mId = mNextPostId++;
		post.mUserId = userId;
		post.mContents = contents;
		post.mImageIds = imageIds;
		mPosts.add(post);
		return post;
	}

	Post post(String id) {
		for (Post post : mPosts) {
			if (String.valueOf(post.mId).equals(id)) return post;
		}
		return null;
	}

	/** Address of a WordPress media item of a post. */
	static String mediaUrl(String mediaId) {
		return "http://media.example/wordpress/?attachment_id=" + mediaId;
	}

	Shop addShop(int type, String name, String phone, String localBig, String localSmall, String localArea,
			String address) {
		Shop shop = new Shop();
		shop.mType = type;
		shop.mName = name;
		shop.mPhone = phone;
		shop.mLocalBig = localBig;
		shop.mLocalSmall = localSmall;
		shop.mLocalArea = localArea;
		shop.mAddress = address;
		mShops.add(shop);
		return shop;
	}

	void sendMail(String to, String subject, String body) {
		mMails.add(new Mail(to, subject, body));
	}

	static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
