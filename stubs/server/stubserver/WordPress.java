/*
 * Answers the WordPress hosts, the uploaded media and the Play store page from the shared Store.
 * page picks a handler by host and path, and the HTML builders render the stored posts newest
 * first with nested comments. xmlrpc parses a methodCall into plain Java values, runs call against
 * the store, and writes back either the result or a Fault.
 */
package stubserver;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import stubserver.StubServer.Request;
import stubserver.StubServer.Response;
import stubserver.Store.Comment;
import stubserver.Store.Media;
import stubserver.Store.Post;
import stubserver.Store.User;

/**
 * The WordPress site: XML-RPC (wp.getPost, wp.editPost, wp.deletePost, wp.newComment, wp.deleteComment,
 * wp.uploadFile, wp.getMediaItem) and the feed pages, built from the stored posts (the same list addpost of
 * the API host fills), the uploaded media, and the Play store page the upgrade check reads.
 * XML-RPC logs in with username = member id and password = the member's phone number, as WordpressUtils sends.
 * The pages call the app through the JS bridge hbHybrid (util/WebInterface).
 */
class WordPress {

	private static final String FEED = "http://feed.example/wordpress/";
	private static final String UPLOADS = "/wordpress/wp-content/uploads/";
	/** 글 내용 뒤의 갤러리 shortcode: [gallery ids="3,4" ...] */
	private static final Pattern GALLERY = Pattern.compile("\\[gallery ids=\"([^\"]*)\"[^\\]]*\\]");

	/** The answer for a WordPress request, or null when the path is not the site's. */
	static Response page(Store store, Request req) {
		if (req.mHost.equals("play.google.com")) return storePage(store, req);
		if (req.mPath.equals("/wordpress/xmlrpc.php")) return xmlrpc(store, req);
		if (req.mPath.startsWith(UPLOADS)) {
			Media media = store.mMedia.get(req.mPath.substring(UPLOADS.length()));
			return media == null ? null : new Response(200, media.mType, media.mBytes);
		}
		if (!req.mHost.equals("feed.example") && !req.mHost.equals("blog.example")) return null;
		if (req.mPath.equals("/wordpress/wp-hb-gohome.php")) {
			// 회원 id 와 전화번호로 로그인한 회원의 홈. 틀리면 손님의 홈을 준다.
			User user = store.user(req.mQuery.get("_id"));
			boolean member = user != null && user.mPhone.equals(req.mQuery.get("password"));
			return home(store, member ? user : null, null);
		}
		if (!req.mPath.equals("/wordpress/") && !req.mPath.equals("/wordpress")) return null;
		if (req.mQuery.containsKey("p")) return postPage(store, req.mQuery.get("p"));
		if (req.mQuery.containsKey("s")) return home(store, null, req.mQuery.get("s"));
		return req.mQuery.isEmpty() ? home(store, null, null) : null;
	}

	// ---- pages ----

