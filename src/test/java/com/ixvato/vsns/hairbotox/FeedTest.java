/*
 * Drives the app's feed screens end to end under Robolectric, against an HTTP server whose Store
 * each test seeds beforehand and inspects afterwards. Each test seeds members and posts through
 * mStore and starts the app from the splash screen with startController or startWith. It then
 * clicks views and menus and calls the hbHybrid bridge objects registered on the WebViews. Finally
 * it checks the URL each WebView loaded, the page fetched from that URL, and what the Store now
 * holds. Since the JVM keeps static fields from one start to the next, freshProcess and
 * loginWordPress reset or reload those fields by reflection on every start. Work that finishes off
 * the main thread is awaited with waitUntil, not asserted at once.
 */
package com.ixvato.vsns.hairbotox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.ixvato.vsns.hairbotox.activity.ChatActivity;
import com.ixvato.vsns.hairbotox.activity.EditFeedActivity;
import com.ixvato.vsns.hairbotox.activity.MainActivity;
import com.ixvato.vsns.hairbotox.activity.MembersActivity;
import com.ixvato.vsns.hairbotox.activity.MoreActivity;
import com.ixvato.vsns.hairbotox.activity.ReferenceActivity;
import com.ixvato.vsns.hairbotox.activity.SplashScreenActivity;
import com.ixvato.vsns.hairbotox.app.Preferences;
import com.ixvato.vsns.hairbotox.couchdb.model.User;
import com.ixvato.vsns.hairbotox.dialog.MyProfileDialog;
import com.ixvato.vsns.hairbotox.dialog.ProfileDialog;
import com.ixvato.vsns.hairbotox.dialog.UpgradeDialog;
import com.ixvato.vsns.hairbotox.fragment.FeedLikeMemberListFragment;
import com.ixvato.vsns.hairbotox.fragment.EditFeedFragment;
import com.ixvato.vsns.hairbotox.fragment.FeedViewFragment;
import com.ixvato.vsns.hairbotox.manager.NewTagManager;
import com.ixvato.vsns.hairbotox.manager.UsersManager;
import com.ixvato.vsns.hairbotox.util.FragmentUtil;
import com.ixvato.vsns.hairbotox.util.WebInterface;
import com.ixvato.vsns.hairbotox.util.WordpressUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import stubserver.Store;

/**
 * The main screen, its tabs and the WordPress feed, from the app's start against the server program.
 * The pages' calls into the app (hbHybrid) are made here as a page would make them: WebViews run no script
 * under Robolectric, so the tests read the URL a WebView loaded and fetch that page from the server.
 */
public class FeedTest extends AppTestBase {

	/**
	 * Base of every feed URL the tests expect the WebViews to load and then fetch themselves; the
	 * server answers at this address.
	 */
	private static final String FEED = "http://feed.example/wordpress/";
	/** a 1x1 PNG, the photo the tests share and upload */
	private static final byte[] PNG = Base64.getDecoder()
			.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
	/**
	 * Static, so it keeps counting across tests even though JUnit makes a new instance per test;
	 * this keeps member names and tags unique on the shared server.
	 */
	private static int sName = 0;

	/**
	 * Taken from the server shared through AppTestBase, so data seeded here persists across tests,
	 * which is why posts carry mTag.
	 */
	private Store mStore;
	/**
	 * mMe is null at the start of each test and is set by start, startWith or the test itself;
	 * startWith seeds a member only while it is still null.
	 */
	private String mMe, mOther, mOtherName;
	/** marks this test's posts on the shared server */
	private String mTag;

	/**
	 * Runs before every test, so each test has a fresh level-3 member besides the one it logs in
	 * as.
	 */
	@Before
	public void seedOther() {
		mStore = sServer.mStore;
		// name increments sName first, so mTag below reuses that same number; e.g. the first test
		// gets "다른회원1" and mTag " #1".
		mOtherName = name("다른회원");
		mOther = mStore.addUser(mOtherName, newPhone(), "", "", 3);
		mTag = " #" + sName;
	}

	// ---- feed list ----

	@Test
	public void feedListLoadsTheMembersPageAndPullToRefreshReloadsIt() throws Exception {
		// Seeded before the app starts, so the very first list page already contains the post.
		int post = mStore.seedPost(mOther, "첫 글 " + mTag);
		MainActivity main = start(3);
		WebView list = (WebView) main.findViewById(R.id.wvFeedList);
		User me = UsersManager.getLoginUser();
		// A logged-in member's list is the home page, with the member id and the phone number as
		// the password.
		String url = FEED + "wp-hb-gohome.php?_id=" + me.getId() + "&password=" + me.getPhoneNumber();
		assertEquals(url, shadowOf(list).getLastLoadedUrl());
		String page = fetch(url);
		assertTrue(page, page.contains(me.getName() + "님의 피드") && page.contains("첫 글 " + mTag));
		// The page's click handler must pass author id, post id and the post's link, the same
		// three values openPost passes to feedListClick.
		assertTrue(page.contains("hbHybrid.feedListClick('" + mOther + "','" + post + "','" + FEED + "?p=" + post + "')"));

		View layout = main.findViewById(R.id.layoutFeedList);
		// Read before the pull, so the assertion counts exactly the one reload the gesture causes.
		int reloads = shadowOf(list).getReloadInvocations();
		pullDown(layout);
		assertEquals(reloads + 1, shadowOf(list).getReloadInvocations());
		assertTrue(((uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshLayout) layout).isRefreshing());
		// 다시 읽은 페이지가 다 뜨면 (WebView 가 알리듯이) 당김 표시가 끝난다
		shadowOf(list).getWebViewClient().onPageFinished(list, url);
		assertFalse(((uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshLayout) layout).isRefreshing());
	}

