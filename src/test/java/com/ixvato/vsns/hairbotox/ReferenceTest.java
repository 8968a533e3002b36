/*
 * Robolectric tests that drive the Reference hub end to end against a stub server. The tests seed
 * the server's store (sServer.mStore) with products, know-how, promotions, shops and orders, then
 * read it back to check what the app sent. Each test logs in a saved account of a chosen level and
 * reaches ReferenceActivity from the main screen, a push or a link. It then taps tiles or
 * action-bar items and checks the top fragment tag, the titles and the URL the web view loaded
 * last. Page content is checked by fetching that URL over HTTP, because the shadow web view
 * records URLs rather than loading them. Menu items are reached by reflection into
 * ActionBarSherlock, and waitUntil polls while the app's background requests finish.
 */
package com.ixvato.vsns.hairbotox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.ixvato.vsns.hairbotox.activity.ChatActivity;
import com.ixvato.vsns.hairbotox.activity.MainActivity;
import com.ixvato.vsns.hairbotox.activity.MoreActivity;
import com.ixvato.vsns.hairbotox.activity.ReferenceActivity;
import com.ixvato.vsns.hairbotox.activity.SplashScreenActivity;
import com.ixvato.vsns.hairbotox.fragment.HairShopFindAddressFragment;
import com.ixvato.vsns.hairbotox.fragment.HairShopFragment;
import com.ixvato.vsns.hairbotox.fragment.HairShopRegisterFragment;
import com.ixvato.vsns.hairbotox.fragment.OrderFragment;
import com.ixvato.vsns.hairbotox.fragment.PromotionFragment;
import com.ixvato.vsns.hairbotox.fragment.StoreFragment;
import com.ixvato.vsns.hairbotox.fragment.WebFragment;
import com.ixvato.vsns.hairbotox.manager.NewTagManager;
import com.ixvato.vsns.hairbotox.manager.UsersManager;
import com.ixvato.vsns.hairbotox.util.FragmentUtil;
import com.ixvato.vsns.hairbotox.util.WebInterface;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.List;

import stubserver.Store;

/** The Reference tab: its hub, the web pages, stores, hair shops with registration, orders, promotions. */
public class ReferenceTest extends AppTestBase {

	// ---- jobs ----

	@Test
	public void eachTileOpensItsScreenAndTheNewBadgesClear() throws Exception {
		// Seeds one product, one know-how and one promotion before login, so the hub has new items
		// and the badge checks below expect each badge to show.
		sServer.mStore.addProduct("글래머 에센스 (100ml)");
		sServer.mStore.addKnowHow("볼륨 매직", "뿌리부터 말린다");
		sServer.mStore.addPromotion("봄 할인", "모든 상품 10%");
		MainActivity main = startMain(1);
		// The main screen's Reference badge appears only after a background check, so the tab is
		// not tapped until it is shown.
		waitUntil(() -> main.findViewById(R.id.ivNewReference).isShown());
		// Moves the static last-check time far into the past so the hub counts as viewed long
		// enough. Half of Long.MIN_VALUE, not the minimum itself, keeps the current time minus
		// this value within long range: about 1.7e12 minus -4.6e18 is about 4.6e18, which is under
		// Long.MAX_VALUE (about 9.2e18). Subtracting MIN_VALUE itself would overflow to a negative
		// value.
		ReflectionHelpers.setStaticField(NewTagManager.class, "mLastCheckingTime", Long.MIN_VALUE / 2);	// the user looks at it for more than 2 s
		main.findViewById(R.id.btnTabReference).performClick();
		ReferenceActivity activity = nextScreen(ReferenceActivity.class);
		for (int id : new int[] { R.id.ivNewProduct, R.id.ivNewProcedure, R.id.ivNewPromotion, R.id.ivNewReference }) {
			// The resource entry name is the assertion message, so a failure names the badge that
			// was not visible.
			assertEquals(activity.getResources().getResourceEntryName(id), View.VISIBLE, activity.findViewById(id).getVisibility());
		}

		// Tiles and tags are parallel arrays. Product and know-how both open a WebFragment.
		int[] tiles = { R.id.vProduct, R.id.vProcedure, R.id.vAgency, R.id.vHairshop, R.id.vOrder, R.id.vPromotion };
		String[] tags = { WebFragment.TAG, WebFragment.TAG, StoreFragment.TAG, HairShopFragment.TAG, OrderFragment.TAG, PromotionFragment.TAG };
		for (int i = 0; i < tiles.length; i++) {
			activity.findViewById(tiles[i]).performClick();
			// Runs the pending fragment transaction and menu creation before anything is asserted.
			shadowOf(Looper.getMainLooper()).idle();	// the screen and its menu are drawn
			// Indices 2 and 3 are the store and hair shop lists. Their titles gain a "(count)"
			// only after the server answers, so the test waits for it before pressing back.
			if (i == 2 || i == 3) waitUntil(() -> title(activity).contains("("));	// the count is in before leaving
			assertEquals(tags[i], FragmentUtil.getTopFragmentTag(activity));
			// The tab bar is hidden while a sub-screen is on top, and pressing back brings it
			// back.
			assertFalse(activity.findViewById(R.id.layoutTabBar).isShown());
			activity.onBackPressed();
			assertNull(FragmentUtil.getTopFragmentTag(activity));
			assertTrue(activity.findViewById(R.id.layoutTabBar).isShown());
		}
		// After each tile has been visited once, every badge is gone, including the Reference
		// badge carried over from the main screen.
		for (int id : new int[] { R.id.ivNewProduct, R.id.ivNewProcedure, R.id.ivNewPromotion, R.id.ivNewReference }) {
			assertEquals(View.GONE, activity.findViewById(id).getVisibility());
		}
	}

