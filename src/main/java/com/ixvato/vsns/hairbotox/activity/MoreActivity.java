/*
 * Hosts the "More" tab, where a MoreFragment list opens sub-screens that slide in from the right:
 * profile, e-mail settings, password reset, app info, and web pages for notice, help and terms.
 * MoreListener and the profile listener receive taps and push fragments through FragmentUtil. A
 * back-stack listener updates the title and tab bar from the top fragment's tag. Intent extras,
 * push messages and SMS messages are routed to whichever sub-screen is on top. The fragment fields
 * keep the latest instance of each screen, so back handling and push handling act on the screen
 * that is currently shown.
 */
package com.ixvato.vsns.hairbotox.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ixvato.vsns.hairbotox.R;
import com.ixvato.vsns.hairbotox.activity.base.FragmentActivityBase;
import com.ixvato.vsns.hairbotox.app.Const;
import com.ixvato.vsns.hairbotox.app.VsnsApp;
import com.ixvato.vsns.hairbotox.couchdb.model.User;
import com.ixvato.vsns.hairbotox.data.PushNotificationData;
import com.ixvato.vsns.hairbotox.data.Tab;
import com.ixvato.vsns.hairbotox.dialog.AdminDialog;
import com.ixvato.vsns.hairbotox.dialog.BaseDialog;
import com.ixvato.vsns.hairbotox.fragment.AppInofoFragment;
import com.ixvato.vsns.hairbotox.fragment.MoreFragment;
import com.ixvato.vsns.hairbotox.fragment.SettingsEmailFragment;
import com.ixvato.vsns.hairbotox.fragment.SettingsProfileFragment;
import com.ixvato.vsns.hairbotox.fragment.SettingsResetPasswordFragment;
import com.ixvato.vsns.hairbotox.fragment.WebFragment;
import com.ixvato.vsns.hairbotox.manager.NewTagManager;
import com.ixvato.vsns.hairbotox.manager.UsersManager;
import com.ixvato.vsns.hairbotox.util.FragmentUtil;
import com.ixvato.vsns.hairbotox.util.NotificationUtils;
import com.ixvato.vsns.hairbotox.util.VsnsUtils;

public class MoreActivity extends FragmentActivityBase
{

	protected Activity mActivity;

	private MoreFragment mMoreFragment;

	private SettingsProfileFragment mSettingsProfileFragment;

	private SettingsEmailFragment mSettingsEmailFragment;

	private SettingsResetPasswordFragment mSettingsResetPasswordFragment;

	private AppInofoFragment mAppInofoFragment;

	/**
	 * Replaced every time a web page is opened, so it always refers to the most recently added
	 * WebFragment; onBackPressed and handlePushNotification rely on this.
	 */
	private WebFragment mWebFragment;

