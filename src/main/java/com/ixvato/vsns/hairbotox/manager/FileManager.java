package com.ixvato.vsns.hairbotox.manager;

import android.content.Context;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 서버 파일을 내려받아 두는 경로<br>
 *
 * 앱의 cache 폴더 아래 images(원본 이미지)와 thumbs(썸네일)에 파일 id를 이름으로 저장한다.
 * 앱 시작 시(VsnsApp.onCreate) 한 번 만든다.
 */
public class FileManager {

	public static File _cacheDir;

	private static File mImageDir;
	private static File mThumbDir;

	public FileManager(Context context) {
		_cacheDir = context.getCacheDir();

		mImageDir = new File(_cacheDir, "images");
		mThumbDir = new File(_cacheDir, "thumbs");
		mImageDir.mkdirs();
		mThumbDir.mkdirs();
	}

	/**
	 * 서버 이미지(file id)의 원본을 저장하는 파일
	 */
	public static File getImageFile(String fileId) {
		return new File(mImageDir, fileId);
	}

	/**
	 * 서버 이미지(file id)의 썸네일을 저장하는 파일
	 */
	public static File getThumbFile(String fileId) {
		return new File(mThumbDir, fileId);
	}

	/**
	 * 문자열의 MD5 (소문자 hex 32자리)
	 */
	public static String md5(String s) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] hash = digest.digest(s.getBytes("UTF-8"));

			StringBuilder hex = new StringBuilder();
			for (byte b : hash) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