	@Test
	public void aPushAndAPromotionLinkOpenTheirScreens() throws Exception {
		// addKnowHow returns the new id, which the push payload below refers to.
		int knowHow = sServer.mStore.addKnowHow("탈색 후 케어", "보톡스로 마무리");
		// The login name is "push" plus the tail of one generated phone number, from index 7 on;
		// the phone passed is a separate call to newPhone.
		seedSavedAccount("push" + newPhone().substring(7), newPhone(), "secret1", 1);
		Robolectric.buildActivity(SplashScreenActivity.class).setup();
		// Main is built with the intent the splash screen started, so it receives the same extras.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, startedIntent(MainActivity.class)).setup();
		main.get().findViewById(R.id.btnTabReference).performClick();
		ReferenceActivity reference = nextScreen(ReferenceActivity.class);

		// a know-how push while the hub is showing becomes a notification; tapping it opens the know-how page
		Intent push = new Intent("com.ixvato.vsns.hairbotox.GCMIntentService.PUSH");
		// msgParam holds pipe-separated key=value pairs: the know-how id, type hbknowhow and the
		// user.
		push.putExtra("push_intent", "push_private");
		push.putExtra("msgTitle", "새 비법 : 탈색 후 케어");
		push.putExtra("msgParam", "id=" + knowHow + "|type=hbknowhow|user=1");
		LocalBroadcastManager.getInstance(reference).sendBroadcast(push);
		NotificationManager nm = (NotificationManager) reference.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is posted asynchronously, so the test polls for it.
		waitUntil(() -> shadowOf(nm).getAllNotifications().size() > 0);
		Notification notification = shadowOf(nm).getAllNotifications().get(0);
		// The notification title is the part of msgTitle before " : ": "새 비법 : 탈색 후 케어" becomes "새
		// 비법".
		assertEquals("새 비법", shadowOf(notification).getContentTitle().toString());
		// Delivering the notification's saved intent to the running MainActivity stands for a tap
		// on it. The know-how page must then be on top of a fresh ReferenceActivity.
		main.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
		ReferenceActivity opened = nextScreen(ReferenceActivity.class);
		assertEquals(WebFragment.TAG, FragmentUtil.getTopFragmentTag(opened));
		assertTrue(page(webView(opened)).contains("탈색 후 케어"));

		// a promotion link (as KakaoTalk starts the app) opens that promotion
		int promotion = sServer.mStore.addPromotion("여름 이벤트", "트리트먼트 1+1");
		// The link carries the promotion type and its id as query parameters.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("kakaohairbotox://kakaolink?type=promotion&id=" + promotion));
		// setClass points the intent at the splash screen, which the link starts.
		link.setClass(RuntimeEnvironment.getApplication(), SplashScreenActivity.class);
		Robolectric.buildActivity(SplashScreenActivity.class, link).setup();
		// The link must pass through splash, then main, then the Reference screen.
		nextScreen(MainActivity.class);
		ReferenceActivity linked = nextScreen(ReferenceActivity.class);
		assertEquals(PromotionFragment.TAG, FragmentUtil.getTopFragmentTag(linked));
		assertTrue(page(webView(linked)).contains("트리트먼트 1+1"));
	}

