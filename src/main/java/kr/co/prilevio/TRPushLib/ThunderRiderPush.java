/*
 * Runs as one shared object that starts this app's push agent service, tells callers whether the
 * agent can start or must be installed or updated, and passes GCM registration results on to them.
 * init must run before checkAgent, because checkAgentStart reads the stored context and PushConf.
 * init also builds the service manager and NetworkManager, on its first call only. With the fixed
 * Inner mode, checkAgentStart stops the external agent's service, registers a bind-request
 * receiver, and has the service manager stop any running agent service, start the one in this
 * app's package and bind to it. GCM results come back to this object and go on to the listener
 * saved by requestGcmRegistrationID.
 */
package kr.co.prilevio.TRPushLib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import kr.co.prilevio.TRPushLib.etc.LogUtility;

import unnamed.PushMessageHandler;
import unnamed.PushMode;

/**
 * <PRE>
 * 
 * 전체서비스 시작 및 중지
 * 
 * </PRE>
 */
public class ThunderRiderPush implements GcmReceivedListener {
	
	public static final int CONNECTION_INFO_CONNECTED_STATE_INDEX = 0;
	public static final int CONNECTION_INFO_CONNECTED_TIME_STATE_INDEX = 1;
	public static final int CONNECTION_INFO_SIZE = 2;
	public static final int MESSAGE_TYPE_RECEIVE_PUSH_MESSAGE = 100;
	
	private String tag = "ThunderRiderPush";
	
	// singleton instance 
	private static ThunderRiderPush g_pThunderRiderPush = null;

	private Context m_pContext;
	private PushConf m_pPushConf;

	private BindBroadcastReceiver m_pBindBroadcastReceiver; 
	
	private ThunderRiderPushServiceManager m_pThunderRiderPushSvcMngr;
	private NetworkManager m_pNetworkManager;
	private AgentInfoManager m_pAgentManager;
	private GCMManager m_pGcmManager;
	
	private GcmReceivedListener m_pGcmListener;
	
	/*
	 * distribute mode
	 */
	public static final PushMode SERVICE_DISTRIBUTE_TYPE = PushMode.Inner;
	

	/**
	 * Passes itself to GCMManager so that registration results come back through onGcmRegisterFail
	 * and onGcmRegisterSuccess below.
	 */
	private ThunderRiderPush() {
		g_pThunderRiderPush = null;
		m_listenerMsgReceived = null;
		
		m_pAgentManager = new AgentInfoManager();
		m_pGcmManager = new GCMManager(this);
	}

	/**
	 * Creates the instance on the first call and returns that same instance on every later call.
	 */
	public static ThunderRiderPush getInstance() {
		if (g_pThunderRiderPush == null) 
			g_pThunderRiderPush = new ThunderRiderPush();

		return g_pThunderRiderPush;
	}

	public PushConf getPushConf() {
		return m_pPushConf; 
	}
	
	public NetworkManager getNetworkManager() {
		return m_pNetworkManager;
	}

	/**
	 * library version 
	 * @return Library Version
	 */
	public String getVersion() {
		return "1.0.7";
	}
	
    /**
     * init
     * @param tContext 액티비티 context
     * @param pPushConf Environmental setting information
     */
	public void init(Context tContext, PushConf pPushConf) {
		// Context and PushConf are replaced on every call. The service manager and NetworkManager
		// are built only while the manager is still null, so on later calls they keep the first
		// context and business URL.
		m_pContext = tContext;
		m_pPushConf = pPushConf;
		
		if (m_pThunderRiderPushSvcMngr == null) {
			m_pThunderRiderPushSvcMngr = new ThunderRiderPushServiceManager(m_pContext);
			
			if (m_pNetworkManager == null) {
				// pPushConf must be non-null on the first call, since its business URL is read
				// here.
				m_pNetworkManager = new NetworkManager(m_pContext, m_pPushConf.m_strUrlBiz);
			}
		}
	}
	
