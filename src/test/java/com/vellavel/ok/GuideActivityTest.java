/*
 * Checks the splash routing on two starts within one test. The first start goes to the guide,
 * whose start button opens registration and finishes the guide. The second start must go straight
 * to registration, so the first visit has to leave state behind that the splash reads. Across both
 * starts, the install-shortcut broadcast must be sent exactly once.
 */
package com.vellavel.ok;

import android.content.Intent;
import android.os.Looper;

import com.vellavel.ok.activity.GuideActivity;
import com.vellavel.ok.activity.RegisterActivity1;
import com.vellavel.ok.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The guide shows on the first start only and goes on to registration; the shortcut is put once. */
@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {

	/**
	 * Builds a fresh splash and advances the main looper by 2 s so that its delayed routing runs,
	 * then returns the intent it started, or null if it started nothing.
	 */
	private static Intent routeOfSplash() {
		Local.servers(RuntimeEnvironment.getApplication());
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return shadowOf(splash).getNextStartedActivity();
	}

	@Test
	public void guideShowsOnceThenRegistration() {
		Intent toGuide = routeOfSplash();
		assertEquals(GuideActivity.class.getName(), toGuide.getComponent().getClassName());

		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, toGuide).setup().get();
		guide.findViewById(R.id.start).performClick();
		assertEquals(RegisterActivity1.class.getName(),
				shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
		assertTrue(guide.isFinishing());

		// the next start skips the guide
		assertEquals(RegisterActivity1.class.getName(), routeOfSplash().getComponent().getClassName());
		// the launcher shortcut is put once
		int shortcuts = 0;
		// Counts over every broadcast the application sent during the test, so a shortcut sent
		// again on the second start would give 2 and fail.
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(sent.getAction())) {
				shortcuts++;
			}
		}
		assertEquals(1, shortcuts);
	}
}