	@Test
	public void aPageOpenedFromAPushSurvivesARecreationOnceAndBackLeavesIt() throws Exception {
		// Only the logged-in session matters here; the returned main screen is not used.
		startMain(1);
		// The tap intent names only the push kind and post type, yet the screen must open on a web
		// page.
		Intent tap = new Intent(RuntimeEnvironment.getApplication(), ReferenceActivity.class)
				.putExtra("push_intent", "push_private").putExtra("post_type", "hbknowhow");
		ActivityController<ReferenceActivity> screen = Robolectric.buildActivity(ReferenceActivity.class, tap).setup();
		assertEquals(WebFragment.TAG, FragmentUtil.getTopFragmentTag(screen.get()));
		ReferenceActivity again = screen.recreate().get();
		// After recreation there is exactly one back-stack entry, so the page was not pushed again
		// when the intent was handled a second time.
		assertEquals(1, again.getSupportFragmentManager().getBackStackEntryCount());
		again.onBackPressed();
		assertNull(FragmentUtil.getTopFragmentTag(again));
	}

	@Test
	public void productAndKnowHowPagesOpenInAWebPage() throws Exception {
		sServer.mStore.addProduct("루비 앰플 (50ml)");
		sServer.mStore.addKnowHow("열펌 온도", "140도에서 시작");
		ReferenceActivity activity = openReference(3);
		activity.findViewById(R.id.vProduct).performClick();
		assertEquals(activity.getString(R.string.product), title(activity));
		String products = page(webView(activity));
		// page() puts the HTTP status first, so "200" confirms the page loaded. The list holds
		// both the new product and one already in the store.
		assertTrue(products.startsWith("200") && products.contains("루비 앰플 (50ml)") && products.contains("글래머 샴푸 (500ml)"));
		activity.onBackPressed();
		activity.findViewById(R.id.vProcedure).performClick();
		assertEquals(activity.getString(R.string.information), title(activity));
		// The know-how tile loads a fixed list page.
		assertEquals("http://app.salon.example/wordpress/?page_id=16", shadowOf(webView(activity)).getLastLoadedUrl());
		assertTrue(page(webView(activity)).contains("140도에서 시작"));
	}

	@Test
	public void storeListShowsTheCountAndSearches() throws Exception {
		ReferenceActivity activity = openReference(3);
		activity.findViewById(R.id.vAgency).performClick();
		// Stores are the shops of kind 1. The title must read the label followed by the count in
		// parentheses.
		int stores = sServer.mStore.shops(1).size();
		waitUntil(() -> title(activity).equals(activity.getString(R.string.store) + "(" + stores + ")"));
		String list = page(webView(activity));
		assertTrue(list.contains("헤어보톡스 강남점") && list.contains("헤어보톡스 부산점"));

		menu(activity, R.id.abSearch);
		// Setting the text alone triggers the search. The query is appended as find_item, and only
		// the matching store comes back.
		searchField(activity).setText("부산");
		assertEquals("http://store.example/wordpress/?page_id=18&find_item=부산", shadowOf(webView(activity)).getLastLoadedUrl());
		String found = page(webView(activity));
		assertTrue(found.contains("헤어보톡스 부산점") && !found.contains("헤어보톡스 강남점"));
	}

