/*
 * Holds the shared string keys, codes and limits used for intent extras, server request and
 * response fields, stored document fields and push payloads, along with a few storage paths. Every
 * member is a public static field, and there are no methods and no instance state. Almost all
 * fields are final literals. The exceptions are MEMBER_VIEW and MEMBER_SELECT, which are plain
 * static ints, and the three path strings, which are built from the device's external storage
 * directory when the class is first initialized. Several keys share the same text, so two names
 * can address one field.
 */
package com.ixvato.vsns.hairbotox.app;

import android.os.Environment;

import java.io.File;

/**
 * Each static final field set from a literal is a compile-time constant, so javac copies its value
 * into every class that reads it; after changing a value here, recompile all users or they keep
 * the old text.
 */
public class Const {
	
	/**
	 * USE TYPE
	 */
	public static final String TYPE_FEED = "post";
	/**
	 * These type values are all distinct; a type string that arrives at run time must be compared
	 * with equals, because == only matches when both sides are the same interned object.
	 */
	public static final String TYPE_CHAT = "chat";
	public static final String TYPE_WORDPRESS = "wordpress";
	public static final String TYPE_PROMOTION = "hbpromotion";
    public static final String TYPE_NOTICE = "hbnotice";
    public static final String TYPE_PROCEDURE = "hbknowhow";
    public static final String TYPE_PRODUCT = "hbproduct";
    public static final String TYPE_HELP = "hbhelp";
	
	
	/**
	 * Post type to communicate with server
	 */
	public static final String POST_TYPE = "post_type";
	/**
	 * PROMOTION holds pro, which differs from TYPE_PROMOTION's hbpromotion, so the two cannot
	 * stand in for each other.
	 */
	public static final String PROMOTION = "pro";	
	/**
	 * Intent key
	 */
	public static final String PUSH_INTENT = "push_intent";
	/**
	 * All intent keys in this group have distinct values; putting two extras under the same key in
	 * one Intent keeps only the last one.
	 */
	public static final String OPEN_KEYPAD = "open_keypad";
	public static final String PROFILE_INTENT = "profile_intent";
	public static final String GROUP_URI_INTENT = "group_uri_intent";
	public static final String USER_URI_INTENT = "user_uri_intent";
	public static final String USER_URI_NAME = "user_uri_name";
	public static final String GROUP_URI_NAME = "group_uri_name";
	public static final String GROUP_PASSWORD = "group_password";
	public static final String TITLE_NAME = "title_name";
	public static final String VIEWER_TYPE = "viewer_type";
	
	/**
	 * RequestCode
	 */
	public static final int REQ_EDIT_FEED = 1;
	/**
	 * Request codes 1 to 5 are distinct because onActivityResult tells results apart only by the
	 * code given to startActivityForResult; a new code must not repeat one of these.
	 */
	public static final int REQ_ATTACH_IMAGE = 2;
	public static final int REQ_TAKE_A_PHOTO = 3;
	public static final int REQ_GET_PHOTO_FROM_GALLERY = 4;
	public static final int REQ_CROP = 5;	
	
	
	/**
	 * Private preference
	 */
	public static final String PUSH_GCM = "push_gcm";
	public static final String PUSH_PRIVATE = "push_private";
	
	/**
	 * APP_ID
	 */
	public static final String PUSH_SENDER_ID = "YOUR_GCM_SENDER_ID";
	/**
	 * CouchDb State
	 */
	public static final String DELETED = "deleted";
	
