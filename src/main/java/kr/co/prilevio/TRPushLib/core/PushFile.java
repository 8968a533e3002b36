/*
 * Stores a small set of push registration settings in one encoded file and keeps a copy of them in
 * memory. A single shared instance is prepared by init, which picks external storage when it is
 * mounted and otherwise the app's files directory. init then fills in defaults, makes sure the
 * file exists and loads it. putValue updates the map and rewrites the whole file, while getValue
 * only reads the map.
 */
package kr.co.prilevio.TRPushLib.core;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

import kr.co.prilevio.TRPushLib.etc.LogUtility;

public class PushFile {
	
	public final static String FILE_KEY_USERID	= "UserNo";
	public final static String FILE_KEY_DEVICEID = "DeviceID";
	public final static String FILE_KEY_VIBRATE = "Vibrate";
	public final static String FILE_KEY_SOUND	= "Sound";
	public final static String FILE_KEY_GCM_REGID = "GcmRegID";
	public final static String FILE_KEY_GCM_EXPIREDATE = "GcmExpireDate";
	public final static String FILE_KEY_GCM_REG_APPVER = "GcmRegAppVer";
	
	private final static String FILE_SEPARATE = "|";
	/**
	 * The folder is relative to the root chosen by getDefaultPath, so the file lives at
	 * root/ThunderRider/dwims/PushRegister.dat.
	 */
	private static final String FOLDER_NAME = "ThunderRider" + File.separator + PushConfCore.STR_SITE_NAME;
	private static final String FILE_NAME = "PushRegister.dat";
	
	private static final int SDCard = 1;
	private static final int Memory = 2;
	
	private Context mContext;
	
	/**
	 * Set only in init and read by getDefaultPath, so mounting or unmounting storage later does
	 * not move the file.
	 */
	private int mCurrentState;
	
	public static PushFile g_sPushFile;
	
	private HashMap m_mapPushFile;

	private String tag = "PushFile";

	
	private PushFile() { }
	
	/**
	 * Creates the instance on first call. init must run before getValue, putValue or
	 * readDecryptFile, because the map, context and storage choice are only set there.
	 */
	public static PushFile getInstance() {
		if( g_sPushFile == null ) {
			g_sPushFile = new PushFile();
		}
		return g_sPushFile;
	}
	
	public void init(Context context) {
		mContext	= context;
		
		if(isSDCard()) {
			mCurrentState = SDCard;
		} else {
			mCurrentState = Memory;
		}
		
		// These defaults remain for every key unless readDecryptFile decodes a non-empty line and
		// overwrites them.
		m_mapPushFile = new HashMap();
		
		m_mapPushFile.put(FILE_KEY_USERID, "");
		m_mapPushFile.put(FILE_KEY_DEVICEID, "");
		m_mapPushFile.put(FILE_KEY_VIBRATE, "TRUE");
		m_mapPushFile.put(FILE_KEY_SOUND, "TRUE");
		
		m_mapPushFile.put(FILE_KEY_GCM_REGID, "");
		m_mapPushFile.put(FILE_KEY_GCM_EXPIREDATE, "");
		m_mapPushFile.put(FILE_KEY_GCM_REG_APPVER, "0");		
		
		// Creating the file first means a fresh install writes the defaults, and the read that
		// follows then loads whatever is stored.
		checkAndCreateFile();
		readDecryptFile();
	}
	
