/*
 * Checks ChatActivity's history paging, its handling of many new messages, and ChatProvider row
 * URIs under Robolectric. insertText writes rows straight through the content resolver, and
 * messages unwraps the list's header adapter to reach the message adapter; other tests reuse both
 * helpers. The paging test calls the scroll listener by hand and idles the main looper so posted
 * loads run.
 */
package com.vellavel.ok;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.vellavel.ok.activity.ChatActivity;
import com.vellavel.ok.db.ChatProvider;
import com.vellavel.ok.entity.Message;
import com.vellavel.ok.tool.MyInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The chat history kept in ChatProvider, shown in pages of 20. */
@RunWith(RobolectricTestRunner.class)
public class ChatHistoryTest {

	private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

	/**
	 * Writes a sent text for the current chat partner from MyInfo with the given upload flag and
	 * pid, and answers the new row's URI.
	 */
	static Uri insertText(ContentResolver cr, String text, String upload, String pid) {
		ContentValues v = new ContentValues();
		v.put("from_me", 1);
		v.put("jid", MyInfo.getClientJid());
		v.put("message", text);
		v.put("read", 1);
		v.put("date", System.currentTimeMillis());
		v.put("pid", pid);
		v.put("send_type", "0");
		v.put("upload", upload);
		v.put("duration", "0");
		return cr.insert(ChatProvider.CONTENT_URI, v);
	}

	static Adapter messages(ListView list) {
		// The list has header views, so its adapter is a HeaderViewListAdapter whose positions
		// include the headers; the wrapped adapter indexes messages from 0.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	private static List<String> texts(ListView list) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < messages(list).getCount(); i++) {
			texts.add(((Message) messages(list).getItem(i)).getMessage());
		}
		return texts;
	}

	@Test
	public void historyComesInPagesOf20() {
		// Rows go in oldest first, m1 to m25, before the screen opens.
		for (int i = 1; i <= 25; i++) {
			insertText(cr, "m" + i, "1", "p" + i);
		}
		Local.servers(RuntimeEnvironment.getApplication());
		BoundService.bind();
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
		ListView list = (ListView) chat.findViewById(R.id.msg_listView);
		List<String> page = texts(list);
		assertEquals(20, page.size());
		// Of 25 rows the newest 20 are shown, m6 to m25 in time order.
		assertEquals("m6", page.get(0));
		assertEquals("m25", page.get(19));

		// scrolled up to the top: the older page comes in front
		list.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		// The list is at row 0, and the scroll listener is called directly with an idle state.
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// idleFor runs delayed main-thread work, so the older page is in the adapter before it is
		// read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		List<String> all = texts(list);
		assertEquals(25, all.size());
		assertEquals("m1", all.get(0));
		assertEquals("m25", all.get(24));
	}

	@Test
	public void aNewMessageShowsAtTheBottomOfALongChat() {
		Local.servers(RuntimeEnvironment.getApplication());
		BoundService.bind();
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
		for (int i = 1; i <= 140; i++) {
			Message m = new Message();
			m.setJid(MyInfo.getClientJid());
			m.setType("0");
			m.setMessage("r" + i);
			// Each broadcast delivers one received message for the open chat's jid.
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent("chat.newmessage").putExtra("msg", m));
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ListView list = (ListView) chat.findViewById(R.id.msg_listView);
		// 141 list rows are the 140 messages plus one header, so the newest sits at position 140
		// and must be the last visible.
		assertEquals(141, list.getCount());
		assertEquals(140, list.getLastVisiblePosition());
	}

	@Test
	public void rowUriTouchesOnlyThatRow() {
		// Both rows start with upload 2, so each change to 1 can be counted.
		Uri first = insertText(cr, "a", "2", "pa");
		insertText(cr, "b", "2", "pb");
		ContentValues sent = new ContentValues();
		sent.put("upload", "1");
		// A row URI limits the update to that row, even with no selection given.
		assertEquals(1, cr.update(first, sent, null, null));
		// Through the table URI, the selection alone picks the row.
		assertEquals(1, cr.update(ChatProvider.CONTENT_URI, sent, "pid = ? ", new String[] { "pb" }));
		assertEquals(1, cr.delete(first, null, null));
		// Only row b should remain, carrying upload 1 from the selection update.
		Cursor c = cr.query(ChatProvider.CONTENT_URI, new String[] { "message", "upload" }, null, null, null);
		c.moveToFirst();
		assertEquals(1, c.getCount());
		assertEquals("b", c.getString(0));
		assertEquals("1", c.getString(1));
		c.close();
	}
}
