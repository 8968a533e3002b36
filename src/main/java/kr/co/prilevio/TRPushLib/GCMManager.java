package kr.co.prilevio.TRPushLib;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import kr.co.prilevio.TRPushLib.etc.LogUtility;

import unnamed.GcmRegisterTask;

public class GCMManager {

    public String tag = "GCMManager";

    public Context m_pContext;
    public GoogleCloudMessaging m_pGcm;
    public String m_strRegId;

    public GcmReceivedListener m_pGcmListener;

    public GCMManager(GcmReceivedListener lGcm) {
        m_pGcmListener = lGcm;
    }

    public void registerBackground(Context pContext, String strSenderID) {
        this.m_pContext = pContext;

        // Registration runs off the calling thread; the result is delivered through
        // m_pGcmListener.
        GcmRegisterTask task = new GcmRegisterTask(this, strSenderID);
        task.execute(new Void[]{null, null, null});
    }

    /**
     * Gets the current registration ID for application.
     *
     * If result is empty, the registration ID is in valid.
     */
    public String getRegistrationId(Context context, String strRegId, String strAppVerCode, String strRegExpiration) {
        String registrationId = strRegId;
        // Throws NullPointerException if strRegId is null; only an empty string counts as "no
        // registration".
        if (registrationId.length() == 0) {
            LogUtility.common_l(false, tag, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear registration ID
        // since the existing regID is not guaranteed to work with the new app version.
        int registeredVersion = 0;
        int currentVersion = 0;
        try {
            currentVersion = getAppVersion(context);
            registeredVersion = Integer.parseInt(strAppVerCode);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            // An unparsable stored version becomes 0, which is treated as a mismatch unless the
            // current versionCode is also 0.
            registeredVersion = 0;
        }
        // An empty return tells the caller to register again.
        if (registeredVersion != currentVersion || isRegistrationExpired(strRegExpiration)) {
            LogUtility.common_l(false, tag, "App version changed or registration expired.");
            return "";
        }
        return registrationId;
    }

    @Deprecated
    private void setRegistrationId(Context context, String strRegId) {
    }

    /**
     * Checks if the registration has expired.
     *
     * @return true if the registration has expired.
     */
    private boolean isRegistrationExpired(String strExpiretionDT) {
        // checks if the information is not stale
        long expirationTime = Long.parseLong(strExpiretionDT);
        // strExpiretionDT must be epoch milliseconds; non-numeric input throws
        // NumberFormatException back to getRegistrationId's caller, since its catch only covers
        // the version parse.
        return System.currentTimeMillis() > expirationTime;
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    public int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
}
