/*
 * Checks a first start with no stored state: Launcher.run returns the screens that were opened, in
 * order. It expects exactly two, the splash screen and then the welcome screen. The welcome screen
 * must show its create-account and log-in buttons and its email field.
 */
package com.cyroren.withbaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.cyroren.withbaby.stubs.host.Launcher;
import com.cyroren.withbaby.ui.activity.login.WelcomeActivity;
import com.cyroren.withbaby.ui.activity.splash.SplashScreenActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstRunShowsTheSplashThenTheWelcomeScreen() {
		List<Activity> screens = Launcher.run();

		assertEquals(2, screens.size());
		assertTrue(screens.get(0) instanceof SplashScreenActivity);
		Activity welcome = screens.get(1);
		assertTrue(welcome instanceof WelcomeActivity);
		// isShown also requires every parent of the view to be visible, while the email field is
		// only checked for its own visibility.
		assertTrue(welcome.findViewById(R.id.WelcomeCreateNewAccountBtn).isShown());
		assertTrue(welcome.findViewById(R.id.WelcomeLogInAccountBtn).isShown());
		assertEquals(View.VISIBLE, welcome.findViewById(R.id.WelcomeNewAccountEMail).getVisibility());
	}
}