    /**
     * start
     * @param context 액티비티 context
     * @param szUserNumber unique user id 
     */
	private void start(Context context, String szUserNumber, String szDeviceId, String sIp, String sPort, String sAppListURL) {
		// The receiver for the bind-request action is registered once, on the stored context
		// rather than the context argument; stop clears it so that the next start registers it
		// again.
		if (m_pBindBroadcastReceiver == null) {
			m_pBindBroadcastReceiver = new BindBroadcastReceiver();
			m_pContext.registerReceiver(m_pBindBroadcastReceiver, new IntentFilter("kr.co.prilevio.TRPushAgent.BIND_REQUEST"));
		}
		// Clears the stub, finds and stops any running agent service, and starts the one in this
		// app's package. Each non-empty user, device, address, port and app-list value goes in as
		// an intent extra, and then the manager binds.
		m_pThunderRiderPushSvcMngr.startServiceWithUserNo(szUserNumber, szDeviceId, sIp, sPort, sAppListURL);		
	}
	
	/**
     * stop
     */
	public void stop() {
		// unregisterReceiver throws if the receiver is not registered; that case is caught and
		// only printed.
		try {
			if (m_pContext != null && m_pBindBroadcastReceiver != null)
				m_pContext.unregisterReceiver(m_pBindBroadcastReceiver);
		} catch(Exception ex)	{
			ex.printStackTrace();
		}
		
		m_pBindBroadcastReceiver = null;
		// After this, checkAgent needs init again, because checkAgentStart dereferences the stored
		// context.
		m_pContext = null; 
	}
	
	
    /**
     * bindService
     */	
	public void bindService() {
		// Binds to whichever package is running the agent service class, found by search. Does
		// nothing before init or restartAgent has created the manager.
		if (m_pThunderRiderPushSvcMngr != null)
			m_pThunderRiderPushSvcMngr.bindService(null);
	}

    /**
     * msg listener
     */		
	public MsgReceivedListener m_listenerMsgReceived;
	public void setMsgListener(MsgReceivedListener listener ) { 
		m_listenerMsgReceived = listener;
	}
	/**
     * msg handler
     */	
	public Handler m_handlerListener = new PushMessageHandler(this);
	/**
     * msg handler
     */	
	public Handler getHandler(){
		return m_handlerListener;
	}
	public boolean isHandlePushMessage(){
		// Passing null to setMsgListener makes this false again.
		return m_listenerMsgReceived != null;
	}

	/**
     * checkAgent
     * @param szUserNumber unique user id 
     */
	public void checkAgent(String szUserNumber, String szDeviceId, AgentStatusListener listener) {
		checkAgentStart(szUserNumber, szDeviceId, listener);		
	}
	
	/**
     * login process
     * @param szUserNumber unique user id 
     */
	public void checkAgent(String szUserNumber, String szDeviceId, NetworkManager.LoginProcessListener listener ) {
		// Compiles because LoginProcessListener is passed where an AgentStatusListener is
		// expected, so it must be a subtype of it.
		checkAgentStart(szUserNumber, szDeviceId, listener);
	}
	
	/**
     * checkAgent
     * @param szUserNumber unique user id 
     */
	private void checkAgentStart(String szUserNumber, String szDeviceId, AgentStatusListener listener) {
		if(SERVICE_DISTRIBUTE_TYPE == PushMode.Inner){//내장형 -> 기존 에이전트 앱 중지시키고 실행
			
			// Targets the standalone agent app's service by explicit component, so that only this
			// app's copy runs afterwards.
			ComponentName tComName = new ComponentName("com.ixvato.vsns.TRPushAgent", "com.ixvato.vsns.TRPushAgent.TRPushAgentService");
			
			Intent tIntent = new Intent();
			tIntent.setComponent(tComName);
			
			m_pContext.stopService(tIntent);
			
			start(m_pContext, szUserNumber, szDeviceId, m_pPushConf.m_strUrlDeliveryAddr, m_pPushConf.m_strUrlDeliveryPort, m_pPushConf.m_strUrlAppList);
			if(listener != null){
				// Success is reported as soon as start is requested; binding to the service
				// finishes later and asynchronously.
				listener.onSuccess(szUserNumber);
			}
		}else{//분리형
			// Separate mode has three outcomes: if installed and current, start and report
			// success; if installed but outdated, report that an update is needed; if not
			// installed, report that an install is needed.
			if(isInstalledAgent(m_pContext)){
				//Agent 설치 O
				LogUtility.common_l(false, tag + "_login", "Agent 설치 O");
				if(!needUpdateAgentAsset(m_pContext)){
					//Agent 최신버전 O
					LogUtility.common_l(false, tag + "_login", "Agent 최신버전 O");
					LogUtility.common_l(false, tag + "_login", "Agent 최신버전 실행");
					start(m_pContext, szUserNumber, szDeviceId, m_pPushConf.m_strUrlDeliveryAddr, m_pPushConf.m_strUrlDeliveryPort, m_pPushConf.m_strUrlAppList);
					if(listener != null){
						listener.onSuccess(szUserNumber);
					}
				}else{
					//Agent 최신버전 X
					LogUtility.common_l(false, tag + "_login", "Agent 최신버전 X");
					if(listener != null){
						listener.onNeedUpdateAgent(szUserNumber);
					}
				}
			}else{
				//Agent 설치 X
				LogUtility.common_l(false, tag + "_login", "Agent 설치 X");
				if(listener != null){
					listener.onNeedInstallAgent(szUserNumber);
				}
			}
		}
	}

