/*
 * Hosts the feed screen: a feed list fragment fills the container, and tapping a feed, opening a
 * push or Kakao link, or resuming with stored extras adds a feed view fragment above it with a
 * slide-in from the right. The feed view can add a like-member list above itself. The fragment
 * back stack drives the tab bar. Any entry hides the tab bar. An empty stack restores the feed tab
 * and the list's action bar, clears private notifications and reloads the last opened post in the
 * list. Intents from launch and onNewIntent go to the push, Kakao link and share handlers.
 * Feed-type pushes and Kakao post links only store their extras in mSavedExtras and set
 * mPassToResume, so onResume opens the feed.
 */
package com.ixvato.vsns.hairbotox.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.facebook.Session;
import com.ixvato.util.MLog;
import com.ixvato.vsns.hairbotox.R;
import com.ixvato.vsns.hairbotox.activity.base.FragmentActivityBase;
import com.ixvato.vsns.hairbotox.app.Const;
import com.ixvato.vsns.hairbotox.app.Preferences;
import com.ixvato.vsns.hairbotox.app.VsnsApp;
import com.ixvato.vsns.hairbotox.data.PushNotificationData;
import com.ixvato.vsns.hairbotox.data.Tab;
import com.ixvato.vsns.hairbotox.dialog.BaseDialog;
import com.ixvato.vsns.hairbotox.dialog.UpgradeDialog;
import com.ixvato.vsns.hairbotox.fragment.FeedLikeMemberListFragment;
import com.ixvato.vsns.hairbotox.fragment.FeedListFragment;
import com.ixvato.vsns.hairbotox.fragment.FeedViewFragment;
import com.ixvato.vsns.hairbotox.manager.NewTagManager;
import com.ixvato.vsns.hairbotox.manager.UsersManager;
import com.ixvato.vsns.hairbotox.util.FragmentUtil;
import com.ixvato.vsns.hairbotox.util.NotificationUtils;
import com.ixvato.vsns.hairbotox.util.VsnsUtils;

import java.util.ArrayList;

public class MainActivity extends FragmentActivityBase {

	private FeedListFragment 			mFeedListFragment;	// 피드 리스트 Fragment
	private FeedViewFragment 			mFeedViewFragment;	// 피드 뷰 Fragment
	private FeedLikeMemberListFragment	mFeedLikeMemberListFragment;	// 좋아요 멤버 Fragment

	/**
	 * Set by the intent handlers when a post should be opened later; onResume consumes
	 * mSavedExtras and clears the flag, so each stored intent opens a feed once.
	 */
	private boolean 					mPassToResume = false;	// onCreate Life Cycle에서 onResume으로 처리를 넘길 것인지의 여부
	private Bundle						mSavedExtras;	// 푸시 데이타
	/**
	 * Post last opened in the feed view; when the back stack empties, the list reloads it through
	 * loadJavaScript and the field is cleared, so a later empty stack does not reload it again.
	 */
	private String						mPostId = null;	// 처리중인 Post Id

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registers this activity as the app's current one; onResume registers it again if the
		// registered activity is finishing.
		VsnsApp.setActivity(MainActivity.this);
		initializeTabBar(Tab.FEED);
		setInflateContent(R.layout.activity_main);

		// 피드리스트 Fragment를 생성한다.
        if (savedInstanceState == null) {
        	FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
        	mFeedListFragment = FeedListFragment.newInstance();
        	// Tagged so the fragment can be found by tag after recreation.
        	ft.replace(R.id.containerFragment, mFeedListFragment, FeedListFragment.TAG);
            ft.commit();
        } else {
            // After recreation the fragment manager restores the list and feed view fragments, so
            // they are found by tag; the listeners are not restored and must be set again.
            mFeedListFragment = (FeedListFragment)getSupportFragmentManager().findFragmentByTag(FeedListFragment.TAG);
            mFeedViewFragment = (FeedViewFragment)getSupportFragmentManager().findFragmentByTag(FeedViewFragment.TAG);
            if (mFeedViewFragment != null)
            	mFeedViewFragment.setFeedViewListener(mFeedViewListener);
        }
        // Runs for both the new and the restored fragment, because the listener is held only on
        // the fragment instance.
        mFeedListFragment.setFeedListListener(mFeedListListener);

