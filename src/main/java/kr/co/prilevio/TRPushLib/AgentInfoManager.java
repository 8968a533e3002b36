/*
 * Finds, versions, installs and removes the companion app with package kr.co.prilevio.TRPushAgent.
 * Version codes come from three sources: the installed package, an APK bundled in assets, and a
 * number fetched over HTTP. Each getter returns -1 when it cannot get a value. The update checks
 * answer true only when both codes are known and the installed one is lower. isInstalledAgent
 * caches the matching ApplicationInfo in a field that the installed-version lookup reuses.
 */
package kr.co.prilevio.TRPushLib;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

import kr.co.prilevio.TRPushLib.etc.LogUtility;

public class AgentInfoManager {

    /**
     * Set by isInstalledAgent on a match and never cleared; it stays null until a scan finds the
     * agent.
     */
    private ApplicationInfo m_pAgentInfo;
    private String tag = "AgentInfoManager";

    /**
     * Skips system apps and stops at the first package name that matches. When nothing matches it
     * returns false and leaves the cached info as it was.
     */
    public boolean isInstalledAgent(Context context) {

        boolean bInstalledAgent = false;

        /***********
         * To know Agent version
         ***********/
        for (ApplicationInfo appInfo : context.getPackageManager().getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES)) {
            if ((appInfo.flags & appInfo.FLAG_SYSTEM) != 1) {
                if (appInfo.packageName.equals("kr.co.prilevio.TRPushAgent")) {
                    bInstalledAgent = true;
                    m_pAgentInfo = appInfo;

                    break;
                }
            }
        }

        return bInstalledAgent;
    }

    /**
     * Scans only when nothing is cached yet. If the agent is absent, the field stays null and the
     * lookup throws. The catch absorbs that and the method returns -1.
     */
    private int getVersionOfInstalledAgent(Context context) {
        int nVersionCode = -1;

        /** check installed app list **/
        if (m_pAgentInfo == null) {
            isInstalledAgent(context);
        }

        try {
            nVersionCode = context.getPackageManager().getPackageInfo(m_pAgentInfo.packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return nVersionCode;
    }

    /**
     * Copies the bundled APK into the app's files directory in 1 KB chunks and reads its version
     * code without installing it. Each call rewrites that file. A copy failure, a parse failure or
     * a null PackageInfo all yield -1.
     */
    private int getVersionOfAPKAgent(Context context) {

        int nVersionCode = -1;

        try {
            InputStream in = context.getAssets().open("TRPushAgent.apk");

            FileOutputStream out = context.openFileOutput("TRPushAgent.apk", context.MODE_WORLD_READABLE);

            byte[] buff = new byte[1024];
            int read = 0;

            while ((read = in.read(buff)) != -1) {
                out.write(buff, 0, read);
            }

            out.close();

            File file = context.getFileStreamPath("TRPushAgent.apk");

            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageArchiveInfo(file.getAbsolutePath(), 0);

            if (packageInfo != null) {
                nVersionCode = packageInfo.versionCode;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return nVersionCode;
    }

    /**
     * The caller supplies the comparison code, for example from getMarketAgentVersion. Installed 5
     * against 7 gives true. Installed 7 against 7 gives false, and so does -1 on either side.
     */
    public boolean needUpdateAgent(Context context, int nAPKAgentVersionCode) {
        int nInstalledAgentVersionCode = getVersionOfInstalledAgent(context);

        LogUtility.common_l(false, tag, "nInstalledAgentVersionCode : " + nInstalledAgentVersionCode + " nAPKAgentVersionCode : " + nAPKAgentVersionCode);

        if (nInstalledAgentVersionCode != -1 && nAPKAgentVersionCode != -1) {
            if (nInstalledAgentVersionCode < nAPKAgentVersionCode) {
                return true;

            }
        } else {
            return false;
        }

        return false;
    }

    /**
     * Uses the same rule as needUpdateAgent but compares against the bundled APK, so every call
     * also rewrites that file.
     */
    public boolean needUpdateAgentAsset(Context context) {
        int nInstalledAgentVersionCode = getVersionOfInstalledAgent(context);
        int nAPKAgentVersionCode = getVersionOfAPKAgent(context);

        LogUtility.common_l(false, tag, "nInstalledAgentVersionCode : " + nInstalledAgentVersionCode + " nAPKAgentVersionCode : " + nAPKAgentVersionCode);

        if (nInstalledAgentVersionCode != -1 && nAPKAgentVersionCode != -1) {
            if (nInstalledAgentVersionCode < nAPKAgentVersionCode) {
                return true;

            }
        } else {
            return false;
        }

        return false;
    }

    /**
     * Writes the same file that getVersionOfAPKAgent uses and opens it with the package-archive
     * MIME type to bring up the installer. NEW_TASK is set because the context need not be an
     * Activity. Failures are only printed, so the caller gets no signal.
     */
    public void install(Context context) {

        try {
            InputStream in = context.getAssets().open("TRPushAgent.apk");

            FileOutputStream out = context.openFileOutput("TRPushAgent.apk", context.MODE_WORLD_READABLE);

            byte[] buff = new byte[1024];
            int read = 0;

            while ((read = in.read(buff)) != -1) {
                out.write(buff, 0, read);
            }

            out.close();

            File file = context.getFileStreamPath("TRPushAgent.apk");
            Uri uri = Uri.fromFile(file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Unlike install, this catches nothing, so if no app handles the market: URI the exception
     * reaches the caller.
     */
    public void goGoogleMarket(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=kr.co.prilevio.TRPushAgent"));
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Uses 3-second connect and read timeouts and blocks the calling thread. On HTTP 200 the body
     * is decoded as EUC-KR and its lines are joined without separators, then parsed, so a body of
     * "12" gives 12. Any other status, a non-numeric body or an I/O error leaves -1.
     */
    public int getMarketAgentVersion() {
        int nMarketAgentVerCode = -1;

        try {

            HttpURLConnection con = (HttpURLConnection) new URL(ThunderRiderPush.getInstance().getPushConf().m_strUrlAgentVer).openConnection();

            con.setConnectTimeout(3000);
            con.setReadTimeout(3000);

            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) { // 서버로부터 응답 수신

                InputStream in = con.getInputStream();
                InputStreamReader tmp = new InputStreamReader(in, "euc-kr");//인코딩 주의
                BufferedReader reader = new BufferedReader(tmp);
                String s = "";

                String str;

                while ((str = reader.readLine()) != null) { //버퍼의 문자열을 str에 저장
                    s += str;
                }

                nMarketAgentVerCode = Integer.parseInt(s);
            }

            con.disconnect();
        } catch (MalformedURLException mfx) {
            mfx.printStackTrace();
        } catch (SocketTimeoutException stx) {
            stx.printStackTrace();
        } catch (IOException ix) {
            ix.printStackTrace();
        } catch (NumberFormatException nfx) {
            nfx.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return nMarketAgentVerCode;
    }

    /**
     * Starts the uninstall prompt for the first non-system app with that package name. It returns
     * false whether or not a match was found.
     */
    public boolean searchAndUninstallPackage(Context context, String packageName) {

        for (ApplicationInfo appInfo : context.getPackageManager().getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES)) {
            if ((appInfo.flags & appInfo.FLAG_SYSTEM) != 1) { // 비시스템 앱에 대해서만
                if (appInfo.packageName.equals(packageName)) {
                    // 해당 패키지 uninstall
                    Uri packageURI = Uri.parse("package:" + packageName);
                    Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
                    uninstallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(uninstallIntent);

                    return false;
                }
            }
        }

        return false;
    }

}
