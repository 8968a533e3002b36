package com.ixvato.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Formatter;

public class FileUtil {

	public enum FileError {
		FAIL_SAMEDIR, FAIL_ALREADY_EXIST, FAIL_SRC_NOT_EXIST, FAIL_SRC_NOT_DEFINED, FAIL_USER_CANCELED, FAIL_INVALID_FILENAME,
		FAIL_INVALID_FILELENGTH, FAIL_RECURSIVE_FOLDER, FAIL_INSUFFICIENT_MEMORY, FAIL_WEBSTORAGE_BUSY,
		FAIL_HIDDEN_DELETE_FILE, FAIL_HIDDEN_MOVE_FILE, FAIL_UNKNOWN
	}

	public static final String FILE_PREFIX = "file://";
	public static final String FILE = "file";
	public static final String CONTENT = "content";

	public static String makeFileName(String pathTo) {
		return pathTo;
	}

	public static String getFilePathWithoutScheme(String pathTo) {
		return pathTo.startsWith(FILE_PREFIX) ? pathTo.substring(FILE_PREFIX.length()) : pathTo;
	}

	/**
	 * 컨텐츠 URI 를 해석하여 실제 파일 경로를 리턴한다. <br>
	 * file://, content://, 등으로부터 임의 경로로 return
	 * 
	 * @param context
	 *            Context
	 * @param uri
	 *            Uri of File
	 * @return String to dest path
	 */
	public static String getFilePathFromUri(Context context, Uri uri) {

		// A URI with no scheme is rejected before any branch runs.
		final String scheme = uri.getScheme();
		if (scheme == null)
			throw new IllegalArgumentException(String.format("URI [%1$s] doesn't have expected scheme ", uri));

		String filePath = "";

		if (uri.getScheme().equals(FILE)) {
			filePath = Uri.decode(uri.toString());
			filePath = filePath.substring(FILE_PREFIX.length());
		} else if (uri.getScheme().equals(CONTENT)) {
			String[] proj = { MediaStore.Images.Media.DATA };
			Cursor cur = null;
			try {
				// Content URIs are resolved through the media DATA column. Any failure inside this
				// try is swallowed, and the method then returns the empty string.
				cur = context.getContentResolver().query(uri, proj, null, null, null);
				if (cur == null) {
					throw new IllegalArgumentException(String.format("URI [%1$s] doesn't have expected scheme [%2$s]", uri, scheme));
				}
				int column_index = cur.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

				if (column_index != -1) {
					cur.moveToFirst();
					filePath = cur.getString(column_index);
				}
				cur.close();
			} catch (Exception e) {
			} finally {
				// Closes the cursor when an exception skipped the close inside the try.
				if (cur != null && cur.isClosed() == false) {
					cur.close();
					cur = null;
				}
			}
		} else {
			throw new IllegalArgumentException(String.format("URI [%1$s] doesn't have expected scheme [%2$s]", uri, scheme));
		}

		return filePath;
	}

	/**
	 * 파일 경로로부터 파일명을 추출한다. <br>
	 * 
	 * @param path
	 *            String to path of file or directory
	 * @return String
	 */
	public static String getFileNameFromPath(String path) {
		if (path == null) {
			return null;
		}
		// With no slash, lastIndexOf gives -1, so the whole string is returned. A trailing slash
		// gives the empty string.
		return path.substring(path.lastIndexOf("/") + 1);
	}

	/**
	 * 바이트를 문자열로 변환한다.<br>
	 * 
	 * @param byteArray
	 *            member of byte type
	 * @return String
	 */
	public static String byteArray2Hex(final byte[] byteArray) {
		final Formatter formatter = new Formatter();
		for (final byte b : byteArray) {
			// Each byte becomes two lowercase hex digits, so {0x0a, 0xff} gives "0aff".
			formatter.format("%02x", b);
		}
		final String hexString = formatter.toString();
		formatter.close();
		return hexString; // Set to caller
	}

	/**
	 * 경로 이름에 해당하는 디렉토리를 만든다.<br>
	 * 
	 * @param pathTo
	 *            specified directory
	 */
	public static void checkFilePath(File pathTo) {
		try { // 해당 디렉토리를 만든다
			if (!pathTo.isDirectory()) {
				// Creates only the last path element, because mkdir does not create missing
				// parents. A failure is ignored.
				pathTo.mkdir();
			}
		} catch (Exception e) {
		}
	}

	public static void closeSilently(Closeable c) {
		try {
			c.close();
		} catch (Exception e) {
			// do nothing
		}
	}

