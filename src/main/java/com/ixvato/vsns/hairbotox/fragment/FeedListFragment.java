/*
 * Shows a remote feed page in a WebView and connects it to the native app. The page calls back
 * through a JavaScript interface named "hbHybrid", whose handlers pass feed and notice clicks to a
 * FeedListListener, open an image viewer, or open profile dialogs. Scrolling the page slides a
 * create-feed bar in and out and shrinks or restores a blank spacer above it. Search mode lives in
 * the action bar: the search and notification items are hidden, an EditText is shown, and searches
 * load the page with an "?s=" query whose term is highlighted once loading finishes. The listener
 * must be set through setFeedListListener before any click arrives, because several paths call it
 * without a null check.
 */
package com.ixvato.vsns.hairbotox.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.internal.nineoldandroids.animation.ObjectAnimator;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ixvato.vsns.hairbotox.R;
import com.ixvato.vsns.hairbotox.activity.ImageViewActivity;
import com.ixvato.vsns.hairbotox.activity.base.FragmentActivityBase;
import com.ixvato.vsns.hairbotox.app.Const;
import com.ixvato.vsns.hairbotox.couchdb.CouchDB;
import com.ixvato.vsns.hairbotox.couchdb.ResultListener;
import com.ixvato.vsns.hairbotox.couchdb.model.User;
import com.ixvato.vsns.hairbotox.data.ImageData;
import com.ixvato.vsns.hairbotox.dialog.BaseDialog;
import com.ixvato.vsns.hairbotox.dialog.MyProfileDialog;
import com.ixvato.vsns.hairbotox.dialog.NotiSoundDialog;
import com.ixvato.vsns.hairbotox.dialog.ProfileDialog;
import com.ixvato.vsns.hairbotox.dialog.ProgressDialog;
import com.ixvato.vsns.hairbotox.fragment.base.FragmentBase;
import com.ixvato.vsns.hairbotox.manager.UsersManager;
import com.ixvato.vsns.hairbotox.util.FragmentUtil;
import com.ixvato.vsns.hairbotox.util.WebInterface;
import com.ixvato.vsns.hairbotox.view.ScrollWebView;

