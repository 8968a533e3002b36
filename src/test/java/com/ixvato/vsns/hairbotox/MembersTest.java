/*
 * Drives the members tab, the member and own-profile dialogs, the invitation flows and the
 * operator dialog from a real app start, seeding users in the server store and checking both the
 * screens and what the store holds afterwards. PhoneBook serves the device contacts:
 * setUpPhoneBook registers a fresh instance under the contacts authority before every test, tests
 * seed name and number pairs into it, and the app's contact reads and saves go through its query
 * and insert. Each test tags its user names with a fresh newPhone value, so it can pick its own
 * rows out of a list that may also hold other users of the same store.
 */
package com.ixvato.vsns.hairbotox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvato.vsns.hairbotox.activity.ChatActivity;
import com.ixvato.vsns.hairbotox.activity.ContactActivity;
import com.ixvato.vsns.hairbotox.activity.MainActivity;
import com.ixvato.vsns.hairbotox.activity.MembersActivity;
import com.ixvato.vsns.hairbotox.activity.MoreActivity;
import com.ixvato.vsns.hairbotox.activity.base.FragmentActivityBase;
import com.ixvato.vsns.hairbotox.couchdb.model.User;
import com.ixvato.vsns.hairbotox.dialog.AdminDialog;
import com.ixvato.vsns.hairbotox.dialog.InviteSMSDialog;
import com.ixvato.vsns.hairbotox.dialog.MyProfileDialog;
import com.ixvato.vsns.hairbotox.dialog.ProfileDialog;
import com.ixvato.vsns.hairbotox.dialog.UserInviteSelfDialog;
import com.ixvato.vsns.hairbotox.fragment.SettingsProfileFragment;
import com.ixvato.vsns.hairbotox.manager.UsersManager;
import com.ixvato.vsns.hairbotox.util.FragmentUtil;
import com.ixvato.vsns.hairbotox.util.VsnsUtils;
import com.kakao.KakaoLink;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.imageio.ImageIO;

import stubserver.Store;

/**
 * The members tab, profiles, invitations and the operator contact, each from the app's start
 * against the server program. The device phone book is PhoneBook, registered as the contacts provider.
 */
public class MembersTest extends AppTestBase {

	/** The device phone book: raw contacts with a name and a number, as ContactsContract serves them. */
	public static class PhoneBook extends ContentProvider {
		/**
		 * Every stored data row, name rows and phone rows alike, each carrying a RAW_CONTACT_ID;
		 * query joins the two kinds on that key.
		 */
		private final List<ContentValues> mData = new ArrayList<ContentValues>();
		/**
		 * One counter serves both the ids returned by insert and the raw contact ids made by add,
		 * so within one provider instance the two never hand out the same number.
		 */
		private long mNextId = 1;

		@Override
		public boolean onCreate() {
			// Nothing needs preparing; returning true reports the provider as loaded.
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// An id is used up by every insert, even one whose row is not kept, so the returned
			// URIs never repeat.
			long id = mNextId++;
			// Only rows inserted on a path starting with /data are kept, which is where name and
			// phone rows go; inserts on other paths, such as raw contacts, just get an id back.
			// The values are copied, so later changes by the caller don't reach the stored row.
			if (uri.getPath().startsWith("/data")) mData.add(new ContentValues(values));
			return ContentUris.withAppendedId(uri, id);
		}