	/**
     * agent information getter
     */	
	
	private int getMarketAgentVersion() {
		return m_pAgentManager.getMarketAgentVersion();
	}
	
	private boolean isInstalledAgent(Context tContext) {
		return m_pAgentManager.isInstalledAgent(tContext);
	}

	private boolean needUpdateAgentAsset(Context tContext) {
		return m_pAgentManager.needUpdateAgentAsset(tContext);
	}
	private boolean needUpdateAgent(Context tContext, int nCurrentAgentVer) {
		return m_pAgentManager.needUpdateAgent(tContext, nCurrentAgentVer);
	}	
	
	/**
     * install Agent
     */	
	public void installAgent(Context context) {
		m_pAgentManager.install(context);
	}
	
	/**
     * go Google market
     */		
	public void goGoogleMarket(Context context) {
		m_pAgentManager.goGoogleMarket(context);
	}
	
	/**
     * restart agent
     */		
	public void restartAgent(Context context) {
		// Works without init by building the manager from the given context. It stops the running
		// agent service and starts this app's one, with no user extras and no bind.
		if (m_pThunderRiderPushSvcMngr == null)
			m_pThunderRiderPushSvcMngr = new ThunderRiderPushServiceManager(context);
		
		m_pThunderRiderPushSvcMngr.restartAgent();
	}
	
	/**
     * device information getter
     */	
	private String getCombinedDeviceID(Context tContext) {
		return DeviceInfoManager.getCombinedDeviceID(tContext);
	}
	public String getPhoneNumber(Context tContext) {
		return DeviceInfoManager.getPhoneNumber(tContext);
	}
	public String getOSVersion() {
		return DeviceInfoManager.getOSVersion();
	}
	public String getModelName() {
		return DeviceInfoManager.getModelName();
	}
	public String getOSPlatform() {
		return DeviceInfoManager.getOSPlatform();
	}
	public String getDeviceID(Context tContext) {
		return getCombinedDeviceID(tContext);
	}
		
	/**
     * GCM Information getter
     * @param tContext context
     */	
	public int getGcmAppVer(Context tContext) {
		return m_pGcmManager.getAppVersion(tContext);
	}
	public String getGcmRegistrationID(Context tContext, String szSenderID, String szStoredRegid, String szStoredAppVer) {
		return m_pGcmManager.getRegistrationId(tContext, szSenderID, szStoredRegid, szStoredAppVer);
	}
    /**
     * GCM registration ID request
     * @param tContext context
     * @param listener GCM registration result listener
     */	
	public void requestGcmRegistrationID(Context tContext, GcmReceivedListener listener) {
		// With no sender ID, nothing is registered and the listener is not stored, so no callback
		// will come.
		if (m_pPushConf.m_strGcmSenderID != null) {
			// Only one listener is kept, so a later request replaces the earlier one for any
			// result still pending.
			m_pGcmListener = listener;
			m_pGcmManager.registerBackground(tContext, m_pPushConf.m_strGcmSenderID);
		}
	}
	@Override
	public void onGcmRegisterFail(int nRetryDelayTerm) {
		// A result that arrives before any listener is stored is dropped.
		if (m_pGcmListener != null)
			m_pGcmListener.onGcmRegisterFail(nRetryDelayTerm);
	}
	@Override
	public void onGcmRegisterSuccess(String szRegistrationID) {
		if (m_pGcmListener != null)
			m_pGcmListener.onGcmRegisterSuccess(szRegistrationID);		
	}

}