	// ---- search ----

	@Test
	public void searchShowsTheMatchingPostsAndBackLeavesTheSearch() throws Exception {
		mStore.seedPost(mOther, "매직 스트레이트 후기 " + mTag);
		mStore.seedPost(mOther, "염색 이야기 " + mTag);
		MainActivity main = start(3);
		WebView list = (WebView) main.findViewById(R.id.wvFeedList);
		clickMenu(main, R.id.abSearch);
		// Entering search hides the tab bar; going back must show it again.
		assertEquals(View.GONE, main.findViewById(R.id.layoutTabBar).getVisibility());

		View bar = main.getSupportActionBar().getCustomView();
		((EditText) bar.findViewById(R.id.etSearch)).setText("스트레이트");
		bar.findViewById(R.id.btnSearch).performClick();
		// The app encodes with Uri.encode while the fetch uses URLEncoder. They agree here because
		// the query has no space, which URLEncoder would turn into '+' and Uri.encode into %20.
		assertEquals(FEED + "?s=" + Uri.encode("스트레이트"), shadowOf(list).getLastLoadedUrl());
		String page = fetch(FEED + "?s=" + URLEncoder.encode("스트레이트", "UTF-8"));
		assertTrue(page.contains("매직 스트레이트 후기 " + mTag));
		assertFalse(page.contains("염색 이야기 " + mTag));

		// Back must close the search and reload the plain list, not finish the main screen.
		main.onBackPressed();
		idle();
		assertEquals(FEED, shadowOf(list).getLastLoadedUrl());
		assertEquals(View.VISIBLE, main.findViewById(R.id.layoutTabBar).getVisibility());
		assertFalse(main.isFinishing());
	}

	// ---- open a post ----

	@Test
	public void aPostOpensFromTheListFromAPushAndFromAKakaoLink() throws Exception {
		int post = mStore.seedPost(mOther, "열어 볼 글 " + mTag);
		MainActivity main = start(3);
		String url = FEED + "?p=" + post;
		// Called as the list page's onclick would call it, since Robolectric WebViews run no
		// script.
		listBridge(main).feedListClick(mOther, String.valueOf(post), url);
		assertEquals(url, shadowOf(feedView(main)).getLastLoadedUrl());
		assertTrue(fetch(url).contains("열어 볼 글 " + mTag));

		Intent push = new Intent();
		push.putExtra("push_intent", "push_private");
		// The push carries the post, its type and its author as one '|'-separated string of
		// key=value pairs.
		push.putExtra("msgParam", "p=" + post + "|t=post|u=" + mOther);
		push.putExtra("msgTitle", "새 댓글 : 좋아요");
		// Each startWith is a new app start, so the post must open from the intent alone, not from
		// the earlier screen.
		main = startWith(push);
		assertEquals(url, shadowOf(feedView(main)).getLastLoadedUrl());

		// A view intent whose query names a feed post and its author; it should open the same post
		// URL as the push did.
		Intent kakao = new Intent(Intent.ACTION_VIEW,
				Uri.parse("kakao0123456789://kakaolink?type=feed&id=" + post + "&user_id=" + mOther));
		main = startWith(kakao);
		assertEquals(url, shadowOf(feedView(main)).getLastLoadedUrl());
	}

	// ---- comments ----

