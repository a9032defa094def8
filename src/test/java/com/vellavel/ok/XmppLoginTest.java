/*
 * Robolectric tests that log a freshly created user in over XMPP and check the result on three
 * paths: through the LoginActivity screen, on the bound MessageService, and on a SmackImpl
 * connection made directly. setUp runs Local.servers on the application and then binds the
 * service. tearDown logs the service out after every test. Each test gets a new account from
 * Backend.newUser. Because login finishes asynchronously, the tests poll with Local.waitFor, with
 * a limit of 20000, before they assert.
 */
package com.vellavel.ok;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.vellavel.ok.activity.ChatActivity;
import com.vellavel.ok.activity.LoginActivity;
import com.vellavel.ok.service.MessageService;
import com.vellavel.ok.tool.MyInfo;
import com.vellavel.ok.xmpp.SmackImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Over XMPP: LoginActivity logs in through MessageService against prosody. */
@RunWith(RobolectricTestRunner.class)
public class XmppLoginTest {
	/**
	 * Passed to Local.servers, to foreground and to MyInfo, so all three work on the same
	 * application.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Each test reads isAuthenticated here to learn whether a login started from the screen
	 * reached the service.
	 */
	private MessageService service;

	@Before
	public void setUp() {
		Local.servers(app);
		service = BoundService.bind();
	}

	@After
	public void tearDown() {
		// This runs even after the wrong-password test, where nothing was authenticated, so no
		// session carries over into the next test.
		service.logout();
	}

	/** Puts the app's package on top of the running tasks, as MessageService.isAppOnForeground asks. */
	static void foreground(Context context, boolean front) {
		// Only topActivity is set, because that is the field the package check reads.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		// With front set to false, the top task belongs to another package ("other.app"), so the
		// app counts as in the background.
		task.topActivity = new ComponentName(front ? context.getPackageName() : "other.app", "Top");
		// setTasks replaces the whole list, so after this call exactly one task is running.
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	private LoginActivity login(String mobile, String password) {
		// setup() takes the activity through create, start and resume, so its views exist before
		// the fields are filled in.
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.mobile)).setText(mobile);
		((EditText) activity.findViewById(R.id.password)).setText(password);
		// The click only starts the login and returns at once, so callers must poll for the
		// outcome.
		activity.findViewById(R.id.login).performClick();
		return activity;
	}

	@Test
	public void registeredUserLogsInAndGoesOnToTheChat() throws Exception {
		// Judging by the assertions below, user[0] is the mobile number to log in with and the
		// expected "jid" extra, and user[1] is the stored user id that SmackImpl logs in with.
		String[] user = Backend.newUser("abc123");
		final LoginActivity activity = login(user[0], "abc123");
		// peekNextStartedActivity does not consume the intent, so getNextStartedActivity on the
		// next line still returns it.
		Local.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 20000);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(user[0], next.getStringExtra("jid"));
		assertEquals(true, service.isAuthenticated());
		assertEquals(user[1], MyInfo.getUserInfo(app).getId());
	}

	@Test
	public void wrongPasswordReachesTheCallbackAndSaysSo() throws Exception {
		// The failure is awaited as a toast, so the app is first put in front, as
		// MessageService.isAppOnForeground asks.
		foreground(app, true);
		String[] user = Backend.newUser("abc123");
		final LoginActivity activity = login(user[0], "wrong99");
		// Polls until the latest toast's text equals LOGIN_FAILED, which shows that the service's
		// failure callback ran.
		Local.waitFor(() -> MessageService.LOGIN_FAILED.equals(ShadowToast.getTextOfLatestToast()), 20000);
		assertEquals(false, service.isAuthenticated());
		// Null means the screen started nothing, so a failed login never opens ChatActivity.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void rightAfterLoginANameIsLookedUp() throws Exception {
		String[] user = Backend.newUser("abc123");
		// Builds a second connection directly on the bound service and logs in with user[1], the
		// id, rather than the mobile number.
		SmackImpl smack = new SmackImpl(service);
		assertEquals(true, smack.login(user[1], "abc123"));
		// For this JID, the name looked up straight after login is the JID itself.
		assertEquals("butler@im.example", smack.getNameForJID("butler@im.example"));
		// Logs out only this connection; tearDown still logs out the service's own.
		smack.logout();
	}
}
