/*
 * Gathers server endpoints as string constants, all but three built from BASE_URL. Most are
 * grouped under three prefixes on that root. SPIKA_APIS is used for chat, group, message, room and
 * user calls, and VSNS_APIS for account, invitation, post, shop and settings calls. The third
 * group is pages under the wordpress/ path. A constant ending in a slash expects a value appended
 * as a final path segment, one ending in a question mark or an equals sign expects query text
 * appended, and the rest end at the endpoint name. Changing BASE_URL moves every URL here except
 * PRIVATE_PUSH_URL, which is written out on its own.
 */
package com.ixvato.vsns.hairbotox.util;

public class ServerApis 
{
	/**
	 * Root for every URL below except PRIVATE_PUSH_URL; it ends in a slash because every path
	 * joined to it starts without one.
	 */
	public static final String BASE_URL = "http://app-server.example/";
	
	/**
	 * Host name only, with no scheme or path, so it cannot be joined to paths the way BASE_URL is.
	 */
	public static final String PRIVATE_PUSH_URL = "app-server.example";
	
	/**
	 * Prefix for the first two blocks and for SEARCH_GROUPS_URL, e.g. CREATE_GROUP is BASE_URL
	 * followed by spika/wwwroot/api/createGroup.
	 */
	public static final String SPIKA_APIS = BASE_URL + "spika/wwwroot/api/";
	/**
	 * Prefix for the block marked VSNS apis.
	 */
	public static final String VSNS_APIS = BASE_URL + "biz/v1/";

	/**
	 * A bare name rather than a path; nothing here joins it to BASE_URL.
	 */
	public static final String HYBRID_APIS = "hbHybrid";
	
	
	public static final String FILE_UPLOADER_URL = SPIKA_APIS + "fileuploader";
	public static final String CREATE_GROUP = SPIKA_APIS + "createGroup";
	
	public static final String FIND_GROUP_CATEGORIES = SPIKA_APIS + "findAllGroupCategory";
	/**
	 * The findGroup and findUser constants end in the lookup field and a slash, so the search
	 * value is appended directly, e.g. FIND_GROUP_BY_ID followed by a group id.
	 */
	public static final String FIND_GROUP_BY_NAME = SPIKA_APIS + "findGroup/name/";
	public static final String FIND_GROUP_BY_CATEGORY_ID = SPIKA_APIS + "findGroup/categoryId/";
	public static final String FIND_GROUP_BY_ID = SPIKA_APIS + "findGroup/id/";
	
	public static final String FIND_USER_BY_NAME = SPIKA_APIS + "findUser/name/";
	public static final String FIND_USER_BY_EMAIL = SPIKA_APIS + "findUser/email/";
	public static final String FIND_USER_BY_ID = SPIKA_APIS + "findUser/id/";
	
	public static final String SUBSCRIBE_GROUP = SPIKA_APIS + "subscribeGroup";
	public static final String UNSUBSCRIBE_GROUP = SPIKA_APIS + "unSubscribeGroup";	
	public static final String WATCH_GROUP = SPIKA_APIS + "watchGroup";
	public static final String UNWATCH_GROUP = SPIKA_APIS + "unWatchGroup";
	
	public static final String SEND_MESSAGE_TO_GROUP = SPIKA_APIS + "sendMessageToGroup";
	public static final String SEND_COMMENT = SPIKA_APIS + "sendComment";
	public static final String UPDATE_GROUP = SPIKA_APIS + "updateGroup";
	/**
	 * UPDATE_GROUP_NAME and UPDATE_GROUP_PUSH take a trailing path value, while UPDATE_GROUP and
	 * DELETE_GROUP are complete as written.
	 */
	public static final String UPDATE_GROUP_NAME = SPIKA_APIS + "updateGroupName/";
	public static final String UPDATE_GROUP_PUSH = SPIKA_APIS + "updateGroupPush/";
	public static final String DELETE_GROUP = SPIKA_APIS + "deleteGroup";
	
	/**
	 * Message and comment lookups end in a slash for the group or message id that follows.
	 */
	public static final String FIND_GROUP_MESSAGES = SPIKA_APIS + "groupMessages/";
	public static final String FIND_MESSAGE_BY_ID = SPIKA_APIS + "findMessageById/";
	
	public static final String FIND_COMMENTS_BY_MESSAGE_ID = SPIKA_APIS + "comments/";
	