	/**
	 * The destination comes first and the source second. The method returns false when either file
	 * cannot be opened or the transfer throws.
	 */
	public static boolean copyFile(File pathTo, File pathFrom) {
		FileInputStream is;
		FileOutputStream os;
		FileChannel isChannel = null;
		FileChannel osChannel = null;
		try {
			is = new FileInputStream(pathFrom);
			os = new FileOutputStream(pathTo);

			try {
				MLog.d("Try to file copy from " + pathFrom.getAbsolutePath() + " to " + pathTo.getAbsolutePath());
				isChannel = is.getChannel();
				osChannel = os.getChannel();
				isChannel.transferTo(0, isChannel.size(), osChannel);
				return true;
			} catch (IOException e) {
				MLog.w("IOException - %s", e.getMessage());
				e.printStackTrace();
			} finally {
				// Channels are closed before their streams, and each close ignores its own
				// failure.
				closeSilently(osChannel);
				closeSilently(isChannel);
				closeSilently(os);
				closeSilently(is);
			}
			return false;
		} catch (FileNotFoundException e) {
			MLog.w("FileNotFound - %s", e.getMessage());
			e.printStackTrace();
		}

		return false;
	}

	public static boolean copyFile(String pathTo, String pathFrom) {
		return copyFile(new File(pathTo), new File(pathFrom));
	}

	/**
	 * 디렉토리 제거
	 * 
	 * @param pathTo
	 *            directory to delete
	 * @return success or failure
	 */
	public static boolean deleteDirectory(File pathTo) {
		// 파일 전체경로명을 입력받아서 body 이하 모든파일 삭제
		if (!pathTo.exists()) {
			return false;
		}
		File[] filelist = pathTo.listFiles();
		// listFiles returns null for a plain file or an unreadable directory, so the path is
		// deleted directly.
		if (null == filelist) {
			return pathTo.delete();
		}
		for (File f : filelist) {
			if (f.isDirectory()) {
				// Failures on children are not checked. The final delete of the directory reports
				// whether everything went.
				deleteDirectory(f);
			} else {
				f.delete();
			}
		}
		return pathTo.delete();
	}

	private static boolean doDeleteFile(File pathTo) {
		if (pathTo.exists()) {
			boolean bReturn = pathTo.delete();
			if (bReturn) {
				MLog.d("success to delete : %s", pathTo.getAbsolutePath());
			} else {
				MLog.d("fail to delete : %s", pathTo.getAbsolutePath());
			}
			return bReturn;
		}
		MLog.d("not found : %s", pathTo.getAbsolutePath());
		return false;
	}

	/**
	 * 파일을 Byte Array 로 변경
	 * 
	 * @param pathTo
	 *            file to read
	 * @return Byte Array of file
	 */
	public static byte[] fileToByteArray(File pathTo) {
		return load(pathTo);
	}

