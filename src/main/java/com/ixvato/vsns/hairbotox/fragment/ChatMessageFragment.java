/*
 * Shows one chat room: its message list, text input, emoticon pager, gallery attachments and a
 * room menu for exit, members, notifications and renaming. Messages are read from the local
 * database by selectMessage and replaced by server results in updateMessage. Outgoing ones go
 * through MessageSender and sit in a waiting list until popWaitingMessage or markFailed settles
 * them. combineMessages builds the displayed list as confirmed messages followed by waiting ones,
 * all held in static fields shared with the adapter. While resumed, a Timer asks for a server
 * update every 10 seconds, and scrolling to the top loads older rows. The typed draft is saved per
 * room in onDestroyView and restored in onCreateView.
 */
package com.ixvato.vsns.hairbotox.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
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
import com.ixvato.util.MLog;
import com.ixvato.util.NetworkManager;
import com.ixvato.util.RecycleUtil;
import com.ixvato.vsns.hairbotox.R;
import com.ixvato.vsns.hairbotox.activity.ChatActivity;
import com.ixvato.vsns.hairbotox.activity.GalleryActivity;
import com.ixvato.vsns.hairbotox.adapter.ChatMessageAdapter;
import com.ixvato.vsns.hairbotox.adapter.EmoticonPagerAdapter;
import com.ixvato.vsns.hairbotox.adapter.PagesAdapter;
import com.ixvato.vsns.hairbotox.app.Const;
import com.ixvato.vsns.hairbotox.app.Preferences;
import com.ixvato.vsns.hairbotox.couchdb.CouchDB;
import com.ixvato.vsns.hairbotox.couchdb.ResultListener;
import com.ixvato.vsns.hairbotox.couchdb.model.ChatRoom;
import com.ixvato.vsns.hairbotox.couchdb.model.Message;
import com.ixvato.vsns.hairbotox.data.EmoticonData;
import com.ixvato.vsns.hairbotox.data.ImageData;
import com.ixvato.vsns.hairbotox.database.ChatRoomData;
import com.ixvato.vsns.hairbotox.database.DatabaseManager;
import com.ixvato.vsns.hairbotox.database.MessageData;
import com.ixvato.vsns.hairbotox.database.TypedTextData;
import com.ixvato.vsns.hairbotox.dialog.BaseDialog;
import com.ixvato.vsns.hairbotox.dialog.ChangeRoomNameDialog;
import com.ixvato.vsns.hairbotox.dialog.ProgressDialog;
import com.ixvato.vsns.hairbotox.fragment.base.FragmentBase;
import com.ixvato.vsns.hairbotox.manager.ChatRoomManager;
import com.ixvato.vsns.hairbotox.manager.GalleryManager;
import com.ixvato.vsns.hairbotox.manager.TimeMeasurer;
import com.ixvato.vsns.hairbotox.messageshandling.MessageSender;
import com.ixvato.vsns.hairbotox.messageshandling.MessagesUpdater;
import com.ixvato.vsns.hairbotox.util.NotificationUtils;
import com.ixvato.vsns.hairbotox.view.ExtendedViewPager;
import com.ixvato.vsns.hairbotox.view.ScrollListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Used as one shared instance through getInstance; the message lists, list view and adapter are
 * static, so they persist across calls until onDestroyView nulls them.
 */
public class ChatMessageFragment extends FragmentBase implements View.OnClickListener {
	public static String TAG = ChatMessageFragment.class.getSimpleName();
	/**
	 * Created lazily by getInstance and reset in onDestroyView; setChatMessages() with no argument
	 * reads this instance's view, so it needs a created view.
	 */
	private static ChatMessageFragment mInstance = null;
	/**
	 * Replaced as a pair in startTimer and nulled as a pair in stopTimer.
	 */
	private ReloadTimerTask mTimerTask;
	private Timer mTimer;

	private static ScrollListView mChatMessageList;
	/**
	 * The list the adapter shows; changed in place with clear and addAll, then
	 * notifyDataSetChanged, by combineMessages, selectMessage and updateMessage.
	 */
	private static ArrayList<Message> mMessages = null;
	/**
	 * Messages loaded from the database or server, plus sends confirmed through
	 * combineMessages(message); always placed before waiting messages in mMessages.
	 */
	private static ArrayList<Message> mValidMessages = null;
	/**
	 * Outgoing messages not yet confirmed, kept sorted by Message's natural order and matched by
	 * getCTime; created on first push, not in setChatMessages.
	 */
	private static ArrayList<Message> mWaitingMessages = null;
	private static ChatMessageAdapter mChatMessageAdapter;

	private LinearLayout mMemberList;
	private LinearLayout mNoti;
	private ImageView ivNotiOnOff;
	/**
	 * 1 means notifications on; toggles use 1 - value, so 1 becomes 0 and 0 becomes 1.
	 */
	private int mPushOnOff;
	private LinearLayout mExitRoom;
	private LinearLayout mChangeName;
	private Button mBtnSend;
	private ImageButton mBtnGallery;
	private ImageButton mBtnEmoticon;
	private EditText mEtChat;

