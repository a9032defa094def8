/*
 * Shared helpers for the tests. servers writes the default preference entries that hold the app's
 * server addresses, pointing them at stubs on this machine. waitFor polls a condition while
 * pumping the main looper, so callbacks posted to it by background work get run.
 */
package com.vellavel.ok;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** Points the app at the servers of stubs/ on this machine and waits for their answers. */
public class Local {

	public static void servers(Context context) {
		// commit writes synchronously, so a screen or service built right after this call reads
		// the new values.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("123.56.135.203", "127.0.0.1")
				.putString("server", "chatservice.example")
				.putString("api_url", "http://127.0.0.1:8081/")
				.putString("chat_api_url", "http://127.0.0.1:8081/")
				.commit();
	}

	/** Runs the main looper until the condition holds, failing after the given time. */
	public static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// The condition is checked before the deadline, so one that already holds returns at once,
		// even with millis 0.
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out after " + millis + " ms");
			}
			shadowOf(Looper.getMainLooper()).idle();
			// idle only runs tasks already due; the 20 ms sleep lets background threads move on.
			// With millis 10000 that makes roughly 500 rounds before the AssertionError.
			Thread.sleep(20);
		}
	}
}