import java.util.ArrayList;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class FeedListFragment extends FragmentBase implements View.OnClickListener, OnRefreshListener {

	public static String TAG = FeedListFragment.class.getSimpleName();

	protected Activity mActivity;

	/**
	 * Receives the create, search-state, feed and notice events; it stays null until
	 * setFeedListListener is called.
	 */
	private FeedListListener mListener;
	private PullToRefreshLayout mLayoutFeedList;

	/**
	 * Outside search mode both items are visible, and inside it both are hidden. The rest of the
	 * class reads mMenuSearch's visibility to tell whether search mode is active.
	 */
	private MenuItem mMenuSearch, mMenuNotiSetting;
	private Button mBtnSearch;
	private EditText mSearch;

	private View mLayoutCreateFeed;
	private ProgressDialog mProgressDialog;

	private ScrollWebView mWebView;
	protected View mView;
	/**
	 * Set true in onCreateView and never cleared in this class, so every page start shows the
	 * progress dialog.
	 */
	private boolean mShowProgress = true;
	/**
	 * Set by restoreActionBar when the current URL is a search result. onPrepareOptionsMenu reads
	 * it once to rebuild the search bar, then resets it.
	 */
	private boolean mToSearchMode = false;
	/**
	 * Keyword of the last search, kept so a restored search bar can be refilled with it.
	 */
	private String mSearchKeyword;

	/**
	 * Pixels scrolled in the current direction. A change of direction resets the other counter,
	 * and both are compared with the create-feed bar height to decide when the bar toggles.
	 */
	private int mDownDistance = 0;
	private int mUpDistance = 0;

	public interface FeedListListener {
		public void onCreateFeed();

		public void onChangedSearchState(boolean isSearch);

		public void onClickFeed(String url, String userId, String postId, boolean openKeypad, boolean pageDown);

		public void onClickNotice(String url);
	}

	public static FeedListFragment newInstance() {
		FeedListFragment fragment = new FeedListFragment();
		return fragment;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_feed_list, null);
		mLayoutCreateFeed = mView.findViewById(R.id.lCreateFeed);
		mLayoutFeedList = (PullToRefreshLayout) mView.findViewById(R.id.layoutFeedList);
		// A pull triggers onRefreshStarted, which reloads the page; onPageFinished then ends the
		// refresh indicator.
		ActionBarPullToRefresh.from(getActivity()).allChildrenArePullable().listener(this).setup(mLayoutFeedList);

		final View blank = mView.findViewById(R.id.lBlank);
		// This one LayoutParams object is changed in place by the scroll listener and reapplied to
		// the spacer on each change.
		final ViewGroup.LayoutParams params = blank.getLayoutParams();

		mWebView = (ScrollWebView) mView.findViewById(R.id.wvFeedList);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setBackgroundColor(getResources().getColor(R.color.default_bg));
		mWebView.setWebViewClient(mWebViewClient);
		mWebView.setWebChromeClient(mWebChromeClient);
		// Page script reaches mAppInterface through the global object "hbHybrid"; the handlers
		// below are its entry points.
		mWebView.addJavascriptInterface(new WebInterface(mAppInterface), "hbHybrid");
		mWebView.setOnScrollListener(new ScrollWebView.OnScrollChangedListener() {

			@Override
			public void onScroll(int t, int oldt) {
				if (getActivity() == null || getActivity().isFinishing()) return;
				// The bar's height serves both as the spacer's full size and as the scroll
				// distance that toggles the bar.
				float height = getResources().getDimension(R.dimen.create_feed_layout_height);
				int blankHeight = blank.getHeight();
				// Scrolling down 30 px with the spacer at 120 shrinks it to 90. Once the spacer
				// reaches 0 it stays there until the page returns to the top.
				if (t > oldt) { // down
					mDownDistance += t - oldt;
					mUpDistance = 0;
					if (blankHeight > 0) {
						params.height = Math.max(blankHeight - (t - oldt), 0);
						blank.setLayoutParams(params);
					}
				} else { // up
					mUpDistance += oldt - t;
					mDownDistance = 0;
					// The spacer grows back to the full bar height only when the page is at offset
					// 0.
					if (t == 0 && blankHeight < height) {
						params.height = (int) height;
						blank.setLayoutParams(params);
					}
				}
				// With a 100 px bar, scrolling up 40 and then 70 px gives mUpDistance 110 > 100,
				// so the hidden bar slides down. Any downward step resets mUpDistance to 0, and
				// reaching t == 0 shows the bar whatever the distance.
				if ((t == 0 || mUpDistance > height) && mLayoutCreateFeed.getVisibility() == View.GONE) {
					ObjectAnimator oa = ObjectAnimator.ofFloat(mLayoutCreateFeed, "translationY", -height, 0f).setDuration(500);
					oa.setInterpolator(new DecelerateInterpolator());
					oa.start();
					// Visibility is switched as soon as the animation starts, so the GONE/VISIBLE
					// checks above keep the next scroll event from starting the same animation
					// again.
					mLayoutCreateFeed.setVisibility(View.VISIBLE);
				} else if (mDownDistance > height && mLayoutCreateFeed.getVisibility() == View.VISIBLE) {
					ObjectAnimator oa = ObjectAnimator.ofFloat(mLayoutCreateFeed, "translationY", 0f, -height).setDuration(500);
					oa.setInterpolator(new DecelerateInterpolator());
					oa.start();
					mLayoutCreateFeed.setVisibility(View.GONE);
				}
			}
		});

		mShowProgress = true;
		// Guests load the public feed root. Other users load a home URL that carries their id and,
		// as the password parameter, their phone number.
		if (UsersManager.getLoginUser().getLevel() == Const.GUEST_USER_LEVEL) {
			mWebView.loadUrl("http://feed.example/wordpress/");
		} else {
			String url = "http://feed.example/wordpress/wp-hb-gohome.php?_id=" + UsersManager.getLoginUser().getId() + "&password="
					+ UsersManager.getLoginUser().getPhoneNumber();
			mWebView.loadUrl(url);
		}

		View btnCreateFeed = mView.findViewById(R.id.btnCreateFeed);
		btnCreateFeed.setOnClickListener(this);

		// Needed for onCreateOptionsMenu to run; it fills mMenuSearch and mMenuNotiSetting, which
		// handleSearchBar and onBackKey dereference.
		setHasOptionsMenu(true);
		initializeActionBar("", R.drawable.btn_actionbar_more_n);
		setTitle(null);

		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActivity = getActivity();
	}

	@Override
	public void onSaveInstanceState(Bundle outsate) {
		outsate.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outsate);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onPause() {
		try {
			// The WebView is paused through reflection before super.onPause. Any exception is
			// printed and the lifecycle goes on.
			Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(mWebView, (Object[]) null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		try {
			Class.forName("android.webkit.WebView").getMethod("onResume", (Class[]) null).invoke(mWebView, (Object[]) null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismisses the dialog so a page still loading when the fragment is destroyed does not
		// leave it showing.
		if (mProgressDialog != null && mProgressDialog.isShowing()) mProgressDialog.dismiss();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnCreateFeed:
			// Levels above USER_LEVEL_3 get a dialog instead of the create-feed callback. The same
			// rule gates notification settings and opening a feed with the keypad.
			if (UsersManager.getLoginUser().getLevel() > Const.USER_LEVEL_3) {
				BaseDialog dialog = new BaseDialog(getActivity(), R.string.enable_above_pink, new int[] { R.string.ok });
				dialog.show();
			} else {
				mListener.onCreateFeed();
			}
			break;
		case R.id.btnSearch:
			searchFeed();
			break;
		}

	}

	public void refreshFeedList() {
		// Reload fetches the current URL again, so a search results page stays a search results
		// page.
		mWebView.reload();
	}

	// for Feed list's pull to refresh
	@Override
	public void onRefreshStarted(View view) {
		mWebView.reload();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.activity_main, menu);
		mMenuSearch = menu.findItem(R.id.abSearch);
		mMenuNotiSetting = menu.findItem(R.id.abNotiSetting);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		if (mToSearchMode) { // restore the search bar when returning in search mode
			mToSearchMode = false;
			handleSearchBar(true);
			mSearch.setText(mSearchKeyword);
			mSearch.setSelection(mSearch.length());
		}
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			String fragmentTag = FragmentUtil.getTopFragmentTag((FragmentActivityBase) getActivity());
			// When FeedViewFragment is on top, home acts as back. Otherwise, if search mode is
			// active (search item hidden), home leaves search and loads the feed root.
			if (fragmentTag != null && fragmentTag.equals(FeedViewFragment.TAG)) {
				getActivity().onBackPressed();
				break;
			}
			if (!mMenuSearch.isVisible()) {
				handleSearchBar(false);
				mWebView.loadUrl("http://feed.example/wordpress/");
			}
			break;
		case R.id.abSearch:
			if (mMenuSearch.isVisible()) {
				handleSearchBar(true);
			}
			break;
		case R.id.abNotiSetting:
			if (UsersManager.getLoginUser().getLevel() > Const.USER_LEVEL_3) {
				Toast.makeText(mActivity, R.string.enable_above_pink, Toast.LENGTH_LONG).show();
				break;
			}
			NotiSoundDialog notiSoundDialog = new NotiSoundDialog(getActivity());
			notiSoundDialog.setOnDialogClickListener(new BaseDialog.OnDialogClickListener() {

				@Override
				public void onClickButton(int which, Object... args) {
					if (which == R.id.tvOk) {
						// NotiSoundDialog passes the chosen sound type as its first argument. The
						// local user's sound type changes only when the server reply starts with
						// "Success", so local state follows the server.
						final int soundType = (Integer) args[0];
						CouchDB.updateSoundSettingsAsync(soundType, //
								new ResultListener<String>() {

									@Override
									public void onResultsSucceded(String result) {
										if (result != null && result.startsWith("Success")) {
											UsersManager.getLoginUser().setSoundType(soundType);
										} else {
											Toast.makeText(getActivity(), R.string.fail_to_update_sound_settings, Toast.LENGTH_LONG).show();
										}
									}

									@Override
									public void onResultsFail() {
										Toast.makeText(getActivity(), R.string.fail_to_update_sound_settings, Toast.LENGTH_LONG).show();
									}
								}, getActivity(), false);
					}
				}
			});
			notiSoundDialog.show();
			break;
		}
		// super is called for every item, including those handled above, and its result is
		// returned.
		return super.onOptionsItemSelected(item);
	}

	private WebViewClient mWebViewClient = new WebViewClient() {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Relies on mActivity, which is assigned in onActivityCreated. A single dialog
			// instance is created lazily and reused across page loads.
			if (mShowProgress && !mActivity.isFinishing()) {
				if (mProgressDialog == null) mProgressDialog = new ProgressDialog(mActivity);
				mProgressDialog.show();
			}
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			super.onPageFinished(view, url);
			// Ends the pull-to-refresh spinner that onRefreshStarted began.
			if (mLayoutFeedList.isRefreshing()) mLayoutFeedList.setRefreshComplete();
			// highlight the search keyword on the loaded page while in search mode
			if (mSearch != null && mMenuSearch != null && mSearch.getText().toString() != null && !mMenuSearch.isVisible()
					&& mSearch.getText().toString().trim().length() > 0) {
				// Below Jelly Bean findAll is used, and from Jelly Bean on findAllAsync; both
				// highlight matches of the trimmed search text.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					mWebView.findAll(mSearch.getText().toString().trim());
				} else {
					mWebView.findAllAsync(mSearch.getText().toString().trim());
				}
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean result = false;
			// YouTube URLs are handed to an ACTION_VIEW intent, and returning true stops the
			// WebView from loading them itself. Other URLs get the default handling.
			if (url.startsWith("http://www.youtube.com/") || url.startsWith("http://m.youtube.com/")) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				getActivity().startActivity(i);
				result = true;
			} else {
				result = super.shouldOverrideUrlLoading(view, url);
			}
			return result;
		}
	};

	private WebChromeClient mWebChromeClient = new WebChromeClient() {};

	private WebInterface.AppInterface mAppInterface = new WebInterface.AppInterface() {

		@Override
		public void onClickComment(String userName) {
		}

		@Override
		public void onClickFeed(String url, String userId, String postId, boolean openKeypad, boolean pageDown) {
			if (openKeypad && UsersManager.getLoginUser().getLevel() > Const.USER_LEVEL_3) {
				Toast.makeText(getActivity(), R.string.enable_above_pink, Toast.LENGTH_LONG).show();
			} else {
				mListener.onClickFeed(url, userId, postId, openKeypad, pageDown);
			}
		}

		@Override
		public void onClickFeedImage(String images, String userName, String profileId, int index) {
			// images is a "|"-separated list. For example "a.jpg|b.jpg" with index 1 builds two
			// ImageData entries and opens the viewer on the second. Null or empty input returns
			// before anything is built.
			if (images == null || images.length() == 0) return;

			String[] imageUrls = images.split("\\|");
			ArrayList<ImageData> imageList = new ArrayList<ImageData>();
			for (int i = 0; i < imageUrls.length; i++) {
				// -1 and null fill the ImageData fields that the page does not supply.
				imageList.add(new ImageData(-1, imageUrls[i], null, userName, profileId));
			}
			if (getActivity() != null) {
				Bundle bundle = new Bundle();
				bundle.putParcelableArrayList("image_list", imageList);
				bundle.putInt("viewer_type", Const.VIEWER_BY_URL);
				bundle.putInt("position", index);
				Intent intent = new Intent(getActivity(), ImageViewActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}

		@Override
		public void onClickLikeInfoList(String postId) {
		}

		@Override
		public void onDeleteComment(String commentId) {
		}

		@Override
		public void onClickUserThumb(final String id) {
			CouchDB.getUserInfoByIdAsync(id, new ResultListener<User>() {

				@Override
				public void onResultsSucceded(final User user) {
					// Nothing is shown without an activity or a user result. Matching ids open
					// MyProfileDialog with the login user object; otherwise ProfileDialog opens
					// with the fetched user.
					if (mActivity != null && user != null) {
						final User loginUser = UsersManager.getLoginUser();
						if (loginUser.getId().equals(user.getId())) {
							MyProfileDialog myProfileDialog = new MyProfileDialog(mActivity, loginUser);
							myProfileDialog.show();
						} else {
							ProfileDialog dialog = new ProfileDialog(mActivity, user);
							dialog.show();
						}
					}
				}

				@Override
				public void onResultsFail() {}

			}, mActivity, false);
		}

		@Override
		public void onClickPromotion(String postId) {

		}

		@Override
		public void onClickNotice(String url) {
			if (mListener != null) mListener.onClickNotice(url);
		}
	};

	public void loadJavaScript(String cmd) {
		// cmd is placed as is inside a double-quoted JavaScript string, so it must not contain a
		// double quote or backslash.
		mWebView.loadUrl("javascript:hb_refreshFeedInfo(\"" + cmd + "\")");
	}

	public void setFeedListListener(FeedListListener listener) {
		this.mListener = listener;
	}

	private void searchFeed() {
		mSearchKeyword = mSearch.getText().toString();
		// The keyword is URL-encoded, so "hair dye" is sent as "hair%20dye".
		mWebView.loadUrl("http://feed.example/wordpress/?s=" + Uri.encode(mSearchKeyword));
	}

	public void restoreActionBar() {
		// The URL prefix is the only test for search mode here. Setting mToSearchMode and
		// invalidating the menu makes onPrepareOptionsMenu rebuild the search bar.
		if (mWebView != null && mWebView.getUrl() != null && mWebView.getUrl().startsWith("http://feed.example/wordpress/?s=")) { // 검색모드
			mToSearchMode = true;
			getActivity().supportInvalidateOptionsMenu();
		} else {
			initializeActionBar("", R.drawable.btn_actionbar_more_n);
			setTitle("");
		}
	}

	/**
	 * With true, it hides both menu items, shows a back arrow and the search custom view, wires
	 * the EditText and button, and forces the keyboard open. With false, it hides the keyboard and
	 * restores the default bar. It reads the custom view in that case, so search mode must have
	 * been entered first. The listener is told in both cases.
	 */
	private void handleSearchBar(boolean isSearch) {
		mMenuSearch.setVisible(!isSearch);
		mMenuNotiSetting.setVisible(!isSearch);
		ActionBar ab = getSherlockActivity().getSupportActionBar();
		if (isSearch) {
			initializeActionBar("", R.drawable.btn_ab_back_magenta_selector);
			ab.setCustomView(R.layout.view_actionbar_feed_search);
			mSearch = (EditText) ab.getCustomView().findViewById(R.id.etSearch);
			mSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean result = false;
					// Masking with IME_MASK_ACTION compares only the action bits, so a Done action
					// hides the keyboard and runs the search.
					if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE) {
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(mSearch.getWindowToken(), 0);
						searchFeed();
						result = true;
					}
					return result;
				}

			});
			mBtnSearch = (Button) ab.getCustomView().findViewById(R.id.btnSearch);
			mBtnSearch.setOnClickListener(this);
			mSearch.requestFocus();
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(mSearch, InputMethodManager.SHOW_FORCED);
		} else {
			mSearch = (EditText) ab.getCustomView().findViewById(R.id.etSearch);
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mSearch.getWindowToken(), 0);

			initializeActionBar("", R.drawable.btn_actionbar_more_n);
			setTitle(null);
		}
		// Called without a null check, so the listener must already be set.
		mListener.onChangedSearchState(isSearch);
	}

	public void onBackKey() {
		// In search mode, back leaves search, reloads the root and redraws the menu. With both
		// items visible, it finishes the activity. Otherwise it uses normal back handling. Nothing
		// happens before the menu exists.
		if (mMenuSearch != null) {
			if (!mMenuSearch.isVisible()) { // leave search mode
				handleSearchBar(false);
				mWebView.loadUrl("http://feed.example/wordpress/");
				getActivity().supportInvalidateOptionsMenu();
			} else if (mMenuSearch.isVisible() && mMenuNotiSetting.isVisible()) {
				getActivity().finish();
			} else {
				getActivity().onBackPressed();
			}
		}
	}
}