	/** The feed (newest first), or the posts whose text holds the keyword. */
	private static Response home(Store store, User viewer, String keyword) {
		StringBuilder body = new StringBuilder();
		if (keyword != null) body.append("<h2>'").append(esc(keyword)).append("' 검색 결과</h2>\n");
		else if (viewer != null) body.append("<p class=\"viewer\">").append(esc(viewer.mName)).append("님의 피드</p>\n");
		else body.append("<p class=\"viewer\">로그인하면 글과 댓글을 쓸 수 있습니다.</p>\n");
		body.append("<p><a href=\"javascript:hbHybrid.noticeClick('http://service.example/wordpress/?page_id=13')\">공지사항</a></p>\n");
		List<Post> posts = new ArrayList<Post>(store.mPosts);
		Collections.reverse(posts);
		int count = 0;
		for (Post post : posts) {
			if (keyword != null && !post.mContents.toLowerCase().contains(keyword.toLowerCase())) continue;
			User author = store.user(post.mUserId);
			String url = FEED + "?p=" + post.mId;
			String call = "'" + post.mUserId + "','" + post.mId + "','" + url + "'";
			body.append("<div class=\"post\" id=\"post-").append(post.mId).append("\">\n");
			body.append(" <a class=\"author\" href=\"javascript:hbHybrid.feedUserThumbClick('").append(post.mUserId)
					.append("')\">").append(esc(author == null ? "" : author.mName)).append("</a>\n");
			body.append(" <div class=\"content\" onclick=\"hbHybrid.feedListClick(").append(call).append(")\">")
					.append(post.mContents).append("</div>\n");
			body.append(images(post, author));
			body.append(" <span class=\"likes\">좋아요 ").append(post.mLikes.size()).append("</span>\n");
			body.append(" <a class=\"reply\" href=\"javascript:hbHybrid.replyClick(").append(call).append(")\">댓글 ")
					.append(post.mComments.size()).append("</a>\n</div>\n");
			count++;
		}
		if (count == 0) body.append("<p class=\"empty\">글이 없습니다.</p>\n");
		User operator = store.user(store.mOperatorId);
		body.append("<p class=\"footer\"><a href=\"javascript:hbHybrid.callClick('").append(operator.mPhone)
				.append("')\">고객센터</a> <a href=\"javascript:hbHybrid.homepageClick('http://www.shop.example/')\">홈페이지</a></p>\n");
		return html("HairBotox", body.toString());
	}

	/** One post with its images, likes and comments. */
	private static Response postPage(Store store, String id) {
		Post post = store.post(id);
		if (post == null) {
			Response missing = html("Not Found", "<p>글이 없습니다.</p>");
			return new Response(404, missing.mType, missing.mBody);
		}
		User author = store.user(post.mUserId);
		StringBuilder body = new StringBuilder();
		body.append("<div class=\"post\" id=\"post-").append(post.mId).append("\">\n");
		body.append(" <a class=\"author\" href=\"javascript:hbHybrid.feedUserThumbClick('").append(post.mUserId)
				.append("')\">").append(esc(author == null ? "" : author.mName)).append("</a>\n");
		body.append(" <div class=\"content\">").append(post.mContents).append("</div>\n");
		body.append(images(post, author));
		body.append(" <a class=\"likes\" href=\"javascript:hbHybrid.feedUserLikeInfoList('").append(post.mId)
				.append("')\">좋아요 ").append(post.mLikes.size()).append("</a>\n</div>\n");
		body.append("<div class=\"comments\">\n");
		comments(post, 0, body);
		body.append("</div>\n");
		return html(post.mTitle.isEmpty() ? "HairBotox" : esc(post.mTitle), body.toString());
	}

	/** The comments under the parent; a parent that is no earlier comment of the post counts as none. */
	private static void comments(Post post, int parent, StringBuilder body) {
		for (Comment comment : post.mComments) {
			int of = comment.mParent;
			if (of >= comment.mId || findComment(post, of) == null) of = 0;
			if (of != parent) continue;
			body.append("<div class=\"comment\" id=\"comment-").append(comment.mId).append("\">");
			body.append("<a href=\"javascript:hbHybrid.feedUserThumbClick('").append(comment.mUserId).append("')\">")
					.append(esc(comment.mAuthor)).append("</a> ");
			body.append("<a href=\"javascript:hbHybrid.replyIdClick('").append(esc(comment.mAuthor)).append("')\">답글</a> ");
			body.append("<span class=\"text\">").append(comment.mContent).append("</span> ");
			body.append("<a href=\"javascript:hbHybrid.deleteComment('").append(comment.mId).append("')\">삭제</a>\n");
			comments(post, comment.mId, body);
			body.append("</div>\n");
		}
	}