	@Test
	public void hairShopListShowsTheCountAndSearches() throws Exception {
		ReferenceActivity activity = openReference(3);
		activity.findViewById(R.id.vHairshop).performClick();
		// Hair shops are the shops of kind 2.
		int shops = sServer.mStore.shops(2).size();
		waitUntil(() -> title(activity).equals(activity.getString(R.string.hairshop) + "(" + shops + ")"));
		assertTrue(page(webView(activity)).contains("살롱 드 보톡스"));

		menu(activity, R.id.abSearch);
		searchField(activity).setText("마포 없는샵");
		// A query with no match shows the server's no-result text, and a later query loads anew
		// over it.
		assertTrue(page(webView(activity)).contains("검색 결과가 없습니다"));
		searchField(activity).setText("서교동");
		assertTrue(page(webView(activity)).contains("살롱 드 보톡스"));
	}

	@Test
	public void aListLeftBeforeItsCountArrivesAndAnotherListsStartPageChangeNothing() throws Exception {
		ReferenceActivity activity = openReference(3);
		// the user leaves the store and the hair shop lists before the server answers their counts
		for (int tile : new int[] { R.id.vAgency, R.id.vHairshop }) {
			// Holding the store's monitor while clicking and backing out is meant to keep the
			// count answer from arriving until the list has gone.
			synchronized (sServer.mStore) {
				activity.findViewById(tile).performClick();
				shadowOf(Looper.getMainLooper()).idle();	// the screen and its menu are drawn
				Fragment list = activity.getSupportFragmentManager()
						.findFragmentByTag(FragmentUtil.getTopFragmentTag(activity));
				activity.onBackPressed();
				// getActivity() returns null once the fragment is detached, after its exit
				// animation.
				waitUntil(() -> list.getActivity() == null);	// the list has slid away
			}
			// Gives a late count answer 1.5 s to arrive. Nothing may be pushed on top of the hub
			// because of it.
			long end = System.currentTimeMillis() + 1500;
			waitUntil(() -> System.currentTimeMillis() > end);
			assertNull(FragmentUtil.getTopFragmentTag(activity));
		}

		// another list made with its own start page does not move this one's
		int[] tiles = { R.id.vAgency, R.id.vHairshop };
		// Start pages for the store list and the hair shop list, in tile order.
		String[] starts = { "http://app.salon.example/wordpress/?page_id=18", "http://app.salon.example/wordpress/?page_id=17" };
		for (int i = 0; i < tiles.length; i++) {
			activity.findViewById(tiles[i]).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			WebView web = webView(activity);
			// Creates a list of the other kind with a different start page. This must not change
			// the start page of the list already showing.
			if (i == 0) StoreFragment.newInstance(starts[1]);
			else HairShopFragment.newInstance(starts[0]);
			// After a search page, back first returns the web view to its own start page; a second
			// back leaves the list.
			web.loadUrl(starts[i] + "&find_item=x");
			activity.onBackPressed();
			assertEquals(starts[i], shadowOf(web).getLastLoadedUrl());
			activity.onBackPressed();
			assertNull(FragmentUtil.getTopFragmentTag(activity));
		}
	}

