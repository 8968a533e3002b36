package com.zallador.spika.lazy;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.zallador.spika.utils.Utils;

/**
 * 서버 파일(file id)의 이미지를 ImageView에 불러오는 loader. Universal Image Loader 위에서 동작한다.
 */
public class LazyImageLoader {

	private static LazyImageLoader sInstance = null;

	private LazyImageLoader() {
	}

	/**
	 * 앱 시작 시 한 번 부른다. Universal Image Loader가 아직 설정되지 않았으면 기본 설정으로 초기화한다.
	 */
	public static void initImageLoaderInstance(Context context) {
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
		}
		sInstance = new LazyImageLoader();
	}

	public static LazyImageLoader getImageLoader() {
		return sInstance;
	}

	/**
	 * @param size "_small" 또는 "_large" (Utils.displayImage 참고)
	 * @param refresh true면 캐시를 버리고 다시 받는다.
	 */
	public void DisplayImage(String fileId, ImageView imageView, String size, boolean refresh) {
		Utils.displayImage(fileId, imageView, size, 0, refresh);
	}

	/**
	 * 메모리와 디스크의 이미지 캐시를 비운다.
	 */
	public void clearCache() {
		ImageLoader.getInstance().clearMemoryCache();
		ImageLoader.getInstance().clearDiskCache();
	}
}
