/*
 * Sends HTTP requests with HttpURLConnection and turns the replies into strings, JSON objects or
 * arrays, an uploaded file's id, or a downloaded file. Every request goes through openConnection,
 * which sets timeouts, turns off caching and adds the optional identity headers. Every reply is
 * read through getInputStream, which throws SpikaException for any status outside 200–299. A blank
 * reply becomes null instead of reaching the JSON parser, and each connection is disconnected in a
 * finally block.
 */
package com.ixvato.vsns.hairbotox.couchdb;

import com.ixvato.util.MLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 서버와의 HTTP 통신. Command.execute 안(백그라운드)에서만 호출된다.
 * <ul>
 * <li>회원 id 와 토큰은 비어 있지 않을 때만 요청 헤더 "user_id", "token" 으로 보낸다.</li>
 * <li>JSON 본문은 "application/json; charset=UTF-8" 로 보낸다.</li>
 * <li>응답 코드가 2xx 가 아니면 SpikaException, 연결/입출력 실패는 IOException, 해석 실패는 JSONException.</li>
 * <li>응답 본문이 비어 있으면 null 을 돌려준다 (메시지 전송은 null 을 실패로 본다).</li>
 * <li>파일 업로드: multipart/form-data, 이름이 "file" 인 값은 올릴 파일의 경로. 서버는 새 파일 id 를 본문 텍스트로 답한다.</li>
 * <li>파일 내려받기: 응답 본문을 그대로 파일에 쓴다.</li>
 * </ul>
 */
public class ConnectionHandler {

	/**
	 * Timeouts are in milliseconds: 15 s to connect and 30 s between reads. An expired timeout
	 * comes out as an IOException.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;
	/**
	 * The same charset encodes request bodies and decodes replies, so the two must agree with the
	 * server.
	 */
	private static final String CHARSET = "UTF-8";

	public ConnectionHandler() {
		// 상태가 없다. 모든 기능은 static 메서드로 쓴다.
	}

	public static JSONObject getJsonObject(String url, String userId) throws ClientProtocolException, IOException,
			JSONException, SpikaException {
		String response = request("GET", url, null, userId, null);
		// A null response means the reply was empty or whitespace only, so no JSONObject is built
		// and the caller gets null.
		return response == null ? null : new JSONObject(response);
	}

	public static JSONArray getJsonArray(String url, String userId, String token) throws ClientProtocolException,
			IOException, JSONException, SpikaException {
		String response = request("GET", url, null, userId, token);
		return response == null ? null : new JSONArray(response);
	}

	public static String getString(String url, String userId) throws ClientProtocolException, IOException,
			SpikaException {
		return request("GET", url, null, userId, null);
	}

	public static JSONObject postJsonObject(String url, JSONObject body, String userId, String token)
			throws ClientProtocolException, IOException, JSONException, SpikaException {
		String response = postJsonObjectForString(url, body, userId, token);
		return response == null ? null : new JSONObject(response);
	}

	public static String postJsonObjectForString(String url, JSONObject body, String userId, String token)
			throws ClientProtocolException, IOException, SpikaException {
		// body must not be null. Its toString() text is sent by request with the JSON content
		// type.
		return request("POST", url, body.toString(), userId, token);
	}

