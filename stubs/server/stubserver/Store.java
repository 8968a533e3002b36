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
		/** WordPress: the post's title and its comments, oldest first */
		public String mTitle = "";
		public final List<Comment> mComments = new ArrayList<Comment>();
	}

	/** A WordPress comment. mParent is the comment_parent the app sent (0: none). */
	public static class Comment {
		public int mId, mPostId, mParent;
		public String mUserId, mAuthor, mContent;
	}

	/** A WordPress media item (wp.uploadFile). */
	public static class Media {
		public String mId, mUserId, mName, mType;
		public byte[] mBytes;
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
		addShop(1, "헤어보톡스 강남점", "0212345678", "서울", "강남구", "역삼동", "1");
		addShop(1, "헤어보톡스 부산점", "0511234567", "부산", "해운대구", "우동", "2");
		addShop(2, "살롱 드 보톡스", "0223456789", "서울", "마포구", "서교동", "3");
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

	/** A know-how post or a promotion of the Reference tab. */
	public static class Article {
		public int mId;
		public String mTitle, mText;
		/** a promotion's picture (a WordPress media id), or null */
		public String mImageId;
	}

	final List<Article> mKnowHows = new ArrayList<Article>();
	final List<Article> mPromotions = new ArrayList<Article>();

	/** A new product: the product page and the order list show it, and its section counts as new. */
	public synchronized void addProduct(String name) {
		mProducts.add(name);
		bumpNewTag("hbproduct");
	}

	/** A new know-how post; returns its id. */
	public synchronized int addKnowHow(String title, String text) {
		return addArticle(mKnowHows, title, text, "hbknowhow");
	}

	/** A new promotion (its page is ?hbpromotion=id); returns its id. */
	public synchronized int addPromotion(String title, String text) {
		return addArticle(mPromotions, title, text, "hbpromotion");
	}

	/** A new promotion with a picture (a media id from seedMedia); returns its id. */
	public synchronized int addPromotion(String title, String text, String imageId) {
		int id = addPromotion(title, text);
		promotion(String.valueOf(id)).mImageId = imageId;
		return id;
	}

	/** The promotion with the id, or null. */
	synchronized Article promotion(String id) {
		for (Article article : mPromotions) {
			if (String.valueOf(article.mId).equals(id)) return article;
		}
		return null;
	}

	private int addArticle(List<Article> list, String title, String text, String tag) {
		Article article = new Article();
		// WordPress gives posts, promotions and the other articles one id space (getLinkToShare/{id})
		article.mId = mNextPostId++;
		article.mTitle = title;
		article.mText = text;
		list.add(article);
		bumpNewTag(tag);
		return article.mId;
	}

	/** Stores (1) or hair shops (2). */
	public synchronized List<Shop> shops(int type) {
		List<Shop> result = new ArrayList<Shop>();
		for (Shop shop : mShops) {
			if (shop.mType == type) result.add(shop);
		}
		return result;
	}

	public synchronized List<Order> orders() {
		return new ArrayList<Order>(mOrders);
	}

	/** An invitation the member sent (as inviteUser stores it); the app opens it as ?key=... */
	public synchronized Invite addInvite(String key, String fromUserId, String message) {
		Invite invite = new Invite();
		invite.mKey = key;
		invite.mFromUserId = fromUserId;
		invite.mName = user(fromUserId).mName;
		invite.mMessage = message;
		mInvites.put(key, invite);
		return invite;
	}

	/** The invitation stored under the key (by inviteUser), or null. */
	public synchronized Invite invitation(String key) {
		return mInvites.get(key);
	}

	/** The member's picture, stored as an upload and set as avatar and thumbnail; returns the file id. */
	public synchronized String seedAvatar(String userId, String type, byte[] bytes) {
		String id = addFile(type, bytes);
		user(userId).mAvatarFileId = id;
		user(userId).mAvatarThumbFileId = id;
		return id;
	}

	/** 공지사항, 도움말 (더보기 탭의 ?page_id=13, 14 와 ?hbnotice=id, ?hbhelp=id) */
	final List<Article> mNotices = new ArrayList<Article>();
	final List<Article> mHelps = new ArrayList<Article>();
	/** the app's version the store page lists */
	String mStoreVersion = "1.0.0";

	/** A new notice; its section counts as new. Returns its id. */
	public synchronized int addNotice(String title, String text) {
		return addArticle(mNotices, title, text, "hbnotice");
	}

	/** A new help post; its section counts as new. Returns its id. */
	public synchronized int addHelp(String title, String text) {
		return addArticle(mHelps, title, text, "hbhelp");
	}

	/** The version the store page lists from now on. */
	public synchronized void setStoreVersion(String version) {
		mStoreVersion = version;
	}

	/** The member opened the link of the certification mail. */
	public synchronized void certifyEmail(String email) {
		findUserByEmail(email).mEmailCertified = 1;
	}

	/** A like, which the feed pages give. */
	public synchronized void likePost(int postId, String userId) {
		post(String.valueOf(postId)).mLikes.add(userId);
	}

	/** A chat room of the given members (no name); returns its id. */
	public synchronized String addRoom(String... memberIds) {
		return newRoom(Arrays.asList(memberIds)).mId;
	}

	public synchronized Room room(String id) {
		return mRooms.get(id);
	}

	/** A text message from a member, stored as enterChat stores it (modified in seconds); returns its id. */
	public synchronized int addChatMessage(String roomId, String fromUserId, String body, long modified) {
		JsonObject doc = new JsonObject();
		doc.addProperty("type", "message");
		doc.addProperty("message_type", "text");
		doc.addProperty("message_target_type", "group");
		doc.addProperty("body", body);
		doc.addProperty("from_user_id", fromUserId);
		doc.addProperty("from_user_name", user(fromUserId).mName);
		doc.addProperty("to_group_id", roomId);
		doc.addProperty("to_group_name", mRooms.get(roomId).mName);
		doc.addProperty("created", modified);
		doc.addProperty("modified", modified);
		doc.addProperty("ctime", modified * 1000);
		doc.addProperty("valid", true);
		return addMessage(mRooms.get(roomId), fromUserId, doc).mId;
	}

	/** A photo message: the picture and its thumbnail stored as uploads; returns the message id. */
	public synchronized int addImageMessage(String roomId, String fromUserId, byte[] jpeg, long modified) {
		int id = addChatMessage(roomId, fromUserId, "", modified);
		JsonObject doc = mMessages.get(mMessages.size() - 1).mDoc;
		doc.addProperty("message_type", "image");
		doc.addProperty("picture_file_id", addFile("image/jpeg", jpeg));
		doc.addProperty("picture_thumb_file_id", addFile("image/jpeg", jpeg));
		return id;
	}

	/** A stored upload, or null. */
	public synchronized StoredFile file(String id) {
		return mFiles.get(id);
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

	/** Address of a WordPress media item of a post (WordPress serves its bytes there). */
	static String mediaUrl(String mediaId) {
		return "http://media.example/wordpress/wp-content/uploads/" + mediaId;
	}

	// ---- WordPress: media and comments ----

	final Map<String, Media> mMedia = new LinkedHashMap<String, Media>();
	private int mNextCommentId = 1, mNextMediaId = 1;

	/** For tests: a post by the member, as addpost makes it; returns its id. */
	public synchronized int seedPost(String userId, String contents, String... mediaIds) {
		return addPost(userId, contents, new ArrayList<String>(Arrays.asList(mediaIds))).mId;
	}

	/** For tests: the post with the id, or null when there is none (deleted). */
	public synchronized Post findPost(int id) {
		return post(String.valueOf(id));
	}

	/** For tests: the newest post of the member, or null. */
	public synchronized Post lastPostOf(String userId) {
		Post last = null;
		for (Post post : mPosts) {
			if (post.mUserId.equals(userId)) last = post;
		}
		return last;
	}

	/** For tests: a comment of the member on the post; returns its id. */
	public synchronized int seedComment(int postId, String userId, String content) {
		return addComment(post(String.valueOf(postId)), user(userId), 0, content).mId;
	}

	/** For tests: an image uploaded to WordPress; returns its media id. */
	public synchronized String seedMedia(String userId, String name, String type, byte[] bytes) {
		return addMedia(userId, name, type, bytes).mId;
	}

	public synchronized List<Report> reports() {
		return new ArrayList<Report>(mReports);
	}

	Comment addComment(Post post, User user, int parent, String content) {
		Comment comment = new Comment();
		comment.mId = mNextCommentId++;
		comment.mPostId = post.mId;
		comment.mParent = parent;
		comment.mUserId = user.mId;
		comment.mAuthor = user.mName;
		comment.mContent = content;
		post.mComments.add(comment);
		return comment;
	}

	Media addMedia(String userId, String name, String type, byte[] bytes) {
		Media media = new Media();
		media.mId = String.valueOf(mNextMediaId++);
		media.mUserId = userId;
		media.mName = name;
		media.mType = type;
		media.mBytes = bytes;
		mMedia.put(media.mId, media);
		return media;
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
