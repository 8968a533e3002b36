package com.ixvato.vsns.hairbotox.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.zallador.spika.lazy.FileDir;
import com.zallador.spika.lazy.LazyImageLoader;
import com.ixvato.util.FileUtil;
import com.ixvato.vsns.hairbotox.database.DatabaseManager;
import com.ixvato.vsns.hairbotox.manager.FileManager;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.File;

import kr.co.prilevio.TRPushLib.PushConf;
import kr.co.prilevio.TRPushLib.ThunderRiderPush;

/**
 * The single Application object. Every static accessor that reads mInstance works only after
 * onCreate has run.
 */
public class VsnsApp extends Application {
	private static VsnsApp mInstance;
	private FileDir mFileDir;

	private LocalBroadcastManager mLocalBroadcastManager;

	private static DisplayImageOptions mDisplayImageOptions;

	private static Activity mActivity;

	private static boolean mIsConfirmedUpgrade = false;

	// Device ID
	private String mDeviceId = "";

	@Override
	public void onCreate() {
		super.onCreate();

		// Set first, because FileManager and the static getters used below rely on mInstance.
		mInstance = this;
		// The static flag outlives activities but not the process, so it is cleared on every
		// process start.
		mIsConfirmedUpgrade = false;

		mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

		// 이미지 저장 경로, 이미지 다운로드 경로 등 디렉토리 생성
		this.mFileDir = new FileDir(this);

		// upload 이미지 목록 초기화
		new FileManager(mInstance);

		// data 초기화
		DatabaseManager.getInstance().initDatabase();

		// 이미지 로더 초기화
		initImageLoader(getApplicationContext());
		// Creates the data, camera and download directories at the paths defined in Const.
		createDataDir();

		// Push Notification Initialization
		PushConf config = new PushConf("YOUR_PUSH_APP_ID", null, "push-server.example", "7777", null, null, null);
		// The push library has to be initialized here, before getDeviceID is called on it further
		// down.
		ThunderRiderPush.getInstance().init(getApplicationContext(), config);

		// Check Device ID
		mDeviceId = Preferences.getDeviceId(this);

		// 저장된 Device ID가 없으면 push 라이브러리에서 받아서 저장
		if (mDeviceId == null || mDeviceId.length() == 0) {
			// An ID is fetched from the push library only when none is stored. It is then
			// persisted, so later starts reuse the same ID.
			mDeviceId = ThunderRiderPush.getInstance().getDeviceID(this);
			Preferences.setDeviceId(this, mDeviceId);
		}
	}

	/**
	 * app instance를 반환한다.
	 * 
	 * @return
	 */
	public static VsnsApp getInstance() {
		return mInstance;
	}

	/**
	 * image loader를 초기화 한다.
	 * 
	 * @param context
	 */
	public static void initImageLoader(Context context) {

		// LIFO loads the most recently requested images first. The threads run two steps below
		// normal priority so they interfere less with the UI.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory().discCacheFileNameGenerator(new Md5FileNameGenerator()).tasksProcessingOrder(QueueProcessingType.LIFO)
				.build();

		ImageLoader.getInstance().init(config);

		// SD 카드의 이미지가 로드 되는 시간 동안 보여줄 이미지 옵션 설정
		mDisplayImageOptions = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(true).cacheInMemory(true)
				.cacheOnDisc(true).considerExifParams(true).displayer(new FadeInBitmapDisplayer(0, true, true, false)).handler(new Handler()).build();

		LazyImageLoader.initImageLoaderInstance(context);
	}

	//== Activity change ==//

	public static void setActivity(Activity activity) {
		mActivity = activity;
	}

	public static Activity getActivity() {
		return mActivity;
	}

	public static void appLogout(boolean isUserUpdateConflict, boolean isServerError, boolean isInvalidToken) {
	}

	//== Broadcast manager ==//

	/**
	 * Intent로 app을 종료시킨다.
	 * 
	 * @param context
	 */
	private static void sendBroadcastLogout(Context context) {
		Intent intent = new Intent();
		// This goes out as a global broadcast, not through mLocalBroadcastManager. Receivers must
		// register with the context for this action.
		intent.setAction("finish_all_activities");
		context.sendBroadcast(intent);
	}

	public static LocalBroadcastManager getLocalBroadcastManager() {
		// Throws NullPointerException if it is called before onCreate has set mInstance.
		return mInstance.mLocalBroadcastManager;
	}

	public static void setLocalBroadcastManager(LocalBroadcastManager localBroadcastManager) {
		mInstance.mLocalBroadcastManager = localBroadcastManager;
	}

	//== 이미지 확인 ==//

	/**
	 * Thumbnail 및 다운로드 받은 이미지 목록을 삭제한다.
	 */
	public static void clearCache() {

		// Thumbnail 삭제
		File cache = mInstance.getCacheDir();
		FileUtil.deleteDirectory(cache);

		// 다운로드 받은 파일 삭제
		LazyImageLoader.getImageLoader().clearCache();
		// Clears the downloaded files held by the FileDir created in onCreate, or by whatever
		// FileDir was last passed to setFileDir.
		mInstance.mFileDir.clear();
	}

	/**
	 * <pre>
	 * 다운로드 받는 이미지들의 경로를 반환한다.
	 * 아래는 사용 예제이다.
	 * File file = VsnsApp.getFileDir().getFile(slideId, image.getFilename(), true);
	 * LazyImageLoader.getImageLoader().displayImage(Uri.fromFile(file).toString(), imageView, VsnsApp.getDisplayImageOptions());
	 * </pre>
	 * 
	 * @return
	 */
	public static FileDir getFileDir() {
		return mInstance.mFileDir;
	}

	/**
	 * 이미지, 음성, 동영상 디렉토리 경로 재설정
	 * 
	 * @param fileDir 이미지, 음성. 동영상 디렉토리 경로
	 */
	public static void setFileDir(FileDir fileDir) {
		mInstance.mFileDir = fileDir;
	}

	/**
	 * 이미지 로더의 display image option을 반환한다.
	 * 
	 * @return display image option
	 */
	public static DisplayImageOptions getDisplayImageOptions() {
		return mDisplayImageOptions;
	}

	// 폴더 생성
	private void createDataDir() {

		FileUtil.checkFilePath(new File(Const.DATA_DIR_PATH));
		FileUtil.checkFilePath(new File(Const.CAMERA_PATH));
		FileUtil.checkFilePath(new File(Const.DOWNLOAD_PATH));
	}

	public String getPushDeviceId() {
		// Returns the in-memory value, which may differ from Preferences.getDeviceId after
		// setDeviceId has been called.
		return this.mDeviceId;
	}

	public void setDeviceId(String deviceId) {
		// Changes only the in-memory ID. The value saved in Preferences stays as it was.
		mInstance.mDeviceId = deviceId;
	}

	public static boolean isConfirmedUpgrade() {
		return mIsConfirmedUpgrade;
	}

	/**
	 * A one-way flag. Nothing in this class clears it except the next process start, in onCreate.
	 */
	public static void setConfirmedUpgrade() {
		mIsConfirmedUpgrade = true;
	}

}