	/**
	 * Returns true when the folder and file exist or were just made, and false when the folder
	 * cannot be made or creation throws. A new file is written at once by writeEncryptFile, whose
	 * own call back into this method finds the file present and returns true.
	 */
	private boolean checkAndCreateFile()
	{
		boolean IsCreate = false;
		
		File folder = new File(getDefaultPath() + File.separator + FOLDER_NAME);
		File file = new File(folder.getAbsolutePath() + File.separator + FILE_NAME);
		
		if(!folder.isDirectory()) {
			if(!folder.mkdirs()) {
				LogUtility.common_l(true, tag, folder.getAbsolutePath() + "");
			} else {
				try {
					file.createNewFile();
					writeEncryptFile();
					IsCreate = true;
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			if(!file.exists()) {
				try {
					file.createNewFile();
					writeEncryptFile();
				} catch (IOException e) {
					e.printStackTrace();
					return IsCreate;
				} catch (Exception e) {
					e.printStackTrace();
					return IsCreate;
				}
			} 

			// Reached when the file already existed or was just created and written without an
			// exception.
			IsCreate = true;
		}
		
		return IsCreate;
	}
	
	/**
	 * The map changes even when the write fails. The failure is only printed, so memory and file
	 * can differ until the next successful write.
	 */
	public void putValue(String key, String value) {
		m_mapPushFile.put(key, value);
		
		try {
			writeEncryptFile();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void writeEncryptFile() throws Exception
	{	
		File folder = new File(getDefaultPath() + File.separator + FOLDER_NAME);
		
		boolean bIscreated = checkAndCreateFile();
		
		String write_data = "";
		
		if(!bIscreated) {
			LogUtility.common_l(true, tag, "");
			throw new Exception("");
		} 
			
		File file = new File(folder.getAbsolutePath() + File.separator + FILE_NAME);

		LogUtility.common_l(false, tag, "파일 쓸때 경로 : " + folder.getAbsolutePath() + File.separator + FILE_NAME);
		
		FileOutputStream out = new FileOutputStream(file);
		
		// Keys and values alternate in a fixed order, each followed by '|'. readDecryptFile
		// depends on the values sitting at split indices 1, 3, 5 and so on up to 13.
		write_data = (FILE_KEY_USERID + FILE_SEPARATE + (String)m_mapPushFile.get(FILE_KEY_USERID)
				+ FILE_SEPARATE + FILE_KEY_DEVICEID + FILE_SEPARATE + (String)m_mapPushFile.get(FILE_KEY_DEVICEID)
				+ FILE_SEPARATE + FILE_KEY_VIBRATE + FILE_SEPARATE + (String)m_mapPushFile.get(FILE_KEY_VIBRATE)
				+ FILE_SEPARATE + FILE_KEY_SOUND + FILE_SEPARATE + (String)m_mapPushFile.get(FILE_KEY_SOUND) 
				
				+ FILE_SEPARATE + FILE_KEY_GCM_REGID + FILE_SEPARATE + (String)m_mapPushFile.get(FILE_KEY_GCM_REGID)
				+ FILE_SEPARATE + FILE_KEY_GCM_EXPIREDATE + FILE_SEPARATE + (String)m_mapPushFile.get(FILE_KEY_GCM_EXPIREDATE)
				+ FILE_SEPARATE + FILE_KEY_GCM_REG_APPVER + FILE_SEPARATE + (String)m_mapPushFile.get(FILE_KEY_GCM_REG_APPVER)
				
				+ FILE_SEPARATE);
				
		write_data = InformationEncoder.encodingStrEncrypt(write_data);
		
		if(write_data == null || write_data.length() == 0) {
			out.close();
			throw new Exception("");
		}
		
		out.write(write_data.getBytes());
		
		out.close();
	}
	
	public void readDecryptFile()
	{
		File folder = new File(getDefaultPath() + File.separator + FOLDER_NAME);

		boolean bIscreated = checkAndCreateFile();
		
		if(!bIscreated) {
		    LogUtility.common_l(true, tag, "");
		    return;
		} 
		
		File file = new File(folder.getAbsolutePath() + File.separator + FILE_NAME);
		
		LogUtility.common_l(false, tag, "파일 읽는 경로 : " + folder.getAbsolutePath() + File.separator + FILE_NAME);
		
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			
			// Only the first line of the file is decoded.
			String data = reader.readLine();
			
			if(data != null) {
				data = InformationEncoder.decodingStrDecrypt(data);
				
				if( data != null && data.length() > 0 ) {
					// The '|' is escaped because split takes a regex. For example,
					// "UserNo|42|DeviceID|..." gives strSplit[1] = "42".
					String strSplit[] = data.split("\\" + FILE_SEPARATE);
					
					m_mapPushFile.put(FILE_KEY_USERID, strSplit[1]);
					m_mapPushFile.put(FILE_KEY_DEVICEID, strSplit[3]);
					m_mapPushFile.put(FILE_KEY_VIBRATE, strSplit[5]);
					m_mapPushFile.put(FILE_KEY_SOUND, strSplit[7]);
					m_mapPushFile.put(FILE_KEY_GCM_REGID, strSplit[9]);
					m_mapPushFile.put(FILE_KEY_GCM_EXPIREDATE, strSplit[11]);
					m_mapPushFile.put(FILE_KEY_GCM_REG_APPVER, strSplit[13]);
				} 
			}
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null for a key that was never put, and the stored string otherwise.
	 */
	public String getValue(String key) {
		return (String)m_mapPushFile.get(key);
		
	}
	
	/**
	 * Uses the external storage root when the state is SDCard, and otherwise the app's internal
	 * files directory.
	 */
	private String getDefaultPath() {
		if(mCurrentState == SDCard) {
			return Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		
		return mContext.getFilesDir().getAbsolutePath();
	}
	
	/**
	 * Returns true only when the external storage state equals MEDIA_MOUNTED.
	 */
	private boolean isSDCard() {
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return true;
		}
		return false;
	}
}
