/*
 * Builds JSON requests for the push server, passes them to a PushNetworkController, and turns the
 * matching responses into listener callbacks. Each request names its operation in a func field and
 * carries the app ID from the shared PushConf. A request stores its listener in a field that the
 * response handler reads later. So only the most recent listener of each kind gets called, and a
 * response with no earlier request finds null.
 */
package kr.co.prilevio.TRPushLib;

import android.content.Context;

import kr.co.prilevio.TRPushLib.etc.LogUtility;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.PushNetworkController;
import unnamed.NetworkResponse;

public class NetworkManager {

    public interface GCMResultListener {
        public void onSuccess(String strRegGcm);
        public void onFail();
    }

    /**
     * Extends AgentStatusListener so the same object can go on to checkAgent and receive the agent
     * callbacks.
     */
    public interface LoginProcessListener extends AgentStatusListener {
        public void onNewUser();
        public void onError(int nErrorCode, String strUrl, String strTitle);
    }

    public interface UserInfoResultListener {
        public void onUserInfoResult(String strUserNo, String strPhoneNo, String strName);
    }

    private PushNetworkController m_pPushNetworkController;

    private GCMResultListener m_lGcmListener;
    private LoginProcessListener m_lLoginListener;

    private Context ctx;

    public NetworkManager(Context ctx, String strUrl) {
        this.ctx = ctx;
        this.m_pPushNetworkController = new PushNetworkController(this, strUrl);
    }

    /**
     * Identifies the user by number and sends the phone number in the devID field; the name
     * argument is not sent.
     */
    public void requestGetUserInfo_old(String strUserNo, String strUserName, String strPhoneNo) {

        PushNetworkController con = m_pPushNetworkController;

        JSONObject object = new JSONObject();
        String jsnStr = null;
        try {
            object.put("func", "userinfo_old");
            object.put("userNo", strUserNo);
            object.put("appID", ThunderRiderPush.getInstance().getPushConf().m_strAppID);
            object.put("devID", strPhoneNo);

            jsnStr = object.toString();

            LogUtility.common_l(false, "netCon", "requestGetUserInfo -> jStr:[" + jsnStr + "]");
        } catch (JSONException e) {
            e.printStackTrace();
        }


        if (jsnStr != null) con.sendRequest(jsnStr);
    }

    public void responseGetUserInfo_old(NetworkResponse pMsg, String strUserNo, String strNewUserNo, String strGmailID,
                                        String strPhoneNo, String strAddUserYN) {
    }

    public void requestGetUserInfo_new(String strPhoneNumber, LoginProcessListener lResult) {
        m_lLoginListener = lResult;
        PushNetworkController con = m_pPushNetworkController;
        String strAppID = ThunderRiderPush.getInstance().getPushConf().m_strAppID;

        JSONObject object = new JSONObject();
        String jsnStr = null;
        try {
            object.put("func", "userinfo_new");
            object.put("appID", ThunderRiderPush.getInstance().getPushConf().m_strAppID);
            object.put("devID", strPhoneNumber);

            jsnStr = object.toString();

            LogUtility.common_l(false, "netCon", "requestGetUserInfo -> jStr:[" + jsnStr + "]");
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // If building the JSON fails, nothing is sent and the stored listener never gets a
        // callback.
        if (jsnStr != null) con.sendRequest(jsnStr);
    }

    /**
     * Only the exact string "1" leads to checkAgent, which receives the device ID, the user number
     * and the stored listener. Any other value, such as "0" or "Y", calls onNewUser instead.
     */
    public void responseGetUserInfo_new(NetworkResponse pMsg, String strUserNo, String strAddUserYN, String strDevID) {
        if (strAddUserYN.equals("1")) {
            // agent가 관련 작업 처리
            ThunderRiderPush.getInstance().checkAgent(strDevID, strUserNo, m_lLoginListener);
        } else {
            if (m_lLoginListener != null) m_lLoginListener.onNewUser();
        }
    }

    public void requestRegisterUser(String strUserName, String strBD, String strSex,
                                    String strPW, String strGcmID, Context ctx) {

    }

    public void responseRegisterUser(NetworkResponse pMsg) {

    }

    /**
     * Keys here are all lowercase (regid, userno, appid), unlike the mixed-case keys of the
     * userinfo requests, so copy them exactly when editing.
     */
    public void requestRegisterGCM(String strRegGCM, String strUserNo, GCMResultListener lResult) {
        m_lGcmListener = lResult;
        PushNetworkController con = m_pPushNetworkController;

        JSONObject object = new JSONObject();
        String jsnStr = null;
        try {
            object.put("func", "gcmreg");
            object.put("regid", strRegGCM);
            object.put("userno", strUserNo);
            object.put("appid", ThunderRiderPush.getInstance().getPushConf().m_strAppID);

            jsnStr = object.toString();

            LogUtility.common_l(false, "netCon", "requestRegisterGCM -> jStr:[" + jsnStr + "]");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (jsnStr != null) con.sendRequest(jsnStr);
    }

    /**
     * Only the status string "200" counts as success and passes the registration ID back. Any
     * other status calls onFail, and nothing happens if no listener was stored.
     */
    public void responseRegisterGCM(NetworkResponse pMsg, String strStatusCode, String strRegGCM) {
        if (strStatusCode.equals("200")) {
            if (m_lGcmListener != null)
                m_lGcmListener.onSuccess(strRegGCM);
        } else {
            if (m_lGcmListener != null)
                m_lGcmListener.onFail();
        }
    }
}