	/**
	 * Int Defs
	 */
	public static final int TIME_TO_CHECK_NEW = 60000; 
	/**
	 * The reload interval is a sixth of the new-item check interval, 10000 against 60000.
	 */
	public static final int TIME_TO_RELOAD_MESSAGE = 10000; 
	public static final int SCROLL_DETECT_DISTANCE = 20;
	/**
	 * MEMBER_VIEW and MEMBER_SELECT are not final, so they are read at run time rather than
	 * inlined, any code may reassign them, and they cannot serve as switch case labels, which need
	 * constant expressions.
	 */
	public static int MEMBER_VIEW = 1;					//Only View Member's profile in a group.
	public static int MEMBER_SELECT = 2;					//Select a friend to chat.
	public static final long MAX_RECORDING_TIME_VOICE = 180000;
	public static final long MAX_RECORDING_TIME_VIDEO = 30;
	public static final int MAX_NUM_OF_ATTACHED_IMAGE = 10;
	public static final int MAX_LENGTH_OF_FEED_TEXT = 500;
	/**
	 * GUEST_USER_LEVEL has the same value, 4, as USER_LEVEL_4 below; changing one without the
	 * other makes them disagree.
	 */
	public static final int GUEST_USER_LEVEL = 4;
	/**
	 * The viewer modes take 0, 1 and 2, the same numbers the GET_ member filters and the push and
	 * sound settings use, so an int alone does not say which set it belongs to.
	 */
	public static final int VIEWER_BY_PATH = 0;			//View Picture by using Path (File)
	public static final int VIEWER_BY_URL = 1;				//View Picture by using Url
	public static final int VIEWER_BY_ID = 2;				//View Picture by using Document id and field id.
	public static final int EMAIL_TO_CERTIFY = 1;
	public static final int EMAIL_TO_FIND_PASSWORD = 2;
	public static final int LIST_AVATAR_REQUIRED_SIZE = 140;
	public static final int PROFILE_REQUIRED_SIZE = 400;
	public static final int PICTURE_THUMB_SIZE = 240;
	public static final int PICTURE_SIZE = 640;
	public static final int AVATAR_THUMB_SIZE = 120;
	/**
	 * These are numeric caps; MAX_FAVORITE_COUNT and MAX_CONTACT_COUNT further down are string
	 * keys, not numbers.
	 */
	public static final int MAX_FAVORITES = 10;
	public static final int MAX_CONTACTS = 20;
	public static final int SET_PUSH_FEED=0;
	public static final int SET_PUSH_COMMENT=1;
	public static final int SET_PUSH_CHAT=2;
	/**
	 * SET_PUSH_MAX is one past the highest push setting id, which equals the number of push
	 * settings, 3, so it fits as an array length or an exclusive loop bound; adding a setting
	 * means raising it.
	 */
	public static final int SET_PUSH_MAX=3;
	/**
	 * Sound setting ids also run 0 to 2 and overlap the push setting ids, so a value like 1 means
	 * vibration only when read as a sound setting.
	 */
	public static final int SET_SOUND_MUTE=0;
	public static final int SET_SOUND_VIBRATION=1;
	public static final int SET_SOUND_RINGTONE=2;
	public static final int GET_ALL_MEMBERS = 0;			//Show everyone
	public static final int GET_JOINED_MEMBERS = 1;		//Show others joining group
	public static final int GET_BESIDES_MEMBERS = 2;		//Show others who is not Joining
	
	/**
	 * USER_LEVEL
	 */
	public static final int USER_LEVEL_1 = 1;			//Master
	/**
	 * Levels run 1 to 4 with no zero, so an int field left at its Java default of 0 matches none
	 * of them.
	 */
	public static final int USER_LEVEL_2 = 2;			//User
	public static final int USER_LEVEL_3 = 3;			//Temporary User
	public static final int USER_LEVEL_4 = 4;			//Guest
	
	/**
	 * For Message TYPE
	 */
	public static final int MESSAGE_PHOTO = 0;
    /**
     * Message types run 0 to 5; MESSAGE_PHOTO is 0, which is also the default of an unset int
     * field, so an uninitialized type reads as a photo.
     */
    public static final int MESSAGE_TEXT = 1;
    public static final int MESSAGE_EMOTICON = 2;
    public static final int MESSAGE_LOCATION = 3;
    public static final int MESSAGE_VOICE = 4;
    public static final int MESSAGE_VIDEO = 5;
    