		/** Phone rows (data/phones): _id, display_name, data1 (number), contact_id, by name. */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// The full column set in a fixed order; every built row follows this order, and the
			// caller's projection is mapped onto it by column name.
			String[] columns = { Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.CONTACT_ID };
			List<Object[]> rows = new ArrayList<Object[]>();
			// Every phone row becomes one result row whatever the uri, selection or args; name
			// rows are only looked up to supply the display name.
			for (ContentValues phone : mData) {
				if (!Phone.CONTENT_ITEM_TYPE.equals(phone.getAsString(Data.MIMETYPE))) continue;
				Object raw = phone.get(Data.RAW_CONTACT_ID);
				// Stays empty when no name row shares the raw contact id, and an empty name sorts
				// ahead of every non-empty one.
				String name = "";
				for (ContentValues data : mData) {
					// Every row is scanned, so if several name rows share the raw contact id, the
					// last one wins.
					if (StructuredName.CONTENT_ITEM_TYPE.equals(data.getAsString(Data.MIMETYPE)) && raw.equals(data.get(Data.RAW_CONTACT_ID))) name = data.getAsString(StructuredName.DISPLAY_NAME);
				}
				// The _id is the row's position when it is built, counting from 1, not a stored
				// id. It is assigned before sorting, so three seeded contacts get ids 1, 2 and 3
				// in seeding order even when the sort reorders them.
				rows.add(new Object[] { rows.size() + 1, name, phone.getAsString(Phone.NUMBER), raw });
			}
			// String.compareTo sorts by code point, case-sensitively; the three Hangul contacts in
			// the invite test come out 김, 박, 이, which decides which contact is row 0 there.
			rows.sort((a, b) -> ((String) a[1]).compareTo((String) b[1]));
			// A null projection returns every column; otherwise only the requested ones, in the
			// caller's order.
			MatrixCursor cursor = new MatrixCursor(projection != null ? projection : columns);
			for (Object[] row : rows) {
				Object[] out = new Object[cursor.getColumnCount()];
				// Each cursor column is looked up by name in the fixed list and its value copied
				// from the built row; a requested column outside that list makes indexOf return
				// -1, and the array access throws.
				for (int i = 0; i < out.length; i++) out[i] = row[Arrays.asList(columns).indexOf(cursor.getColumnName(i))];
				cursor.addRow(out);
			}
			return cursor;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			// No row ever changes; zero is reported for every update, and delete below does the
			// same.
			return 0;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		/**
		 * Seeds one contact as the two data rows query joins, a name row and a phone row under a
		 * fresh raw contact id; nothing is stored for the raw contact itself.
		 */
		void add(String name, String number) {
			long raw = mNextId++;
			ContentValues nameRow = new ContentValues();
			nameRow.put(Data.RAW_CONTACT_ID, raw);
			nameRow.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
			nameRow.put(StructuredName.DISPLAY_NAME, name);
			mData.add(nameRow);
			ContentValues phoneRow = new ContentValues();
			phoneRow.put(Data.RAW_CONTACT_ID, raw);
			phoneRow.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
			phoneRow.put(Phone.NUMBER, number);
			mData.add(phoneRow);
		}
	}

	/**
	 * Replaced before every test, so contacts seeded in one test never show up in another.
	 */
	private PhoneBook mPhoneBook;

	@Before
	public void setUpPhoneBook() {
		// Registering under ContactsContract.AUTHORITY routes the app's contact queries and
		// inserts to this instance.
		mPhoneBook = Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
	}

	// ---- 1. browse ----