	@Test
	public void commentsWithTextEmoticonAndReplyAreStoredTheDraftIsKeptAndACommentIsDeleted() throws Exception {
		int post = mStore.seedPost(mOther, "댓글 달 글 " + mTag);
		MainActivity main = start(3);
		openPost(main, post);
		View view = feedViewFragment(main).getView();
		EditText comment = (EditText) view.findViewById(R.id.etComment);

		comment.setText("멋지네요");
		view.findViewById(R.id.btnSend).performClick();
		// Sending is asynchronous, so the test waits until the server's store shows the comment.
		waitUntil(() -> lastComment(post) != null);
		Store.Comment stored = lastComment(post);
		assertEquals("멋지네요", stored.mContent);
		assertEquals(mMe, stored.mUserId);
		assertEquals(0, stored.mParent);	// a comment on the post, under no other comment
		// A successful send clears the input box.
		assertEquals("", comment.getText().toString());
		assertTrue(fetch(FEED + "?p=" + post).contains("멋지네요"));

		view.findViewById(R.id.btnEmoticon).performClick();
		idle();
		// The first page of the emoticon pager is a GridView; its item 0 is the emoticon sent.
		GridView emoticons = (GridView) ((android.view.ViewGroup) view.findViewById(R.id.vpEmoticons)).getChildAt(0);
		emoticons.performItemClick(null, 0, 0);
		view.findViewById(R.id.btnSend).performClick();
		waitUntil(() -> mStore.findPost(post).mComments.size() == 2);
		// An emoticon goes out as an HTML line break and an img tag whose src points at the media
		// host.
		assertTrue(lastComment(post).mContent.startsWith("<br/><img class=\"hb_emotiocon\" src=\"http://media.example/"));

		// Called as a page's reply link would call it; the input is prefilled with "@" plus the id
		// and a space, and typing continues after it.
		viewBridge(main).replyIdClick("다른회원");
		assertEquals("@다른회원 ", comment.getText().toString());
		comment.append("감사해요");
		view.findViewById(R.id.btnSend).performClick();
		waitUntil(() -> mStore.findPost(post).mComments.size() == 3);
		assertEquals("@다른회원 감사해요", lastComment(post).mContent);

		// 올리지 못한 댓글은 입력란으로 돌아온다
		comment.setText("못 보낸 댓글");
		// Requests whose path matches an entry in mFailing fail on the server. The finally block
		// removes the entry so later tests on the shared server are not affected.
		sServer.mFailing.add("xmlrpc.php");
		try {
			view.findViewById(R.id.btnSend).performClick();
			waitUntil(() -> comment.getText().toString().equals("못 보낸 댓글"));
		} finally {
			sServer.mFailing.remove("xmlrpc.php");
		}
		// After a failed send, the latest dialog (the progress one) must not be left open.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// 보내지 않은 댓글은 글을 닫아도 남는다
		comment.setText("쓰다 만 댓글");
		main.onBackPressed();
		idle();
		openPost(main, post);
		assertEquals("쓰다 만 댓글", ((EditText) feedViewFragment(main).getView().findViewById(R.id.etComment)).getText().toString());

		int mine = mStore.seedComment(post, mMe, "지울 댓글");
		// Counted before the delete, so the wait below sees the reload that follows a successful
		// deletion.
		int reloads = shadowOf(feedView(main)).getReloadInvocations();
		viewBridge(main).deleteComment(String.valueOf(mine));
		// The confirm dialog's OK view is looked up with R.string.ok as its id.
		latestDialog().findViewById(R.string.ok).performClick();
		waitUntil(() -> shadowOf(feedView(main)).getReloadInvocations() > reloads);
		// Checks every remaining comment, so the deleted id is in none of them.
		for (Store.Comment each : mStore.findPost(post).mComments) assertFalse(each.mId == mine);
	}

	// ---- likes ----

	@Test
	public void theLikersOfAPostAreListedWithTheLoginMemberFirst() throws Exception {
		int post = mStore.seedPost(mOther, "좋아요 받은 글 " + mTag);
		MainActivity main = start(3);
		// The other member likes first. The assertions below show that the login member is still
		// listed first, whatever the order of the likes.
		mStore.likePost(post, mOther);
		mStore.likePost(post, mMe);
		openPost(main, post);
		viewBridge(main).feedUserLikeInfoList(String.valueOf(post));
		waitUntil(() -> {
			Fragment likes = main.getSupportFragmentManager().findFragmentByTag(FeedLikeMemberListFragment.TAG);
			return likes != null && likes.getView() != null
					&& ((ListView) likes.getView().findViewById(R.id.lvMembers)).getAdapter().getCount() == 2;
		});
		ListView members = (ListView) main.getSupportFragmentManager().findFragmentByTag(FeedLikeMemberListFragment.TAG)
				.getView().findViewById(R.id.lvMembers);
		assertEquals(mMe, ((User) members.getAdapter().getItem(0)).getId());
		assertEquals(mOther, ((User) members.getAdapter().getItem(1)).getId());
		// The custom action bar shows the like string formatted with the count, here 2.
		assertEquals(main.getString(R.string.like, 2), textOf(main.getSupportActionBar().getCustomView()).trim());

		// the list's view made again (the screen stays) lists them again
		FragmentUtil.refreshFragment(main, FeedLikeMemberListFragment.TAG);
		waitUntil(() -> {
			ListView again = (ListView) main.getSupportFragmentManager().findFragmentByTag(FeedLikeMemberListFragment.TAG)
					.getView().findViewById(R.id.lvMembers);
			// again != members proves a new ListView was made, not the old one counted again.
			return again != members && again.getAdapter() != null && again.getAdapter().getCount() == 2;
		});
	}

	@Test
	public void aPostAndItsLikersSurviveARecreationAndAShareOpensOneEditor() throws Exception {
		int post = mStore.seedPost(mOther, "돌려 본 글 " + mTag);
		// Seeded here instead of through start because this test needs the ActivityController to
		// recreate the screen.
		mMe = seedSavedAccount(name("나"), newPhone(), "secret1", 3);
		ActivityController<MainActivity> screen = startController();
		openPost(screen.get(), post);
		viewBridge(screen.get()).feedUserLikeInfoList(String.valueOf(post));
		// Two back-stack entries: the post view and, on top of it, the likers list.
		waitUntil(() -> screen.get().getSupportFragmentManager().getBackStackEntryCount() == 2);
		MainActivity main = screen.recreate().get();
		// After recreation, back pops only the likers list and leaves the post view as the one
		// entry, so the stack survived.
		main.onBackPressed();
		idle();
		assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());

