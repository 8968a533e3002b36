package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;

import kr.co.prilevio.TRPushAgent.TRPushAgentService;
import kr.co.prilevio.TRPushAgent.WakeUpAlarmReceiver;
import kr.co.prilevio.TRPushLib.ThunderRiderPush;

/**
 * The agent's TCP connection to the push server (PushConf delivery host and port).
 *
 * Protocol. Every message in both directions is one frame:
 *   [u32 length, big-endian] [u8 type] [payload, length - 1 bytes]
 * length counts the type byte and the payload: at least 1, at most 4194304 (4 MiB). Text is UTF-8.
 *
 *   type  name        dir   payload
 *   0x01  LOGIN       c->s  JSON {"appId":"<PushConf app id>","userNo":"<user id>","deviceId":"<device id>"}
 *   0x02  LOGIN_ACK   s->c  JSON {"res":<int>}; 200 = logged in, any other value = refused
 *   0x03  PUSH        s->c  [u8 app code] [8 bytes message id, little-endian] [msgTable JSON, the rest]
 *   0x04  PUSH_ACK    c->s  [the 8 message id bytes of the PUSH]
 *   0x05  PING        c->s  (empty)
 *   0x06  PONG        s->c  (empty)
 *   0x07  DELETE_APP  c->s  JSON {"appId":"<app id>"}
 *   0x08  DELETE_ACK  s->c  [u32 big-endian: number of apps still registered for this userNo and deviceId]
 *
 * The client sends LOGIN first and nothing else until LOGIN_ACK; the server sends nothing before LOGIN_ACK.
 * After a LOGIN_ACK of 200 the server delivers the pushes it holds for the userNo, each as a PUSH, and keeps a
 * push until its PUSH_ACK arrives; it answers every PING with a PONG and every DELETE_APP (which drops the app
 * id from this userNo/deviceId's registered apps) with a DELETE_ACK. A refused login is reported through
 * onLoginError(res) and the server closes the link. The client PINGs at every wake-up alarm; a PING still
 * unanswered at the next wake-up closes the link. After any close the client connects again, waiting
 * 5 s at first and twice as long after each failed try (up to 5 min), until stop(). The wake-up alarm
 * (WakeUpAlarmReceiver) repeats every 5 min.
 *
 * PushListener.onLoginSuccess is not called: PushEventSender sends it as what=3, which ServiceHandler maps to
 * clearConnection ("접속 종료"), and that would drop the service's reference to a live connection.
 */
public final class PushConnection implements Runnable {
	private static final int TYPE_LOGIN = 0x01;
	private static final int TYPE_LOGIN_ACK = 0x02;
	private static final int TYPE_PUSH = 0x03;
	private static final int TYPE_PUSH_ACK = 0x04;
	private static final int TYPE_PING = 0x05;
	private static final int TYPE_PONG = 0x06;
	private static final int TYPE_DELETE_APP = 0x07;
	private static final int TYPE_DELETE_ACK = 0x08;

	private static final int MAX_FRAME_LENGTH = 4 * 1024 * 1024;

	private static final String TAG = "push";
	private static final int CONNECT_TIMEOUT_MS = 20 * 1000;
	private static final long RETRY_MIN_MS = 5 * 1000L;
	private static final long RETRY_MAX_MS = 5 * 60 * 1000L;
	private static final long WAKEUP_INTERVAL_MS = 5 * 60 * 1000L;

	// 삭제 요청할 앱 아이디 (다음 wakeUp 에서 전송)
	public volatile String deleteAppId;
	public Context context;
	public PowerManager powerManager;
	public PowerManager.WakeLock wakeLock;
	public Thread thread;
	public ByteArrayOutputStream receiveBuffer;
	public int receivedLength;
	public volatile boolean stopped;

	private String mIpAddress;
	private int mPort;
	private String mUserNo;
	private String mDeviceId;
	private PushListener mListener;
	private TRPushAgentService mService;

	private volatile Socket mSocket;
	private volatile OutputStream mOut;
	private volatile boolean mLoggedIn;
	private volatile boolean mPongPending;
	private long mRetryDelay = RETRY_MIN_MS;

	public PushConnection(String ipAddress, int port, String userNo, String deviceId, PushListener listener, TRPushAgentService service) {
		mIpAddress = ipAddress;
		mPort = port;
		mUserNo = userNo;
		mDeviceId = deviceId;
		mListener = listener;
		mService = service;
	}

	@Override
	public final void run() {
		while (!stopped) {
			try {
				connectAndLogin();
				receive();
			} catch (IOException e) {
				Logger.log(true, TAG, "PushConnection : " + e);
			}
			closeSocket();
			if (stopped) {
				break;
			}
			Logger.log(false, TAG, "PushConnection : reconnect in " + mRetryDelay + " ms");
			try {
				Thread.sleep(mRetryDelay);
			} catch (InterruptedException e) {
				// stop() 호출
			}
			mRetryDelay = Math.min(mRetryDelay * 2, RETRY_MAX_MS);
		}
		Logger.log(false, TAG, "PushConnection : stopped");
	}