	@Test
	public void membersTabListsMembersByNameWithYourselfFirstAndPhoneBookNames() throws Exception {
		String tag = newPhone();
		String regularPhone = newPhone(), privatePhone = newPhone();
		sServer.mStore.addUser("Zoe " + tag, regularPhone, "x", "", 3);
		sServer.mStore.addUser("amy " + tag, privatePhone, "x", "", 3);
		// This member's phone is set to private, so the row check below expects no phone-book name
		// for them even though their number is in the phone book.
		sServer.mStore.findUserByPhone(privatePhone).mPhoneOnOff = 0;
		mPhoneBook.add("단골 조이", regularPhone);
		mPhoneBook.add("숨은 에이미", privatePhone);
		MembersActivity members = openMembers("Me " + tag, 3);

		ListView list = (ListView) members.findViewById(R.id.lvMembers);
		int count = list.getAdapter().getCount();
		// The title carries the member count, taken here from the list's own adapter.
		assertEquals(members.getString(R.string.member, count), title(members));
		// The logged-in user comes first whatever their name, so ordering is only checked from the
		// second row on.
		assertEquals("Me " + tag, member(list, 0).getName());
		// Neighbouring rows are compared ignoring case, so the lowercase name has to sort among
		// the capitalised ones rather than after all of them.
		for (int i = 2; i < count; i++) {
			assertTrue(member(list, i - 1).getName().compareToIgnoreCase(member(list, i).getName()) <= 0);
		}
		// A public number found in the phone book adds its phone-book name as a second line under
		// the member name.
		assertEquals("Zoe " + tag + "\n단골 조이\n", textOf(row(list, "Zoe " + tag)));
		// With the phone private, the row shows only the name, although its number is in the phone
		// book.
		assertEquals("amy " + tag + "\n", textOf(row(list, "amy " + tag)));
	}

	// ---- 2. search ----

	@Test
	public void searchFindsMembersByNameAndByInitialSoundsAndClears() throws Exception {
		String tag = newPhone();
		sServer.mStore.addUser("홍길동" + tag, newPhone(), "x", "", 3);
		sServer.mStore.addUser("김철수" + tag, newPhone(), "x", "", 3);
		MembersActivity members = openMembers("검색자" + tag, 3);
		ListView list = (ListView) members.findViewById(R.id.lvMembers);
		int all = list.getAdapter().getCount();

		// Opening search hides the tab bar and puts a search field into the custom action bar
		// view.
		shadowOf(members).clickMenuItem(R.id.abSearch);
		assertEquals(View.GONE, members.findViewById(R.id.layoutTabBar).getVisibility());
		EditText search = (EditText) members.getSupportActionBar().getCustomView().findViewById(R.id.etSearch);
		// A plain substring of the name matches.
		search.setText("길동" + tag);
		assertEquals(Arrays.asList("홍길동" + tag), names(list));
		// Initial consonants stand for whole syllables: ㄱ, ㅊ and ㅅ are the first consonants of 김,
		// 철 and 수, so this matches that member and not the other.
		search.setText("ㄱㅊㅅ" + tag);
		assertEquals(Arrays.asList("김철수" + tag), names(list));
		// A full syllable can be followed by initials, so 홍 then ㄱ matches 홍길; contains is used
		// because other users in the store may match as well.
		search.setText("홍ㄱ");
		assertTrue(names(list).contains("홍길동" + tag) && !names(list).contains("김철수" + tag));
		// An empty query brings back the whole list.
		search.setText("");
		assertEquals(all, list.getAdapter().getCount());

		// Home closes search, restores the count title and shows the tab bar again.
		shadowOf(members).clickMenuItem(android.R.id.home);
		assertEquals(members.getString(R.string.member, all), title(members));
		assertEquals(View.VISIBLE, members.findViewById(R.id.layoutTabBar).getVisibility());
	}

	@Test
	public void closingSearchWithAFilterShowsAllMembersAgain() throws Exception {
		String tag = newPhone();
		sServer.mStore.addUser("홍길동" + tag, newPhone(), "x", "", 3);
		MembersActivity members = openMembers("닫기" + tag, 3);
		ListView list = (ListView) members.findViewById(R.id.lvMembers);
		int all = list.getAdapter().getCount();
		// Runs twice, closing search with home the first time and with Back the second; either way
		// the full list and the count title must return although a filter was still typed.
		for (int i = 0; i < 2; i++) {
			shadowOf(members).clickMenuItem(R.id.abSearch);
			((EditText) members.getSupportActionBar().getCustomView().findViewById(R.id.etSearch)).setText("길동" + tag);
			assertEquals(1, list.getAdapter().getCount());
			// 홈 버튼으로, 다음에는 뒤로 키로 닫는다
			if (i == 0) shadowOf(members).clickMenuItem(android.R.id.home);
			else members.onBackPressed();
			assertEquals(all, list.getAdapter().getCount());
			assertEquals(members.getString(R.string.member, all), title(members));
		}
	}

