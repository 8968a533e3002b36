/*
 * Shows one feed post in a WebView with a comment box and an emoticon picker underneath. The page
 * calls back into the fragment through the "hbHybrid" JavaScript bridge (mAppInterface) to open
 * profiles, open images, mention a user or delete a comment. Comments are posted, and posts or
 * comments deleted, through WordpressUtils in AsyncTasks, and each success reloads the WebView.
 * The loaded page's URL and its post and author ids come from the fragment arguments and are
 * shared by the menu, share, report and draft code. An unsent comment is saved to the local
 * database under "comment" plus the post id when the view is destroyed, and is restored the next
 * time the view is created.
 */
package com.ixvato.vsns.hairbotox.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zallador.spika.utils.Utils;
import com.ixvato.vsns.hairbotox.R;
import com.ixvato.vsns.hairbotox.activity.EditFeedActivity;
import com.ixvato.vsns.hairbotox.activity.ImageViewActivity;
import com.ixvato.vsns.hairbotox.activity.MainActivity;
import com.ixvato.vsns.hairbotox.adapter.EmoticonPagerAdapter;
import com.ixvato.vsns.hairbotox.adapter.PagesAdapter;
import com.ixvato.vsns.hairbotox.app.Const;
import com.ixvato.vsns.hairbotox.app.Preferences;
import com.ixvato.vsns.hairbotox.couchdb.CouchDB;
import com.ixvato.vsns.hairbotox.couchdb.ResultListener;
import com.ixvato.vsns.hairbotox.couchdb.model.User;
import com.ixvato.vsns.hairbotox.data.EmoticonData;
import com.ixvato.vsns.hairbotox.data.ImageData;
import com.ixvato.vsns.hairbotox.data.ShareData;
import com.ixvato.vsns.hairbotox.database.DatabaseManager;
import com.ixvato.vsns.hairbotox.database.TypedTextData;
import com.ixvato.vsns.hairbotox.dialog.BaseDialog;
import com.ixvato.vsns.hairbotox.dialog.MyProfileDialog;
import com.ixvato.vsns.hairbotox.dialog.ProfileDialog;
import com.ixvato.vsns.hairbotox.dialog.ProgressDialog;
import com.ixvato.vsns.hairbotox.dialog.ReportDialog;
import com.ixvato.vsns.hairbotox.dialog.ShareDialog;
import com.ixvato.vsns.hairbotox.fragment.base.FragmentBase;
import com.ixvato.vsns.hairbotox.manager.FileManager;
import com.ixvato.vsns.hairbotox.manager.UsersManager;
import com.ixvato.vsns.hairbotox.util.FragmentUtil;
import com.ixvato.vsns.hairbotox.util.VsnsUtils;
import com.ixvato.vsns.hairbotox.util.WebInterface;
import com.ixvato.vsns.hairbotox.util.WordpressUtils;
import com.ixvato.vsns.hairbotox.view.ExtendedViewPager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class FeedViewFragment extends FragmentBase implements View.OnClickListener, OnRefreshListener
{
	/**
	 * Optional receiver for like-list taps from the page; those taps are dropped until
	 * setFeedViewListener is called.
	 */
	private FeedViewListener mListener;
	
    public static String TAG = "FeedViewFragment";
    
    /**
     * Read from the fragment arguments in onCreateView; mPostId is used for comments, share,
     * report, edit, delete and the draft key.
     */
    private String mUrl;
    private String mPostAuthorId;
    private String mPostId;
    private ProgressDialog mProgressDialog;
    
	private PagesAdapter mPagesAdapter;
	
	private EmoticonPagerAdapter mEmoticonPagerAdapter;
	
    private LinearLayout mEmoticonLayout;
	
    /**
     * Emoticon picked for the next comment, or null; its image URL is appended to the comment text
     * when Send is pressed.
     */
    private EmoticonData mEmoticon = null;
    
	// emoticon
    private RelativeLayout mRlEmoticon;
    private ExtendedViewPager mVpEmoticons;
    private GridView mGvPages;
    private ImageView mIvEmoticon;
    
    /**
     * True from view creation until the first onPause; while it is false the progress dialog is
     * not shown on send, and onResume reloads the page.
     */
    private boolean mShowProgress = true;
    /**
     * When true, the next finished page load jumps to the bottom of the page and clears the flag,
     * so later reloads keep their scroll position.
     */
    private boolean mPageDown = false;

	// Edit text
    private EditText mEditComment;
    
    // Buttons
    private Button mBtnSend;
    
	private WebView mWebView;
	
	private ImageButton mBtnEmoticon;
	private ImageButton mIbEmoticon;
	
    /**
     * Set in onActivityCreated; the WebView callbacks check it so they do nothing with the dialog
     * once the activity is gone or finishing.
     */
    protected Activity mActivity;
    protected View mView;
    
	private WebViewClient mWebViewClient = new WebViewClient()
	{
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// If the activity is gone, any open progress dialog is dismissed and the default
			// handling is skipped.
			if(mActivity == null || mActivity.isFinishing()) {
				if(mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			} else {
				super.onPageStarted(view, url, favicon);
			}
		}
		
		@Override
		public void onPageFinished(WebView view, String url)
		{
			if(mActivity == null || mActivity.isFinishing()) {
			} else {
				// pageDown(true) jumps straight to the bottom, where a newly posted comment shows
				// up.
				if (mPageDown) {
					view.pageDown(true);
					mPageDown = false;
				}
				mProgressDialog.dismiss();
				super.onPageFinished(view, url);
			}
		}
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			if(mActivity == null || mActivity.isFinishing()) {
				
			} else {
				if(mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		}
		
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean result = false;
			// Links under the feed's own post prefix go to the default handling, which returns
			// false so the WebView loads them in place; any other link opens in an external app,
			// and returning true stops the WebView from loading it.
			if(url.startsWith("http://blog.example/wordpress/?p=")) {
				result = super.shouldOverrideUrlLoading(view, url);
			} else {
				// links outside the feed open in an external app
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				getActivity().startActivity(intent);
				result = true;
			}
			return result;
		}
	};
	
	private WebChromeClient mWebChromeClient = new WebChromeClient()
	{

	};
	
	private WebInterface.AppInterface mAppInterface = new WebInterface.AppInterface()
	{
		
		@Override
		public void onClickUserThumb(String userId)
		{
			// Fetches the tapped user asynchronously; a null result is ignored.
			CouchDB.getUserInfoByIdAsync(userId, new ResultListener<User>()
			{

				@Override
				public void onResultsSucceded(User result)
				{
					if(result == null) {
						return;
					}
					
					User user = UsersManager.getLoginUser();
					if(mActivity == null || mActivity.isFinishing()) {
						mActivity = getActivity();
					}
					
					// Tapping your own thumbnail opens the editable profile built from the login
					// user, and anyone else's opens the read-only profile built from the fetched
					// user.
					if(user.getId().equals(result.getId())) {
						MyProfileDialog myProfileDialog = new MyProfileDialog(mActivity, user);
						myProfileDialog.show();
					} else {
						ProfileDialog dialog = new ProfileDialog(mActivity, result);
						dialog.show();
					}
				}

				@Override
				public void onResultsFail()
				{
					
				}
			}, mActivity, false);
		}
		
		@Override
		public void onClickFeedImage(String imageUrls, String userName, String profileId, int position)
		{
			if(imageUrls == null || imageUrls.length() == 0) {
				return;
			}
			
			// The page sends image URLs joined by '|', which must be escaped because split takes a
			// regex; for example "a.jpg|b.jpg" gives two entries, and position selects which one
			// the viewer opens first.
			String[] images = imageUrls.split("\\|");
			ArrayList<ImageData> imageList = new ArrayList<ImageData>();
			for(int i = 0; i < images.length; ++i) {
				imageList.add(new ImageData(-1, images[i], null, userName, profileId));
			}
			
			Bundle bundle = new Bundle();
			bundle.putParcelableArrayList("image_list", imageList);
			bundle.putInt("viewer_type", Const.VIEWER_BY_URL);
			bundle.putInt("position", position);
			
			Intent intent = new Intent(getActivity(), ImageViewActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
		}
		
		@Override
		public void onClickFeed(String url, String userId, String postId, boolean openKeypad, boolean pageDown)
		{
			// do nothing
		}

		@Override
		public void onClickPromotion(String postId)
		{
			// do nothing
		}
		
		@Override
		public void onClickNotice(String url)
		{
			// do nothing
		}
		
		@Override
		public void onClickLikeInfoList(String postId)
		{
			if(mListener != null) {
				mListener.onClickLikeInfoList(postId);
			}
		}
		
		@Override
		public void onClickComment(final String userName)
		{
			// JavaScript bridge calls do not arrive on the UI thread, so the edit box is only
			// changed inside runOnUiThread.
			getActivity().runOnUiThread(new Runnable()
			{
				
				@Override
				public void run()
				{
					// Appends a mention with a separating space; for example existing text "nice"
					// and user "user1" become "nice @user1 ", with the cursor at the end.
					String comment = mEditComment.getText().toString();
					if(comment.length() > 0) {
						comment += " ";
					}
					comment += "@" + userName + " ";
					mEditComment.setText(comment);
					mEditComment.setSelection(mEditComment.length());
					mEditComment.requestFocus();
					
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(mEditComment, InputMethodManager.SHOW_IMPLICIT);
				}
			});
		}
		
		@Override
		public void onDeleteComment(final String commentId)
		{
			// Asks for confirmation first; only the OK button starts the delete, and any button
			// closes the dialog.
			final BaseDialog dialog = new BaseDialog(getActivity(), R.string.delete, new int[] { R.string.cancel, R.string.ok });
			
			dialog.setOnDialogClickListener(new BaseDialog.OnDialogClickListener()
			{
				
				@Override
				public void onClickButton(int buttonId, Object... params)
				{
					switch(buttonId) {
						case R.string.ok:
							new DeleteCommentAsyncTask(commentId).execute();
							break;
					}
					dialog.dismiss();
				}
			});
			dialog.show();
		}
	};
	
    /**
     * @return
     */
    public static FeedViewFragment newInstance() {
    	// No arguments are set here, but onCreateView reads url, user_id, post_id, page_down and
    	// open_keypad from getArguments, so the caller must attach that bundle before the fragment
    	// is shown.
    	FeedViewFragment fragment = new FeedViewFragment();
        return fragment;
    }
	
    @SuppressLint("SetJavaScriptEnabled") 
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle bundle = getArguments();
		mUrl = bundle.getString("url");
		mPostAuthorId = bundle.getString("user_id");
		mPostId = bundle.getString("post_id");
		mPageDown = bundle.getBoolean("page_down");
		boolean openKeyPad = bundle.getBoolean("open_keypad");
		// initialize view
		mView = inflater.inflate(R.layout.fragment_feed_view, null);
		mShowProgress = true;
		mWebView = (WebView) mView.findViewById(R.id.wvFeedView);
		// JavaScript must be on for the page to reach the "hbHybrid" bridge added below; with the
		// cache off, each load fetches the current comments.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.setBackgroundColor(getResources().getColor(R.color.default_bg));
		mWebView.setWebViewClient(mWebViewClient);
		mWebView.setWebChromeClient(mWebChromeClient);
		mWebView.addJavascriptInterface(new WebInterface(mAppInterface), "hbHybrid");
		mWebView.loadUrl(mUrl);

		// set emoticon button
		mBtnEmoticon = (ImageButton) mView.findViewById(R.id.btnEmoticon);;
		mBtnEmoticon.setOnClickListener(this);
		
		// set send button
		mBtnSend = (Button) mView.findViewById(R.id.btnSend);
		mBtnSend.setOnClickListener(this);
		
		// set edit text
		mEditComment = (EditText) mView.findViewById(R.id.etComment);
		// Lower level numbers mean higher rank, so only users at USER_LEVEL_3 or better can type
		// comments.
		mEditComment.setEnabled(UsersManager.getLoginUser().getLevel() <= Const.USER_LEVEL_3);
		mEditComment.setOnClickListener(this);
		// Focusing the box hides the emoticon panel; the click handler covers taps on a box that
		// already has focus.
		mEditComment.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus && mEmoticonLayout.getVisibility() == View.VISIBLE) {
					setEmoticonsLayout(false);
				}
			}
		});
		mEditComment.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				updateSendButton();
			}
		});
		
		// set emoticon layout
		mEmoticonLayout = (LinearLayout) mView.findViewById(R.id.layoutEmoticon);
		mVpEmoticons = (ExtendedViewPager) mView.findViewById(R.id.vpEmoticons);
		mGvPages = (GridView) mView.findViewById(R.id.gvPages);
		
		mEmoticonPagerAdapter = new EmoticonPagerAdapter(getActivity(), new ChatMessageFragment.EmoticonListener() {
			@Override
			public void onClick(EmoticonData emoticon) {
				setEmoticon(emoticon);
			}
		});
		mVpEmoticons.setAdapter(mEmoticonPagerAdapter);
		
		mVpEmoticons.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int index) {
				mPagesAdapter.setSelected(index);
				mPagesAdapter.notifyDataSetChanged();
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			
			@Override
			public void onPageScrollStateChanged(int state) {}
		});
		
		// One grid column per emoticon page keeps the page indicator on a single row that matches
		// the pager.
		int pageCount = mEmoticonPagerAdapter.getCount();
		
		mPagesAdapter = new PagesAdapter(getActivity(), pageCount, new ChatMessageFragment.PageListener() {
			@Override
			public void onClick(int index) {
				mVpEmoticons.setCurrentItem(index);
				mPagesAdapter.setSelected(index);
				mPagesAdapter.notifyDataSetChanged();
			}
		});
		mGvPages.setAdapter(mPagesAdapter);
		mGvPages.setOnItemClickListener(mPagesAdapter);
		mGvPages.setNumColumns(pageCount);
		
		// The saved page is restored only if it still exists, for example saved page 3 with 3
		// pages is ignored.
		int emoticonPage = Preferences.getEmoticonPage(getActivity());
		if (emoticonPage < pageCount) {
			mVpEmoticons.setCurrentItem(emoticonPage);
			mPagesAdapter.setSelected(emoticonPage);
			mPagesAdapter.notifyDataSetChanged();
		}
		
		mRlEmoticon = (RelativeLayout) mView.findViewById(R.id.rlEmoticon);
		mIvEmoticon = (ImageView) mView.findViewById(R.id.ivEmoticon);
		mIbEmoticon = (ImageButton) mView.findViewById(R.id.ibEmoticon);
		mIbEmoticon.setOnClickListener(this);
		
        setHasOptionsMenu(true);
        initializeActionBar("", R.drawable.btn_ab_back_magenta_selector);
        setTitle(null);
        
        // Restores a draft saved by onDestroyView for this same post, with the cursor placed after
        // it.
        String typedText = DatabaseManager.getInstance().getTypedText("comment" + mPostId);
        
        if(typedText != null && typedText.length() > 0) {
        	
        	mEditComment.setText(typedText);
        	mEditComment.setSelection(mEditComment.length());
        }

        // SHOW_FORCED opens the keyboard when the caller asked to jump straight into commenting.
        if (openKeyPad) {
        	mEditComment.requestFocus();
        	InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(mEditComment, InputMethodManager.SHOW_FORCED);
        }
        
		return mView;
    }
    
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		mActivity = getActivity();
		
		// The progress dialog is created here, after onCreateView, so mProgressDialog is null
		// until the activity exists.
		mProgressDialog = new ProgressDialog(mActivity);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
        // Puts a fixed key/value pair in the bundle so it is never empty when the superclass saves
        // its state.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY",
                           "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onDestroyView()
	{
		// keep the unsent comment so it can be restored next time
		String id = "comment" + mPostId;
		// The draft key is per post, for example post id 42 gives "comment42". Non-empty text
		// updates an existing draft or inserts a new one, and empty text deletes any stored draft.
		String prevTypedText = DatabaseManager.getInstance().getTypedText(id);

		if(mEditComment.length() > 0) {
	        SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();
	        TypedTextData textData = new TypedTextData(id, mEditComment.getText().toString());
	        
	        
	        if(prevTypedText != null && prevTypedText.length() > 0) {
	        	textData.updateInDb(db);
	        } else {
	        	textData.insertIntoDb(db);
	        }
	        DatabaseManager.getInstance().closeDatabase();
		} else if (prevTypedText != null && prevTypedText.length() > 0) {
			SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();
			TypedTextData textData = new TypedTextData(id, "");
	        textData.deleteInDb(db);
			DatabaseManager.getInstance().closeDatabase();
		}
		
		// Hides the keyboard only if the comment box still owns it.
		if(mEditComment.hasFocus()) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mEditComment.getWindowToken(), 0);
		}
		
		if(mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		super.onDestroyView();
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
	}
	
	@Override
	public void onPause()
	{
		mShowProgress = false;
		
        // WebView.onPause is looked up by name at run time, and any failure is only printed, so
        // the pause continues either way.
        try {
            Class
                .forName("android.webkit.WebView")
                .getMethod("onPause", (Class[]) null)
                .invoke(mWebView, (Object[]) null);

        } catch(Exception e) {
            e.printStackTrace();
        }
        
		super.onPause();
	}
	
    @Override
    public void onResume() {
        try {
            Class
                .forName("android.webkit.WebView")
                .getMethod("onResume", (Class[]) null)
                .invoke(mWebView, (Object[]) null);

        } catch(Exception e) {
            e.printStackTrace();
        }
		// After any pause, the page is reloaded on resume, for example on return from the edit
		// screen.
		if(mShowProgress == false) {
			mWebView.reload();
		}
		super.onResume();
	}
    
    @Override
    public void onDestroy()
    {
		super.onDestroy();
		
		if(mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
    }
    
    @Override
    public void onClick(View v) {
    	switch (v.getId()) {
    	case R.id.btnEmoticon:
    		// The emoticon button toggles the panel.
    		setEmoticonsLayout(mEmoticonLayout.getVisibility() != View.VISIBLE);
    		break;
    	case R.id.ibEmoticon:
    		setEmoticon(null);
    		break;
    	case R.id.btnSend:
    		// The text is trimmed, and a picked emoticon is added as an img tag after a line
    		// break, so an emoticon alone still makes a non-empty comment.
    		String comment = mEditComment.getText().toString().trim();
    		if(mEmoticon != null) {
    			comment += "<br/><img class=\"hb_emotiocon\" src=\"" + mEmoticon.getImageUrl() + "\" width=120 height=120 />";
    		}
    		// Empty comments are ignored. Otherwise the box and emoticon are cleared at once, and
    		// NewCommentAsyncTask restores the text if posting fails.
    		if(comment.length() > 0) {
    			new NewCommentAsyncTask(comment).execute();
    			mEditComment.setText("");
    			setEmoticon(null);
    			// The dialog is dismissed in onPageFinished after the reload, or by the task on
    			// failure.
    			if(mShowProgress) {
    				mProgressDialog.show();
    			}
    		}
    		break;
    	case R.id.etComment:
    		if (mEmoticonLayout.getVisibility() == View.VISIBLE) {
    			setEmoticonsLayout(false);
    		}
    		break;
    	}
    }
    
    public void refreshFeedView()
    {
    	mWebView.reload();
    }
    
    @Override
    public void onRefreshStarted(View view)
    {
		mWebView.reload();
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Cleared first so items from other menus don't add up with this fragment's items.
        menu.clear();
        inflater.inflate(R.menu.fragment_feed_view, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
	public void onPrepareOptionsMenu(Menu menu)
	{
    	User user = UsersManager.getLoginUser();
    	
    	// Without a login user or author id the items keep the visibility set in the menu XML.
    	if(user == null || mPostAuthorId == null) {
    		return;
    	}
    	
    	// Admin means level USER_LEVEL_1 or better. Delete shows for the author or an admin, edit
    	// only for the author, and report only for people other than the author.
    	boolean bMyPost = mPostAuthorId.equals(user.getId());
    	boolean bAdmin = user.getLevel() <= Const.USER_LEVEL_1;
    	
    	if(menu.findItem(R.id.abDelete) != null) {
    		menu.findItem(R.id.abDelete).setVisible(bMyPost || bAdmin);
    	}

    	if(menu.findItem(R.id.abEdit) != null) {
    		menu.findItem(R.id.abEdit).setVisible(bMyPost);
    	}

    	if(menu.findItem(R.id.abReport) != null) {
    		menu.findItem(R.id.abReport).setVisible(!bMyPost);
    	}
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
			getActivity().onBackPressed();
			return true;
        case R.id.etComment:
        	if (UsersManager.getLoginUser().getLevel() > Const.USER_LEVEL_3) {
        		BaseDialog dialog = new BaseDialog(getActivity(), R.string.enable_above_pink, new int[] { R.string.ok });
        		dialog.show();
        	}
        	break;
        case R.id.abReport:
			final ReportDialog reportDailog = new ReportDialog(getActivity(), new BaseDialog.OnDialogClickListener() {
				@Override
				public void onClickButton(int buttonId, Object... params) {
					switch(buttonId) {
						case R.id.tvOk:
							// params[0] is the string resource id of the chosen reason, and its
							// text is sent with the report.
							CouchDB.reportFeedAsync(mPostId, getString(((Integer) params[0]).intValue()), new ReportListener(), getActivity(), true);
							break;
					}
				}
			});
        	reportDailog.show();
        	break;
        case R.id.abEdit:
        	Intent intent = new Intent(getActivity(), EditFeedActivity.class);
        	intent.putExtra("post_id", mPostId);
        	// Const.REQ_EDIT_FEED tags the result of the edit screen.
        	startActivityForResult(intent, Const.REQ_EDIT_FEED);
        	break;
        case R.id.abDelete:
        	final BaseDialog dialog = new BaseDialog(getActivity(), R.string.delete_feed, new int[] { R.string.cancel, R.string.ok });
        	dialog.setOnDialogClickListener(new BaseDialog.OnDialogClickListener()
			{
				
				@Override
				public void onClickButton(int buttonId, Object... params)
				{
					switch(buttonId) {
						case R.string.ok:
							new DeleteFeedAsyncTask().execute();
							break;
					}
					dialog.dismiss();
				}
			});
        	dialog.show();
        	break;
        case R.id.abShare:
        	// Fetches the share text and images for this post, and GetSharingDataListener opens
        	// the share dialog.
        	CouchDB.getSharingDataAsync(mPostId, "feed", new GetSharingDataListener(), getActivity(), true);
        	break;
        }
        return super.onOptionsItemSelected(item);
    }
    
    public void restoreActionBar() {
        setTitle("");
    }
    
	public boolean onBackPressed()
	{
		// Each back press clears one layer: first the picked emoticon, then the open panel.
		// Returning false lets the host handle back.
		if (mEmoticon != null) {
			setEmoticon(null);
		} else if (mEmoticonLayout.getVisibility() == View.VISIBLE) {
			setEmoticonsLayout(false);
		} else {
			return false;
		}
		return true;
	}

    private void updateSendButton()
    {
    	// The send label is white when there is text or an emoticon preview, and grey-toned
    	// otherwise.
    	if (mEditComment.getText().toString().length() > 0 || mRlEmoticon.getVisibility() == View.VISIBLE) {
			mBtnSend.setTextColor(getResources().getColor(android.R.color.white));
    	} else {
			mBtnSend.setTextColor(getResources().getColor(R.color.send_btn_text));
    	}
    }
    
	private class NewCommentAsyncTask extends AsyncTask<Void, Void, Integer>
	{
		private String comment;
		public NewCommentAsyncTask(String comment)
		{
			this.comment = comment;
		}
		
		@Override
		protected Integer doInBackground(Void... params)
		{
			// A result above zero is treated as success.
			return WordpressUtils.newComment(mPostId, comment);
		}
		
		@Override
		protected void onPostExecute(Integer result)
		{
			// On success the post URL is reloaded with mPageDown set, so the finished load scrolls
			// to the new comment and dismisses the progress dialog.
			if(result > 0 && getActivity() != null && !getActivity().isFinishing()) {
				getActivity().runOnUiThread(new Runnable()
				{
					
					@Override
					public void run()
					{
						mPageDown = true;
						mWebView.loadUrl(mUrl);
					}
				});
			} else if(getActivity() != null && !getActivity().isFinishing()) {
				// 올리지 못한 댓글은 글자를 돌려놓아 다시 보낼 수 있게 한다
				mProgressDialog.dismiss();
				// Strips the appended emoticon tag so only the typed text returns, for example
				// "hi<br/><img ...>" gives "hi", and an emoticon-only comment gives "".
				int emoticon = comment.indexOf("<br/><img class=\"hb_emotiocon\"");
				mEditComment.setText(emoticon < 0 ? comment : comment.substring(0, emoticon));
			}
			super.onPostExecute(result);
		}
	}
	
	private class ReportListener implements ResultListener<String> {
		@Override
		public void onResultsSucceded(String result) {
			if(result != null) {
				MainActivity activity = (MainActivity) getActivity();
				int messageId = R.string.success_to_report;
				// A reply starting with "Success" closes this screen, refreshes the feed list and
				// shows the success toast; any other reply shows the failure toast, and a null
				// reply shows nothing.
				if(result.startsWith("Success")) {
			        FragmentUtil.popFragment(activity);
			        activity.refreshFeedList();
				} else {
					messageId = R.string.fail_to_report;
				}
			    Toast.makeText(activity, messageId, Toast.LENGTH_LONG).show();
			}
	    }

		@Override
		public void onResultsFail() {
			Toast.makeText(getActivity(), R.string.fail_to_report, Toast.LENGTH_LONG).show();
		}
	}

    private class DeleteCommentAsyncTask extends AsyncTask<Void, Void, Boolean> {		
    	private String commentId;
    	
    	public DeleteCommentAsyncTask(String commentId) {
    		this.commentId = commentId;
		}
    	
    	@Override
    	protected Boolean doInBackground(Void... params)
    	{
    		return WordpressUtils.deleteComment(commentId);
    	}
		@Override
		protected void onPostExecute(Boolean result) {
			// Reloading shows the page without the deleted comment; on failure the page is left as
			// it is.
			if(result) {
				mWebView.reload();
			}
			super.onPostExecute(result);
	    }

	}

    private class DeleteFeedAsyncTask extends AsyncTask<Void, Void, Boolean> {		

		@Override
		protected Boolean doInBackground(Void... params) {
			return WordpressUtils.deletePost(mPostId);
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(Boolean result) {
			// After the screen is left there is nothing to go back from.
			if(result && getActivity() != null) {
				// The feed list is refreshed before leaving, so the deleted post is gone from the
				// list on return.
				MainActivity activity = (MainActivity) getActivity();
				activity.refreshFeedList();
				activity.onBackPressed();
			}
			super.onPostExecute(result);
	    }

	}

    private class GetSharingDataListener implements ResultListener<HashMap<String, String>> {
		@Override
		public void onResultsSucceded(HashMap<String, String> result) {
			// The map holds "text" and "image" entries, and "image" is a '|'-joined URL list.
			if(result != null && getActivity() != null) {
				final ProgressDialog progressDialog = new ProgressDialog(getActivity());
				progressDialog.show();
				final String text = result.get("text");
				String images = result.get("image");
				if(images != null && images.length() > 0) {
					// Only the first image is downloaded, and the share dialog also gets the full
					// URL list.
					String[] imageArray = images.split("\\|");
					final ArrayList<String> imageUrls = new ArrayList<String>();
					for(String imageUrl : imageArray) {
						imageUrls.add(imageUrl);
					}
					
					ImageLoader.getInstance().loadImage(imageArray[0], new ImageLoadingListener()
					{
						
						@Override
						public void onLoadingStarted(String imageUri, View view)
						{
							
						}
						
						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason)
						{
							progressDialog.dismiss();
						}
						
						@Override
						public void onLoadingComplete(final String imageUri,
								View view, Bitmap loadedImage)
						{
							progressDialog.dismiss();
							// The bitmap is saved as a PNG under a new file name in the cache
							// directory, and its path goes to the share dialog.
							final String file = FileManager._cacheDir.getAbsolutePath() + File.separatorChar + VsnsUtils.getNewImageFileName();
							Utils.saveBitmapToPngFile(loadedImage, file);
							ShareDialog dialog = new ShareDialog(getActivity(), text, file, imageUri, imageUrls, new ShareData(mPostId, mPostAuthorId));
							dialog.show();
						}
						
						@Override
						public void onLoadingCancelled(String imageUri, View view)
						{
							progressDialog.dismiss();
						}
					});
				} else {
					// With no images, the dialog opens with only the text and the post and author
					// ids.
					progressDialog.dismiss();
					ShareDialog dialog = new ShareDialog(getActivity(), text, null, null, null, new ShareData(mPostId, mPostAuthorId));
					dialog.show();
				}
			}
		}

		@Override
		public void onResultsFail() {
			
		}
	}
	
	private void setEmoticonsLayout(boolean visibility) {
		mEmoticonLayout.setVisibility(visibility ? View.VISIBLE : View.GONE);
		// The keyboard is hidden only when the panel opens while the comment box has focus.
		if (visibility && mEditComment.hasFocus()) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mEditComment.getWindowToken(), 0);
		}
		updateSendButton();
	}
	
	private void setEmoticon(EmoticonData emoticon) {
		mEmoticon = emoticon;	// 현재 이모티콘 데이터 셋팅
		// A null emoticon hides the preview, and any other one sets the preview image and shows
		// it; both paths update the send button.
		if (emoticon == null) {
			if (mRlEmoticon.getVisibility() != View.GONE) {
				mRlEmoticon.setVisibility(View.GONE);
			}
		} else {
			mIvEmoticon.setImageResource(emoticon.getImgResId());
			if (mRlEmoticon.getVisibility() == View.GONE) {
				mRlEmoticon.setVisibility(View.VISIBLE);
			}
		}
		updateSendButton();
	}
	
	public void setFeedViewListener(FeedViewListener listener)
	{
		mListener = listener;
	}
	
	public interface FeedViewListener
	{
		public void onClickLikeInfoList(String postId);
	}
}
