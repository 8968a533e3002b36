/*
 * Runs the app under Robolectric against the shared test server `sServer`, whose push side records
 * logins, live connections, held pushes and registered apps. Each test first calls `loggedIn`,
 * which seeds an account, starts `MainActivity` and lets `runServices` do the system's work so the
 * agent service really starts and connects. Pushes then arrive either through the server's HTTP
 * endpoint (`sendPush`) or as a faked GCM broadcast (`gcm`). The tests check the resulting
 * notifications, popups, opened screens and reconnections. `mServices` holds the live service
 * controllers between calls to `runServices`, `killAgent` and `stopServices`, while `onTop` and
 * `network` fake the foreground task and connectivity that the app's code reads.
 */
package com.ixvato.vsns.hairbotox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.ixvato.vsns.hairbotox.activity.ChatActivity;
import com.ixvato.vsns.hairbotox.activity.ImagePushMessageActivity;
import com.ixvato.vsns.hairbotox.activity.MainActivity;
import com.ixvato.vsns.hairbotox.activity.MoreActivity;
import com.ixvato.vsns.hairbotox.activity.ReferenceActivity;
import com.ixvato.vsns.hairbotox.activity.SplashScreenActivity;
import com.ixvato.vsns.hairbotox.app.Preferences;
import com.ixvato.vsns.hairbotox.app.VsnsApp;
import com.ixvato.vsns.hairbotox.util.NotificationUtils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import kr.co.prilevio.TRPushAgent.PackageRemoveReceiver;
import kr.co.prilevio.TRPushAgent.TRPushAgentService;
import kr.co.prilevio.TRPushLib.ThunderRiderPush;
import kr.co.prilevio.TRPushLib.ThunderRiderPushServiceManager;
import kr.co.prilevio.push.popup.PushCustomPopupNoti;

/**
 * Push notifications: the agent service's connection to the push server (stubs/server PushServer), the pushes
 * it delivers, and GCM.
 */
public class PushTest extends AppTestBase {

	/** The services running, as the system keeps them: class name -> controller */
	private final Map<String, ServiceController<? extends Service>> mServices = new LinkedHashMap<>();
	/**
	 * Raised before each startCommand, so every start gets its own id, as the system gives.
	 */
	private int mStartId = 0;

	@After
	public void stopServices() {
		// Destroys every service the test left running, in start order because the map is a
		// LinkedHashMap.
		for (ServiceController<? extends Service> service : mServices.values()) service.destroy();
		mServices.clear();
	}

	// ---- jobs ----

	@Test
	public void afterLoginTheAgentConnectsWithUserAndDevice() throws Exception {
		String id = loggedIn(0);
		// Logins are recorded as "<user id> <device id>", the same form `loginsOf` counts by
		// prefix.
		assertTrue(sServer.mPush.logins().contains(id + " " + VsnsApp.getInstance().getPushDeviceId()));
	}

