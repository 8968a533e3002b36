/*
 * Checks the launcher path through SplashScreenActivity, polling latestDialog until the expected
 * dialog shows. A normal first start shows the login choice with its login, guest and register
 * controls. A start with neither a mobile nor a Wi-Fi network shows a network dialog whose OK
 * finishes the activity.
 */
package com.ixvato.vsns.hairbotox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.ixvato.vsns.hairbotox.activity.SplashScreenActivity;
import com.ixvato.vsns.hairbotox.dialog.BaseDialog;
import com.ixvato.vsns.hairbotox.dialog.LoginPrepareDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTestBase {

	@Test
	public void firstRunShowsTheLoginChoice() throws Exception {
		Robolectric.buildActivity(SplashScreenActivity.class).setup();
		waitUntil(() -> latestDialog() instanceof LoginPrepareDialog && latestDialog().isShowing());
		// isShown also requires the dialog's window to be visible, not only the view itself.
		for (int id : new int[] { R.id.btnLogin, R.id.tvGeustLogin, R.id.tvRegister }) {
			assertTrue(latestDialog().findViewById(id).isShown());
		}
	}

	@Test
	public void offlineStartShowsTheNetworkDialogWhoseOkClosesTheApp() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Removing both the mobile and Wi-Fi network info leaves the connectivity manager with no
		// network to report.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		SplashScreenActivity activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		waitUntil(() -> latestDialog() instanceof BaseDialog && latestDialog().isShowing());
		assertEquals(activity.getString(R.string.network_is_not_available), ((android.widget.TextView) latestDialog().findViewById(R.id.tvDialogTitle)).getText().toString());
		// The dialog's OK button is found by its string resource id.
		latestDialog().findViewById(R.string.ok).performClick();
		assertTrue(activity.isFinishing());
	}
}