		// 백스택 변경에 따라 탭바와 액션바를 갱신한다.
		FragmentManager fm = getSupportFragmentManager();
        fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
           @Override
           public void onBackStackChanged() {
        	   // Any entry on the stack means a detail screen is shown, so the tab bar is hidden;
        	   // when one entry is left, for example after the like list is popped, the feed view
        	   // takes back the action bar.
        	   if (fm.getBackStackEntryCount() > 0) {
            	   initializeTabBar(Tab.NONE);
	   		        if (fm.getBackStackEntryCount() == 1)
	                	   mFeedViewFragment.restoreActionBar();
        	   }
        	   else {
	   		        initializeTabBar(Tab.FEED);
	    	        mFeedListFragment.restoreActionBar();
	    		    NotificationUtils.removePrivateNotification(MainActivity.this);

	    		    if (mPostId != null) {
	    		    	mFeedListFragment.loadJavaScript(mPostId);
	    		    	mPostId = null;
	    		    }
        	   }
            }
         });

		// 앱 버전 체크를 한다.
		NewTagManager.checkAppVersion(MainActivity.this, new NewTagManager.OnCheckVersionListener() {
			@Override
			public void onCheckFinished() {
				// The upgrade dialog is shown only once VsnsApp has not yet been flagged by
				// setConfirmedUpgrade, and not while this activity is finishing.
				if (NewTagManager.hasNewAppVersion(MainActivity.this) && !VsnsApp.isConfirmedUpgrade() && !isFinishing()) {
					UpgradeDialog dialog = new UpgradeDialog(MainActivity.this, new BaseDialog.OnDialogClickListener() {
						@Override
						public void onClickButton(int Id, Object... result) {
						}
					});
					dialog.show();
					VsnsApp.setConfirmedUpgrade();
				}
			}
		});

		// 다시 만들어진 경우 복원된 백스택이 이미 그 화면을 가지고 있다.
		if (savedInstanceState == null) {
			// isNew false makes the push handler parse the raw msgParam and msgTitle extras
			// instead of reading the post_id keys.
			handlePushNotification(getIntent(), false);	// 푸시메시지 처리한다.
			handleKakaoLink(getIntent());	// 카카오링크 처리
			handleActionSend(getIntent());
		}
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onBackPressed() {
		// 백스택이 비어 있으면 피드리스트에 백키를 넘기고, 아니면 피드뷰가 처리하지 않은 경우에만 기본 처리한다.
	    FragmentManager fm = getSupportFragmentManager();
	    // With an empty stack the list fragment receives the key and the default handling is not
	    // called here, so leaving the screen is up to the list; otherwise the default pop runs
	    // unless the feed view is on top and consumes the key itself.
	    if (fm.getBackStackEntryCount() == 0) {
	    	mFeedListFragment.onBackKey();
	    }
	    else {
            String topFragment = FragmentUtil.getTopFragmentTag(MainActivity.this);
            if (mFeedViewFragment == null || topFragment == null || !topFragment.equals(FeedViewFragment.TAG) || !mFeedViewFragment.onBackPressed())
				super.onBackPressed();
	    }
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Canceled results are ignored entirely, including Facebook login cancellations, which
		// therefore never reach the session.
		if (resultCode != RESULT_CANCELED) {
			switch (requestCode) {
				case Const.REQ_EDIT_FEED :
					// 새글 등록이후, 피드리스트를 새로고침합니다.
					refreshFeedList();
					break;
				case Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE:
	                // Forwards the Facebook login result so the active session can complete
	                // authorization.
	                Session.getActiveSession().onActivityResult(MainActivity.this, requestCode, resultCode, intent);
					break;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	// 푸시 메시지를 처리합니다.
	public void handlePushNotification(PushNotificationData push) {

		// The first branch is taken when any tagged fragment is on top or the app is not in front.
		// There, only a feed view on top of a foreground app, showing the same post, with a title
		// ending in 댓글, is refreshed in place; every other case becomes a system notification.
		String topFragment = FragmentUtil.getTopFragmentTag(MainActivity.this);
        if ( topFragment != null || !VsnsUtils.isAppRunningOnTop(MainActivity.this) ) {
        	if (topFragment == null || !topFragment.equals(FeedViewFragment.TAG) || !VsnsUtils.isAppRunningOnTop(MainActivity.this)) {
	        	sendPushNotification(push);
	        	return;
        	}
        	// FeedView인 경우에 자신의 게시물의 내용이 변경된 경우에만, 새로고침을 해준다.
        	else {
        		String postId = mFeedViewFragment.getArguments().getString("post_id");
        		if (postId.equals(push.mPostId) && push.mTitle.endsWith("댓글")) {
        			mFeedViewFragment.refreshFeedView();
        			return;
        		}
        		else {
        			sendPushNotification(push);
    	        	return;
        		}
        	}
        }

        // Reached only with no top fragment and the app in front: pushes from the logged-in user
        // and comment pushes are still notified, and anything else just refreshes the list.
        String userId = push.mUserId;
        if (userId.equals(UsersManager.getLoginUser().getId()) || push.mTitle.endsWith("댓글")) {
	    	sendPushNotification(push);
	    	return;
        }

        // 피드를 새로고침 합니다.
        refreshFeedList();
	}

	// 푸시 노티피케이션을 보낸다.
	public void sendPushNotification(PushNotificationData push) {
		// These keys match the ones handlePushNotification(Intent, true) reads directly in its
		// isNew branch.
		Bundle bundle = new Bundle();
		bundle.putString("push_intent", "push_private");
		bundle.putString("post_id", push.mPostId);
		bundle.putString("post_type", push.mPostType);
		bundle.putString("user_id", push.mUserId);
		NotificationUtils.sendPrivateNotification(MainActivity.this, push.mTitle, push.mMessage, bundle);
	}

	// Push나 카카오톡 메시지를 클릭해서 이 Activity를 발생시키면 처리한다.
	@Override
	protected void onNewIntent(Intent intent) {
		// 푸시 메시지 처리
		handlePushNotification(intent, true);
		// 카카오링크 처리
		handleKakaoLink(intent);
	    handleActionSend(intent);
		super.onNewIntent(intent);
	}

	public void refreshFeedList() {
		mFeedListFragment.refreshFeedList();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Takes the registration back when the activity registered in VsnsApp is finishing, for
		// example another screen that called setActivity and has since closed.
		if (VsnsApp.getActivity().isFinishing())
			VsnsApp.setActivity(this);
		NotificationUtils.removePrivateNotification(MainActivity.this);

		// Consumes the extras stored by the push or Kakao handlers; a title ending in 댓글 sets
		// pageDown, which reaches the feed view as page_down, and a missing title leaves it false.
		if (mPassToResume) {
			String postId = mSavedExtras.getString("post_id");
			String userId = mSavedExtras.getString("user_id");
			boolean pageDown = false;
			if (mSavedExtras.getString("title") != null) {
				if( mSavedExtras.getString("title").endsWith("댓글")) {
					pageDown = true;
				}
				else {
					pageDown = false;
				}
			}

			// An existing feed view on top is popped first, so the new one replaces it instead of
			// stacking on it.
			if (mFeedViewFragment != null && FeedViewFragment.TAG.equals(FragmentUtil.getTopFragmentTag(MainActivity.this))) {
				FragmentUtil.popFragment(this);
			}

			openFeed(postId, userId, false,pageDown);
			mFeedListFragment.refreshFeedList();
			mPassToResume = false;
		}
	}

	@Override
	protected void saveOrLoadProperties(boolean bSave, Bundle bun) {
	}

	public void openFeed(String postId, String userId, boolean openKeypad, boolean pageDown) {
		// Builds the post URL from the id, so postId 123 gives the URL ending in ?p=123, and takes
		// the same listener path as a tap in the list.
		mFeedListListener.onClickFeed("http://feed.example/wordpress/?p=" + postId, userId, postId, false,pageDown);
	}

	// 피드리스트 Fragment가 가지고 있는 Listener
	private FeedListFragment.FeedListListener mFeedListListener = new FeedListFragment.FeedListListener() {
		@Override
		public void onCreateFeed() {
			Intent i = new Intent(MainActivity.this, EditFeedActivity.class);
			// With REQ_EDIT_FEED, a result that is not canceled returns to onActivityResult, which
			// refreshes the list.
			startActivityForResult(i, Const.REQ_EDIT_FEED);
		}

		@Override
		public void onClickFeed(String url, String userId, final String postId, boolean openKeypad, boolean pageDown) {
			if (mFeedViewFragment != null)
				mFeedViewFragment = null;
			// A fresh fragment is made for each tap; its arguments carry url, user_id, post_id,
			// open_keypad and page_down, and post_id is also what handlePushNotification compares
			// against.
			mFeedViewFragment = FeedViewFragment.newInstance();
			mFeedViewFragment.setFeedViewListener(mFeedViewListener);

			mPostId = postId;

			Bundle bundle = new Bundle();
			bundle.putString("url", url);
			bundle.putString("user_id", userId);
			bundle.putString("post_id", postId);
			bundle.putBoolean("open_keypad", openKeypad);
			bundle.putBoolean("page_down", pageDown);

			mFeedViewFragment.setArguments(bundle);

			// Posted to the UI thread so the fragment is added there whichever thread calls this
			// listener.
			MainActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					FragmentUtil.addFragment(MainActivity.this, mFeedViewFragment, FeedViewFragment.TAG, FragmentUtil.SLIDING_FROM_RIGHT);
				}
			});
		}

		@Override
		public void onChangedSearchState(boolean isSearch) {
			// Search mode hides the tab bar and leaving it restores the feed tab.
			if (isSearch)
				initializeTabBar(Tab.NONE);
			else
				initializeTabBar(Tab.FEED);
		}

		@Override
		public void onClickNotice(String url) {
			Intent i = new Intent(MainActivity.this, MoreActivity.class);
			i.putExtra("notice_url", url);
			MainActivity.this.startActivity(i);
		}
	};

	// 피드 뷰 Fragment가 가지고 있는 Listener
	private FeedViewFragment.FeedViewListener mFeedViewListener = new FeedViewFragment.FeedViewListener() {

		@Override
		public void onClickLikeInfoList(String postId) {
			// A new like-list fragment is made for each call, keyed by post_id and added above the
			// feed view, which raises the back stack count past one.
			if (mFeedLikeMemberListFragment != null)
				mFeedLikeMemberListFragment = null;
			mFeedLikeMemberListFragment = FeedLikeMemberListFragment.newInstance();
			Bundle bundle = new Bundle();
			bundle.putString("post_id", postId);
			mFeedLikeMemberListFragment.setArguments(bundle);

			MainActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					FragmentUtil.addFragment(MainActivity.this, mFeedLikeMemberListFragment, FeedLikeMemberListFragment.TAG, FragmentUtil.SLIDING_FROM_RIGHT);
				}
			});
		}
	};


	/**
	 * Returns without action for intents that have no push_intent; for push_private, both
	 * notification counters in Preferences are reset to 0 before parsing.
	 */
	private void handlePushNotification(Intent intent, boolean isNew) {

		Bundle bundle = intent.getExtras();
		if (bundle == null || !bundle.containsKey("push_intent"))
			return;

		if (bundle.getString("push_intent").equals("push_private")) {
			String postId;
			String postType;
			String userId;

			Preferences.setPublicNotification(MainActivity.this, 0);
			Preferences.setPrivateNotification(MainActivity.this, 0);

			// A fresh launch parses the raw extras: msgParam id=12|type=hbnotice|user=u7 yields
			// post_id 12, post_type hbnotice and user_id u7, and msgTitle X : text yields title X;
			// a title without the separator stops processing.
			if (!isNew) {
				String params = bundle.getString("msgParam");
				MLog.d("intent parmas : " + params);
				if( params == null ) {
					return;
				}
				String titleArr[] = bundle.getString("msgTitle").split(" : ");
				if(titleArr.length < 2) {
					return;
				}
				String title =  titleArr[0];
				String paramArr[] = params.split("\\|");
				String idArr[] = paramArr[0].split("=");
				String typeArr[] = paramArr[1].split("=");
				String userArr[] = paramArr[2].split("=");

				postId = idArr[1];
				postType = typeArr[1];
				userId = userArr[1];

				bundle.putString("post_id", postId);
				bundle.putString("post_type", postType);
				bundle.putString("user_id", userId);

				bundle.putString("title", title);
			}
			else {
				postId = bundle.getString("post_id");
				postType =bundle.getString("post_type");
				userId = bundle.getString("user_id");
				bundle.getString("title");
			}

			// 값이 하나도 없으면 원본 메시지 파라미터로 다시 처리한다.
			if (postType == null && postId == null && userId == null) {
				handlePushNotification(intent, false);
				return;
			}

			// Notice and help posts open MoreActivity, and product, knowhow and promotion posts
			// open ReferenceActivity, each with the whole bundle; any other type is deferred to
			// onResume to open in the feed view.
			if ("hbnotice".equals(postType) || "hbhelp".equals(postType)) {
				Intent i = new Intent(MainActivity.this, MoreActivity.class);
				i.putExtras(bundle);
				startActivity(i);
			}
			else if ("hbproduct".equals(postType) || "hbknowhow".equals(postType) || "hbpromotion".equals(postType)) {
				Intent i = new Intent(MainActivity.this, ReferenceActivity.class);
				i.putExtras(bundle);
				startActivity(i);
			}
			else {
		   		mPassToResume = true;
		   		mSavedExtras = bundle;
			}
       } else if (bundle.getString("push_intent").equals("push_gcm")) {
    	   // push_gcm intents open ChatActivity with all of their extras.
    	   Intent i = new Intent(MainActivity.this, ChatActivity.class);
    	   i.putExtras(bundle);
    	   startActivity(i);
       }
	}

	//============================================= 카카오링크 처리 =============================================
	private void handleKakaoLink(Intent intent) {
		Bundle bundle = intent.getExtras();
		// Intents carrying push_intent are left to the push handler; type post is deferred to
		// onResume like a feed push, and hbpromotion opens ReferenceActivity with only url and
		// type.
		if (bundle != null && bundle.containsKey("type") && !bundle.containsKey("push_intent")) {
			String postType = bundle.getString("type");

			if( postType.equals("post") ) {
				bundle.putString("post_id", bundle.getString("post_id"));
				// The type value is copied to post_type so the bundle has the same keys as a
				// parsed push.
				bundle.putString("post_type", bundle.getString("type"));
				bundle.putString("user_id", bundle.getString("user_id"));

				mPassToResume = true;
				mSavedExtras = bundle;
			} else if( postType.equals("hbpromotion") ) {
				Intent i = new Intent(MainActivity.this, ReferenceActivity.class);
				i.putExtra("url", bundle.getString("url"));
				i.putExtra("type", "hbpromotion");

				startActivity(i);
			}
		}
	}

	//============================================= 다른앱의 텍스트 및 이미지 공유받기 =============================================
    // 다른 앱에서 텍스트 및 이미지를 공유받을 경우, 글쓰기 화면(EditFeedActivity)으로 넘겨준다.
    private void handleActionSend(Intent intent) {
        String action = intent.getAction();

        if (Intent.ACTION_SEND.equals(action)) {
            String type = intent.getType();
        	Intent i = new Intent(MainActivity.this, EditFeedActivity.class);
        	i.setAction(Intent.ACTION_SEND);
        	i.setType(type);

            // Image shares forward the EXTRA_STREAM list and plain text forwards EXTRA_TEXT; other
            // types start the editor with only the action and type.
            if (type.startsWith("image/")) {
            	ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            	i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
            } else if (type.equals("text/plain")) {
                String text = intent.getStringExtra(Intent.EXTRA_TEXT);
                i.putExtra(Intent.EXTRA_TEXT, text);
            }
        	// REQ_EDIT_FEED matches onActivityResult, so a posted share refreshes the feed list.
        	startActivityForResult(i, Const.REQ_EDIT_FEED);
        }
    }
}
