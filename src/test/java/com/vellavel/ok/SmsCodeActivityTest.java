/*
 * Tests the SMS code screen that follows registration, against the local servers. setUp starts the
 * servers, binds the message service and asks the backend for a first code for a fresh number. It
 * then opens the screen with the registration extras, so every test begins with a code already
 * sent. The tests cover resending and voice codes, a correct code that registers and logs in, a
 * chat server that never answers, and a wrong code.
 */
package com.vellavel.ok;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.vellavel.ok.activity.ChatActivity;
import com.vellavel.ok.activity.HelpSmsCodeActivity;
import com.vellavel.ok.activity.SmsCodeActivity;
import com.vellavel.ok.entity.UserInfo;
import com.vellavel.ok.service.MessageService;
import com.vellavel.ok.tool.MyInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SMS code screen against the servers of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class SmsCodeActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private MessageService service;
	private String mobile;
	private SmsCodeActivity activity;

	@Before
	public void setUp() throws Exception {
		Local.servers(app);
		service = BoundService.bind();
		mobile = Backend.mobile();
		// A code of 0 in the reply means the backend accepted the request; the later checks read
		// codes back with the same 1.
		assertEquals(0, Backend.post("okws/user/sendValidCode/V1", "mobile", mobile, "smsType", "1", "bType", "1").getInt("code"));
		Intent intent = new Intent(app, SmsCodeActivity.class).putExtra("mobile", mobile)
				.putExtra("nickname", "小明").putExtra("password", "abc123").putExtra("inviteCode", "88888");
		activity = Robolectric.buildActivity(SmsCodeActivity.class, intent).setup().get();
	}

	/**
	 * Types the code and presses confirm; any outcome comes later, and the caller waits for it.
	 */
	private void confirm(String code) {
		((EditText) activity.findViewById(R.id.sms_code)).setText(code);
		activity.findViewById(R.id.confirm).performClick();
	}

	// the progress dialog a request shows goes once its answer is handled
	static void answered() throws Exception {
		final Dialog progress = ShadowDialog.getLatestDialog();
		Local.waitFor(() -> !progress.isShowing(), 10000);
	}

	@Test
	public void countsDownResendsAndSendsVoiceCodes() throws Exception {
		final TextView resend = (TextView) activity.findViewById(R.id.get_sms_code);
		// While the countdown runs, the resend label shows its remaining time.
		Local.waitFor(() -> resend.getText().toString().startsWith("重发验证码( "), 5000);
		final File sms = new File("/tmp/ok-servers/sms/" + mobile + "_1");
		// Deleting the sent-code file first lets exists() afterwards prove that this click
		// produced a new code.
		assertTrue(sms.delete());
		resend.performClick();
		answered();
		assertTrue(sms.exists());

		final View help = activity.findViewById(R.id.help);
		// Each round opens the voice code prompt, confirms it and waits for the request's progress
		// dialog to close.
		for (int i = 1; i <= 4; i++) {
			assertTrue(sms.delete());
			activity.findViewById(R.id.get_voice_sms_code).performClick();
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			dialog.getWindow().findViewById(R.id.ok).performClick();
			answered();
			assertTrue(sms.exists());
		}
		// the fourth voice code brings the help link instead of the voice button
		assertEquals(View.VISIBLE, help.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.get_voice_sms_code).getVisibility());
		// After four voice codes the stored times value reads 3.
		assertEquals(3, activity.getSharedPreferences("sms_code_voice", Context.MODE_PRIVATE).getInt("times", 0));
		help.performClick();
		assertEquals(HelpSmsCodeActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void confirmRegistersStoresTheUserLogsInAndOpensTheChat() throws Exception {
		confirm(Backend.smsCode(mobile, 1));
		// Registration, login and the move to the chat take longer than one request, hence the 20
		// 000 ms wait.
		Local.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 20000);
		assertEquals(ChatActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(service.isAuthenticated());
		UserInfo user = MyInfo.getUserInfo(app);
		assertEquals(mobile, user.getMobile());
		// The stored user id must equal the userNo the backend now reports for this number.
		assertEquals(Backend.post("okws/user/getUserInfo/V1", "mobile", mobile).getJSONObject("data").getString("userNo"),
				user.getId());
	}

	@Test
	public void silentChatServerTimesOut() throws Exception {
		// Port 0 picks a free port; the socket accepts connections but never answers them.
		ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		try {
			// account_port now names the silent socket, before confirm is pressed.
			PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("account_port", silent.getLocalPort()).commit();
			confirm(Backend.smsCode(mobile, 1));
			LoginTimeoutTest.timesOut(activity);
		} finally {
			// Closing in finally frees the port even when the check fails.
			silent.close();
		}
	}

	@Test
	public void wrongCodeIsRefusedAndNothingIsStored() throws Exception {
		// Picks a code sure to differ from the real one: 000000, or 111111 when the real code
		// happens to be 000000.
		confirm("000000".equals(Backend.smsCode(mobile, 1)) ? "111111" : "000000");
		Local.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
		assertEquals("验证码错误或已过期", ShadowToast.getTextOfLatestToast());
		// A refused code must leave no user stored for the number.
		assertNull(MyInfo.getUserInfo(app, mobile));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
