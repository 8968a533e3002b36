package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The push server (push-server.example and push.example, TCP port 7777), speaking the framed protocol of the
 * app's unnamed.PushConnection: [u32 length, big-endian][u8 type][payload]. It takes the agent's LOGIN (app id,
 * user id, device id) of a stored member and registers the app for that user and device, answers PING with
 * PONG and DELETE_APP with the number of apps still registered, and delivers the pushes sent for a user
 * (send, or POST /push/send?user=ID on the API host) as PUSH frames, holding each until its PUSH_ACK.
 */
public class PushServer {

	static final int LOGIN = 1, LOGIN_ACK = 2, PUSH = 3, PUSH_ACK = 4, PING = 5, PONG = 6, DELETE_APP = 7, DELETE_ACK = 8;

	/** The apps the server knows: app id the agent sends -> the app's name ("app" of a push) */
	private static final Map<String, String> APPS = new HashMap<String, String>();
	/** The app's one-byte code in PUSH frames */
	private static final Map<String, Integer> APP_CODES = new HashMap<String, Integer>();

	static {
		// VsnsApp logs in with the PushConf app id "YOUR_PUSH_APP_ID"; a re-init after a GCM "tp" message, the
		// delete request and the app's receiver use "HB". Both ids name the one app HB here.
		APPS.put("HB", "HB");
		APPS.put("YOUR_PUSH_APP_ID", "HB");
		APP_CODES.put("HB", 1);
	}

	/** A push not yet acknowledged. */
	private static class Held {
		long mId;
		String mApp, mTable;
	}

	/** One agent's connection. */
	private class Conn implements Runnable {
		final Socket mSocket;
		OutputStream mOut;
		String mUserNo, mDeviceId;

		Conn(Socket socket) {
			mSocket = socket;
		}

		@Override
		public void run() {
			try {
				mOut = mSocket.getOutputStream();
				DataInputStream in = new DataInputStream(mSocket.getInputStream());
				while (true) {
					int length = in.readInt();
					if (length < 1 || length > 4 * 1024 * 1024) throw new IOException("bad frame length " + length);
					int type = in.readUnsignedByte();
					byte[] payload = new byte[length - 1];
					in.readFully(payload);
					if (!frame(this, type, payload)) break;
				}
			} catch (IOException e) {
				// 연결 끊김
			} finally {
				close(this);
			}
		}

		synchronized void write(int type, byte[] payload) throws IOException {
			ByteBuffer frame = ByteBuffer.allocate(5 + payload.length);
			frame.putInt(1 + payload.length).put((byte) type).put(payload);
			mOut.write(frame.array());
			mOut.flush();
		}
	}

	private final Store mStore;
	private ServerSocket mServer;
	/** "userNo deviceId" of every login the server accepted, in order */
	private final List<String> mLogins = new ArrayList<String>();
	/** "userNo/deviceId" -> names of the apps registered there */
	private final Map<String, Set<String>> mApps = new HashMap<String, Set<String>>();
	/** userNo -> the connection the user logged in on last */
	private final Map<String, Conn> mConnections = new HashMap<String, Conn>();
	/** userNo -> pushes sent and not acknowledged */
	private final Map<String, List<Held>> mHeld = new HashMap<String, List<Held>>();
	private long mNextId = 1;

	public PushServer(Store store) {
		mStore = store;
	}