	/**
	 * A name rather than a URL, so it is not built from BASE_URL.
	 */
	public static final String DATABASE = "spika";

	
	// Spika apis
	public static final String AUTH_URL = SPIKA_APIS + "auth?";
	/**
	 * These end in a question mark, so callers add name=value pairs joined with ampersands.
	 */
	public static final String PASSWORDREMINDER_URL = SPIKA_APIS + "resetPassword?";
	public static final String SEARCH_USERS_URL = SPIKA_APIS + "searchUsers?";
	public static final String CHECKUNIQUE_URL = SPIKA_APIS + "checkUnique?";
	public static final String UNREGISTER_PUSH_URL = SPIKA_APIS + "unregistToken?";
	public static final String FILE_DOWNLOADER_URL = SPIKA_APIS + "filedownloader?";
	/**
	 * From here the SPIKA_APIS constants return to path style: a trailing slash means an id
	 * follows, none means the path is complete.
	 */
	public static final String SEND_MESSAGE_TO_USER = SPIKA_APIS + "sendMessageToUser";
	public static final String FIND_USER_MESSAGES = SPIKA_APIS + "userMessages/";
	public static final String SET_DELETE = SPIKA_APIS + "setDelete";
	public static final String FIND_ALL_EMOTICONS = SPIKA_APIS + "Emoticons";
	public static final String FIND_USERACTIVITY_SUMMARY = SPIKA_APIS + "activitySummary";
	public static final String UPDATE_USER = SPIKA_APIS + "updateUser";

	public static final String ADD_CONTACT = SPIKA_APIS + "addContact";
	public static final String REMOVE_CONTACT = SPIKA_APIS + "removeContact";
	
	public static final String CREATE_CHAT_ROOM = SPIKA_APIS + "createRoom";
	/**
	 * Room and member lookups take the room or user id as the last path segment.
	 */
	public static final String GET_CHAT_ROOM_LIST = SPIKA_APIS + "getRoomListEx/";
	public static final String GET_CHAT_ALL_MEMBERS = SPIKA_APIS + "getTotalUserList/";
	public static final String GET_CHAT_BESIDES_MEMBERS = SPIKA_APIS + "getOtherMem/";
	public static final String GET_CHAT_JOINED_MEMBERS = SPIKA_APIS + "getRoomMem/";
	public static final String ADD_CHAT_MEMBERS = SPIKA_APIS + "addChatMem";
	
	/**
	 * SEND_CHAT maps to the enterChat path, whereas the other chat constants share their path's
	 * wording.
	 */
	public static final String SEND_CHAT = SPIKA_APIS + "enterChat";
	
	public static final String UPDATE_CHAT = SPIKA_APIS + "updateChat/";
	
	public static final String EXIT_CHAT = SPIKA_APIS + "exitChat/";
	
	public static final String GET_NEW_CHAT = SPIKA_APIS + "getNewChat/";
	
	public static final String GET_ALL_IMAGE = SPIKA_APIS + "getAllImage/";
	
	public static final String GET_USER_INFO_BY_ID = SPIKA_APIS + "getUserInfoById/";
	
	public static final String GET_AVATAR_FILE_ID = SPIKA_APIS + "GetAvatarFileId/";
	
	public static final String COMMENTS_COUNT = SPIKA_APIS + "commentsCount/";


	// VSNS apis
	public static final String LOGIN = VSNS_APIS + "login";
	/**
	 * Invitation, certification and password-recovery calls take their code or address as a
	 * trailing segment.
	 */
	public static final String CHECK_INVITE = VSNS_APIS + "checkInvite/";
	public static final String ACCEPT_INVITE = VSNS_APIS + "acceptInvite/";
	public static final String CREATE_USER = VSNS_APIS + "createuser";
	public static final String CERTIFY_EMAIL = VSNS_APIS + "emailAuth/";
	public static final String CERTIFY_PHONE = VSNS_APIS + "authNumber/";
	public static final String FIND_PASSWORD = VSNS_APIS + "findPwd/";
	public static final String CHANGE_PASSWORD = VSNS_APIS + "changePwd";
	public static final String ADD_POST = VSNS_APIS + "addpost";
	public static final String ADD_HAIRSHOP = VSNS_APIS + "addshop";
	public static final String REPORT_POST = VSNS_APIS + "reportpost"; 
	public static final String SEARCH_MEMBERS = VSNS_APIS + "searchMember/";
	public static final String GET_MEMBERS = VSNS_APIS + "getMember/";
	public static final String UPDATE_PROFILE = VSNS_APIS + "updateUserProfile";
	
	public static final String GET_LIKE_MEMBERS = VSNS_APIS + "userLikeList/";
	public static final String GET_PRODUCT_LIST = VSNS_APIS + "getProductList";
	public static final String GET_NEW_TAG = VSNS_APIS + "getNewTag/";
	public static final String GET_SHARING_DATA = VSNS_APIS + "getSharingData/";
	public static final String GET_LINK_TO_SHARE = VSNS_APIS + "getLinkToShare/";
	public static final String GET_SHOP_COUNT = VSNS_APIS + "getShopCount/";
	public static final String UPDATE_TOKEN = VSNS_APIS + "updateToken";
	
