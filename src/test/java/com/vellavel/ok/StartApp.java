/*
 * Runs the launcher screen on the local servers and lets two seconds of main-looper time pass. It
 * then builds the screen that was started, from the started intent, and prints that screen's class
 * name. It asserts nothing and only shows where a start ends.
 */
package com.vellavel.ok;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.vellavel.ok.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher would, against the servers of stubs/ (README: "Start the app"),
 * and prints the screen it reaches. Not part of the test run: its name is no test's.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		Local.servers(RuntimeEnvironment.getApplication());
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// If nothing was started within the two seconds, next is null and the following lines
		// throw.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent next = shadowOf(splash).getNextStartedActivity();
		Activity screen = Robolectric.buildActivity(loadClass(next), next).setup().get();
		System.out.println("Reached screen: " + screen.getClass().getSimpleName());
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> loadClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
