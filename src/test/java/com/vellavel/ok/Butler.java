/*
 * Acts as the other side of chat tests: a Smack connection whose listener queues every incoming
 * Message in a concurrent inbox that test threads drain with poll while the connection thread
 * keeps adding. send builds a chat message with extensions, and storedUser creates a backend user
 * and writes it as the device's logged-in user.
 */
package com.vellavel.ok;

import android.content.Context;

import com.vellavel.ok.db.DButil;
import com.vellavel.ok.db.MyDatabaseUtil;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.util.StringUtils;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/** The butler of the chat tests: a plain Smack client logged in as butler@im.example on prosody (bash stubs/start). */
public class Butler {
	public final XMPPTCPConnection connection;
	private final Queue<Message> inbox = new ConcurrentLinkedQueue<Message>();

	public Butler() throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, "im.example");
		// With security off, the local server must accept plain connections.
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		connection = new XMPPTCPConnection(config);
		connection.addPacketListener(new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				// The cast holds because the filter passes only Message packets.
				inbox.add((Message) packet);
			}
		}, new PacketTypeFilter(Message.class));
		connection.connect();
		// A nanoTime resource keeps each login's session distinct, so several instances can be
		// online together.
		connection.login("butler", "butler123", "test" + System.nanoTime());
	}

	/** The first message received from that bare JID and not yet taken, or null (use within Local.waitFor). */
	public Message poll(String from) {
		for (Message m : inbox) {
			// A true result from remove claims the message; if another thread took it first, the
			// loop goes on, and messages from other senders stay queued.
			if (from.equals(StringUtils.parseBareAddress(m.getFrom())) && inbox.remove(m)) {
				return m;
			}
		}
		return null;
	}

	public void send(String to, String body, PacketExtension... extensions) throws Exception {
		Message m = new Message(to, Message.Type.chat);
		m.setBody(body);
		for (PacketExtension e : extensions) {
			m.addExtension(e);
		}
		connection.sendPacket(m);
	}

	/** A new user on the backend and prosody, stored on the device as the logged-in one; answers {mobile, userNo}. */
	public static String[] storedUser(Context context) throws Exception {
		String[] user = Backend.newUser("abc123");
		MyDatabaseUtil db = DButil.getInstance(context);
		// The password matches the one given to newUser, so the app can log in with the stored
		// record.
		db.insertUserInfo(user[1], user[0], "abc123", "me", "", 0);
		db.close();
		return user;
	}
}