	/**
	 * Sends a pending DELETE_APP and the keep-alive PING, off the calling (main) thread.
	 */
	public final void wakeUp() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				wakeLock.acquire();
				try {
					sendWakeUp();
				} finally {
					wakeLock.release();
				}
			}
		}, "PushConnection-wakeUp").start();
	}

	/**
	 * Ends the connection for good; cancelWakeUp also cancels the keep-alive alarm.
	 */
	public final void stop(boolean cancelWakeUp) {
		Logger.log(false, TAG, "PushConnection : stop");
		stopped = true;
		closeSocket();
		if (thread != null) {
			thread.interrupt();
		}
		if (cancelWakeUp) {
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(wakeUpIntent());
		}
	}

	private void connectAndLogin() throws IOException {
		Socket socket = new Socket();
		mSocket = socket;
		if (stopped) {
			throw new IOException("stopped");
		}
		socket.connect(new InetSocketAddress(mIpAddress, mPort), CONNECT_TIMEOUT_MS);
		mOut = socket.getOutputStream();
		receiveBuffer.reset();
		receivedLength = 0;

		JSONObject login = new JSONObject();
		try {
			login.put("appId", ThunderRiderPush.getInstance().getPushConf().m_strAppID);
			login.put("userNo", mUserNo);
			login.put("deviceId", mDeviceId);
		} catch (JSONException e) {
			throw new IOException(e.toString());
		}
		Logger.log(false, TAG, "PushConnection : LOGIN " + login);
		send(TYPE_LOGIN, login.toString().getBytes("UTF-8"));
	}

	// 수신 스레드: 프레임 단위로 잘라서 처리한다.
	private void receive() throws IOException {
		InputStream in = mSocket.getInputStream();
		byte[] chunk = new byte[8192];
		int read;
		while (!stopped && (read = in.read(chunk)) != -1) {
			receiveBuffer.write(chunk, 0, read);
			receivedLength += read;
			wakeLock.acquire();
			try {
				handleFrames();
			} finally {
				wakeLock.release();
			}
		}
		throw new IOException("closed by server");
	}

	private void handleFrames() throws IOException {
		byte[] data = receiveBuffer.toByteArray();
		int pos = 0;
		while (data.length - pos >= 4) {
			int length = ByteBuffer.wrap(data, pos, 4).getInt();
			if (length < 1 || length > MAX_FRAME_LENGTH) {
				throw new IOException("bad frame length " + length);
			}
			if (data.length - pos - 4 < length) {
				break;
			}
			handleFrame(data[pos + 4] & 0xFF, data, pos + 5, length - 1);
			pos += 4 + length;
		}
		receiveBuffer.reset();
		receiveBuffer.write(data, pos, data.length - pos);
		receivedLength = data.length - pos;
	}

	private void handleFrame(int type, byte[] data, int offset, int length) throws IOException {
		switch (type) {
			case TYPE_LOGIN_ACK:
				int res;
				try {
					res = new JSONObject(new String(data, offset, length, "UTF-8")).getInt("res");
				} catch (JSONException e) {
					throw new IOException("bad LOGIN_ACK " + e);
				}
				if (res != 200) {
					Logger.log(true, TAG, "PushConnection : login refused " + res);
					mListener.onLoginError(res);
					throw new IOException("login refused " + res);
				}
				onLoggedIn();
				break;
			case TYPE_PUSH:
				Packet packet = new Packet(data, offset, length);
				mListener.onMessageReceived(packet);
				send(TYPE_PUSH_ACK, packet.messageId);
				break;
			case TYPE_PONG:
				mPongPending = false;
				break;
			case TYPE_DELETE_ACK:
				int remaining = ByteBuffer.wrap(data, offset, 4).getInt();
				Logger.log(false, TAG, "PushConnection : DELETE_ACK remaining " + remaining);
				mListener.onAppRemoved(remaining);
				break;
			default:
				Logger.log(true, TAG, "PushConnection : unknown frame type " + type);
				break;
		}
	}

	// 로그인 성공: 서비스 상태 갱신, keep-alive 알람 등록, 대기 중인 삭제 요청 전송
	private void onLoggedIn() throws IOException {
		Logger.log(false, TAG, "PushConnection : logged in");
		mLoggedIn = true;
		mPongPending = false;
		mRetryDelay = RETRY_MIN_MS;
		mService.active = true;
		mService.startTime = System.currentTimeMillis();
		PushServiceLocator.getInstance().agentService = mService;

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + WAKEUP_INTERVAL_MS,
				WAKEUP_INTERVAL_MS, wakeUpIntent());

		if (deleteAppId != null) {
			sendDeleteApp();
		}
	}

	private void sendWakeUp() {
		if (!mLoggedIn) {
			Logger.log(false, TAG, "PushConnection : wakeUp while not logged in");
			return;
		}
		try {
			if (deleteAppId != null) {
				sendDeleteApp();
			}
			if (mPongPending) {
				Logger.log(true, TAG, "PushConnection : no PONG since the last PING, reconnect");
				closeSocket();
				return;
			}
			mPongPending = true;
			send(TYPE_PING, new byte[0]);
		} catch (IOException e) {
			Logger.log(true, TAG, "PushConnection : wakeUp " + e);
			closeSocket();
		}
	}

	private void sendDeleteApp() throws IOException {
		String appId = deleteAppId;
		deleteAppId = null;
		JSONObject delete = new JSONObject();
		try {
			delete.put("appId", appId);
		} catch (JSONException e) {
			throw new IOException(e.toString());
		}
		Logger.log(false, TAG, "PushConnection : DELETE_APP " + appId);
		send(TYPE_DELETE_APP, delete.toString().getBytes("UTF-8"));
	}

	private synchronized void send(int type, byte[] payload) throws IOException {
		ByteBuffer frame = ByteBuffer.allocate(5 + payload.length);
		frame.putInt(1 + payload.length);
		frame.put((byte) type);
		frame.put(payload);
		mOut.write(frame.array());
		mOut.flush();
	}

	private void closeSocket() {
		mLoggedIn = false;
		mService.active = false;
		Socket socket = mSocket;
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private PendingIntent wakeUpIntent() {
		Intent intent = new Intent(context, WakeUpAlarmReceiver.class);
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
}