	private static String images(Post post, User author) {
		if (post.mImageIds.isEmpty()) return "";
		StringBuilder urls = new StringBuilder();
		for (String mediaId : post.mImageIds) urls.append(urls.length() == 0 ? "" : "|").append(Store.mediaUrl(mediaId));
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < post.mImageIds.size(); i++) {
			out.append(" <img src=\"").append(Store.mediaUrl(post.mImageIds.get(i))).append("\" onclick=\"hbHybrid.feedImageClick('")
					.append(post.mId).append("','").append(post.mUserId).append("','")
					.append(esc(author == null ? "" : author.mName)).append("','").append(i).append("','").append(urls)
					.append("')\">\n");
		}
		return out.toString();
	}

	/** The Play store page of an app: its version in an itemprop="softwareVersion" element. */
	private static Response storePage(Store store, Request req) {
		// 이 서버가 아는 앱은 HairBotox 하나다
		if (!req.mPath.equals("/store/apps/details") || !"com.ixvato.vsns.hairbotox".equals(req.mQuery.get("id")))
			return Response.notFound();
		return html("HairBotox", "<div class=\"details\"><div itemprop=\"softwareVersion\"> " + esc(store.mStoreVersion)
				+ " </div></div>");
	}

	private static Response html(String title, String body) {
		return Response.text("text/html; charset=UTF-8", "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>"
				+ title + "</title><script>function hb_refreshFeedInfo(id) { location.reload(); }</script></head><body>\n"
				+ body + "</body></html>");
	}

	private static String esc(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	// ---- XML-RPC ----

	/** A fault answer: WordPress's code and message. */
	private static class Fault extends Exception {
		final int mCode;

		Fault(int code, String message) {
			super(message);
			mCode = code;
		}
	}

	private static Response xmlrpc(Store store, Request req) {
		String xml;
		try {
			Element call = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(req.mBody)).getDocumentElement();
			String method = text(child(call, "methodName"));
			List<Object> params = new ArrayList<Object>();
			Element list = child(call, "params");
			for (Node n = list == null ? null : list.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) params.add(value(child((Element) n, "value")));
			}
			xml = "<params><param>" + toXml(call(store, method, params)) + "</param></params>";
		} catch (Fault fault) {
			Map<String, Object> struct = new LinkedHashMap<String, Object>();
			struct.put("faultCode", fault.mCode);
			struct.put("faultString", fault.getMessage());
			xml = "<fault>" + toXml(struct) + "</fault>";
		} catch (Exception e) {
			// A body that is not well-formed XML gets HTTP 400 with plain text here, whereas
			// WordPress's XML-RPC server answers with a fault (code -32700, parse error).
			return new Response(400, "text/plain", "parse error".getBytes(StandardCharsets.UTF_8));
		}
		return Response.text("text/xml; charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><methodResponse>" + xml
				+ "</methodResponse>");
	}

	@SuppressWarnings("unchecked")
	private static Object call(Store store, String method, List<Object> p) throws Fault {
		if (p.size() < 3) throw new Fault(400, "Insufficient arguments passed to this XML-RPC method.");
		User user = store.user(String.valueOf(p.get(1)));
		if (user == null || !user.mPhone.equals(String.valueOf(p.get(2))))
			throw new Fault(403, "Incorrect username or password.");
		Post post;
		switch (method) {
		case "wp.getPost": {
			post = editablePost(store, user, arg(p, 3));
			Map<String, Object> all = new LinkedHashMap<String, Object>();
			all.put("post_id", String.valueOf(post.mId));
			all.put("post_title", post.mTitle);
			all.put("post_author", post.mUserId);
			// post_status and post_type are fixed, and the answer has only these seven fields,
			// while WordPress's wp.getPost also gives dates, terms and more. A fields list keeps
			// post_id plus the named keys, but WordPress's group names such as post or terms match
			// nothing here.
			all.put("post_status", "publish");
			all.put("post_type", "post");
			all.put("post_content", content(post));
			all.put("link", FEED + "?p=" + post.mId);
			Map<String, Object> result = new LinkedHashMap<String, Object>();
			List<Object> fields = p.size() > 4 && p.get(4) instanceof List ? (List<Object>) p.get(4) : null;
			for (String key : all.keySet()) {
				if (fields == null || key.equals("post_id") || fields.contains(key)) result.put(key, all.get(key));
			}
			return result;
		}
		case "wp.editPost": {
			post = editablePost(store, user, arg(p, 3));
			Map<String, Object> fields = (Map<String, Object>) arg(p, 4);
			if (fields.containsKey("post_title")) post.mTitle = String.valueOf(fields.get("post_title"));
			if (fields.containsKey("post_content")) {
				String content = String.valueOf(fields.get("post_content"));
				List<String> ids = new ArrayList<String>();
				Matcher m = GALLERY.matcher(content);
				// WordPress saves post_content as sent, but here only the first gallery shortcode
				// is taken apart. Its ids become mImageIds, an unknown id throws 404 and leaves
				// the text as it was, and the shortcode is cut out. For example, [gallery
				// ids="3,4" columns="3"] stores ids 3 and 4; content later rebuilds it with
				// columns="5", and the sent columns are lost.
				if (m.find()) {
					for (String id : m.group(1).split(",")) {
						if (id.trim().isEmpty()) continue;
						if (!store.mMedia.containsKey(id.trim())) throw new Fault(404, "Invalid attachment ID.");
						ids.add(id.trim());
					}
					content = content.substring(0, m.start()) + content.substring(m.end());
				}
				post.mContents = content;
				post.mImageIds = ids;
			}
			return Boolean.TRUE;
		}
		case "wp.deletePost":
			post = editablePost(store, user, arg(p, 3));
			store.mPosts.remove(post);
			return Boolean.TRUE;
		case "wp.newComment": {
			post = store.post(String.valueOf(toInt(arg(p, 3))));
			if (post == null) throw new Fault(404, "Invalid post ID.");
			Map<String, Object> fields = (Map<String, Object>) arg(p, 4);
			String content = fields.get("content") == null ? "" : String.valueOf(fields.get("content")).trim();
			if (content.isEmpty()) throw new Fault(403, "Comment is required.");
			int parent = fields.get("comment_parent") == null ? 0 : toInt(fields.get("comment_parent"));
			// 로그인한 회원의 댓글: 이름은 회원의 것을 쓴다 (WordPress 와 같이 author 는 무시)
			return store.addComment(post, user, parent, content).mId;
		}
		case "wp.deleteComment": {
			int id = toInt(arg(p, 3));
			for (Post each : store.mPosts) {
				Comment comment = findComment(each, id);
				if (comment == null) continue;
				if (!comment.mUserId.equals(user.mId) && !each.mUserId.equals(user.mId) && user.mLevel > 1)
					throw new Fault(403, "Sorry, you are not allowed to moderate or edit this comment.");
				each.mComments.remove(comment);
				return Boolean.TRUE;
			}
			throw new Fault(404, "Invalid comment ID.");
		}
		case "wp.uploadFile": {
			Map<String, Object> data = (Map<String, Object>) arg(p, 3);
			String name = data.get("name") == null ? "" : String.valueOf(data.get("name"));
			Object bits = data.get("bits");
			String type = bits instanceof byte[] ? imageType((byte[]) bits) : null;
			// Only PNG, JPEG and GIF pass, judged by the first bytes of bits. The name's extension
			// and any type field the client sends are ignored, while WordPress also accepts other
			// allowed types, such as PDF, by file name.
			if (name.isEmpty() || type == null) throw new Fault(500, "Could not write file " + name + " (Invalid file type)");
			Media media = store.addMedia(user.mId, name, type, (byte[]) bits);
			Map<String, Object> result = new LinkedHashMap<String, Object>();
			result.put("id", media.mId);
			result.put("file", media.mName);
			result.put("url", Store.mediaUrl(media.mId));
			result.put("type", media.mType);
			return result;
		}
		case "wp.getMediaItem": {
			Media media = store.mMedia.get(String.valueOf(toInt(arg(p, 3))));
			if (media == null) throw new Fault(404, "Invalid attachment ID.");
			Map<String, Object> result = new LinkedHashMap<String, Object>();
			result.put("attachment_id", media.mId);
			// parent, caption and description are fixed values, and thumbnail repeats the full
			// file's address, where WordPress reports the attachment's real parent and texts and a
			// resized image's address.
			result.put("parent", 0);
			result.put("link", Store.mediaUrl(media.mId));
			result.put("title", media.mName);
			result.put("caption", "");
			result.put("description", "");
			result.put("type", media.mType);
			result.put("thumbnail", Store.mediaUrl(media.mId));
			return result;
		}
		default:
			throw new Fault(-32601, "server error. requested method " + method + " does not exist.");
		}
	}

	/** The post, when the member may edit it: its author, or an operator (level 1 and below). */
	private static Post editablePost(Store store, User user, Object id) throws Fault {
		Post post = store.post(String.valueOf(toInt(id)));
		if (post == null) throw new Fault(404, "Invalid post ID.");
		if (!post.mUserId.equals(user.mId) && user.mLevel > 1) throw new Fault(401, "Sorry, you are not allowed to edit this post.");
		return post;
	}

	/** The stored text with the gallery shortcode of its images, as WordPress keeps post_content. */
	private static String content(Post post) {
		if (post.mImageIds.isEmpty()) return post.mContents;
		return post.mContents + "[gallery ids=\"" + String.join(",", post.mImageIds)
				+ "\" order=\"ASC\" orderby=\"ID\" columns=\"5\" size=\"thumbnail\"]";
	}

	private static Comment findComment(Post post, int id) {
		for (Comment comment : post.mComments) {
			if (comment.mId == id) return comment;
		}
		return null;
	}

	/** image/png, image/jpeg or image/gif by the file's first bytes; null for anything else. */
	private static String imageType(byte[] b) {
		if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "image/png";
		if (b.length > 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) return "image/jpeg";
		if (b.length > 3 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') return "image/gif";
		return null;
	}

	private static Object arg(List<Object> p, int index) throws Fault {
		if (index >= p.size()) throw new Fault(400, "Insufficient arguments passed to this XML-RPC method.");
		return p.get(index);
	}

	private static int toInt(Object value) throws Fault {
		try {
			return value instanceof Integer ? (Integer) value : Integer.parseInt(String.valueOf(value).trim());
		} catch (NumberFormatException e) {
			throw new Fault(404, "Invalid ID.");
		}
	}

	private static Element child(Element parent, String name) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (name == null || n.getNodeName().equals(name))) return (Element) n;
		}
		return null;
	}

	private static String text(Element e) {
		return e == null ? "" : e.getTextContent();
	}

	/** An XML-RPC value: Integer, Boolean, String, Double, byte[], Map (struct) or List (array). */
	private static Object value(Element value) {
		Element typed = child(value, null);
		if (typed == null) return text(value);
		String text = text(typed);
		switch (typed.getNodeName()) {
		case "i4":
		case "int":
			return Integer.valueOf(text.trim());
		case "boolean":
			return text.trim().equals("1");
		case "double":
			return Double.valueOf(text.trim());
		case "base64":
			return Base64.getMimeDecoder().decode(text.trim());
		case "struct": {
			Map<String, Object> struct = new LinkedHashMap<String, Object>();
			for (Node n = typed.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) struct.put(text(child((Element) n, "name")), value(child((Element) n, "value")));
			}
			return struct;
		}
		case "array": {
			List<Object> array = new ArrayList<Object>();
			Element data = child(typed, "data");
			for (Node n = data == null ? null : data.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) array.add(value((Element) n));
			}
			return array;
		}
		default:
			return text;
		}
	}

	@SuppressWarnings("unchecked")
	private static String toXml(Object value) {
		StringBuilder out = new StringBuilder("<value>");
		if (value instanceof Integer) out.append("<int>").append(value).append("</int>");
		else if (value instanceof Boolean) out.append("<boolean>").append((Boolean) value ? 1 : 0).append("</boolean>");
		else if (value instanceof byte[]) out.append("<base64>").append(Base64.getEncoder().encodeToString((byte[]) value)).append("</base64>");
		else if (value instanceof Map) {
			out.append("<struct>");
			for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
				out.append("<member><name>").append(esc(e.getKey())).append("</name>").append(toXml(e.getValue())).append("</member>");
			}
			out.append("</struct>");
		} else if (value instanceof List) {
			out.append("<array><data>");
			for (Object item : (List<Object>) value) out.append(toXml(item));
			out.append("</data></array>");
		} else out.append("<string>").append(esc(String.valueOf(value))).append("</string>");
		return out.append("</value>").toString();
	}
}
