/*
 * Robolectric tests that drive the app's account screens (the login choice, phone and email login,
 * registration with SMS certification, guest entry, password recovery, invitation links, and share
 * and view intents) through their dialogs, against the stub server that AppTestBase starts. Each
 * test seeds members, rooms or invites straight into sServer.mStore, steers the dialogs with the
 * private helpers at the end, and then checks both the server's store and what the app kept in
 * Preferences, UsersManager or the local database. A request path is made to fail by adding it to
 * sServer.mFailing, and it is always removed in a finally block because the same server serves
 * every later test. Accounts are numbered with newPhone because the server keeps its members for
 * the whole run.
 */
package com.ixvato.vsns.hairbotox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvato.vsns.hairbotox.activity.EditFeedActivity;
import com.ixvato.vsns.hairbotox.activity.MainActivity;
import com.ixvato.vsns.hairbotox.activity.ReferenceActivity;
import com.ixvato.vsns.hairbotox.activity.SplashScreenActivity;
import com.ixvato.vsns.hairbotox.app.Preferences;
import com.ixvato.vsns.hairbotox.database.ChatRoomData;
import com.ixvato.vsns.hairbotox.database.DatabaseManager;
import com.ixvato.vsns.hairbotox.database.MessageData;
import com.ixvato.vsns.hairbotox.dialog.BaseDialog;
import com.ixvato.vsns.hairbotox.dialog.FindPasswordWithEmailDialog;
import com.ixvato.vsns.hairbotox.dialog.FindPasswordWithPhoneNumberDialog;
import com.ixvato.vsns.hairbotox.dialog.InvitationDialog;
import com.ixvato.vsns.hairbotox.dialog.LoginPrepareDialog;
import com.ixvato.vsns.hairbotox.dialog.LoginWithEmailDialog;
import com.ixvato.vsns.hairbotox.dialog.LoginWithPhoneNumberDialog;
import com.ixvato.vsns.hairbotox.dialog.RegisterDialog;
import com.ixvato.vsns.hairbotox.dialog.RegisterEmailDialog;
import com.ixvato.vsns.hairbotox.dialog.ResetPasswordDialog;
import com.ixvato.vsns.hairbotox.dialog.WebDialog;
import com.ixvato.vsns.hairbotox.manager.FileManager;
import com.ixvato.vsns.hairbotox.manager.UsersManager;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

public class AccountTest extends AppTestBase {

	// ---- jobs ----

	@Test
	public void theLoginChoiceOpensLoginAndRegistration() throws Exception {
		Dialog choice = openLoginChoice();
		click(choice, R.id.btnLogin);
		Dialog login = waitForDialog(LoginWithPhoneNumberDialog.class);
		// Cancelling the phone login must dismiss it and bring a LoginPrepareDialog back as the
		// latest showing dialog, or the next waitForDialog times out.
		click(login, R.id.tvCancel);
		assertFalse(login.isShowing());
		click(waitForDialog(LoginPrepareDialog.class), R.id.tvRegister);
		waitForDialog(RegisterDialog.class);
	}

	@Test
	public void registerWithAVerifiedPhoneThenAddAnEmail() throws Exception {
		// The name is built from the fresh phone so that it is unique too; a taken name is
		// refused, as registrationWithATakenNameOrPhoneShowsItsMessage shows.
		String phone = newPhone(), name = "reg" + phone;
		Dialog register = openRegister();
		fillRegister(register, name, phone, "secret1");
		click(register, R.id.tvOk);
		Dialog email = waitForDialog(RegisterEmailDialog.class);
		type(email, R.id.inputEmail, phone + "@mail.example");
		click(email, R.id.tvRegisterButton);
		nextScreen(MainActivity.class);

		Store.User user = sServer.mStore.findUserByPhone(phone);
		assertEquals(name, user.mName);
		// The server stores the MD5 of the password, not the password itself.
		assertEquals(FileManager.md5("secret1"), user.mPassword);
		// This birthday comes from confirming the date picker in fillRegister.
		assertEquals("2014-05-02", user.mBirthday);
		assertEquals(phone + "@mail.example", user.mEmail);
		assertEquals(user.mId, UsersManager.getLoginUser().getId());
		assertEquals(phone, Preferences.getUserPhoneNumber(app()));
	}

