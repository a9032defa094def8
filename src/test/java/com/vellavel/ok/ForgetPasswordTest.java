/*
 * Drives a password reset end to end against the local stub servers. The first screen looks up the
 * mobile and, on success, starts the reset screen with the mobile and user number as extras. The
 * reset screen is built from that very intent, resends an SMS code, and is given the code the SMS
 * stub saved to disk. With a valid password it finishes both screens and starts login, which is
 * built from its intent so the filled fields can be checked. The second test shows an unknown
 * mobile leaves the first screen in place with the server's toast.
 */
package com.vellavel.ok;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.vellavel.ok.activity.ForgetPasswordActivity;
import com.vellavel.ok.activity.ForgetPasswordNewActivity;
import com.vellavel.ok.activity.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Mobile, lookup and SMS code, new password, back at the login screen filled in. */
@RunWith(RobolectricTestRunner.class)
public class ForgetPasswordTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private ForgetPasswordActivity first;

	@Before
	public void setUp() {
		// Runs before any screen is built so that every request the screens send reaches the local
		// stubs.
		Local.servers(app);
		BoundService.bind();
		first = Robolectric.buildActivity(ForgetPasswordActivity.class).setup().get();
	}

	private static String text(android.app.Activity screen, int id) {
		return ((EditText) screen.findViewById(id)).getText().toString();
	}

	private static int seconds(TextView resend) {
		// Strips every non-digit and parses the rest, so a label with text around the number
		// yields only the number; a label with no digit throws NumberFormatException.
		return Integer.parseInt(resend.getText().toString().replaceAll("\\D", ""));
	}

	@Test
	public void newPasswordLeadsBackToLogin() throws Exception {
		// user[0] is the mobile and user[1] the user number, as the extras checked below show.
		final String[] user = Backend.newUser("abc123");
		((EditText) first.findViewById(R.id.mobile)).setText(user[0]);
		first.findViewById(R.id.next).performClick();
		// The lookup answers asynchronously, so the test pumps the main looper until a start is
		// queued, for at most 10 s.
		Local.waitFor(() -> shadowOf(first).peekNextStartedActivity() != null, 10000);
		// getNextStartedActivity removes the intent from the queue, unlike the peek above.
		Intent second = shadowOf(first).getNextStartedActivity();
		assertEquals(ForgetPasswordNewActivity.class.getName(), second.getComponent().getClassName());
		assertEquals(user[0], second.getStringExtra("mobile"));
		assertEquals(user[1], second.getStringExtra("userNo"));

		final ForgetPasswordNewActivity reset = Robolectric.buildActivity(
				ForgetPasswordNewActivity.class, second).setup().get();
		TextView resend = (TextView) reset.findViewById(R.id.get_sms_code);
		resend.performClick();
		SmsCodeActivityTest.answered();
		// after a resend the countdown still drops one a second
		int before = seconds(resend);
		final long end = System.currentTimeMillis() + 3000;
		Local.waitFor(() -> System.currentTimeMillis() > end, 5000);
		assertTrue(before - seconds(resend) <= 4);
		// Reads the code the SMS stub stored for this mobile and enters it as a user would.
		String code = new String(Files.readAllBytes(Paths.get("/tmp/ok-servers/sms/" + user[0] + "_2"))).trim();
		((EditText) reset.findViewById(R.id.sms_code)).setText(code);
		// a too-short password is refused before any request
		((EditText) reset.findViewById(R.id.new_password)).setText("new4");
		reset.findViewById(R.id.confirm).performClick();
		// No waitFor is needed: the toast is already there right after the click, so it came from
		// the local check and not from a server answer.
		assertEquals("密码这个事要严谨，请输入6~16个非特殊英文字符或数字", ShadowToast.getTextOfLatestToast());
		((EditText) reset.findViewById(R.id.new_password)).setText("new456");
		reset.findViewById(R.id.confirm).performClick();
		// Success closes the reset screen and the first screen too.
		Local.waitFor(() -> first.isFinishing() && reset.isFinishing(), 10000);

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
				shadowOf(reset).getNextStartedActivity()).setup().get();
		assertEquals(user[0], text(login, R.id.mobile));
		assertEquals("new456", text(login, R.id.password));
	}

	@Test
	public void unknownMobileStaysWithTheServersWord() throws Exception {
		((EditText) first.findViewById(R.id.mobile)).setText("13800000000");
		first.findViewById(R.id.next).performClick();
		Local.waitFor(() -> "该手机号还没有注册".equals(ShadowToast.getTextOfLatestToast()), 10000);
		// Null means no screen was started, so the user stays on the lookup.
		assertNull(shadowOf(first).getNextStartedActivity());
	}
}
