/*
 * Drives the More tab and what lies behind it from a real app start: profile, password and e-mail
 * settings, push and sound settings, notice and help pages, app info, licences and the promotion
 * banner. member seeds a logged-in account in the server store and keeps its record in mMember, so
 * a test can act through the screens and then read what the server saved. Screens inside
 * MoreActivity are fragments found by tag, so most steps click and then poll with waitForScreen,
 * waitForDialog or waitForToast until the expected fragment, dialog or toast appears. MediaScanner
 * and receiveSms play the media store and an incoming SMS where a flow needs them.
 */
package com.ixvato.vsns.hairbotox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvato.vsns.hairbotox.activity.LicenseActivity;
import com.ixvato.vsns.hairbotox.activity.MainActivity;
import com.ixvato.vsns.hairbotox.activity.MoreActivity;
import com.ixvato.vsns.hairbotox.activity.ReferenceActivity;
import com.ixvato.vsns.hairbotox.activity.SplashScreenActivity;
import com.ixvato.vsns.hairbotox.app.Preferences;
import com.ixvato.vsns.hairbotox.dialog.AdminDialog;
import com.ixvato.vsns.hairbotox.dialog.BaseDialog;
import com.ixvato.vsns.hairbotox.dialog.LicenseDialog;
import com.ixvato.vsns.hairbotox.dialog.LoginPrepareDialog;
import com.ixvato.vsns.hairbotox.dialog.NotiDialog;
import com.ixvato.vsns.hairbotox.dialog.NotiSoundDialog;
import com.ixvato.vsns.hairbotox.dialog.PopupDialog;
import com.ixvato.vsns.hairbotox.dialog.ResetPhoneNumberVerifiedDialog;
import com.ixvato.vsns.hairbotox.dialog.SettingsEmailDialog;
import com.ixvato.vsns.hairbotox.fragment.AppInofoFragment;
import com.ixvato.vsns.hairbotox.fragment.FeedListFragment;
import com.ixvato.vsns.hairbotox.fragment.SettingsEmailFragment;
import com.ixvato.vsns.hairbotox.fragment.SettingsProfileFragment;
import com.ixvato.vsns.hairbotox.fragment.SettingsResetPasswordFragment;
import com.ixvato.vsns.hairbotox.fragment.WebFragment;
import com.ixvato.vsns.hairbotox.manager.FileManager;
import com.ixvato.vsns.hairbotox.manager.UsersManager;
import com.ixvato.vsns.hairbotox.util.FragmentUtil;
import com.ixvato.vsns.hairbotox.util.WebInterface;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.Store;

public class MoreTest extends AppTestBase {

	/**
	 * The list pages the notice and help screens open first; tests compare the web view's URL with
	 * these.
	 */
	private static final String NOTICE_LIST = "http://service.example/wordpress/?page_id=13";
	private static final String HELP_LIST = "http://service.example/wordpress/?page_id=14";

	/**
	 * Store record of the account the last member call seeded; tests read the server's saved
	 * fields from it after acting in the app.
	 */
	private Store.User mMember;

	/** A member (birthday 1990-03-07, no e-mail) saved on the device, so the start logs in. */
	private Store.User member(String name) {
		String phone = newPhone();
		// The digits from index 7 of the fresh phone are appended to the name, so names stay
		// distinct between tests.
		seedSavedAccount(name + phone.substring(7), phone, "secret1", 3);
		mMember = sServer.mStore.findUserByPhone(phone);
		// Set after seeding so the profile screen shows it, as 3/7.
		mMember.mBirthday = "1990-03-07";
		return mMember;
	}

	/** From the start to the More tab. */
	private static MoreActivity openMore() throws Exception {
		MainActivity main = startApp(MainActivity.class);
		main.findViewById(R.id.btnTabMore).performClick();
		return nextScreen(MoreActivity.class);
	}

	/**
	 * Both click helpers end with waitUntil on a condition that already holds, so whatever
	 * waitUntil runs before its first check happens between the click and the caller's next
	 * assertion.
	 */
	private static void click(Activity activity, int id) throws Exception {
		activity.findViewById(id).performClick();
		waitUntil(() -> true);
	}

	private static void clickIn(Dialog dialog, int id) throws Exception {
		dialog.findViewById(id).performClick();
		waitUntil(() -> true);
	}

	/**
	 * Tag of the fragment on top of the More screen; tests expect null once only the hub is shown.
	 */
	private static String top(MoreActivity more) {
		return FragmentUtil.getTopFragmentTag(more);
	}

	private static void waitForScreen(MoreActivity more, String tag) throws Exception {
		waitUntil(() -> tag.equals(top(more)));
	}

	/**
	 * Polls until the newest dialog is of the type and showing, then returns it cast; a dialog of
	 * another type on top keeps it waiting.
	 */
	private static <T extends Dialog> T waitForDialog(Class<T> type) throws Exception {
		waitUntil(() -> type.isInstance(latestDialog()) && latestDialog().isShowing());
		return type.cast(latestDialog());
	}

