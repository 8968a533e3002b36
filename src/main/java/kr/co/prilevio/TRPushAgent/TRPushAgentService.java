/*
 * Long-running push agent service that keeps one PushConnection to a push server and rebroadcasts
 * received packets to its own app. onStartCommand either forwards a deleteAppId request to the
 * live connection, or loads login parameters from intent extras (falling back to PreferenceStore),
 * registers a connectivity receiver once and calls startConnection. startConnection creates the
 * connection, its wake lock and its receive thread only when every parameter is set and the
 * network is up. Other classes reach the private state through static accessors that take the
 * service instance. onDestroy tears everything down and, unless stopServiceIfIdle asked for the
 * stop, schedules an immediate alarm that restarts the service through TRPushAgentServiceReceiver.
 */
package kr.co.prilevio.TRPushAgent;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Timer;
import java.util.TimerTask;

import unnamed.Logger;
import unnamed.NetworkChangeReceiver;
import unnamed.Packet;
import unnamed.PreferenceStore;
import unnamed.PushAgentBinderImpl;
import unnamed.PushAgentBinderStub;
import unnamed.PushConnection;
import unnamed.PushEventSender;
import unnamed.ServiceHandler;

public class TRPushAgentService extends Service {


    /**
     * Set on the first start that loads login data, so the network receiver and startConnection
     * run once per service lifetime; cleared in onDestroy.
     */
    private boolean started;
    /**
     * Set only by stopServiceIfIdle, so that onDestroy skips the restart alarm; onDestroy resets
     * it afterwards.
     */
    private boolean stopping;

    private String userNo;
    private String deviceId;
    private String ipAddress;
    private int port;

    /**
     * Null whenever no session exists. startConnection builds a new connection only while this is
     * null, and closeConnection or clearConnection reset it.
     */
    public PushConnection connection;

    private Timer reconnectTimer;
    private TimerTask reconnectTask;

    private Timer connectTimer;
    private TimerTask connectTask;

    public long startTime;

    public boolean active;

    private Handler handler;

    private NetworkChangeReceiver networkReceiver;

    /**
     * Gate for startConnection: while this is false, no connection is attempted. It is seeded from
     * NetworkChangeReceiver on the first start and updated through setNetworkConnected.
     */
    private boolean networkConnected = false;

    /**
     * Recreated on each loadLoginInfo call; loadSavedLogin and saveLogin read and write the login
     * values through it.
     */
    private PreferenceStore preferences;

    private int networkType = -1;

    private int lastNetworkType = -1;


    /**
     * The same binder instance is returned to every client from onBind.
     */
    private PushAgentBinderStub binder = new PushAgentBinderImpl(this);




    public TRPushAgentService()
    {
        Logger.logFiltered(true, "push", "TRPushAgentService() 생성자");

        started = false;
        stopping = false;

        connection = null;

        startTime = 0;

        active = false;

        // Built once here, before onCreate runs, and exposed through getHandler.
        handler = new ServiceHandler(this);
    }

    /**
     * These static accessors read and write the private fields of the given instance, so callers
     * need a reference to the service rather than calling instance methods.
     */
    public static void setNetworkType(TRPushAgentService service, int networkType) {
        service.networkType = networkType;
    }

    public static int getNetworkType(TRPushAgentService service) {
        return service.networkType;
    }

    public static void setLastNetworkType(TRPushAgentService service, int lastNetworkType) {
        service.lastNetworkType = lastNetworkType;
    }

    public static int getLastNetworkType(TRPushAgentService service) {
        return service.lastNetworkType;
    }

    public static void setUserNo(TRPushAgentService service, String userNo) {
        service.userNo = userNo;
    }

    public static String getUserNo(TRPushAgentService service) {
        return service.userNo;
    }

    public static void setDeviceId(TRPushAgentService service, String deviceId) {
        service.deviceId = deviceId;
    }

    public static String getDeviceId(TRPushAgentService service) {
        return service.deviceId;
    }

    public static Handler getHandler(TRPushAgentService service) {
        return service.handler;
    }

    public static void setReconnectTimer(TRPushAgentService service, Timer timer) {
        service.reconnectTimer = timer;
    }

    public static Timer getReconnectTimer(TRPushAgentService service) {
        return service.reconnectTimer;
    }

    public static void setReconnectTask(TRPushAgentService service, TimerTask timerTask) {
        service.reconnectTask = timerTask;
    }

    public static TimerTask getReconnectTask(TRPushAgentService service) {
        return service.reconnectTask;
    }

    public static Timer getConnectTimer(TRPushAgentService service) {
        return service.connectTimer;
    }

