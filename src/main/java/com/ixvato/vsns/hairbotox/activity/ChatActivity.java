/*
 * Hosts the chat screens as a stack of fragments: the chat room list at the bottom, with message
 * and member-list fragments pushed above it. A back-stack listener switches the tab bar and titles
 * whenever that stack changes. Rooms are entered from list clicks, from launch or new-intent
 * extras, and from push data, and each of these paths goes through enterChatRoom, which first pops
 * back to the list. Member-list fragments get numbered tags from a shared counter that is raised
 * when one opens and lowered when one is popped after a create or add.
 */
package com.ixvato.vsns.hairbotox.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.ixvato.util.MLog;
import com.ixvato.vsns.hairbotox.R;
import com.ixvato.vsns.hairbotox.activity.base.FragmentActivityBase;
import com.ixvato.vsns.hairbotox.app.Const;
import com.ixvato.vsns.hairbotox.app.Preferences;
import com.ixvato.vsns.hairbotox.app.VsnsApp;
import com.ixvato.vsns.hairbotox.couchdb.CouchDB;
import com.ixvato.vsns.hairbotox.couchdb.ResultListener;
import com.ixvato.vsns.hairbotox.couchdb.model.ChatRoom;
import com.ixvato.vsns.hairbotox.couchdb.model.Message;
import com.ixvato.vsns.hairbotox.data.ChatRoomInfo;
import com.ixvato.vsns.hairbotox.data.ImageData;
import com.ixvato.vsns.hairbotox.data.PushNotificationData;
import com.ixvato.vsns.hairbotox.data.Tab;
import com.ixvato.vsns.hairbotox.database.ChatRoomData;
import com.ixvato.vsns.hairbotox.database.DatabaseManager;
import com.ixvato.vsns.hairbotox.fragment.ChatListFragment;
import com.ixvato.vsns.hairbotox.fragment.ChatMemberListFragment;
import com.ixvato.vsns.hairbotox.fragment.ChatMessageFragment;
import com.ixvato.vsns.hairbotox.manager.ChatRoomManager;
import com.ixvato.vsns.hairbotox.util.FragmentUtil;
import com.ixvato.vsns.hairbotox.util.NotificationUtils;
import com.ixvato.vsns.hairbotox.util.VsnsUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class ChatActivity extends FragmentActivityBase
{
	/**
	 * Numeric suffix for member-list fragment tags. It is raised by openMemberList and lowered by
	 * one after a chat room is created and by two after members are added.
	 */
	private int mMemberListCount;

	private ChatListFragment mChatListFragment;
	private ChatMessageFragment mChatMessageFragment;

	/**
	 * Id of the room last entered. onNewIntent compares it with the incoming id to decide between
	 * refreshing and switching rooms.
	 */
	private String mRoomId;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		VsnsApp.setActivity(this);

		initializeTabBar(Tab.CHAT);

		setInflateContent(R.layout.activity_main);

		// A fresh start adds the list fragment. After recreation the fragments already exist, so
		// both are looked up by tag, and the message fragment gets its listener again because
		// listeners are not restored.
		if(savedInstanceState == null){
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

			mChatListFragment = ChatListFragment.newInstance();
			ft.replace(R.id.containerFragment, mChatListFragment, ChatListFragment.TAG);
			ft.commit();
		}else{
			mChatListFragment = (ChatListFragment)getSupportFragmentManager().findFragmentByTag(ChatListFragment.TAG);
			mChatMessageFragment = (ChatMessageFragment)getSupportFragmentManager().findFragmentByTag(ChatMessageFragment.TAG);
			if(mChatMessageFragment != null) mChatMessageFragment.setChatMessageListener(mChatMessageListener);
		}
		// Set on both paths, since a restored list fragment carries no listener either.
		mChatListFragment.setChatListListener(new ChatListFragment.ChatListListener(){
			@Override
            public void onGetChatRoomsFinished() {}
			
			@Override
			public void onChatSelected(ChatRoom room) {
				mRoomId = room.getId();

				enterChatRoom(room, null);
            }

			@Override
			public void onCreateChat() {
				openMemberList(Const.GET_ALL_MEMBERS);
            }
		});
		
		final FragmentManager fm = getSupportFragmentManager();
		fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
		    @Override
			public void onBackStackChanged() {
		        // Any entry above the list hides the tab bar. The tag of the new top fragment
		        // picks which title to refresh, and member lists are matched by prefix because
		        // their tags carry the counter suffix.
		        if (fm.getBackStackEntryCount() > 0) {
		        	initializeTabBar(Tab.NONE);
		        	String tag = FragmentUtil.getTopFragmentTag(ChatActivity.this);
		        	if(tag.equals(ChatMessageFragment.TAG)){
		        		NotificationUtils.removePublicNotification(ChatActivity.this);
		        		mChatMessageFragment.refreshTitle();
		        	}else if(tag.startsWith(ChatMemberListFragment.TAG)){
		        		ChatMemberListFragment fragment = (ChatMemberListFragment)fm.findFragmentByTag(tag);
	                	fragment.refreshTitle();
		        	}
		        }else{
		        	// Back at the bare list: the chat tab returns and the room list is reloaded,
		        	// so changes made in deeper screens show up.
		        	initializeTabBar(Tab.CHAT);
		        	setTitle(R.string.chat_list);
		        	
		        	mChatListFragment.refreshChatRooms();
		        	mChatListFragment.getChatRooms();
		        }
		    }
		});
		
		mMemberListCount = 0;

		// After recreation the restored back stack already holds the room the extras opened.
		Bundle bundleData = getIntent().getExtras();
		if(bundleData != null && savedInstanceState == null){
			if(bundleData.containsKey("push_intent"))
			{
				// "push_gcm" is the same marker GCMIntentService puts on its extras. Here both
				// unread-notification counters are reset before the room opens.
				if(bundleData.getString("push_intent").equals("push_gcm"))
				{
					mRoomId = bundleData.getString("group_id");
					long count = bundleData.getLong("count");
					String message = bundleData.getString("message");
					Preferences.setPublicNotification(this, 0);
					Preferences.setPrivateNotification(this, 0);
					
					
					// Fallback room built from the extras with an empty title. It is replaced when
					// the local database holds a room with the same id.
					ChatRoom room = new ChatRoom(mRoomId, count, "");
					ArrayList<ChatRoomData> chatRoomDataList = DatabaseManager.getInstance().getChatRoomDataList();
					
					for(ChatRoomData chatRoomData : chatRoomDataList){
						if(chatRoomData.getId().equals(mRoomId)){
							room = new ChatRoom(chatRoomData);
							break;
						}
					}
					
					enterChatRoom(room, null);
				}
			}else{
				// Without the marker, the extras supply the title too, and their message is handed
				// on to the message fragment through enterChatRoom.
				String roomId = bundleData.getString("group_id");
				long count = bundleData.getLong("count");
				String title = bundleData.getString("title");
				String message = bundleData.getString("message");
				
				enterChatRoom(new ChatRoom(roomId, count, title), message);
			}
		}
	}

	@Override
	protected void saveOrLoadProperties(boolean bSave, Bundle bundle)
	{
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void finish()
	{
		super.finish();
		// Passing 0, 0 turns off the closing animation.
		overridePendingTransition(0, 0);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Takes back the app's current-activity slot only when the activity held there is already
		// finishing.
		if(VsnsApp.getActivity().isFinishing()){
			VsnsApp.setActivity(this);
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		Bundle bundleData = intent.getExtras();

		String roomId = bundleData.getString("group_id");
		long count = bundleData.getLong("count");
		String message = bundleData.getString("message");

		MLog.d("onNewIntent : " + mChatMessageFragment + ", " + FragmentUtil.getTopFragmentTag(this) + ", " + roomId + ", " +mRoomId);
		
		// Refreshes in place only when the message fragment is on top and showing the same room.
		// Any other case loads the list and enters the new room, which pops whatever is open.
		if(mChatMessageFragment != null && ChatMessageFragment.TAG.equals(FragmentUtil.getTopFragmentTag(this)) && roomId.equals(mRoomId)){
			Preferences.setPublicNotification(this, 0);
            Preferences.setPrivateNotification(this, 0);
			
			refreshChatMessages();
		}else{
			mRoomId = roomId;
			mChatListFragment.getChatRooms();
			enterChatRoom(new ChatRoom(mRoomId, count, ""), null);
		}
	}
	
	public void handlePushNotification(PushNotificationData push){
		String topFragmentName = FragmentUtil.getTopFragmentTag(this);
		// With no current room the id is "", which never matches a push group id, so the
		// notification branch runs.
		String currentRoomID = ChatRoomManager.getCurrentRoom() == null? "" : ChatRoomManager.getCurrentRoom().getId();
		
		// All four must hold to refresh silently. For example, the same room open while the app is
		// in the background still reloads the list and posts a notification.
		if(topFragmentName != null && topFragmentName.equals(ChatMessageFragment.TAG) && currentRoomID.equals(push.mGroupId) && VsnsUtils.isAppRunningOnTop(this)){
			refreshChatMessages();
		}else{
			mChatListFragment.getChatRooms();
			mChatListFragment.getNewChat();

			sendPushNotification(push);
		}
	}
	
	public void sendPushNotification(PushNotificationData push){
		Bundle bundleData = new Bundle();
		bundleData.putString("group_id", push.mGroupId);
		NotificationUtils.sendPublicNotification(this, push.mTitle, push.mMessage, bundleData);
	}

	@Override
	public void onBackPressed()
	{
		String topFragment = FragmentUtil.getTopFragmentTag(this);
		// The message fragment gets the back press first. The activity handles it when nothing is
		// on the stack, when another fragment is on top, or when the message fragment returns
		// false.
		if(topFragment == null || !(topFragment.equals(ChatMessageFragment.TAG) && mChatMessageFragment.onBackPressed())){
			super.onBackPressed();
		}
	}
	
    @Override
    public void createChatRoom(ChatRoomInfo roomInfo, String message) {
    	super.createChatRoom(roomInfo, message);
    }

    @Override
    protected void onCreateChatRoomSucceded(HashMap<String, String> result, String message) {
    	// Removes the member list the room was created from, and drops the counter by one to
    	// match.
    	FragmentUtil.popFragment(this);

    	mMemberListCount--;
        
        mChatListFragment.getChatRooms();
        
        super.onCreateChatRoomSucceded(result, message);    
    }

    @Override
    protected void onCreateChatRoomFail() {
    	super.onCreateChatRoomFail();
    }

    @Override
    protected void enterChatRoom(ChatRoom room, String message) {
    	// A null room is ignored and the stack is left as it is.
    	if(room != null)
    	{
    		// Pop everything above the chat list
    		while(true){
    			// Pops until the list fragment or an empty stack is reached, so only one room
    			// screen is ever above the list.
    			String name = FragmentUtil.getTopFragmentTag(this);
    	        if(name == null) break;
    	        if(name.equals(ChatListFragment.TAG)) break;
    	        
    	        FragmentUtil.popFragment(this);
    		}	 			
    		
	    	// The title is rebuilt from the room data, replacing any title the caller passed in,
	    	// before the room becomes current.
	    	room.setTitle(ChatRoomManager.makeRoomTitle(this, room));
	        ChatRoomManager.setCurrentRoom(room);
	        
        	if(mChatMessageFragment != null) mChatMessageFragment = null;
        	
        	// A new fragment is used for every room. Any message from the caller is loaded into it
        	// before it is added.
        	mChatMessageFragment = ChatMessageFragment.getInstance();
        	mChatMessageFragment.initMessages(message);
        
        	FragmentUtil.addFragment(this, mChatMessageFragment, ChatMessageFragment.TAG, FragmentUtil.SLIDING_FROM_RIGHT);
        	mChatMessageFragment.setChatMessageListener(mChatMessageListener);
    	}
    }

    /**
     * Routes message-screen events to member lists, the image viewer, and the list fragment, so
     * the list can reflect name changes and exits.
     */
    private ChatMessageFragment.ChatMessageListener mChatMessageListener = new ChatMessageFragment.ChatMessageListener(){                 	
                @Override
                public void onOpenMemberList() {
                	openMemberList(Const.GET_JOINED_MEMBERS);
                }

                @Override
                public void onClickImage(ArrayList<ImageData> imageList, int pos) {
					Bundle bundleData = new Bundle();
					bundleData.putParcelableArrayList("image_list", imageList);
					bundleData.putInt("viewer_type", Const.VIEWER_BY_ID);
					bundleData.putInt("position", pos);
					Intent intent = new Intent(ChatActivity.this, ImageViewActivity.class);
					intent.putExtras(bundleData);
					startActivity(intent);
                }

				@Override
                public void onClickResend(Message message) {
					mChatMessageFragment.resendMessage(message);
                }

				@Override
                public void onClickDeleteFailedMessage(Message message) {
					mChatMessageFragment.popWaitingMessage(message, false);
                }
				
				@Override
				public void onUpdateChatGroupName() {
					mChatListFragment.updateChatGroupName();
                }

				@Override
                public void onExitChat() {
					mChatListFragment.exitChat();
                }
    };

    private void openMemberList(int mode){
    	ChatMemberListFragment fragment = new ChatMemberListFragment();
        fragment.setChatMemberListListener(mChatMemberListListener);
        fragment.setMode(mode);
        // Post-increment: with the counter at 0 the tag is the member-list TAG plus "0" and the
        // counter becomes 1, so stacked member lists never share a tag.
        FragmentUtil.addFragment(this, fragment, ChatMemberListFragment.TAG + mMemberListCount++, FragmentUtil.SLIDING_FROM_RIGHT);
    }
    
    private ChatMemberListFragment.ChatMemberListListener mChatMemberListListener = new ChatMemberListFragment.ChatMemberListListener(){
    	@Override
        public void onSelectedChatMembersToCreate(ChatRoomInfo roomInfo) {
    		// Success and failure come back through onCreateChatRoomSucceded and
    		// onCreateChatRoomFail.
    		createChatRoom(roomInfo, null);
        }

    	@Override
        public void onSelectedChatMembersToAdd(ChatRoomInfo roomInfo) {
    		CouchDB.addChatMemberAsync(roomInfo, mAddChatMemeberListener, VsnsApp.getActivity(), true);
        }
        
    	@Override
        public void onAddMembers() {
    		// Opens a second member list on top of the joined-members list, which is why a
    		// successful add pops twice.
    		openMemberList(Const.GET_BESIDES_MEMBERS);
        }
    };
    
    private ResultListener<HashMap<String, Object>> mAddChatMemeberListener = new ResultListener<HashMap<String, Object>>(){
    	@Override
    	public void onResultsSucceded(HashMap<String, Object>result) {
    		// Pops both member lists stacked by the add flow and lowers the counter by the same
    		// two.
    		FragmentUtil.popFragment(ChatActivity.this);
    		FragmentUtil.popFragment(ChatActivity.this);
    		mMemberListCount-=2;
    		
    		if(result != null){
	    		String roomId = (String) result.get("group_id");
	    		String roomName = (String) result.get("user_name");
	    		// The cast unboxes "user_cnt", so a missing count throws here.
	    		int memberCount = (Integer) result.get("user_cnt");
	    		
	    		// 목록의 방이 현재 방과 같은 객체이므로, 방 화면이 먼저 바뀐 인원 수를 본다
	    		mChatMessageFragment.updateChatInfo(roomName, memberCount);
	    		mChatListFragment.updateChatInfo(roomId, roomName, memberCount);
    		}
		}

    	@Override
    	public void onResultsFail() {
		}
	};
    
	/**
	 * Assumes a message fragment exists; callers check that it is on top first.
	 */
	public void refreshChatMessages(){
        mChatMessageFragment.refreshMessages();
    }
	
	public void updateNewTag(String roomId){
		mChatListFragment.updateNewTag(roomId);
	}
	
	public void updateTabNewTag(boolean isExsist){
		// Shows or clears the new-item mark on the chat tab.
		mTabManager.updateChat(isExsist);
	}
}
