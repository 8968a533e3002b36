/*
 * Builds the "more" menu screen: a promotion banner in a WebView, eight tappable rows and three
 * "new" badge images. Taps on the profile, email, notice, help, inquiry and app info rows, and any
 * link followed inside the banner, go to the host through MoreListener, so setMoreListener has to
 * be called before the user can interact. The notification and sound rows open dialogs in place
 * and send the chosen values to the server through CouchDB. They copy those values onto the
 * logged-in User only after the server confirms. updateNewTag sets the badges from NewTagManager,
 * and the host can call it again once the view exists.
 */
package com.ixvato.vsns.hairbotox.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixvato.vsns.hairbotox.R;
import com.ixvato.vsns.hairbotox.app.Const;
import com.ixvato.vsns.hairbotox.couchdb.CouchDB;
import com.ixvato.vsns.hairbotox.couchdb.ResultListener;
import com.ixvato.vsns.hairbotox.couchdb.model.User;
import com.ixvato.vsns.hairbotox.dialog.BaseDialog;
import com.ixvato.vsns.hairbotox.dialog.NotiDialog;
import com.ixvato.vsns.hairbotox.dialog.NotiSoundDialog;
import com.ixvato.vsns.hairbotox.fragment.base.FragmentBase;
import com.ixvato.vsns.hairbotox.manager.NewTagManager;
import com.ixvato.vsns.hairbotox.manager.UsersManager;

public class MoreFragment extends FragmentBase implements View.OnClickListener {

	public static String		TAG			= MoreFragment.class.getSimpleName();

	protected View				mView;

	private WebView				mWvBanner;

	private View				mProfile;
	private View				mEmail;
	private View				mNotiSettings;
	private View				mNotiSound;
	private View				mNotice;
	private View				mHelp;
	private View				mInquiry;
	private View				mAppInfo;

	/**
	 * Badge images shown or hidden by updateNewTag; they stay null until onCreateView finds them,
	 * and updateNewTag checks for that.
	 */
	private ImageView			mIvNewNotice;
	private ImageView			mIvNewHelp;
	private ImageView			mIvNewApp;

	/**
	 * Receives row taps and banner links; it is used without a null check, so it must be set
	 * before the view can be clicked.
	 */
	private MoreListener		mListener;

	public static MoreFragment newInstance()
	{
		MoreFragment fragment = new MoreFragment();
		return fragment;
	}

