/*
 * Shows a promotion web page in a WebView and offers a share action for it. The page is opened at
 * the move URL if one was given, otherwise at the start URL, with JavaScript enabled and a bridge
 * object named hbHybrid through which the page reports the promotion id it shows. Each finished
 * page load rebuilds the options menu, and the share item is visible only while the current URL is
 * a promotion page. Tapping share fetches sharing data for the recorded id and opens a share
 * dialog. The home button and onBackPressed step back through WebView history toward the start URL
 * before letting the fragment be popped.
 */
package com.ixvato.vsns.hairbotox.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zallador.spika.utils.Utils;
import com.ixvato.util.MLog;
import com.ixvato.vsns.hairbotox.R;
import com.ixvato.vsns.hairbotox.activity.base.FragmentActivityBase;
import com.ixvato.vsns.hairbotox.couchdb.CouchDB;
import com.ixvato.vsns.hairbotox.couchdb.ResultListener;
import com.ixvato.vsns.hairbotox.data.ShareData;
import com.ixvato.vsns.hairbotox.dialog.ShareDialog;
import com.ixvato.vsns.hairbotox.fragment.base.FragmentBase;
import com.ixvato.vsns.hairbotox.manager.FileManager;
import com.ixvato.vsns.hairbotox.util.FragmentUtil;
import com.ixvato.vsns.hairbotox.util.VsnsUtils;
import com.ixvato.vsns.hairbotox.util.WebInterface;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.net.URLDecoder;
import java.util.HashMap;

public class PromotionFragment extends FragmentBase implements View.OnClickListener {

	public static String TAG = PromotionFragment.class.getSimpleName();
	
	protected View mView;
	protected Activity mActivity;
	
	private WebView mWebView;
	private String mStartUrl;
	/**
	 * Optional deep-link URL; when set it is loaded instead of mStartUrl, but the back logic still
	 * treats mStartUrl as home.
	 */
	private String mMoveUrl;
	private MenuItem mMenuShare;
	
	/**
	 * Promotion id reported by the page through the bridge; it stays null until the page calls
	 * onClickPromotion, and it is what the share request sends.
	 */
	private String mPostId;
	
	/**
	 * Only onPageFinished adds behaviour; the other overrides just defer to the default client.
	 */
	private WebViewClient mWebViewClient = new WebViewClient() {

		@Override
		public void onPageStarted(WebView view,
		final String url, final Bitmap favicon) {
		    super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, final String url) {
		    super.onPageFinished(view, url);
		    
		    // Rebuilding the menu triggers onPrepareOptionsMenu, which is how the share item
		    // follows page navigation; the check avoids touching a detached or closing activity.
		    if(getActivity() != null && !getActivity().isFinishing())
		    	getActivity().supportInvalidateOptionsMenu();
		}

		@Override
		public void onReceivedError(final WebView view,
		    final int errorCode, final String description,
		    final String failingUrl) {
		    super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    return super.shouldOverrideUrlLoading(view, url);
		}
		};
		
	private WebChromeClient mWebChromeClient= new WebChromeClient() {
		@Override
		public void onReceivedIcon(WebView view, Bitmap icon) {

			super.onReceivedIcon(view, icon); 
		}		
	};
	
	/**
	 * Bridge callbacks from the page's JavaScript; only onClickPromotion is acted on, and the rest
	 * are ignored here.
	 */
	private WebInterface.AppInterface mAppInterface = new WebInterface.AppInterface(){

		@Override
		public void onClickFeed(String url, String userId, String postId,
				boolean openKeypad, boolean pageDown) {
			
		}

		@Override
		public void onClickFeedImage(String imageUrls, String userName,
				String profileId, int position) {
			
		}

		@Override
		public void onClickUserThumb(String userId) {
			
		}

		@Override
		public void onClickComment(String userName) {
			
		}

		@Override
		public void onDeleteComment(String commentId) {
			
		}

		@Override
		public void onClickLikeInfoList(String postId) {
			
		}

		@Override
		public void onClickNotice(String url) {
			
		}
		@Override
		public void onClickPromotion(String promotionId) {
			mPostId = promotionId;
		}
		
	};
	
	public static PromotionFragment newInstance() {
		PromotionFragment f = new PromotionFragment();
		return f;
	}

	/**
	 * Argument keys must match those read back in onCreateView; either URL may be null.
	 */
	public static PromotionFragment newInstance(String startUrl, String moveUrl) {
		PromotionFragment f = new PromotionFragment();
		
		Bundle args = new Bundle();
		args.putString("start_url", startUrl);
		args.putString("move_url", moveUrl);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_web, null);
		if(getArguments() != null) {
			mStartUrl = getArguments().getString("start_url");
			mMoveUrl = getArguments().getString("move_url");
		}
		
