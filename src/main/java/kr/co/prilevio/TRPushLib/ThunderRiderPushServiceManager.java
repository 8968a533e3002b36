package kr.co.prilevio.TRPushLib;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.DeadObjectException;

import java.util.List;

import kr.co.prilevio.TRPushLib.etc.LogUtility;

import unnamed.PushAgentBinderInterface;
import unnamed.RemoteServiceConnection;
import unnamed.ValueHolder;

public class ThunderRiderPushServiceManager {

	public String tag = "ThunderRiderPushServiceManager";

	protected Context mContext;
	protected ValueHolder mRunningServiceInfo;
	protected ValueHolder mInstallServiceInfo;
	protected RemoteServiceConnection mRemoteService;

	public PushAgentBinderInterface mServiceStub;

	public boolean mBinding = false; // binding this context
	public boolean mbNeedToReconnect = false; // reconnect needed after binding completes

	/**
	 * PushServiceManager 생성자
	 * 
	 * 
	 * @param context
	 *            context
	 *  
	 */
	public ThunderRiderPushServiceManager(Context context) {
		mContext = context;
		mRunningServiceInfo = new ValueHolder(ThunderRiderPushServiceManager.this); // 실행되고있는 서비스
		mInstallServiceInfo = new ValueHolder(ThunderRiderPushServiceManager.this); // 설치되고있는 서비스
	}

	/**
	 * ServiceManager Start 함수 
	 * 
	 */

	public void startService() { 
		LogUtility.common_l(false,tag, "ThunderRiderPushServiceManager : start Service");
		

		if (mRemoteService == null) {
			mRemoteService = new RemoteServiceConnection(ThunderRiderPushServiceManager.this); // 서비스연결하는 객체
		}
		// 서비스 binding
		mServiceStub = null;

		handleBindService();
	}

	/**
	 * ServiceManager Start 함수 
	 * 
	 */
	public void startServiceWithUserNo(String szUserNumber, String szDeviceId, String sIp, String sPort, String sAppListURL) {
		LogUtility.common_l(false,tag, "ThunderRiderPushServiceManager : start Service");

		if (mRemoteService == null) {
			mRemoteService = new RemoteServiceConnection(ThunderRiderPushServiceManager.this); // 서비스연결하는 객체
		}
		// 서비스 binding
		mServiceStub = null;

		handleBindServiceWithUserNo(szUserNumber, szDeviceId, sIp, sPort, sAppListURL);
	}
	
	/**
	 * bindService
	 * 
	 * @param pkgname
	 *            서비스객체의 패키지 명
	 *  
	 */
	protected void bindService(String pkgname) {
		if ((mContext != null) && !mBinding) { // 서비스가 context 에 binding
			LogUtility.common_l(false,tag, "ThunderRiderPushServiceManager : bind Service : " + pkgname);
			if (pkgname == null) { // 패키지명이 없으면 검색해서 찾는다
				searchRunningService();
				if (getCurrentServicePackage() != null) // 실행중인 서비스가 있으면 바인딩
					mContext.bindService(new Intent().setComponent(new ComponentName(getCurrentServicePackage(), "kr.co.prilevio.TRPushAgent.TRPushAgentService")), mRemoteService, Context.BIND_ADJUST_WITH_ACTIVITY);
			} else {
				mContext.bindService(new Intent().setComponent(new ComponentName(pkgname, "kr.co.prilevio.TRPushAgent.TRPushAgentService")), mRemoteService, Context.BIND_ADJUST_WITH_ACTIVITY);
			} // 서비스 바인딩 시작 (startService 없이)
			mBinding = pkgname != null || getCurrentServicePackage() != null;
		} else
			LogUtility.common_l(true,tag, "ThunderRiderPushServiceManager : bind Service return!!! mContext: " + mContext + " mBinding: " + mBinding);
	}
	
	/**
	 * restartAgent
	 * 
	 * 
	 */
	protected void restartAgent() {
		playSearch();	// 에이전트 구동시킬 정보를 세팅
		changeService(); // 에이전트 구동 
	}