	@Test
	public void registeringAHairShopWithAFoundAddressAddsItToTheListAndCount() throws Exception {
		ReferenceActivity activity = openReference(3);
		activity.findViewById(R.id.vHairshop).performClick();
		// Level 3 may register hair shops.
		menu(activity, R.id.abRegisterHairShop);
		assertEquals(HairShopRegisterFragment.TAG, FragmentUtil.getTopFragmentTag(activity));
		((EditText) activity.findViewById(R.id.etHairShopName)).setText("보톡스 정자점");
		((EditText) activity.findViewById(R.id.etHairShopNumber)).setText("0317771234");

		activity.findViewById(R.id.btnFindAddress).performClick();
		assertEquals(HairShopFindAddressFragment.TAG, FragmentUtil.getTopFragmentTag(activity));
		// The find-address view's first child holds the search field at index 0 and the result
		// list at index 1.
		ViewGroup search = (ViewGroup) ((ViewGroup) topView(activity)).getChildAt(0);
		((EditText) search.getChildAt(0)).setText("정자");
		ListView addresses = (ListView) search.getChildAt(1);
		// Typing "정자" must give exactly one address.
		assertEquals(1, addresses.getCount());
		// Choosing the row returns to the form with the post code and the base address filled in.
		addresses.performItemClick(addresses.getAdapter().getView(0, null, addresses), 0, 0);
		assertEquals(HairShopRegisterFragment.TAG, FragmentUtil.getTopFragmentTag(activity));
		assertEquals("463-825", textOf(activity.findViewById(R.id.tvPost)).trim());
		assertEquals("경기도 성남시 분당구 정자동", textOf(activity.findViewById(R.id.tvAddress)).trim());
		((EditText) activity.findViewById(R.id.etRemainAddress)).setText(" 12-3");

		// The count before saving is also the index the new shop must take in the store.
		int before = sServer.mStore.shops(2).size();
		menu(activity, R.id.abRegisterOk);
		// Saving returns to the hair shop list.
		waitUntil(() -> HairShopFragment.TAG.equals(FragmentUtil.getTopFragmentTag(activity)));
		assertEquals(activity.getString(R.string.success_to_register_hairshop), ShadowToast.getTextOfLatestToast());
		Store.Shop shop = sServer.mStore.shops(2).get(before);
		// The base address is split into three region fields. Its last word, joined with the
		// remaining address, becomes mAddress: "정자동" and " 12-3" give "정자동 12-3".
		assertEquals("보톡스 정자점|0317771234|경기도|성남시|분당구|정자동 12-3", shop.mName + "|" + shop.mPhone + "|" + shop.mLocalBig + "|"
				+ shop.mLocalSmall + "|" + shop.mLocalArea + "|" + shop.mAddress);
		assertTrue(page(webView(activity)).contains("보톡스 정자점"));

		activity.onBackPressed();
		activity.findViewById(R.id.vHairshop).performClick();
		// When the list is reopened, its title shows one more shop than before.
		waitUntil(() -> title(activity).equals(activity.getString(R.string.hairshop) + "(" + (before + 1) + ")"));
	}

	@Test
	public void anOrderIsStoredAndItsSummaryGoesToTheOperatorInAChat() throws Exception {
		// A level-2 account whose id later must appear on the order and in the chat room.
		String id = seedSavedAccount("order" + newPhone().substring(6), newPhone(), "secret1", 2);
		MainActivity main = startApp(MainActivity.class);
		main.findViewById(R.id.btnTabMore).performClick();
		MoreActivity more = nextScreen(MoreActivity.class);
		// The order's chat needs the operator, whom the More screen fetches, so the test waits for
		// it first.
		waitUntil(() -> UsersManager.getAdminUser() != null);	// the More screen fetches the operator
		more.findViewById(R.id.btnTabReference).performClick();
		ReferenceActivity activity = nextScreen(ReferenceActivity.class);

		activity.findViewById(R.id.vOrder).performClick();
		Spinner products = (Spinner) activity.findViewById(R.id.sItemChoice);
		TextView count = (TextView) activity.findViewById(R.id.tItemCount);
		// The product spinner fills from the server, and the first product is sold 24 to a box.
		waitUntil(() -> products.getCount() >= 5 && count.getText().toString().equals("1Box (24EA)"));
		count.performClick();
		((EditText) latestDialog().findViewById(R.id.inputCount)).setText("3");
		latestDialog().findViewById(R.id.tvOk).performClick();
		// Entering 3 boxes gives 3 × 24 = 72 pieces.
		assertEquals("3Box (72EA)", count.getText().toString());
		activity.findViewById(R.id.btnAddOrder).performClick();
		// Product 2 is sold 12 to a box.
		products.setSelection(2);
		waitUntil(() -> count.getText().toString().equals("1Box (12EA)"));
		activity.findViewById(R.id.btnAddOrder).performClick();
		products.setSelection(4);
		waitUntil(() -> count.getText().toString().equals("1Box (12EA)") && products.getSelectedItemPosition() == 4);
		activity.findViewById(R.id.btnAddOrder).performClick();
		ListView rows = (ListView) activity.findViewById(R.id.lvOrder);
		// Three products were added; tapping the second row removes it.
		assertEquals(3, rows.getCount());
		rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);	// tapping a row removes it
		assertEquals(2, rows.getCount());