	public static final String INVITE_USER = VSNS_APIS + "inviteUser";
	public static final String UPDATE_PASSWORD = VSNS_APIS + "updatePwd";
	public static final String CREATE_EMAIL = VSNS_APIS + "createEmail";
	public static final String GET_EMAIL_STATUS = VSNS_APIS + "getEmailStatus/";
	public static final String REMOVE_EMAIL = VSNS_APIS + "removeEmail/";
	/**
	 * Settings updates end in a slash, so the chosen value or user id is appended to the path.
	 */
	public static final String UPDATE_PUSH_SET = VSNS_APIS + "updatePushSet/";
	public static final String UPDATE_SOUND_SET = VSNS_APIS + "updateSoundSet/";
	public static final String GET_ADMINISTRATOR = VSNS_APIS + "getOperatorInfo";
	public static final String ORDER_PRODUCT = VSNS_APIS + "orderProduct";
	
	////////////////////////// Public Server Apis //////////////////////////////
	
	public static final String WORDPRESS_URL = BASE_URL + "wordpress/";
	
	/**
	 * The pages below sit under the wordpress/ path, and most pick a page through a page_id query
	 * value.
	 */
	public static final String PROMOTION_BANNER_URL = BASE_URL + "wordpress/preview-hbpromotion.php";
	
	public static final String PROMOTION_URL = BASE_URL + "wordpress/?page_id=19";
	
	public static final String PROMOTION_VIEW_URL = BASE_URL + "wordpress/?hbpromotion=";
	
	public static final String XMLRPC_URL = BASE_URL + "wordpress/xmlrpc.php";
	
	public static final String HAIRSHOP_URL = BASE_URL + "wordpress/?page_id=17";
	
	/**
	 * Search variants reuse their page's query and end in find_item=, so the search term completes
	 * that parameter.
	 */
	public static final String HAIRSHOP_SEARCH_URL = BASE_URL + "wordpress/?page_id=17&find_item=";
	
	public static final String AGENCY_URL = BASE_URL + "wordpress/?page_id=18";
	
	public static final String AGENCY_SEARCH_URL = BASE_URL + "wordpress/?page_id=18&find_item=";
	
	public static final String NOTICE_URL = BASE_URL + "wordpress/?page_id=13";
	
	public static final String HELP_URL = BASE_URL + "wordpress/?page_id=14";
	
	public static final String PRODUCT_URL = BASE_URL + "wordpress/?page_id=15";
	
	public static final String PROCEDURE_URL = BASE_URL + "wordpress/?page_id=16";
	
	/**
	 * Ends in a question mark, so login parameters are appended as a query string.
	 */
	public static final String LOGIN_URL = BASE_URL + "wordpress/wp-hb-gohome.php?";
	
	/**
	 * FEED_URL and SEARCH_URL end in an empty parameter that a post id or search text completes.
	 */
	public static final String FEED_URL = BASE_URL + "wordpress/?p=";
	
	public static final String SEARCH_URL = BASE_URL + "wordpress/?s=";
	
	public static final String INVITATION_URL = BASE_URL + "invitation.php";
	
	public static final String ACCESS_TERMS_URL = BASE_URL + "wordpress/rules/rules_first.php";
	
	public static final String PRIVACY_POLICY_URL = BASE_URL + "wordpress/rules/rules_second.php";
	
	/**
	 * Unlike its neighbours this one is built from SPIKA_APIS, not the wordpress/ path.
	 */
	public static final String SEARCH_GROUPS_URL = SPIKA_APIS + "searchGroups/name/";
	
	/**
	 * Emoticon image folders, one per upload directory; an image file name is appended to one of
	 * them to form a full image URL.
	 */
	public static final String EMOTICON_URL_PAGE1 = BASE_URL + "wordpress/wp-content/uploads/2014/06/";
	
	public static final String EMOTICON_URL_PAGE2 = BASE_URL + "wordpress/wp-content/uploads/2014/08/";
	
	public static final String EMOTICON_URL_PAGE3 = BASE_URL + "wordpress/wp-content/uploads/2014/09/";
	
	public static final String EMOTICON_URL_PAGE4 = BASE_URL + "wordpress/wp-content/uploads/2015/05/";
	
	public static final String EMOTICON_URL_PAGE5 = BASE_URL + "wordpress/wp-content/uploads/2015/06/";
}
