/*
 * Drives the app under Robolectric against the server's Store and checks what each share target
 * receives. Each test seeds posts or promotions with real PNG media, starts the app as a member or
 * guest, opens the item, taps Share and then a target cell. It then inspects the KakaoTalk URI,
 * the started intent or the "Request" log line the app produces. seed runs before every test and
 * installs four apps on the shadow package manager, one without INTERNET. The helpers share global
 * state with the app: the latest dialog, the shadow application's started-activity queue,
 * ShadowLog, and static fields patched by reflection.
 */
package com.ixvato.vsns.hairbotox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ixvato.vsns.hairbotox.activity.MainActivity;
import com.ixvato.vsns.hairbotox.activity.ReferenceActivity;
import com.ixvato.vsns.hairbotox.activity.SplashScreenActivity;
import com.ixvato.vsns.hairbotox.data.ShareData;
import com.ixvato.vsns.hairbotox.dialog.BaseDialog;
import com.ixvato.vsns.hairbotox.dialog.LoginPrepareDialog;
import com.ixvato.vsns.hairbotox.dialog.ShareDialog;
import com.ixvato.vsns.hairbotox.fragment.FeedViewFragment;
import com.ixvato.vsns.hairbotox.fragment.PromotionFragment;
import com.ixvato.vsns.hairbotox.manager.NewTagManager;
import com.ixvato.vsns.hairbotox.manager.UsersManager;
import com.ixvato.vsns.hairbotox.util.WebInterface;
import com.ixvato.vsns.hairbotox.util.WordpressUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.Store;