	@Test
	public void registerWithAVerifiedPhoneAndSkipTheEmail() throws Exception {
		String phone = newPhone();
		Dialog register = openRegister();
		fillRegister(register, "skip" + phone, phone, "secret1");
		click(register, R.id.tvOk);
		click(waitForDialog(RegisterEmailDialog.class), R.id.tvLaterButton);
		nextScreen(MainActivity.class);
		// Skipping the email leaves the stored email as an empty string.
		assertEquals("", sServer.mStore.findUserByPhone(phone).mEmail);
		assertEquals(sServer.mStore.findUserByPhone(phone).mId, UsersManager.getLoginUser().getId());
	}

	@Test
	public void logInWithPhoneNumberAndPassword() throws Exception {
		String phone = newPhone();
		// addUser takes name, phone, hashed password, email and level, and returns the member's
		// server id.
		String id = sServer.mStore.addUser("p" + phone, phone, FileManager.md5("secret1"), "", 3);
		Dialog login = openPhoneLogin();
		type(login, R.id.inputPhoneNum, phone);
		type(login, R.id.inputPassword, "secret1");
		click(login, R.id.tvOk);
		nextScreen(MainActivity.class);

		assertEquals(id, UsersManager.getLoginUser().getId());
		assertEquals(phone, Preferences.getUserPhoneNumber(app()));
		// The plain password is kept on the device; seedSavedAccount saves it the same way so that
		// the next start logs in by itself.
		assertEquals("secret1", Preferences.getUserPassword(app()));
		// Only a successful login leaves a token in the store; the failure tests check for the
		// empty string.
		assertFalse(sServer.mStore.findUserByPhone(phone).mToken.isEmpty());
	}

	@Test
	public void logInWithEmailAndPassword() throws Exception {
		String phone = newPhone(), email = phone + "@mail.example";
		String id = sServer.mStore.addUser("e" + phone, phone, FileManager.md5("secret1"), email, 3);
		click(openPhoneLogin(), R.id.btnEmailLogin);
		Dialog login = waitForDialog(LoginWithEmailDialog.class);
		type(login, R.id.inputEmail, email);
		type(login, R.id.inputPassword, "secret1");
		click(login, R.id.tvOk);
		nextScreen(MainActivity.class);

		assertEquals(id, UsersManager.getLoginUser().getId());
		// Only the email was typed, so the saved phone number must come from the server's answer.
		assertEquals(email, Preferences.getUserEmail(app()));
		assertEquals(phone, Preferences.getUserPhoneNumber(app()));
		assertEquals("secret1", Preferences.getUserPassword(app()));
	}

	@Test
	public void savedAccountLogsInOnTheNextStart() throws Exception {
		// The member exists on the server and its phone and password are already saved, so the
		// launcher logs in with no dialog.
		String id = seedSavedAccount("auto", newPhone(), "secret1", 3);
		startApp(MainActivity.class);
		assertEquals(id, UsersManager.getLoginUser().getId());
	}