	/**
	 * 에이전트의 상태를 요청하여 결과를 반환 
	 * 
	 * @return String[] 결과 배열 
	 * 
	 */
	protected String[] getConnetionState() {
		String[] res = null;
		if (isBindOk(false)) {
			try {
				res = this.mServiceStub.getStatus();
			} catch (DeadObjectException e) {
				e.printStackTrace();
				bindService(null);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		return res;
	}

	protected boolean sendAddonMessage(String msg) {
		return true;
	}

	/**
	 * isBindOk 
	 * 			에이전트 서비스에 바인딩되어 있는지 여부 반환 
	 * 
	 * @return boolean 바인딩 완료 여부
	 */
	protected boolean isBindOk(boolean bReconnect) {
		boolean ok = false;
		if (mBinding) { // 바인딩 중
			LogUtility.common_l(true,tag, "isBindOk?? binding 중.....");
			mbNeedToReconnect = bReconnect;
		} else if (mServiceStub == null) { // 서비스 에러
			LogUtility.common_l(true,tag, "isBindOk?? mServiceStup is null ==> startService");
			mbNeedToReconnect = bReconnect;
			startService();
		} else {
			ok = true;
		}

		return ok;
	}

	/**
	 * changeService
	 */
	protected void changeService() {
		Intent inten = new Intent();

		if (getCurrentServicePackage() != null) { // 기존 실행중인 서비스가 있으면 
			inten.setComponent(new ComponentName(getCurrentServicePackage(),"kr.co.prilevio.TRPushAgent.TRPushAgentService"));//기존서비스 실행객체
			LogUtility.common_l(false,tag, "stopService ==> " + getCurrentServicePackage());
			mContext.stopService(inten); // 기존서비스를 중지 시키고
		}

		if (getInstallServicePackage() != null) { // 신규 서비스가 있다면 
			inten.setComponent(new ComponentName(getInstallServicePackage(), "kr.co.prilevio.TRPushAgent.TRPushAgentService"));//신규서비스 실행객체
			LogUtility.common_l(false,tag, "startService ==> " + getInstallServicePackage());
			mContext.startService(inten); // 신규서비스를 실행시킨다.
		}

		mRunningServiceInfo.copyFrom(mInstallServiceInfo); // 현재실행서비스에 신규 서비스를 셋팅하여준다 
	}
	/**
	 * changeService
	 * 
	 */
	protected void changeServiceWithUserNo(String szUserNumber, String szDeviceId, String sIp, String sPort, String sAppListURL) {
		Intent inten = new Intent();
		
		if(szUserNumber != null && szUserNumber.length() != 0){
			inten.putExtra("userno", szUserNumber);	//유저번호 셋팅
		}
		if(szDeviceId != null && szDeviceId.length() != 0){
			inten.putExtra("deviceid", szDeviceId);	//디바이스 아이디 셋팅
		}
		if(sIp != null && sIp.length() != 0){
			inten.putExtra("ipaddr", sIp);	//IP 주소 셋팅
		}
		if(sPort != null && sPort.length() != 0){
			inten.putExtra("port", sPort);	//포트 셋팅
		}
		if(sAppListURL != null && sAppListURL.length() != 0){
			inten.putExtra("applisturl", sAppListURL);	//앱 목록 URL 셋팅
		}

		if (getCurrentServicePackage() != null) { // 기존 실행중인 서비스가 있으면 
			inten.setComponent(new ComponentName(getCurrentServicePackage(),"kr.co.prilevio.TRPushAgent.TRPushAgentService"));//기존서비스 실행객체
			LogUtility.common_l(false,tag, "stopService ==> " + getCurrentServicePackage());
			mContext.stopService(inten); // 기존서비스를 중지 시키고
		}

		if (getInstallServicePackage() != null) { // 신규 서비스가 있다면 
			inten.setComponent(new ComponentName(getInstallServicePackage(), "kr.co.prilevio.TRPushAgent.TRPushAgentService"));//신규서비스 실행객체
			LogUtility.common_l(false,tag, "startService ==> " + getInstallServicePackage());
			mContext.startService(inten); // 신규서비스를 실행시킨다.
		}

		mRunningServiceInfo.copyFrom(mInstallServiceInfo); // 현재실행서비스에 신규 서비스를 셋팅하여준다 
	}	



	/**
	 * handleBindService
	 * 
	 */

	protected void handleBindService() {
	
		if (mContext == null) {
			return;
		}
		
		playSearch();	// 에이전트 구동시킬 정보를 세팅
		changeService(); // 에이전트 구동 
		bindService(getCurrentServicePackage()); // 에이전트 바인드 
			
	}

	/**
	 * handleBindServiceWithUserNo
	 * 
	 * @param szUserNumber
	 *            유저 넘버
	 *  
	 */
	protected void handleBindServiceWithUserNo(String szUserNumber, String szDeviceId, String sIp, String sPort, String sAppListURL) {
		if (mContext == null) {
			return;
		}

		playSearch();	// 에이전트 구동시킬 정보를 세팅
		changeServiceWithUserNo(szUserNumber, szDeviceId, sIp, sPort, sAppListURL);	// 이전결과를 토대로 에이전트 기동 
		bindService(getCurrentServicePackage());  // 에이전트 바인드 

	}

	/**
	 * handleUnBindService
	 * 
	 */

	public void handleUnBindService() {
		if (mContext == null) {
			LogUtility.common_l(true,tag, "handleUnBindService(); mContext is null --> return!!!");
			return;
		}

		LogUtility.common_l(false,tag, "handleUnBindService();");

		try { // context 에서 서비스 프로토콜을 포함한 바인드에서 벗어난다 
			mContext.unbindService(mRemoteService);
		} catch (IllegalArgumentException ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * searchRunningService
	 * 
	 * 실행되는 서비스 검색함수 
	 * 
	 */
	protected void searchRunningService() {
		// get type Activity Manger
		ActivityManager manger = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		// set running services list
		List<ActivityManager.RunningServiceInfo> runningServices = manger.getRunningServices(Integer.MAX_VALUE);

		// each information out for running servive
		mRunningServiceInfo.value = null;
		for (ActivityManager.RunningServiceInfo service : runningServices) {
			if (service.service.getClassName().equals("kr.co.prilevio.TRPushAgent.TRPushAgentService")) {
				mRunningServiceInfo.value = service.service.getPackageName();

				LogUtility.common_l(false,tag, "searchRunningService : " + "mRunningServiceInfo " + mRunningServiceInfo.toString());
				break;
			}
		}
	}

	/**
	 * serchInstallService
	 * 
	 * 설치 서비스 패키지로 현재 앱의 패키지명을 설정한다.
	 * 
	 */
	protected void serchInstallService() {
		mInstallServiceInfo.value = mContext.getApplicationContext().getPackageName();
	}

	/**
	 * playSearch
	 * 
	 * 실행될 서비스 목록및 인스톨은 서비스 목록 찾기 함수 
	 * 
	 */

	protected void playSearch() {
		searchRunningService();
		serchInstallService();
	}
	
	protected String getCurrentServicePackage(){
		return mRunningServiceInfo.value;
	}
	
	protected String getInstallServicePackage(){
		return mInstallServiceInfo.value;
	}

}
