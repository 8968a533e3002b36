package stubserver;

import stubserver.StubServer.Request;
import stubserver.StubServer.Response;

/** The plain pages of the More and Reference screens (notices, help, banner, products, stores, shops). */
class Pages {

	/** The answer for a page request, or null when the path is not one of these pages. */
	static Response page(Store store, Request req) {
		return null;
	}
}