		menu(activity, R.id.abRegisterOk);
		assertEquals(activity.getString(R.string.confirm_order), textOf(latestDialog().findViewById(R.id.tvDialogTitle)).trim());
		latestDialog().findViewById(R.string.ok).performClick();
		// The chat screen is started with the order message and a group id.
		Intent chat = startedIntent(ChatActivity.class);
		assertEquals(activity.getString(R.string.success_to_order), ShadowToast.getTextOfLatestToast());
		List<Store.Order> orders = sServer.mStore.orders();
		Store.Order order = orders.get(orders.size() - 1);
		assertEquals(id, order.mUserId);
		// Items alternate between product name and box count, each count followed by a space. The
		// removed middle product is absent.
		assertEquals("[글래머 샴푸 (500ml), 3Box , 카카오 헤어팩 (200g), 1Box ]", order.mItems.toString());
		assertEquals(activity.getString(R.string.order_message) + "\n1. 글래머 샴푸 (500ml) X 3Box \n2. 카카오 헤어팩 (200g) X 1Box ",
				chat.getStringExtra("message"));
		Store.Room room = sServer.mStore.room(chat.getStringExtra("group_id"));
		// The room holds exactly two members: the buyer and the operator.
		assertTrue(room.mMembers.contains(id) && room.mMembers.contains(UsersManager.getAdminUser().getId()) && room.mMembers.size() == 2);
	}

	@Test
	public void withoutAProductListNothingIsAddedToTheOrder() throws Exception {
		ReferenceActivity activity = openReference(2);
		// Clears old toasts so the wait below sees only the one caused by the failed request.
		ShadowToast.reset();
		// mFailing makes the stub server fail this path. The finally block removes it even if the
		// wait throws, so later tests get the product list.
		sServer.mFailing.add("/biz/v1/getProductList");
		try {
			activity.findViewById(R.id.vOrder).performClick();
			waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		} finally {
			sServer.mFailing.remove("/biz/v1/getProductList");
		}
		// With no product list, neither adding nor tapping the count does anything; the order
		// stays empty and the screen stays open.
		activity.findViewById(R.id.btnAddOrder).performClick();
		activity.findViewById(R.id.tItemCount).performClick();
		assertEquals(0, ((ListView) activity.findViewById(R.id.lvOrder)).getCount());
		assertEquals(OrderFragment.TAG, FragmentUtil.getTopFragmentTag(activity));
	}

	@Test
	public void aPromotionOpensFromTheListAndBackReturnsToIt() throws Exception {
		int promotion = sServer.mStore.addPromotion("가을 세일", "보톡스 앰플 20% 할인");
		ReferenceActivity activity = openReference(3);
		activity.findViewById(R.id.vPromotion).performClick();
		assertEquals(activity.getString(R.string.promotion), title(activity));
		WebView web = webView(activity);
		String list = page(web);
		// The list must link to the promotion by its id.
		String link = "http://www.shop.example/wordpress/?hbpromotion=" + promotion;
		assertTrue(list.contains("가을 세일") && list.contains(link));

		// the user taps the promotion: the page tells the app its id and the web view follows the link
		PromotionFragment fragment = (PromotionFragment) activity.getSupportFragmentManager().findFragmentByTag(PromotionFragment.TAG);
		// Calls promotionListClick through a WebInterface built on the fragment's private app
		// interface, as the page's script would.
		new WebInterface(ReflectionHelpers.getField(fragment, "mAppInterface")).promotionListClick(String.valueOf(promotion));
		// The shadow web view does not follow links, so the test loads the promotion page itself.
		web.loadUrl(link);
		assertTrue(page(web).contains("보톡스 앰플 20% 할인"));
		activity.onBackPressed();
		assertEquals(PromotionFragment.TAG, FragmentUtil.getTopFragmentTag(activity));
		// Back returns from the promotion to the list page inside the same fragment.
		assertEquals("http://app.salon.example/wordpress/?page_id=19", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void eachPromotionScreenOpensItsOwnLinkAndOneWithoutAStartPageLeavesOnBack() throws Exception {
		ReferenceActivity activity = openReference(3);
		String list = "http://app.salon.example/wordpress/?page_id=19", link = "http://www.shop.example/wordpress/?hbpromotion=";
		// Two instances are made with different links and only the first is shown. It must load
		// its own link, not the one given to the second.
		PromotionFragment first = PromotionFragment.newInstance(list, link + 1);
		PromotionFragment.newInstance(list, link + 2);
		FragmentUtil.addFragment(activity, first, PromotionFragment.TAG);
		assertEquals(link + 1, shadowOf(webView(activity)).getLastLoadedUrl());
		FragmentUtil.popFragment(activity);

		PromotionFragment bare = PromotionFragment.newInstance();
		FragmentUtil.addFragment(activity, bare, PromotionFragment.TAG);
		// A promotion screen made without a start page does not handle back.
		assertFalse(bare.onBackPressed());
	}

	// ---- rules ----

	@Test
	public void levelsGateRegisteringAndOrdering() throws Exception {
		// At level 4, the register item is hidden and the order tile shows a level dialog instead
		// of opening.
		ReferenceActivity activity = openReference(4);
		activity.findViewById(R.id.vHairshop).performClick();
		// The search item's presence shows that the menu has been built.
		waitUntil(() -> menuItem(activity, R.id.abSearch) != null);
		assertFalse(menuItem(activity, R.id.abRegisterHairShop).isVisible());
		activity.onBackPressed();
		activity.findViewById(R.id.vOrder).performClick();
		assertEquals(activity.getString(R.string.enable_above_blue), textOf(latestDialog().findViewById(R.id.tvDialogTitle)).trim());
		assertNull(FragmentUtil.getTopFragmentTag(activity));
	}

	@Test
	public void formsRefuseMissingInput() throws Exception {
		ReferenceActivity activity = openReference(2);
		activity.findViewById(R.id.vHairshop).performClick();
		menu(activity, R.id.abRegisterHairShop);
		// Each save attempt is refused for the first empty field, and then that field is filled
		// with "x1". The address is never entered, so the third refusal is about the address.
		int[] messages = { R.string.input_hairshop_name, R.string.input_hairshop_number, R.string.input_hairshop_address };
		int[] fields = { R.id.etHairShopName, R.id.etHairShopNumber };
		for (int i = 0; i < messages.length; i++) {
			menu(activity, R.id.abRegisterOk);
			assertEquals(activity.getString(messages[i]), textOf(latestDialog().findViewById(R.id.tvDialogTitle)).trim());
			latestDialog().dismiss();
			if (i < fields.length) ((EditText) activity.findViewById(fields[i])).setText("x1");
		}
		// One back closes the form and the second closes the list.
		activity.onBackPressed();
		activity.onBackPressed();

		activity.findViewById(R.id.vOrder).performClick();
		TextView count = (TextView) activity.findViewById(R.id.tItemCount);
		// A count text means the product list has arrived.
		waitUntil(() -> count.getText().length() > 0);
		menu(activity, R.id.abRegisterOk);
		// No product is in the order yet, so confirming is refused with a toast.
		assertEquals(activity.getString(R.string.no_selected_product), ShadowToast.getTextOfLatestToast());
		count.performClick();
		((EditText) latestDialog().findViewById(R.id.inputCount)).setText("0");
		// A lone 0 is erased as soon as it is typed.
		assertEquals("", ((EditText) latestDialog().findViewById(R.id.inputCount)).getText().toString());
		latestDialog().findViewById(R.id.tvOk).performClick();
		// Confirming an empty count shows the amount dialog, and the count keeps its previous
		// "1Box (24EA)".
		assertEquals(activity.getString(R.string.amount_input_message), textOf(latestDialog().findViewById(R.id.tvDialogTitle)).trim());
		assertEquals("1Box (24EA)", count.getText().toString());
		// 0 상자에서 다시 열어도 0 은 지워진다
		count.performClick();
		((EditText) latestDialog().findViewById(R.id.inputCount)).setText("00");
		latestDialog().findViewById(R.id.tvOk).performClick();
		count.performClick();
		assertEquals("", ((EditText) latestDialog().findViewById(R.id.inputCount)).getText().toString());
	}

	// ---- helpers ----

	/** A member of the given level starts the app (it logs in) and comes to the main screen. */
	private static MainActivity startMain(int level) throws Exception {
		// The login name is "ref" plus the tail of a generated phone number, from index 7 on.
		seedSavedAccount("ref" + newPhone().substring(7), newPhone(), "secret1", level);
		return startApp(MainActivity.class);
	}

	/** A member of the given level starts the app and taps the Reference tab. */
	private static ReferenceActivity openReference(int level) throws Exception {
		startMain(level).findViewById(R.id.btnTabReference).performClick();
		return nextScreen(ReferenceActivity.class);
	}

	private static String title(ReferenceActivity activity) {
		// The title is a TextView inside the action bar's custom view, not the action bar's own
		// title.
		return ((TextView) activity.getSupportActionBar().getCustomView().findViewById(R.id.tvTitle)).getText().toString();
	}

	private static EditText searchField(ReferenceActivity activity) {
		return (EditText) activity.getSupportActionBar().getCustomView().findViewById(R.id.etSearch);
	}

	/** The view of the screen on top. */
	private static View topView(ReferenceActivity activity) {
		// A fragment must be on top; with none, the tag lookup gives no fragment and getView
		// fails.
		return activity.getSupportFragmentManager().findFragmentByTag(FragmentUtil.getTopFragmentTag(activity)).getView();
	}

	private static WebView webView(ReferenceActivity activity) {
		return (WebView) topView(activity).findViewById(R.id.webView);
	}

	/** The page the web view loaded last, fetched from the server as the web view would. */
	private static String page(WebView webView) throws Exception {
		return fetch(shadowOf(webView).getLastLoadedUrl());
	}

	private static String fetch(String url) throws Exception {
		// Passing through URI.toASCIIString percent-encodes non-ASCII text such as Korean search
		// terms, so the URL can be opened.
		HttpURLConnection connection = (HttpURLConnection) new URI(new URI(url).toASCIIString()).toURL().openConnection();
		// For status 400 and above the error stream is read, so a failing page still returns its
		// body. That stream may be null, which the loop checks.
		try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; in != null && (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
			// The result is the status code, a space, and the body decoded as UTF-8, for example
			// "200 …".
			return connection.getResponseCode() + " " + out.toString("UTF-8");
		}
	}

	/** Taps an action-bar item of the screen's options menu. */
	private static void menu(ReferenceActivity activity, int id) throws Exception {
		// The menu is built after the screen is drawn, so the item is awaited before the tap.
		waitUntil(() -> menuItem(activity, id) != null);
		// Selecting the item on the options panel stands for the user's tap.
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuItem(activity, id));
	}

	/** An item of the options menu the window holds (ActionBarSherlock keeps it; Robolectric does not see it). */
	private static MenuItem menuItem(ReferenceActivity activity, int id) {
		// Calls getSherlock and reads its mMenu field, which stays null until the options menu has
		// been created.
		Object menu = ReflectionHelpers.getField(ReflectionHelpers.callInstanceMethod(activity, "getSherlock"), "mMenu");
		// Unwraps to the native menu; findItem returns null when the item is not in it.
		return menu == null ? null : ((MenuWrapper) menu).unwrap().findItem(id);
	}
}