	private static String dialogTitle() {
		return ((TextView) latestDialog().findViewById(R.id.tvDialogTitle)).getText().toString();
	}

	private static String latestToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Resolves the string once, then polls until the newest toast has exactly that text.
	 */
	private static void waitForToast(Context context, int res) throws Exception {
		String text = context.getString(res);
		waitUntil(() -> text.equals(latestToast()));
	}

	private static void type(Dialog dialog, int id, String text) {
		((EditText) dialog.findViewById(id)).setText(text);
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * The web view inside the fragment tagged WebFragment.TAG; a NullPointerException follows if
	 * that fragment isn't added.
	 */
	private static WebView webView(MoreActivity more) {
		return (WebView) more.getSupportFragmentManager().findFragmentByTag(WebFragment.TAG).getView().findViewById(R.id.webView);
	}

	private static String lastUrl(WebView webView) {
		return shadowOf(webView).getLastLoadedUrl();
	}

	/** The page as the web view would get it from the server. */
	private static String fetch(String url) throws Exception {
		// Reads the page straight from the server, since the checks inspect the HTML rather than
		// the web view.
		try (InputStream in = new URL(url).openStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// Copies in 4096-byte chunks and stops on the first read returning 0 or -1; the whole
			// body is then decoded as UTF-8.
			for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Returns the first double-quoted href value and fails the test, showing the page, when the
	 * HTML has none.
	 */
	private static String firstLink(String html) {
		Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(html);
		assertTrue(html, m.find());
		return m.group(1);
	}

	// ---- the More hub ----

	@Test
	public void eachRowOfTheHubOpensItsScreen() throws Exception {
		member("hub");
		MoreActivity more = openMore();
		// Rows and the fragment tags they should open are paired by index; notice and help both
		// open the web screen.
		int[] rows = { R.id.vProfile, R.id.vEmail, R.id.vNotice, R.id.vHelp, R.id.vAppInfo };
		String[] screens = { SettingsProfileFragment.TAG, SettingsEmailFragment.TAG, WebFragment.TAG, WebFragment.TAG, AppInofoFragment.TAG };
		for (int i = 0; i < rows.length; i++) {
			click(more, rows[i]);
			waitForScreen(more, screens[i]);
			// Back must return to the hub, shown by the profile row being visible again, before
			// the next row is tried.
			more.onBackPressed();
			waitUntil(() -> more.findViewById(R.id.vProfile) != null && more.findViewById(R.id.vProfile).isShown());
		}
		click(more, R.id.vNotiSettings);
		waitForDialog(NotiDialog.class).dismiss();
		click(more, R.id.vNotiSound);
		waitForDialog(NotiSoundDialog.class).dismiss();
		// The operator is loaded in the background, so the inquiry dialog is opened only once it
		// is known, and its text must name the operator.
		waitUntil(() -> UsersManager.getAdminUser() != null);
		click(more, R.id.vInquiry);
		AdminDialog admin = waitForDialog(AdminDialog.class);
		assertTrue(textOf(admin.getWindow().getDecorView()).contains("운영자"));
	}

	@Test
	public void aGuestIsRefusedTheMemberRows() throws Exception {
		// Starts at the splash screen and picks guest login in the login prepare dialog.
		Robolectric.buildActivity(SplashScreenActivity.class).setup();
		clickIn(waitForDialog(LoginPrepareDialog.class), R.id.tvGeustLogin);
		MainActivity main = nextScreen(MainActivity.class);
		main.findViewById(R.id.btnTabMore).performClick();
		MoreActivity more = nextScreen(MoreActivity.class);
		// Every member-only row shows a dialog titled enable_member instead of opening anything,
		// and top staying null proves no settings fragment was pushed.
		for (int row : new int[] { R.id.vProfile, R.id.vEmail, R.id.vInquiry, R.id.vNotiSettings, R.id.vNotiSound }) {
			click(more, row);
			waitForDialog(BaseDialog.class);
			assertEquals(more.getString(R.string.enable_member), dialogTitle());
			clickIn(latestDialog(), R.string.ok);
			latestDialog().dismiss();
			assertEquals(null, top(more));
		}
	}

	@Test
	public void newNoticeHelpAndAppVersionShowBadges() throws Exception {
		member("badge");
		// A new notice, a new help entry and a store version above the installed one should each
		// raise a badge.
		sServer.mStore.addNotice("휴무 안내", "설 연휴에는 쉽니다.");
		sServer.mStore.addHelp("앱 사용법", "피드에 글을 올리는 방법");
		sServer.mStore.setStoreVersion("9.9.9");
		// The finally puts the store version back, so later tests using the same store don't see
		// an update.
		try {
			MainActivity main = startApp(MainActivity.class);
			// The More badge on the main screen is awaited before the tab is opened.
			waitUntil(() -> main.findViewById(R.id.ivNewMore).isShown());
			main.findViewById(R.id.btnTabMore).performClick();
			MoreActivity more = nextScreen(MoreActivity.class);
			waitUntil(() -> more.findViewById(R.id.ivNewApp).isShown());
			assertTrue(more.findViewById(R.id.ivNewNotice).isShown());
			assertTrue(more.findViewById(R.id.ivNewHelp).isShown());

			click(more, R.id.vAppInfo);
			waitForScreen(more, AppInofoFragment.TAG);
			// The installed version, below the 9.9.9 the store now offers.
			assertEquals("1.0.0", ((TextView) more.findViewById(R.id.tvCurrentVersion)).getText().toString());
			click(more, R.id.tvUpdate);
			Intent market = shadowOf(more).getNextStartedActivity();
			// Update opens the market page for the app's own package.
			assertEquals("market://details?id=com.ixvato.vsns.hairbotox", market.getDataString());
		} finally {
			sServer.mStore.setStoreVersion("1.0.0");
		}
	}

	// ---- profile ----

	@Test
	public void profileSavesNameBirthdayPublicBoxesAndAPhoneVerifiedBySms() throws Exception {
		member("prof");
		MoreActivity more = openMore();
		click(more, R.id.vProfile);
		waitForScreen(more, SettingsProfileFragment.TAG);
		// The profile screen shows the birthday without zero padding, unlike the member profile
		// dialog's 03/05 style.
		assertEquals("3/7", ((TextView) more.findViewById(R.id.tvBirth)).getText().toString());

		type(more, R.id.etUserName, "새이름" + mMember.mId);
		click(more, R.id.tvBirth);
		DatePickerDialog picker = waitForDialog(DatePickerDialog.class);
		// DatePicker months count from zero, so month 10 is November: the label becomes 11/23 and
		// the saved birthday uses month 11.
		picker.updateDate(1988, 10, 23);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> true);
		assertEquals("11/23", ((TextView) more.findViewById(R.id.tvBirth)).getText().toString());
		// Each public box is toggled once; after saving, both flags must be stored as 0.
		more.findViewById(R.id.cbBirth).performClick();
		more.findViewById(R.id.cbPhoneNum).performClick();

		String newPhone = newPhone();
		// Changing the phone goes through SMS verification in its own dialog.
		click(more, R.id.tvChangePhoneNum);
		ResetPhoneNumberVerifiedDialog change = waitForDialog(ResetPhoneNumberVerifiedDialog.class);
		type(change, R.id.inputPhoneNum, newPhone);
		clickIn(change, R.id.tvTransferNum);
		// The code exists in the store once the server has sent it, and the toast confirms the
		// sending.
		waitUntil(() -> sServer.mStore.certCode(newPhone) != null);
		waitForToast(more, R.string.send_ceritication_code);
		// The arriving SMS carries that code, and the dialog fills it into the code field without
		// typing.
		receiveSms("[HairBotox] 인증번호는 " + sServer.mStore.certCode(newPhone) + " 입니다.");
		assertEquals(sServer.mStore.certCode(newPhone), ((EditText) change.findViewById(R.id.inputCertificationNum)).getText().toString());
		clickIn(change, R.id.tvCertificationOk);
		// 인증한 뒤에 바꾼 번호는 인증되지 않았다
		type(change, R.id.inputPhoneNum, newPhone());
		// Editing the number after certifying leaves it uncertified, so OK is refused with
		// need_to_certify; typing the certified number back and certifying again lets OK through.
		clickIn(change, R.id.tvOk);
		waitForToast(more, R.string.need_to_certify);
		type(change, R.id.inputPhoneNum, newPhone);
		clickIn(change, R.id.tvCertificationOk);
		clickIn(change, R.id.tvOk);
		// The profile screen shows the new number before anything is saved.
		assertEquals(newPhone, ((TextView) more.findViewById(R.id.tvPhoneNumber)).getText().toString());

		// Save sends every change at once; the phone is the field waited on, then name, birthday
		// and both public flags are checked.
		shadowOf(more).clickMenuItem(R.id.abProfileOk);
		waitUntil(() -> newPhone.equals(mMember.mPhone));
		assertEquals("새이름" + mMember.mId, mMember.mName);
		assertEquals("1988-11-23", mMember.mBirthday);
		assertEquals(0, mMember.mBirthdayOnOff);
		assertEquals(0, mMember.mPhoneOnOff);
		// After saving, the profile screen closes back to the hub, and the login user carries the
		// new number.
		waitUntil(() -> top(more) == null);
		assertEquals(newPhone, UsersManager.getLoginUser().getPhoneNumber());
	}

	@Test
	public void profileAvatarFromTheCameraIsCroppedAndUploadedWithItsThumbnail() throws Exception {
		member("avatar");
		MoreActivity more = openMore();
		click(more, R.id.vProfile);
		waitForScreen(more, SettingsProfileFragment.TAG);
		// Registers MediaScanner under the media store authority; the arg of the call it receives
		// is kept in sScanned, which the test treats as the camera's output file.
		Robolectric.buildContentProvider(MediaScanner.class).create(MediaStore.AUTHORITY);
		click(more, R.id.ivSettingProfile);
		clickIn(waitForDialog(PopupDialog.class), R.string.camera);

		// 카메라가 사진을 찍어 EXTRA_OUTPUT (미디어 저장소가 파일에 준 주소) 에 저장한다
		Intent camera = shadowOf(more).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// Acts as the camera: writes a JPEG at that path, then reports success.
		writeJpeg(new File(MediaScanner.sScanned));
		shadowOf(more).receiveResult(camera, Activity.RESULT_OK, null);
		waitUntil(() -> true);

		// 자르기 화면이 결과 파일을 EXTRA_OUTPUT 에 저장하고 그 주소를 action 으로 돌려준다
		Intent crop = shadowOf(more).getNextStartedActivityForResult().intent;
		Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File croppedFile = new File(cropped.getPath());
		writeJpeg(croppedFile);
		// Acts as the crop screen: writes the cropped JPEG at its EXTRA_OUTPUT path and returns
		// that URI string as the result intent's action.
		shadowOf(more).receiveResult(crop, Activity.RESULT_OK, new Intent(cropped.toString()));
		// Waits until no progress dialog shows before saving.
		waitUntil(() -> !isProgressShowing());

		shadowOf(more).clickMenuItem(R.id.abProfileOk);
		// The avatar id stays empty until the upload on save has finished.
		waitUntil(() -> !mMember.mAvatarFileId.isEmpty());
		// The uploaded avatar must be exactly the cropped file's bytes, with a thumbnail stored as
		// a separate file.
		assertTrue(java.util.Arrays.equals(Files.readAllBytes(croppedFile.toPath()), sServer.mStore.file(mMember.mAvatarFileId).mBytes));
		assertNotNull(sServer.mStore.file(mMember.mAvatarThumbFileId));
		assertFalse(mMember.mAvatarThumbFileId.equals(mMember.mAvatarFileId));
	}

	@Test
	public void profileRefusesATakenNameAndATakenNumber() throws Exception {
		member("taken");
		// Another member takes this name before the screen opens, so saving it is refused.
		String takenName = "이미" + mMember.mId;
		sServer.mStore.addUser(takenName, newPhone(), "x", "", 3);
		MoreActivity more = openMore();
		click(more, R.id.vProfile);
		waitForScreen(more, SettingsProfileFragment.TAG);

		type(more, R.id.etUserName, takenName);
		shadowOf(more).clickMenuItem(R.id.abProfileOk);
		waitForToast(more, R.string.already_user_name);

		// 인증받은 번호를 저장하기 전에 다른 회원이 가입한 경우
		String number = newPhone();
		// The name is restored first, so only the phone can cause the next refusal.
		type(more, R.id.etUserName, mMember.mName);
		click(more, R.id.tvChangePhoneNum);
		ResetPhoneNumberVerifiedDialog change = waitForDialog(ResetPhoneNumberVerifiedDialog.class);
		type(change, R.id.inputPhoneNum, number);
		clickIn(change, R.id.tvTransferNum);
		waitUntil(() -> sServer.mStore.certCode(number) != null);
		waitForToast(more, R.string.send_ceritication_code);
		type(change, R.id.inputCertificationNum, sServer.mStore.certCode(number));
		clickIn(change, R.id.tvCertificationOk);
		clickIn(change, R.id.tvOk);
		// The number goes to another member after certification but before saving, so only the
		// server's check at save time can refuse it.
		sServer.mStore.addUser("먼저" + mMember.mId, number, "x", "", 3);
		shadowOf(more).clickMenuItem(R.id.abProfileOk);
		waitForToast(more, R.string.already_phone_number);
		// The profile screen stays open, and neither the number nor the taken name was stored.
		assertEquals(SettingsProfileFragment.TAG, top(more));
		assertFalse(number.equals(mMember.mPhone));
		assertFalse(takenName.equals(mMember.mName));
	}

	// ---- password ----

	private MoreActivity openPasswordScreen() throws Exception {
		// The password screen is reached from the profile screen, so Back returns there.
		MoreActivity more = openMore();
		click(more, R.id.vProfile);
		waitForScreen(more, SettingsProfileFragment.TAG);
		click(more, R.id.tvChangePassword);
		waitForScreen(more, SettingsResetPasswordFragment.TAG);
		return more;
	}

	private static void changePassword(MoreActivity more, String current, String next, String again) throws Exception {
		// Fills current, new and repeated password, then presses the menu OK.
		type(more, R.id.etCurrentPassword, current);
		type(more, R.id.etChangePassword, next);
		type(more, R.id.etChangeRePassword, again);
		shadowOf(more).clickMenuItem(R.id.abResetPasswordOk);
		waitUntil(() -> true);
	}

	@Test
	public void aNewPasswordIsSavedAndTheNextLoginUsesIt() throws Exception {
		member("pwd");
		MoreActivity more = openPasswordScreen();
		changePassword(more, "secret1", "better22", "better22");
		// The store keeps the MD5 of the password, so the wait compares against FileManager.md5 of
		// the new one.
		waitUntil(() -> FileManager.md5("better22").equals(mMember.mPassword));
		waitForScreen(more, SettingsProfileFragment.TAG);
		// The device keeps the plain password for the next login.
		assertEquals("better22", Preferences.getUserPassword(more));

		// Clearing the login user makes the next start log in again with the saved password, which
		// works only if the server took the new one.
		UsersManager.setLoginUser(null);
		startApp(MainActivity.class);
		assertEquals(mMember.mId, UsersManager.getLoginUser().getId());
	}

	@Test
	public void aNewPasswordTheServerTakesAfterTheScreenWasLeftIsStillSaved() throws Exception {
		member("left");
		MoreActivity more = openPasswordScreen();
		SettingsResetPasswordFragment screen = (SettingsResetPasswordFragment) more.getSupportFragmentManager()
				.findFragmentByTag(SettingsResetPasswordFragment.TAG);
		// The change is sent and the screen left with Back while the test holds the store's
		// monitor, so the server's save is awaited only after the password screen has gone.
		synchronized (sServer.mStore) {
			changePassword(more, "secret1", "better22", "better22");
			more.onBackPressed();
			waitUntil(() -> screen.getActivity() == null);	// the screen has slid away
			assertEquals(SettingsProfileFragment.TAG, top(more));
		}
		// Even so, the new password must reach both the store and the device preferences, and the
		// profile screen stays on top.
		waitUntil(() -> FileManager.md5("better22").equals(mMember.mPassword));
		waitUntil(() -> "better22".equals(Preferences.getUserPassword(more)));
		assertEquals(SettingsProfileFragment.TAG, top(more));
	}

	@Test
	public void passwordRulesAreCheckedOnTheDevice() throws Exception {
		member("rule");
		MoreActivity more = openPasswordScreen();
		// Four refusals, each shown by toast: a wrong current password, a too short new one, a
		// mismatched repeat, and a new one equal to the current.
		changePassword(more, "wrong11", "better22", "better22");
		assertEquals(more.getString(R.string.password_wrong), latestToast());
		changePassword(more, "secret1", "short", "short");
		assertEquals(more.getString(R.string.password_limitation), latestToast());
		changePassword(more, "secret1", "better22", "better33");
		assertEquals(more.getString(R.string.password_mismatch), latestToast());
		changePassword(more, "secret1", "secret1", "secret1");
		assertEquals(more.getString(R.string.password_same), latestToast());
		// None of them reached the server, and the password screen stayed on top.
		assertEquals(FileManager.md5("secret1"), mMember.mPassword);
		assertEquals(SettingsResetPasswordFragment.TAG, top(more));
	}

	// ---- e-mail ----

	private static void enterEmail(MoreActivity more, String email) throws Exception {
		// Types the address in the e-mail dialog and confirms it.
		click(more, R.id.tvEmail);
		SettingsEmailDialog dialog = waitForDialog(SettingsEmailDialog.class);
		type(dialog, R.id.inputEmail, email);
		clickIn(dialog, R.id.tvOk);
	}

	@Test
	public void emailIsRegisteredResentAndRemoved() throws Exception {
		member("mail");
		String email = "m" + mMember.mId + "@salon.example";
		MoreActivity more = openMore();
		click(more, R.id.vEmail);
		waitForScreen(more, SettingsEmailFragment.TAG);
		// With no e-mail registered, the resend and clear buttons are hidden.
		assertFalse(more.findViewById(R.id.containerButtons).isShown());

		enterEmail(more, email);
		waitForDialog(BaseDialog.class);
		// Registering sends a certification mail and says so in a dialog, and the store already
		// holds the address.
		assertEquals(more.getString(R.string.sent_certified_email_message), dialogTitle());
		latestDialog().dismiss();
		assertEquals(email, mMember.mEmail);
		assertTrue(more.findViewById(R.id.btnResend).isShown());

		// The mail count is taken before Resend, so the new mail is found at that index and
		// checked for its recipient.
		int mails = sServer.mStore.sentMails().size();
		click(more, R.id.btnResend);
		waitUntil(() -> sServer.mStore.sentMails().size() == mails + 1);
		assertEquals(email, sServer.mStore.sentMails().get(mails).mTo);

		// 회원이 메일의 링크를 눌러 인증한 뒤 다시 들어오면 인증된 상태를 보고 지울 수 있다
		sServer.mStore.certifyEmail(email);
		// Leaving and reopening makes the screen read the certified state afresh.
		more.onBackPressed();
		waitUntil(() -> top(more) == null);
		click(more, R.id.vEmail);
		waitForScreen(more, SettingsEmailFragment.TAG);
		// A certified address shows Clear instead of Resend.
		waitUntil(() -> more.findViewById(R.id.btnClear).isShown());
		assertFalse(more.findViewById(R.id.btnResend).isShown());
		click(more, R.id.btnClear);
		waitForDialog(BaseDialog.class);
		assertEquals(more.getString(R.string.confirm_remove_email), dialogTitle());
		clickIn(latestDialog(), R.string.ok);
		waitForToast(more, R.string.remove_email);
		// After confirming, the stored address is empty and the buttons are hidden again.
		assertEquals("", mMember.mEmail);
		assertFalse(more.findViewById(R.id.containerButtons).isShown());
	}

	@Test
	public void anEmailOfAnotherMemberIsRefused() throws Exception {
		member("dup");
		String taken = "taken" + mMember.mId + "@salon.example";
		// Another member already holds this address.
		sServer.mStore.addUser("메일주인" + mMember.mId, newPhone(), "x", taken, 3);
		MoreActivity more = openMore();
		click(more, R.id.vEmail);
		waitForScreen(more, SettingsEmailFragment.TAG);
		enterEmail(more, taken);
		waitForToast(more, R.string.already_exist_email);
		// The refused address was not stored for this member.
		assertEquals("", mMember.mEmail);
	}

	// ---- push and sound ----

	@Test
	public void pushAndSoundSettingsAreSavedOnTheServerAndTheLoginUser() throws Exception {
		member("push");
		MoreActivity more = openMore();
		click(more, R.id.vNotiSettings);
		NotiDialog push = waitForDialog(NotiDialog.class);
		// Comment notifications start switched on.
		assertTrue(((CheckBox) push.findViewById(R.id.cbComment)).isChecked());
		push.findViewById(R.id.cbComment).performClick();
		clickIn(push, R.id.tvOk);
		// Only the comment flag changes; feed and chat stay at 1.
		waitUntil(() -> mMember.mCommentOnOff == 0);
		assertEquals(1, mMember.mFeedOnOff);
		assertEquals(1, mMember.mChatOnOff);
		// The login user's copy is updated too, not only the server's.
		waitUntil(() -> UsersManager.getLoginUser().getCommentEnable() == 0);

		click(more, R.id.vNotiSound);
		NotiSoundDialog sound = waitForDialog(NotiSoundDialog.class);
		// No sound is the starting choice.
		assertTrue(((android.widget.CompoundButton) sound.findViewById(R.id.cbNoSound)).isChecked());
		// Choosing vibrate stores sound type 1.
		sound.findViewById(R.id.cbVibrate).performClick();
		clickIn(sound, R.id.tvOk);
		waitUntil(() -> mMember.mSoundType == 1);
		waitUntil(() -> UsersManager.getLoginUser().getSoundType() == 1);

		// 다시 열면 바꾼 값이 보인다
		click(more, R.id.vNotiSettings);
		assertFalse(((CheckBox) waitForDialog(NotiDialog.class).findViewById(R.id.cbComment)).isChecked());
	}

	// ---- notice and help ----

	@Test
	public void noticePageOpensClearsItsBadgeAndBackWalksThePageHistory() throws Exception {
		member("notice");
		int id = sServer.mStore.addNotice("영업시간 변경", "다음 주부터 10시에 엽니다.");
		MainActivity main = startApp(MainActivity.class);
		// The More badge appears on the main screen before the tab is opened.
		waitUntil(() -> main.findViewById(R.id.ivNewMore).isShown());
		main.findViewById(R.id.btnTabMore).performClick();
		MoreActivity more = nextScreen(MoreActivity.class);
		assertTrue(more.findViewById(R.id.ivNewNotice).isShown());

		click(more, R.id.vNotice);
		waitForScreen(more, WebFragment.TAG);
		// Opening the notice page clears its badge.
		assertFalse(more.findViewById(R.id.ivNewNotice).isShown());
		WebView web = webView(more);
		assertEquals(NOTICE_LIST, lastUrl(web));
		// The list page must contain the new notice's title.
		String list = fetch(NOTICE_LIST);
		assertTrue(list.contains("영업시간 변경"));

		// 목록의 글을 누르면 그 글이 같은 화면에 열리고, Back 은 먼저 목록으로 돌아간다
		String link = firstLink(list);
		assertTrue(fetch(link).contains("다음 주부터 10시에 엽니다."));
		// After the notice opens in the same web view, the first Back goes back in its page
		// history to the list and keeps the web screen; the second Back leaves to the hub.
		web.loadUrl(link);
		more.onBackPressed();
		waitUntil(() -> true);
		assertEquals(NOTICE_LIST, web.getUrl());
		assertEquals(WebFragment.TAG, top(more));
		more.onBackPressed();
		waitUntil(() -> top(more) == null);
		// The notice's link ends with its id.
		assertTrue(link.endsWith("hbnotice=" + id));
	}

	@Test
	public void helpOpensFromAPushAndTheNoticeFromTheFeed() throws Exception {
		member("from");
		int help = sServer.mStore.addHelp("사진 올리기", "카메라 버튼을 누르세요.");
		MainActivity main = startApp(MainActivity.class);

		// 피드의 공지 글을 누르면 (페이지가 hbHybrid.noticeClick 을 부른다) 공지 화면이 그 글로 열린다
		String notice = "http://service.example/wordpress/?hbnotice=" + sServer.mStore.addNotice("공지", "내용");
		FeedListFragment feed = (FeedListFragment) main.getSupportFragmentManager().findFragmentByTag(FeedListFragment.TAG);
		// The feed's web view holds the JavaScript bridge registered as hbHybrid, which the test
		// calls directly as the page would.
		WebView feedWeb = (WebView) feed.getView().findViewById(R.id.wvFeedList);
		((WebInterface) shadowOf(feedWeb).getJavascriptInterface("hbHybrid")).noticeClick(notice);
		MoreActivity more = nextScreen(MoreActivity.class);
		waitForScreen(more, WebFragment.TAG);
		assertEquals(notice, lastUrl(webView(more)));
		more.onBackPressed();
		waitUntil(() -> true);
		// Back from a notice opened this way lands on the notice list, not the hub.
		assertEquals(NOTICE_LIST, webView(more).getUrl());

		// 공지 화면에서 도움말 푸시를 받으면 알림이 뜨고, 알림을 누르면 도움말 화면이 열린다
		Intent push = new Intent("com.ixvato.vsns.hairbotox.GCMIntentService.PUSH");
		// The push carries the help id, its post type and the member as pipe-separated key=value
		// pairs.
		push.putExtra("push_intent", "push_private");
		push.putExtra("msgTitle", "도움말 : 사진 올리기");
		push.putExtra("msgParam", "id=" + help + "|type=hbhelp|user=" + mMember.mId);
		com.ixvato.vsns.hairbotox.app.VsnsApp.getLocalBroadcastManager().sendBroadcast(push);
		waitUntil(() -> true);
		NotificationManager nm = (NotificationManager) more.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification posted with id 0 must exist.
		Notification notification = shadowOf(nm).getNotification(0);
		assertNotNull(notification);
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		// onNewIntent is called by reflection on the main screen with the notification's saved
		// intent, as a tap would deliver it.
		ReflectionHelpers.callInstanceMethod(main, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, tap));
		MoreActivity helpScreen = nextScreen(MoreActivity.class);
		waitForScreen(helpScreen, WebFragment.TAG);
		// The help screen opens on the help list, which contains the new entry.
		assertEquals(HELP_LIST, lastUrl(webView(helpScreen)));
		assertTrue(fetch(HELP_LIST).contains("사진 올리기"));
	}

	@Test
	public void screensOnTopSurviveARecreationAndAPushOpensItsPageOnce() throws Exception {
		member("turn");
		startApp(MainActivity.class).findViewById(R.id.btnTabMore).performClick();
		// Builds the More screen from the intent the tab click started, so it can be recreated
		// through its controller.
		ActivityController<MoreActivity> screen = Robolectric.buildActivity(MoreActivity.class, startedIntent(MoreActivity.class)).setup();
		click(screen.get(), R.id.vNotice);
		waitForScreen(screen.get(), WebFragment.TAG);
		// After recreation the web screen is still on top, so one Back returns to the hub.
		MoreActivity more = screen.recreate().get();
		more.onBackPressed();
		waitUntil(() -> top(more) == null);

		click(more, R.id.vProfile);
		waitForScreen(more, SettingsProfileFragment.TAG);
		// An SMS arriving after the profile screen was recreated must leave the profile on top.
		MoreActivity again = screen.recreate().get();
		receiveSms("[HairBotox] 인증번호는 123456 입니다.");
		assertEquals(SettingsProfileFragment.TAG, top(again));

		// A help push opens the web screen; after recreation the back stack holds exactly one
		// entry, so the page was not pushed a second time.
		Intent tap = new Intent(again, MoreActivity.class).putExtra("push_intent", "push_private").putExtra("post_type", "hbhelp");
		ActivityController<MoreActivity> help = Robolectric.buildActivity(MoreActivity.class, tap).setup();
		waitForScreen(help.get(), WebFragment.TAG);
		assertEquals(1, help.recreate().get().getSupportFragmentManager().getBackStackEntryCount());
	}

	// ---- app info ----

	@Test
	public void appInfoShowsTheVersionTermsPrivacyAndLicences() throws Exception {
		member("info");
		MoreActivity more = openMore();
		click(more, R.id.vAppInfo);
		waitForScreen(more, AppInofoFragment.TAG);
		// With no newer store version, the update label reads already_latest.
		waitUntil(() -> more.getString(R.string.already_latest).equals(((TextView) more.findViewById(R.id.tvUpdate)).getText().toString()));

		click(more, R.id.layoutAccessTerms);
		waitForScreen(more, WebFragment.TAG);
		// The terms page is loaded from the server, and its text is fetched to check its content.
		assertEquals("http://service.example/wordpress/rules/rules_first.php", lastUrl(webView(more)));
		assertTrue(fetch(lastUrl(webView(more))).contains("이용약관"));
		more.onBackPressed();
		waitForScreen(more, AppInofoFragment.TAG);
		click(more, R.id.layoutPrivacyPolicy);
		waitForScreen(more, WebFragment.TAG);
		assertEquals("http://service.example/wordpress/rules/rules_second.php", lastUrl(webView(more)));
		more.onBackPressed();
		waitForScreen(more, AppInofoFragment.TAG);

		// Licences live in their own activity, each opened in a LicenseDialog.
		click(more, R.id.layoutLicense);
		LicenseActivity licences = nextScreen(LicenseActivity.class);
		click(licences, R.id.tvJsoup);
		assertTrue(textOf(waitForDialog(LicenseDialog.class).getWindow().getDecorView()).contains("jsoup"));
		latestDialog().dismiss();
		click(licences, R.id.tvActionBarSherlock);
		assertTrue(textOf(waitForDialog(LicenseDialog.class).getWindow().getDecorView()).contains("Apache License"));
	}

	// ---- banner ----

	@Test
	public void theBannerLinkOpensThePromotionInTheReferenceTab() throws Exception {
		member("banner");
		int id = sServer.mStore.addPromotion("여름 할인", "전 제품 20% 할인");
		MoreActivity more = openMore();
		WebView banner = (WebView) more.findViewById(R.id.wvBanner);
		// The banner web view loads the promotion preview as soon as the More screen opens.
		assertEquals("http://banner.example/wordpress/preview-promotion.php", lastUrl(banner));
		String link = firstLink(fetch(lastUrl(banner)));
		// The preview's first link points at the promotion just added, by its id.
		assertEquals("http://www.shop.example/wordpress/?hbpromotion=" + id, link);

		// The banner's WebViewClient takes over the link: it returns true, finishes the More
		// screen and starts the reference screen with the URL and the hbpromotion type.
		assertTrue(shadowOf(banner).getWebViewClient().shouldOverrideUrlLoading(banner, link));
		assertTrue(more.isFinishing());
		ReferenceActivity reference = nextScreen(ReferenceActivity.class);
		assertEquals(link, reference.getIntent().getStringExtra("url"));
		assertEquals("hbpromotion", reference.getIntent().getStringExtra("type"));
	}

	// ---- helpers ----

	/** The phone's media store, as far as the system needs it to hand a file:// EXTRA_OUTPUT to a camera. */
	public static class MediaScanner extends android.content.ContentProvider {
		/**
		 * The arg of the last call() made to this provider; the avatar test writes the camera's
		 * photo to that path.
		 */
		static String sScanned;

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// Whatever method is asked for, the arg is kept and the reply holds a fixed content
			// URI under EXTRA_STREAM.
			sScanned = arg;
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return out;
		}

		@Override public boolean onCreate() { return true; }
		/**
		 * Queries return no cursor; only call and getType answer with data.
		 */
		@Override public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri uri) { return "image/jpeg"; }
		@Override public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
	}

	/** An SMS as the phone's radio hands it to the app (GSM SMS-DELIVER, UCS-2 text). */
	private static void receiveSms(String text) throws Exception {
		// UTF-16BE matches UCS-2 for the Korean and ASCII characters these messages use.
		byte[] body = text.getBytes("UTF-16BE");
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		// The header's last byte is the body length; the byte cast keeps only the low 8 bits, so a
		// body must stay under 256 bytes.
		pdu.write(new byte[] { 0x00, 0x04, 0x08, (byte) 0x81, 0x51, (byte) 0x88, 0x00, 0x00, 0x00, 0x08,
				0x42, 0x20, 0x01, 0x41, 0x00, 0x00, 0x00, (byte) body.length });
		pdu.write(body);
		// Sent as the system's SMS-received broadcast, with the PDU array and the 3gpp format as
		// the extras a receiver decodes it from.
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		sms.putExtra("pdus", new Object[] { pdu.toByteArray() });
		sms.putExtra("format", "3gpp");
		org.robolectric.RuntimeEnvironment.getApplication().sendBroadcast(sms);
		waitUntil(() -> true);
	}

	private static void writeJpeg(File file) throws Exception {
		// Creates missing folders so the path the app chose can be written.
		file.getParentFile().mkdirs();
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB);
		// A magenta diagonal on black keeps the image from being one flat colour.
		for (int x = 0; x < 64; x++) image.setRGB(x, x, 0xff00ff);
		try (FileOutputStream out = new FileOutputStream(file)) {
			javax.imageio.ImageIO.write(image, "jpg", out);
		}
	}

	/**
	 * True while the app's own ProgressDialog is the newest dialog and still showing.
	 */
	private static boolean isProgressShowing() {
		Dialog dialog = latestDialog();
		return dialog instanceof com.ixvato.vsns.hairbotox.dialog.ProgressDialog && dialog.isShowing();
	}
}
