/*
 * Gathers constant values shared across the library: agent package and service class names, action
 * names, message and image key strings, and popup type indices with a matching list of type codes.
 */
package kr.co.prilevio.TRPushLib.core;

import java.util.Arrays;
import java.util.List;

public class  PushConfCore {
	
	public static final String STR_VERSION = "1.0.7"; 
	public static final String STR_APK_FILENAME = "TRPushAgent.apk";
	/**
	 * STR_PKG_NAME_AGENT and STR_PKG_DEFAULT hold the same package string, and
	 * STR_CLS_NAME_SERVICE names a class inside that package.
	 */
	public static final String STR_PKG_NAME_AGENT = "kr.co.prilevio.TRPushAgent";
	
	public static final String STR_KEY_EXT = "";
	
	public static final String STR_PKG_DEFAULT = "kr.co.prilevio.TRPushAgent";
	public static final String STR_CLS_NAME_SERVICE = "kr.co.prilevio.TRPushAgent.TRPushAgentService";
	
	/**
	 * These indices match positions in arrPopupTypeCode, so index 1 selects "jpg" and index 2
	 * selects "png".
	 */
	public static final int POPUPTYPE_INDEX_TXT = 0;
	public static final int POPUPTYPE_INDEX_JPG = 1;
	public static final int POPUPTYPE_INDEX_PNG = 2;
	public static final int POPUPTYPE_INDEX_HTM = 3;
	
	public	static final String STR_KEY_SERVICE_CLASS   = "ThunderRiderPushServiceClass";
	public	static final String STR_KEY_SERVICE_PACKAGE   = "ThunderRiderPushServicePackage";
	
	public 	static final String STR_SITE_NAME = "dwims";
	
	public	static final String STR_ACTION_MESSAGE_RECEIVED	=	"kr.co.prilevio.TRPushAgent.MESSAGE_RECEIVED";
	public 	static final String STR_ACTION_BIND_REQUEST = "kr.co.prilevio.TRPushAgent.BIND_REQUEST";
	
	public static final byte ID_APP_INVALID  = -1;
	
	public	static final String	STR_KEY_MESSAGE_TEMPLATE	=	"msgTemplate";

	public	static final String	STR_KEY_MESSAGE_ID			=	"msgId";
	public	static final String	STR_KEY_MESSAGE_TITLE		=	"msgTitle";
	public	static final String	STR_KEY_MESSAGE_PARAM		=	"msgParam";
	public	static final String	STR_KEY_MESSAGE_TABLE		=	"msgTable";

	public	static final String	STR_KEY_IMAGE_URL			=	"imgUrl";
	public	static final String	STR_KEY_IMAGE_BIN			=	"imgBin";
	public	static final String	STR_KEY_APP_ID				=	"appId";
	public	static final String	STR_KEY_FOREGROUND			=	"foreGround";
	
	/**
	 * The list from Arrays.asList has a fixed size. Its elements can be replaced, but adding or
	 * removing throws UnsupportedOperationException.
	 */
	public  static List arrPopupTypeCode = Arrays.asList("txt", "jpg", "png",  "");
}