	private LinearLayout mEmoticonLayout;
	private ExtendedViewPager mVpEmoticons;
	private GridView mGvPages;
	private EmoticonPagerAdapter mEmoticonPagerAdapter;
	private PagesAdapter mPagesAdapter;
	private ChatMessageListener mListener;

	private RelativeLayout mMoreChatLayout;

	public static boolean mIsVisible = false;

	private MenuItem mMenuNoti;
	private ProgressDialog mProgressDialog = null;
	/**
	 * Last update type passed to selectMessage or updateMessage ("pol" or "scroll" here), exposed
	 * through getUpdateType.
	 */
	private String mUpdateType;

	public interface EmoticonListener {
		public void onClick(EmoticonData emoticon);
	}

	public interface ChatMessageListener {
		public void onClickImage(ArrayList<ImageData> imageData, int pos);

		public void onClickResend(Message message);

		public void onExitChat();

		public void onOpenMemberList();

		public void onUpdateChatGroupName();

		public void onClickDeleteFailedMessage(Message message);

	}

	public interface PageListener {
		public void onClick(int pagePosition);
	}

	/**
	 * Works out scroll direction in onScrollStateChanged by comparing first visible positions,
	 * then onScroll loads older messages when the top row is reached while moving up.
	 */
	private class MessageScrollListener implements AbsListView.OnScrollListener {
		private boolean mIsScrollingUp;
		private int mLastFirstVisibleItem;

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Example: the first visible row moves from 5 to 0, a state change sets
			// mIsScrollingUp, then onScroll sees row 0 and loads; scrolling down to the top never
			// loads.
			boolean loadMore = firstVisibleItem == 0 && mIsScrollingUp == true;

			if (loadMore) {
				// onScroll fires repeatedly at the top, so the isLoading check stops a new load
				// while one is already running.
				if (MessagesUpdater.isLoading() == false) {
					// Reads a larger page from the local database first, then asks the server for
					// an update.
					selectMessage("scroll");
					reloadMessage();
				}
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			final int currentFirstVisibleItem = view.getFirstVisiblePosition();

			if (currentFirstVisibleItem > mLastFirstVisibleItem) {
				mIsScrollingUp = false;
			} else if (currentFirstVisibleItem < mLastFirstVisibleItem) {
				mIsScrollingUp = true;
			}
			mLastFirstVisibleItem = currentFirstVisibleItem;
		}
	}

	/**
	 * The framework recreates fragments through a public no-argument constructor, so this must
	 * stay.
	 */
	public ChatMessageFragment() {

	}