	/**
	 * 파일을 ByteBuffer 로 변경
	 * 
	 * @param pathTo
	 *            file to read
	 * @return ByteBuffer of file
	 */
	public static ByteBuffer fileToByteBuffer(File pathTo) {
		// The buffer is sized from the file length cast to int. It is returned without a flip, so
		// its position sits at the end of the data read.
		int filesize = (int) pathTo.length();
		ByteBuffer buffer = ByteBuffer.allocate(filesize);
		FileChannel channel = null;

		FileInputStream stream = null;
		try {
			stream = new FileInputStream(pathTo);
			channel = stream.getChannel();
			channel.read(buffer);
			channel.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
				}
			}
		}

		return buffer;
	}

	/**
	 * 파일을 바이트로 변환한다
	 * 
	 * @param pathTo
	 *            file to read
	 * @return byte type value of file
	 */
	public static byte[] fileToByte(File pathTo) {
		FileInputStream fis = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		try {
			fis = new FileInputStream(pathTo);
			byte[] buf = new byte[1024];
			int len;
			while ((len = fis.read(buf, 0, buf.length)) != -1) {
				baos.write(buf, 0, len);
			}
			return baos.toByteArray();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
				baos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * MD5 해쉬 코드를 만든다.
	 * 
	 * @param pathTo
	 *            file to hash
	 * @return string a hash code
	 */
	public static String getMD5hash(File pathTo) {
		String retVal = "";
		try {
			// Reading the whole stream feeds every byte into the MD5 digest. The read results
			// themselves are discarded.
			DigestInputStream in = new DigestInputStream(new BufferedInputStream(new FileInputStream(pathTo)),
					MessageDigest.getInstance("MD5"));

			byte[] read = new byte[1024 * 100];
			while (in.read(read) > 0) {
				;
			}
			in.close();
			MessageDigest md = in.getMessageDigest();
			byte[] digest = md.digest();
			for (int i = 0; i < digest.length; i++) {
				// Masking with 0xFF makes each byte format as two hex digits, giving 32 characters
				// for MD5.
				retVal += String.format("%02x", digest[i] & 0xFF);
			}
		} catch (IOException e) {
			e.printStackTrace();
			if (retVal.length() < 32) {
				retVal = "0" + retVal;
			}
			MLog.d("MD5 %s for %s", retVal, pathTo.getAbsolutePath());
			retVal = retVal.trim();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retVal;
	}

	/**
	 * 파일을 바이트로 로드
	 * 
	 * @param pathTo
	 *            file to read
	 * @return byte array of file
	 */
	private static final byte[] load(File pathTo) {
		byte[] data = new byte[0];
		FileInputStream stream = null;
		try {
			stream = new FileInputStream(pathTo);
			data = load(stream, pathTo.length());
		} catch (IOException e) {
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
				}
			}
		}

		return data;
	}

	/**
	 * 파일 스트림을 바이트로 로드
	 * 
	 * @param stream
	 *            FileInputStream
	 * @param length
	 *            file size to load
	 * @return byte array value of file stream
	 */
	private static final byte[] load(FileInputStream stream, long length) throws IOException {
		// A byte array cannot hold more than Integer.MAX_VALUE entries, so oversized files yield
		// an empty array instead.
		if (length > Integer.MAX_VALUE) {
			MLog.e("too big to load : %d", length);
			return new byte[0];
		}
		byte[] data = new byte[(int) length];
		int offset = 0;
		int numRead = 0;
		// read may return fewer bytes than asked, so the loop continues until the array is full or
		// end of stream.
		while (offset < data.length && (numRead = stream.read(data, offset, data.length - offset)) >= 0) {
			offset += numRead;
		}
		// A stream that ends early signals a file that shrank while it was being read.
		if (offset < data.length) {
			throw new IOException("Could not completely read");
		}

		return data;
	}

	/**
	 * 경로에 해당하는 파일명을 읽어서 바이트로 로드
	 * 
	 * @param path
	 *            a string value of path to file
	 * @return byte array of file
	 */
	private static final byte[] load(String path) {
		byte[] data = new byte[0];
		FileInputStream stream = null;
		try {
			stream = new FileInputStream(path);
			data = load(stream, new File(path).length());
		} catch (IOException e) {
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
				}
			}
		}

		return data;
	}

	/**
	 * ByteBuffer를 File 로 write
	 * 
	 * @param buffer
	 *            ByteBuffer
	 * @param file
	 *            file to write
	 * @return boolean a success value
	 */
	public static boolean writeFile(ByteBuffer buffer, File file) {
		boolean result = false;
		if (buffer == null || file == null) {
			return result;
		}
		FileOutputStream os = null;
		try {
			if (!file.exists()) {
				// The output stream truncates any existing content. The buffer is written from its
				// current position to its limit.
				file.createNewFile();
			}
			os = new FileOutputStream(file);
			FileChannel channel = os.getChannel();
			channel.write(buffer);
			channel.close();
			result = true;
		} catch (IOException e) {
		} finally {
			try {
				if (os != null) {
					os.close();
				}
				// clear resets the buffer's position and limit even when the write failed.
				buffer.clear();
			} catch (IOException e) {
			}
		}
		return result;
	}

	/**
	 * 파일을 삭제한다. <br>
	 * 
	 * @param pathTo
	 *            file to delete
	 */
	public static void delete(File pathTo) {
		doDeleteFile(pathTo);
	}

	/**
	 * 내부적 파일을 삭제한다. <br>
	 * 
	 * @param filename
	 */
	public static void deleteInternalStoragePrivate(Context context, String filename) {
		File pathTo = context.getFileStreamPath(filename);
		if (pathTo != null) {
			pathTo.delete();
		}
	}

	/**
	 * 파일이 존재하는지 확인한다. <br>
	 * 
	 * @param strFullpathFilename
	 *            a string value of path to file
	 * @return boolean a success value
	 */
	public static boolean isExist(String strFullpathFilename) {
		return new File(strFullpathFilename).exists();
	}

	/**
	 * 파일을 치환한다. <br>
	 * dest path file 삭제 후 channel new file이동 src -> dest 에서 dest가 대상이 된다
	 * 
	 * 
	 * @param strPathFile
	 *            a string value of path to file
	 * @param strPathFileChannel
	 *            a string value of path to file
	 * @return boolean a success value
	 */
	public static boolean replaceFile(Context context, String strPathFile, String strPathFileChannel) {
		boolean bReturn = false;

		// current file delete
		delete(new File(strPathFile));

		// file path template
		File file1 = new File(strPathFileChannel);

		// file Channel to new File
		bReturn = file1.renameTo(new File(strPathFile));

		if (bReturn) {
			updateFileSystem(context, strPathFile);
		}
		return bReturn;
	}

	/**
	 * 파일을 업데이트한다. <br>
	 * 
	 * @param context
	 *            Context
	 * @param strPathFile
	 *            a string value of path to file
	 */
	public static void updateFileSystem(Context context, String strPathFile) {
		if (strPathFile != null) {
			Uri Contenturi = Uri.fromFile(new File(strPathFile));
			if (Contenturi != null) {
				context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Contenturi));
			} else {
				// Uri.fromFile does not return null here, so the remount broadcast fires only when
				// the path is null.
				context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse(FILE_PREFIX
						+ Environment.getExternalStorageDirectory())));
			}
		} else {
			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse(FILE_PREFIX
					+ Environment.getExternalStorageDirectory())));
		}
	}
}