	@Test
	public void searchOpenedAndClosedBeforeTheMembersArrive() throws Exception {
		seedSavedAccount("이른" + newPhone(), newPhone(), "secret1", 3);
		MainActivity main = startApp(MainActivity.class);
		main.findViewById(R.id.btnTabMember).performClick();
		MembersActivity members;
		// Search is opened and closed while the test holds the store's monitor, and the list is
		// awaited only after the monitor is released, so the close happens before the members have
		// loaded.
		synchronized (sServer.mStore) {
			members = nextScreen(MembersActivity.class);
			shadowOf(members).clickMenuItem(R.id.abSearch);
			shadowOf(members).clickMenuItem(android.R.id.home);
			assertEquals(View.VISIBLE, members.findViewById(R.id.layoutTabBar).getVisibility());
		}
		ListView list = (ListView) members.findViewById(R.id.lvMembers);
		// After the first load, the title must be the member count and not a leftover search
		// state.
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		assertEquals(members.getString(R.string.member, list.getAdapter().getCount()), title(members));
	}

	// ---- 3. a member's profile ----

	@Test
	public void memberProfileShowsTheMemberAndStartsChatCallSmsAndSave() throws Exception {
		String tag = newPhone(), phone = newPhone();
		// Level 2 is passed so the level icon can be checked against its drawable.
		String id = sServer.mStore.addUser("Rosa " + tag, phone, "x", "", 2);
		sServer.mStore.findUserByPhone(phone).mBirthday = "1990-03-05";
		// A 37 by 23 pixel PNG avatar; its width of 37 is what proves the dialog loaded this exact
		// image.
		sServer.mStore.seedAvatar(id, "image/png", png(37, 23));
		MembersActivity members = openMembers("Host " + tag, 3);
		String me = UsersManager.getLoginUser().getId();
		ListView list = (ListView) members.findViewById(R.id.lvMembers);

		final Dialog profile = openProfile(list, "Rosa " + tag);
		assertTrue(profile instanceof ProfileDialog);
		assertEquals("Rosa " + tag, text(profile, R.id.tvUserName));
		// The stored birthday shows as zero-padded month/day, for example 03/05.
		assertEquals("03/05", text(profile, R.id.tvBirthday));
		assertEquals(phone, text(profile, R.id.tvPhoneNumber));
		assertEquals(R.drawable.icon_level2, shadowOf(((ImageView) profile.findViewById(R.id.ivLevel)).getDrawable()).getCreatedFromResId());
		final ImageView avatar = (ImageView) profile.findViewById(R.id.ivProfileImage);
		// The avatar arrives asynchronously, so the test polls for a bitmap of width 37 instead of
		// asserting at once.
		waitUntil(() -> avatar.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 37);

		profile.findViewById(R.id.btnChat).performClick();
		// Chat closes the dialog and starts a chat whose room in the store holds exactly the
		// viewer and the member.
		assertFalse(profile.isShowing());
		Intent chat = nextStarted();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(new HashSet<String>(Arrays.asList(me, id)), new HashSet<String>(sServer.mStore.room(chat.getStringExtra("group_id")).mMembers));

		// Each button is pressed on a freshly opened dialog, so no step depends on whether the
		// previous button closed it.
		openProfile(list, "Rosa " + tag).findViewById(R.id.btnCall).performClick();
		Intent dial = nextStarted();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:" + phone, dial.getDataString());

		openProfile(list, "Rosa " + tag).findViewById(R.id.btnSms).performClick();
		Intent sms = nextStarted();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:" + phone, sms.getDataString());

		openProfile(list, "Rosa " + tag).findViewById(R.id.btnSave).performClick();
		assertEquals(members.getString(R.string.save_contact), ShadowToast.getTextOfLatestToast());
		// Save writes the contact through the phone-book provider, where reading it back maps the
		// member's number to their name.
		assertEquals("Rosa " + tag, VsnsUtils.getContactList(members).get(phone));
	}

