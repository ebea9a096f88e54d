/*
 * Checks the Splash screen's timed hand-off. startFromSplash asserts that nothing starts at once
 * and that Splash has finished after two seconds of main-looper time. It returns the class Splash
 * opened.
 */
package uk.co.telbeto.www.telbeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class StartTest extends AppTest {

	private String startFromSplash() {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		assertEquals(null, shadowOf(splash).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(splash.isFinishing());
		return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void splashOpensLoginWithoutUserAndLibraryWithOne() {
		assertEquals(Login.class.getName(), startFromSplash());
		// Once any userName is saved, Splash must open Library instead of Login.
		prefs().edit().putString("userName", "ann").commit();
		assertEquals(Library.class.getName(), startFromSplash());

		// a Splash recreated before its timer fires (a rotation) goes on itself
		ActivityController<Splash> rotated = Robolectric.buildActivity(Splash.class).setup().recreate();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(rotated.get().isFinishing());
		assertEquals(Library.class.getName(), shadowOf(rotated.get()).getNextStartedActivity().getComponent().getClassName());
	}
}
