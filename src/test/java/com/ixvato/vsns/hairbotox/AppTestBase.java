package com.ixvato.vsns.hairbotox;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import com.ixvato.vsns.hairbotox.activity.SplashScreenActivity;
import com.ixvato.vsns.hairbotox.app.Preferences;
import com.ixvato.vsns.hairbotox.fragment.ChatMessageFragment;
import com.ixvato.vsns.hairbotox.fragment.EditFeedFragment;
import com.ixvato.vsns.hairbotox.fragment.SettingsProfileFragment;
import com.ixvato.vsns.hairbotox.manager.NewTagManager;
import com.ixvato.vsns.hairbotox.messageshandling.MessagesUpdater;
import com.ixvato.vsns.hairbotox.manager.FileManager;

import stubserver.StubServer;

/**
 * Robolectric tests run the app against the server program of stubs/server, started once per JVM on this
 * machine (stubs/hosts points the app's hosts here).
 */
@RunWith(AppTestRunner.class)
public abstract class AppTestBase {

	protected static StubServer sServer;

	@BeforeClass
	public static void startServer() throws Exception {
		sServer = StubServer.shared();
	}

	/**
	 * Each test stands for a new start of the app's process, but the JVM keeps the app's static state from the test
	 * before: clear what the screens keep in statics.
	 */
	@Before
	public void startAsANewProcess() {
		ReflectionHelpers.setStaticField(SettingsProfileFragment.class, "mInstance", null);
		ReflectionHelpers.setStaticField(EditFeedFragment.class, "mInstance", null);
		ReflectionHelpers.setStaticField(ChatMessageFragment.class, "mInstance", null);
		ReflectionHelpers.setStaticField(ChatMessageFragment.class, "mIsVisible", false);
		ReflectionHelpers.setStaticField(MessagesUpdater.class, "sIsLoading", false);
		ReflectionHelpers.setStaticField(NewTagManager.class, "mLastCheckingTime", Long.MIN_VALUE / 2);
		LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
		((Map<?, ?>) ReflectionHelpers.getField(broadcasts, "mReceivers")).clear();
		((Map<?, ?>) ReflectionHelpers.getField(broadcasts, "mActions")).clear();
		// A phone has a contacts provider (here an empty phone book); the member lists read it
		Robolectric.setupContentProvider(NoContacts.class, ContactsContract.AUTHORITY);
	}

	public static class NoContacts extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER,
					ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME });
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	private static int sPhone = 0;

	/** A phone number no other test has used in this run (the server keeps its members while it runs). */
	protected static String newPhone() {
		return String.format("010%08d", (System.currentTimeMillis() % 100000) * 1000 + sPhone++);
	}

	/** A member the server knows, saved on the device as a login saves it, so the next start logs in. */
	protected static String seedSavedAccount(String name, String phone, String password, int level) {
		String id = sServer.mStore.addUser(name, phone, FileManager.md5(password), "", level);
		Application app = RuntimeEnvironment.getApplication();
		Preferences.setUserPhoneNumber(app, phone);
		Preferences.setUserPassword(app, password);
		return id;
	}

	/** Starts the launcher as a phone does and waits until the app starts the given screen, then shows it. */
	protected static <T extends Activity> T startApp(Class<T> expected) throws Exception {
		Robolectric.buildActivity(SplashScreenActivity.class).setup();
		return nextScreen(expected);
	}

	/** Waits until the app starts the given screen, and shows it. */
	protected static <T extends Activity> T nextScreen(Class<T> expected) throws Exception {
		return Robolectric.buildActivity(expected, startedIntent(expected)).setup().get();
	}

	/** Waits until the app starts the given screen, and gives the intent it started it with. */
	protected static Intent startedIntent(Class<? extends Activity> expected) throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		final Intent[] started = new Intent[1];
		waitUntil(() -> {
			Intent next;
			while ((next = shadowOf(app).getNextStartedActivity()) != null) {
				if (next.getComponent() != null && next.getComponent().getClassName().equals(expected.getName())) started[0] = next;
			}
			return started[0] != null;
		});
		return started[0];
	}

	/** The options menu as the action bar builds it (ActionBarSherlock hands it to the fragments). */
	protected static Menu menu(Activity activity) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	/** Taps a visible item of the options menu. */
	protected static void clickMenu(Activity activity, int id) {
		Menu menu = menu(activity);
		assertTrue(menu.findItem(id).isVisible());
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper, and waits for background work, until the condition holds (at most 30 s);
	 *  a view or adapter not made yet counts as not holding until then. */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				if (condition.call()) return;
			} catch (NullPointerException notYet) {
				if (System.currentTimeMillis() > end) throw notYet;
			}
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}

	protected static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** All the text a view tree shows, for assertions and for the launcher's print-out. */
	public static String textOf(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
		}
	}
}