	@Test
	public void textPushInTheBackgroundNotifiesWithTheSoundSettingAndItsTapOpensTheNotice() throws Exception {
		// Sound type 2 is stored for the user before the app starts; the asserts below expect it
		// to give both a 1000 ms vibration and the push sound.
		String id = loggedIn(2);
		// A task of another package on top makes the app count as being in the background, so a
		// notification is expected.
		onTop("com.android.launcher", 1);
		// param holds key=value pairs split by '|'; type hbnotice is the one that, once tapped,
		// leads through to `MoreActivity` and page_id=13.
		sendPush(id, "{\"title\":\"공지 : 새 공지가 있습니다\",\"param\":\"id=42|type=hbnotice|user=" + id + "\",\"ext\":\"txt\"}");
		Notification notification = waitForNotification();
		// The title is split at " : ", so "공지 : 새 공지가 있습니다" becomes title "공지" and text "새 공지가
		// 있습니다".
		assertEquals("공지", shadowOf(notification).getContentTitle().toString());
		assertEquals("새 공지가 있습니다", shadowOf(notification).getContentText().toString());
		assertEquals(1000, shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		assertTrue(pushSoundPlayed());

		// A tap is played by starting the splash screen with the intent saved in the
		// notification's contentIntent; the splash then passes on to main and then to the more
		// screen.
		Robolectric.buildActivity(SplashScreenActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).setup();
		nextScreen(MainActivity.class);
		MoreActivity more = nextScreen(MoreActivity.class);
		// Polled, because the page is loaded after the screen is set up.
		waitUntil(() -> loadedUrls(more).contains("http://service.example/wordpress/?page_id=13"));
	}

	@Test
	public void pushInTheForegroundReloadsTheFeedList() throws Exception {
		String id = loggedIn(0);
		// This app's `MainActivity` on top of a two-activity task makes the app count as being in
		// the foreground.
		onTop(MainActivity.class.getName(), 2);
		// The post's author is a separate user, not the receiver.
		String writer = sServer.mStore.addUser("writer", newPhone(), "", "", 3);
		sendPush(id, "{\"title\":\"새 글 : 글이 올라왔습니다\",\"param\":\"id=7|type=post|user=" + writer + "\",\"ext\":\"txt\"}");
		// Only the first WebView in the main window is checked, and exactly one reload is
		// expected.
		waitUntil(() -> shadowOf(find(mMain.getWindow().getDecorView(), WebView.class, new ArrayList<>()).get(0)).getReloadInvocations() == 1);
		// In the foreground the push reloads the feed instead of posting a notification.
		assertEquals(0, notifications().size());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)	// decodes the image as a phone does
	public void imagePushShowsThePopupWhoseRunAppOpensTheApp() throws Exception {
		String id = loggedIn(0);
		onTop("com.android.launcher", 1);
		// ext png with an img data URI makes the push open the image popup screen rather than a
		// notification; param here is a URL, not key=value pairs.
		sendPush(id, "{\"title\":\"이벤트 : 봄 할인\",\"param\":\"http://app.example/\",\"ext\":\"png\",\"img\":\"data:image/png;base64," + png() + "\"}");
		ImagePushMessageActivity popup = nextScreen(ImagePushMessageActivity.class);
		Dialog dialog = latestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("이벤트 : 봄 할인", ((TextView) dialog.findViewById(R.id.tvDialogTitle)).getText().toString());
		assertTrue(dialog.findViewById(R.id.btnClose).isShown());
		assertTrue(dialog.findViewById(R.id.btnRunApp).isShown());
		// Run app must both finish the popup and start the splash screen.
		dialog.findViewById(R.id.btnRunApp).performClick();
		assertTrue(popup.isFinishing());
		assertEquals(SplashScreenActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

		// 그림으로 읽히지 않는 이미지도 제목과 함께 뜬다
		sendPush(id, "{\"title\":\"이벤트 : 깨진 그림\",\"param\":\"http://app.example/\",\"ext\":\"png\",\"img\":\"data:image/png;base64,AAAA\"}");
		nextScreen(ImagePushMessageActivity.class);
		assertEquals("이벤트 : 깨진 그림", ((TextView) latestDialog().findViewById(R.id.tvDialogTitle)).getText().toString());
	}

	@Test
	public void connectionComesBackWhenTheNetworkReturns() throws Exception {
		String id = loggedIn(0);
		// Counted before the outage, so the last assert proves exactly one new login on reconnect.
		int logins = loginsOf(id);
		// Dropping the network must make the agent drop its server connection; bringing it back
		// must make it log in again.
		network(false);
		waitUntil(() -> !sServer.mPush.isConnected(id));
		network(true);
		waitUntil(() -> sServer.mPush.isConnected(id));
		assertEquals(logins + 1, loginsOf(id));
	}

	@Test
	public void killedAgentIsRestartedByItsAlarmAndAtBoot() throws Exception {
		String id = loggedIn(0);
		killAgent(id);
		AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm restart = null;
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			// Picks the alarm whose PendingIntent carries the restart action; if several match,
			// the last one listed is kept.
			if ("intent.action.RESTART_SERVICE".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) restart = alarm;
		}
		shadowOf(alarms).fireAlarm(restart);
		// Firing the alarm only requests a service start; `runServices` is what creates and starts
		// the agent.
		runServices();
		waitUntil(() -> sServer.mPush.isConnected(id));

		killAgent(id);
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Delivers the boot broadcast to the receivers before their service start requests are
		// run.
		shadowOf(Looper.getMainLooper()).idle();
		runServices();
		waitUntil(() -> sServer.mPush.isConnected(id));
	}

	@Test
	public void gcmRegistrationTokenIsSentWithTheLogin() throws Exception {
		String phone = newPhone();
		seedSavedAccount("gcm", phone, "secret1", 3);
		Robolectric.buildActivity(SplashScreenActivity.class).setup();
		runServices();
		// The registration token is stored after the splash starts registration, so it is polled
		// until non-empty.
		waitUntil(() -> !Preferences.getUserPushToken(app()).isEmpty());
		String token = Preferences.getUserPushToken(app());
		// The stored token must equal the one GCM registration holds.
		assertEquals(GCMRegistrar.getRegistrationId(app()), token);
		nextScreen(MainActivity.class);
		// After login the server's user record must carry the same token.
		waitUntil(() -> token.equals(sServer.mStore.findUserByPhone(phone).mAndroidToken));
	}

	@Test
	public void gcmChatMessageNotifiesAndOpensTheRoomThenRefreshesIt() throws Exception {
		String id = loggedIn(0);
		onTop(MainActivity.class.getName(), 2);
		String friend = sServer.mStore.addUser("friend", newPhone(), "", "", 3);
		String room = sServer.mStore.addRoom(id, friend);
		// The message is stored on the server first, so the chat screen can load it when opened.
		sServer.mStore.addChatMessage(room, friend, "첫 메시지", System.currentTimeMillis() / 1000);
		// Extras are key/value pairs: title, message and the room id as group_id.
		gcm("title", "friend", "message", "첫 메시지", "group_id", room);
		Notification notification = waitForNotification();
		assertEquals("첫 메시지", shadowOf(notification).getContentText().toString());

		// The chat room is opened straight from the notification's saved intent, without going
		// through the splash screen.
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
		// With the chat screen on top, the next GCM message must refresh the open room.
		onTop(ChatActivity.class.getName(), 3);
		waitUntil(() -> textOf(chat.getWindow().getDecorView()).contains("첫 메시지"));
		// One second later than the first message, so it sorts after it.
		sServer.mStore.addChatMessage(room, friend, "두번째 메시지", System.currentTimeMillis() / 1000 + 1);
		gcm("title", "friend", "message", "두번째 메시지", "group_id", room);
		waitUntil(() -> textOf(chat.getWindow().getDecorView()).contains("두번째 메시지"));
	}

	@Test
	public void gcmTpMessageRestartsTheAgent() throws Exception {
		String id = loggedIn(0);
		int logins = loginsOf(id);
		// A GCM message whose only extra is tp=1 must make the agent log in again, once.
		gcm("tp", "1");
		waitUntil(() -> loginsOf(id) == logins + 1 && sServer.mPush.isConnected(id));
	}

	@Test
	public void removedPackageDeletesTheAppOnTheServerAndStopsTheAgent() throws Exception {
		String id = loggedIn(0);
		String device = VsnsApp.getInstance().getPushDeviceId();
		// Before removal the server holds one registration for this user and device.
		assertEquals(1, sServer.mPush.registeredApps(id, device));
		Intent removed = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + app().getPackageName()));
		// EXTRA_REPLACING false marks a full removal, not an update.
		removed.putExtra(Intent.EXTRA_REPLACING, false);
		// Robolectric drops the <data> scheme of a manifest receiver's filter, so the broadcast is handed over as the system does
		new PackageRemoveReceiver().onReceive(app(), removed);
		// Runs the service requests the receiver made; the agent is expected to stop itself.
		runServices();
		Service agent = mServices.get(TRPushAgentService.class.getName()).get();
		waitUntil(() -> shadowOf(agent).isStoppedBySelf());
		// The server side no longer lists the app for this device.
		assertEquals(0, sServer.mPush.registeredApps(id, device));
		// A second round destroys the agent that stopped itself, after which its connection must
		// close and no restart alarm may remain.
		runServices();
		waitUntil(() -> !sServer.mPush.isConnected(id));
		assertEquals(0, shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
	}

