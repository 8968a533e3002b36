package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The server program that stands in, on this machine, for the servers the app talks to: the API host
 * (/biz/v1/..., /spika/wwwroot/api/..., file upload and download) and the plain pages the app loads. It keeps
 * everything in memory while it runs. stubs/hosts points every host name the app uses at this machine.
 *
 * Start: mvn -q test-compile exec:java (see README), or new StubServer().start(80, 443) in a test.
 */
public class StubServer implements HttpHandler {

	/** The address stubs/hosts gives the app's hosts (another loopback address lets two runs work side by side). */
	static final String HOST = System.getProperty("stub.ip", "127.0.0.1");

	public final Store mStore = new Store();
	private final Api mApi = new Api(mStore);
	/** The push server (TCP port 7777 of HOST), see PushServer */
	public final PushServer mPush = new PushServer(mStore);
	/** Parts of paths that answer 500 while they are here, so that a test can make a call fail */
	public final Set<String> mFailing = ConcurrentHashMap.newKeySet();
	private HttpServer mHttp;
	private HttpsServer mHttps;

	public static void main(String[] args) throws Exception {
		StubServer server = new StubServer();
		server.start(80, 443);
		System.out.println("stub server: http on 80, https on 443, push on 7777");
	}

	private static StubServer sShared;

	/** The program the tests of this JVM share, started on first use (or the one already running here). */
	public static synchronized StubServer shared() throws Exception {
		if (sShared == null) {
			sShared = new StubServer();
			try {
				sShared.start(80, 443);
			} catch (java.net.BindException e) {
				// 이미 떠 있는 서버(README 의 명령)가 답한다
			}
		}
		return sShared;
	}

	public void start(int httpPort, int httpsPort) throws Exception {
		mHttp = HttpServer.create(new InetSocketAddress(HOST, httpPort), 0);
		mHttp.createContext("/", this);
		mHttp.setExecutor(Executors.newCachedThreadPool());
		mHttp.start();

		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "stubs/server.p12"))) {
			keyStore.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		mHttps = HttpsServer.create(new InetSocketAddress(HOST, httpsPort), 0);
		mHttps.setHttpsConfigurator(new HttpsConfigurator(ssl));
		mHttps.createContext("/", this);
		mHttps.setExecutor(Executors.newCachedThreadPool());
		mHttps.start();

		mApi.mPush = mPush;
		mPush.start(HOST, 7777);
	}

	public void stop() {
		if (mHttp != null) mHttp.stop(0);
		if (mHttps != null) mHttps.stop(0);
		mPush.stop();
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			Request req = new Request(ex);
			// (checked while the store is free, so a test holding it can choose the answer first)
			synchronized (mStore) {
				for (String failing : mFailing) {
					if (req.mPath.contains(failing)) {
						ex.sendResponseHeaders(500, -1);
						return;
					}
				}
			}
			Response res = mApi.handle(req);
			byte[] body = res.mBody;
			ex.getResponseHeaders().set("Content-Type", res.mType);
			ex.sendResponseHeaders(res.mStatus, body.length == 0 ? -1 : body.length);
			if (body.length > 0) {
				try (OutputStream out = ex.getResponseBody()) {
					out.write(body);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	/** One request: host, path, query parameters and body. */
	public static class Request {
		public final String mHost, mMethod, mPath;
		public final Map<String, String> mQuery = new LinkedHashMap<String, String>();
		public final byte[] mBody;
		public final String mContentType;
		/** "user_id" and "token" request headers, "" when not sent */
		public final String mUserId, mToken;

		Request(HttpExchange ex) throws IOException {
			String host = ex.getRequestHeaders().getFirst("Host");
			mHost = host == null ? "" : host.replaceAll(":\\d+$", "");
			mMethod = ex.getRequestMethod();
			mPath = ex.getRequestURI().getRawPath();
			String query = ex.getRequestURI().getRawQuery();
			if (query != null) {
				for (String pair : query.split("&")) {
					int eq = pair.indexOf('=');
					if (eq < 0) mQuery.put(decode(pair), "");
					else mQuery.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
				}
			}
			mContentType = ex.getRequestHeaders().getFirst("Content-Type");
			String userId = ex.getRequestHeaders().getFirst("user_id");
			String token = ex.getRequestHeaders().getFirst("token");
			mUserId = userId == null ? "" : userId;
			mToken = token == null ? "" : token;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			InputStream in = ex.getRequestBody();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
			mBody = out.toByteArray();
		}

		public String bodyText() {
			return new String(mBody, java.nio.charset.StandardCharsets.UTF_8);
		}

		static String decode(String s) {
			try {
				return URLDecoder.decode(s, "UTF-8");
			} catch (Exception e) {
				return s;
			}
		}
	}

	/** An answer: status, content type and bytes. */
	public static class Response {
		final int mStatus;
		final String mType;
		final byte[] mBody;

		public Response(int status, String type, byte[] body) {
			mStatus = status;
			mType = type;
			mBody = body;
		}

		public static Response text(String type, String text) {
			return new Response(200, type, text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
		}

		public static Response notFound() {
			return new Response(404, "text/plain", new byte[0]);
		}
	}
}