		mWebView = (WebView)mView.findViewById(R.id.webView);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(mWebViewClient);
		mWebView.setWebChromeClient(mWebChromeClient);
		// The bridge must be registered before loadUrl so the first page can already call
		// hbHybrid.
		mWebView.addJavascriptInterface(new WebInterface(mAppInterface), "hbHybrid");
		
		// If both URLs are null, loadUrl receives null.
		if(mMoveUrl != null)
			mWebView.loadUrl(mMoveUrl);
		else
			mWebView.loadUrl(mStartUrl);
		
		setHasOptionsMenu(true);
		
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mActivity = getActivity();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Adds a fixed entry before the superclass saves state, so the outgoing bundle always
		// holds at least one entry.
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY",
				"WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}
	@Override
	public void onDetach() {
		super.onDetach();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_promotion, menu);
		mMenuShare = menu.findItem(R.id.abShare);
		
		// Hidden at first; onPrepareOptionsMenu decides visibility once a URL is known.
		mMenuShare.setVisible(false);
		
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Relies on mMenuShare having been set by onCreateOptionsMenu, which the framework calls
		// first.
		String url = mWebView.getUrl();
		
		MLog.d("onPrepareOptionsMenu : "+url);
		// The share item shows only when the current URL begins with the promotion-page prefix; a
		// null URL (nothing loaded yet) keeps it hidden.
		mMenuShare.setVisible( (url != null && url.startsWith("http://www.shop.example/wordpress/?hbpromotion=")) );
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Away from the start page, go back in history or, with no history, reload the start
			// page; on the start page or with no start URL, pop this fragment.
			if(mStartUrl != null && !mStartUrl.equals(mWebView.getUrl())){
				if(mWebView.canGoBack()){
					mWebView.goBack();
					return true;
				}else{
					mWebView.loadUrl(mStartUrl);
					return true;
				}
			}else{
				FragmentUtil.popFragment((FragmentActivityBase)getActivity());
			}
			break;
			
		case R.id.abShare :
			
			// The result arrives in GetSharingDataListener, which builds the share dialog.
			CouchDB.getSharingDataAsync(mPostId, "pro", new GetSharingDataListener(), getActivity(), true);
			
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Returns true when it consumed the back press by navigating inside the WebView, false when
	 * the caller should handle it.
	 */
	public boolean onBackPressed(){
		
		if(mStartUrl != null && !mStartUrl.equals(mWebView.getUrl())){
			if(mWebView.canGoBack()){
				mWebView.goBack();
			}else{
				mWebView.loadUrl(mStartUrl);
			}
			return true;
		}
		return false;
	}
	
	
	
	
	public void loadUrl(String url){
		mWebView.loadUrl(url);
	}
	
	public void reLoad(){
		mWebView.reload();
	}
	/**
	 * Returns whether there was history to go back through.
	 */
	public boolean goBack(){
		if(mWebView.canGoBack()){
			mWebView.goBack();
			return true;
		}else{
			return false;
		}
	}
	
	public String getCurrentUrl(){
		return mWebView.getUrl();
	}
	
	private class GetSharingDataListener implements ResultListener<HashMap<String,String>>{
		
		@Override
		public void onResultsSucceded(final HashMap<String, String> result) {
			
			// The callback may arrive after the fragment left its activity, so it bails out then,
			// and also on a null result.
			if(getActivity() == null || result == null)
				return;
			
			final String text = result.get("text");
			final String image = result.get("image");
			
			// With an image, the dialog is shown only after the image is downloaded and saved
			// locally; without one, it opens at once with no image.
			if (image != null && image.length() >0) {
				
				ImageLoader.getInstance().loadImage(image, new ImageLoadingListener() {
					
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						
					}
					
					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						
					}
					
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						
						if(getActivity() == null)
							return;
						
						// Writes the downloaded bitmap as a PNG into the app cache directory under
						// a freshly generated file name, and that path is handed to the dialog.
						String newImagePath = FileManager._cacheDir.getAbsolutePath() + File.separatorChar + VsnsUtils.getNewImageFileName();
						
						Utils.saveBitmapToPngFile(loadedImage, newImagePath);
						// Decoding first turns percent-escapes back into characters, so an encoded
						// marker still matches the split below.
						String url = URLDecoder.decode(getCurrentUrl());
						// The share id is the text after the marker: for a URL ending in
						// ?hbpromotion=42, query[1] is "42"; without the marker no dialog is
						// shown.
						String query[] = url.split("\\?hbpromotion\\=");
						if(query != null && query.length >= 2){
							ShareDialog shareDialog = new ShareDialog(getActivity(), text, newImagePath, imageUri, null, new ShareData(query[1]));
							shareDialog.show();
						}
					}
					
					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						
					}
				});				
			}else{
				// With no image, the id comes from mPostId rather than from the URL.
				ShareDialog shareDialog = new ShareDialog(getActivity(), text, null, null, null, new ShareData(mPostId));
				shareDialog.show();
			}
		}
		
		@Override
		public void onResultsFail() {
		}
	}
}