	/**
	 * params 의 "file" 값(로컬 경로)의 파일을 올리고 서버가 준 파일 id 를 돌려준다.
	 */
	public static String getIdFromFileUploader(String url, List<NameValuePair> params) throws ClientProtocolException,
			IOException, UnsupportedOperationException, SpikaException {
		String boundary = "----VsnsBoundary" + System.currentTimeMillis();
		// The whole multipart body is built in memory first so its exact byte size is known for
		// fixed-length streaming. The uploaded file is therefore held fully in memory.
		ByteArrayOutputStream body = new ByteArrayOutputStream();

		for (NameValuePair param : params) {
			body.write(("--" + boundary + "\r\n").getBytes(CHARSET));
			// Only the parameter named "file" is read as a local path. Its bytes are copied in
			// under the file's base name, and every other parameter becomes a plain text field.
			if (param.getName().equals("file")) {
				File file = new File(param.getValue());
				body.write(("Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n"
						+ "Content-Type: application/octet-stream\r\n\r\n").getBytes(CHARSET));
				InputStream in = new FileInputStream(file);
				try {
					copy(in, body);
				} finally {
					in.close();
				}
			} else {
				body.write(("Content-Disposition: form-data; name=\"" + param.getName() + "\"\r\n\r\n"
						+ param.getValue()).getBytes(CHARSET));
			}
			// CRLF ends each part before the next boundary. The final boundary with a trailing
			// "--" then closes the form.
			body.write("\r\n".getBytes(CHARSET));
		}
		body.write(("--" + boundary + "--\r\n").getBytes(CHARSET));

		// Uploads pass no user id or token, so neither identity header is sent.
		HttpURLConnection conn = openConnection(url, null, null);
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			conn.setFixedLengthStreamingMode(body.size());
			OutputStream out = conn.getOutputStream();
			try {
				body.writeTo(out);
			} finally {
				out.close();
			}
			String fileId = readString(conn).trim();
			MLog.d("upload %s -> %s", url, fileId);
			// A reply of "abc123\n" gives "abc123", and a blank reply gives null.
			return fileId.length() == 0 ? null : fileId;
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * url 의 내용을 file 에 쓴다. 중간에 실패하면 기존 파일은 그대로 두고 받던 내용은 버린다.
	 */
	public static File getFile(String url, File file, String userId, String token) throws ClientProtocolException,
			IOException, SpikaException, JSONException {
		// Data is written to a sibling ".part" file and renamed over the target only after the
		// whole copy succeeds. A failed transfer therefore never touches the existing file.
		File temp = new File(file.getPath() + ".part");
		HttpURLConnection conn = openConnection(url, userId, token);
		try {
			InputStream in = getInputStream(conn);
			OutputStream out = new FileOutputStream(temp);
			try {
				copy(in, out);
			} finally {
				out.close();
				in.close();
			}
			if (!temp.renameTo(file)) {
				throw new IOException("can not write " + file);
			}
		} finally {
			conn.disconnect();
			// This removes any leftover partial file. After a successful rename the temp path no
			// longer exists, so there is nothing to delete.
			temp.delete();
		}
		return file;
	}

	private static String request(String method, String url, String jsonBody, String userId, String token)
			throws IOException, SpikaException {
		// Logged only in debug builds through MLog.
		MLog.d("%s %s %s", method, url, jsonBody == null ? "" : jsonBody);
		HttpURLConnection conn = openConnection(url, userId, token);
		try {
			conn.setRequestMethod(method);
			// GET calls pass a null body, so nothing is written and no Content-Type is set.
			if (jsonBody != null) {
				byte[] body = jsonBody.getBytes(CHARSET);
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				// The length is the encoded byte count, not the character count; a Korean
				// character takes three bytes in UTF-8.
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream out = conn.getOutputStream();
				try {
					out.write(body);
				} finally {
					out.close();
				}
			}
			String response = readString(conn);
			MLog.d("response %s", response);
			// The untrimmed text is returned whenever it is not blank.
			return response.trim().length() == 0 ? null : response;
		} finally {
			conn.disconnect();
		}
	}

	private static HttpURLConnection openConnection(String url, String userId, String token) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		conn.setUseCaches(false);
		// An empty string is treated like null, so no blank header is sent.
		if (userId != null && userId.length() > 0) {
			conn.setRequestProperty("user_id", userId);
		}
		if (token != null && token.length() > 0) {
			conn.setRequestProperty("token", token);
		}
		return conn;
	}

	private static InputStream getInputStream(HttpURLConnection conn) throws IOException, SpikaException {
		int status = conn.getResponseCode();
		// For example, a 404 throws "HTTP 404 <url> <error body>". The error body stays empty when
		// the server sends no error stream.
		if (status < 200 || status >= 300) {
			InputStream error = conn.getErrorStream();
			String message = "";
			if (error != null) {
				message = toString(error);
			}
			throw new SpikaException("HTTP " + status + " " + conn.getURL() + " " + message);
		}
		return conn.getInputStream();
	}

	private static String readString(HttpURLConnection conn) throws IOException, SpikaException {
		return toString(getInputStream(conn));
	}

	private static String toString(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			copy(in, out);
		} finally {
			in.close();
		}
		// All bytes are collected before decoding, so a multibyte character split across two
		// buffer reads still decodes correctly.
		return out.toString(CHARSET);
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int read;
		// copy closes neither stream; each caller closes its own.
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}
}