	/** Birthday and phone not public: neither is shown, and call, SMS and save are refused with a toast. */
	@Test
	public void privateBirthdayAndPhoneAreHiddenAndRefuseCallSmsAndSave() throws Exception {
		String tag = newPhone(), phone = newPhone();
		sServer.mStore.addUser("Ivy " + tag, phone, "x", "", 3);
		sServer.mStore.findUserByPhone(phone).mBirthday = "1991-07-08";
		sServer.mStore.findUserByPhone(phone).mBirthdayOnOff = 0;
		sServer.mStore.findUserByPhone(phone).mPhoneOnOff = 0;
		MembersActivity members = openMembers("Guard " + tag, 3);
		Dialog profile = openProfile((ListView) members.findViewById(R.id.lvMembers), "Ivy " + tag);

		// Private fields show as empty text, not as a placeholder.
		assertEquals("", text(profile, R.id.tvBirthday));
		assertEquals("", text(profile, R.id.tvPhoneNumber));
		for (int button : new int[] { R.id.btnCall, R.id.btnSms, R.id.btnSave }) {
			// The toast record is cleared before each button, so the assertion sees that button's
			// toast and not the previous one.
			ShadowToast.reset();
			profile.findViewById(button).performClick();
			assertEquals(members.getString(R.string.phonenumber_not_opened), ShadowToast.getTextOfLatestToast());
			// A refused action leaves the dialog open.
			assertTrue(profile.isShowing());
		}
		// None of the three buttons started an activity.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// Nothing was saved to the phone book for the private number.
		assertFalse(VsnsUtils.getContactList(members).containsKey(phone));
	}