	// ---- rules ----

	@Test
	public void pushesSentWhileOfflineArriveAtTheNextLoginAndOtherAppsPushesAreDropped() throws Exception {
		String id = loggedIn(0);
		onTop("com.android.launcher", 1);
		// With the agent gone, the server has to hold both pushes.
		killAgent(id);
		// "app":"XX" marks a push for another app; it is held but must never become a
		// notification.
		sendPush(id, "{\"app\":\"XX\",\"title\":\"다른 앱 : 무시\",\"param\":\"id=1|type=post|user=" + id + "\",\"ext\":\"txt\"}");
		sendPush(id, "{\"title\":\"도움말 : 새 도움말\",\"param\":\"id=2|type=hbhelp|user=" + id + "\",\"ext\":\"txt\"}");
		assertEquals(2, sServer.mPush.heldPushes(id));
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		runServices();
		// After the boot restart the agent fetches every held push; `waitForNotification` then
		// needs exactly one notification, so the other app's push is dropped.
		waitUntil(() -> sServer.mPush.heldPushes(id) == 0);
		assertEquals("도움말", shadowOf(waitForNotification()).getContentTitle().toString());
	}

	@Test
	public void productPushTapOpensTheProductPage() throws Exception {
		String id = loggedIn(0);
		onTop("com.android.launcher", 1);
		// Type hbproduct must lead through main to `ReferenceActivity` and page_id=15.
		sendPush(id, "{\"title\":\"상품 : 새 상품\",\"param\":\"id=3|type=hbproduct|user=" + id + "\",\"ext\":\"txt\"}");
		Robolectric.buildActivity(SplashScreenActivity.class, shadowOf(waitForNotification().contentIntent).getSavedIntent()).setup();
		nextScreen(MainActivity.class);
		ReferenceActivity reference = nextScreen(ReferenceActivity.class);
		waitUntil(() -> loadedUrls(reference).contains("http://app.salon.example/wordpress/?page_id=15"));
	}

