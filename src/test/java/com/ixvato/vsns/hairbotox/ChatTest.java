/*
 * Drives the chat screens end to end under Robolectric against the stub server, whose Store each
 * test seeds and inspects directly through sServer.mStore. A test seeds members and rooms, starts
 * MainActivity through the base class, taps the chat tab, catches the ChatActivity intent that tap
 * starts and builds it with a controller kept in mChatController. It then acts through views, menu
 * items and dialogs, and waits with waitUntil until the screen, the device database or the server
 * store reaches the expected state. closeChatScreen closes the built chat screen after each test
 * once MessagesUpdater is idle. The list helpers read row text by asking the adapter for a fresh
 * view per position, while click and rowView scroll the real list so that a row is laid out before
 * it is tapped.
 */
package com.ixvato.vsns.hairbotox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvato.vsns.hairbotox.activity.ChatActivity;
import com.ixvato.vsns.hairbotox.activity.ImageViewActivity;
import com.ixvato.vsns.hairbotox.activity.MainActivity;
import com.ixvato.vsns.hairbotox.couchdb.ResultListener;
import com.ixvato.vsns.hairbotox.couchdb.VsnsAsyncTask;
import com.ixvato.vsns.hairbotox.couchdb.model.Message;
import com.ixvato.vsns.hairbotox.data.ImageData;
import com.ixvato.vsns.hairbotox.database.DatabaseManager;
import com.ixvato.vsns.hairbotox.dialog.ChangeRoomNameDialog;
import com.ixvato.vsns.hairbotox.dialog.PopupDialog;
import com.ixvato.vsns.hairbotox.dialog.ProfileDialog;
import com.ixvato.vsns.hairbotox.fragment.ChatMemberListFragment;
import com.ixvato.vsns.hairbotox.fragment.ChatMessageFragment;
import com.ixvato.vsns.hairbotox.manager.ChatRoomManager;
import com.ixvato.vsns.hairbotox.manager.FileManager;
import com.ixvato.vsns.hairbotox.manager.GalleryManager;
import com.ixvato.vsns.hairbotox.messageshandling.MessagesUpdater;
import com.ixvato.vsns.hairbotox.util.FragmentUtil;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import stubserver.Store;

/**
 * Relies on AppTestBase for startApp, waitUntil, seedSavedAccount, newPhone, latestDialog,
 * nextScreen and sServer. JUnit builds a new instance for each test, so the member fields below
 * hold only what that test's seedMembers set.
 */
public class ChatTest extends AppTestBase {

	/**
	 * mMe and mFriend are the ids the seeding calls return, mMyPhone is kept to find my server
	 * user again (for example to change its token), and mFriendName is the text that rows are
	 * searched for.
	 */
	private String mMe, mMyPhone, mFriend, mFriendName;

	// ---- helpers ----

	/** A level-3 member saved on the device (auto login) and a friend on the server. */
	private void seedMembers() {
		// Suffixes taken from fresh phone numbers make every name unique to this test, so row
		// searches such as indexOf(rows, mFriendName) cannot match members left by another test in
		// the shared store.
		mMyPhone = newPhone();
		mMe = seedSavedAccount("나" + mMyPhone.substring(7), mMyPhone, "secret1", 3);
		mFriendName = "친구" + newPhone().substring(7);
		// The friend exists only on the server, so the app learns of it through the room and
		// member requests, not from the device.
		mFriend = sServer.mStore.addUser(mFriendName, newPhone(), "x", "", 3);
	}

	/**
	 * Store times are whole seconds since the epoch, so seeded messages are dated in seconds; for
	 * example now() - 60 is a message one minute old.
	 */
	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	private ActivityController<ChatActivity> mChatController;

	/** The phone's contacts (none): the member lists read them. */
	/** Closes the chat screen as leaving the tab does, once its poll is answered. */
	@After
	public void closeChatScreen() throws Exception {
		// Tests that never open the chat screen leave the controller null, so there is nothing to
		// close.
		if (mChatController == null) return;
		// The screen is destroyed only after the running load ends, so that load does not continue
		// past this test while the screen is gone.
		waitUntil(() -> !MessagesUpdater.isLoading());
		mChatController.pause().stop().destroy();
	}

	/** Starts the app (logged in) and taps the chat tab. */
	private ChatActivity openChatTab() throws Exception {
		// In Robolectric the tab click only records the ChatActivity intent; chatScreen has to
		// build the activity from it.
		MainActivity main = startApp(MainActivity.class);
		main.findViewById(R.id.btnTabChat).performClick();
		return chatScreen();
	}

	/** Waits until the app starts the chat screen, and shows it. */
	private ChatActivity chatScreen() throws Exception {
		// Drains every queued started intent and keeps the ChatActivity one, so intents for other
		// screens started along the way do not hide it; started is a one-element array because the
		// lambda can capture only effectively final locals.
		Application app = RuntimeEnvironment.getApplication();
		Intent[] started = new Intent[1];
		waitUntil(() -> {
			Intent next;
			while ((next = shadowOf(app).getNextStartedActivity()) != null) {
				if (ChatActivity.class.getName().equals(next.getComponent().getClassName())) started[0] = next;
			}
			return started[0] != null;
		});
		// setup runs the activity through create, start, resume and visible, so its views and
		// fragments exist when this returns.
		mChatController = Robolectric.buildActivity(ChatActivity.class, started[0]).setup();
		return mChatController.get();
	}

