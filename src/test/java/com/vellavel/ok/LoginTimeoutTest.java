/*
 * Opens a socket on a free loopback port that accepts connections but never answers, points
 * account_port at it, and logs in a user stored locally. timesOut then forces the screen's login
 * watch past its limit and checks the timeout toast and the closed dialog. timesOut has package
 * access, so other tests in this package can call it.
 */
package com.vellavel.ok;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.vellavel.ok.activity.LoginActivity;
import com.vellavel.ok.db.DButil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** A chat server that never answers ends the login after 20 s with "timeout, try again". */
@RunWith(RobolectricTestRunner.class)
public class LoginTimeoutTest {

	@Test
	public void silentServerTimesOut() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		Local.servers(app);
		// Port 0 lets the system pick a free port. accept is never called, so connections complete
		// in the backlog of 5 and no byte ever comes back.
		ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		try {
			PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("account_port", silent.getLocalPort()).commit();
			DButil.getInstance(app).insertUserInfo("100001", "13900000001", "abc123", "me", "", 0);
			BoundService.bind();
			LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
			((EditText) login.findViewById(R.id.mobile)).setText("13900000001");
			((EditText) login.findViewById(R.id.password)).setText("abc123");
			login.findViewById(R.id.login).performClick();
			// the service reports "connecting" at once; the watch goes on
			Thread.sleep(500);
			shadowOf(Looper.getMainLooper()).idle();

			timesOut(login);
		} finally {
			// The socket is closed even when an assertion fails.
			silent.close();
		}
	}

	/** 20 s pass: the watch the screen started with its login is moved back in time; the screen says "timeout, try again" and closes its dialog. */
	static void timesOut(final Object screen) throws Exception {
		// getDeclaredField only searches the screen's own class, so a screen that inherits
		// mLoginOutTimeProcess would throw NoSuchFieldException.
		final Field process = screen.getClass().getDeclaredField("mLoginOutTimeProcess");
		process.setAccessible(true);
		// The field stays null until the login starts its watch, so the test waits for it.
		Local.waitFor(() -> process.get(screen) != null, 10000);
		Object watch = process.get(screen);
		Field startTime = watch.getClass().getDeclaredField("startTime");
		startTime.setAccessible(true);
		// 20001 ms back is 1 ms past the 20 s limit, so the watch's next check sees the time as
		// run out without the test waiting.
		startTime.setLong(watch, System.currentTimeMillis() - 20001);

		Local.waitFor(() -> RuntimeEnvironment.getApplication().getString(R.string.timeout_try_again).equals(ShadowToast.getTextOfLatestToast()), 5000);
		// The most recently shown dialog must no longer be showing once the timeout has been
		// handled.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