	/**
	 * 생성시 호출
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Registers this activity with the app before any other setup.
		VsnsApp.setActivity(this);

		if (UsersManager.getAdminUser() == null)
		{
			// Requests the admin user only when none is cached yet; the inquiry dialog later reads
			// it from UsersManager.
			VsnsUtils.getAdmin(this);
		}

		initializeActionBar(R.string.more, R.drawable.btn_ab_back_magenta_selector);

		initializeTabBar(Tab.MORE);

		setInflateContent(R.layout.activity_main);

		// On a fresh start the list fragment is created and committed. After recreation the
		// fragment manager has already restored it, so it is only looked up by tag to avoid adding
		// a second copy.
		if (savedInstanceState == null)
		{
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			mMoreFragment = MoreFragment.newInstance();
			ft.replace(R.id.containerFragment, mMoreFragment, MoreFragment.TAG);
			ft.commit();
		}
		else
		{
			mMoreFragment = (MoreFragment) getSupportFragmentManager().findFragmentByTag(MoreFragment.TAG);
			mWebFragment = (WebFragment) getSupportFragmentManager().findFragmentByTag(WebFragment.TAG);
			mSettingsProfileFragment = (SettingsProfileFragment) getSupportFragmentManager().findFragmentByTag(SettingsProfileFragment.TAG);
			if (mSettingsProfileFragment != null)
				mSettingsProfileFragment.setProfileListener(mProfileListener);
		}

		// Runs in both branches, so the list always reports taps to this activity's listener.
		mMoreFragment.setMoreListener(mMoreListener);

		FragmentManager fm = getSupportFragmentManager();
		fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener()
		{

			@Override
			public void onBackStackChanged()
			{
				// A null tag means only the base list is showing, so the More tab bar and title
				// come back. Any pushed screen hides the tab bar.
				if (FragmentUtil.getTopFragmentTag(MoreActivity.this) == null)
				{
					initializeTabBar(Tab.MORE);
					setTitle(R.string.more);
				}
				else
				{
					// Only profile and app info set a title here. Web screens keep the title that
					// initializeActionBar set when they were opened.
					if (FragmentUtil.getTopFragmentTag(MoreActivity.this).equals(SettingsProfileFragment.TAG))
					{
						setTitle(R.string.settings_profile);
					}
					else if (FragmentUtil.getTopFragmentTag(MoreActivity.this).equals(AppInofoFragment.TAG))
					{
						setTitle(R.string.app_info);
					}

					initializeTabBar(Tab.NONE);

				}

			}
		});

		Bundle bundle = getIntent().getExtras();

		// After recreation the restored back stack already holds the screen the extras opened.
		if (bundle != null && savedInstanceState == null)
		{

			// The launch extras choose the first screen. A private push opens the page for its
			// post_type, and unknown types leave the list showing. A notice_url opens the notice
			// page at that link. profile_intent opens the profile.
			if (bundle.containsKey("push_intent") && bundle.getString("push_intent").equals("push_private"))
			{
				String type = bundle.getString("post_type");

				if (type.equals("hbnotice"))
				{
					mMoreListener.onClickItem(R.id.vNotice);
				}
				else if (type.equals("hbhelp"))
				{
					mMoreListener.onClickItem(R.id.vHelp);
				}
				else if (type.equals("hbpromotion"))
				{
					mMoreListener.onClickItem(R.id.vPromotion);
				}

			}
			else if (bundle.containsKey("notice_url"))
			{
				String url = bundle.getString("notice_url");
				mMoreListener.onClickItem(R.id.vNotice, url);
			}
			else if (bundle.containsKey("profile_intent"))
			{
				openMyProfile();
			}
		}

	}

	@Override
	protected void saveOrLoadProperties(boolean bSave, Bundle initalizeProperties)
	{
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		{
			// Writes one fixed string entry into the state bundle before the superclass saves its
			// own state.
			outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		}

		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void finish()
	{
		super.finish();
		// Passing 0 for both animations means the activity closes without a transition, including
		// after onClickPromotion.
		overridePendingTransition(0, 0);
	}

	@Override
	protected void openMyProfile()
	{
		// 현재 상태 체크
		while (true)
		{
			// Pops every pushed screen until the list or an empty stack is on top, so the profile
			// screen is never stacked on top of another sub-screen.
			String str = FragmentUtil.getTopFragmentTag(this);
			if (str != null && !str.equals(MoreFragment.TAG))
				FragmentUtil.popFragment(this);
			else
				break;
		}

		if (mSettingsProfileFragment == null)
			mSettingsProfileFragment = SettingsProfileFragment.getInstance();
		FragmentUtil.addFragment(this, mSettingsProfileFragment, SettingsProfileFragment.TAG, FragmentUtil.SLIDING_FROM_RIGHT);

		mSettingsProfileFragment.setProfileListener(mProfileListener);

	}

	@Override
	public void onBackPressed()
	{
		// Short-circuit order matters. The web fragment gets the first chance to handle back, for
		// example for in-page navigation, only when it is on top. If it returns false, or any
		// other screen is on top, normal back handling pops a fragment or closes the activity.
		if (!WebFragment.TAG.equals(FragmentUtil.getTopFragmentTag(this)) || !mWebFragment.onBackPressed())
			super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		final int itemId = item.getItemId();
		switch (itemId)
		{
		case android.R.id.home:

			// The action-bar home button pops one sub-screen. When the list itself or nothing is
			// on top, it falls back to onBackPressed, which leaves the activity. The superclass
			// result is always returned.
			if (FragmentUtil.getTopFragmentTag(this) != null)
			{
				if (FragmentUtil.getTopFragmentTag(this).equals(MoreFragment.TAG))
					onBackPressed();
				else
					FragmentUtil.popFragment(this);
			}
			else
				onBackPressed();

			break;

		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	private MoreFragment.MoreListener mMoreListener = new MoreFragment.MoreListener()
	{
		@Override
		public void onClickItem(int resId, Object... objects)
		{
			// resId identifies the tapped row. objects carries optional extra values, and only the
			// notice case reads them.
			switch (resId)
			{
				case R.id.vProfile:
				{
					// Guest users (id "0") are not allowed member features
					if (UsersManager.getLoginUser().getId().equals("0"))
					{
						BaseDialog dialog = new BaseDialog(MoreActivity.this, R.string.enable_member, new int[] { R.string.ok });
						dialog.show();
					}
					else
					{
						MoreActivity.this.openMyProfile();
					}

					break;
				}
				case R.id.vEmail:
				{
					// Applies the same guest check as the profile row.
					if (UsersManager.getLoginUser().getId().equals("0"))
					{
						BaseDialog dialog = new BaseDialog(MoreActivity.this, R.string.enable_member, new int[] { R.string.ok });
						dialog.show();
					}
					else
					{
						// A new e-mail fragment is built on every tap, unlike the profile screen,
						// which is reused.
						mSettingsEmailFragment = SettingsEmailFragment.newInstance();
						FragmentUtil.addFragment(MoreActivity.this, mSettingsEmailFragment, SettingsEmailFragment.TAG, FragmentUtil.SLIDING_FROM_RIGHT);
					}

					break;
				}
				case R.id.vNotice:
				{
					String link = null;
					// The optional first argument is a link passed to the web fragment together
					// with the base notice page. It is null when the row is tapped and a URL when
					// the activity is launched with notice_url.
					if (objects != null && objects.length > 0)
					{
						link = (String) objects[0];
					}

					MoreActivity.this.initializeActionBar(R.string.notice, R.drawable.btn_ab_back_magenta_selector);
					mWebFragment = WebFragment.newInstance("http://service.example/wordpress/?page_id=13", link);
					FragmentUtil.addFragment(MoreActivity.this, mWebFragment, WebFragment.TAG, FragmentUtil.SLIDING_FROM_RIGHT);

					// After the notice page is recorded as opened, the More tab badge and the
					// list's new tags are refreshed so they reflect it.
					NewTagManager.openNotice(MoreActivity.this);
					mTabManager.updateMore();
					mMoreFragment.updateNewTag();

					break;
				}

				case R.id.vHelp:
				{
					MoreActivity.this.initializeActionBar(R.string.help, R.drawable.btn_ab_back_magenta_selector);

					mWebFragment = WebFragment.newInstance("http://service.example/wordpress/?page_id=14", null);
					FragmentUtil.addFragment(MoreActivity.this, mWebFragment, WebFragment.TAG, FragmentUtil.SLIDING_FROM_RIGHT);

					// Same refresh sequence as the notice row, but for help.
					NewTagManager.openHelp(MoreActivity.this);
					mTabManager.updateMore();
					mMoreFragment.updateNewTag();

					break;
				}
				case R.id.vInquiry:
				{
					if (UsersManager.getLoginUser().getId().equals("0"))
					{
						BaseDialog dialog = new BaseDialog(MoreActivity.this, R.string.enable_member, new int[] { R.string.ok });
						dialog.show();
					}
					else
					{
						// Opens the inquiry dialog with the admin user fetched in onCreate.
						User user = UsersManager.getAdminUser();
						AdminDialog adminDialog = new AdminDialog(MoreActivity.this, user);
						adminDialog.show();
					}

					break;
				}

				case R.id.vAppInfo:
				{
					mAppInofoFragment = AppInofoFragment.newInstance();
					FragmentUtil.addFragment(MoreActivity.this, mAppInofoFragment, AppInofoFragment.TAG, FragmentUtil.SLIDING_FROM_RIGHT);

					// The listener is attached after the fragment has been added, so both terms
					// pages open as further web screens on top of app info.
					mAppInofoFragment.setAppInfoListener(new AppInofoFragment.AppInfoListener()
					{
						@Override
						public void onClickPrivacyPolicy()
						{
							MoreActivity.this.initializeActionBar(R.string.privacy_policy, R.drawable.btn_ab_back_magenta_selector);
							mWebFragment = WebFragment.newInstance("http://service.example/wordpress/rules/rules_second.php", null);
							FragmentUtil.addFragment(MoreActivity.this, mWebFragment, WebFragment.TAG, FragmentUtil.SLIDING_FROM_RIGHT);
						}

						@Override
						public void onClickAccessTerms()
						{
							MoreActivity.this.initializeActionBar(R.string.access_terms, R.drawable.btn_ab_back_magenta_selector);
							mWebFragment = WebFragment.newInstance("http://service.example/wordpress/rules/rules_first.php", null);
							FragmentUtil.addFragment(MoreActivity.this, mWebFragment, WebFragment.TAG, FragmentUtil.SLIDING_FROM_RIGHT);
						}

					});

					break;
				}

				default:
					break;
			}
		}

		@Override
		public void onClickPromotion(String link)
		{
			// The promotion page opens in ReferenceActivity, and this activity finishes instead of
			// staying on the back stack.
			Intent intent = new Intent(MoreActivity.this, ReferenceActivity.class);
			intent.putExtra("url", link);
			intent.putExtra("type", "hbpromotion");
			MoreActivity.this.startActivity(intent);
			MoreActivity.this.finish();
		}
	};

	private SettingsProfileFragment.profileListener mProfileListener = new SettingsProfileFragment.profileListener()
	{
		@Override
		public void onClickChangePassword()
		{

			mSettingsResetPasswordFragment = SettingsResetPasswordFragment.newInstance();
			// The password screen is pushed on top of the profile screen, so back returns to the
			// profile.
			FragmentUtil.addFragment(MoreActivity.this, mSettingsResetPasswordFragment, SettingsResetPasswordFragment.TAG, FragmentUtil.SLIDING_FROM_RIGHT);
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only the photo, gallery and crop request codes are handled, and they go to the profile
		// fragment, creating it if needed. Every other code is ignored here and is not passed to the
		// superclass.
		switch (requestCode)
		{
			// Image pick, capture and crop results go to the profile screen
			case Const.REQ_TAKE_A_PHOTO:
			case Const.REQ_GET_PHOTO_FROM_GALLERY:
			case Const.REQ_CROP:
			{
				if (mSettingsProfileFragment == null)
					mSettingsProfileFragment = SettingsProfileFragment.getInstance();
				mSettingsProfileFragment.onActivityResult(requestCode, resultCode, data);
				break;
			}
		}
	}

	public void handlePushNotification(PushNotificationData push)
	{
		// Acts only while a web page is on top. If the push concerns the notice or help page
		// already being viewed, that page reloads in place. Any other post type, or the other
		// page, becomes a system notification. When no web page is on top, the push is dropped
		// here.
		if (WebFragment.TAG.equals(FragmentUtil.getTopFragmentTag(this)))
		{
			if (push.mPostType.equals("hbnotice") && mWebFragment.getCurrentUrl().equals("http://service.example/wordpress/?page_id=13"))
			{
				mWebFragment.reLoad();
			}
			else if (push.mPostType.equals("hbhelp") && mWebFragment.getCurrentUrl().equals("http://service.example/wordpress/?page_id=14"))
			{
				mWebFragment.reLoad();
			}
			else
			{
				sendPushNotification(push);
			}
		}
	}

	public void sendPushNotification(PushNotificationData push)
	{
		// The keys and the push_private value match those that onCreate reads from launch extras.
		Bundle data = new Bundle();
		data.putString("push_intent", "push_private");
		data.putString("post_id", push.mPostId);
		data.putString("post_type", push.mPostType);
		data.putString("user_id", push.mUserId);

		NotificationUtils.sendPrivateNotification(this, push.mTitle, push.mMessage, data);
	}

	public void handleSmsNotification(String message)
	{
		// The SMS text is forwarded only while the profile screen is on top; otherwise it is
		// ignored.
		if (SettingsProfileFragment.TAG.equals(FragmentUtil.getTopFragmentTag(this)))
		{
			mSettingsProfileFragment.handleSmsNotification(message);
		}
	}
}
