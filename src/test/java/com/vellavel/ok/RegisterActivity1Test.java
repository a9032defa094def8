/*
 * Tests the first registration screen: its local check of each field with a toast, the server's
 * refusal of an unknown invite code, and the hand-off to the SMS code screen. Every case goes
 * through fill, which types all four fields, clears earlier toasts and presses register. setUp
 * starts the local servers before it builds the activity.
 */
package com.vellavel.ok;

import android.content.Intent;
import android.widget.EditText;

import com.vellavel.ok.activity.RegisterActivity1;
import com.vellavel.ok.activity.SmsCodeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The registration form, its checks, the invite code on the server and the SMS code. */
@RunWith(RobolectricTestRunner.class)
public class RegisterActivity1Test {
	private RegisterActivity1 activity;

	@Before
	public void setUp() {
		Local.servers(RuntimeEnvironment.getApplication());
		activity = Robolectric.buildActivity(RegisterActivity1.class).setup().get();
	}

	/**
	 * Resetting the toasts before the click lets a later null check tell whether this click
	 * produced a toast.
	 */
	private void fill(String nickName, String mobile, String password, String invite) {
		((EditText) activity.findViewById(R.id.nick_name)).setText(nickName);
		((EditText) activity.findViewById(R.id.mobile)).setText(mobile);
		((EditText) activity.findViewById(R.id.password)).setText(password);
		((EditText) activity.findViewById(R.id.invate_smscode)).setText(invite);
		ShadowToast.reset();
		activity.findViewById(R.id.register).performClick();
	}

	@Test
	public void eachFieldIsCheckedWithItsToast() {
		// The four calls each break one field in turn: a blank nickname, a 7-digit number, a
		// 4-character invite code, and a password with a space. No screen may start after any of
		// them.
		fill(" ", "13800000000", "abc123", "88888");
		assertEquals("没名字，怎么称呼您呢", ShadowToast.getTextOfLatestToast());
		fill("小明", "2380000", "abc123", "88888");
		assertEquals("请输入正确的电话号码", ShadowToast.getTextOfLatestToast());
		fill("小明", "13800000000", "abc123", "8888");
		assertEquals("请输入正确的邀请码", ShadowToast.getTextOfLatestToast());
		fill("小明", "13800000000", "abc 12", "88888");
		assertEquals("密码这个事要严谨，请输入6~16个非特殊英文字符或数字", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void unknownInviteCodeIsRefusedByTheServer() throws Exception {
		// This invite code gets past the local checks and is refused only by the server, so its
		// toast comes after the reply, hence the wait.
		fill("小明", Backend.mobile(), "abc123", "99999x");
		Local.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
		assertEquals("邀请码无效，请输入正确的邀请码", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void validFormSendsTheSmsCodeAndOpensTheCodeScreen() throws Exception {
		String mobile = Backend.mobile();
		fill("小明", mobile, "abc123", "88888");
		// peek leaves the intent queued, so getNextStartedActivity below can still take it.
		Local.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 10000);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(SmsCodeActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(mobile, next.getStringExtra("mobile"));
		assertEquals("abc123", next.getStringExtra("password"));
		// The code is read back from the backend for this number; a non-null value shows that a
		// code was issued.
		assertNotNull(Backend.smsCode(mobile, 1));
	}
}