	public static ChatMessageFragment getInstance() {
		if (mInstance == null) {
			mInstance = new ChatMessageFragment();
		}

		return mInstance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Needs ChatRoomManager's current room set before the view is built, since the push state
		// and title read from it.
		View v = inflater.inflate(R.layout.fragment_chat_message, null);

		mPushOnOff = ChatRoomManager.getCurrentRoom().getPushOnOff();

		initialize(v);

		setHasOptionsMenu(true);
		initializeActionBar(null, R.drawable.btn_ab_back_violet_selector);
		setTitle(ChatRoomManager.getRoomTitle(), ChatRoomManager.getRoomCount());

		// Tapping an emoticon sends it at once, with no step through the text field.
		mEmoticonPagerAdapter = new EmoticonPagerAdapter(getActivity(), new EmoticonListener() {

			@Override
			public void onClick(EmoticonData emoticon) {
				sendEmoticon(emoticon);
			}
		});
		mVpEmoticons.setAdapter(mEmoticonPagerAdapter);
		mVpEmoticons.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			// Keeps the page-indicator grid in step with swipes.
			@Override
			public void onPageSelected(int pos) {
				mPagesAdapter.setSelected(pos);
				mPagesAdapter.notifyDataSetChanged();
			}
		});

		// One indicator column per emoticon page, so 4 pages give a single row of 4 cells.
		int pageCount = mEmoticonPagerAdapter.getCount();
		mPagesAdapter = new PagesAdapter(getActivity(), pageCount, new PageListener() {
			@Override
			public void onClick(int pagePosition) {
				mVpEmoticons.setCurrentItem(pagePosition);
				mPagesAdapter.setSelected(pagePosition);
				mPagesAdapter.notifyDataSetChanged();
			}
		});
		mGvPages.setAdapter(mPagesAdapter);
		mGvPages.setOnItemClickListener(mPagesAdapter);
		mGvPages.setNumColumns(pageCount);

		// Restores the last stored page only if it still exists; a stored 5 with 4 pages is
		// ignored and the pager stays where it is.
		int pagePosition = Preferences.getEmoticonPage(getActivity());
		if (pagePosition < pageCount) {
			mVpEmoticons.setCurrentItem(pagePosition);
			mPagesAdapter.setSelected(pagePosition);
			mPagesAdapter.notifyDataSetChanged();
		}

		// Draft key is "chat" plus the room id, for example "chat42"; onDestroyView writes under
		// the same key.
		String id = "chat"+ChatRoomManager.getRoomId();
		String typedText = DatabaseManager.getInstance().getTypedText(id);
		if (typedText != null && typedText.length()>0) {
			mEtChat.setText(typedText);
			mEtChat.setSelection(mEtChat.length());
		}


		return v;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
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

	/**
	 * Binds views and sends all button and panel clicks to this fragment's onClick; onCreateView
	 * relies on it having set mVpEmoticons and mGvPages before attaching their adapters.
	 */
	private void initialize(View v) {

		mMoreChatLayout = (RelativeLayout) v.findViewById(R.id.layoutMoreChat);
		ivNotiOnOff = (ImageView) v.findViewById(R.id.ivNoti);
		mExitRoom = (LinearLayout) v.findViewById(R.id.vExitRoom);
		mExitRoom.setOnClickListener(this);

		mMemberList = (LinearLayout) v.findViewById(R.id.vMemberList);
		mMemberList.setOnClickListener(this);

		mNoti = (LinearLayout) v.findViewById(R.id.vNoti);
		mNoti.setOnClickListener(this);

		mChangeName = (LinearLayout) v.findViewById(R.id.vChangeName);
		mChangeName.setOnClickListener(this);

		mBtnSend = (Button) v.findViewById(R.id.btnSend);
		mBtnSend.setOnClickListener(this);
		mBtnGallery = (ImageButton) v.findViewById(R.id.btnGallery);
		mBtnGallery.setOnClickListener(this);
		mBtnEmoticon = (ImageButton) v.findViewById(R.id.btnEmoticon);
		mBtnEmoticon.setOnClickListener(this);

		mEtChat = (EditText) v.findViewById(R.id.etChat);
		mEtChat.setOnClickListener(this);
		mEtChat.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Focusing the input closes the emoticon panel so it and the keyboard are not
				// shown together.
				if (hasFocus && mEmoticonLayout.getVisibility() == View.VISIBLE) {
					setEmoticonsLayout(false);
				}
			}
		});
		mEtChat.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The send button text turns white only while the field holds at least one
				// character.
				if (s.toString().length() > 0) {

					mBtnSend.setTextColor(getResources().getColor(android.R.color.white));
				} else {
					mBtnSend.setTextColor(getResources().getColor(R.color.send_btn_text));
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		mEmoticonLayout = (LinearLayout) v.findViewById(R.id.layoutEmoticon);
		mVpEmoticons = (ExtendedViewPager) v.findViewById(R.id.vpEmoticons);
		mGvPages = (GridView) v.findViewById(R.id.gvPages);
		// Attaches the message list and adapter to this new view.
		setChatMessages(v);

	}

	/**
	 * Empties all three lists without notifying the adapter; a non-null content is then sent as a
	 * text message.
	 */
	public void initMessages(final String content) {
		if (mMessages != null) {
			mMessages.clear();
		}
		if (mValidMessages != null) {
			mValidMessages.clear();
		}
		if (mWaitingMessages != null) {
			mWaitingMessages.clear();
		}

		if (content!=null) {
			MessageSender.send(getActivity(), false, Const.MESSAGE_TEXT, content, false);

		}
	}

	public void setChatMessages() {
		setChatMessages(mInstance.getView());
	}

	/**
	 * Creates the lists when missing and reuses the static adapter across views, pointing it at
	 * the current mMessages with setItems.
	 */
	public void setChatMessages(View v) {
		if (mMessages == null) {
			mMessages = new ArrayList<Message>();
		}
		if (mValidMessages == null) {
			mValidMessages = new ArrayList<Message>();
		}

		mChatMessageList = (ScrollListView) v.findViewById(R.id.lvMessages);
		// A fresh scroll listener per view, so its direction state starts from zero.
		mChatMessageList.setOnScrollListener(new MessageScrollListener());

        if (mChatMessageAdapter == null) {
            mChatMessageAdapter = new ChatMessageAdapter(getActivity(), mMessages);
        }
        else {
            mChatMessageAdapter.setItems(mMessages);

        }

		mChatMessageList.setAdapter(mChatMessageAdapter);
		// Covers the case where the listener was set before the view; setChatMessageListener
		// covers the opposite order.
		if (mListener != null) {
			mChatMessageAdapter.setChatMessageListener(mListener);
		}
	}

	@Override
	public void onDestroyView() {

		//save unsent message text
		String id = "chat" + ChatRoomManager.getRoomId();
		// The stored draft decides the write: update when one exists, insert when none, delete
		// when the field is now empty; each access opens and then closes the database.
		String prevTypedText = DatabaseManager.getInstance().getTypedText(id);

		if (mEtChat.length()>0) {
			SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();
			TypedTextData msgData = new TypedTextData(id, mEtChat.getText().toString());
			if (prevTypedText != null && prevTypedText.length()>0) {
				//update
				msgData.updateInDb(db);
			}
			else {
				//insert
				msgData.insertIntoDb(db);
			}
			DatabaseManager.getInstance().closeDatabase();
		}
		else {
			// An empty field with no stored draft needs no database work at all.
			if (prevTypedText != null && prevTypedText.length()>0) {
				SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();
				TypedTextData msgData = new TypedTextData(id, "");
				msgData.deleteInDb(db);
				DatabaseManager.getInstance().closeDatabase();
			}
		}

		// Hides the keyboard when the input still holds focus as the view goes away.
		if (mEtChat.hasFocus()) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
					Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mEtChat.getWindowToken(), 0);
		}

		// Cancels the loading dialog shown in onResume so it does not outlive the view.
		if (mProgressDialog != null) {
			mProgressDialog.cancel();
			mProgressDialog = null;
		}

		// This fragment's view bitmaps are released before the static references are cleared. The
		// next getInstance then builds a new fragment with fresh lists.
		RecycleUtil.recursiveRecycle(getView());

		// With these nulled, reloadMessage does nothing until a new view rebuilds the lists.
		mMessages = null;
		mValidMessages = null;
		mWaitingMessages = null;
		mChatMessageList = null;
		mChatMessageAdapter = null;
		mInstance = null;
		super.onDestroyView();
	}

	/**
	 * Starts the 10 second reload timer and clears the public notification; when online it
	 * requests a server update and shows a loading dialog, which getMessagesFinished closes.
	 */
	public void onResume() {
		super.onResume();


		startTimer();

		NotificationUtils.removePublicNotification(getActivity());

		if (NetworkManager.hasNetworkConnection(getActivity())) {

			refreshMessages();

			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(getActivity());
				mProgressDialog.show();
			}
		}

		//select messages for first page
		if ( mMessages == null || mMessages.size() == 0) {

			// Loads the first page from the local database when nothing is shown, so cached
			// messages appear even without a network.
			selectMessage("pol");
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Stops periodic reloads while the fragment is not in the foreground.
		stopTimer();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first stops items from a previous inflation being added twice.
		menu.clear();

		// Room "1" uses the shared menu with items at positions 1 and 2 hidden; other rooms get
		// the private menu with the slide-down panel item.
		if (!ChatRoomManager.getRoomId().equals("1")) {
			inflater.inflate(R.menu.fragment_private_chat_message, menu);
		} else {
			inflater.inflate(R.menu.fragment_chat_message, menu);
			menu.getItem(1).setVisible(false);
			menu.getItem(2).setVisible(false);
		}

		// onPrepareOptionsMenu uses mMenuNoti only for room "1".
		mMenuNoti = menu.findItem(R.id.abNotiSetting);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Room "1" shows push state as the action-bar icon; other rooms show it in ivNotiOnOff
		// inside the slide-down panel.
		if (ChatRoomManager.getRoomId().equals("1")) {
			if (mPushOnOff == 1) {
				mMenuNoti.setIcon(getResources().getDrawable(R.drawable.btn_ab_noti_violet_selector));
			} else {
				mMenuNoti.setIcon(getResources().getDrawable(R.drawable.btn_ab_noti_off_selector));
			}
		} else {
			if (mPushOnOff == 1) {
				ivNotiOnOff.setImageDrawable(getResources().getDrawable(R.drawable.icon_chat_notice));
			} else {
				ivNotiOnOff.setImageDrawable(getResources().getDrawable(R.drawable.icon_chat_notice_off));
			}
		}
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;

		if (ChatRoomManager.getRoomId().equals("1")) {
			switch (item.getItemId()) {
				case android.R.id.home:
					getActivity().onBackPressed();
					break;

				case R.id.abNotiSetting:
					// Asks the server for the opposite state; mPushOnOff flips only on success and
					// only while attached, and a failure leaves it unchanged.
					CouchDB.updateGroupPushAsync(1 - mPushOnOff, new ResultListener<Boolean>() {

						@Override
						public void onResultsSucceded(Boolean result) {
							if (getActivity() != null) {
								mPushOnOff = 1 - mPushOnOff;
								// Both calls make the menu prepare again, so onPrepareOptionsMenu
								// redraws the icon with the new state.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
									getActivity().invalidateOptionsMenu();
								else
									getActivity().supportInvalidateOptionsMenu();
								ChatRoomManager.getCurrentRoom().setPushOnOff(mPushOnOff);
							}
						}

						@Override
						public void onResultsFail() {
						}
					}, getActivity(), false);
					break;
				default:
					ret = super.onOptionsItemSelected(item);
					break;
			}
		} else {
			switch (item.getItemId()) {
				case R.id.abMoreChat:
					// The same menu item opens the panel when hidden and closes it when shown.
					if (mMoreChatLayout.getVisibility() == View.GONE) {
						slideDown(mMoreChatLayout);
					} else {
						slideUp(mMoreChatLayout);
					}
					break;

				default:
					ret = super.onOptionsItemSelected(item);
					break;
			}
		}

		return ret;
	}

	public void slideUp(View view) {
		Animation aniup = AnimationUtils.loadAnimation(getActivity(), R.anim.menu_slide_up);
		view.setAnimation(aniup);
		// The animation is set before hiding, while slideDown makes the view visible before
		// animating it in.
		view.setVisibility(View.GONE);
	}

	public void slideDown(View view) {
		Animation anidown = AnimationUtils.loadAnimation(getActivity(), R.anim.menu_slide_down);
		view.setVisibility(View.VISIBLE);
		view.setAnimation(anidown);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled result goes straight to the superclass. REQ_ATTACH_IMAGE is the gallery picker
		// started from the gallery button.
		if (resultCode == Activity.RESULT_CANCELED) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}

		switch (requestCode) {

			case Const.REQ_ATTACH_IMAGE:
				// GalleryManager's selection was reset in onClick before the picker opened, so it
				// holds only this pick.
				ArrayList<ImageData> imageList = GalleryManager.getSelection();
				if (imageList == null || imageList.size() == 0) {
					// Returns without calling the superclass when nothing was picked.
					return;
				}

				// Each image gets its own upload, and UploadFileFinished sends one photo message
				// per finished upload.
				for (ImageData image : imageList) {
					//send file & then send message
					fileUploadAsync(image.getSrcLocation());
				}
				break;

			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void refreshTitle() {
		setTitle(ChatRoomManager.getRoomTitle(), ChatRoomManager.getRoomCount());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnGallery:
				GalleryManager.initSelection();
				Intent intent = new Intent(getActivity(), GalleryActivity.class);
				startActivityForResult(intent, Const.REQ_ATTACH_IMAGE);
				break;

			case R.id.btnEmoticon:
				setEmoticonsLayout(mEmoticonLayout.getVisibility() != View.VISIBLE);
				break;

			case R.id.etChat:

				setEmoticonsLayout(false);
				break;

			case R.id.btnSend:
				// The field is cleared before sending; only an exactly empty string is skipped, so
				// whitespace-only text is still sent.
				String message = mEtChat.getText().toString();
				if (message.equals("") == false) {
					mEtChat.setText("");

					MessageSender.send(getActivity(), false, Const.MESSAGE_TEXT, message, false);
				}
				break;

			case R.id.vExitRoom:
				// Only the OK button triggers the exit request, and any button closes the dialog.
				final BaseDialog dialog = new BaseDialog(getActivity(), R.string.exit_message, new int[] { R.string.cancel, R.string.ok });
				dialog.setOnDialogClickListener(new BaseDialog.OnDialogClickListener() {

					@Override
					public void onClickButton(int id, Object... params) {
						switch (id) {
							case R.string.ok:
								CouchDB.exitChatAsync(mExitChatListener, getActivity(), true);
								break;
						}

						dialog.dismiss();
					}
				});

				dialog.show();
				// The panel closes as soon as the dialog opens.
				slideUp(mMoreChatLayout);
				break;

			case R.id.vMemberList:
				if (mListener != null) {
					mListener.onOpenMemberList();
				}

				slideUp(mMoreChatLayout);

				break;

			case R.id.vNoti:
				// Same toggle as the action-bar item, used by rooms other than "1".
				CouchDB.updateGroupPushAsync(1 - mPushOnOff, new ResultListener<Boolean>() {

					@Override
					public void onResultsSucceded(Boolean result) {
						if (getActivity() != null) {
							mPushOnOff = 1 - mPushOnOff;
							if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
								getActivity().invalidateOptionsMenu();
							else
								getActivity().supportInvalidateOptionsMenu();
							ChatRoomManager.getCurrentRoom().setPushOnOff(mPushOnOff);
						}

					}

					@Override
					public void onResultsFail() {
					}
				}, getActivity(), false);

				slideUp(mMoreChatLayout);

				break;

			case R.id.vChangeName:
				final ChangeRoomNameDialog nameDialog = new ChangeRoomNameDialog(getActivity());
				nameDialog.setOnDialogClickListener(new BaseDialog.OnDialogClickListener() {
					@Override
					public void onClickButton(int id, Object... params) {
						switch (id) {
							case R.id.tvOk:
								// An empty name is sent as null.
								CouchDB.updateChatGroupNameAsync(nameDialog.getRoomName().length()>0 ? nameDialog.getRoomName() : null,
										new UpdateChatGroupNameListener(), getActivity(), true);
								break;
							default:
								break;
						}

						nameDialog.dismiss();
					}
				});

				nameDialog.show();
				slideUp(mMoreChatLayout);

				break;
		}
	}

	/**
	 * Returns true when back closed the panel or the emoticons; otherwise stores the room summary
	 * and returns false so the activity handles back.
	 */
	public boolean onBackPressed() {
		boolean ret = true;

		if (mMoreChatLayout.getVisibility() == View.VISIBLE) {
			slideUp(mMoreChatLayout);
		} else if (mEmoticonLayout.getVisibility() == View.VISIBLE) {
			setEmoticonsLayout(false);
		} else {
			if (mMessages!=null && mMessages.size() > 0) {

				ChatRoom currentRoom = ChatRoomManager.getCurrentRoom();
				// Unread counters reset because the room has now been viewed.
				currentRoom.setNewChat(0);
				currentRoom.setNewCount(0);

				Message message;
				// Walks from the newest message backward, skipping ids starting with "failed" and
				// date, invite and exit entries; the loop stops before index 0. Example: if index
				// 2 failed and index 1 is text, index 1 is used.
				for ( int i=mMessages.size()-1; i>0; i--) {
					message = mMessages.get(i);
					if (message.getId().startsWith("failed") == false
							&& !"date".equals(message.getMessageType())
							&& !"invite".equals(message.getMessageType())
							&& !"exit".equals(message.getMessageType())) {

						//update chat room list
						currentRoom.setMessageBody(message.getBody());
						// getModified holds seconds; the long multiply converts to milliseconds
						// without int overflow.
						currentRoom.setMessageDate((new SimpleDateFormat("yyyy-MM-dd")).format(new Date(message.getModified()*1000L)));
						currentRoom.setMessageTime((new SimpleDateFormat("HH:mm:ss")).format(new Date(message.getModified()*1000L)));
						break;
					}
				}

				// The room row is written even when no message qualified, keeping its earlier body
				// and time.
				ChatRoomData updateChatRoomData = new ChatRoomData(currentRoom);
				SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();
				updateChatRoomData.updateInDb(db);
				DatabaseManager.getInstance().closeDatabase();
			}

			ret = false;
		}

		return ret;
	}

	/**
	 * Requests a server update only while the lists exist, so the timer does nothing after
	 * onDestroyView.
	 */
	private void reloadMessage() {
		if (mMessages != null) {
			MessagesUpdater.update("pol");
		}
	}

	/**
	 * Cancels any earlier task and timer first so only one schedule runs; the first reload comes
	 * after 10 seconds, then every 10 seconds.
	 */
	public void startTimer() {
		if (mTimerTask != null) {
			mTimerTask.cancel();
		}

		if (mTimer != null) {
			mTimer.cancel();
		}

		mTimerTask = new ReloadTimerTask();
		mTimer = new Timer();
		mTimer.schedule(mTimerTask, 10000, 10000);
	}

	public void stopTimer() {
		if (mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}

		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	/**
	 * Starts timing, requests an update, and notifies the adapter at once for any in-place changes
	 * made meanwhile.
	 */
	public void refreshMessages() {
		TimeMeasurer.start();

		MessagesUpdater.update("pol");

		if (mChatMessageAdapter != null) {
			mChatMessageAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Ignored when detached; the message gets its modified value as a temporary id, for example
	 * 1234 becomes "1234", then is sorted in and the list scrolls to the bottom.
	 */
	public void pushWaitingMessage(Message message) {
		if (getActivity() != null) {
			if (mWaitingMessages == null) {
				mWaitingMessages = new ArrayList<Message>();
			}

			message.setId("" + message.getModified());
			mWaitingMessages.add(message);

			Collections.sort(mWaitingMessages);

			combineMessages();

			mChatMessageAdapter.notifyDataSetChanged();

			mChatMessageList.setSelection(mChatMessageAdapter.getCount() - 1);
		}
	}

	/**
	 * Removes the waiting entry with the same ctime; on success the message joins the confirmed
	 * and displayed lists, and a refresh then fetches the server copy.
	 */
	public void popWaitingMessage(Message message, boolean success) {
		if (message == null || mWaitingMessages == null) {
			return;
		}

		for (Message msg : mWaitingMessages) {
			if (msg.getCTime() == message.getCTime()) {
				// The break is required: continuing the for-each after remove would throw
				// ConcurrentModificationException.
				mWaitingMessages.remove(msg);
				break;
			}
		}

		combineMessages(success ? message : null);
		mChatMessageAdapter.notifyDataSetChanged();
		mChatMessageList.setSelection(mChatMessageAdapter.getCount() - 1);

		refreshMessages();
	}

	/**
	 * A failed send keeps its place but its id becomes "failed" plus ctime, which onBackPressed
	 * then skips.
	 */
	public void markFailed(Message message) {
		if (message == null || mWaitingMessages == null) {
			return;
		}

		long ctime = message.getCTime();
		for (Message msg : mWaitingMessages) {
			if (msg.getCTime() == ctime) {
				msg.setId("failed" + ctime);
				break;
			}
		}

		mChatMessageAdapter.notifyDataSetChanged();
		mChatMessageList.setSelection(mChatMessageAdapter.getCount() - 1);
	}

	public void combineMessages() {
		combineMessages(null);
	}

	/**
	 * Rebuilds mMessages as confirmed messages, then the optional just-confirmed message, then
	 * waiting messages; a non-null message needs mValidMessages to exist.
	 */
	public void combineMessages(Message message) {
		if (mMessages == null) {
			mMessages = new ArrayList<Message>();
		} else {
			mMessages.clear();
		}

		if (mValidMessages != null && mValidMessages.size() > 0) {
			for (Message msg : mValidMessages) {
				mMessages.add(msg);
			}
		}

		if (message != null) {
			mMessages.add(message);
			mValidMessages.add(message);
		}

		if (mWaitingMessages == null || mWaitingMessages.size() <= 0) {
			return;
		}

		for (Message msg : mWaitingMessages) {
			mMessages.add(msg);
		}
	}

	/**
	 * Loads a page from the local database sized by the current row count, sorts it oldest first,
	 * and replaces both lists unless the same range is already shown.
	 */
	public void selectMessage(String updateType) {
		mUpdateType = updateType;

		if (mMessages == null) {
			mMessages = new ArrayList<Message>();
		}

		if (mValidMessages == null) {
			mValidMessages = new ArrayList<Message>();
		}

		ArrayList<Message> messages = new ArrayList<Message>();
		// The old count sets the page size and, for "scroll", keeps position: 20 rows growing to
		// 40 selects row 20, the old top message.
		int prevCnt = mChatMessageList.getCount();
		ArrayList<MessageData> messagesData = DatabaseManager.getInstance().getMessageDataList(updateType, prevCnt);

		if (messagesData.size() == 0) {
			// An empty result resets both room indices to "0".
			ChatRoomManager.setFirstIndex("0");
			ChatRoomManager.setLastIndex("0");
		}
		else {
			for (MessageData msgData:messagesData) {
				Message message = new Message(msgData);
				messages.add(message);
			}

			// Sorts by modified time, then by numeric id for equal times; ids must parse as int or
			// parseInt throws NumberFormatException.
			Collections.sort(messages, new Comparator<Message>() {

				@Override
				public int compare(Message lhs, Message rhs) {
					return rhs.getModified()==lhs.getModified()
							? (Integer.parseInt(rhs.getId())>Integer.parseInt(lhs.getId()) ? -1 : (Integer.parseInt(rhs.getId())<Integer.parseInt(lhs.getId()) ? 1 : 0))
							: (rhs.getModified()>lhs.getModified() ? -1 : (rhs.getModified()<lhs.getModified() ? 1 : 0));

				}
			});

			//skip if the same messages are already shown
			if (mMessages.size()>0 && mMessages.get(0).getId().equals(messages.get(0).getId())
					&& mMessages.get(mMessages.size()-1).getId().equals(messages.get(messages.size()-1).getId())) {
				return;
			}

			mMessages.clear();
			mMessages.addAll(messages);
			mValidMessages.clear();
			mValidMessages.addAll(mMessages);
			mChatMessageAdapter.notifyDataSetChanged();
			ChatRoomManager.setFirstIndex((messages.get(0).getId()));
			ChatRoomManager.setLastIndex((messages.get(messages.size()-1).getId()));

			// Scroll loads keep the reading position, while any other type jumps to the newest
			// message.
			if (updateType.equals("scroll")) {
				mChatMessageList.setSelection(mChatMessageList.getCount() - prevCnt);
			} else {
				mChatMessageList.setSelection(mChatMessageList.getCount() - 1);
			}
		}

	}

	/**
	 * Replaces both lists with the server list, saving ids not yet in mMessages to the database
	 * and scrolling down only when such a message appeared; waiting messages are absent from
	 * mMessages until combineMessages runs again.
	 */
	public void updateMessage(final String updateType, final ArrayList<Message> messages) {
		mUpdateType = updateType;

		if (messages.size() == 0) return;

		//if not new messages (compare lastIndex each), return
		if (mMessages.size()>0) {
			Message lastL = mMessages.get(mMessages.size()-1);
			Message lastS = messages.get(messages.size() - 1);
			// Read count is compared too, so a changed read receipt on the last message still
			// refreshes the list.
			if (mMessages.size()==messages.size() && lastL.getId().equals(lastS.getId()) && lastL.getReadCount()==lastS.getReadCount()) {
				return;
			}
		}

		boolean isNewMessage = false;
		for ( Message newMessage : messages) {
			boolean isNew = true;
			// Linear search per incoming message, so the cost grows with the product of both list
			// sizes.
			for ( Message oldMessage : mMessages) {
				//if same id
				if (oldMessage.getId().equals(newMessage.getId())) {
					isNew = false;
					break;
				}
			}
			if (isNew) {
				//save message to DB
				isNewMessage = true;

				SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();
				MessageData insertMessageData = new MessageData(newMessage);
				insertMessageData.insertIntoDb(db);
				DatabaseManager.getInstance().closeDatabase();
			}
		}

		mMessages.clear();
		mMessages.addAll(messages);
		mValidMessages.clear();
		mValidMessages.addAll(messages);
		mChatMessageAdapter.notifyDataSetChanged();

		ChatRoomManager.setFirstIndex((messages.get(0).getId()));
		ChatRoomManager.setLastIndex((messages.get(messages.size()-1).getId()));

		if (isNewMessage) {
			mChatMessageList.setSelection(mChatMessageList.getCount() - 1);
		}
	}

	public void resendMessage(Message message) {
		// Setting modified to the current second makes the resend sort as the newest message.
		message.setModified(System.currentTimeMillis() / 1000);
		MessageSender.send(getActivity(), true, 0, message);
	}

	public void checkMessagesCount() {
		if (mMessages != null) {
			mMessages.size();
		}
	}

	/**
	 * Closes the dialog from onResume; the reference stays, so onDestroyView cancels it again and
	 * clears it.
	 */
	public void getMessagesFinished() {
		if (mProgressDialog != null && mProgressDialog.isShowing() == true) {
			mProgressDialog.cancel();
		}
	}

	/**
	 * On a successful exit, tells mListener and then goes back; mListener must be set by then.
	 */
	private ResultListener<Boolean> mExitChatListener = new ResultListener<Boolean>() {

		@Override
		public void onResultsSucceded(Boolean result) {
			mListener.onExitChat();
			getActivity().onBackPressed();
		}

		@Override
		public void onResultsFail() {
		}
	};

	/**
	 * Expects the result as the file id followed by the file url; a shorter list throws inside the
	 * try and is only printed.
	 */
	private class UploadFileFinished implements ResultListener<ArrayList<String>> {

		@Override
		public void onResultsFail() {

		}

		@Override
		public void onResultsSucceded(ArrayList<String> result) {
			if (result != null) {
				try {
					String file_id = result.get(0);
					String file_url = result.get(1);

					MessageSender.send(getActivity(), false, Const.MESSAGE_PHOTO, "image", false, false,
							file_id, file_url);

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				MLog.d("FileUploadAsync Failed");
			}
		}
	}

	public static void redirect(Context context) {
		Intent intent = new Intent(context, ChatActivity.class);
		context.startActivity(intent);
	}

	public void sendEmoticon(EmoticonData emoticon) {
		MessageSender.send(getActivity(), false, Const.MESSAGE_EMOTICON, emoticon, false);
	}

	/**
	 * Showing the panel also hides the keyboard if the input has focus; hiding it leaves the
	 * keyboard alone.
	 */
	private void setEmoticonsLayout(boolean show) {
		mEmoticonLayout.setVisibility(show ? View.VISIBLE : View.GONE);

		if (show && mEtChat.hasFocus() == true) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
					Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mEtChat.getWindowToken(), 0);
		}
	}

	private void fileUploadAsync(String filePath) {
		CouchDB.uploadFileAsync(filePath, new UploadFileFinished(), getActivity(), true);
	}

	/**
	 * Runs on the Timer's own thread, so the reload is posted to the UI thread and skipped when
	 * detached.
	 */
	private class ReloadTimerTask extends TimerTask {
		@Override
		public void run() {
			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						reloadMessage();
					}
				});
			}
		}
	}

	/**
	 * Ignored for room "1"; otherwise builds a title from the members and refreshes when the count
	 * changed, or when the room has no custom name and the built title differs.
	 */
	public void updateChatInfo(String members, int memberCount) {
		if ("1".equals(ChatRoomManager.getRoomId())) {
			return;
		}

		ChatRoom room = new ChatRoom(ChatRoomManager.getRoomId(), memberCount, members);
		String title = ChatRoomManager.makeRoomTitle(getActivity(), room);
		if ((ChatRoomManager.getCurrentRoom().getGroupName().length() == 0 && !title
				.equals(ChatRoomManager.getRoomTitle())) || memberCount != ChatRoomManager.getRoomCount()) {
			// A custom group name is never replaced by the title built from members.
			if (ChatRoomManager.getCurrentRoom().getGroupName().length() == 0) {
				ChatRoomManager.setRoomTitle(title);
			}
			ChatRoomManager.setRoomCount(memberCount);
			// The title is set on the UI thread, so this method can be called from a background
			// thread.
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					setTitle(ChatRoomManager.getRoomTitle(), ChatRoomManager.getRoomCount());
				}
			});

		}

	}

	/**
	 * Replaces the shared list reference that combineMessages, selectMessage and updateMessage all
	 * use.
	 */
	public void setValidMessages(ArrayList<Message> validMessages) {
		mValidMessages = validMessages;
	}

	public ArrayList<Message> getValidMessages() {
		return mValidMessages;
	}

	public ScrollListView getList() {
		return mChatMessageList;
	}

	public ChatMessageAdapter getListAdapter() {
		return mChatMessageAdapter;
	}

	public String getUpdateType() {
		return mUpdateType;
	}

	public void setChatMessageListener(ChatMessageListener listener) {
		mListener = listener;
		// The adapter may not exist yet; setChatMessages then passes the listener on.
		if (mChatMessageAdapter != null)
			mChatMessageAdapter.setChatMessageListener(listener);
	}

	private class UpdateChatGroupNameListener implements ResultListener<String> {

		@Override
		public void onResultsSucceded(String result) {
			// "1" means renamed: the listener and title are updated and success is shown; "2"
			// shows nothing, and any other value shows the failure message.
			if (result.equals("1")) {
				mListener.onUpdateChatGroupName();
				setTitle(ChatRoomManager.getRoomTitle(), ChatRoomManager.getRoomCount());
				Toast.makeText(getActivity(), R.string.success_to_update_room_name, Toast.LENGTH_LONG).show();
			} else if (result.equals("2")) {

			} else {
				Toast.makeText(getActivity(), R.string.fail_to_update_room_name, Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onResultsFail() {
			Toast.makeText(getActivity(), R.string.fail_to_update_room_name, Toast.LENGTH_LONG).show();
		}
	}
}