    /**
     * Emoticon Id
     */
    public static final int EMOTICON_HI = 0;
    /**
     * Emoticon ids form 48 contiguous values from EMOTICON_HI at 0 to EMOTICON_YES at 47; names
     * ending in 2 or 3 are separate ids, for example EMOTICON_SORRY is 13, SORRY2 is 37 and SORRY3
     * is 44.
     */
    public static final int EMOTICON_OK = 1;
    public static final int EMOTICON_CURIOUS = 2;
    public static final int EMOTICON_ANGRY = 3;
    public static final int EMOTICON_CRY = 4;
    public static final int EMOTICON_SULK = 5;
    public static final int EMOTICON_VACATION = 6;
    public static final int EMOTICON_SLEEP = 7;
    public static final int EMOTICON_DESPAIR = 8;
    public static final int EMOTICON_WOW = 9;
    public static final int EMOTICON_NO = 10;
    public static final int EMOTICON_SMILE = 11;
    public static final int EMOTICON_LOVE = 12;
    public static final int EMOTICON_SORRY = 13;
    public static final int EMOTICON_GOOD = 14;
    public static final int EMOTICON_SURPRISED = 15;
    public static final int EMOTICON_TIRED = 16;
    public static final int EMOTICON_BEST = 17;
    public static final int EMOTICON_BIRTHDAY = 18;
    public static final int EMOTICON_ALCOHOL = 19;
    public static final int EMOTICON_BAH = 20;
    public static final int EMOTICON_BUSY = 21;
    public static final int EMOTICON_HAPPY = 22;
    public static final int EMOTICON_THANKS = 23;
    public static final int EMOTICON_BEST2 = 24;
    public static final int EMOTICON_CURIOUS2 = 25;
    public static final int EMOTICON_FANTASTIC = 26;
    public static final int EMOTICON_GREETING = 27;
    public static final int EMOTICON_JUMP = 28;
    public static final int EMOTICON_LOVEYOU = 29;
    public static final int EMOTICON_THANKS2 = 30;
    public static final int EMOTICON_ZZANG = 31;
    public static final int EMOTICON_ASK = 32;
    public static final int EMOTICON_GOOD2 = 33;
    public static final int EMOTICON_HI2 = 34;
    public static final int EMOTICON_LOVE2 = 35;
    public static final int EMOTICON_SHY = 36;
    public static final int EMOTICON_SORRY2 = 37;
    public static final int EMOTICON_WELCOME = 38;
    public static final int EMOTICON_WOW2 = 39;
    public static final int EMOTICON_CONGRATULATION = 40;
    public static final int EMOTICON_EMBARRASS = 41;
    public static final int EMOTICON_OK2 = 42;
    public static final int EMOTICON_PLEASE = 43;
    public static final int EMOTICON_SORRY3 = 44;
    public static final int EMOTICON_UNCOMFORTABLE = 45;
    public static final int EMOTICON_YEAH = 46;
    public static final int EMOTICON_YES = 47;
    
