package com.zallador.spika.lazy;

import android.content.Context;

import java.io.File;

/**
 * 서버에서 내려받은 이미지 파일의 폴더 (FileManager.getImageFile이 쓰는 cache/images)<br>
 *
 * clear()로 내려받은 파일을 모두 지운다.
 */
public class FileDir {

	private File mDir;

	public FileDir(Context context) {
		mDir = new File(context.getCacheDir(), "images");
		mDir.mkdirs();
	}

	public void clear() {
		File[] files = mDir.listFiles();
		if (files == null)
			return;

		for (File file : files) {
			file.delete();
		}
	}
}