    public static void setConnectTimer(TRPushAgentService service, Timer timer) {
        service.connectTimer = timer;
    }

    public static void setConnectTask(TRPushAgentService service, TimerTask timerTask) {
        service.connectTask = timerTask;
    }

    public static TimerTask getConnectTask(TRPushAgentService service) {
        return service.connectTask;
    }

    public static PreferenceStore getPreferences(TRPushAgentService service) {
        return service.preferences;
    }

    public static long getStartTime(TRPushAgentService service) {
        return service.startTime;
    }

    public static boolean isActive(TRPushAgentService service) {
        return service.active;
    }

    public static void setNetworkConnected(TRPushAgentService service, boolean connected) {
        service.networkConnected = connected;
    }

    public static boolean isNetworkConnected(TRPushAgentService service) {
        return service.networkConnected;
    }



    @Override
    public void onCreate()
    {
        Logger.logFiltered(true, "push", "TRPushNotiService : onCreate()");

        Logger.logFiltered(true, "TRPushAgentService", "Service create bind request --> broadcasting!!!");
        // Broadcast on every creation, including restarts after onDestroy, so listeners can bind
        // again.
        sendBroadcast(new Intent("kr.co.prilevio.TRPushAgent.BIND_REQUEST"));

        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId)
    {
        Logger.logFiltered(true, "push", "TRPushNotiService : onStart()------------------ ");

        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Logger.logFiltered(true, "push", "TRPushNotiService : onStartCommand()------------------ ");
        boolean requestedStop = false;

        // A deleteAppId start, as sent by PackageRemoveReceiver, only hands the value to the live
        // connection and wakes it; login loading and the connection start are skipped for this
        // start.
        if(intent != null && intent.hasExtra("deleteAppId")) {
            String deleteAppId = intent.getStringExtra("deleteAppId");

            if(connection != null) {
                PushConnection pc = connection;
                Logger.log(false, "push", "connection - setDeleteAppId = " + deleteAppId);

                // Assigned before wakeUp(), so the value is already in place when the connection
                // is woken.
                pc.deleteAppId = deleteAppId;
                pc.wakeUp();
            }
            else {
                Logger.log(true, "push","sendDeleteAppId : m_pNotiConn == null");
            }

            requestedStop = true;
        }

        if(!requestedStop) {
            // Intent extras take priority. With a null intent (as after a START_STICKY restart) or
            // incomplete extras, the values last saved in preferences are used.
            if(!loadLoginInfo(intent)) {
                loadSavedLogin();
            }

            // One-time setup: later starts only refresh the login fields and never call
            // startConnection from here.
            if (!started) {
                started = true;

                if(networkReceiver == null) {
                    networkReceiver = new NetworkChangeReceiver(this);
                    // Reads the current state before registering, so startConnection below has a
                    // value even if no connectivity broadcast ever arrives.
                    networkConnected = networkReceiver.isNetworkConnected(this);

                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                    registerReceiver(networkReceiver, intentFilter);
                }

                startConnection();
            }
        }


        // Asks the system to recreate the service after it is killed; that restart may deliver a
        // null intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        Logger.logFiltered(true, "push", "TRPushNotiService : onDestroy()------------------ ");

        // Persists userNo and deviceId before the teardown below; nothing is saved if preferences
        // was never created.
        saveLogin();

        // Each timer and task is cancelled and cleared so that none fires against a destroyed
        // service.
        if(reconnectTimer != null) {
            reconnectTimer.cancel();
            reconnectTimer = null;
        }

        if(reconnectTask != null) {
            reconnectTask.cancel();
            reconnectTask = null;
        }

        if(connectTimer != null) {
            connectTimer.cancel();
            connectTimer = null;
        }

        if(connectTask != null) {
            connectTask.cancel();
            connectTask = null;
        }

        closeConnection();

        if(networkReceiver != null) {
            unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }

        started = false;

        // Any destroy not requested through stopServiceIfIdle schedules a RESTART_SERVICE
        // broadcast for the current time, and TRPushAgentServiceReceiver answers it by starting
        // the service again.
        if(!stopping) {
            Intent intent = new Intent();
            intent.setAction("intent.action.RESTART_SERVICE");
            intent.setClassName(this, "kr.co.prilevio.TRPushAgent.TRPushAgentServiceReceiver");

            PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);
            AlarmManager alarmManger = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
            alarmManger.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), sender);
        }

        // Reset so that the next destroy again schedules a restart unless stopServiceIfIdle is
        // called anew.
        stopping = false;

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        Logger.logFiltered(true, "push", "TRPushNotiService : onBind()------------------ ");

        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        Logger.logFiltered(true, "push", "TRPushNotiService : onUnbind()------------------ ");

        return super.onUnbind(intent);
    }

    /**
     * Lets other classes retry the connection; it returns silently under the same checks as
     * startConnection.
     */
    public static void startConnectionNow(TRPushAgentService service) {
        service.startConnection();
    }

    /**
     * The checks run in order, and each failing one logs and returns without creating anything: an
     * existing connection, an empty userNo, deviceId or ipAddress, a port of 0, or no network.
     * Only after all of them pass is a PushConnection built with a fresh PushEventSender.
     */
    private void startConnection() {
        Logger.log(false, "push", "TRPushAgentService : StartConn");

        // Check connection parameter
        if (connection != null) {
            Logger.log(false, "push", "startConn m_pNotiConn:[" + connection + "] m_strUserNo:[" + userNo + "] m_strDeviceID:[" + deviceId + "]");
            Logger.log(false, "push", "startConn m_strIpAddr:[" + ipAddress + "] m_nPort:[" + port + "]");
            return;
        }

        if (userNo == null || userNo.length() == 0) {
            Logger.log(false, "push", "m_strUserNo:[" + userNo + "]");
            return;
        }

        if (deviceId == null || deviceId.length() == 0) {
            Logger.log(false, "push", "m_strDeviceID:[" + deviceId + "]");
            return;
        }

        if (ipAddress == null || ipAddress.length() == 0) {
            Logger.log(false, "push", "m_strIpAddr:[" + ipAddress + "]");
            return;
        }

        if (port == 0) {
            Logger.log(false, "push", "m_nPort:[" + port + "]");
            return;
        }

        if (!networkConnected) {
            Logger.log(false, "push","Network is not connected!!! just return!!!");

            return;
        }

        PushEventSender pushEventSender = new PushEventSender(this);

        connection = new PushConnection(ipAddress, port, userNo, deviceId, pushEventSender, this);
        if (connection != null) {
            PushConnection pc = connection;
            pc.context = this;

            // Prepare the wake lock once per connection
            if (pc.wakeLock == null) {
                pc.powerManager = (PowerManager) pc.context.getSystemService(Context.POWER_SERVICE);
                pc.wakeLock = pc.powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TRPusService");
                pc.wakeLock.setReferenceCounted(true);
            }

            // Start the receive thread if not yet running
            if (pc.thread == null) {
                pc.receiveBuffer = new ByteArrayOutputStream();
                pc.receivedLength = 0;
                pc.stopped = false;
                pc.thread = new Thread(pc);
                pc.thread.start();
                Logger.log(true, "smartset", "TRPushAgentServiceConnection : Start 메서드 호출");
            }
        }
    }

    /**
     * stop(true) runs before the field is cleared, after which a later startConnection can build a
     * new connection.
     */
    public final void closeConnection() {
        if (connection != null) {
            connection.stop(true);
            connection = null;
        }
    }

    /**
     * Delivers a received packet to this app only, through setPackage. The extras are appId, msgId
     * as a decimal string, and msgTable.
     */
    public static void broadcastMessage(TRPushAgentService service, Packet packet) {
        Logger.log(true, "push_test", "메시지 수신 : " + packet.message);

        Intent intent = new Intent("kr.co.prilevio.TRPushAgent.MESSAGE_RECEIVED");
        intent.setPackage(service.getPackageName());
        // FLAG_INCLUDE_STOPPED_PACKAGES is added only when the release check passes.
        if (isAndroid31OrLater()) {
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        }

        intent.putExtra("appId", packet.appCode);
        intent.putExtra("msgId", "" + bytesToLong(packet.messageId));
        intent.putExtra("msgTable", packet.message);

        service.sendBroadcast(intent);
    }

    // 패킷에 할당된 바이트배열을 long으로 만들어줍니다.
    private static long bytesToLong(byte[] bytes) {
        // Right-aligns the input in an 8-byte array and reads it little-endian. For {0x01, 0x02}
        // the array becomes 00 00 00 00 00 00 01 02, which reads as 0x0201000000000000. An input
        // longer than 8 bytes makes 7-i negative and throws ArrayIndexOutOfBoundsException.
        ByteBuffer buffer = ByteBuffer.allocate(8);
        byte[] bytesLong = new byte[8];

        for (int i=0;i<8;i++) {
            bytesLong[i] = (byte)0;
        }

        for (int i=0;i<bytes.length;i++) {
            bytesLong[7-i] = bytes[bytes.length-1-i];
        }

        buffer = ByteBuffer.wrap( bytesLong );
        buffer.order( ByteOrder.LITTLE_ENDIAN);

        return buffer.getLong();
    }

    /**
     * Codes 2 and 3 persist userNo and deviceId; every other code is only logged.
     */
    public static void onConnectionError(TRPushAgentService service, int code) {
        Logger.log(true, "TRPushAgentService", "접속 에러");
        switch (code) {
            case 2:
            case 3:
                service.saveLogin();
                break;
            default:
                break;
        }
    }



    /**
     * Drops the reference without stopping the connection, so the next startConnection may create
     * a new one.
     */
    public static void clearConnection(TRPushAgentService service) {
        service.connection = null;
        Logger.log(true, "TRPushAgentService", "접속 종료");
    }

    /**
     * Only a count of zero stops the service. Setting stopping marks the stop as intended, so
     * onDestroy schedules no restart.
     */
    public static void stopServiceIfIdle(TRPushAgentService service, int remainingApps) {
        Logger.log(true, "push", "checkStopService : " + remainingApps);
        if (remainingApps == 0) {
            service.stopping = true;
            service.stopSelf();
        }
    }

    /**
     * Returns true only when the userno, deviceid, ipaddr and port extras are all present and the
     * port parses. Each value is saved as soon as it is read, so a port such as "abc" leaves the
     * first three fields assigned and saved while the method returns false.
     */
    private boolean loadLoginInfo(Intent intent) {
        // Created before the null check, so that loadSavedLogin, which the caller runs when this
        // returns false, has a store to read.
        preferences = new PreferenceStore(this);

        if(intent == null)
            return false;

        if(intent.hasExtra("userno") == false || intent.hasExtra("deviceid") == false
                || intent.hasExtra("ipaddr") == false || intent.hasExtra("port") == false) {
            Logger.logFiltered(true, "push", "not enough login information.");

            return false;
        }

        try {
            userNo = intent.getStringExtra("userno");
            preferences.putValue("userNo", userNo);
            Logger.logFiltered(false, "push","TRPushAgentService : UserNo = " + userNo);

            deviceId = intent.getStringExtra("deviceid");
            preferences.putValue("devId", deviceId);
            Logger.logFiltered(false, "push","TRPushAgentService : DeviceID = " + deviceId);

            ipAddress = intent.getStringExtra("ipaddr");
            preferences.putValue("ipaddr", ipAddress);
            Logger.logFiltered(false, "push","TRPushAgentService : IP Addr = " + ipAddress);

            // The port arrives as a string extra and is stored back as a string.
            port = Integer.parseInt(intent.getStringExtra("port"));
            preferences.putValue("port","" + port);
            Logger.logFiltered(false, "push","TRPushAgentService : Port = " + port);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        // applisturl is optional: it is stored when present and otherwise only logged.
        if(intent.hasExtra("applisturl")) {
            String applisturl = intent.getStringExtra("applisturl");
            preferences.putValue("appListUrl", applisturl);
            Logger.logFiltered(true, "push","TRPushAgentService : applisturl = " + applisturl);

        }
        else
            Logger.logFiltered(true, "push","applisturl is null");

        return true;
    }

    /**
     * Only reloads the saved fields; it does not call startConnection.
     */
    public static void restartConnection(TRPushAgentService service) {
        service.loadSavedLogin();
    }

    /**
     * If the stored port fails to parse, the exception is caught after userNo, deviceId and
     * ipAddress were already assigned, and port keeps its previous value.
     */
    private void loadSavedLogin() {
        try {
            userNo = preferences.getValue("userNo");
            deviceId = preferences.getValue("devId");
            ipAddress = preferences.getValue("ipaddr");
            port = Integer.parseInt(preferences.getValue("port"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ipAddress and port are not written here; loadLoginInfo stores them.
     */
    private void saveLogin() {
        if(preferences != null) {
            preferences.putValue("userNo", userNo);
            preferences.putValue("devId", deviceId);
        }
    }

    /**
     * Parses the release string as a float. With 5 or more characters only the first three count
     * ("4.4.2" gives 4.4); otherwise the whole string counts ("12" gives 12). The result is true
     * at 3.1 or above, and a null, empty or unparseable string gives false.
     */
    private static boolean isAndroid31OrLater() {
        String strOSVersion = android.os.Build.VERSION.RELEASE;
        try {
            if (strOSVersion!=null && strOSVersion.length()>=5) {
                if (Float.parseFloat(strOSVersion.substring(0, 3)) >= 3.1F) {
                    return true;
                }
                else {
                    return false;
                }
            } else if (strOSVersion!=null && strOSVersion.length()>=1){
                if (Float.parseFloat(strOSVersion.substring(0, strOSVersion.length())) >= 3.1F) {
                    return true;
                }
                else {
                    return false;
                }
            }
            else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }
}
