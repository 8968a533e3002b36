package kr.co.prilevio.TRPushLib.etc;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 
 * 프로그램 개요		: Log 사용에 필요한 Class 입니다.<br>
 */

public class LogUtility
{
	private static final String TAG = "TRLib";
	
	// Log Part
	private static boolean ALL_LOG_ENABLE = false;	        //전체
	private static boolean PACKET_LOG_ENABLE = false;	    //패킷 - Agent ~ Server
	private static boolean ACTIVITY_LOG_ENABLE = false;	    //UI
	private static boolean COMMON_LOG_ENABLE = true;	    //일반
	private static boolean FILE_LOG_ENABLE = false;	//파일로 저장
	
	public static void packet_l(boolean is_error, String TAG, String msg)
	{
		if (ALL_LOG_ENABLE && PACKET_LOG_ENABLE)
		{
			TAG = "TRLib" + (TAG == null ? "" : TAG);
			if (!is_error)
				Log.d(TAG, msg);
			else
				Log.e(TAG, msg);
		}
	}
	
	/**
	 * [사용방법]<br> 
	 * 어느 디바이스에서던 TRLib 문자로 검색할 수 있게 한다.
	 * 
	 * @param is_error ~
	 * @param TAG ex)MAIN
	 * @param msg ~
	 */
	public static void activity_l(boolean is_error, String TAG, String msg)
	{
		if (ALL_LOG_ENABLE && ACTIVITY_LOG_ENABLE)
		{
			TAG = "TRLib" + (TAG == null ? "" : "_" + TAG);
			if (!is_error)
				Log.d(TAG, msg);
			else
				Log.e(TAG, msg);
		}
	}
	
	/**
	 * [사용방법]<br> 
	 * 어느 디바이스에서던 TRLib 문자로 검색할 수 있게 한다.
	 * 
	 * @param is_error ~
	 * @param TAG ex)BASIC
	 * @param msg ~
	 */
	public static void common_l(boolean is_error, String TAG, String msg)
	{
		if (ALL_LOG_ENABLE && COMMON_LOG_ENABLE)
		{
			String _TAG = "TRLib" + (TAG == null ? "" : "_" + TAG);
			if (!is_error)
				Log.d(_TAG, msg);
			else
				Log.e(_TAG, msg);
			if (FILE_LOG_ENABLE)
				writeLog(_TAG, msg);
		}
	}
	
	/**
	 * [사용방법]<br> 
	 * 어느 디바이스에서던 TRLib 문자로 검색할 수 있게 한다.
	 * 
	 * @param is_error ~
	 * @param TAG ~
	 * @param msg ~
	 */
	
	public static void testlog(boolean is_error, String TAG, String msg)
	{
		if (ALL_LOG_ENABLE )
		{
			String _TAG = "TRLib" + (TAG == null ? "" : "_" + TAG);
			if (!is_error)
				Log.d(_TAG, msg);
			else
				Log.e(_TAG, msg);
			if (FILE_LOG_ENABLE)
				writeLog(_TAG, msg);
		}
	}
	
	public static void logCallStack(String TAG){
		
		if (ALL_LOG_ENABLE )
		{
			StackTraceElement[] callStack = Thread.currentThread().getStackTrace();
			for(int i=0;i<callStack.length;i++){
				StackTraceElement ste = callStack[i];
				String _TAG = "TRLib" + (TAG == null ? "" : "_" + TAG);
				Log.e(_TAG, "callStack : " + ste.getClassName() + "." + ste.getMethodName() + "(" + ste.getFileName() + ":" + ste.getLineNumber() + ")");
			}
		}
	}
	
	private static void writeLog(String TAG, String msg)
	{
		String dateFormat = "HH:mm:ss";
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		
		Date date = new Date();
		
		String logMsg = "[" + sdf.format(date) + "]  " + msg + "\r\n";
		
		String filePathName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/download/CloudPushLog.txt";
		
		File f = new File(filePathName);
		
		if (!f.exists())
		{
			try
			{
				f.createNewFile();
			} catch (IOException e)
			{
				
			}
		} else
		{
			// 로그 파일이 커지면 새로 만든다
			if (f.length() > 200000)
			{
				f.delete();
				try
				{
					f.createNewFile();
				} catch (IOException e)
				{
					
				}
			}
		}
		
		try
		{
			BufferedWriter out = new BufferedWriter(new FileWriter(filePathName, true));
			out.write(logMsg);
			out.flush();
			out.close();
		} catch (Exception e)
		{
			
		}
	}
}