	public MoreFragment()
	{
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// Inflated without a parent, so layout parameters from the fragment container are not
		// applied to the root view.
		mView = inflater.inflate(R.layout.fragment_more, null);
		initializeView(mView);

		// Setup banner web view
		mWvBanner = (WebView) mView.findViewById(R.id.wvBanner);
		// JavaScript is enabled so the banner page's scripts run; the SuppressLint annotation on
		// this method silences the matching lint warning.
		mWvBanner.getSettings().setJavaScriptEnabled(true);
		mWvBanner.setBackgroundColor(getResources().getColor(R.color.default_bg));
		mWvBanner.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);
			}

			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				super.onReceivedError(view, errorCode, description, failingUrl);
			};
			
			// Links tapped in the banner are handed to the listener instead of loading here
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) 
			{
				mListener.onClickPromotion(url);
				// Returning true stops the WebView from loading the URL itself, so the banner page
				// never navigates away from its first page.
				return true;
			}
		});
		// The banner is loaded again each time the view is created; links from it are caught by
		// shouldOverrideUrlLoading above.
		mWvBanner.loadUrl("http://banner.example/wordpress/preview-promotion.php");

		mProfile = mView.findViewById(R.id.vProfile);
		mEmail = mView.findViewById(R.id.vEmail);
		mNotiSettings = mView.findViewById(R.id.vNotiSettings);
		mNotiSound = mView.findViewById(R.id.vNotiSound);
		mNotice = mView.findViewById(R.id.vNotice);
		mHelp = mView.findViewById(R.id.vHelp);
		mInquiry = mView.findViewById(R.id.vInquiry);
		mAppInfo = mView.findViewById(R.id.vAppInfo);

		mProfile.setOnClickListener(this);
		mEmail.setOnClickListener(this);
		mNotiSettings.setOnClickListener(this);
		mNotiSound.setOnClickListener(this);
		mNotice.setOnClickListener(this);
		mHelp.setOnClickListener(this);
		mInquiry.setOnClickListener(this);
		mAppInfo.setOnClickListener(this);
		
		mIvNewNotice = (ImageView) mView.findViewById(R.id.ivNewNotice);
		mIvNewHelp = (ImageView) mView.findViewById(R.id.ivNewHelp);
		mIvNewApp = (ImageView) mView.findViewById(R.id.ivNewApp);
		
		// Badges are set here because the ImageViews have just been found; any earlier call to
		// updateNewTag does nothing.
		updateNewTag();

		return mView;
	}

	private void initializeView(View view)
	{

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Puts a fixed entry into the bundle before the superclass saves its state, so the saved
		// bundle is never empty.
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY",
				"WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.vProfile:
			case R.id.vEmail:
			case R.id.vNotice:
			case R.id.vHelp:
			case R.id.vInquiry:
			case R.id.vAppInfo:
				// These six rows need no local handling; the host receives the clicked view id and
				// decides what to open.
				mListener.onClickItem(v.getId());
				break;

			case R.id.vNotiSettings:
				// Guest user (id "0") cannot change settings
				if(UsersManager.getLoginUser().getId().equals("0"))
				{
					BaseDialog dialog = new BaseDialog(getActivity(), R.string.enable_member, new int[] {R.string.ok});
					dialog.show();
				}
				else
				{
					final NotiDialog notiDialog = new NotiDialog(getActivity());
					notiDialog.setOnDialogClickListener(new BaseDialog.OnDialogClickListener() 
					{
						@Override
						public void onClickButton(int id, Object... results)
						{
							switch (id)
							{
								case R.id.tvOk:
									// The dialog returns its choices as an int array indexed by
									// the Const.SET_PUSH_* positions; a null array means nothing
									// is sent.
									final int settings[] = (int[]) results[0];
									if(settings != null)
									{
										CouchDB.updatePushSettingsAsync(settings, new ResultListener<String>()
										{
											@Override
											public void onResultsSucceded(String result)
											{
												// Only a reply starting with "Success" counts as
												// saved, and only then is the local User changed, so
												// it never holds settings the server did not accept.
												if(result != null && result.startsWith("Success"))
												{
													User loginUser = UsersManager.getLoginUser();
													loginUser.setFeedEnable(settings[Const.SET_PUSH_FEED]);
													loginUser.setCommentEnable(settings[Const.SET_PUSH_COMMENT]);
													loginUser.setChatEnable(settings[Const.SET_PUSH_CHAT]);
												}
												else
												{
													// A null or other reply and a failed request both
													// end in the same toast and leave the local user
													// unchanged.
													Toast.makeText(getActivity(), R.string.fail_to_update_push_settings, Toast.LENGTH_LONG).show();
												}
											}

											@Override
											public void onResultsFail()
											{
												Toast.makeText(getActivity(), R.string.fail_to_update_push_settings, Toast.LENGTH_LONG).show();
											}
										}, getActivity(), false);
									}
									break;
							}
						}
					});
					notiDialog.show();
				}
				
				break;

			case R.id.vNotiSound:
				// Same guest check as the notification settings row; guests get the members-only
				// dialog instead.
				if(UsersManager.getLoginUser().getId().equals("0"))
				{
					BaseDialog dialog = new BaseDialog(getActivity(), R.string.enable_member, new int[] {R.string.ok});
					dialog.show();
				}
				else
				{
					final NotiSoundDialog soundDialog = new NotiSoundDialog(getActivity());
					soundDialog.setOnDialogClickListener(new BaseDialog.OnDialogClickListener()
					{
						@Override
						public void onClickButton(int id, Object... results)
						{
							switch(id)
							{
								case R.id.tvOk:
									// The sound dialog returns a single Integer sound type in
									// results[0], kept final for the callback below.
									final int soundType = (Integer) results[0];
									CouchDB.updateSoundSettingsAsync(soundType, new ResultListener<String>() {
										@Override
										public void onResultsSucceded(String result) {
											if(result != null && result.startsWith("Success")) {
												User loginUser = UsersManager.getLoginUser();
												// Stored locally only after the server confirms the
												// change.
												loginUser.setSoundType(soundType);
											} else {
												Toast.makeText(getActivity(), R.string.fail_to_update_sound_settings, Toast.LENGTH_LONG).show();
											}
										}
										@Override
										public void onResultsFail() {
											Toast.makeText(getActivity(), R.string.fail_to_update_sound_settings, Toast.LENGTH_LONG).show();
										}
									}, getActivity(), false);
									break;
							}
						}
					});
					
					soundDialog.show();
				}
				break;
		}
	}
	
	public void updateNewTag()
	{
		// Skips everything until onCreateView has found all three badges.
		if(mIvNewNotice != null && mIvNewHelp != null && mIvNewApp != null)
		{
			mIvNewNotice.setVisibility(NewTagManager.hasNewNotice(getActivity()) ? View.VISIBLE : View.GONE);
			mIvNewHelp.setVisibility(NewTagManager.hasNewHelp(getActivity()) ? View.VISIBLE : View.GONE);
			// The version check reports back through a callback, so the app badge is set there,
			// after confirming the fragment still has a live activity.
			NewTagManager.checkAppVersion(getActivity(), new NewTagManager.OnCheckVersionListener() {
				@Override
				public void onCheckFinished() {
					if(getActivity() != null && !getActivity().isFinishing())
					{
						mIvNewApp.setVisibility(NewTagManager.hasNewAppVersion(getActivity()) ? View.VISIBLE : View.GONE);
					}
				}
			});
		}
	}

	public void setMoreListener(MoreListener listener)
	{
		mListener = listener;
	}

	/**
	 * Implemented by the host: onClickItem receives the id of the tapped row with no extra params
	 * from this fragment, and onClickPromotion receives the URL of a banner link.
	 */
	public interface MoreListener
	{
		public void onClickItem(int id, Object... params);
		
		public void onClickPromotion(String url);
	}
}
