package stubserver;

import stubserver.StubServer.Request;
import stubserver.StubServer.Response;

/** The WordPress site: XML-RPC and the feed pages, built from the stored posts. */
class WordPress {

	/** The answer for a WordPress request, or null when the path is not the site's. */
	static Response page(Store store, Request req) {
		return null;
	}
}
