/*
 * Lazily created singleton that records two package names: the one whose running service has the
 * agent service's class name, and the current application's own. Static helpers read the device's
 * Wi-Fi MAC as six bytes and turn bytes into an uppercase MD5 hex string. initPackageName fills
 * both holders, while searchRunningService can be called alone to refresh only the running one.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;

import kr.co.prilevio.TRPushAgent.TRPushAgentService;

public class PushServiceLocator {

	// 전체 패키지 정보
	public PackageHolder runningServiceInfo;
	public PackageHolder installServiceInfo;
	public TRPushAgentService agentService;
	
	private PushServiceLocator() {
		this.runningServiceInfo = new PackageHolder(this);
		this.installServiceInfo = new PackageHolder(this);
	}

	private static PushServiceLocator instance;
	public static PushServiceLocator getInstance() {
		if (instance == null) {
			instance = new PushServiceLocator();
		}
		return instance;
	}	
	
	/** MAC Address byte[] 반환 **/
	public static byte[] getMacAddressBytes(Context context) {
		
		/* getMacAddress() gives null while wifi is disabled, so wifi is switched on,
		 * polled for up to 10 seconds until the address appears, and switched off again. */
		
		WifiManager wifiMan;
		WifiInfo wifiInf;
		long millis, step;
		// 10*1e3 is 10000 milliseconds, the limit for each of the two polling loops below.
		long duration = (long)(10*1e3);
		byte[] mac = null;
		int i;

		wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		wifiInf = wifiMan.getConnectionInfo();
		String wifiMac = (wifiInf != null) ? wifiInf.getMacAddress() : null;

		// Runs only when no address was read and Wi-Fi is off. Enabling is polled every 250 ms and
		// the address every 500 ms. If Wi-Fi never turns on, the address loop is skipped.
		if (wifiMac == null && !wifiMan.isWifiEnabled())
		{
			wifiMan.setWifiEnabled(true);
			for (step=250, millis=0 ; millis<duration && !wifiMan.isWifiEnabled() ; millis+=step)
				try { Thread.sleep(step); } catch (InterruptedException e) {}

			if (wifiMan.isWifiEnabled())
			{
				for (step=500, millis=0 ; millis<duration && wifiMac == null ; millis+=step)
				{
					try { Thread.sleep(step); } catch (InterruptedException e) {}
					wifiInf = wifiMan.getConnectionInfo();
					wifiMac = (wifiInf != null) ? wifiInf.getMacAddress() : null;
				}
			}
			wifiMan.setWifiEnabled(false);
		}

		// Only 17-character strings are parsed, as six two-digit hex groups. Group i starts at
		// index i*3 and its colon sits at i*3+2, so the last group, at 15-16, has no separator
		// check.
		if (wifiMac != null && wifiMac.length() == 17)
		{
			try
			{
				mac = new byte[6];
				for	(i=0 ; i<6 ; i++)
				{
					if (i<5 && wifiMac.charAt(i*3+2) != ':') {
						mac = null;
						break;
					}
					// Values above 127 wrap into negative bytes, so FF becomes -1. A non-hex pair
					// makes parseInt throw, and the result becomes null.
					mac[i] = (byte)Integer.parseInt(wifiMac.substring(i*3, i*3+2), 16);
                }
			}

			catch (NumberFormatException e)
			{
				mac = null;
			}

			catch (IndexOutOfBoundsException e)
			{
				mac = null;
			}
		}
		
		return mac;
	}

	/** md5 hex string 반환 */
	public static String toMd5Hex(byte[] input) {
		byte[] mdigest = null;
		String hexStr = null;
		if (input != null) {
			try {
				MessageDigest md = MessageDigest.getInstance("MD5");
				md.update(input);
				mdigest = md.digest();
			} catch (NoSuchAlgorithmException e) {
				mdigest = null;
			} catch (NullPointerException e) {
				mdigest = null;
			}
			if (mdigest != null) {
				hexStr = new String();
				for (int i = 0; i < mdigest.length; i++) {
					// Java bytes are signed, so 256 is added to negatives: -1 becomes 255 and
					// prints as FF.
					int unsigned = mdigest[i];
					if (unsigned < 0)
						unsigned += 256;
					// Each byte gives two hex digits, so the 16-byte MD5 digest yields 32
					// characters.
					hexStr += String.format("%02X", unsigned);
				}
			}
		}
		return hexStr;
	}

	/**
	 * 실행 중인 서비스의 Package Name과 Application 의 Package Name을 저장함.
	 * @param context
	 */
	public void initPackageName(Context context) {
		searchRunningService(context);
		installServiceInfo.packageName = context.getApplicationContext().getPackageName();
	}
	/**
	 * tr push agent service 가 실행되는 package name 을 얻는다 .
	 * @param context
	 */
	public void searchRunningService(Context context) {
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceList = manager
				.getRunningServices(Integer.MAX_VALUE);
		ActivityManager.RunningServiceInfo tmpInfo = null;
		// Cleared first, so it stays null when no running service matches.
		this.runningServiceInfo.packageName = null;
		Iterator<ActivityManager.RunningServiceInfo> serviceListIter = serviceList
				.iterator();
		while (serviceListIter.hasNext()) {
			tmpInfo = serviceListIter.next();
			// Only the first match is kept, because the loop breaks there.
			if (tmpInfo.service.getClassName().equals(
					"kr.co.prilevio.TRPushAgent.TRPushAgentService")) {
				this.runningServiceInfo.packageName = tmpInfo.service
						.getPackageName();
				Logger.log(false, "push", "searchRunningService : mRunningServiceInfo "
						+ runningServiceInfo.toString());
				break;
			}
		}
	}
}
