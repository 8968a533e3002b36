package stubserver;

import stubserver.StubServer.Request;
import stubserver.StubServer.Response;

/** The plain pages of the More and Reference screens (notices, help, banner, products, stores, shops). */
class Pages {

	/** The answer for a page request, or null when the path is not one of these pages. */
	static Response page(Store store, Request req) {
		Response reference = Reference.page(store, req);
		if (reference != null) return reference;
		Response more = More.page(store, req);
		if (more != null) return more;
		return null;
	}

	/**
	 * The Reference tab's pages (/wordpress/?page_id=15..19 and ?hbpromotion=id on the app's hosts): products,
	 * know-how, hair shops (17) and stores (18) with find_item searching name and address, the promotion list
	 * and a promotion.
	 */
	static class Reference {

		static Response page(Store store, Request req) {
			if (!req.mPath.equals("/wordpress/") && !req.mPath.equals("/wordpress")) return null;
			String promotion = req.mQuery.get("hbpromotion");
			if (promotion != null) {
				for (Store.Article article : store.mPromotions) {
					if (String.valueOf(article.mId).equals(promotion)) {
						return html(article.mTitle, "<p>" + esc(article.mText) + "</p>"
								+ "<script>hbHybrid.promotionListClick('" + article.mId + "');</script>");
					}
				}
				return Response.notFound();
			}
			String pageId = req.mQuery.get("page_id");
			if (pageId == null) return null;
			StringBuilder body = new StringBuilder("<ul>");
			switch (pageId) {
			case "15":
				for (String product : store.mProducts) body.append("<li>").append(esc(product)).append("</li>");
				return html("상품 정보", body.append("</ul>").toString());
			case "16":
				for (Store.Article article : store.mKnowHows) {
					body.append("<li><h2>").append(esc(article.mTitle)).append("</h2><p>").append(esc(article.mText)).append("</p></li>");
				}
				return html("시술 비법", body.append("</ul>").toString());
			case "17":
			case "18": {
				String find = req.mQuery.get("find_item");
				find = find == null ? "" : find.trim();
				int count = 0;
				for (Store.Shop shop : store.mShops) {
					String address = (shop.mLocalBig + " " + shop.mLocalSmall + " " + shop.mLocalArea + " " + shop.mAddress).trim();
					if (shop.mType != (pageId.equals("18") ? 1 : 2) || !(shop.mName.contains(find) || address.contains(find))) continue;
					count++;
					body.append("<li><b>").append(esc(shop.mName)).append("</b> ").append(esc(address)).append(" <a href=\"#\" onclick=\"hbHybrid.callClick('")
							.append(esc(shop.mPhone)).append("')\">").append(esc(shop.mPhone)).append("</a></li>");
				}
				if (count == 0) body.append("<li>검색 결과가 없습니다.</li>");
				return html(pageId.equals("18") ? "대리점" : "헤어샵", body.append("</ul>").toString());
			}
			case "19":
				for (Store.Article article : store.mPromotions) {
					String url = "http://www.shop.example/wordpress/?hbpromotion=" + article.mId;
					body.append("<li><a href=\"").append(url).append("\" onclick=\"hbHybrid.promotionListClick('").append(article.mId)
							.append("')\">").append(esc(article.mTitle)).append("</a></li>");
				}
				return html("프로모션", body.append("</ul>").toString());
			default:
				return null;
			}
		}

		private static Response html(String title, String body) {
			return Response.text("text/html; charset=UTF-8", "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>"
					+ esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>");
		}

		private static String esc(String text) {
			return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
		}
	}

	/**
	 * The More tab's pages: the notice (?page_id=13) and help (?page_id=14) lists, newest first, with a page for
	 * each (?hbnotice=id, ?hbhelp=id), and the banner (preview-promotion.php) linking to the newest promotion.
	 */
	static class More {

		static Response page(Store store, Request req) {
			if (req.mPath.equals("/wordpress/preview-promotion.php")) {
				if (store.mPromotions.isEmpty()) return Reference.html("프로모션", "<p>진행 중인 프로모션이 없습니다.</p>");
				Store.Article newest = store.mPromotions.get(store.mPromotions.size() - 1);
				return Reference.html("프로모션", "<a href=\"http://www.shop.example/wordpress/?hbpromotion=" + newest.mId + "\">"
						+ Reference.esc(newest.mTitle) + "</a>");
			}
			if (!req.mPath.equals("/wordpress/") && !req.mPath.equals("/wordpress")) return null;
			if (req.mQuery.containsKey("hbnotice")) return article(store.mNotices, req.mQuery.get("hbnotice"));
			if (req.mQuery.containsKey("hbhelp")) return article(store.mHelps, req.mQuery.get("hbhelp"));
			String pageId = req.mQuery.get("page_id");
			if ("13".equals(pageId)) return list("공지사항", store.mNotices, "hbnotice");
			if ("14".equals(pageId)) return list("도움말", store.mHelps, "hbhelp");
			return null;
		}

		/** A list page: each post, newest first, links to its own page. */
		private static Response list(String title, java.util.List<Store.Article> articles, String type) {
			StringBuilder body = new StringBuilder("<ul>");
			for (int i = articles.size() - 1; i >= 0; i--) {
				Store.Article article = articles.get(i);
				body.append("<li><a href=\"http://service.example/wordpress/?").append(type).append('=').append(article.mId)
						.append("\">").append(Reference.esc(article.mTitle)).append("</a></li>");
			}
			if (articles.isEmpty()) body.append("<li>등록된 글이 없습니다.</li>");
			return Reference.html(title, body.append("</ul>").toString());
		}

		private static Response article(java.util.List<Store.Article> articles, String id) {
			for (Store.Article article : articles) {
				if (String.valueOf(article.mId).equals(id)) return Reference.html(article.mTitle, "<p>" + Reference.esc(article.mText) + "</p>");
			}
			return Response.notFound();
		}
	}
}
