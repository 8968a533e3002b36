package com.ixvato.vsns.hairbotox;

import android.app.Dialog;

import com.ixvato.vsns.hairbotox.activity.SplashScreenActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app in its host, as a phone starts it: VsnsApp, then the launcher SplashScreenActivity, and
 * prints what the screen shows. Run with: mvn test -Dtest=StartApp
 */
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		ActivityController<SplashScreenActivity> controller = Robolectric.buildActivity(SplashScreenActivity.class).setup();
		waitUntil(() -> latestDialog() != null && latestDialog().isShowing());
		System.out.println("== " + controller.get().getClass().getSimpleName());
		System.out.print(textOf(controller.get().getWindow().getDecorView()));
		Dialog dialog = latestDialog();
		System.out.println("== " + dialog.getClass().getSimpleName());
		System.out.print(textOf(dialog.getWindow().getDecorView()));
	}
}
