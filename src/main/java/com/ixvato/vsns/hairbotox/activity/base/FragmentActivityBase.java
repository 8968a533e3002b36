package com.ixvato.vsns.hairbotox.activity.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.ixvato.vsns.hairbotox.GCMIntentService;
import com.ixvato.vsns.hairbotox.R;
import com.ixvato.vsns.hairbotox.activity.ChatActivity;
import com.ixvato.vsns.hairbotox.activity.MoreActivity;
import com.ixvato.vsns.hairbotox.app.VsnsApp;
import com.ixvato.vsns.hairbotox.couchdb.CouchDB;
import com.ixvato.vsns.hairbotox.couchdb.ResultListener;
import com.ixvato.vsns.hairbotox.couchdb.model.ChatRoom;
import com.ixvato.vsns.hairbotox.data.ChatRoomInfo;
import com.ixvato.vsns.hairbotox.data.PushNotificationData;
import com.ixvato.vsns.hairbotox.data.Tab;
import com.ixvato.vsns.hairbotox.manager.NewTagManager;
import com.ixvato.vsns.hairbotox.manager.TabManager;
import com.ixvato.vsns.hairbotox.util.NotificationUtils;

import java.util.HashMap;

/**
 * 모든 화면의 기본 Activity<br>
 *
 * 화면 틀(R.layout.activity_main)은 내용 영역(containerFragment)과 하단 탭바(layoutTabBar)로 되어 있다.
 * 각 화면은 setInflateContent로 내용 layout을 정하고, initializeTabBar로 탭바를 보이거나 숨긴다.<br>
 * 화면이 앞에 있는 동안 GCMIntentService.PUSH 로컬 브로드캐스트를 받아 handlePushNotification으로 넘긴다.
 */
public abstract class FragmentActivityBase extends SherlockFragmentActivity
{
	protected TabManager mTabManager;

	private BroadcastReceiver mPushReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			PushNotificationData push = getPushNotificationData(intent.getExtras());

			// 채팅 푸시(push_gcm)는 ChatActivity가, 그 외 푸시(push_private)는 나머지 화면이 처리한다.
			// 처리할 화면이 아니면 알림만 띄운다.
			if ("push_gcm".equals(push.mType) == (FragmentActivityBase.this instanceof ChatActivity))
				handlePushNotification(push);
			else
				notifyPushNotification(push);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// 탭바는 내용보다 먼저 만들어질 수 있으므로 화면 틀을 먼저 붙인다.
		setContentView(R.layout.activity_main);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		VsnsApp.getLocalBroadcastManager().registerReceiver(mPushReceiver, new IntentFilter(GCMIntentService.PUSH));

