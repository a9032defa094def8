/*
 * Tests the nickname screen for a fresh backend user stored on the device as old. A blank entry is
 * refused with a toast. A real name is saved, and the screen then finishes with result code 40 and
 * the new name. Both the device's user record and the backend's user info must then read back the
 * new name.
 */
package com.vellavel.ok;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.vellavel.ok.activity.UpdateNickNameActivity;
import com.vellavel.ok.db.DButil;
import com.vellavel.ok.db.MyDatabaseUtil;
import com.vellavel.ok.tool.MyInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The nickname is checked, saved on the server and the device, and handed back. */
@RunWith(RobolectricTestRunner.class)
public class UpdateNickNameActivityTest {

	@Test
	public void nicknameIsSavedAndComesBack() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Local.servers(app);
		String[] user = Backend.newUser("abc123");
		MyDatabaseUtil db = DButil.getInstance(app);
		db.insertUserInfo(user[1], user[0], "abc123", "old", "", 0);
		db.close();
		BoundService.bind();
		final UpdateNickNameActivity screen = Robolectric.buildActivity(UpdateNickNameActivity.class,
				new Intent(app, UpdateNickNameActivity.class).putExtra("nick_name", "old")).setup().get();
		EditText edit = (EditText) screen.findViewById(R.id.nick_name);

		// A single space counts as empty.
		edit.setText(" ");
		screen.findViewById(R.id.save).performClick();
		assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());

		edit.setText("小王");
		screen.findViewById(R.id.save).performClick();
		// Saving waits on the server, so the finish is awaited for up to 10 000 ms.
		Local.waitFor(() -> screen.isFinishing(), 10000);
		assertEquals(40, shadowOf(screen).getResultCode());
		assertEquals("小王", shadowOf(screen).getResultIntent().getStringExtra("nickname"));
		assertEquals("小王", MyInfo.getUserInfo(app).getNickName());
		// user[0] is the mobile number the backend looks the user up by.
		assertEquals("小王", Backend.post("okws/user/getUserInfo/V1", "mobile", user[0])
				.getJSONObject("data").getString("nickName"));
	}
}
