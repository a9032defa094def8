/*
 * Tests the chat screen over XMPP against the local chat server, with a Butler Smack client
 * standing in for the other side. setUp stores a user, creates the butler, binds the message
 * service and opens the chat, then waits until the service is authenticated. tearDown disconnects
 * the butler and logs the service out. The tests cover a sent text and its reply, texts queued
 * before the butler is known, the pushes that set or clear the butler and show an order, and a
 * second login of the same account.
 */
package com.vellavel.ok;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.vellavel.ok.activity.ChatActivity;
import com.vellavel.ok.entity.Message;
import com.vellavel.ok.service.MessageService;
import com.vellavel.ok.tool.TimeUtil;
import com.vellavel.ok.xmpp.SendTime;
import com.vellavel.ok.xmpp.SortImageVoice;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Over XMPP: the chat with the butler (a Smack client here), the pushes, and a login elsewhere. */
@RunWith(RobolectricTestRunner.class)
public class XmppChatTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private Butler butler;
	private String[] user;
	private String me;
	private MessageService service;
	private ActivityController<ChatActivity> controller;
	private ChatActivity chat;

	@Before
	public void setUp() throws Exception {
		Local.servers(app);
		user = Butler.storedUser(app);
		// The user's address is user[1] at the chat domain; butler.poll and butler.send are
		// addressed by it.
		me = user[1] + "@chatservice.example";
		butler = new Butler();
		service = BoundService.bind();
		controller = Robolectric.buildActivity(ChatActivity.class).setup();
		chat = controller.get();
		// Every test needs a logged-in service, so setUp waits up to 20 000 ms for it.
		Local.waitFor(() -> service.isAuthenticated(), 20000);
	}

	@After
	public void tearDown() throws Exception {
		butler.connection.disconnect();
		service.logout();
	}

	/**
	 * Keeps the list's messages whose come is 0 and whose type matches, in list order.
	 */
	private List<Message> shownAll(String type) {
		ListView list = (ListView) chat.findViewById(R.id.msg_listView);
		List<Message> shown = new ArrayList<Message>();
		for (int i = 0; i < ChatHistoryTest.messages(list).getCount(); i++) {
			Message m = (Message) ChatHistoryTest.messages(list).getItem(i);
			if (m.getCome() == 0 && type.equals(m.getType())) {
				shown.add(m);
			}
		}
		return shown;
	}

	/**
	 * Returns the first match, or null while none shows, so it can serve as a wait condition.
	 */
	private Message shown(String type) {
		List<Message> shown = shownAll(type);
		return shown.isEmpty() ? null : shown.get(0);
	}

	/**
	 * Returns the first broadcast recorded with the action, or null if there is none.
	 */
	private Intent broadcast(String action) {
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(i.getAction())) {
				return i;
			}
		}
		return null;
	}

	/**
	 * Builds a push extension from alternating name and value arguments; an odd count throws
	 * ArrayIndexOutOfBoundsException on the last name.
	 */
	private static DefaultPacketExtension push(String... fields) {
		DefaultPacketExtension push = new DefaultPacketExtension("push", "com:okapp:push");
		for (int i = 0; i < fields.length; i += 2) {
			push.setValue(fields[i], fields[i + 1]);
		}
		return push;
	}

	@Test
	public void typedTextReachesTheButlerAndTheReplyShows() throws Exception {
		((EditText) chat.findViewById(R.id.input)).setText("hello");
		chat.findViewById(R.id.send).performClick();
		final AtomicReference<org.jivesoftware.smack.packet.Message> got = new AtomicReference<org.jivesoftware.smack.packet.Message>();
		// compareAndSet stores a polled message only while got is still null; poll may give null,
		// and the condition holds once a message is held.
		Local.waitFor(() -> got.compareAndSet(null, butler.poll(me)) && got.get() != null, 20000);
		assertEquals("hello", got.get().getBody());
		assertEquals("0", ((SortImageVoice) got.get().getExtension("messageType")).getId());
		long sent = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(((SendTime) got.get().getExtension("time")).getId()).getTime();
		// The time extension must parse and lie within a minute of now.
		assertTrue(Math.abs(System.currentTimeMillis() - sent) < 60000);

		// back from another screen twice: the reply still shows once
		controller.pause().stop().restart().start().resume().pause().stop().restart().start().resume();
		// The reply is sent after the two restarts, so the count below catches it if it is shown
		// more than once.
		butler.send(me, "hi there", new SortImageVoice("0"), new SendTime(TimeUtil.getTimesIM(System.currentTimeMillis())));
		Local.waitFor(() -> shown("0") != null, 20000);
		// Idling runs any further posted updates before the count, so a late duplicate would be
		// counted too.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shownAll("0").size());
		assertEquals("hi there", shown("0").getMessage());
	}

	@Test
	public void textsWrittenBeforeTheButlerIsKnownGoInTheirOrder() throws Exception {
		String[] texts = { "first", "second", "third" };
		for (String text : texts) {
			((EditText) chat.findViewById(R.id.input)).setText(text);
			chat.findViewById(R.id.send).performClick();
			Thread.sleep(5);
		}
		// the customer-service answer names the butler, and the waiting texts go out
		for (String text : texts) {
			final AtomicReference<org.jivesoftware.smack.packet.Message> got = new AtomicReference<org.jivesoftware.smack.packet.Message>();
			// Each text is polled in turn, so they must arrive in the order they were typed.
			Local.waitFor(() -> got.compareAndSet(null, butler.poll(me)) && got.get() != null, 20000);
			assertEquals(text, got.get().getBody());
		}
	}

	@Test
	public void pushesSetAndClearTheButlerAndShowOrders() throws Exception {
		// Pushes carry no body; only the push extension tells the app what to do.
		butler.send(me, null, push("type", "1001", "context", "b7"));
		Local.waitFor(() -> broadcast("update.userid") != null, 20000);
		assertEquals("b7@chatservice.example", broadcast("update.userid").getStringExtra("userId"));

		butler.send(me, null, push("type", "1002"));
		Local.waitFor(() -> broadcast("clearUserId") != null, 20000);

		// An order push, type 2001, must show as message type 4, with theme and detail joined by a
		// newline and the price and order number kept.
		butler.send(me, null, push("type", "2001", "time", "2015-06-01 10:00:00", "theme", "订单已确认",
				"detail", "洗车一次", "price", "25.5", "orderNo", "A1"));
		Local.waitFor(() -> shown("4") != null, 20000);
		Message order = shown("4");
		assertEquals("订单已确认\n洗车一次", order.getMessage());
		assertEquals("25.5", order.getAccount());
		assertEquals("A1", order.getOrder_no());
	}

	@Test
	public void loginElsewhereShowsTheReLoginDialog() throws Exception {
		// A second client logs in as the same user on port 5222 with security off, using its own
		// resource.
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, "chatservice.example");
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPTCPConnection elsewhere = new XMPPTCPConnection(config);
		elsewhere.connect();
		elsewhere.login(user[1], "abc123", "m.chatservice.example");
		Local.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertNotNull(dialog.getWindow().findViewById(R.id.re_login));
		// The login_out flag is set, the flag that sends the splash screen's next start to login.
		assertTrue(app.getSharedPreferences("out", 0).getBoolean("login_out", false));
		elsewhere.disconnect();
	}
}