    /**
     * File path
     */
    public static final String DATA_DIR_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() +File.separatorChar+ "HairBotox";
	/**
	 * DATA_DIR_PATH is not a compile-time constant. It is computed once, when Const is first
	 * initialized, from the external storage directory at that moment, while reading only literal
	 * constants does not initialize the class. Static fields initialize in text order, so the
	 * paths built on it must stay below it. With storage at /storage/emulated/0 this line gives
	 * /storage/emulated/0/HairBotox/Camera.
	 */
	public static final String CAMERA_PATH = DATA_DIR_PATH +File.separatorChar+ "Camera";
	public static final String DOWNLOAD_PATH = DATA_DIR_PATH +File.separatorChar+ "Download";
	/**
	 * TEMP_IMAGE_FILE is a bare file name with no directory part; it names a location only once
	 * joined to a folder.
	 */
	public static final String TEMP_IMAGE_FILE = "temp.png";
	
	
	/**
	 * StartKey & End Key
	 */
	public static final String IMOTICON_START_TAG = "<br/><img class=\"hb_emotiocon\" src=\"";
	/**
	 * The start text ends by opening the src attribute quote and this end text begins by closing
	 * it and adds a fixed width and height of 120; joining start, e.png and end puts e.png as the
	 * src value, so the URL placed between them must not itself contain a double quote.
	 */
	public static final String IMOTICON_END_TAG  = "\" width=120 height=120 />";
	public static final String GALLERY_IDS_PREFIX = "[gallery ids=";
	
	
	/**
	 * Param String
	 */
	public static final String POST_TEXT = "post_text";
	public static final String POST_IMAGES = "post_images";
	public static final String AUTHOR = "author";
	public static final String EMAIL = "email";
	public static final String EMAIL_STATUS = "email_status";
	public static final String USER_NAME = "user_name";
	public static final String PASSWORD = "password";
	public static final String SELECTED = "selected";
	public static final String GENDER = "gender";
	/**
	 * PHONE_NUMBER sends phonenumber, while PHONE_NUM further down holds phonenum; the two keys
	 * differ and are not interchangeable.
	 */
	public static final String PHONE_NUMBER = "phonenumber";
	public static final String PHONE_NUMBER_ONOFF = "phonenumber_onoff";
	public static final String ADDRESS = "address";
	public static final String BIRTHDAY = "birthday";
	public static final String BIRTHDAY_ONOFF = "birthday_onoff";
	public static final String COMMENT_ONOFF = "comment_onoff";
	public static final String CHAT_ONOFF = "chat_onoff";
	public static final String FEED_ONOFF= "feed_onoff";
	public static final String ABOUT = "about";
	public static final String MESSAGE = "message";
	/**
	 * CONTENT and CONTENTS differ only by a trailing s, as do COMMENT and COMMENTS below; picking
	 * the wrong one names a different field.
	 */
	public static final String CONTENT = "content";
	public static final String CONTENTS = "contents";
	public static final String CONTENT_TYPE = "content_type";
	public static final String LINK = "link";
	public static final String STUB = "stub";
	public static final String TOKEN = "token";
	public static final String FROM_USER_NAME = "from_user_name";
	/**
	 * POST_ID, post_id, and POSTID below, postid, are different keys.
	 */
	public static final String POST_ID = "post_id";
	public static final String EMOTICON_IMAGE_URL = "emoticon_image_url";
	public static final String USER_IMAGE_URL = "user_image_url";
	/**
	 * ID is id while _ID below is _id, and likewise REV and _REV; the underscore forms are
	 * separate field names.
	 */
	public static final String ID = "id";
	public static final String FROM_USER_ID = "from_user_id";
	public static final String MESSAGE_ID = "message_id";
	public static final String ONLINE_STATUS = "online_status";
	public static final String ONLINE = "online";
	public static final String OFFLINE = "offline";
	public static final String AWAY = "away";
	public static final String BUSY = "busy";
	/**
	 * FEED_URL and URL both hold url, so they address the same field; writing both into one map
	 * leaves only the second value.
	 */
	public static final String FEED_URL = "url";
	public static final String MESSAGE_TARGET_TYPE = "message_target_type";
	public static final String OWNER_ID = "owner_id";
	public static final String TARGET_ID = "target_id";
	public static final String TARGET_TYPE = "target_type";
	public static final String TO_USER_ID = "to_user_id";
	public static final String MESSAGE_TYPE = "message_type";
	/**
	 * The polling update type is the short text pol, and comparisons must use that exact value.
	 */
	public static final String MESSAGE_UPDATE_TYPE_POLLING = "pol";
	public static final String MESSAGE_UPDATE_TYPE_SCROLL = "scroll";
	public static final String POSITION = "position";
	public static final String GROUP = "group";
	public static final String GROUP_CATEGORY = "group_category";
	public static final String VALUE = "value";
	public static final String TOTAL_ROW = "total_rows";
	public static final String ROWS = "rows";
	public static final String OVERWRITE = "overwrite";
	public static final String PAGE_DOWN = "page_down";
	public static final String INVITE = "invite";
	public static final String REASON = "reason";
	public static final String LOCATION = "location";
	public static final String EMOTICON = "emoticon";
	public static final String FEED = "feed";
	public static final String FILE = "file";
	public static final String DOC = "doc";
	public static final String UPLOADS = "uploads";
	
	/**
	 * Update Group Title
	 */
	public static final String UPDATE_ROOM_NAME_SUCCESS = "1";
	/**
	 * Room name results are strings, so a response is matched by string equality: 1 as text
	 * matches UPDATE_ROOM_NAME_SUCCESS, but 01 or the int 1 matches neither.
	 */
	public static final String UPDATE_ROOM_NAME_SAME = "2";
	
	/**
	 * Keys to use request to server
	 */
	public static final String DELETE_TYPE = "delete_type";
	public static final String DELETE_AT = "delete_at";
	public static final String EXIT = "exit";
	public static final String CERTIFY_TO_CREATE = "create";
	public static final String CERTIFY_TO_FIND = "find";
	
	/**
	 * Comment params
	 */
	public final static String COMMENT = "comment";
	public final static String COMMENTS = "comments";
	public final static String COMMENT_PARENT = "comment_parent";
	