	/** Members of the lowest level (4) don't get the members tab. */
	@Test
	public void membersTabIsRefusedBelowLevelThree() throws Exception {
		// Level 4 is the lowest level, below the level 3 that the members tab requires.
		seedSavedAccount("Newbie " + newPhone(), newPhone(), "secret1", 4);
		MainActivity main = startApp(MainActivity.class);
		main.findViewById(R.id.btnTabMember).performClick();
		// The refusal is a dialog with the enable_above_pink title, and no members screen starts.
		assertEquals(main.getString(R.string.enable_above_pink), text(latestDialog(), R.id.tvDialogTitle));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	// ---- 4. your own profile ----

	@Test
	public void ownProfileGoesToProfileSettings() throws Exception {
		String tag = newPhone();
		MembersActivity members = openMembers("Self " + tag, 3);
		Dialog mine = openProfile((ListView) members.findViewById(R.id.lvMembers), "Self " + tag);
		assertTrue(mine instanceof MyProfileDialog);
		assertEquals("Self " + tag, text(mine, R.id.tvUserName));
		// openMembers gives every logged-in user the same birthday, which shows here as 01/15.
		assertEquals("01/15", text(mine, R.id.tvBirthday));
		assertEquals(UsersManager.getLoginUser().getPhoneNumber(), text(mine, R.id.tvPhoneNumber));

		// The own-profile button opens the More screen with profile settings on top, filled in
		// with the user's name.
		mine.findViewById(R.id.btnMyProfile).performClick();
		MoreActivity more = nextScreen(MoreActivity.class);
		assertEquals(SettingsProfileFragment.TAG, FragmentUtil.getTopFragmentTag(more));
		assertEquals(more.getString(R.string.settings_profile), title(more));
		assertEquals("Self " + tag, ((EditText) more.findViewById(R.id.etUserName)).getText().toString());
	}

	// ---- 5. invitations ----

	@Test
	public void kakaoInviteStoresTheInvitationAndSendsItsLink() throws Exception {
		String name = "Kim " + newPhone();
		MembersActivity members = openMembers(name, 3);
		// The invite menu shows a choice dialog; its Kakao entry sends an intent to the KakaoLink
		// package.
		shadowOf(members).clickMenuItem(R.id.abInvite);
		latestDialog().findViewById(R.id.view_kakao_invite).performClick();

		Intent kakao = nextStarted();
		assertEquals(KakaoLink.KAKAOTALK_PACKAGE, kakao.getPackage());
		String message = members.getString(R.string.invite_message, name);
		// The sent text is the invite message naming the user plus the fixed postfix, while the
		// invitation stored below keeps the message without the postfix.
		assertEquals(message + members.getString(R.string.invite_message_postfix), kakao.getData().getQueryParameter("text"));
		String link = kakao.getData().getQueryParameter("weblink_url");
		assertTrue(link, link.startsWith("http://app.example/invitation.php?key="));
		// The invitation key is everything after ?key= in the link; adding 5 skips exactly those
		// five characters.
		Store.Invite invite = sServer.mStore.invitation(link.substring(link.indexOf("?key=") + 5));
		assertEquals(UsersManager.getLoginUser().getId(), invite.mFromUserId);
		assertEquals(message, invite.mMessage);
	}

	@Test
	public void phoneBookInvitePicksSearchedContactsAndOpensTheSmsApp() throws Exception {
		mPhoneBook.add("김민지", "01055550001");
		mPhoneBook.add("박서준", "01055550002");
		mPhoneBook.add("이하늘", "01055550003");
		ContactActivity contacts = openContacts("Lee " + newPhone());
		ListView list = (ListView) contacts.findViewById(R.id.lvContact);
		// All three seeded contacts are listed before any filter.
		assertEquals(3, list.getAdapter().getCount());

		// Confirming with nobody selected is refused with a toast, and no SMS dialog opens.
		shadowOf(contacts).clickMenuItem(R.id.abInviteOk);
		assertEquals(contacts.getString(R.string.select_invite_people), ShadowToast.getTextOfLatestToast());
		assertNull(latestDialogOf(InviteSMSDialog.class));

		shadowOf(contacts).clickMenuItem(R.id.abSearch);
		View bar = contacts.getSupportActionBar().getCustomView();
		EditText search = (EditText) bar.findViewById(R.id.etSearch);
		// ㅇ and ㅎ are the initials of 이 and 하, so only 이하늘 matches; 김민지 and 박서준 start with other
		// consonants.
		search.setText("ㅇㅎ");
		assertEquals(1, list.getAdapter().getCount());
		// Selects the one contact the filter left.
		clickRow(list, 0);
		// Clearing the filter keeps that selection; row 0 of the name-sorted list is 김민지, so two
		// contacts are now selected.
		search.setText("");
		assertEquals(3, list.getAdapter().getCount());
		clickRow(list, 0);
		// The OK button in the search bar confirms the selection and opens the SMS invite dialog.
		bar.findViewById(R.id.btnOk).performClick();

		Dialog dialog = latestDialogOf(InviteSMSDialog.class);
		((EditText) dialog.findViewById(R.id.inputMessage)).setText("같이 해요!");
		dialog.findViewById(R.id.tvOk).performClick();
		Intent sms = nextStarted();
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		// Both numbers go into one comma-separated address in list order, not in the order they
		// were selected.
		assertEquals("01055550001,01055550003", sms.getStringExtra("address"));
		String body = sms.getStringExtra("sms_body");
		// The body is the typed message, the postfix, a line break, then the invitation link.
		assertTrue(body, body.startsWith("같이 해요!" + contacts.getString(R.string.invite_message_postfix) + "\nhttp://invite.example/invitation.php?key="));
		// The stored invitation keeps only the typed message, without the postfix.
		assertEquals("같이 해요!", sServer.mStore.invitation(body.substring(body.indexOf("?key=") + 5)).mMessage);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void phoneBookShownAgainListsEachContactOnce() throws Exception {
		mPhoneBook.add("김민지", "01055550001");
		mPhoneBook.add("박서준", "01055550002");
		ContactActivity contacts = openContacts("Cho " + newPhone());
		// 목록 화면이 다시 만들어진다 (같은 fragment, 새 view)
		FragmentManager fm = contacts.getSupportFragmentManager();
		Fragment fragment = fm.findFragmentById(R.id.containerFragment);
		// Detaching and re-attaching the same fragment rebuilds its view;
		// executePendingTransactions runs each commit at once, so the new list exists before it is
		// read.
		fm.beginTransaction().detach(fragment).commit();
		fm.executePendingTransactions();
		fm.beginTransaction().attach(fragment).commit();
		fm.executePendingTransactions();
		ListView list = (ListView) contacts.findViewById(R.id.lvContact);
		// The rebuilt list still holds two rows, not the contacts loaded a second time.
		assertEquals(2, list.getAdapter().getCount());
		// A selection made in the rebuilt list counts: confirming opens the SMS dialog instead of
		// the nobody-selected toast.
		clickRow(list, 1);
		shadowOf(contacts).clickMenuItem(R.id.abInviteOk);
		assertTrue(latestDialogOf(InviteSMSDialog.class) != null);
	}

	@Test
	public void typedNumberInviteOpensTheSmsApp() throws Exception {
		ContactActivity contacts = openContacts("Park " + newPhone());
		// The add-number row opens a dialog for a name, number and message that don't come from
		// the phone book.
		contacts.findViewById(R.id.layoutAddNum).performClick();
		Dialog dialog = latestDialogOf(UserInviteSelfDialog.class);
		((EditText) dialog.findViewById(R.id.inputName)).setText("최수영");
		((EditText) dialog.findViewById(R.id.inputPhoneNum)).setText("01077778888");
		((EditText) dialog.findViewById(R.id.inputMessage)).setText("초대합니다");
		dialog.findViewById(R.id.tvOk).performClick();

		Intent sms = nextStarted();
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		// The typed number is the only address.
		assertEquals("01077778888", sms.getStringExtra("address"));
		String body = sms.getStringExtra("sms_body");
		// Same body shape as the phone-book invite: message, postfix, a line break, then the link.
		assertTrue(body, body.startsWith("초대합니다" + contacts.getString(R.string.invite_message_postfix) + "\nhttp://app.example/invitation.php?key="));
		assertEquals("초대합니다", sServer.mStore.invitation(body.substring(body.indexOf("?key=") + 5)).mMessage);
	}

	// ---- 6. the operator ----

	@Test
	public void operatorIsReachedFromTheMoreTabByChatCallSmsAndEmail() throws Exception {
		seedSavedAccount("Ask " + newPhone(), newPhone(), "secret1", 3);
		MainActivity main = startApp(MainActivity.class);
		main.findViewById(R.id.btnTabMore).performClick();
		MoreActivity more = nextScreen(MoreActivity.class);
		// The operator user loads in the background, so the dialog is opened only once
		// UsersManager knows it.
		waitUntil(() -> UsersManager.getAdminUser() != null);

		Dialog admin = openOperator(more);
		assertTrue(admin instanceof AdminDialog);
		assertEquals("운영자", text(admin, R.id.tvUserName));
		assertEquals("01000000000", text(admin, R.id.tvPhoneNumber));
		admin.findViewById(R.id.btnChat).performClick();
		Intent chat = nextStarted();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		// containsAll only requires the viewer and the operator to be in the room, so further
		// members would not fail the test.
		assertTrue(sServer.mStore.room(chat.getStringExtra("group_id")).mMembers.containsAll(
				Arrays.asList(UsersManager.getLoginUser().getId(), UsersManager.getAdminUser().getId())));

		// Call and SMS each go to the operator's number; email is an ACTION_SEND intent with the
		// help address as its only recipient.
		openOperator(more).findViewById(R.id.btnCall).performClick();
		assertEquals("tel:01000000000", nextStarted().getDataString());
		openOperator(more).findViewById(R.id.btnSms).performClick();
		assertEquals("smsto:01000000000", nextStarted().getDataString());
		openOperator(more).findViewById(R.id.btnEmail).performClick();
		Intent mail = nextStarted();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "help@salonnet.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	// ---- helpers ----

	/** Logs in as a new member of the level (born 1985-01-15, as registered), opens the members tab and waits for the list. */
	private MembersActivity openMembers(String name, int level) throws Exception {
		String phone = newPhone();
		seedSavedAccount(name, phone, "secret1", level);
		// The birthday is set in the store after seeding and before the app starts, so the login
		// already carries it.
		sServer.mStore.findUserByPhone(phone).mBirthday = "1985-01-15";
		MainActivity main = startApp(MainActivity.class);
		main.findViewById(R.id.btnTabMember).performClick();
		MembersActivity members = nextScreen(MembersActivity.class);
		final ListView list = (ListView) members.findViewById(R.id.lvMembers);
		// The tab counts as ready once the list has an adapter with at least one row, which the
		// logged-in user's own row provides.
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		return members;
	}

	/** Members tab, invite, phone book: the contact screen. */
	private ContactActivity openContacts(String name) throws Exception {
		// Level 3, since the members tab is refused below it.
		MembersActivity members = openMembers(name, 3);
		shadowOf(members).clickMenuItem(R.id.abInvite);
		latestDialog().findViewById(R.id.view_phonebook_invite).performClick();
		return nextScreen(ContactActivity.class);
	}

	/**
	 * Clicks the row whose member name matches exactly and returns the newest dialog; fails the
	 * test when no row has that name.
	 */
	private static Dialog openProfile(ListView list, String name) throws Exception {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (member(list, i).getName().equals(name)) {
				clickRow(list, i);
				return latestDialog();
			}
		}
		throw new AssertionError("no row " + name);
	}

	private static Dialog openOperator(MoreActivity more) {
		more.findViewById(R.id.vInquiry).performClick();
		return latestDialog();
	}

	/** The next screen the app started (waiting for background work). */
	private static Intent nextStarted() throws Exception {
		// A one-slot array lets the lambda keep the intent it polled, since a lambda can't assign
		// a local; each poll takes an intent off the started queue, so the one that ended the wait
		// must be kept.
		final Intent[] next = new Intent[1];
		waitUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return next[0];
	}

	/**
	 * Returns the first dialog of that type that is still on screen, or null when none of that
	 * type is showing.
	 */
	private static Dialog latestDialogOf(Class<? extends Dialog> type) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (type.isInstance(dialog) && dialog.isShowing()) return dialog;
		}
		return null;
	}

	private static void clickRow(ListView list, int position) {
		// Builds a fresh row view from the adapter and clicks it with its position and id, as a
		// tap would, without the list having to be laid out.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
	}

	private static User member(ListView list, int position) {
		return (User) list.getAdapter().getItem(position);
	}

	/**
	 * Renders a fresh row view for the named member so its text can be read; fails when no row has
	 * that name.
	 */
	private static View row(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (member(list, i).getName().equals(name)) return list.getAdapter().getView(i, null, list);
		}
		throw new AssertionError("no row " + name);
	}

	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(member(list, i).getName());
		return names;
	}

	/**
	 * Reads the title from the custom action bar view, which is where these screens show it.
	 */
	private static String title(FragmentActivityBase activity) {
		return ((TextView) activity.getSupportActionBar().getCustomView().findViewById(R.id.tvTitle)).getText().toString();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/**
	 * Encodes an all-black image of the given size as PNG bytes for seeding an avatar.
	 */
	private static byte[] png(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}
}
