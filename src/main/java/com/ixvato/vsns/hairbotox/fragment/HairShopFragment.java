/*
 * Shows a web-based hair shop list in a WebView and lets the action bar switch between browsing
 * and a live search field. onCreateView reads the start URL from the arguments, enables
 * JavaScript, attaches the web clients and a JavaScript bridge, and loads the start page. It also
 * asks CouchDB asynchronously for a shop count, which is added to the title when it is positive.
 * The visibility of the search menu item serves as the mode flag: when it is hidden, search mode
 * is on. The home button and onBackPressed both use that flag to leave search, reload the start
 * URL and hide the register item again for users above USER_LEVEL_3.
 */
package com.ixvato.vsns.hairbotox.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ixvato.vsns.hairbotox.R;
import com.ixvato.vsns.hairbotox.activity.base.FragmentActivityBase;
import com.ixvato.vsns.hairbotox.app.Const;
import com.ixvato.vsns.hairbotox.couchdb.CouchDB;
import com.ixvato.vsns.hairbotox.couchdb.ResultListener;
import com.ixvato.vsns.hairbotox.dialog.BaseDialog;
import com.ixvato.vsns.hairbotox.fragment.base.FragmentBase;
import com.ixvato.vsns.hairbotox.manager.UsersManager;
import com.ixvato.vsns.hairbotox.util.FragmentUtil;
import com.ixvato.vsns.hairbotox.util.WebInterface;

public class HairShopFragment extends FragmentBase implements View.OnClickListener {
	
	public static String TAG = HairShopFragment.class.getSimpleName();
	
	protected Activity mActivity;
	protected View mView;
	private HairShopListener mListener;

	private WebView mWebView;
	/**
	 * Start page read from the "start_url" argument. It stays null when the no-argument
	 * newInstance was used. Every exit from search mode reloads this page.
	 */
	private String mStartUrl;
	
	/**
	 * Both items are assigned only in onCreateOptionsMenu, so handleSearchBar,
	 * onOptionsItemSelected and onBackPressed rely on the menu having been created first.
	 */
	private MenuItem menuRegister;
	private MenuItem menuSearch;
	
	public static HairShopFragment newInstance(){
		HairShopFragment fragment = new HairShopFragment();
		return fragment;
	}
	
	/**
	 * Stores the URL under "start_url", the key onCreateView reads back to choose the first page.
	 */
	public static HairShopFragment newInstance(String url){
		HairShopFragment fragment = new HairShopFragment();
		Bundle args = new Bundle();
		args.putString("start_url", url);
		fragment.setArguments(args);
		return fragment;
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_hairshop, null);
		if (getArguments() != null) mStartUrl = getArguments().getString("start_url");
		mWebView = (WebView)mView.findViewById(R.id.webView);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(mWebViewClient);
		mWebView.setWebChromeClient(mWebChromeClient);
		// Exposes a WebInterface to page scripts under the name hbHybrid; every callback in
		// mAppInterface has an empty body.
		mWebView.addJavascriptInterface(new WebInterface(mAppInterface), "hbHybrid");
		mWebView.loadUrl(mStartUrl);
		setHasOptionsMenu(true);
		
		// The count arrives in mGetShopCountListener, which changes the title only for a positive
		// count while the fragment is still attached.
		CouchDB.getShopCountAsync(2, mGetShopCountListener, getActivity(), false);
		
		return mView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActivity = getActivity();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE"); 
	    super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onDetach() {
	    super.onDetach();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
			default:
				break;
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, com.actionbarsherlock.view.MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_hairshop, menu);
		menuRegister = menu.findItem(R.id.abRegisterHairShop);
		menuSearch = menu.findItem(R.id.abSearch);
		// Users whose level is greater than USER_LEVEL_3 don't see the register item. The same
		// check is repeated wherever search mode ends, because handleSearchBar(false) makes the
		// item visible again.
		if(UsersManager.getLoginUser().getLevel() > Const.USER_LEVEL_3)
			menuRegister.setVisible(false);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// A hidden search item means search mode is on, so home first leaves search and
				// only pops the fragment when the screen is already in browse mode.
				if(!menuSearch.isVisible()){
					handleSearchBar(false);
					mWebView.loadUrl(mStartUrl);
					if(UsersManager.getLoginUser().getLevel() > Const.USER_LEVEL_3)
						menuRegister.setVisible(false);
				}
					
