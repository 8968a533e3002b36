/*
 * Holds the fixed settings the push receivers read. These are the app ID that incoming message
 * tables must match, delivery host and port pairs, and the package and class names used to build
 * intents. Also here are the notification icon, template codes and the JSON keys that MessageTable
 * looks up.
 */
package kr.co.prilevio.push;

import com.ixvato.vsns.hairbotox.R;

import java.util.Arrays;
import java.util.List;

public class PushConfClient {

    /*********************************************/
    // 기본값
    /*********************************************/
    public static final String APP_ID = "HB";

    public static final boolean ISREAL = false;

    public static final String DELIVERY_ADDR_REAL = "push-server.example";
    public static final String DELIVERY_PORT_REAL = "7777";

    public static final String DELIVERY_ADDR_DEV  = "push-server.example";
    public static final String DELIVERY_PORT_DEV  = "7777";

    /**
     * Used both for raw sound lookup and for the android.resource URI, so it must match the
     * package that holds the sound resources.
     */
    public static final String STR_PACKAGE_NAME = "com.ixvato.vsns.hairbotox";

    public static final String STR_CLS_NAME_MAINACTIVITY_APP = "";

    /**
     * Compared against the top activity in processMessage and launched by showCustomPopup.
     */
    public static final String STR_CLS_NAME_POPUP_CUSTOM = "kr.co.prilevio.push.popup.PushCustomPopupNoti";

    public static final int RES_ID_ICON_APP = R.drawable.icon_feed_notification;
    /*********************************************/
    // 템플릿 코드
    /*********************************************/
    public static List<String> arrTemplCode = Arrays.asList("HB_TMP_001"
            											   , "HB_TMP_002");

    /*********************************************/
    // JSON 메시지 테이블 키
    /*********************************************/
    public static final String MSGTABLE_KEY_APP  	= "app"; 		
    /**
     * Each key must match the JSON the server sends; a key that doesn't match leaves its
     * MessageTable field at the default.
     */
    public static final String MSGTABLE_KEY_TITLE  	= "title"; 		
    public static final String MSGTABLE_KEY_BADGE 	= "badge";
    public static final String MSGTABLE_KEY_PARAM 	= "param"; 		 
    public static final String MSGTABLE_KEY_SOUND 	= "sound"; 		 
    public static final String MSGTABLE_KEY_SENDER  = "sender"; 		 
    public static final String MSGTABLE_KEY_EXT     = "ext"; 		
    /**
     * Its value is read as a header, a comma, then the payload that is kept.
     */
    public static final String MSGTABLE_KEY_IMG     = "img"; 	
    public static final String MSGTABLE_KEY_TEMPLATE = "template"; 	
}
