/*
 * Tests where the launcher screen sends a user already stored on the device. route builds the
 * splash screen, lets two seconds of main-looper time pass and returns the class of the screen it
 * started. The login_out flag in the out preferences sends the user to login. Without that flag
 * the user goes to the chat, and the image and voice paths fetched from the server are saved.
 */
package com.vellavel.ok;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.vellavel.ok.activity.ChatActivity;
import com.vellavel.ok.activity.LoginActivity;
import com.vellavel.ok.activity.SplashActivity;
import com.vellavel.ok.db.DButil;
import com.vellavel.ok.db.MyDatabaseUtil;
import com.vellavel.ok.tool.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher screen fetches the chat paths and routes a stored user by the logout flag
 * (first start and no user: GuideActivityTest). */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Local.servers(app);
	}

	private String route() {
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// idleFor runs the tasks posted up to 2 seconds ahead; if nothing is started by then,
		// getNextStartedActivity returns null and the next line throws.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
	}

	private void storeUser() {
		MyDatabaseUtil db = DButil.getInstance(app);
		db.insertUserInfo("100001", "13900000001", "abc123", "nick", "", 0);
		db.close();
	}

	@Test
	public void loggedOutUserGoesToLogin() {
		storeUser();
		app.getSharedPreferences("out", 0).edit().putBoolean("login_out", true).commit();
		assertEquals(LoginActivity.class.getName(), route());
	}

	@Test
	public void storedUserGoesToChat() throws Exception {
		storeUser();
		assertEquals(ChatActivity.class.getName(), route());
		// the chat's image and voice paths came from the server
		Local.waitFor(() -> PreferenceUtils.getPrefString(app, "imAudio", "").endsWith("/voice/"), 10000);
		assertTrue(PreferenceUtils.getPrefString(app, "imImg", "").endsWith("/img/"));
	}
}