	/**
	 * Database params
	 */
	public static final String ANDROID_PUSH_TOKEN = "android_push_token";
	public static final String PRIVATE_PUSH_TOKEN = "private_push_token";
	public static final String IOS_PUSH_TOKEN = "ios_push_token";
	public static final String TOKEN_TIMESTAMP = "token_timestamp";
	public static final String AVATAR_FILE_ID = "avatar_file_id";
	public static final String AVATAR_NAME = "avatar_name";
	public static final String AVATAR_THUMB_FILE_ID = "avatar_thumb_file_id";
	public static final String PICTURE_FILE_ID = "picture_file_id";
	public static final String PICTURE_THUMB_FILE_ID = "picture_thumb_file_id";
	public static final String VIDEO_FILE_ID = "video_file_id";
	public static final String VOICE_FILE_ID = "voice_file_id";
	
	/**
	 * Error Code & Error Message
	 */
	public static final String ERROR_NOT_ENOUGH_PARAM = "Required field";
	/**
	 * Error texts are matched by exact, case-sensitive string equality, so required field in lower
	 * case does not equal ERROR_NOT_ENOUGH_PARAM.
	 */
	public static final String ERROR_NONE = "Success";
	public static final String INVALID_TOKEN = "Invalid token";
	public static final String ERROR_FAILED_CREATE_USER = "Create User Error";
	public static final String ERROR_FAILED_CREATE_EMAIL = "Create Email Fail";
	public static final String ERROR_EXIST_EMAIL = "Already exist Email";
	public static final String ERROR_EXIST_USER_NAME = "Already exist user name";
	public static final String ERROR_EXIST_PHONE_NUMBER = "Already exist phone number";
	
	/*
     *  Common Error code
     */
    public static final String ERROR = "error";
    
    /*
     * Send params
     */
    public static final String AUTHOR_EMAIL = "author_email";
    public static final String AUTHOR_URL = "author_url";
    public static final String USER_ID = "user_id";
    public static final String NEW_TYPE = "new_type";
    public static final String PRODUCT_NAME = "product_name";
    public static final String SHOP_NAME = "shopname";
    
    /**
     * These key texts differ from their field names: DEVICE_ID sends dev_id and OS_VERSION sends
     * os_ver, so search by value when tracing a request.
     */
    public static final String DEVICE_ID = "dev_id";
    public static final String DEV_MODEL = "dev_model";
    public static final String OS_ID = "os_id";
    public static final String OS_VERSION = "os_ver";
    
    /**
     * Get response from Server 
     */
    public static final String AUTH_CODE = "authCode";
    /**
     * LOGIN_ERROR's value login is a prefix of LOGIN_SUCCESS's login_success, so a startsWith test
     * on login matches both; only equals tells them apart.
     */
    public static final String LOGIN_ERROR = "login";
    public static final String LOGIN_SUCCESS = "login_success";
    
    
    /**
     * PushGCM params
     */
    public static final String PUSH_MESSAGE = "message";
    /**
     * Push payload keys are camelCase, unlike most keys here, and PUSH_MESSAGE carries the same
     * text as MESSAGE.
     */
    public static final String PUSH_FROM_GROUP_ID = "groupId";
    public static final String PUSH_FROM_NAME = "fromUserName";
    public static final String PUSH_FROM_USER_ID = "fromUser";
    /**
     * PUSH_FROM_TYPE shares the text type with TYPE, and the push target types group and user
     * equal GROUP and USER, so these pairs cannot be told apart by value.
     */
    public static final String PUSH_FROM_TYPE = "type";
    
    
    /*
     * Push types
     */
    public static final String PUSH_TYPE_GROUP = "group";
    public static final String PUSH_TYPE_USER = "user";
    
    /*
     * Profile Edit
     */
    public static final String LEVEL = "user_level";
    /**
     * LEVEL's key text is user_level, not level.
     */
    public static final String USER = "user";
    public static final String BODY = "body";   
    public static final String MALE = "male";
    public static final String FEMALE = "female";
    
    
    public static final String DATE = "date";
    public static final String PHONE_NUM = "phonenum";
    public static final String URL = "url";
    public static final String DESCRIPTION = "description";
    public static final String GROUP_ID = "group_id";
    public static final String _ID = "_id";
    public static final String MODIFIED = "modified";
    public static final String LONGITUDE = "longitude";
    public static final String LATITUDE = "latitude";
    public static final String COUNT = "count";
    public static final String LENGTH = "length";
    
