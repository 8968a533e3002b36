package com.zallador.spika.utils;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 서버 파일(file id)의 이미지 표시와 Bitmap 크기 조절, 파일 저장
 */
public class Utils {

	/** 파일 서버에서 file id로 파일을 받는 주소 (CouchDB.downloadFile과 같다) */
	private static final String FILE_DOWNLOAD_URL = "http://api.salonnet.example/spika/wwwroot/api/filedownloader?file=";

	/**
	 * file id의 이미지를 ImageView에 보인다.
	 *
	 * @param fileId 서버 파일 id. 없으면 stubId 이미지를 보인다.
	 * @param size "_small"(목록용, 적은 메모리) 또는 "_large"(크게 보는 용도, 원래 화질)
	 * @param stubId 읽는 동안과 실패했을 때 보일 이미지. 0이면 보이지 않는다.
	 * @param refresh true면 캐시에 있는 이미지를 버리고 서버에서 다시 받는다.
	 */
	public static void displayImage(String fileId, ImageView imageView, String size, int stubId, boolean refresh) {
		displayImage(fileId, imageView, null, size, stubId, refresh);
	}

	/**
	 * 위와 같고, 읽는 동안 pbLoading을 보인다.
	 */
	public static void displayImage(String fileId, ImageView imageView, final ProgressBar pbLoading, String size, int stubId, boolean refresh) {
		ImageLoader imageLoader = ImageLoader.getInstance();
		String url = (fileId == null || fileId.length() == 0) ? null : FILE_DOWNLOAD_URL + fileId;

		if (refresh && url != null) {
			MemoryCacheUtils.removeFromCache(url, imageLoader.getMemoryCache());
			DiskCacheUtils.removeFromCache(url, imageLoader.getDiskCache());
		}

		boolean small = "_small".equals(size);
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(stubId)
				.showImageForEmptyUri(stubId)
				.showImageOnFail(stubId)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.bitmapConfig(small ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888)
				.imageScaleType(small ? ImageScaleType.IN_SAMPLE_POWER_OF_2 : ImageScaleType.IN_SAMPLE_INT)
				.build();

		imageLoader.displayImage(url, imageView, options, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				if (pbLoading != null)
					pbLoading.setVisibility(View.VISIBLE);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				if (pbLoading != null)
					pbLoading.setVisibility(View.GONE);
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				if (pbLoading != null)
					pbLoading.setVisibility(View.GONE);
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				if (pbLoading != null)
					pbLoading.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * 가로세로 비율을 지키며 width x height 안에 들어가도록 줄인다. 이미 작으면 그대로 돌려준다.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
		float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		if (scale >= 1f)
			return bitmap;

		int scaledWidth = Math.max(1, Math.round(bitmap.getWidth() * scale));
		int scaledHeight = Math.max(1, Math.round(bitmap.getHeight() * scale));
		return Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
	}

	public static void saveBitmapToJpgFile(Bitmap bitmap, String path) {
		saveBitmap(bitmap, path, Bitmap.CompressFormat.JPEG);
	}

	public static void saveBitmapToPngFile(Bitmap bitmap, String path) {
		saveBitmap(bitmap, path, Bitmap.CompressFormat.PNG);
	}

	private static void saveBitmap(Bitmap bitmap, String path, Bitmap.CompressFormat format) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(path);
			bitmap.compress(format, 90, out);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