		Intent text = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).setAction(Intent.ACTION_SEND)
				.setType("text/plain").putExtra(Intent.EXTRA_TEXT, "공유 " + mTag);
		// Built straight on MainActivity with a text share, not through the splash screen.
		ActivityController<MainActivity> shared = Robolectric.buildActivity(MainActivity.class, text).setup();
		// Consumes the one editor start the share caused.
		startedIntent(EditFeedActivity.class);
		shared.recreate();
		// Recreating the shared screen must not start a second editor.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	// ---- new post ----

	@Test
	public void aNewPostWithASharedPhotoIsUploadedAndPostedSharedTextFillsTheEditorAndTheDraftIsKept() throws Exception {
		// The trimmed tag keeps each test's file name distinct, e.g. "photo#1.png".
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo" + mTag.trim() + ".png");
		Files.write(photo.toPath(), PNG);
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("image/png");
		share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
		MainActivity main = startWith(share);
		// The share goes through the splash and main screens and ends in the editor, whose start
		// is taken here.
		ActivityController<EditFeedActivity> editor = nextController(EditFeedActivity.class);
		EditFeedActivity edit = editor.get();
		GridView thumbnails = (GridView) edit.findViewById(R.id.gvThumbnails);
		// The shared photo is loaded into the thumbnail grid asynchronously.
		waitUntil(() -> thumbnails.getAdapter().getCount() == 1);
		((EditText) edit.findViewById(R.id.etFeed)).setText("오늘의 스타일");
		clickMenu(edit, R.id.abOk);
		waitUntil(edit::isFinishing);
		// The editor's finishing is only a flag under Robolectric; the lifecycle is driven to
		// destroy explicitly.
		editor.pause().stop().destroy();
		Store.Post post = mStore.lastPostOf(mMe);
		assertEquals("오늘의 스타일", post.mContents);
		assertEquals(1, post.mImageIds.size());
		// The stored image id, appended to the uploads path, serves back exactly the bytes that
		// were shared.
		assertArrayEquals(PNG, fetchBytes("http://media.example/wordpress/wp-content/uploads/" + post.mImageIds.get(0)));
		WebView list = (WebView) main.findViewById(R.id.wvFeedList);
		int reloads = shadowOf(list).getReloadInvocations();
		// Delivering request code 1 with RESULT_OK to the main screen reloads the list once.
		shadowOf(main).callOnActivityResult(1, Activity.RESULT_OK, null);
		assertEquals(reloads + 1, shadowOf(list).getReloadInvocations());
		assertTrue(fetch(FEED).contains("오늘의 스타일"));

		Intent text = new Intent(Intent.ACTION_SEND);
		text.setType("text/plain");
		text.putExtra(Intent.EXTRA_TEXT, "공유한 글 " + mTag);
		main = startWith(text);
		editor = nextController(EditFeedActivity.class);
		edit = editor.get();
		// Shared text fills the editor's text box.
		assertEquals("공유한 글 " + mTag, ((EditText) edit.findViewById(R.id.etFeed)).getText().toString());
		clickMenu(edit, R.id.abOk);
		waitUntil(edit::isFinishing);
		editor.pause().stop().destroy();
		assertEquals("공유한 글 " + mTag, mStore.lastPostOf(mMe).mContents);

		// 올리지 않은 글은 편집 화면을 닫아도 남는다
		main.findViewById(R.id.btnCreateFeed).performClick();
		ActivityController<EditFeedActivity> draft = nextController(EditFeedActivity.class);
		// A fresh editor opened from the button starts empty even after the two shared posts.
		assertEquals("", ((EditText) draft.get().findViewById(R.id.etFeed)).getText().toString());
		((EditText) draft.get().findViewById(R.id.etFeed)).setText("쓰다 만 글");
		// Closed without posting, so the text typed is a draft.
		draft.pause().stop().destroy();
		main.findViewById(R.id.btnCreateFeed).performClick();
		edit = nextController(EditFeedActivity.class).get();
		assertEquals("쓰다 만 글", ((EditText) edit.findViewById(R.id.etFeed)).getText().toString());
	}

	// ---- edit and delete own post ----

	@Test
	public void anUploadOrPostThatFailsAfterTheEditorClosedShowsTheFailure() throws Exception {
		File note = new File(RuntimeEnvironment.getApplication().getCacheDir(), "note" + mTag.trim() + ".png");
		// A file named .png whose content is plain text.
		Files.write(note.toPath(), "no picture".getBytes(StandardCharsets.UTF_8));
		MainActivity main = startWith(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(note)));
		ActivityController<EditFeedActivity> editor = nextController(EditFeedActivity.class);
		waitUntil(() -> ((GridView) editor.get().findViewById(R.id.gvThumbnails)).getAdapter().getCount() == 1);
		// 서버가 답하기 전에 편집 화면을 닫는다: 올리지 못한 그림, 올리지 못한 글
		synchronized (mStore) {
			clickMenu(editor.get(), R.id.abOk);
			editor.pause().stop().destroy();
		}
		// Only the main screen is left to show this toast.
		String failed = main.getString(R.string.fail_to_post_feed);
		waitUntil(() -> ShadowToast.showedToast(failed));

		main.findViewById(R.id.btnCreateFeed).performClick();
		ActivityController<EditFeedActivity> text = nextController(EditFeedActivity.class);
		((EditText) text.get().findViewById(R.id.etFeed)).setText("못 올린 글");
		// Cleared so the toast from the first failure cannot satisfy the second wait.
		ShadowToast.reset();
		synchronized (mStore) {
			clickMenu(text.get(), R.id.abOk);
			text.pause().stop().destroy();
			// Added while the store is still held, so the post request made by the closing editor
			// meets the failure.
			sServer.mFailing.add("/biz/v1/addpost");
		}
		try {
			waitUntil(() -> ShadowToast.showedToast(failed));
		} finally {
			sServer.mFailing.remove("/biz/v1/addpost");
		}
	}

	@Test
	public void theAuthorEditsThePostKeepingItsPhotoAndDeletesIt() throws Exception {
		MainActivity main = start(3);
		// The returned media id is what the post stores in mImageIds.
		String media = mStore.seedMedia(mMe, "a.png", "image/png", PNG);
		int post = mStore.seedPost(mMe, "고칠 글", media);
		openPost(main, post);
		Menu menu = menu(main);
		// The author sees edit and delete but not report.
		assertTrue(menu.findItem(R.id.abEdit).isVisible() && menu.findItem(R.id.abDelete).isVisible());
		assertFalse(menu.findItem(R.id.abReport).isVisible());

		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.abEdit));
		ActivityController<EditFeedActivity> editor = nextController(EditFeedActivity.class);
		EditFeedActivity edit = editor.get();
		EditText text = (EditText) edit.findViewById(R.id.etFeed);
		GridView thumbnails = (GridView) edit.findViewById(R.id.gvThumbnails);
		// The editor fills in the post's text and its photo asynchronously.
		waitUntil(() -> text.getText().toString().equals("고칠 글") && thumbnails.getAdapter().getCount() == 1);
		text.setText("고친 글");
		clickMenu(edit, R.id.abOk);
		waitUntil(edit::isFinishing);
		editor.pause().stop().destroy();
		assertEquals("고친 글", mStore.findPost(post).mContents);
		// Editing sets the title to the new text as well.
		assertEquals("고친 글", mStore.findPost(post).mTitle);
		// The photo is kept: the image list is still exactly the one seeded id.
		assertEquals(java.util.Arrays.asList(media), mStore.findPost(post).mImageIds);

		clickMenu(main, R.id.abDelete);
		latestDialog().findViewById(R.string.ok).performClick();
		// Deletion also pops the post view, leaving an empty back stack.
		waitUntil(() -> mStore.findPost(post) == null && main.getSupportFragmentManager().getBackStackEntryCount() == 0);
		assertFalse(fetch(FEED).contains("고친 글"));
	}

	// ---- report ----

	@Test
	public void anotherMembersPostIsReportedWithAReason() throws Exception {
		int post = mStore.seedPost(mOther, "신고할 글 " + mTag);
		MainActivity main = start(3);
		openPost(main, post);
		Menu menu = menu(main);
		assertTrue(menu.findItem(R.id.abReport).isVisible());
		// For someone else's post, edit and delete are both hidden.
		assertFalse(menu.findItem(R.id.abEdit).isVisible() || menu.findItem(R.id.abDelete).isVisible());
		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.abReport));
		Dialog report = latestDialog();
		// The second reason button is stored as the advertisement reason string.
		report.findViewById(R.id.rb2).performClick();
		report.findViewById(R.id.tvOk).performClick();
		// A finished report closes the post view.
		waitUntil(() -> main.getSupportFragmentManager().getBackStackEntryCount() == 0);
		// The newest report is the last one in the list.
		Store.Report stored = mStore.reports().get(mStore.reports().size() - 1);
		assertEquals(String.valueOf(post), stored.mPostId);
		assertEquals(mMe, stored.mUserId);
		assertEquals(main.getString(R.string.reason_advertisement), stored.mReason);
		assertEquals(main.getString(R.string.success_to_report), ShadowToast.getTextOfLatestToast());
	}

	// ---- notification sound ----

	@Test
	public void theNotificationSoundIsSetFromTheFeedMenu() throws Exception {
		MainActivity main = start(3);
		clickMenu(main, R.id.abNotiSetting);
		Dialog sound = latestDialog();
		// Ticking vibrate and confirming should set the sound type to 1 both locally and on the
		// server.
		sound.findViewById(R.id.cbVibrate).performClick();
		sound.findViewById(R.id.tvOk).performClick();
		waitUntil(() -> UsersManager.getLoginUser().getSoundType() == 1);
		assertEquals(1, mStore.findUserByPhone(UsersManager.getLoginUser().getPhoneNumber()).mSoundType);
	}

	// ---- profiles ----

	@Test
	public void aThumbOnAPageOpensMyProfileOrTheOtherMembersProfile() throws Exception {
		MainActivity main = start(3);
		listBridge(main).feedUserThumbClick(mMe);
		// Tapping one's own thumbnail opens MyProfileDialog; another member's thumbnail opens
		// ProfileDialog showing that member's name.
		waitUntil(() -> latestDialog() instanceof MyProfileDialog && latestDialog().isShowing());
		latestDialog().dismiss();
		listBridge(main).feedUserThumbClick(mOther);
		waitUntil(() -> latestDialog() instanceof ProfileDialog && latestDialog().isShowing());
		assertTrue(textOf(latestDialog().getWindow().getDecorView()).contains(mOtherName));
	}

	// ---- notice, call, homepage ----

	@Test
	public void aPageOpensANoticeCallsAndOpensAHomepage() throws Exception {
		MainActivity main = start(3);
		String page = fetch(FEED);
		String notice = "http://service.example/wordpress/?page_id=13";
		// The page must call the bridge with the notice URL and have a call link, so the bridge
		// calls below match what it would do.
		assertTrue(page.contains("hbHybrid.noticeClick('" + notice + "')") && page.contains("hbHybrid.callClick('"));
		Application app = RuntimeEnvironment.getApplication();
		while (shadowOf(app).getNextStartedActivity() != null) ;
		listBridge(main).noticeClick(notice);
		Intent more = shadowOf(app).getNextStartedActivity();
		assertEquals(MoreActivity.class.getName(), more.getComponent().getClassName());
		// The notice opens in MoreActivity with the URL passed as the notice_url extra.
		assertEquals(notice, more.getStringExtra("notice_url"));
		listBridge(main).callClick("0212345678");
		Intent dial = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// A call opens the dialer with a tel: URI; nothing is dialled.
		assertEquals("tel:0212345678", dial.getDataString());
		listBridge(main).homepageClick("http://www.shop.example/");
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://www.shop.example/", view.getDataString());
	}

	// ---- tabs and badges ----

	@Test
	public void tabsSwitchScreensAndTheBadgesShowWhatTheServerReports() throws Exception {
		String me = seedSavedAccount(name("탭회원"), newPhone(), "secret1", 3);
		// One new item under each of these two tags should light the reference and more badges.
		mStore.bumpNewTag("hbknowhow");
		mStore.bumpNewTag("hbhelp");
		ActivityController<MainActivity> controller = startController();
		MainActivity main = controller.get();
		waitUntil(() -> main.findViewById(R.id.ivNewReference).getVisibility() == View.VISIBLE
				&& main.findViewById(R.id.ivNewMore).getVisibility() == View.VISIBLE);
		// No chat has arrived yet, so the chat badge stays hidden.
		assertEquals(View.GONE, main.findViewById(R.id.ivNewChat).getVisibility());
		// 새 대화가 오면, 피드로 돌아왔을 때 채팅 탭에 표시된다 (2초에 한 번만 묻는다)
		mStore.addChatMessage(mStore.addRoom(mOther, me), mOther, "안녕하세요", System.currentTimeMillis() / 1000);
		// Waits out the 2-second window begun by the check at start, so the resume below makes a
		// fresh check.
		Thread.sleep(2000);
		// Pausing and resuming stands for returning to the feed screen.
		controller.pause().resume();
		waitUntil(() -> main.findViewById(R.id.ivNewChat).getVisibility() == View.VISIBLE
				&& main.findViewById(R.id.ivNewReference).getVisibility() == View.VISIBLE
				&& main.findViewById(R.id.ivNewMore).getVisibility() == View.VISIBLE);

		assertTabStarts(main, R.id.btnTabChat, ChatActivity.class);
		assertTabStarts(main, R.id.btnTabMember, MembersActivity.class);
		assertTabStarts(main, R.id.btnTabReference, ReferenceActivity.class);
		assertTabStarts(main, R.id.btnTabMore, MoreActivity.class);
		// The feed tab on the feed screen must not close it.
		main.findViewById(R.id.btnTabFeed).performClick();
		assertFalse(main.isFinishing());

		// 다른 탭 화면은 탭을 바꾸면 닫힌다 (피드가 밑에 남는다)
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		assertTabStarts(more, R.id.btnTabReference, ReferenceActivity.class);
		assertTrue(more.isFinishing());
	}

	// ---- upgrade ----

	@Test
	public void theUpgradePromptShowsOnceForANewerStoreVersionAndNotForTheSame() throws Exception {
		seedSavedAccount(name("버전회원"), newPhone(), "secret1", 3);
		Application app = RuntimeEnvironment.getApplication();
		try {
			startMain();
			// Each start records the store version in Preferences; waiting on that value shows the
			// check has finished.
			waitUntil(() -> "1.0.0".equals(Preferences.getLatestVersion(app)));
			// The same version gives no prompt.
			assertEquals(0, upgradeDialogs());

			mStore.setStoreVersion("1.0.1");
			startMain();
			waitUntil(() -> "1.0.1".equals(Preferences.getLatestVersion(app)));
			// Each start is a new process here, but shown dialogs accumulate across the whole
			// test, so the count is over all starts.
			assertEquals(1, upgradeDialogs());
			assertTrue(textOf(latestDialog().getWindow().getDecorView()).contains(app.getString(R.string.upgrade_message)));

			mStore.setStoreVersion("1.0.2");
			startMain();
			waitUntil(() -> "1.0.2".equals(Preferences.getLatestVersion(app)));
			// A second newer version adds no further prompt.
			assertEquals(1, upgradeDialogs());
		} finally {
			// Restored even on failure, so other tests on the shared server see the original store
			// version.
			mStore.setStoreVersion("1.0.0");
		}
	}

	// ---- rules ----

	@Test
	public void aLevelFourMemberSeesTheGuestFeedAndMayNotWriteCommentChatOrSeeMembers() throws Exception {
		mStore.seedPost(mOther, "손님도 보는 글 " + mTag);
		MainActivity main = start(4);
		Application app = RuntimeEnvironment.getApplication();
		WebView list = (WebView) main.findViewById(R.id.wvFeedList);
		// A level-4 member gets the plain feed URL, with no id or password.
		assertEquals(FEED, shadowOf(list).getLastLoadedUrl());
		String page = fetch(FEED);
		// The guest page invites logging in and still lists posts.
		assertTrue(page.contains("로그인하면") && page.contains("손님도 보는 글 " + mTag));

		String gate = app.getString(R.string.enable_above_pink);
		main.findViewById(R.id.btnCreateFeed).performClick();
		// Creating a post is refused with a dialog carrying the gate message, while the sound menu
		// shows it as a toast.
		assertTrue(textOf(latestDialog().getWindow().getDecorView()).contains(gate));
		clickMenu(main, R.id.abNotiSetting);
		assertEquals(gate, ShadowToast.getTextOfLatestToast());
		while (shadowOf(app).getNextStartedActivity() != null) ;
		for (int tab : new int[] { R.id.btnTabChat, R.id.btnTabMember }) {
			// Dismisses the previous gate dialog first, so the check below sees a newly shown one.
			latestDialog().dismiss();
			main.findViewById(tab).performClick();
			assertTrue(latestDialog().isShowing() && textOf(latestDialog().getWindow().getDecorView()).contains(gate));
		}
		// Neither tab started any screen.
		assertNull(shadowOf(app).getNextStartedActivity());

		int post = mStore.seedPost(mOther, "댓글 못 다는 글");
		// A reply link from the page is refused with the gate toast.
		listBridge(main).replyClick(mOther, String.valueOf(post), FEED + "?p=" + post);
		assertEquals(gate, ShadowToast.getTextOfLatestToast());
		openPost(main, post);
		// The post can still be opened, but its comment box is disabled.
		assertFalse(feedViewFragment(main).getView().findViewById(R.id.etComment).isEnabled());
	}

	@Test
	public void anOperatorMayDeleteAnotherMembersPostButNotEditIt() throws Exception {
		int post = mStore.seedPost(mOther, "운영자가 지울 글 " + mTag);
		MainActivity main = start(1);
		openPost(main, post);
		Menu menu = menu(main);
		// An operator (level 1) sees delete and report on another member's post, but not edit.
		assertTrue(menu.findItem(R.id.abDelete).isVisible() && menu.findItem(R.id.abReport).isVisible());
		assertFalse(menu.findItem(R.id.abEdit).isVisible());
		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.abDelete));
		latestDialog().findViewById(R.string.ok).performClick();
		waitUntil(() -> mStore.findPost(post) == null);
	}

	@Test
	public void aDeletionTheServerTakesAfterThePostWasLeftClosesNoOtherScreen() throws Exception {
		int post = mStore.seedPost(mOther, "떠난 뒤 지워진 글 " + mTag);
		MainActivity main = start(1);
		openPost(main, post);
		FeedViewFragment view = feedViewFragment(main);
		// The delete is confirmed and the post left while the store is held, so the server
		// finishes the deletion only after the post's screen is gone.
		synchronized (mStore) {
			clickMenu(main, R.id.abDelete);
			latestDialog().findViewById(R.string.ok).performClick();
			main.onBackPressed();
			waitUntil(() -> view.getActivity() == null);	// the post's screen has slid away
		}
		waitUntil(() -> mStore.findPost(post) == null);
		// A further 1.5 seconds gives any late reaction to the deletion time to act before the
		// check.
		long end = System.currentTimeMillis() + 1500;
		waitUntil(() -> System.currentTimeMillis() > end);
		assertFalse(main.isFinishing());
	}

	@Test
	public void wordPressRefusesAWrongLoginAndAnotherMembersPost() throws Exception {
		int post = mStore.seedPost(mOther, "남의 글");
		start(3);
		// 다른 회원의 글은 고치거나 지울 수 없다 (앱은 메뉴를 숨기지만 서버도 막는다)
		assertFalse(WordpressUtils.deletePost(String.valueOf(post)));
		assertFalse(WordpressUtils.editPost(String.valueOf(post), "바꾼 글", ""));
		assertEquals("남의 글", mStore.findPost(post).mContents);
		// 올리는 파일이 그림이 아니면 받지 않는다
		File notImage = new File(RuntimeEnvironment.getApplication().getCacheDir(), "note.txt");
		Files.write(notImage.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
		// A file that is not an image is rejected, so the upload gives null.
		assertNull(WordpressUtils.uploadFile(notImage.getPath()));
		// 빈 파일도 다 읽고 나서 받지 않는다
		File empty = new File(RuntimeEnvironment.getApplication().getCacheDir(), "empty.jpg");
		Files.write(empty.toPath(), new byte[0]);
		// Run on its own thread with a 10-second limit, so an upload that never ends fails the
		// test instead of blocking it.
		assertNull(Executors.newSingleThreadExecutor().submit(() -> WordpressUtils.uploadFile(empty.getPath()))
				.get(10, TimeUnit.SECONDS));
		// 전화번호가 틀리면 로그인되지 않는다
		setStatic(WordpressUtils.class, "mUserPassword", "01099999999");
		assertEquals(0, WordpressUtils.newComment(String.valueOf(post), "안녕"));
		assertTrue(mStore.findPost(post).mComments.isEmpty());
	}

	// ---- helpers ----

	/** The phone's address book, with nobody in it (MemberListAdapter reads it). */
	private static String name(String prefix) {
		// Pre-increment, so the first name ends in 1 and the counter names the latest one made.
		return prefix + (++sName);
	}

	/** A member of the level saved on the device; the app starts and logs in. */
	private MainActivity start(int level) throws Exception {
		// The member is saved on the device before the app starts, so the splash screen logs it
		// in.
		mMe = seedSavedAccount(name("나"), newPhone(), "secret1", level);
		return startMain();
	}

	private MainActivity startMain() throws Exception {
		return startController().get();
	}

	private ActivityController<MainActivity> startController() throws Exception {
		// Must come before the splash screen, which reads state such as the badge clock.
		freshProcess();
		Robolectric.buildActivity(SplashScreenActivity.class).setup();
		// The splash screen starts MainActivity; its intent is taken here and that screen is built
		// from it.
		ActivityController<MainActivity> main = nextController(MainActivity.class);
		// Runs after the splash has logged the member in, since it reads the login user.
		loginWordPress();
		return main;
	}

	/** Starts the launcher with the intent another app, a push or KakaoTalk gives it. */
	private MainActivity startWith(Intent intent) throws Exception {
		// Shares reuse this test's member if start already made one.
		if (mMe == null) mMe = seedSavedAccount(name("나"), newPhone(), "secret1", 3);
		freshProcess();
		// Redirects the intent to the splash screen while keeping its action, data and extras.
		intent.setClass(RuntimeEnvironment.getApplication(), SplashScreenActivity.class);
		Robolectric.buildActivity(SplashScreenActivity.class, intent).setup();
		MainActivity main = nextController(MainActivity.class).get();
		loginWordPress();
		return main;
	}

	/**
	 * Each start here is a new app process on a phone, but the JVM keeps the app's static fields: clear the
	 * tab badge check's 2-second clock, which a new process starts at 0.
	 */
	private static void freshProcess() throws Exception {
		// Zero lets the first badge check of a start run at once.
		setStatic(NewTagManager.class, "mLastCheckingTime", 0L);
		// Cleared as well, since a new process would start without it.
		setStatic(EditFeedFragment.class, "mInstance", null);
	}

	/** WordpressUtils reads the login member once per process (when the class loads): as a new process would. */
	private static void loginWordPress() throws Exception {
		// The phone number doubles as the password, matching the id and password in the list page
		// URL.
		setStatic(WordpressUtils.class, "mUserId", UsersManager.getLoginUser().getId());
		setStatic(WordpressUtils.class, "mUserPassword", UsersManager.getLoginUser().getPhoneNumber());
	}

	private static void setStatic(Class<?> type, String field, Object value) throws Exception {
		// getDeclaredField reaches private fields, and setAccessible allows the write; a static
		// field takes null as its target.
		Field f = type.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Like nextScreen, but hands back the controller so the test can close the screen. */
	private static <T extends Activity> ActivityController<T> nextController(Class<T> expected) throws Exception {
		// Builds the expected screen from the intent that startedIntent gives for it, and runs it
		// through setup to create, start and resume it.
		return Robolectric.buildActivity(expected, startedIntent(expected)).setup();
	}

	private static void idle() {
		// Runs every task already posted to the main looper, such as fragment transactions and
		// delayed UI work.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}


	private static WebInterface listBridge(MainActivity main) {
		// The bridge object is registered on the list WebView under the name pages call, hbHybrid.
		return (WebInterface) shadowOf((WebView) main.findViewById(R.id.wvFeedList)).getJavascriptInterface("hbHybrid");
	}

	private static WebInterface viewBridge(MainActivity main) throws Exception {
		return (WebInterface) shadowOf(feedView(main)).getJavascriptInterface("hbHybrid");
	}

	private static FeedViewFragment feedViewFragment(MainActivity main) {
		// Null until the post view's transaction has run.
		return (FeedViewFragment) main.getSupportFragmentManager().findFragmentByTag(FeedViewFragment.TAG);
	}

	/** Waits until the post's view is on top, and gives its WebView. */
	private static WebView feedView(MainActivity main) throws Exception {
		// The post view is added asynchronously, so the wait covers both the fragment and its
		// view.
		waitUntil(() -> feedViewFragment(main) != null && feedViewFragment(main).getView() != null);
		return (WebView) feedViewFragment(main).getView().findViewById(R.id.wvFeedView);
	}

	/** Taps the post in the list, as the list page does. */
	private void openPost(MainActivity main, int post) throws Exception {
		// The author is taken from the store, so the call gets the same three values the list page
		// would pass.
		String author = mStore.findPost(post).mUserId;
		listBridge(main).feedListClick(author, String.valueOf(post), FEED + "?p=" + post);
		feedView(main);
	}

	private Store.Comment lastComment(int post) {
		java.util.List<Store.Comment> comments = mStore.findPost(post).mComments;
		// Gives null for no comments, which the waits on the first comment rely on.
		return comments.isEmpty() ? null : comments.get(comments.size() - 1);
	}

	/** A finger pulls the list down from its top, far enough to refresh. */
	private static void pullDown(View layout) {
		long now = SystemClock.uptimeMillis();
		// Starts a tenth of the way down and ends half the height lower. For a 1000-pixel-high
		// layout that is y 100 and to 600, with a first small move to 140.
		float x = layout.getWidth() / 2f, y = layout.getHeight() / 10f, to = y + layout.getHeight() / 2f;
		layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, x, y + 40, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, x, to, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_UP, x, to, 0));
	}

	private static void assertTabStarts(Activity from, int tab, Class<? extends Activity> expected) {
		Application app = RuntimeEnvironment.getApplication();
		while (shadowOf(app).getNextStartedActivity() != null) ;
		from.findViewById(tab).performClick();
		Intent next = shadowOf(app).getNextStartedActivity();
		// Compares class names, since the intent names its target by component.
		assertEquals(expected.getName(), next.getComponent().getClassName());
	}

	private static int upgradeDialogs() {
		int count = 0;
		// Counts every UpgradeDialog shown so far in the test, including any already dismissed.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof UpgradeDialog) count++;
		}
		return count;
	}

	private static String fetch(String url) throws Exception {
		return new String(fetchBytes(url), StandardCharsets.UTF_8);
	}

	private static byte[] fetchBytes(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// A status of 400 or above reads the error body, so failing pages can still be asserted
		// on.
		try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			return in.readAllBytes();
		}
	}
}