	@Test
	public void wrongPasswordLogsNobodyInAndBringsBackTheLoginChoice() throws Exception {
		String phone = newPhone();
		sServer.mStore.addUser("w" + phone, phone, FileManager.md5("secret1"), "", 4);
		Dialog login = openPhoneLogin();
		type(login, R.id.inputPhoneNum, phone);
		type(login, R.id.inputPassword, "wrong1");
		click(login, R.id.tvOk);
		// A refused login returns to the login choice, not to the phone login dialog.
		waitForDialog(LoginPrepareDialog.class);

		assertEquals("", sServer.mStore.findUserByPhone(phone).mToken);
		assertEquals("", Preferences.getUserPhoneNumber(app()));
		// No screen was started, so MainActivity was never opened.
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void aLoginTheServerFailsBringsBackTheLoginChoice() throws Exception {
		String phone = newPhone();
		sServer.mStore.addUser("n" + phone, phone, FileManager.md5("secret1"), "", 4);
		Dialog login = openPhoneLogin();
		type(login, R.id.inputPhoneNum, phone);
		type(login, R.id.inputPassword, "secret1");
		// The login call fails on the server while this path is in mFailing.
		sServer.mFailing.add("/biz/v1/login");
		try {
			click(login, R.id.tvOk);
			waitUntil(() -> latestDialog() instanceof LoginPrepareDialog && latestDialog().isShowing());
		} finally {
			sServer.mFailing.remove("/biz/v1/login");
		}
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void aFailedTokenUpdateOrFirstRunDownloadStillOpensMain() throws Exception {
		String phone = newPhone();
		String id = seedSavedAccount("t" + phone, phone, "secret1", 4);
		// A room with a friend gives the first-run download something to fetch.
		sServer.mStore.addRoom(id, sServer.mStore.addUser("friend" + phone, newPhone(), FileManager.md5("secret1"), "", 4));
		sServer.mFailing.add("/biz/v1/updateToken");
		sServer.mFailing.add("/getRoomListEx/");
		try {
			startApp(MainActivity.class);
			// startApp has already found MainActivity, so the failed token update did not stop the
			// start, while the failed room list left the download flag unset.
			assertFalse(Preferences.getDataDownload(app()));
			// 방 목록을 받고 한 방의 메시지를 받지 못해도 저장하고 시작한다
			sServer.mFailing.remove("/getRoomListEx/");
			sServer.mFailing.add("/updateChat/all/");
			// Because the flag is still false, this second start downloads again, and this time it
			// sets the flag even though the messages call fails.
			startApp(MainActivity.class);
			assertTrue(Preferences.getDataDownload(app()));
		} finally {
			sServer.mFailing.remove("/biz/v1/updateToken");
			sServer.mFailing.remove("/getRoomListEx/");
			sServer.mFailing.remove("/updateChat/all/");
		}
	}

	@Test
	public void registrationWithATakenNameOrPhoneShowsItsMessage() throws Exception {
		String phone = newPhone(), taken = "taken" + phone;
		// The taken name belongs to another phone, so only the name conflicts on the first submit.
		sServer.mStore.addUser(taken, newPhone(), FileManager.md5("secret1"), "", 4);
		Dialog register = openRegister();
		fillRegister(register, taken, phone, "secret1");
		click(register, R.id.tvOk);
		waitUntil(() -> ShadowToast.showedToast(app().getString(R.string.already_user_name)));

		// 인증 뒤에 다른 사람이 그 번호로 가입했다
		type(register, R.id.inputId, "free" + phone);
		sServer.mStore.addUser("other" + phone, phone, FileManager.md5("secret1"), "", 4);
		click(register, R.id.tvOk);
		waitUntil(() -> ShadowToast.showedToast(app().getString(R.string.already_phone_number)));
		// After either error the register dialog stays open for another try.
		assertTrue(register.isShowing());
	}

	@Test
	public void enterAsAGuest() throws Exception {
		click(openLoginChoice(), R.id.tvGeustLogin);
		nextScreen(MainActivity.class);
		assertEquals("0", UsersManager.getLoginUser().getId());	// model/User 의 기본값: 서버 회원이 아니다
		assertEquals(4, UsersManager.getLoginUser().getLevel());
		// A guest has no saved phone number.
		assertEquals("", Preferences.getUserPhoneNumber(app()));
	}

	@Test
	public void resetAForgottenPasswordByPhoneThenLogIn() throws Exception {
		String phone = newPhone();
		String id = sServer.mStore.addUser("f" + phone, phone, FileManager.md5("secret1"), "", 4);
		click(openPhoneLogin(), R.id.linkFindPassword);
		Dialog find = waitForDialog(FindPasswordWithPhoneNumberDialog.class);
		type(find, R.id.inputPhoneNum, phone);
		click(find, R.id.tvTransferNum);
		// certCode stays null until the server has issued a code for this phone.
		waitUntil(() -> sServer.mStore.certCode(phone) != null);
		type(find, R.id.inputCertificationNum, sServer.mStore.certCode(phone));
		click(find, R.id.tvCertificationOk);
		// 인증한 뒤에 바꾼 번호는 인증되지 않았다
		type(find, R.id.inputPhoneNum, newPhone());
		// The toast is checked right after the click with no wait, so the check runs before any
		// server call.
		click(find, R.id.tvOk);
		assertTrue(ShadowToast.showedToast(app().getString(R.string.need_to_certify)));
		assertTrue(find.isShowing());
		type(find, R.id.inputPhoneNum, phone);
		// The code is still in its field, so certifying again with the original number succeeds.
		click(find, R.id.tvCertificationOk);
		click(find, R.id.tvOk);
		Dialog reset = waitForDialog(ResetPasswordDialog.class);
		type(reset, R.id.inputPassword, "newpass1");
		type(reset, R.id.inputRePassword, "newpass1");
		click(reset, R.id.tvOk);
		Dialog login = waitForDialog(LoginWithPhoneNumberDialog.class);
		assertTrue(ShadowToast.showedToast(app().getString(R.string.password_change_complete)));
		// The server now holds the MD5 of the new password.
		assertEquals(FileManager.md5("newpass1"), sServer.mStore.findUserByPhone(phone).mPassword);

		type(login, R.id.inputPhoneNum, phone);
		type(login, R.id.inputPassword, "newpass1");
		click(login, R.id.tvOk);
		nextScreen(MainActivity.class);
		assertEquals(id, UsersManager.getLoginUser().getId());
	}

	@Test
	public void forgottenPasswordSentByEmailShowsTheSentDialog() throws Exception {
		String phone = newPhone(), email = phone + "@mail.example";
		sServer.mStore.addUser("m" + phone, phone, FileManager.md5("secret1"), email, 4);
		click(openPhoneLogin(), R.id.btnEmailLogin);
		click(waitForDialog(LoginWithEmailDialog.class), R.id.linkFindPassword);
		Dialog find = waitForDialog(FindPasswordWithEmailDialog.class);
		type(find, R.id.inputEmail, email);
		click(find, R.id.tvSendEmail);
		// isInstance also matches subclasses, so the title check below is what pins down the sent
		// dialog.
		Dialog sent = waitForDialog(BaseDialog.class);
		assertEquals(app().getString(R.string.send_password_complete), textOf(sent, R.id.tvDialogTitle));
		// The most recently sent mail must be addressed to this member's email.
		assertEquals(email, sServer.mStore.sentMails().get(sServer.mStore.sentMails().size() - 1).mTo);

		click(sent, R.string.ok);
		// Confirming returns to the email login and dismisses the sent dialog.
		waitForDialog(LoginWithEmailDialog.class);
		assertFalse(sent.isShowing());
	}

	@Test
	public void firstRunDownloadsChatRoomsAndMessagesBeforeMain() throws Exception {
		String phone = newPhone();
		String id = seedSavedAccount("d" + phone, phone, "secret1", 4);
		String friend = sServer.mStore.addUser("friend" + phone, newPhone(), FileManager.md5("secret1"), "", 4);
		String room = sServer.mStore.addRoom(id, friend);
		// The message time is given in seconds.
		sServer.mStore.addChatMessage(room, friend, "hello " + phone, System.currentTimeMillis() / 1000);
		startApp(MainActivity.class);

		assertTrue(Preferences.getDataDownload(app()));
		List<String> rooms = new ArrayList<String>();
		for (ChatRoomData data : DatabaseManager.getInstance().getChatRoomDataList()) rooms.add(data.getId());
		assertTrue(rooms.contains(room));
		// The public room is listed though this test never added it.
		assertTrue(rooms.contains(Store.PUBLIC_ROOM));
		// Selects the messages whose to_group_id is the new room; the other query arguments are
		// left null.
		List<MessageData> messages = DatabaseManager.getInstance().getMessageDataList(null, "to_group_id = ?",
				new String[] { room }, null, null);
		assertEquals(1, messages.size());
		assertEquals("hello " + phone, messages.get(0).getBody());
	}

	@Test
	public void acceptAnInvitationLinkThenLogIn() throws Exception {
		String inviter = "inviter" + newPhone();
		String from = sServer.mStore.addUser(inviter, newPhone(), FileManager.md5("secret1"), "", 3);
		String key = "key" + newPhone();
		Store.Invite invite = sServer.mStore.addInvite(key, from, "어서 오세요");
		String phone = newPhone();
		String id = sServer.mStore.addUser("i" + phone, phone, FileManager.md5("secret1"), "", 4);

		// The invitation key travels in the link's query; the launcher receives it as a VIEW
		// intent.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.example/invitation.php?key=" + key));
		Robolectric.buildActivity(SplashScreenActivity.class, link).setup();
		// The invitation is shown only after the invited member logs in.
		click(waitForDialog(LoginPrepareDialog.class), R.id.btnLogin);
		Dialog login = waitForDialog(LoginWithPhoneNumberDialog.class);
		type(login, R.id.inputPhoneNum, phone);
		type(login, R.id.inputPassword, "secret1");
		click(login, R.id.tvOk);
		Dialog invitation = waitForDialog(InvitationDialog.class);
		// The message is the invitation_message string formatted with the inviter's name.
		assertEquals(app().getString(R.string.invitation_message, inviter),
				textOf(invitation, R.id.tvInviteMessage));
		click(invitation, R.id.btnStart);
		nextScreen(MainActivity.class);

		// Accepting records the invited member's phone on the invite.
		assertEquals(phone, invite.mAcceptedPhone);
		assertEquals(id, UsersManager.getLoginUser().getId());
	}

	@Test
	public void termsAndPrivacyLinksOpenTheirPages() throws Exception {
		Dialog register = openRegister();
		// Each row holds the view id as a string, the page the web dialog must load and the
		// heading that page must contain.
		String[][] links = { { String.valueOf(R.id.tvAccessTerm), "http://terms.example/wordpress/rules/rules_first.php", "이용약관" },
				{ String.valueOf(R.id.tvPrivacyPolicy), "http://terms.example/wordpress/rules/rules_second.php", "개인정보 취급방침" } };
		for (String[] link : links) {
			click(register, Integer.parseInt(link[0]));
			Dialog web = waitForDialog(WebDialog.class);
			assertEquals(link[1], shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
			// Fetching the page directly checks that the server really serves that URL with the
			// expected heading.
			assertTrue(fetch(link[1]).contains("<h1>" + link[2] + "</h1>"));
			// Without dismissing, this showing WebDialog would still be the latest one, and the
			// next waitForDialog could return it before the second link opens.
			web.dismiss();
		}
	}

	@Test
	public void sharedTextAndImagesReachMainAfterLogin() throws Exception {
		// A saved account lets the launcher log in and hand the incoming intent on to
		// MainActivity.
		seedSavedAccount("s" + newPhone(), newPhone(), "secret1", 4);
		Uri one = Uri.parse("content://media/external/images/media/1"), two = Uri.parse("content://media/external/images/media/2");

		Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared words");
		MainActivity main = start(text);
		assertEquals("shared words", main.getIntent().getStringExtra(Intent.EXTRA_TEXT));
		// MainActivity passes shared text on by starting EditFeedActivity for a result.
		Intent edit = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(EditFeedActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals("shared words", edit.getStringExtra(Intent.EXTRA_TEXT));

		Intent image = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, one);
		main = start(image);
		assertEquals(Intent.ACTION_SEND, main.getIntent().getAction());
		// A single image stream reaches MainActivity as a one-element list under the same extra,
		// and the action stays SEND.
		assertEquals(listOf(one), main.getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM));

		Intent images = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
				.putParcelableArrayListExtra(Intent.EXTRA_STREAM, listOf(one, two));
		main = start(images);
		assertEquals(listOf(one, two), main.getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM));
		edit = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(listOf(one, two), edit.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void feedAndPromotionLinksReachMainAfterLogin() throws Exception {
		seedSavedAccount("l" + newPhone(), newPhone(), "secret1", 4);

		// The feed link's id, type and user_id become MainActivity's post_id, type and user_id
		// extras, with type feed turned into post.
		MainActivity main = start(new Intent(Intent.ACTION_VIEW, Uri.parse("kakaohairbotox://kakaolink?id=12&type=feed&user_id=7")));
		assertEquals("post", main.getIntent().getStringExtra("type"));
		assertEquals("12", main.getIntent().getStringExtra("post_id"));
		assertEquals("7", main.getIntent().getStringExtra("user_id"));

		main = start(new Intent(Intent.ACTION_VIEW, Uri.parse("kakaohairbotox://kakaolink?id=9&type=promotion")));
		assertEquals("hbpromotion", main.getIntent().getStringExtra("type"));
		Intent reference = shadowOf(main).getNextStartedActivity();
		assertEquals(ReferenceActivity.class.getName(), reference.getComponent().getClassName());
		// The promotion id 9 ends up as the hbpromotion value in ReferenceActivity's URL.
		assertEquals("http://app.example/wordpress/?hbpromotion=9", reference.getStringExtra("url"));
	}

	@Test
	public void aCallMadeOfflineShowsNetworkNotAvailable() throws Exception {
		String phone = newPhone();
		sServer.mStore.addUser("o" + phone, phone, FileManager.md5("secret1"), "", 4);
		Dialog login = openPhoneLogin();
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no network info for mobile or Wi-Fi, the app treats the device as offline.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		type(login, R.id.inputPhoneNum, phone);
		type(login, R.id.inputPassword, "secret1");
		click(login, R.id.tvOk);
		waitUntil(() -> ShadowToast.showedToast(app().getString(R.string.network_is_not_available)));

		// The login never reached the server, so no token was stored and the dialog stays open.
		assertEquals("", sServer.mStore.findUserByPhone(phone).mToken);
		assertTrue(login.isShowing());
	}

	// ---- helpers ----

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static Dialog openLoginChoice() throws Exception {
		// Builds a fresh launcher each time, so every helper starts from the login choice.
		Robolectric.buildActivity(SplashScreenActivity.class).setup();
		return waitForDialog(LoginPrepareDialog.class);
	}

	private static Dialog openPhoneLogin() throws Exception {
		click(openLoginChoice(), R.id.btnLogin);
		return waitForDialog(LoginWithPhoneNumberDialog.class);
	}

	private static Dialog openRegister() throws Exception {
		click(openLoginChoice(), R.id.tvRegister);
		return waitForDialog(RegisterDialog.class);
	}

	/** Fills the register form (birthday 2014-05-02 from the picker), gets the SMS code and certifies it. */
	private static void fillRegister(Dialog register, String name, String phone, String password) throws Exception {
		type(register, R.id.inputId, name);
		click(register, R.id.inputBirth);
		((DatePickerDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The birth field is filled only after the picker's result has been delivered through the
		// looper.
		waitUntil(() -> textOf(register, R.id.inputBirth).length() > 0);
		type(register, R.id.inputPhoneNum, phone);
		type(register, R.id.inputPassword, password);
		type(register, R.id.inputRePassword, password);
		((CheckBox) register.findViewById(R.id.cbAccess)).setChecked(true);
		((CheckBox) register.findViewById(R.id.cbMyInfo)).setChecked(true);
		// The send-code button must already be enabled once the form is filled in.
		assertTrue(register.findViewById(R.id.tvTransferNum).isEnabled());
		click(register, R.id.tvTransferNum);
		// Waiting for the sent toast makes sure the server has issued the code read on the next
		// line.
		waitUntil(() -> ShadowToast.showedToast(app().getString(R.string.send_ceritication_code)));
		type(register, R.id.inputCertificationNum, sServer.mStore.certCode(phone));
		click(register, R.id.tvCertificationOk);
		assertTrue(ShadowToast.showedToast(app().getString(R.string.success_certify)));
	}

	/** Starts the launcher with the intent and returns the MainActivity it opens after the login. */
	private static MainActivity start(Intent intent) throws Exception {
		// Pointing the intent at the launcher keeps its action, type and extras, so the share or
		// link arrives as a phone would deliver it.
		intent.setClass(app(), SplashScreenActivity.class);
		Robolectric.buildActivity(SplashScreenActivity.class, intent).setup();
		return nextScreen(MainActivity.class);
	}

	private static Dialog waitForDialog(Class<? extends Dialog> type) throws Exception {
		// The dialog must also be showing, so an earlier dismissed dialog of the same type is not
		// returned.
		waitUntil(() -> type.isInstance(latestDialog()) && latestDialog().isShowing());
		return latestDialog();
	}

	private static void click(Dialog dialog, int id) {
		// performClick returns true only when a click listener ran, so a view without a handler
		// fails the test here.
		assertTrue(dialog.findViewById(id).performClick());
	}

	private static void type(Dialog dialog, int id, String text) {
		((EditText) dialog.findViewById(id)).setText(text);
	}

	private static String textOf(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static ArrayList<Uri> listOf(Uri... uris) {
		ArrayList<Uri> list = new ArrayList<Uri>();
		for (Uri uri : uris) list.add(uri);
		return list;
	}

	private static String fetch(String url) throws Exception {
		try (InputStream in = new URL(url).openStream(); Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name())) {
			// The delimiter \A makes next() return the whole page as one token; an empty body
			// would make next() throw.
			return scanner.useDelimiter("\\A").next();
		}
	}
}