	@Test
	public void pushGoesToThisAppOnlyEvenWhenStoppedAndNotifiesWhileNoTaskOfItRuns() throws Exception {
		String id = loggedIn(0);
		// the platform lists only the app's own tasks, and it has none
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.emptyList());
		// With no task of the app, the push must still notify.
		sendPush(id, "{\"title\":\"공지 : 새 공지\",\"param\":\"id=5|type=hbnotice|user=" + id + "\",\"ext\":\"txt\"}");
		assertEquals("공지", shadowOf(waitForNotification()).getContentTitle().toString());
		Intent pushed = null;
		// The last MESSAGE_RECEIVED broadcast sent is the one checked.
		for (Intent broadcast : shadowOf(app()).getBroadcastIntents()) {
			if ("kr.co.prilevio.TRPushAgent.MESSAGE_RECEIVED".equals(broadcast.getAction())) pushed = broadcast;
		}
		// The broadcast is aimed at this package only and carries FLAG_INCLUDE_STOPPED_PACKAGES,
		// so it reaches the app even when stopped.
		assertEquals(app().getPackageName(), pushed.getPackage());
		assertTrue((pushed.getFlags() & Intent.FLAG_INCLUDE_STOPPED_PACKAGES) != 0);
	}

	@Test
	public void theStatusCheckRestartsAnAgentThatABindRequestFoundGone() throws Exception {
		String id = loggedIn(0);
		killAgent(id);
		// the bind request finds no running agent, so nothing is bound
		ThunderRiderPush.getInstance().bindService();
		// The manager is read from a private field by reflection.
		ThunderRiderPushServiceManager manager = ReflectionHelpers.getField(ThunderRiderPush.getInstance(), "m_pThunderRiderPushSvcMngr");
		// Clearing the stub makes the status check see no bound agent.
		manager.mServiceStub = null;
		// Calls the private status check by its name as it stands; it must request an agent start,
		// which `runServices` then runs.
		ReflectionHelpers.callInstanceMethod(manager, "getConnetionState");
		runServices();
		waitUntil(() -> sServer.mPush.isConnected(id));
	}

	@Test
	public void templatePopupScalesWidthsByTheScreenWidthAndItsOkOpensTheApp() throws Exception {
		// Only these extras are given: the text type, the template name and the title.
		Intent intent = new Intent().putExtra("ext", "txt").putExtra("msgTemplate", "HB_TMP_001").putExtra("msgTitle", "공지 : 새 공지");
		PushCustomPopupNoti popup = Robolectric.buildActivity(PushCustomPopupNoti.class, intent).setup().get();
		// Runs posted work so the popup has laid out and sized its views.
		shadowOf(Looper.getMainLooper()).idle();
		View body = ((ViewGroup) popup.findViewById(R.id.MainFrame)).getChildAt(0);
		View ok = popup.findViewById(R.id.push_ok);
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		// inJustDecodeBounds reads only the image size, giving the button image's natural width
		// without a bitmap.
		BitmapFactory.decodeResource(popup.getResources(), R.drawable.c_push_templ_ok2_btn2, bounds);
		// Expected width is the image width scaled by body width over 720, rounded by adding 0.5
		// and truncating: 200 px at a 1080 px body gives 200*1080/720 = 300, plus 0.5 = 300.5, so
		// 300.
		assertEquals((int) (bounds.outWidth * body.getWidth() / 720f + 0.5f), ok.getLayoutParams().width);
		ok.performClick();
		assertTrue(popup.isFinishing());
		assertEquals(SplashScreenActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
	}

	// ---- helpers ----

	private MainActivity mMain;

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the app with a saved account of the given sound type, runs the agent and waits for its login. */
	private String loggedIn(int soundType) throws Exception {
		String phone = newPhone();
		String id = seedSavedAccount("push", phone, "secret1", 3);
		// Set on the stored user before the app starts, so the login picks up this sound type.
		sServer.mStore.findUserByPhone(phone).mSoundType = soundType;
		mMain = startApp(MainActivity.class);
		// Starts the agent the app requested, then waits until the server sees it connected.
		runServices();
		waitUntil(() -> sServer.mPush.isConnected(id));
		return id;
	}

	/** Sends a push to the user through the server program's endpoint. */
	private static void sendPush(String userId, String msgTable) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL("http://api.salonnet.example/push/send?user=" + userId).openConnection();
		// setDoOutput makes the request a POST carrying the message JSON as its body.
		http.setDoOutput(true);
		http.getOutputStream().write(msgTable.getBytes(StandardCharsets.UTF_8));
		assertEquals(200, http.getResponseCode());
		// Closing the input stream releases the connection once the 200 is checked.
		http.getInputStream().close();
	}

	/** Hands the app a GCM message with the given extras (key, value, ...), as GCM does. */
	private void gcm(String... extras) throws Exception {
		// The category is the package name, so the broadcast reaches this app's GCM receiver.
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app().getPackageName());
		// Extras must come in pairs; an odd count runs past the array end.
		for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
		app().sendBroadcast(intent);
		// Delivers the broadcast, then runs any service the receiver started.
		shadowOf(Looper.getMainLooper()).idle();
		runServices();
	}

	/** The task on top of the phone: its top activity (class, or a package for another app's) and its size. */
	private static void onTop(String activity, int numActivities) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		// A name containing "hairbotox" becomes an activity of this app; any other is taken as a
		// package, so "com.android.launcher" gives
		// com.android.launcher/com.android.launcher.Launcher.
		task.topActivity = activity.contains("hairbotox") ? new ComponentName(app(), activity) : new ComponentName(activity, activity + ".Launcher");
		task.numActivities = numActivities;
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	/** The phone's network goes down or comes up. */
	private static void network(boolean up) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A Wi-Fi network, marked connected or disconnected; the broadcast and idle that follow
		// let the app's receivers react.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The system stops the agent service (as a task killer does). */
	private void killAgent(String id) throws Exception {
		// Needs the agent to be running; it is destroyed directly, without a stop request, as a
		// task killer would do it.
		mServices.remove(TRPushAgentService.class.getName()).destroy();
		// Republishes the running-service list without the agent.
		runServices();
		waitUntil(() -> !sServer.mPush.isConnected(id));
	}

	private static int loginsOf(String id) {
		int count = 0;
		for (String login : sServer.mPush.logins()) {
			// Matching "id " with the space keeps ids that only share leading digits from being
			// counted.
			if (login.startsWith(id + " ")) count++;
		}
		return count;
	}

	private static List<Notification> notifications() {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private static Notification waitForNotification() throws Exception {
		// Waits for exactly one notification, then returns it.
		waitUntil(() -> notifications().size() == 1);
		return notifications().get(0);
	}

	/** Whether the push sound (res/raw/push_sound) was played through NotificationUtils' sound pool. */
	private static boolean pushSoundPlayed() throws Exception {
		// Reads the private static pool by reflection; null means no sound was ever set up, so
		// nothing played.
		Field pool = NotificationUtils.class.getDeclaredField("mSoundPool");
		pool.setAccessible(true);
		return pool.get(null) != null && shadowOf((SoundPool) pool.get(null)).wasResourcePlayed(R.raw.push_sound);
	}

	/** The pages the web views of the screen loaded last. */
	private static List<String> loadedUrls(Activity activity) {
		List<String> urls = new ArrayList<>();
		// One entry per WebView in the window, each its last loaded URL.
		for (WebView webView : find(activity.getWindow().getDecorView(), WebView.class, new ArrayList<>())) urls.add(shadowOf(webView).getLastLoadedUrl());
		return urls;
	}

	/**
	 * Depth-first: the view itself is checked first, then its children in order, all collected
	 * into `found`, which is returned.
	 */
	private static <T extends View> List<T> find(View view, Class<T> cls, List<T> found) {
		if (cls.isInstance(view)) found.add(cls.cast(view));
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), cls, found);
		}
		return found;
	}

	/** A small PNG image, in Base64. */
	private static String png() throws Exception {
		// A 40×20 RGB image left all black, written as PNG so the popup gets a decodable picture.
		BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return Base64.getEncoder().encodeToString(out.toByteArray());
	}

	/** Does what the system does with the services the app started and stopped since the last call. */
	private void runServices() throws Exception {
		// Idles first, so start and stop requests still posted on the main looper are issued.
		shadowOf(Looper.getMainLooper()).idle();
		Application app = app();
		Intent intent;
		// Stops are handled before starts, so a service both stopped and started since the last
		// call ends up as a fresh instance that got the start; a stop for a service not held is
		// ignored.
		while ((intent = shadowOf(app).getNextStoppedService()) != null) {
			ServiceController<? extends Service> service = mServices.remove(intent.getComponent().getClassName());
			if (service != null) service.destroy();
		}
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> service = mServices.get(name);
			// The first start creates the service and runs onCreate; later starts only swap the
			// intent, as the system calls onStartCommand again without a new onCreate.
			if (service == null) {
				@SuppressWarnings("unchecked")
				Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
				service = Robolectric.buildService(cls, intent).create();
				mServices.put(name, service);
			} else {
				service.withIntent(intent);
			}
			// Flags are 0 and each start gets a new id.
			service.startCommand(0, ++mStartId);
		}
		// Iterates over a copy of the keys, because services that stopped themselves are removed
		// from the map inside the loop.
		for (String name : new ArrayList<>(mServices.keySet())) {
			if (shadowOf(mServices.get(name).get()).isStoppedBySelf()) mServices.remove(name).destroy();
		}
		// Publishes the held services as the running list, so code that asks the ActivityManager
		// finds the agent running or gone.
		List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
		for (ServiceController<? extends Service> service : mServices.values()) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(app, service.get().getClass());
			running.add(info);
		}
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
	}
}