	public void start(String host, int port) throws IOException {
		mServer = new ServerSocket();
		mServer.setReuseAddress(true);
		mServer.bind(new InetSocketAddress(host, port));
		Thread accept = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!mServer.isClosed()) {
					try {
						Thread thread = new Thread(new Conn(mServer.accept()), "push-conn");
						thread.setDaemon(true);
						thread.start();
					} catch (IOException e) {
						// 종료
					}
				}
			}
		}, "push-accept");
		accept.setDaemon(true);
		accept.start();
	}

	public void stop() {
		try {
			if (mServer != null) mServer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		synchronized (this) {
			for (Conn conn : new ArrayList<Conn>(mConnections.values())) close(conn);
		}
	}

	// ---- for the API host and tests ----

	/**
	 * Sends a push (msgTable JSON: title, param, ext, img, ...) to the user; "app" is the app the user's agent
	 * registered unless the table names one. Delivered at once when the user is connected, else at the next
	 * login. Returns the message id.
	 */
	public synchronized long send(String userNo, JsonObject table) {
		Held held = new Held();
		held.mId = mNextId++;
		if (!table.has("app")) table.addProperty("app", "HB");
		held.mApp = table.get("app").getAsString();
		held.mTable = table.toString();
		List<Held> list = mHeld.get(userNo);
		if (list == null) mHeld.put(userNo, list = new ArrayList<Held>());
		list.add(held);
		Conn conn = mConnections.get(userNo);
		if (conn != null) deliver(conn, held);
		return held.mId;
	}

	/** Whether the user's agent is connected and logged in. */
	public synchronized boolean isConnected(String userNo) {
		return mConnections.containsKey(userNo);
	}

	/** "userNo deviceId" of every accepted login, oldest first. */
	public synchronized List<String> logins() {
		return new ArrayList<String>(mLogins);
	}

	/** Number of apps registered for the user on the device. */
	public synchronized int registeredApps(String userNo, String deviceId) {
		Set<String> apps = mApps.get(userNo + "/" + deviceId);
		return apps == null ? 0 : apps.size();
	}

	/** Pushes sent to the user and not acknowledged yet. */
	public synchronized int heldPushes(String userNo) {
		List<Held> list = mHeld.get(userNo);
		return list == null ? 0 : list.size();
	}

	// ---- protocol ----

	/** Handles one frame; false ends the connection. */
	private boolean frame(Conn conn, int type, byte[] payload) throws IOException {
		switch (type) {
		case LOGIN: {
			JsonObject login = JsonParser.parseString(new String(payload, StandardCharsets.UTF_8)).getAsJsonObject();
			String app = APPS.get(text(login, "appId"));
			String userNo = text(login, "userNo"), deviceId = text(login, "deviceId");
			boolean member;
			synchronized (mStore) {
				member = mStore.user(userNo) != null;
			}
			int res = app == null ? 403 : !member || deviceId.isEmpty() ? 401 : 200;
			synchronized (this) {
				conn.write(LOGIN_ACK, ("{\"res\":" + res + "}").getBytes(StandardCharsets.UTF_8));
				if (res != 200) return false;
				conn.mUserNo = userNo;
				conn.mDeviceId = deviceId;
				register(userNo, deviceId).add(app);
				mLogins.add(userNo + " " + deviceId);
				Conn old = mConnections.put(userNo, conn);
				if (old != null && old != conn) old.mSocket.close();
				List<Held> list = mHeld.get(userNo);
				if (list != null) {
					for (Held held : list) deliver(conn, held);
				}
			}
			return true;
		}
		case PUSH_ACK: {
			long id = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN).getLong();
			synchronized (this) {
				List<Held> list = mHeld.get(conn.mUserNo);
				if (list != null) {
					for (Iterator<Held> it = list.iterator(); it.hasNext(); ) {
						if (it.next().mId == id) it.remove();
					}
				}
			}
			return true;
		}
		case PING:
			conn.write(PONG, new byte[0]);
			return true;
		case DELETE_APP: {
			JsonObject delete = JsonParser.parseString(new String(payload, StandardCharsets.UTF_8)).getAsJsonObject();
			int remaining;
			synchronized (this) {
				Set<String> apps = register(conn.mUserNo, conn.mDeviceId);
				apps.remove(APPS.get(text(delete, "appId")));
				remaining = apps.size();
			}
			conn.write(DELETE_ACK, ByteBuffer.allocate(4).putInt(remaining).array());
			return true;
		}
		default:
			return true;
		}
	}

	private Set<String> register(String userNo, String deviceId) {
		String key = userNo + "/" + deviceId;
		Set<String> apps = mApps.get(key);
		if (apps == null) mApps.put(key, apps = new LinkedHashSet<String>());
		return apps;
	}

	private void deliver(Conn conn, Held held) {
		byte[] table = held.mTable.getBytes(StandardCharsets.UTF_8);
		Integer code = APP_CODES.get(held.mApp);
		ByteBuffer payload = ByteBuffer.allocate(9 + table.length);
		payload.put((byte) (code == null ? -1 : code));
		payload.put(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(held.mId).array());
		payload.put(table);
		try {
			conn.write(PUSH, payload.array());
		} catch (IOException e) {
			close(conn);
		}
	}

	private void close(Conn conn) {
		try {
			conn.mSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		synchronized (this) {
			if (conn.mUserNo != null && mConnections.get(conn.mUserNo) == conn) mConnections.remove(conn.mUserNo);
		}
	}

	private static String text(JsonObject json, String key) {
		return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : "";
	}
}