	/** Chat tab, then the row of the list whose text has the given part; returns when the room shows its messages. */
	private ChatActivity openRoom(String rowText) throws Exception {
		ChatActivity chat = openChatTab();
		final ListView list = (ListView) chat.findViewById(R.id.lvChatRoom);
		// The index is looked up again after the wait, because the adapter can change between the
		// wait and the click.
		waitUntil(() -> indexOf(rows(list), rowText) >= 0);
		click(list, indexOf(rows(list), rowText));
		// Both checks are needed: the fragment's tag can be on top before the fragment has a view
		// holding the message list.
		waitUntil(() -> ChatMessageFragment.TAG.equals(FragmentUtil.getTopFragmentTag(chat)) && messageList(chat) != null);
		return chat;
	}

	/**
	 * Returns the first row containing part, or -1; for rows ["a\nb", "c\nd"] and part "d" it
	 * returns 1.
	 */
	private static int indexOf(List<String> rows, String part) {
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).contains(part)) return i;
		}
		return -1;
	}

	/** The text of each row of a list, as its adapter draws it. */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		// A missing list or adapter yields an empty list, so callers can wait on rows() before the
		// fragment has been laid out.
		ListAdapter adapter = list == null ? null : list.getAdapter();
		// A null convertView makes the adapter build a new row for every position, so the text
		// does not depend on which rows are on screen; the asserts below match parts of this text
		// separated by newlines.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) rows.add(textOf(adapter.getView(i, null, list)));
		return rows;
	}

	/** Taps a row of a list as the user would (the row is laid out first). */
	private static void click(ListView list, int position) throws Exception {
		// ListView has children only for visible positions, so the list is scrolled first and the
		// child index is the position minus the first visible one; position 29 with first visible
		// 20 is child 9.
		list.setSelection(position);
		waitUntil(() -> list.getChildCount() > 0 && position >= list.getFirstVisiblePosition()
				&& position <= list.getLastVisiblePosition());
		// The item id passed is just the position.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
	}

	/** The laid-out row view of a list item. */
	private static View rowView(ListView list, int position) throws Exception {
		// Same scrolling as click; the returned row is the real laid-out view, so clicks on its
		// inner buttons reach the listeners set on that row.
		list.setSelection(position);
		waitUntil(() -> list.getChildCount() > 0 && position >= list.getFirstVisiblePosition()
				&& position <= list.getLastVisiblePosition());
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static ChatMessageFragment messageFragment(ChatActivity chat) {
		return (ChatMessageFragment) chat.getSupportFragmentManager().findFragmentByTag(ChatMessageFragment.TAG);
	}

	private static ListView messageList(ChatActivity chat) {
		ChatMessageFragment fragment = messageFragment(chat);
		// Null while the fragment is absent or has no view yet, which lets it serve as a wait
		// condition.
		return fragment == null || fragment.getView() == null ? null : (ListView) fragment.getView().findViewById(R.id.lvMessages);
	}

	private static View roomView(ChatActivity chat, int id) {
		// Call only once a room is open (openRoom ensures it); there is no null check here.
		return messageFragment(chat).getView().findViewById(id);
	}

	private static List<Message> shownMessages(ChatActivity chat) {
		List<Message> messages = new ArrayList<Message>();
		ListAdapter adapter = messageList(chat).getAdapter();
		// Items are cast to Message, so this fits only the message list's adapter.
		for (int i = 0; i < adapter.getCount(); i++) messages.add((Message) adapter.getItem(i));
		return messages;
	}

	private static String title(Activity activity) {
		// The title is read from the action bar's custom view, not from the activity title.
		return ((TextView) ((ChatActivity) activity).getSupportActionBar().getCustomView().findViewById(R.id.tvTitle)).getText().toString();
	}

	private static void tapMenuItem(Activity activity, int id) {
		// The shadow calls the options-item handler with this id without showing the menu.
		shadowOf(activity).clickMenuItem(id);
	}

	private static byte[] jpeg() {
		// A 320 by 240 bitmap compressed as JPEG at quality 90 gives real image bytes, so the app
		// can make a thumbnail that is smaller than the picture, as the photo test checks.
		Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** A finger drag from the top part of a view to its bottom part (the list scrolls up). */
	private static void dragDown(View view) {
		// One down at 10% of the height, ten moves 20 ms apart and an up at 220 ms at 90%; with
		// height 1000 the finger goes from 100 to 900 in steps of 80, and a finger moving down
		// scrolls the list toward its top.
		long t = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f, from = view.getHeight() * 0.1f, to = view.getHeight() * 0.9f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, from + (to - from) * i / 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x, to, 0));
	}

	private static int countMessageRows(String roomId) {
		// Counts the device database's message rows for one room, which shows what the app stored
		// rather than what it shows.
		return DatabaseManager.getInstance().getDatabase().rawQuery("SELECT _id FROM Message WHERE to_group_id = ?", new String[] { roomId }).getCount();
	}

	// ---- 1. the chat list ----

	@Test
	public void chatListShowsTheServersRoomsWithUnreadBadgesAndThePublicRoomOnTop() throws Exception {
		// The public room's message exists before the app starts; the room's messages and the
		// group below are added after startApp, so they reach the app only when the tab is opened.
		seedMembers();
		String room = sServer.mStore.addRoom(mMe, mFriend);
		sServer.mStore.addChatMessage(Store.PUBLIC_ROOM, mFriend, "모두 안녕", now() - 3600);
		MainActivity main = startApp(MainActivity.class);
		// 앱을 켠 뒤에 온 글과 새 방
		sServer.mStore.addChatMessage(room, mFriend, "안녕", now() - 60);
		sServer.mStore.addChatMessage(room, mFriend, "뭐해", now() - 60);
		String third = sServer.mStore.addUser("셋째" + newPhone().substring(7), newPhone(), "x", "", 3);
		String group = sServer.mStore.addRoom(mFriend, mMe, third);
		sServer.mStore.addChatMessage(group, third, "모임 언제", now());
		main.findViewById(R.id.btnTabChat).performClick();
		ChatActivity chat = chatScreen();
		ListView list = (ListView) chat.findViewById(R.id.lvChatRoom);
		// Waiting for "\n2\n" in the last row ensures the unread counts have arrived, not just the
		// room list.
		waitUntil(() -> rows(list).size() == 3 && rows(list).get(2).contains("\n2\n"));
		assertTrue(rows(list).get(0).startsWith(chat.getString(R.string.public_chat)));
		// The group room sits above the friend's room because its message is newer (now against a
		// minute ago); "3\n" is its member count and 1 its unread count.
		assertTrue(rows(list).get(1), rows(list).get(1).contains("3\n") && rows(list).get(1).contains("모임 언제\n1\n"));
		assertTrue(rows(list).get(2), rows(list).get(2).startsWith(mFriendName + "\n") && rows(list).get(2).contains("뭐해\n2\n"));
	}

	@Test
	public void chatListShowsTheSavedRoomsWithoutTheServerAndTimesIn24Hours() throws Exception {
		seedMembers();
		String room = sServer.mStore.addRoom(mMe, mFriend);
		// Today at 12:30 local time; the row must show it as "PM 12:30".
		Calendar noon = Calendar.getInstance();
		noon.set(Calendar.HOUR_OF_DAY, 12);
		noon.set(Calendar.MINUTE, 30);
		sServer.mStore.addChatMessage(room, mFriend, "점심", noon.getTimeInMillis() / 1000);
		MainActivity main = startApp(MainActivity.class);
		// 서버와의 연결이 끊겨도 기기에 저장된 방이 보인다
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null network info for both mobile and Wi-Fi makes the app see no connection, so the list
		// can come only from the rooms saved at startApp: the public room and this one.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		main.findViewById(R.id.btnTabChat).performClick();
		ChatActivity chat = chatScreen();
		List<String> rows = rows((ListView) chat.findViewById(R.id.lvChatRoom));
		assertEquals(2, rows.size());
		assertTrue(rows.get(1), rows.get(1).startsWith(mFriendName + "\n"));
		assertTrue(rows.get(1), rows.get(1).contains("PM 12:30"));
	}

	@Test
	public void chatListShowsAndStoresTheServersRoomsWhenTheUnreadCountsFail() throws Exception {
		seedMembers();
		sServer.mStore.addRoom(mMe, mFriend);
		MainActivity main = startApp(MainActivity.class);
		main.findViewById(R.id.btnTabChat).performClick();
		chatScreen();
		// The first opening stores the public room and the friend's room on the device; the screen
		// is closed before the store changes so the next opening starts fresh.
		waitUntil(() -> DatabaseManager.getInstance().getChatRoomDataList().size() == 2 && !MessagesUpdater.isLoading());
		mChatController.pause().stop().destroy();
		// 기기에 방이 저장된 뒤 새 방이 생기고, 새 글 수는 받지 못한다
		String group = sServer.mStore.addRoom(mFriend, mMe, sServer.mStore.addUser("셋째" + newPhone().substring(7), newPhone(), "x", "", 3));
		sServer.mStore.addChatMessage(group, mFriend, "새 모임", now());
		// mFailing names the server calls to fail; sServer is shared across test classes
		// (AppTestRunner keeps stubserver outside the sandboxes), so the finally block removes the
		// entry even when an assertion throws.
		sServer.mFailing.add("getNewChat");
		try {
			main.findViewById(R.id.btnTabChat).performClick();
			ListView list = (ListView) chatScreen().findViewById(R.id.lvChatRoom);
			waitUntil(() -> indexOf(rows(list), "새 모임") >= 0);
			// The new room is shown and also stored, giving three saved rooms although the unread
			// counts were not received.
			assertEquals(3, DatabaseManager.getInstance().getChatRoomDataList().size());
		} finally {
			sServer.mFailing.remove("getNewChat");
		}
	}

	// ---- 2. create a chat ----

	@Test
	public void createChatWithChosenMembersFromTheListMenuOpensTheNewRoom() throws Exception {
		seedMembers();
		ChatActivity chat = openChatTab();
		tapMenuItem(chat, R.id.abCreateChat);
		// The member list's tag is checked with startsWith, not equals, so a tag that adds to
		// ChatMemberListFragment.TAG still matches.
		waitUntil(() -> FragmentUtil.getTopFragmentTag(chat).startsWith(ChatMemberListFragment.TAG));
		ListView members = memberList(chat);
		waitUntil(() -> indexOf(rows(members), mFriendName) >= 0);
		click(members, indexOf(rows(members), mFriendName));
		tapMenuItem(chat, R.id.abOk);
		waitUntil(() -> ChatMessageFragment.TAG.equals(FragmentUtil.getTopFragmentTag(chat)));
		// A room with one other member takes that member's name as its title.
		assertEquals(mFriendName, title(chat));
		Store.Room room = sServer.mStore.room(ChatRoomManager.getRoomId());
		// The server room must hold exactly me and the friend.
		assertTrue(room.mMembers.contains(mMe) && room.mMembers.contains(mFriend) && room.mMembers.size() == 2);
	}

	@Test
	public void memberChoiceTakesOkAndSearchBeforeTheMembersArrive() throws Exception {
		seedMembers();
		ChatActivity chat = openChatTab();
		// The chat tab's own load must end first, so the member request below is the one still
		// waiting.
		waitUntil(() -> !MessagesUpdater.isLoading());
		// 서버가 답하기 전에 확인을 누르고 검색어를 친다
		synchronized (sServer.mStore) {
			tapMenuItem(chat, R.id.abCreateChat);
			waitUntil(() -> memberList(chat) != null);
			tapMenuItem(chat, R.id.abOk);
			assertTrue(FragmentUtil.getTopFragmentTag(chat).startsWith(ChatMemberListFragment.TAG));
			((EditText) chat.getSupportActionBar().getCustomView().findViewById(R.id.etSearch)).setText(mFriendName);
		}
		ListView members = memberList(chat);
		waitUntil(() -> indexOf(rows(members), mFriendName) >= 0);
	}

	@Test
	public void sendersAvatarOpensTheirProfileWhoseChatButtonOpensTheirRoom() throws Exception {
		seedMembers();
		sServer.mStore.addChatMessage(Store.PUBLIC_ROOM, mFriend, "누구게", now());
		ChatActivity chat = openRoom(RuntimeEnvironment.getApplication().getString(R.string.public_chat));
		ListView list = messageList(chat);
		waitUntil(() -> indexOf(rows(list), "누구게") >= 0);
		rowView(list, indexOf(rows(list), "누구게")).findViewById(R.id.ivProfileThumb).performClick();
		waitUntil(() -> latestDialog() instanceof ProfileDialog && latestDialog().isShowing());
		assertEquals(mFriendName, ((TextView) latestDialog().findViewById(R.id.tvUserName)).getText().toString());
		latestDialog().findViewById(R.id.btnChat).performClick();
		// The room id must change from "1", the id this wait takes as the room that was open
		// before.
		waitUntil(() -> ChatMessageFragment.TAG.equals(FragmentUtil.getTopFragmentTag(chat)) && !"1".equals(ChatRoomManager.getRoomId()));
		assertEquals(mFriendName, title(chat));
		Store.Room room = sServer.mStore.room(ChatRoomManager.getRoomId());
		// The profile's chat button opens a room holding just me and the friend.
		assertTrue(room.mMembers.contains(mMe) && room.mMembers.contains(mFriend) && room.mMembers.size() == 2);
	}

	// ---- 3. open a room, the poll, older messages ----

	@Test
	public void openRoomShowsTheNewest30AndThePollBringsAndStoresNewOnes() throws Exception {
		seedMembers();
		String room = sServer.mStore.addRoom(mMe, mFriend);
		// Times run from now - 99 to now - 65, so 글35 is the newest and the newest 30 are 글6 to
		// 글35.
		for (int i = 1; i <= 35; i++) sServer.mStore.addChatMessage(room, mFriend, "글" + i, now() - 100 + i);
		ChatActivity chat = openRoom(mFriendName);
		waitUntil(() -> rows(messageList(chat)).size() == 30);
		assertTrue(rows(messageList(chat)).get(0).contains("글6\n"));
		assertTrue(rows(messageList(chat)).get(29).contains("글35\n"));
		sServer.mStore.addChatMessage(room, mFriend, "새 글", now());
		// 10초마다 묻는다
		long end = System.currentTimeMillis() + 15000;
		while (!rows(messageList(chat)).get(rows(messageList(chat)).size() - 1).contains("새 글")) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			assertTrue("no poll", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
		// 35 seeded messages plus the polled one: every message received is stored on the device,
		// not only the 30 shown.
		assertEquals(36, countMessageRows(room));
	}

	@Test
	public void scrollingToTheTopLoadsOlderMessages() throws Exception {
		seedMembers();
		String room = sServer.mStore.addRoom(mMe, mFriend);
		// 40 messages against a page of 30 leaves 10 older ones to load on scrolling.
		for (int i = 1; i <= 40; i++) sServer.mStore.addChatMessage(room, mFriend, "글" + i, now() - 100 + i);
		ChatActivity chat = openRoom(mFriendName);
		ListView list = messageList(chat);
		waitUntil(() -> rows(list).size() == 30 && !MessagesUpdater.isLoading());
		// The list must be at its bottom (row 29) before dragging, or the drags would only scroll
		// back over rows already loaded.
		waitUntil(() -> list.getLastVisiblePosition() == 29);
		// 손가락으로 끝까지 올린다
		for (int i = 0; i < 20 && rows(list).size() < 40; i++) {
			dragDown(list);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			waitUntil(() -> !MessagesUpdater.isLoading());
		}
		assertEquals(40, rows(list).size());
		assertTrue(rows(list).get(0).contains("글1\n"));
	}

	// ---- 4. send ----

	/** A room of me and the friend (no messages yet), opened. */
	private ChatActivity openEmptyRoom() throws Exception {
		// Names the friend's room by mFriendName, since that is the title of a room with one other
		// member.
		seedMembers();
		sServer.mStore.addRoom(mMe, mFriend);
		return openRoom(mFriendName);
	}

	private static Message lastShown(ChatActivity chat) {
		List<Message> shown = shownMessages(chat);
		// Null when nothing is shown, so waits can test it before the first message appears.
		return shown.isEmpty() ? null : shown.get(shown.size() - 1);
	}

	@Test
	public void sentTextShowsPendingThenSent() throws Exception {
		ChatActivity chat = openEmptyRoom();
		((EditText) roomView(chat, R.id.etChat)).setText("반가워요");
		roomView(chat, R.id.btnSend).performClick();
		// The input is cleared at once, before the server answers.
		assertEquals("", ((EditText) roomView(chat, R.id.etChat)).getText().toString());
		// 먼저 보낸 시각을 id 로 해서 보이고, 서버가 받은 뒤에는 서버의 id 로 보인다
		waitUntil(() -> lastShown(chat) != null && "반가워요".equals(lastShown(chat).getBody()));
		String roomId = ChatRoomManager.getRoomId();
		waitUntil(() -> sServer.mStore.messages(roomId).size() == 1
				&& String.valueOf(sServer.mStore.messages(roomId).get(0).mId).equals(lastShown(chat).getId()));
		assertEquals("반가워요", sServer.mStore.messages(roomId).get(0).mDoc.get("body").getAsString());
		// Exactly one row shows the pending copy was replaced, not added to.
		assertEquals(1, shownMessages(chat).size());
	}

	@Test
	public void sentPhotoIsUploadedWithItsThumbnail() throws Exception {
		seedMembers();
		ChatActivity chat = openRoom(RuntimeEnvironment.getApplication().getString(R.string.public_chat));
		roomView(chat, R.id.btnGallery).performClick();
		ShadowActivity.IntentForResult gallery;
		do {
			// Other activities can be started before the gallery, so intents are skipped until the
			// gallery's one.
			gallery = shadowOf(chat).getNextStartedActivityForResult();
		} while (!gallery.intent.getComponent().getClassName().endsWith("GalleryActivity"));
		assertEquals("com.ixvato.vsns.hairbotox.activity.GalleryActivity", gallery.intent.getComponent().getClassName());
		// 갤러리에서 사진 하나를 고른다
		File photo = new File(chat.getCacheDir(), "photo.jpg");
		FileOutputStream out = new FileOutputStream(photo);
		out.write(jpeg());
		out.close();
		// The picked photo is a real JPEG in the cache directory, registered as the gallery's
		// selection before the result is delivered.
		GalleryManager.addSelection(new ImageData(1, photo.getAbsolutePath(), "", "", ""), false);
		// Delivers RESULT_OK for the gallery request, as if the user closed the gallery after
		// choosing.
		shadowOf(chat).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent());
		waitUntil(() -> {
			List<Store.Message> stored = sServer.mStore.messages(Store.PUBLIC_ROOM);
			// The stored message counts as finished only once it has a thumbnail id.
			return !stored.isEmpty() && stored.get(stored.size() - 1).mDoc.has("picture_thumb_file_id");
		});
		List<Store.Message> stored = sServer.mStore.messages(Store.PUBLIC_ROOM);
		com.google.gson.JsonObject doc = stored.get(stored.size() - 1).mDoc;
		assertEquals("image", doc.get("message_type").getAsString());
		String picture = doc.get("picture_file_id").getAsString(), thumb = doc.get("picture_thumb_file_id").getAsString();
		assertFalse(picture.equals(thumb));
		// Picture and thumbnail are separate uploads, and the thumbnail has fewer bytes.
		assertTrue(sServer.mStore.file(thumb).mBytes.length < sServer.mStore.file(picture).mBytes.length);
		waitUntil(() -> {
			List<Message> shown = shownMessages(chat);
			return !shown.isEmpty() && thumb.equals(shown.get(shown.size() - 1).getImageThumbFileId());
		});
	}

	@Test
	public void tappedEmoticonIsSent() throws Exception {
		seedMembers();
		ChatActivity chat = openRoom(RuntimeEnvironment.getApplication().getString(R.string.public_chat));
		roomView(chat, R.id.btnEmoticon).performClick();
		assertEquals(View.VISIBLE, roomView(chat, R.id.layoutEmoticon).getVisibility());
		ViewGroup pager = (ViewGroup) roomView(chat, R.id.vpEmoticons);
		// The pager builds its grid pages lazily, so the first page and its first cell are awaited
		// before tapping.
		waitUntil(() -> pager.getChildCount() > 0 && ((GridView) pager.getChildAt(0)).getChildCount() > 0);
		GridView page = (GridView) pager.getChildAt(0);
		page.performItemClick(page.getChildAt(0), 0, 0);
		waitUntil(() -> {
			List<Store.Message> stored = sServer.mStore.messages(Store.PUBLIC_ROOM);
			return !stored.isEmpty() && stored.get(stored.size() - 1).mDoc.get("message_type").getAsString().equals("emoticon");
		});
		List<Store.Message> stored = sServer.mStore.messages(Store.PUBLIC_ROOM);
		assertTrue(stored.get(stored.size() - 1).mDoc.get("emoticon_image_url").getAsString().startsWith("http"));
		waitUntil(() -> {
			List<Message> shown = shownMessages(chat);
			return !shown.isEmpty() && "emoticon".equals(shown.get(shown.size() - 1).getMessageType())
					&& !shown.get(shown.size() - 1).getId().equals("" + shown.get(shown.size() - 1).getModified());
		});
	}

	// ---- 5. failed send ----

	@Test
	public void failedSendShowsResendWhichSendsIt() throws Exception {
		ChatActivity chat = openEmptyRoom();
		String roomId = ChatRoomManager.getRoomId();
		// 다른 기기에서 로그인해 이 기기의 토큰이 바뀌었다
		Store.User me = sServer.mStore.findUserByPhone(mMyPhone);
		String token = me.mToken;
		me.mToken = "other";
		((EditText) roomView(chat, R.id.etChat)).setText("실패할 글");
		roomView(chat, R.id.btnSend).performClick();
		// A failed send keeps the row but marks it with an id starting with "failed".
		waitUntil(() -> lastShown(chat) != null && lastShown(chat).getId().startsWith("failed"));
		assertEquals(chat.getString(R.string.fail_to_send), ShadowToast.getTextOfLatestToast());
		ListView list = messageList(chat);
		View row = rowView(list, list.getAdapter().getCount() - 1);
		assertEquals(View.VISIBLE, row.findViewById(R.id.btnResend).getVisibility());
		// The token is restored before resending, so the resend can succeed.
		me.mToken = token;
		row.findViewById(R.id.btnResend).performClick();
		// The dialog's buttons use their string resource ids as view ids.
		latestDialog().findViewById(R.string.resend).performClick();
		waitUntil(() -> sServer.mStore.messages(roomId).size() == 1 && !lastShown(chat).getId().startsWith("failed"));
		assertEquals("실패할 글", sServer.mStore.messages(roomId).get(0).mDoc.get("body").getAsString());
		// One row after the resend: the failed copy was replaced, not joined by a second one.
		assertEquals(1, shownMessages(chat).size());
	}

	@Test
	public void failureWhileTheScreenClosesReachesTheListenerAsAFailure() throws Exception {
		// The activity is finished before the task runs, so its result comes back to a closing
		// screen.
		Activity closing = Robolectric.buildActivity(Activity.class).setup().get();
		closing.finish();
		final String[] outcome = new String[1];
		// The task's work throws at once; the listener must still get onResultsFail, not nothing
		// and not success.
		new VsnsAsyncTask<Boolean>(() -> { throw new IOException("no server"); }, new ResultListener<Boolean>() {
			@Override public void onResultsSucceded(Boolean result) { outcome[0] = "succeeded"; }
			@Override public void onResultsFail() { outcome[0] = "failed"; }
		}, closing, false).execute();
		waitUntil(() -> outcome[0] != null);
		assertEquals("failed", outcome[0]);
	}

	@Test
	public void deleteRemovesAFailedMessage() throws Exception {
		ChatActivity chat = openEmptyRoom();
		// Every send now fails, so the message never reaches the server.
		sServer.mStore.findUserByPhone(mMyPhone).mToken = "other";
		((EditText) roomView(chat, R.id.etChat)).setText("지울 글");
		roomView(chat, R.id.btnSend).performClick();
		waitUntil(() -> lastShown(chat) != null && lastShown(chat).getId().startsWith("failed"));
		ListView list = messageList(chat);
		rowView(list, list.getAdapter().getCount() - 1).findViewById(R.id.btnResend).performClick();
		latestDialog().findViewById(R.string.delete_).performClick();
		waitUntil(() -> shownMessages(chat).isEmpty());
		// Deleting a failed message leaves nothing on either side.
		assertTrue(sServer.mStore.messages(ChatRoomManager.getRoomId()).isEmpty());
	}

	// ---- 6. room settings ----

	/** A room of me, the friend and a third member, opened. */
	private ChatActivity openGroupRoom() throws Exception {
		seedMembers();
		String third = sServer.mStore.addUser("셋째" + newPhone().substring(7), newPhone(), "x", "", 3);
		String room = sServer.mStore.addRoom(mMe, mFriend, third);
		sServer.mStore.addChatMessage(room, third, "모임", now());
		// The group room is found by its message text, which its row shows.
		return openRoom("모임");
	}

	@Test
	public void renameRoomChangesItsTitleHereAndOnTheServer() throws Exception {
		ChatActivity chat = openGroupRoom();
		tapMenuItem(chat, R.id.abMoreChat);
		assertEquals(View.VISIBLE, roomView(chat, R.id.layoutMoreChat).getVisibility());
		roomView(chat, R.id.vChangeName).performClick();
		assertTrue(latestDialog() instanceof ChangeRoomNameDialog);
		((EditText) latestDialog().findViewById(R.id.inputChangeRoomName)).setText("주말 모임/A");
		latestDialog().findViewById(R.id.tvOk).performClick();
		waitUntil(() -> chat.getString(R.string.success_to_update_room_name).equals(ShadowToast.getTextOfLatestToast()));
		// The title is the new name followed by the member count in parentheses; the slash is kept
		// as typed, here and on the server.
		assertEquals("주말 모임/A(3)", title(chat));
		assertEquals("주말 모임/A", sServer.mStore.room(ChatRoomManager.getRoomId()).mName);
	}

	@Test
	public void roomNotificationsSwitchOffAndOn() throws Exception {
		ChatActivity chat = openGroupRoom();
		Store.Room room = sServer.mStore.room(ChatRoomManager.getRoomId());
		tapMenuItem(chat, R.id.abMoreChat);
		roomView(chat, R.id.vNoti).performClick();
		// mPushOff holds the members who turned notifications off; the icon is checked by the
		// resource id it was made from.
		waitUntil(() -> room.mPushOff.contains(mMe) && shadowOf(((android.widget.ImageView) roomView(chat, R.id.ivNoti)).getDrawable()).getCreatedFromResId() == R.drawable.icon_chat_notice_off);
		// The more menu is opened again for the second tap.
		tapMenuItem(chat, R.id.abMoreChat);
		roomView(chat, R.id.vNoti).performClick();
		waitUntil(() -> !room.mPushOff.contains(mMe) && shadowOf(((android.widget.ImageView) roomView(chat, R.id.ivNoti)).getDrawable()).getCreatedFromResId() == R.drawable.icon_chat_notice);
	}

	@Test
	public void membersOfTheRoomAreListedAndChosenOnesAdded() throws Exception {
		ChatActivity chat = openGroupRoom();
		String fourthName = "넷째" + newPhone().substring(7);
		String fourth = sServer.mStore.addUser(fourthName, newPhone(), "x", "", 3);
		tapMenuItem(chat, R.id.abMoreChat);
		roomView(chat, R.id.vMemberList).performClick();
		waitUntil(() -> FragmentUtil.getTopFragmentTag(chat).startsWith(ChatMemberListFragment.TAG));
		ListView joined = memberList(chat);
		// The room's list has three members, with me first.
		waitUntil(() -> rows(joined).size() == 3);
		assertTrue(rows(joined).get(0), rows(joined).get(0).contains(sServer.mStore.findUserByPhone(mMyPhone).mName));
		tapMenuItem(chat, R.id.abAddMember);
		// Adding members pushes a second member list, a different ListView instance, so the wait
		// is for a new list to be on top.
		waitUntil(() -> memberList(chat) != joined && memberList(chat) != null);
		ListView others = memberList(chat);
		waitUntil(() -> indexOf(rows(others), fourthName) >= 0);
		// The friend already belongs to the room, so the add list leaves them out.
		assertEquals(-1, indexOf(rows(others), mFriendName));
		click(others, indexOf(rows(others), fourthName));
		tapMenuItem(chat, R.id.abOk);
		waitUntil(() -> ChatMessageFragment.TAG.equals(FragmentUtil.getTopFragmentTag(chat)));
		assertTrue(sServer.mStore.room(ChatRoomManager.getRoomId()).mMembers.contains(fourth));
		// With four members the title becomes the group title and the count.
		assertEquals(chat.getString(R.string.chat_title_group) + "(4)", title(chat));
	}

	/** The list of the member list on top, or null. */
	private static ListView memberList(ChatActivity chat) {
		String tag = FragmentUtil.getTopFragmentTag(chat);
		android.support.v4.app.Fragment top = tag == null ? null : chat.getSupportFragmentManager().findFragmentByTag(tag);
		// Null when no fragment is on top, when the top one is not a member list, or when its view
		// does not exist yet.
		return top instanceof ChatMemberListFragment && top.getView() != null ? (ListView) top.getView().findViewById(R.id.lvMembers) : null;
	}

	@Test
	public void leaveRoomRemovesItsRowsAndImageFiles() throws Exception {
		seedMembers();
		String room = sServer.mStore.addRoom(mMe, mFriend);
		sServer.mStore.addImageMessage(room, mFriend, jpeg(), now());
		ChatActivity chat = openRoom(mFriendName);
		waitUntil(() -> shownMessages(chat).size() == 1);
		String thumb = shownMessages(chat).get(0).getImageThumbFileId();
		// The image's thumbnail is downloaded to the device before leaving, so its deletion can be
		// checked.
		waitUntil(() -> FileManager.getThumbFile(thumb).exists());
		tapMenuItem(chat, R.id.abMoreChat);
		roomView(chat, R.id.vExitRoom).performClick();
		assertEquals(chat.getString(R.string.exit_message), ((TextView) latestDialog().findViewById(R.id.tvDialogTitle)).getText().toString());
		latestDialog().findViewById(R.string.ok).performClick();
		// Leaving returns to the room list and removes the room's downloaded thumbnail.
		waitUntil(() -> FragmentUtil.getTopFragmentTag(chat) == null && !FileManager.getThumbFile(thumb).exists());
		assertFalse(sServer.mStore.room(room).mMembers.contains(mMe));
		// The room's messages are also deleted from the device database.
		assertEquals(0, countMessageRows(room));
		assertEquals(-1, indexOf(rows((ListView) chat.findViewById(R.id.lvChatRoom)), mFriendName));
	}

	@Test
	public void truncateTableEmptiesTheTable() throws Exception {
		ContentValues draft = new ContentValues();
		draft.put("id", "chat1");
		draft.put("text", "쓰다 만 글");
		// TypedText keeps typed text under an id; one row is inserted so the count starts at 1.
		DatabaseManager.getInstance().insertTable("TypedText", draft);
		assertEquals(1, DatabaseManager.getInstance().getTableCount("TypedText"));
		DatabaseManager.getInstance().truncateTable("TypedText");
		assertEquals(0, DatabaseManager.getInstance().getTableCount("TypedText"));
	}

	// ---- 7. draft ----

	@Test
	public void draftTextIsKeptWhenLeavingTheRoomAndRestoredOnReturn() throws Exception {
		seedMembers();
		ChatActivity chat = openRoom(RuntimeEnvironment.getApplication().getString(R.string.public_chat));
		((EditText) roomView(chat, R.id.etChat)).setText("쓰다 만 글");
		// Leaving the room with back must keep the unsent text.
		chat.onBackPressed();
		waitUntil(() -> FragmentUtil.getTopFragmentTag(chat) == null);
		ListView list = (ListView) chat.findViewById(R.id.lvChatRoom);
		// Row 0 is the public room, which the list keeps on top.
		click(list, 0);
		waitUntil(() -> messageList(chat) != null);
		assertEquals("쓰다 만 글", ((EditText) roomView(chat, R.id.etChat)).getText().toString());
	}

	@Test
	public void roomRecreatedByTheSystemIsLeftAndTheChatScreenOpenedAgain() throws Exception {
		seedMembers();
		openRoom(RuntimeEnvironment.getApplication().getString(R.string.public_chat));
		// 화면이 돌아 다시 만들어진 방을 (새 글이 오기 전에) 나간다
		ChatActivity again;
		// Holding the store's lock keeps new messages out, per the test's comment, while the
		// recreated room is left.
		synchronized (sServer.mStore) {
			mChatController.recreate();
			again = mChatController.get();
			assertTrue(messageList(again) != null);
			again.onBackPressed();
			waitUntil(() -> FragmentUtil.getTopFragmentTag(again) == null);
		}
		// redirect on the recreated activity must start ChatActivity again.
		ChatMessageFragment.redirect(again);
		assertEquals(ChatActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	// ---- 8. copy, photo ----

	@Test
	public void longPressCopiesAMessagesText() throws Exception {
		seedMembers();
		sServer.mStore.addChatMessage(Store.PUBLIC_ROOM, mFriend, "복사할 글", now());
		ChatActivity chat = openRoom(RuntimeEnvironment.getApplication().getString(R.string.public_chat));
		ListView list = messageList(chat);
		waitUntil(() -> indexOf(rows(list), "복사할 글") >= 0);
		// A long press on a received text message opens a PopupDialog whose buttons use string
		// resource ids as view ids.
		rowView(list, indexOf(rows(list), "복사할 글")).findViewById(R.id.tvToMeTextMessage).performLongClick();
		assertTrue(latestDialog() instanceof PopupDialog);
		latestDialog().findViewById(R.string.copy).performClick();
		ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("복사할 글", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(chat.getString(R.string.clipboard_message), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tappedPhotoOpensFullScreen() throws Exception {
		seedMembers();
		String room = sServer.mStore.addRoom(mMe, mFriend);
		sServer.mStore.addImageMessage(room, mFriend, jpeg(), now() - 10);
		sServer.mStore.addImageMessage(room, mFriend, jpeg(), now());
		ChatActivity chat = openRoom(mFriendName);
		waitUntil(() -> shownMessages(chat).size() == 2);
		String second = shownMessages(chat).get(1).getImageFileId();
		rowView(messageList(chat), 1).findViewById(R.id.ivToMeImageMessage).performClick();
		// peek leaves the intent queued, so nextScreen below can still open the viewer.
		Intent viewer = shadowOf(chat).peekNextStartedActivity();
		assertEquals(ImageViewActivity.class.getName(), viewer.getComponent().getClassName());
		ArrayList<ImageData> images = viewer.getParcelableArrayListExtra("image_list");
		assertEquals(2, images.size());
		// The viewer gets every image in the room and the tapped one's index: the second of two is
		// position 1.
		assertEquals(1, viewer.getIntExtra("position", -1));
		assertEquals(second, images.get(1).getSrcLocation());
		nextScreen(ImageViewActivity.class);

		// 기기에 저장된 사진들이 불러온 사진들이 아니어도 누른 사진이 열린다
		String first = shownMessages(chat).get(0).getImageFileId();
		// SQLite's || prefixes each stored picture id with 'old', so the device's saved images
		// differ from those loaded on screen.
		DatabaseManager.getInstance().getDatabase().execSQL("UPDATE Message SET picture_file_id = 'old' || picture_file_id WHERE to_group_id = ?", new Object[] { room });
		// Closing the database makes the next query read the changed rows.
		DatabaseManager.getInstance().closeDatabase();
		rowView(messageList(chat), 0).findViewById(R.id.ivToMeImageMessage).performClick();
		viewer = shadowOf(chat).peekNextStartedActivity();
		images = viewer.getParcelableArrayListExtra("image_list");
		// Whatever list the viewer gets, the image at its position must be the one tapped.
		assertEquals(first, images.get(viewer.getIntExtra("position", -1)).getSrcLocation());
	}
}