				else
					FragmentUtil.popFragment((FragmentActivityBase)getActivity());				
				break;
			case R.id.abSearch:
				handleSearchBar(true);
				break;
			case R.id.abRegisterHairShop:
				// The level is checked again here even though the item may be hidden: users above
				// the level get a dialog, and others are passed to mListener, which must have been
				// set through setHairShopListener.
				if(UsersManager.getLoginUser().getLevel() > Const.USER_LEVEL_3){
					BaseDialog dialog = new BaseDialog(getActivity(), R.string.enable_above_blue, new int[]{R.string.ok});
					dialog.show();
				}
				else
					mListener.onClickRegisterHairShop();
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * With true, hides both menu items, installs the search layout, attaches mTextWatcher and
	 * forces the keyboard up. With false, hides the keyboard using the field in the current custom
	 * view, so the search layout must still be installed, then restores the plain title. That
	 * plain title drops any shop count shown earlier.
	 */
	private void handleSearchBar(boolean isSearch) {
		menuSearch.setVisible(!isSearch);
		menuRegister.setVisible(!isSearch);
		
		ActionBar ab = getSherlockActivity().getSupportActionBar();
		
		if(isSearch){
			ab.setCustomView(R.layout.view_actionbar_feed_search);
			EditText etSearch = (EditText)ab.getCustomView().findViewById(R.id.etSearch);
			etSearch.addTextChangedListener(mTextWatcher);
			etSearch.requestFocus();
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(etSearch, InputMethodManager.SHOW_FORCED);
		}else{
			EditText etSearch = (EditText)ab.getCustomView().findViewById(R.id.etSearch);
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
			ab.setCustomView(R.layout.view_custom_title);
			setTitle(getActivity().getString(R.string.hairshop));
		}
	}

	/**
	 * Returns true when it handles the back press. In search mode it leaves search and reloads the
	 * start page; otherwise it reloads the start page only if a different URL is showing. It
	 * returns false when no page is loaded or the start URL is already showing. Example: after
	 * opening a shop page, the first back press returns to the start URL and the second returns
	 * false.
	 */
	public boolean onBackPressed() {
		if(!menuSearch.isVisible()){
			handleSearchBar(false);
			mWebView.loadUrl(mStartUrl);
			if(UsersManager.getLoginUser().getLevel() > Const.USER_LEVEL_3)
				menuRegister.setVisible(false);
			return true;
		}else{
			if(mWebView.getUrl() == null)
				return false;
			else if(!mWebView.getUrl().equals(mStartUrl)){
				mWebView.loadUrl(mStartUrl);
				return true;
			}else
				return false;
		}
	}
	
	public void loadUrl(String url) {
		mWebView.loadUrl(url);
	}
	
	/**
	 * Steps back through WebView history. It returns false when there is no earlier entry, so the
	 * caller can fall back to its own handling.
	 */
	public boolean goBack() {
		if(mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		} else
			return false;
	}
	
	public String getCurrentUrl() {
		return mWebView.getUrl();
	}
	
	public void refresh() {
		mWebView.reload();
	}
	
	/** 
	 * WebView
	 */
	private WebInterface.AppInterface mAppInterface = new WebInterface.AppInterface() {
		@Override
		public void onClickUserThumb(String userId) {
		}
		@Override
		public void onClickPromotion(String postId) {
		}
		@Override
		public void onClickNotice(String url) {
		}
		@Override
		public void onClickLikeInfoList(String postId) {
		}
		@Override
		public void onClickFeedImage(String imageUrls, String userName, String profileId, int position) {
		}
		@Override
		public void onClickFeed(String url, String userId, String postId, boolean openKeypad, boolean pageDown) {
		}
		@Override
		public void onDeleteComment(String commentId) {
		}
		@Override
		public void onClickComment(String userName) {
		}
	};
	
	private TextWatcher mTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Every text change, deletions included, reloads the search page with the whole field
			// URI-encoded as find_item, so typing five letters triggers five loads.
			mWebView.loadUrl("http://www.shopapp.example/wordpress/?page_id=17&find_item=" + Uri.encode(s.toString()));
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	
	/**
	 * Each override only calls the default implementation, so links open inside this WebView.
	 */
	private WebViewClient mWebViewClient = new WebViewClient() {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return super.shouldOverrideUrlLoading(view, url);
		}
	};
	
	private WebChromeClient mWebChromeClient = new WebChromeClient() {
		@Override
		public void onReceivedIcon(WebView view, Bitmap icon) {
			super.onReceivedIcon(view, icon);
		}
	};
	
	public void setHairShopListener(HairShopListener listener){
		
		mListener = listener;
	}
	
	/**
	 * Implemented by the host to open the registration screen; it is called only for users at or
	 * below USER_LEVEL_3.
	 */
	public interface HairShopListener{
		
		void  onClickRegisterHairShop();
	}
	
	private ResultListener<Integer> mGetShopCountListener = new ResultListener<Integer>() {
		
		@Override
		public void onResultsSucceded(Integer result) {
			Activity activity = getActivity();
			// Example: a result of 12 makes the title the hairshop string followed by "(12)". A
			// null result, zero, or a detached fragment leaves the title unchanged, and
			// onResultsFail does nothing.
			if (result != null && result > 0 && activity != null) {
				setTitle(new StringBuilder(activity.getString(R.string.hairshop)).append("(").append(result).append(")").toString());
			}
		}
		
		@Override
		public void onResultsFail() {
		}
	};
}