    public static final String ORDER = "order";
    public static final String TO_USER_NAME = "to_user_name";
    public static final String TO_GROUP_ID = "to_group_id";
    public static final String TO_GROUP_NAME = "to_group_name";
    public static final String NAME = "name";
    /**
     * GROUP_CATEGORY_AVATAR holds a file name with an extension rather than a field key like its
     * neighbours.
     */
    public static final String GROUP_CATEGORY_AVATAR = "picture.png";
    public static final String CATEGORY_ID = "category_id";
    public static final String CATEGORY_NAME = "category_name";
    
    public static final String TITLE = "title";
    public static final String DESC = "desc";
    /**
     * IS_NEW, like LAST_INDEX below, uses camelCase text, while most keys use lower case with
     * underscores.
     */
    public static final String IS_NEW = "isNew";
    
    public static final String CTIME = "ctime";
    public static final String _REV = "_rev";
    
    /*
     * Db document name
     */
    public static final String WATCHING_GROUP_LOG = "watching_group_log";
    public static final String FAVORITE_GROUPS = "favorite_groups";
    public static final String USER_GROUP = "user_group";
    public static final String RECENT_ACTIVITY = "recent_activity";
    public static final String CONTACTS = "contacts";
    public static final String APP_ID = "app_id";
    
    // Image Key Names
    public static final String IMAGE = "image";
    public static final String IMAGE_LIST = "image_list";
    public static final String LAST_INDEX = "lastIndex";
    
    // sendMessage
    public static final String READ_COUNT = "read_count";
    public static final String READ_AT = "read_at";
    public static final String CREATED = "created";
    /**
     * ATTACHMENTS and _ATTACHMENTS further down both hold _attachments; either name yields the
     * same key.
     */
    public static final String ATTACHMENTS = "_attachments";
    public static final String TEXT = "text";
    public static final String VOICE = "voice";
    public static final String VIDEO = "video";
    public static final String DATA = "data";
    public static final String BITS = "bits";
    /**
     * NULL is the four-letter text null, not the null reference: NULL.equals(x) is true when x
     * holds that text and false when x is null.
     */
    public static final String NULL = "null";
    
    public static final String POST_TITLE = "post_title";
    public static final String POST_CONTENT = "post_content";
    
    /**
     * The public chat id is a string, so it is matched with equals against string ids, not against
     * the int 1.
     */
    public static final String PUBLIC_CHAT_ID = "1";
    public static final String ACTIVITY_SUMMARY = "activity_summary";
    
    public static final String MESSAGES = "messages";
    public static final String NOTIFICATIONS = "notifications";
    
    public static final String RESULT = "result";
    
    public static final String IMAGES_ID = "images_id";
    public static final String LAST_LOGIN = "last_login";
    
    public static final String KEY = "key"; 
    public static final String REV = "rev"; 
    public static final String VALID = "valid"; 
    public static final String _ATTACHMENTS = "_attachments"; 
    public static final String THUMBNAIL = "thumbnail";
    
    public static final String REVPOS = "revpos";
    public static final String OK = "ok";
    /*
     * Category request id
     */
    public static final String LOCAL_AREA1 = "localbig";
    public static final String LOCAL_AREA2 = "localsma";
    public static final String LOCAL_AREA3 = "localarea";
    
    /*
     * Recent contacts
     */
    public static final String MAX_CONTACT_COUNT = "max_contact_count";
    
    /*
     * Favorite groups:
     */
    public static final String MAX_FAVORITE_COUNT = "max_favorite_count";
    public static final String SOUND_TYPE = "sound_type";
    public static final String POSTID = "postid";
    public static final String TYPE = "type";
    
    
    /**
     * Activity Summary
     */
    public static final String MEMBER_COUNT = "member_cnt";
    /**
     * These keys abbreviate count as cnt, so member_cnt and user_cnt differ from the text held by
     * COUNT.
     */
    public static final String USER_COUNT = "user_cnt";
    public static final String NOTICE_URL = "notice_url";
    
    /**
     * The prefix has no separator after the word, so any string beginning with failed, including
     * failed itself, starts with it.
     */
    public static final String FAILED_MESSAGE_PREFIX = "failed";
    
    
}
