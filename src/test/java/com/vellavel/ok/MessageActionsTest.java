/*
 * Registers a fresh user, stores it locally, inserts two text rows in the chat provider (pids p0
 * and p1) and opens the chat with the bound service logged in. Through the message views, the
 * first message is copied to the clipboard, the failed second is resent, and the first is deleted
 * in select mode. Each step is checked against the provider row found by its pid.
 */
package com.vellavel.ok;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import com.vellavel.ok.activity.ChatActivity;
import com.vellavel.ok.db.ChatProvider;
import com.vellavel.ok.db.DButil;
import com.vellavel.ok.db.MyDatabaseUtil;
import com.vellavel.ok.service.MessageService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Copy a message, resend a failed one, delete selected ones (servers of stubs/ running). */
@RunWith(RobolectricTestRunner.class)
public class MessageActionsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Reads the upload column of the row with this pid; null when no row matches, which is how a
	 * deletion shows.
	 */
	private String upload(String pid) {
		Cursor c = app.getContentResolver().query(ChatProvider.CONTENT_URI, new String[] { "upload" },
				"pid = ?", new String[] { pid }, null);
		String upload = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return upload;
	}

	/**
	 * Asks the adapter for a new view on every call, with no recycled view, so the row always
	 * reflects the current data.
	 */
	private View row(ListView list, int position) {
		return ((BaseAdapter) ChatHistoryTest.messages(list)).getView(position, null, list);
	}

	private void menu(ListView list, int position, int item) {
		// A long press on the message text opens an alert dialog; item is the id of the entry to
		// tap in it.
		row(list, position).findViewById(R.id.textView2).performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(item).performClick();
	}

	@Test
	public void copyResendAndDelete() throws Exception {
		Local.servers(app);
		String[] user = Backend.newUser("abc123");
		MyDatabaseUtil db = DButil.getInstance(app);
		db.insertUserInfo(user[1], user[0], "abc123", "me", "", 0);
		db.close();
		ChatHistoryTest.insertText(app.getContentResolver(), "hello", "1", "p0");
		ChatHistoryTest.insertText(app.getContentResolver(), "lost", "2", "p1");
		final MessageService service = BoundService.bind();
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
		// The test waits for login, so the resend below has a live connection.
		Local.waitFor(() -> service.isAuthenticated(), 20000);
		// the butler becomes known, as a 1001 push makes it
		app.sendBroadcast(new Intent("update.userid").putExtra("userId", "butler@im.example"));
		ListView list = (ListView) chat.findViewById(R.id.msg_listView);

		// The clipboard is checked empty before copying, so the later match cannot come from an
		// earlier test.
		assertEquals("", chat.getClipboard());
		menu(list, 0, R.id.copy);
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("hello", clipboard.getText().toString());

		// Row 1 was inserted with upload "2", the value MessageServiceTest shows on sends that
		// failed, and its resend button must show.
		View failed = row(list, 1).findViewById(R.id.re_send_text);
		assertEquals(View.VISIBLE, failed.getVisibility());
		failed.performClick();
		// Runs delayed work for 300 ms after the click; the row's upload must then read "1".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals("1", upload("p1"));

		// The delete entry enters select mode; row 0 is then checked and the select delete button
		// removes it from the list and from the provider.
		menu(list, 0, R.id.delete);
		((CheckBox) row(list, 0).findViewById(R.id.select_check)).setChecked(true);
		chat.findViewById(R.id.select_delete).performClick();
		Adapter messages = ChatHistoryTest.messages(list);
		assertEquals(1, messages.getCount());
		assertEquals(null, upload("p0"));
	}
}