		// 탭바가 있는 화면은 돌아올 때마다 탭의 새 글 표시를 갱신한다.
		if (mTabManager != null)
			NewTagManager.updateNewTag(this, mTabManager);
	}

	@Override
	protected void onPause()
	{
		VsnsApp.getLocalBroadcastManager().unregisterReceiver(mPushReceiver);

		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		saveOrLoadProperties(true, outState);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		saveOrLoadProperties(false, savedInstanceState);
	}

	/**
	 * 화면의 값을 Bundle에 저장(bSave=true)하거나 다시 읽는다(bSave=false).
	 */
	protected abstract void saveOrLoadProperties(boolean bSave, Bundle bundle);

	/**
	 * 화면의 내용 layout을 정한다. activity_main이면 화면 틀의 containerFragment에 fragment를 담는 화면이고,
	 * 다른 layout은 containerFragment 안에 넣는다. 이전 내용은 지운다.
	 */
	protected void setInflateContent(int layoutResource)
	{
		if (layoutResource == R.layout.activity_main)
			return;

		ViewGroup container = (ViewGroup) findViewById(R.id.containerFragment);
		container.removeAllViews();
		getLayoutInflater().inflate(layoutResource, container, true);
	}

	protected void initializeActionBar(String titleString, int iconResource)
	{
		ActionBar ab = getSupportActionBar();

		if (iconResource > 0) {
			ab.setIcon(iconResource);
		}

		ab.setDisplayShowHomeEnabled(iconResource > 0);
		ab.setDisplayShowTitleEnabled(false);
		ab.setDisplayHomeAsUpEnabled(false);
		ab.setHomeButtonEnabled(true);
		ab.setDisplayShowCustomEnabled(true);
		ab.setCustomView(R.layout.view_custom_title);

		if (titleString != null && !titleString.equals("")) {
			setTitle(titleString);
		}
	}

	protected void initializeActionBar(int titleStringResource, int iconResource)
	{
		initializeActionBar(getResources().getString(titleStringResource), iconResource);
	}

	/**
	 * ActionBar의 기본 제목은 숨겨져 있으므로 custom view의 제목(tvTitle)에도 쓴다.
	 * setTitle(int)도 이 메소드를 거친다.
	 */
	@Override
	public void setTitle(CharSequence title)
	{
		super.setTitle(title);

		ActionBar ab = getSupportActionBar();
		if (ab != null && ab.getCustomView() != null)
		{
			TextView tvTitle = (TextView) ab.getCustomView().findViewById(R.id.tvTitle);
			if (tvTitle != null)
				tvTitle.setText(title);
		}
	}

	/**
	 * Tab.NONE이면 탭바를 숨기고, 그 외에는 탭바를 보인다. 탭바는 처음 보일 때 그 탭으로 만든다.
	 */
	protected void initializeTabBar(Tab tab)
	{
		View tabBar = findViewById(R.id.layoutTabBar);

		if (tab == Tab.NONE)
		{
			tabBar.setVisibility(View.GONE);
			return;
		}

		tabBar.setVisibility(View.VISIBLE);
		if (mTabManager == null)
			mTabManager = new TabManager(this, tab);
	}

	//============================================= 채팅방 =============================================

	/**
	 * 서버에 채팅방을 만들고, 성공하면 그 방으로 들어간다. message는 방에 들어가서 보낼 글이다.
	 */
	public void createChatRoom(ChatRoomInfo roomInfo, final String message)
	{
		CouchDB.createChatRoomAsync(roomInfo, new ResultListener<HashMap<String, String>>()
		{
			@Override
			public void onResultsSucceded(HashMap<String, String> result)
			{
				if (result != null && result.get("group_id") != null)
					onCreateChatRoomSucceded(result, message);
				else
					onCreateChatRoomFail();
			}

			@Override
			public void onResultsFail()
			{
				onCreateChatRoomFail();
			}
		}, this, true);
	}

	/**
	 * result : "group_id", "user_name"(참여자 이름), "user_cnt"(참여자 수)
	 */
	protected void onCreateChatRoomSucceded(HashMap<String, String> result, String message)
	{
		String count = result.get("user_cnt");
		ChatRoom room = new ChatRoom(result.get("group_id"), count == null ? 0 : Long.parseLong(count), result.get("user_name"));

		enterChatRoom(room, message);
	}

	protected void onCreateChatRoomFail()
	{
	}

	/**
	 * 채팅 화면(ChatActivity)을 열어 그 방으로 들어간다. ChatActivity는 이 메소드를 재정의해 직접 방을 연다.
	 */
	protected void enterChatRoom(ChatRoom room, String message)
	{
		Intent intent = new Intent(this, ChatActivity.class);
		intent.putExtra("group_id", room.getId());
		intent.putExtra("count", room.getCount());
		intent.putExtra("title", room.getUserName());
		intent.putExtra("message", message);
		startActivity(intent);
	}

	//============================================= 내 프로필 =============================================

	public void gotoMyProfile()
	{
		openMyProfile();
	}

	/**
	 * 더보기 화면(MoreActivity)의 내 프로필을 연다. MoreActivity는 이 메소드를 재정의해 직접 연다.
	 */
	protected void openMyProfile()
	{
		Intent intent = new Intent(this, MoreActivity.class);
		intent.putExtra("profile_intent", true);
		startActivity(intent);
	}

	//============================================= 푸시 =============================================

	/**
	 * 화면이 앞에 있을 때 받은 푸시를 처리한다. 처리하지 않는 화면은 알림만 띄운다.
	 */
	public void handlePushNotification(PushNotificationData push)
	{
		notifyPushNotification(push);
	}

	/**
	 * 채팅 푸시는 채팅 알림으로, 그 외 푸시는 게시물 알림으로 띄운다.
	 */
	private void notifyPushNotification(PushNotificationData push)
	{
		String title = push.mTitle == null ? getString(R.string.app_name) : push.mTitle;
		Bundle bundle = new Bundle();

		if ("push_gcm".equals(push.mType))
		{
			// GCMIntentService.triggerNotification과 같이 내용이 없으면 알리지 않는다.
			if (push.mMessage == null)
				return;

			bundle.putString("group_id", push.mGroupId);
			NotificationUtils.sendPublicNotification(this, title, push.mMessage, bundle);
		}
		else
		{
			bundle.putString("push_intent", "push_private");
			bundle.putString("post_id", push.mPostId);
			bundle.putString("post_type", push.mPostType);
			bundle.putString("user_id", push.mUserId);
			NotificationUtils.sendPrivateNotification(this, title, push.mMessage, bundle);
		}
	}

	/**
	 * 브로드캐스트의 extras를 PushNotificationData로 만든다.<br>
	 * push_gcm (GCMIntentService) : title, message, group_id<br>
	 * push_private (PushBroadcastReceiver) : msgTitle "제목 : 내용", msgParam "id=글번호|type=글종류|user=작성자"
	 */
	private PushNotificationData getPushNotificationData(Bundle extras)
	{
		String type = extras.getString("push_intent");
		String title = extras.getString("title");
		String message = extras.getString("message");
		String postId = extras.getString("post_id");
		String postType = extras.getString("post_type");
		String userId = extras.getString("user_id");

		if ("push_private".equals(type))
		{
			String[] titles = extras.getString("msgTitle", "").split(" : ", 2);
			title = titles[0];
			message = titles.length > 1 ? titles[1] : "";

			String[] params = extras.getString("msgParam", "").split("\\|");
			postId = getParamValue(params, 0);
			postType = getParamValue(params, 1);
			userId = getParamValue(params, 2);
		}

		return new PushNotificationData(type, title, message, extras.getString("group_id"), postId, postType, userId);
	}

	/**
	 * "key=value" 항목의 value. 항목이 없으면 "".
	 */
	private static String getParamValue(String[] params, int index)
	{
		if (index >= params.length)
			return "";

		int pos = params[index].indexOf('=');
		return pos < 0 ? "" : params[index].substring(pos + 1);
	}
}