/**
 * Sharing a post (FeedViewFragment) or a promotion (PromotionFragment) to KakaoTalk, Facebook or
 * another app, from the app's start against the server program. The share targets are apps installed on the
 * phone; KakaoTalk and Facebook are played by the test (the intent KakaoTalk gets, the Facebook app's sign-in
 * result). Images are real PNGs (native graphics), since the server keeps only real images.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest extends AppTestBase {

	/**
	 * Packages whose started intents the tests look for; the fourth installed package has no
	 * constant because it must never appear in the share list.
	 */
	private static final String KAKAO = "com.kakao.talk", FACEBOOK = "com.facebook.katana", MAIL = "com.example.mail";
	/**
	 * Post links are FEED + "?p=" + id; the app puts this form in Facebook messages and in
	 * link-only shares.
	 */
	private static final String FEED = "http://feed.example/wordpress/";

	private Store mStore;
	private String mAuthor;

	@Before
	public void seed() {
		// The store is shared through sServer, so ids from addUser, seedPost and seedMedia all
		// refer to the same data the app reads.
		mStore = sServer.mStore;
		// The tail of a fresh phone number makes the author name differ between tests; the author
		// is level 3 like the member started later.
		mAuthor = mStore.addUser("글쓴이" + newPhone().substring(7), newPhone(), "", "", 3);
		install(KAKAO, "KakaoTalk", true);
		install(FACEBOOK, "Facebook", true);
		install(MAIL, "Mail", true);
		// Installed without INTERNET, so the share list must leave it out; the label check below
		// expects only the other three.
		install("com.example.offline", "Offline", false);
	}

	// ---- KakaoTalk ----

	@Test
	public void aMemberSharesAPostToKakaoTalkWithTheUploadedImageAndAnAppButtonThatReopensIt() throws Exception {
		int post = mStore.seedPost(mAuthor, "매직 셋팅 후기", media(344, 200));
		MainActivity main = startMember();
		Dialog share = openShare(main, post);
		// apps that use the internet, two to a row, without this app itself
		assertEquals(2, ((ListView) share.findViewById(android.R.id.list)).getAdapter().getCount());
		// Labels are sorted so the check does not depend on the dialog's order; three apps in two
		// rows leave one empty cell, which sortedLabels skips.
		assertEquals("[Facebook, KakaoTalk, Mail]", sortedLabels(share));

		tap(share, "KakaoTalk");
		// kakaoMessage drains the started-activity queue until an intent for the KakaoTalk package
		// appears.
		Uri message = kakaoMessage();
		assertEquals(app().getString(R.string.share_title) + "매직 셋팅 후기", message.getQueryParameter("text"));
		assertEquals(app().getString(R.string.app_open), message.getQueryParameter("button_text"));
		// The same reopen string goes into both the execute URL and the market parameter: the post
		// id, type=feed and the author's user id.
		String reopen = "id=" + post + "&type=feed&user_id=" + mAuthor;
		assertEquals("kakaohairbotox://kakaolink?" + reopen, message.getQueryParameter("android_execute_url"));
		assertEquals(reopen, message.getQueryParameter("android_market_param"));
		// the image was resized to KakaoTalk's 172 px width and uploaded to WordPress by the member
		String image = message.getQueryParameter("image_url");
		// A different address from the post's own upload shows the member's share uploaded a new
		// image.
		assertFalse(image.equals(firstImage(post)));
		// 344x200 scaled to a width of 172 halves both sides, giving 172x100.
		assertEquals("172x100", message.getQueryParameter("image_width") + "x" + message.getQueryParameter("image_height"));
		BufferedImage uploaded = ImageIO.read(new ByteArrayInputStream(fetch(image)));
		// The file is downloaded to check the real pixel size, not just the reported one.
		assertEquals("172x100", uploaded.getWidth() + "x" + uploaded.getHeight());
		assertFalse(share.isShowing());
	}

	@Test
	public void aGuestSharesThePostsOwnImageAddressToKakaoTalk() throws Exception {
		int post = mStore.seedPost(mAuthor, "게스트가 본 글", media(35, 20));
		Robolectric.buildActivity(SplashScreenActivity.class).setup();
		// A guest goes through the splash screen and the login choice instead of startMember's
		// saved account.
		waitUntil(() -> latestDialog() instanceof LoginPrepareDialog && latestDialog().isShowing());
		latestDialog().findViewById(R.id.tvGeustLogin).performClick();
		MainActivity main = nextScreen(MainActivity.class);
		// The guest's user id is "0".
		assertEquals("0", UsersManager.getLoginUser().getId());

		tap(openShare(main, post), "KakaoTalk");
		Uri message = kakaoMessage();
		assertEquals(firstImage(post), message.getQueryParameter("image_url"));
		// For the guest the address is the original upload, and the reported size is 70x40, twice
		// the 35x20 image.
		assertEquals("70x40", message.getQueryParameter("image_width") + "x" + message.getQueryParameter("image_height"));
	}

	// ---- Facebook ----

	@Test
	public void aPostGoesToFacebookOnceTheFacebookSignInResultReachesTheMainScreen() throws Exception {
		int photo = mStore.seedPost(mAuthor, "사진 있는 글", media(100, 100));
		// A post with an image must go to me/photos and a post without one to me/feed.
		int plain = mStore.seedPost(mAuthor, "글만 있는 글");
		MainActivity main = startMember();

		tap(openShare(main, photo), "Facebook");
		// Two sign-in requests are answered, one for each scope, before the app posts.
		signInToFacebook(main);
		String request = waitForLog("Request", "POST me/photos");
		assertTrue(request, request.contains("message=" + app().getString(R.string.share_title) + FEED + "?p=" + photo));
		// A parameter whose key ends in .png carries the attached image.
		assertTrue(request, request.contains(".png="));
		waitUntil(() -> app().getString(R.string.post_to_facebook).equals(ShadowToast.getTextOfLatestToast()));

		// Clears earlier log entries so the wait below only sees the second share's request.
		ShadowLog.clear();
		tap(openShare(main, plain), "Facebook");
		signInToFacebook(main);
		request = waitForLog("Request", "POST me/feed");
		assertTrue(request, request.contains("message=" + app().getString(R.string.share_title) + FEED + "?p=" + plain));
	}

	// ---- another app ----

	@Test
	public void aPostGoesToAnotherAppAsItsImageWithItsText() throws Exception {
		int post = mStore.seedPost(mAuthor, "다른 앱으로 보낼 글", media(100, 100));
		MainActivity main = startMember();
		tap(openShare(main, post), "Mail");
		Intent send = startedFor(MAIL);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// Another app gets the image file itself, typed image/png, with the title and post text as
		// EXTRA_TEXT.
		assertEquals("image/png", send.getType());
		assertEquals(app().getString(R.string.share_title) + "다른 앱으로 보낼 글", send.getStringExtra(Intent.EXTRA_TEXT));
		File image = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		BufferedImage sent = ImageIO.read(image);
		// The file keeps the uploaded 100x100 size, so nothing is resized for this target.
		assertEquals("100x100", sent.getWidth() + "x" + sent.getHeight());
	}

	// ---- several images ----

	@Test
	public void aPostWithSeveralImagesAsksFirstAndSharesItsLinkOnOk() throws Exception {
		// Two images make every target first show a confirmation dialog and then share the link
		// instead of an image.
		int post = mStore.seedPost(mAuthor, "사진 두 장", media(100, 100), media(100, 100));
		MainActivity main = startMember();
		String link = app().getString(R.string.share_title) + FEED + "?p=" + post;

		tap(openShare(main, post), "Mail");
		Dialog confirm = waitForConfirm();
		// The confirmation dialog's buttons are found by their string resource ids.
		confirm.findViewById(R.string.cancel).performClick();
		assertFalse(confirm.isShowing());
		// Cancel starts nothing; startedOrNull also drains the queue, so no stale intent reaches
		// the next checks.
		assertNull(startedOrNull(MAIL));

		tap(openShare(main, post), "Mail");
		waitForConfirm().findViewById(R.string.ok).performClick();
		Intent send = startedFor(MAIL);
		// After OK the mail app gets text/plain with the post link rather than an image.
		assertEquals("text/plain", send.getType());
		assertEquals(link, send.getStringExtra(Intent.EXTRA_TEXT));

		tap(openShare(main, post), "KakaoTalk");
		waitForConfirm().findViewById(R.string.ok).performClick();
		Uri message = kakaoMessage();
		assertEquals(link, message.getQueryParameter("text"));
		// KakaoTalk likewise gets the link as text and no image_url parameter.
		assertNull(message.getQueryParameter("image_url"));
	}

	// ---- a promotion ----

	@Test
	public void aPromotionGoesToKakaoTalkFacebookAndAnotherApp() throws Exception {
		int promotion = mStore.addPromotion("겨울 세일", "트리트먼트 30% 할인", media(100, 100));
		startMember().findViewById(R.id.btnTabReference).performClick();
		ReferenceActivity reference = nextScreen(ReferenceActivity.class);
		reference.findViewById(R.id.vPromotion).performClick();
		PromotionFragment fragment = (PromotionFragment) reference.getSupportFragmentManager().findFragmentByTag(PromotionFragment.TAG);
		WebView web = (WebView) fragment.getView().findViewById(R.id.webView);
		// Share stays hidden until a promotion has been picked in the list page.
		assertFalse(menu(reference).findItem(R.id.abShare).isVisible());
		// the user taps the promotion in the list page: the page tells the app its id and follows the link
		new WebInterface(ReflectionHelpers.getField(fragment, "mAppInterface")).promotionListClick(String.valueOf(promotion));
		web.loadUrl("http://www.shop.example/wordpress/?hbpromotion=" + promotion);
		// Running the page-load callbacks lets the fragment see the promotion URL as loaded.
		shadowOf(web).performSuccessfulPageLoadClientCallbacks();
		String title = app().getString(R.string.share_title);

		tap(openShare(reference), "KakaoTalk");
		Uri message = kakaoMessage();
		assertEquals(title + "트리트먼트 30% 할인", message.getQueryParameter("text"));
		// A promotion's reopen URL carries only its id and type=promotion, with no user_id.
		assertEquals("kakaohairbotox://kakaolink?id=" + promotion + "&type=promotion", message.getQueryParameter("android_execute_url"));

		tap(openShare(reference), "Facebook");
		signInToFacebook(reference);
		String request = waitForLog("Request", "POST me/photos");
		// Facebook gets the promotion page's own URL after the share title.
		assertTrue(request, request.contains("message=" + title + "http://www.shop.example/wordpress/?hbpromotion=" + promotion));

		tap(openShare(reference), "Mail");
		Intent send = startedFor(MAIL);
		// The other app gets text only for a promotion, even though it has an image.
		assertEquals("text/plain", send.getType());
		assertEquals(title + "트리트먼트 30% 할인", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aPromotionLinkWithItsOwnParametersComesBackWholeFromTheAppButton() {
		String link = "7&ref=list";
		// The link holds its own & and =, so getParameter must encode it for the query to parse
		// back into exactly id and type.
		Uri reopen = Uri.parse("kakaohairbotox://kakaolink?" + new ShareData(link).getParameter());
		assertEquals(link, reopen.getQueryParameter("id"));
		assertEquals("promotion", reopen.getQueryParameter("type"));
		// Two names means the &ref=list part did not leak out as a separate parameter.
		assertEquals(2, reopen.getQueryParameterNames().size());
	}

	// ---- rules and error paths ----

	@Test
	public void aPostTheServerDoesNotHaveSharesNothingAndARefusedFacebookSignInPostsNothing() throws Exception {
		int other = mStore.seedPost(mAuthor, "페북 거절");
		MainActivity main = startMember();
		WebInterface list = (WebInterface) shadowOf((WebView) main.findViewById(R.id.wvFeedList)).getJavascriptInterface("hbHybrid");
		// 999999 is a post id the store never seeded.
		list.feedListClick(mAuthor, "999999", FEED + "?p=999999");
		waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag(FeedViewFragment.TAG) != null);
		clickMenu(main, R.id.abShare);
		// A fixed one-second wall-clock wait gives a share dialog time to appear before checking
		// that none did.
		idleFor(1000);
		assertFalse(latestDialog() instanceof ShareDialog && latestDialog().isShowing());

		ShadowLog.clear();
		tap(openShare(main, other), "Facebook");
		ShadowActivity.IntentForResult signIn = waitForSignIn(main);
		// Cancelling the first sign-in request must stop the share before any Graph request is
		// logged.
		shadowOf(main).receiveResult(signIn.intent, Activity.RESULT_CANCELED, new Intent());
		idleFor(1000);
		assertTrue(ShadowLog.getLogsForTag("Request").isEmpty());
	}

	// ---- helpers ----

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** An app on the phone that takes a shared image (ACTION_SEND image/*), with or without INTERNET. */
	private static void install(String pkg, String label, boolean internet) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		// The INTERNET permission decides whether the app is offered in the share list.
		info.requestedPermissions = internet ? new String[] { "android.permission.INTERNET" } : new String[0];
		ActivityInfo activity = new ActivityInfo();
		activity.packageName = pkg;
		activity.name = pkg + ".ShareActivity";
		activity.nonLocalizedLabel = label;
		activity.applicationInfo = info.applicationInfo;
		// Exported so the activity can be resolved and started from outside its package.
		activity.exported = true;
		shadowOf(app().getPackageManager()).installPackage(info);
		shadowOf(app().getPackageManager()).addOrUpdateActivity(activity);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		try {
			// addDataType throws a checked MalformedMimeTypeException, wrapped here so install
			// needs no throws clause.
			filter.addDataType("image/*");
			shadowOf(app().getPackageManager()).addIntentFilterForActivity(new ComponentName(pkg, activity.name), filter);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A picture uploaded to WordPress (a real PNG of that size); returns its media id. */
	private String media(int width, int height) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		// Fills one coloured row at half height; the rest of the image stays black.
		for (int x = 0; x < width; x++) image.setRGB(x, height / 2, 0xff3399);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		// Returns the media id that seedPost takes as an image of the post.
		return mStore.seedMedia(mAuthor, "photo.png", "image/png", png.toByteArray());
	}

	private String firstImage(int post) {
		// Builds the upload address from the post's first image id, so it needs a post with at
		// least one image.
		return "http://media.example/wordpress/wp-content/uploads/" + mStore.findPost(post).mImageIds.get(0);
	}

	/** A member (level 3) starts the app, which logs in and shows the feed. */
	private MainActivity startMember() throws Exception {
		seedSavedAccount("나" + newPhone().substring(7), newPhone(), "secret1", 3);
		// Resets the static before the app starts, since statics persist between tests in the same
		// process.
		setStatic(NewTagManager.class, "mLastCheckingTime", 0L);
		MainActivity main = startApp(MainActivity.class);
		// WordpressUtils reads the login member once per process (when the class loads): as a new process would
		setStatic(WordpressUtils.class, "mUserId", UsersManager.getLoginUser().getId());
		setStatic(WordpressUtils.class, "mUserPassword", UsersManager.getLoginUser().getPhoneNumber());
		return main;
	}

	private static void setStatic(Class<?> type, String field, Object value) throws Exception {
		Field f = type.getDeclaredField(field);
		f.setAccessible(true);
		// A null receiver works because the field is static.
		f.set(null, value);
	}

	/** Taps the post in the feed list, as the list page does, and waits for its view. */
	private void openPost(MainActivity main, int post) throws Exception {
		// "hbHybrid" is the name the feed WebView registers its WebInterface under; calling it
		// plays the list page's tap.
		WebInterface list = (WebInterface) shadowOf((WebView) main.findViewById(R.id.wvFeedList)).getJavascriptInterface("hbHybrid");
		list.feedListClick(mStore.findPost(post).mUserId, String.valueOf(post), FEED + "?p=" + post);
		waitUntil(() -> {
			FeedViewFragment view = (FeedViewFragment) main.getSupportFragmentManager().findFragmentByTag(FeedViewFragment.TAG);
			// Waits for the fragment's view as well, since the share menu needs the open post's
			// screen.
			return view != null && view.getView() != null;
		});
	}

	/** Opens the post (if it is not open yet) and taps Share; gives the share dialog. */
	private Dialog openShare(MainActivity main, int post) throws Exception {
		FeedViewFragment view = (FeedViewFragment) main.getSupportFragmentManager().findFragmentByTag(FeedViewFragment.TAG);
		// The open fragment is reused only when its mPostId matches; otherwise the open post is
		// closed with Back before the new one is opened.
		if (view == null || !String.valueOf(post).equals(ReflectionHelpers.getField(view, "mPostId"))) {
			if (view != null) main.onBackPressed();
			openPost(main, post);
		}
		return openShare(main);
	}

	/** Taps Share in the screen's action bar; gives the share dialog. */
	private static Dialog openShare(Activity activity) throws Exception {
		clickMenu(activity, R.id.abShare);
		// latestDialog must be a ShareDialog that is showing, so an older dialog is not taken.
		waitUntil(() -> latestDialog() instanceof ShareDialog && latestDialog().isShowing());
		return latestDialog();
	}


	/** The rows of the share list, each cell as the dialog shows it. */
	private static List<View> cells(Dialog share) {
		ListView list = (ListView) share.findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		List<View> cells = new ArrayList<View>();
		for (int row = 0; row < adapter.getCount(); row++) {
			// A null convertView builds a fresh row each time; every row holds a left and a right
			// cell, so the list has twice as many cells as rows.
			View view = adapter.getView(row, null, list);
			cells.add(view.findViewById(R.id.left_layout));
			cells.add(view.findViewById(R.id.right_layout));
		}
		return cells;
	}

	private static String sortedLabels(Dialog share) {
		List<String> labels = new ArrayList<String>();
		for (View cell : cells(share)) {
			// Empty cells are skipped, and trim drops the newline that textOf adds after each
			// label.
			if (textOf(cell).length() > 0) labels.add(textOf(cell).trim());
		}
		java.util.Collections.sort(labels);
		return labels.toString();
	}

	/** Taps the app with that label in the share list. */
	private static void tap(Dialog share, String label) {
		for (View cell : cells(share)) {
			// A cell's text as textOf renders it is the label followed by a newline.
			if (textOf(cell).equals(label + "\n")) {
				// performClick returns true only when the cell has a click listener, so a cell
				// that cannot be tapped fails here.
				assertTrue(cell.performClick());
				return;
			}
		}
		// Listing the labels that are present makes a missing target easy to read in the failure.
		throw new AssertionError(label + " is not in " + sortedLabels(share));
	}

	private static Dialog waitForConfirm() throws Exception {
		waitUntil(() -> latestDialog() instanceof BaseDialog && latestDialog().isShowing());
		Dialog dialog = latestDialog();
		// The confirmation is told apart from other BaseDialogs by its title text.
		assertEquals(app().getString(R.string.share_confirm_message), textOf(dialog.findViewById(R.id.tvDialogTitle)).trim());
		return dialog;
	}

	/** The message KakaoTalk was started with (kakaolink://send?...). */
	private static Uri kakaoMessage() throws Exception {
		Intent intent = startedFor(KAKAO);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertTrue(intent.getDataString().startsWith("kakaolink://send?"));
		return intent.getData();
	}

	/** Waits until the app starts an activity of the package, and gives its intent. */
	private static Intent startedFor(String pkg) throws Exception {
		// A one-element array lets the lambda hand its result out.
		Intent[] started = new Intent[1];
		waitUntil(() -> (started[0] = startedOrNull(pkg)) != null);
		return started[0];
	}

	private static Intent startedOrNull(String pkg) {
		Intent next;
		while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
			// Intents for other packages are taken off the queue and dropped, so every call
			// consumes what it passes over.
			if (pkg.equals(next.getPackage())) return next;
		}
		return null;
	}

	/** Plays the Facebook app: the sign-in, then the publish permission, both granted. */
	private static void signInToFacebook(Activity activity) throws Exception {
		// The app must ask for public_profile first and publish_actions second, and each is
		// answered with RESULT_OK.
		for (String scope : new String[] { "public_profile", "publish_actions" }) {
			ShadowActivity.IntentForResult signIn = waitForSignIn(activity);
			assertEquals(scope, signIn.intent.getStringExtra("scope"));
			shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent());
		}
	}

	private static ShadowActivity.IntentForResult waitForSignIn(Activity activity) throws Exception {
		ShadowActivity.IntentForResult[] found = new ShadowActivity.IntentForResult[1];
		waitUntil(() -> {
			ShadowActivity.IntentForResult next;
			while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
				// Non-Facebook results are dropped, and the last Facebook request seen wins.
				if (FACEBOOK.equals(next.intent.getComponent() == null ? null : next.intent.getComponent().getPackageName())) found[0] = next;
			}
			return found[0] != null;
		});
		assertEquals(new ComponentName(FACEBOOK, "com.facebook.katana.ProxyAuth"), found[0].intent.getComponent());
		assertEquals(0xface, found[0].requestCode);
		return found[0];
	}

	private static String waitForLog(String tag, String start) throws Exception {
		String[] found = new String[1];
		waitUntil(() -> {
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
				// The last matching message wins, so later requests with the same start replace
				// earlier ones.
				if (item.msg.startsWith(start)) found[0] = item.msg;
			}
			return found[0] != null;
		});
		return found[0];
	}

	private static void idleFor(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// Waits on wall-clock time rather than on a condition, for checks that something did not
		// happen.
		waitUntil(() -> System.currentTimeMillis() > end);
	}

	private static byte[] fetch(String url) throws Exception {
		// try-with-resources closes the stream even when reading fails.
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}
}
