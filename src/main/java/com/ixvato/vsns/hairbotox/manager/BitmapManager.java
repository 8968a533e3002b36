/*
 * Reads a photo's EXIF orientation and, when it is 90, 180 or 270 degrees, writes an upright JPEG
 * copy into the cache directory. The original path comes back when EXIF can't be read, no turn is
 * needed, decoding fails or the save throws.
 */
package com.ixvato.vsns.hairbotox.manager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.ixvato.util.MLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 업로드할 사진의 방향을 바로잡는다.
 */
public class BitmapManager {

	/**
	 * 사진의 EXIF 방향이 회전되어 있으면 바로 세운 사본을 cache 폴더에 JPEG로 저장하고 그 경로를 돌려준다.
	 * 회전이 없거나 읽을 수 없으면 원래 경로를 돌려준다.
	 */
	public static String getRotatedBitmap(String path) {
		int degrees;
		try {
			ExifInterface exif = new ExifInterface(path);
			// A missing tag reads as NORMAL, and flipped or transposed orientations also fall to
			// getDegrees' default of 0, so those photos are returned unrotated.
			degrees = getDegrees(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
		} catch (IOException e) {
			MLog.w("can not read exif : %s", path);
			return path;
		}

		if (degrees == 0)
			return path;

		Bitmap original = BitmapFactory.decodeFile(path);
		if (original == null)
			return path;

		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		Bitmap rotated = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);

		// Needs FileManager constructed first so _cacheDir is set; photos with the same file name
		// share one output file, so a later call overwrites it.
		File rotatedFile = new File(FileManager._cacheDir, "rotated_" + new File(path).getName());
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(rotatedFile);
			// The copy is always JPEG at quality 90, even if the source was PNG.
			rotated.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			MLog.w("can not save rotated image : %s", e.getMessage());
			return path;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// createBitmap may hand back the source itself, so this guard stops the same bitmap
			// being recycled twice; it also runs after a failed save.
			if (rotated != original)
				rotated.recycle();
			original.recycle();
		}

		return rotatedFile.getAbsolutePath();
	}

	private static int getDegrees(int orientation) {
		switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
		}
	}
}
