/*
 * Plain holder for the settings an app supplies: its app ID, its GCM sender ID and its server
 * endpoints.
 */
package kr.co.prilevio.TRPushLib;

public class PushConf {
    /**
     * Sent as the app ID in every NetworkManager request.
     */
    public String m_strAppID = null;
    public String m_strGcmSenderID = null;
    public String m_strUrlDeliveryAddr = null;
    public String m_strUrlDeliveryPort = null;
    public String m_strUrlAppList = null;
    public String m_strUrlBiz = null;
    /**
     * Fetched by AgentInfoManager.getMarketAgentVersion, whose parser needs the response body to
     * be a bare integer.
     */
    public String m_strUrlAgentVer = null;

    public PushConf(String strAppID, String strGcmSenderID, String strUrlDeliveryAddr, String strUrlDeliveryPort,
                    String strUrlAppList, String strUrlBiz, String strUrlAgentVer) {
        m_strAppID = strAppID;
        m_strGcmSenderID = strGcmSenderID;
        m_strUrlDeliveryAddr = strUrlDeliveryAddr;
        m_strUrlDeliveryPort = strUrlDeliveryPort;
        m_strUrlAppList = strUrlAppList;
        m_strUrlBiz = strUrlBiz;
        m_strUrlAgentVer = strUrlAgentVer;
    }
}
