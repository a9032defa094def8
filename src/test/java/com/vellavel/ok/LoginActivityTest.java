/*
 * Checks the login screen before any chat connection: each empty field is refused with its own
 * toast, and a mobile that the server does not know gets the server's message and no next screen.
 */
package com.vellavel.ok;

import android.widget.EditText;

import com.vellavel.ok.activity.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Before XMPP: the field checks and the lookup on the server (XmppLoginTest covers the XMPP login). */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	private LoginActivity activity;

	@Before
	public void setUp() {
		Local.servers(RuntimeEnvironment.getApplication());
		BoundService.bind();
		activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	/**
	 * Resets the toast record before each click, so the latest toast always belongs to this click
	 * and not to an earlier one.
	 */
	private void login(String mobile, String password) {
		((EditText) activity.findViewById(R.id.mobile)).setText(mobile);
		((EditText) activity.findViewById(R.id.password)).setText(password);
		ShadowToast.reset();
		activity.findViewById(R.id.login).performClick();
	}

	@Test
	public void emptyFieldsAreRefusedWithTheirToasts() {
		login("", "abc123");
		assertEquals("请输入电话号码", ShadowToast.getTextOfLatestToast());
		login("13800000000", "");
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void mobileUnknownOnTheServerSaysSo() throws Exception {
		login(Backend.mobile(), "abc123");
		// Waits for any toast at all; the message is then checked on its own, so a wrong message
		// fails instead of timing out.
		Local.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
		assertEquals("该手机号还没有注册", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
