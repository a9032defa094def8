/*
 * Wraps one Smack XMPP TCP connection for the chat service: the constructor configures it from
 * stored preferences, login connects and authenticates it, and listeners turn incoming chat
 * stanzas into chat-provider rows plus "chat.newmessage" broadcasts. Outgoing messages are first
 * recorded by the static sendMessages, whose returned packet id becomes the row's pid. They are
 * then sent by sendMessage, which writes the outcome to the upload column, while receipts and
 * resends update the read column. A repeating AlarmManager ping, answered through a pong listener,
 * detects a dead link and ends in logout. Roster and privacy-list methods manage contacts and a
 * "Block" group.
 */
package com.vellavel.ok.xmpp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.nostra13.universalimageloader.utils.L;
import com.vellavel.ok.R;
import com.vellavel.ok.application.MyApplication;
import com.vellavel.ok.db.ChatProvider;
import com.vellavel.ok.exception.XXException;
import com.vellavel.ok.service.MessageService;
import com.vellavel.ok.tool.MyInfo;
import com.vellavel.ok.tool.PreferenceUtils;
import com.vellavel.ok.tool.TimeUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.sasl.SASLMechanism;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.bytestreams.socks5.Socks5Proxy;
import org.jivesoftware.smackx.carbons.CarbonManager;
import org.jivesoftware.smackx.carbons.provider.CarbonManagerProvider;
import org.jivesoftware.smackx.delay.packet.DelayInfo;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.delay.provider.DelayInfoProvider;
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager;
import org.jivesoftware.smackx.disco.packet.DiscoverInfo;
import org.jivesoftware.smackx.disco.provider.DiscoverInfoProvider;
import org.jivesoftware.smackx.forward.provider.ForwardedProvider;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.ping.packet.Ping;
import org.jivesoftware.smackx.ping.provider.PingProvider;
import org.jivesoftware.smackx.privacy.PrivacyList;
import org.jivesoftware.smackx.privacy.PrivacyListManager;
import org.jivesoftware.smackx.privacy.packet.PrivacyItem;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jivesoftware.smackx.receipts.ReceiptReceivedListener;

/**
 * This is a wrapper class around all the smack library internals. All
 * interaction with the Smack library should be handled via this class or by
 * classes that extend this class
 * 
 */
public class SmackImpl implements Smack {

	/**
	 * Milliseconds. Serves as Smack's packet reply timeout, as the period of the repeating ping
	 * alarm, and as the base of the pong deadline, which sendServerPing sets to 30000 + 3000 =
	 * 33000 ms after each ping.
	 */
	private static final int PACKET_TIMEOUT = 30000;

	/**
	 * Broadcast actions that tie the alarms to their receivers. The Intents below carry them and
	 * registerPongListener registers IntentFilters on the same strings, so both sides must change
	 * together.
	 */
	private static final String PING_ALARM = "com.vellavel.ok.PING_ALARM";
	private static final String PONG_TIMEOUT_ALARM = "com.vellavel.ok.PONG_TIMEOUT_ALARM";

	static {
		// Runs once when the class is loaded, so every parser below is registered before the
		// constructor creates a connection and before any stanza is parsed.
		registerSmackProviders();
	}

	/**
	 * Maps each element name and namespace pair to a parser. The custom extensions all use the
	 * element name "param" and differ only by namespace. registerMessageListener looks them up
	 * with getExtension by that namespace, so a namespace changed here must also change there.
	 */
	static void registerSmackProviders() {
		ProviderManager.addIQProvider("query", "http://jabber.org/protocol/disco#info", new DiscoverInfoProvider());
		ProviderManager.addExtensionProvider("delay", "urn:xmpp:delay", new DelayInfoProvider());
		// Both delay namespaces are parsed by the same provider, matching sendOfflineMessages,
		// which attaches both delay forms to resent messages.
		ProviderManager.addExtensionProvider("x", "jabber:x:delay", new DelayInfoProvider());
		ProviderManager.addExtensionProvider("forwarded", "urn:xmpp:forward:0", new ForwardedProvider());
		// Carbon copies of messages sent or received by other sessions of the account arrive as
		// sent or received elements in the carbons namespace. setStatusFromConfig turns carbons on
		// when the preference allows.
		ProviderManager.addExtensionProvider("sent", "urn:xmpp:carbons:2", new CarbonManagerProvider());
		ProviderManager.addExtensionProvider("received", "urn:xmpp:carbons:2", new CarbonManagerProvider());
		ProviderManager.addExtensionProvider("param", "messageType", new SortImageVoice.Provider());
		ProviderManager.addExtensionProvider("param", "orderNo", new OrderNoExtension.Provider());

		ProviderManager.addExtensionProvider("param", "price", new PriceExtension.Provider());

		ProviderManager.addExtensionProvider("param", "duration", new Duration.Provider());
		ProviderManager.addExtensionProvider("param", "place", new LocationTitle.Provider());
		ProviderManager.addExtensionProvider("param", "coord", new LocationLat.Provider());
		ProviderManager.addExtensionProvider("param", "time", new SendTime.Provider());
		ProviderManager.addExtensionProvider("push", "com:okapp:push", new SystemMessageProvider());
		// 个人信息变更
		ProviderManager.addExtensionProvider("notify", "com:yc8:notify", new UpdateProfile.Provider());
		// 业务类型
		ProviderManager.addExtensionProvider("param", "businessType", new BusinessType.Provider());

		// Parsers for delivery receipts and receipt requests. DeliveryReceiptManager, set up in
		// initServiceDiscovery, depends on them to see the receipts that mark messages delivered.
		ProviderManager.addExtensionProvider("received", "urn:xmpp:receipts", new DeliveryReceipt.Provider());
		ProviderManager.addExtensionProvider("request", "urn:xmpp:receipts", new DeliveryReceiptRequest.Provider());
		// Lets incoming ping IQs parse. The pong listener matches replies only by packet id.
		ProviderManager.addIQProvider("ping", "urn:xmpp:ping", new PingProvider());

	}

	/**
	 * Published as the default service discovery identity in the constructor.
	 */
	public static final String XMPP_IDENTITY_NAME = "m.chatservice.example";
	public static final String XMPP_IDENTITY_TYPE = "android";
	/**
	 * Selects this client's own messages whose read column is still 0. The read column holds
	 * delivery state: 0 means not yet sent or failed, 1 means handed to the connection, and 2
	 * means a receipt was received. These values are written by saveAsOfflineMessage,
	 * sendMessages, sendOfflineMessages and the receipt listener.
	 */
	private static final String SEND_OFFLINE_SELECTION = "from_me = 1 AND read = 0";
	private static final String[] SEND_OFFLINE_PROJECTION = new String[] {
			"_id", "jid", "message",
			"date", "pid"
	};
	private static final String[] MESSAGE_QUERY = new String[] {
			"type",
			"msgId",
			"nickName",
			"isRead"
	};

	/**
	 * Set by the constructor and cleared by a successful logout. registerAllListener treats null
	 * as a sign that logout already happened and disconnects again.
	 */
	public MessageService mService;
	private XMPPTCPConnection mXMPPConnection;
	private ConnectionConfiguration mXMPPConfig;
	private PacketListener mPacketListener;
	private PacketListener mSendFailureListener;
	// 接收 ping PONG mPingID
	private String mPingID;
	private PacketListener mPongListener;
	private long mPingTimestamp;
	private PendingIntent mPingAlarmPendIntent;
	private PendingIntent mPongTimeoutAlarmPendIntent;
	/**
	 * Kept as fields so the PendingIntents built from them match the IntentFilters. The two differ
	 * in action, so the shared request code 0 still yields two distinct PendingIntents.
	 */
	private Intent mPingAlarmIntent = new Intent(PING_ALARM);
	private Intent mPongTimeoutAlarmIntent = new Intent(PONG_TIMEOUT_ALARM);
	private PongTimeoutAlarmReceiver mPongTimeoutAlarmReceiver = new PongTimeoutAlarmReceiver();
	private BroadcastReceiver mPingAlarmReceiver = new PingAlarmReceiver();
	private Roster mRoster;
	private RosterListener mRosterListener;
	/**
	 * Static so the static database helpers can reach it. It is null until a SmackImpl has been
	 * constructed, so sendMessages, addChatMessageToDB and saveAsOfflineMessage's callers need an
	 * instance to exist first.
	 */
	public static ContentResolver mContentResolver;

	String conntionId = "";
	/**
	 * Added in login just before connect and removed whenever this class disconnects the
	 * connection. Only the closed-on-error and connected callbacks do any work.
	 */
	ConnectionListener connectionListener = new ConnectionListener() {

		@Override
		public void reconnectionSuccessful() {
		}

		@Override
		public void reconnectionFailed(Exception e) {
		}

		@Override
		public void reconnectingIn(int seconds) {
		}

		@Override
		public void connectionClosedOnError(Exception e) {
			// A stream error with code "conflict" means the server closed this stream because
			// another stream for the same account took over, so the service is told to update its
			// UI. Any exception, such as mService being null after logout, is swallowed.
			try {
				// 账号在别处登录
				if (e instanceof XMPPException.StreamErrorException) {
					XMPPException.StreamErrorException ex = (XMPPException.StreamErrorException) e;
					if ("conflict".equals(ex.getStreamError().getCode())) {
						System.out.println("连接登陆错误id>>>>>>>>>>>>>>>>>>>>>>>>" + mXMPPConnection.getConnectionID());
						mService.setUI();
					}

				}
			} catch (Exception e2) {
			}
		}

		@Override
		public void connectionClosed() {
		}

		@Override
		public void connected(XMPPConnection connection) {
			try {
				// Smack 4 passes no token or key with the SASL success, so nothing is stored from it
				connection.addPacketListener(new PacketListener() {

					@Override
					public void processPacket(Packet packet) throws SmackException.NotConnectedException {
						if (packet instanceof SASLMechanism.Success) {
							SASLMechanism.Success msg = (SASLMechanism.Success) packet;
							try {
								SharedPreferences sharedPreferences = mService.getSharedPreferences("login_token", Context.MODE_PRIVATE);
							} catch (Exception e2) {
							}

						}

					}
				}, null);
			} catch (Exception e) {
			}

		}

		@Override
		public void authenticated(XMPPConnection connection) {
		}

	};

	/**
	 * Reads host, port and service domain from preferences. Reconnection is switched off, so after
	 * a drop the connection stays down until login runs again. Initial presence is off because
	 * setStatusFromConfig sends it explicitly after login. Security mode "enabled" uses TLS when
	 * the server offers it, and the "require_tls" preference raises it to required.
	 */
	public SmackImpl(MessageService service) {
		// 账户信息
		String customServer = PreferenceUtils.getPrefString(service, "123.56.135.203", "203.0.113.10");
		int port = PreferenceUtils.getPrefInt(service, "account_port", 5222);
		String server = PreferenceUtils.getPrefString(service, "server", "@chatservice.example");
		// 调试
		boolean smackdebug = PreferenceUtils.getPrefBoolean(service, "smackdebug", false);
		// 加解密
		boolean requireSsl = PreferenceUtils.getPrefBoolean(service, "require_tls", false);

		// An explicit host or a port other than 5222 selects the three-argument form with host,
		// port and service name. Otherwise only the service name is given and Smack resolves the
		// host itself. The host default passed above is non-empty, so the first branch is taken
		// unless a blank host is stored.
		if (customServer.length() > 0 || port != 5222) {
			mXMPPConfig = new ConnectionConfiguration(customServer, port, server);
		} else {
			mXMPPConfig = new ConnectionConfiguration(server);
		}
		// 关闭自动重连
		mXMPPConfig.setReconnectionAllowed(false);

		mXMPPConfig.setSendPresence(false);
		mXMPPConfig.setCompressionEnabled(false);
		mXMPPConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
		mXMPPConfig.setDebuggerEnabled(smackdebug);

		if (requireSsl) {
			mXMPPConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
		}

		// 创建一个连接
		mXMPPConnection = new XMPPTCPConnection(mXMPPConfig);

		mService = service;

		mContentResolver = service.getContentResolver();
		// The discovery identity and the local SOCKS5 proxy on port 7778 are static Smack
		// settings, so they apply to every connection in the process, not only this one.
		DiscoverInfo.Identity identity = new DiscoverInfo.Identity("", XMPP_IDENTITY_NAME, XMPP_IDENTITY_TYPE);
		ServiceDiscoveryManager.setDefaultIdentity(identity);
		Socks5Proxy.setLocalSocks5ProxyEnabled(true);
		Socks5Proxy.setLocalSocks5ProxyPort(7778);
	}

	/**
	 * The order of steps matters. An old connected stream is dropped first, and the connection
	 * listener is added before connect. The message listener is registered right after connect, so
	 * stanzas arriving just after authentication are not missed. The discovery, ping and receipt
	 * managers are set up before login, and presence goes out only after login. An XMPPException
	 * becomes an XXException. Any other exception is only printed, and the method goes on to
	 * return isAuthenticated(), which is then false.
	 */
	@Override
	public boolean login(final String account, final String password) throws XXException {

		try {
			if (mXMPPConnection.isConnected()) {
				try {
					// shutDown the old connection now
					mXMPPConnection.disconnect();
					mXMPPConnection.removeConnectionListener(connectionListener);
				}
				catch (Exception e) {
				}
			}

			// 配置
			SmackConfiguration.setDefaultPacketReplyTimeout(PACKET_TIMEOUT);
			// Registers PLAIN at preference index 0, so it is tried before other SASL mechanisms.
			SASLAuthentication.supportSASLMechanism("PLAIN", 0);

			mXMPPConnection.addConnectionListener(connectionListener);
			mXMPPConnection.connect();
			registerMessageListener();

			if (!mXMPPConnection.isConnected()) {
				throw new XXException("SMACK connect failed without exception!");
			}
			initServiceDiscovery();
			if (!mXMPPConnection.isAuthenticated()) {
				String resource = PreferenceUtils.getPrefString(mService, "account_resource", "m.chatservice.example");
				mXMPPConnection.login(account, password, resource);
			}
			setStatusFromConfig();
			// Records in the "out" preferences that the user is not logged out. This is reached
			// only when connect and login did not throw.
			SharedPreferences out = mService.getSharedPreferences("out", Context.MODE_PRIVATE);
			out.edit().putBoolean("login_out", false).commit();

		}
		catch (XMPPException e) {

			throw new XXException(e.getMessage());
		}
		catch (Exception e) {
			System.out.println(e);
		}

		// Runs even after a swallowed failure, because registerAllListener checks isAuthenticated
		// itself and does nothing otherwise.
		registerAllListener();
		return mXMPPConnection.isAuthenticated();
	}

	/**
	 * Acts only on an authenticated connection: it installs the send listener and the ping cycle,
	 * then resends queued messages. If logout has cleared mService in the meantime, the connection
	 * is disconnected again so that no session outlives logout.
	 */
	private void registerAllListener() {
		if (isAuthenticated()) {
			registerMessageSendFailureListener();
			registerPongListener();
			sendOfflineMessages();

			if (mService == null) {
				try {
					mXMPPConnection.disconnect();
				} catch (SmackException.NotConnectedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Sending listeners run for outgoing stanzas matching the filter; this one sets the read
	 * column of the own row with the stanza's packet id to 0. The previous listener is removed
	 * first because login can run several times on the same connection object, and each run would
	 * otherwise add one more.
	 */
	private void registerMessageSendFailureListener() {
		if (mSendFailureListener != null)
			mXMPPConnection.removePacketSendingListener(mSendFailureListener);

		PacketTypeFilter filter = new PacketTypeFilter(Message.class);

		mSendFailureListener = new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				try {
					if (packet instanceof Message) {
						Message msg = (Message) packet;
						String chatMessage = msg.getBody();

						Log.d("SmackableImp", "message " + chatMessage + " could not be sent (ID:"
								+ (msg.getPacketID() == null ? "null" : msg.getPacketID()) + ")");

						changeMessageDeliveryStatus(msg.getPacketID(), 0);
					}
				} catch (Exception e) {
					L.e("failed to process packet:");
					e.printStackTrace();
				}
			}
		};

		mXMPPConnection.addPacketSendingListener(mSendFailureListener, filter);
	}

	/**
	 * Replaces any earlier listener so that repeated logins do not store each incoming message
	 * twice. Stanzas carrying the push extension are system notices: type 1001 broadcasts
	 * "update.userid" with the context plus a fixed domain suffix, 1002 broadcasts "clearUserId",
	 * and 2001 stores theme and detail as a type "4" message. Other stanzas with a body are stored
	 * according to their messageType extension and reported to mService.newMessage. Types outside
	 * 0 to 3 are ignored.
	 */
	private void registerMessageListener() {
		// remove old packet listener before adding a new one
		if (mPacketListener != null) {
			mXMPPConnection.removePacketListener(mPacketListener);
		}

		PacketTypeFilter filter = new PacketTypeFilter(Message.class);

		mPacketListener = new PacketListener() {

			@Override
			public void processPacket(Packet packet) {
				try {
					if (packet instanceof Message) {
						Message msg = (Message) packet;

						// Drops the resource and lowercases, so "User@Host/phone" becomes
						// "user@host".
						String fromJID = getJabberID(msg.getFrom());

						SystemMessage systemMessage = (SystemMessage) msg.getExtension("com:okapp:push");

						if (systemMessage != null) {
							// 系统推送消息
							if ((systemMessage.getType() != null) && ("1001".equals(systemMessage.getType()))) {
								Intent intent = new Intent();
								intent.putExtra("userId", systemMessage.getContext() + "@chatservice.example");
								intent.setAction("update.userid");
								mService.sendBroadcast(intent);
							}
							if ((systemMessage.getType() != null) && ("1002".equals(systemMessage.getType()))) {
								Intent intent = new Intent();
								intent.setAction("clearUserId");
								mService.sendBroadcast(intent);
							} else if ((systemMessage.getType() != null) && ("2001".equals(systemMessage.getType()))) {
								// The push time is parsed as "yyyy-MM-dd HH:mm:ss" in the device's
								// default time zone. A missing or malformed time throws, and the
								// catch below drops the whole notice.
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								long millis = sdf.parse(systemMessage.getTime()).getTime();
								addChatMessageToDB(0, MyInfo.getClientJid(), systemMessage.getTheme()
										+ "\n" + systemMessage.getDetail(), 0, millis,
										msg.getPacketID(), "4", "0", "", "", 0.0, 0.0, systemMessage.getPrice(), systemMessage.getOrderNo());
								mService.newMessage(fromJID, systemMessage.getTheme(), "4");
							}
						} else if (msg.getBody() != null) {
							// A body without a messageType extension is treated as plain text,
							// type "0".
							SortImageVoice sortImageVoice = (SortImageVoice) msg.getExtension("messageType");
							if (sortImageVoice == null) {
								sortImageVoice = new SortImageVoice("0");
							}

							SendTime sendTime = (SendTime) msg.getExtension("time");

							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

							// Uses the sender's time when present, else the local receive time. A
							// malformed time string throws ParseException, and the message is not
							// stored.
							long millis = sendTime == null ? System.currentTimeMillis() : sdf.parse(sendTime.getId()).getTime();

							String chatMessage = msg.getBody();
							int businessTypeValue = 0;
							// A missing or non-numeric businessType leaves the value at 0, so the
							// message is stored as an ordinary conversation.
							try {
								BusinessType businessType = (BusinessType) msg.getExtension("businessType");
								if (businessType!=null) {
									businessTypeValue = Integer.valueOf(businessType.getBusinessType());
								}
							} catch (Exception e) {
							}
							// 文字
							if ("0".equals(sortImageVoice.getId())) {
								// A non-zero business type is kept only through the
								// fifteen-argument overload; the fourteen-argument one writes 0.
								if (businessTypeValue!=0) {
									addChatMessageToDB(0, MyInfo.getClientJid(), chatMessage, 0, millis, msg.getPacketID(), sortImageVoice.getId(), "0", "", "", 0.0, 0.0, businessTypeValue, "", "");
								}else {
									addChatMessageToDB(0, MyInfo.getClientJid(), chatMessage, 0, millis, msg.getPacketID(), sortImageVoice.getId(), "0", "", "", 0.0, 0.0, "", "");
								}
								mService.newMessage(fromJID, chatMessage, sortImageVoice.getId());
							}
							// 图片
							else if ("1".equals(sortImageVoice.getId())) {
								addChatMessageToDB(0, MyInfo.getClientJid(), chatMessage, 0, millis, msg.getPacketID(), sortImageVoice.getId(), "0", "", "", 0.0, 0.0, "", "");
								mService.newMessage(fromJID, chatMessage, sortImageVoice.getId());
							}
							// 语音
							else if ("2".equals(sortImageVoice.getId())) {
								// Voice keeps its business type only when it equals 1, the sole
								// value sendMessage ever sends. A voice stanza without a duration
								// extension throws at duration.getId() and is dropped by the
								// catch.
								Duration duration = (Duration) msg.getExtension("duration");
								if (businessTypeValue==1) {
									addChatMessageToDB(0, MyInfo.getClientJid(), chatMessage, 0, millis, msg.getPacketID(), sortImageVoice.getId(), "", duration.getId(), "", 0.0, 0.0, businessTypeValue, "", "");
								}else {
									addChatMessageToDB(0, MyInfo.getClientJid(), chatMessage, 0, millis, msg.getPacketID(), sortImageVoice.getId(), "", duration.getId(), "", 0.0, 0.0, "", "");
								}
								mService.newMessage(fromJID, chatMessage, sortImageVoice.getId());
							}
							// 地理定位
							else if ("3".equals(sortImageVoice.getId())) {
								LocationTitle title = (LocationTitle) msg.getExtension("place");// 地址
								LocationLat location = (LocationLat) msg.getExtension("coord");// 经纬度
								// The coord extension holds "lat,lon" as built by sendMessage, so
								// "12.5,45.25" gives latitude 12.5 and longitude 45.25. Without a
								// comma, both are stored as 0.0 and the place title is left empty.
								// A missing coord extension throws, and the message is dropped.
								String lat_lon = location.getLat_lon();
								if (lat_lon != null && lat_lon.contains(",")) {
									String[] lat_lons = lat_lon.split(",");
									addChatMessageToDB(0, MyInfo.getClientJid(), chatMessage, 0, millis, msg.getPacketID(), sortImageVoice.getId(), "0", "", title.getId(), Double.valueOf(lat_lons[0]), Double.valueOf(lat_lons[1]), "", "");
								} else {
									addChatMessageToDB(0, MyInfo.getClientJid(), chatMessage, 0, millis, msg.getPacketID(), sortImageVoice.getId(), "0", "", "", 0.0, 0.0, "", "");
								}
								mService.newMessage(fromJID, chatMessage, sortImageVoice.getId());
							}
						}
					}
				} catch (Exception e) {
					// A failure while handling one stanza is printed and that stanza is lost; the
					// listener stays registered.
					e.printStackTrace();
				}
			}
		};

		mXMPPConnection.addPacketListener(mPacketListener, filter);
	}

	/**
	 * Same as the overload below with business type 0, which means an ordinary conversation.
	 */
	public static void addChatMessageToDB(int direction, String JID, String message, int delivery_status, long ts, String packetID, String type, String upload, String duration, String title, double lat, double lon,
			String account, String order_no) {
		addChatMessageToDB(direction, JID, message, delivery_status, ts, packetID, type, upload, duration, title, lat, lon, 0, account, order_no);
	}

	/**
	 * Inserts one chat row and broadcasts it. direction goes to from_me, which is 1 for this
	 * client's own messages and 0 for received ones, and delivery_status goes to the read column.
	 * The new row id is taken from the last path segment of the URI the provider returns, so
	 * ".../chats/42" gives 42. The entity in the "chat.newmessage" broadcast carries that id, the
	 * display time from TimeUtil.getChatTime, and every stored field.
	 */
	public static void addChatMessageToDB(int direction, String JID, String message, int delivery_status, long ts, String packetID, String type, String upload, String duration, String title, double lat, double lon,
			int businessType, String account, String order_no) {
		ContentValues values = new ContentValues();
		values.put("from_me", direction);
		values.put("jid", JID);
		values.put("message", message);
		values.put("read", delivery_status);
		values.put("date", ts);
		values.put("pid", packetID);
		values.put("send_type", type);
		values.put("upload", upload);
		values.put("duration", duration);
		values.put("location_title", title);
		values.put("location_lat", lat);
		values.put("location_lon", lon);
		values.put("business_type", businessType);
		values.put("business_accounts", account);
		values.put("order_no", order_no);
		Uri url = mContentResolver.insert(ChatProvider.CONTENT_URI, values);
		String path = url.getPath();
		// 截取到id
		String msg_id = path.substring(path.lastIndexOf("/") + 1);
		int id = Integer.parseInt(msg_id);

		Intent intent = new Intent("chat.newmessage");
		com.vellavel.ok.entity.Message msg = new com.vellavel.ok.entity.Message();
		msg.setDuration(duration);
		msg.setCome(direction);
		msg.setPid(packetID);
		msg.setJid(JID);
		msg.setMessage(message);
		msg.setDelivery_status(delivery_status);
		msg.setTime(TimeUtil.getChatTime(ts));
		msg.setType(type);
		msg.setUpload(upload);
		msg.setLocation_title(title);
		msg.setLat(lat);
		msg.setLon(lon);
		msg.set_id(id);
		msg.setBusinessType(businessType);
		msg.setAccount(account);
		msg.setOrder_no(order_no);
		intent.putExtra("msg", msg);
		intent.putExtra("direction", direction);
		MyApplication.getInstance().sendBroadcast(intent);

	}

	/**
	 * Same insert and broadcast as addChatMessageToDB, but the caller supplies the resolver, so it
	 * does not rely on the static field. business_type is always written as 0 and is not set on
	 * the broadcast entity.
	 */
	public static void addChatMessageOffToDB(ContentResolver mContentResolver, int direction, String JID, String message, int delivery_status, long ts, String packetID, String type, String upload, String duration, String title,
			double lat, double lon, String account, String order_no) {
		ContentValues values = new ContentValues();
		values.put("from_me", direction);
		values.put("jid", JID);
		values.put("message", message);
		values.put("read", delivery_status);
		values.put("date", ts);
		values.put("pid", packetID);
		values.put("send_type", type);
		values.put("upload", upload);
		values.put("duration", duration);
		values.put("location_title", title);
		values.put("location_lat", lat);
		values.put("location_lon", lon);
		values.put("business_type", 0);// 0：代表普通会话
		values.put("business_accounts", account);
		values.put("order_no", order_no);
		Uri url = mContentResolver.insert(ChatProvider.CONTENT_URI, values);
		String path = url.getPath();
		// 截取到id
		String msg_id = path.substring(path.lastIndexOf("/") + 1);
		int id = Integer.parseInt(msg_id);

		Intent intent = new Intent("chat.newmessage");

		com.vellavel.ok.entity.Message msg = new com.vellavel.ok.entity.Message();
		msg.setDuration(duration);
		msg.setCome(direction);
		msg.setPid(packetID);
		msg.setJid(JID);
		msg.setMessage(message);
		msg.setDelivery_status(delivery_status);
		msg.setTime(TimeUtil.getChatTime(ts));
		msg.setType(type);
		msg.setUpload(upload);
		msg.setLocation_title(title);
		msg.setLat(lat);
		msg.setLon(lon);
		msg.set_id(id);
		msg.setAccount(account);
		msg.setOrder_no(order_no);
		intent.putExtra("msg", msg);
		intent.putExtra("direction", direction);

		MyApplication.getInstance().sendBroadcast(intent);
	}

	// 修改消息的上传状态
	public int changeUploadStatus(String packetID, String new_status) {
		// Sets the upload column of every row whose pid matches and returns the number of rows
		// changed. sendMessage writes "1" before sending and "2" when the stanza is not sent, and
		// its return value comes from here.
		ContentValues cv = new ContentValues();
		cv.put("upload", new_status);
		return mContentResolver.update(ChatProvider.CONTENT_URI, cv, "pid = ? ", new String[] { packetID });
	}

	// 修改消息的上传状态
	public static int changeUploadOffStatus(ContentResolver mContentResolver, String packetID, String new_status) {
		// Static twin of changeUploadStatus that uses a caller-supplied resolver.
		ContentValues cv = new ContentValues();
		cv.put("upload", new_status);
		return mContentResolver.update(ChatProvider.CONTENT_URI, cv, "pid = ? ", new String[] { packetID });
	}

	/**
	 * Limited to this client's own rows. The values written through here are 0 for a failed or not
	 * yet sent message and 2 when a delivery receipt arrives; sendOfflineMessages writes 1
	 * directly.
	 */
	public void changeMessageDeliveryStatus(String packetID, int new_status) {
		ContentValues cv = new ContentValues();
		cv.put("read", new_status);
		mContentResolver.update(ChatProvider.CONTENT_URI, cv, "pid = ? AND from_me = 1", new String[] { packetID });
	}

	/**
	 * Cancel the pending inactivity timer by setting the mPingID to null
	 */
	private void registerPongListener() {
		// reset ping expectation on new connection
		mPingID = null;

		// A listener left from an earlier login is removed first, so only one pong listener
		// watches IQ stanzas. Any IQ whose packet id equals mPingID counts as the reply: the id is
		// cleared and the pending timeout alarm is cancelled.
		if (mPongListener != null)
			mXMPPConnection.removePacketListener(mPongListener);

		mPongListener = new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				if (packet == null)
					return;

				if (packet.getPacketID().equals(mPingID)) {
					mPingID = null;
					((AlarmManager) mService.getSystemService(Context.ALARM_SERVICE)).cancel(mPongTimeoutAlarmPendIntent);
				}
			}
		};

		mXMPPConnection.addPacketListener(mPongListener, new PacketTypeFilter(IQ.class));

		// Built on the application context. The same objects are later cancelled by the pong
		// listener and by logout, so they must exist before any ping is sent.
		mPingAlarmPendIntent = PendingIntent.getBroadcast(mService.getApplicationContext(), 0, mPingAlarmIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		mPongTimeoutAlarmPendIntent = PendingIntent.getBroadcast(mService.getApplicationContext(), 0, mPongTimeoutAlarmIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// Receivers are registered on every authenticated login and unregistered only in logout.
		// The repeating alarm fires every 30000 ms, starting 30000 ms from now, wakes the device
		// and drives PingAlarmReceiver. Because it is inexact, the system may shift it.
		mService.registerReceiver(mPingAlarmReceiver, new IntentFilter(PING_ALARM));
		mService.registerReceiver(mPongTimeoutAlarmReceiver, new IntentFilter(PONG_TIMEOUT_ALARM));

		// register the alarm every 30 s to ping the server for a pong
		((AlarmManager) mService.getSystemService(Context.ALARM_SERVICE)).setInexactRepeating(AlarmManager.RTC_WAKEUP,
				System.currentTimeMillis() + PACKET_TIMEOUT, PACKET_TIMEOUT, mPingAlarmPendIntent);
	}

	/**
	 * Resends queued own messages whose read column is 0. Each gets a delay stamp from its stored
	 * date in both delay forms, plus a receipt request. A stored pid is reused as the stanza id so
	 * that later receipts match the row, and a row without one gets the new stanza id written
	 * back. The row is marked read 1 before sending. A NotConnectedException resets it to 0, so
	 * the next login retries it.
	 */
	public void sendOfflineMessages() {
		Cursor cursor = mContentResolver.query(ChatProvider.CONTENT_URI, SEND_OFFLINE_PROJECTION,
				SEND_OFFLINE_SELECTION, null, null);
		final int _ID_COL = cursor.getColumnIndexOrThrow("_id");
		final int JID_COL = cursor.getColumnIndexOrThrow("jid");
		final int MSG_COL = cursor.getColumnIndexOrThrow("message");
		final int TS_COL = cursor.getColumnIndexOrThrow("date");
		final int PACKETID_COL = cursor.getColumnIndexOrThrow("pid");
		// Shared across iterations, so the pid key must be removed for rows that already have one.
		// Otherwise the id generated for an earlier row would overwrite theirs.
		ContentValues mark_sent = new ContentValues();
		mark_sent.put("read", 1);
		while (cursor.moveToNext()) {
			int _id = cursor.getInt(_ID_COL);
			String toJID = cursor.getString(JID_COL);
			String message = cursor.getString(MSG_COL);
			String packetID = cursor.getString(PACKETID_COL);
			long ts = cursor.getLong(TS_COL);
			Message newMessage = new Message(toJID, Message.Type.chat);
			newMessage.setBody(message);
			DelayInformation delay = new DelayInformation(new Date(ts));
			newMessage.addExtension(delay);
			newMessage.addExtension(new DelayInfo(delay));
			newMessage.addExtension(new DeliveryReceiptRequest());
			if ((packetID == null) || (packetID.length() < 1)) {
				packetID = newMessage.getPacketID();
				mark_sent.put("pid", packetID);
			} else {
				newMessage.setPacketID(packetID);
				mark_sent.remove("pid");
			}
			// Addresses the single row by appending its _id to the chats content URI.
			Uri rowuri = Uri.parse("content://com.vellavel.ok.provider.Chat/chats/" + _id);
			mContentResolver.update(rowuri, mark_sent, null, null);
			try {
				mXMPPConnection.sendPacket(newMessage);
			} catch (SmackException.NotConnectedException e) {
				e.printStackTrace();
				changeMessageDeliveryStatus(packetID, 0);
			}
		}
		cursor.close();
	}

	/**
	 * Queues an outgoing message for sendOfflineMessages. The input must have the form
	 * type~@~body~@~rest: splitting with limit 3 turns "0~@~hello~@~x" into send_type "0" and
	 * message "hello", and the third part is not stored. Input with fewer than three parts stores
	 * nothing. No pid is written, so sendOfflineMessages assigns one when it sends the row.
	 */
	public static void saveAsOfflineMessage(ContentResolver cr, String toJID, String message) {
		String[] textMessage = message.split("~@~", 3);
		if (textMessage.length == 3) {
			ContentValues values = new ContentValues();
			values.put("from_me", 1);
			values.put("jid", toJID);
			values.put("message", textMessage[1]);
			values.put("read", 0);
			values.put("date", System.currentTimeMillis());
			values.put("send_type", textMessage[0]);
			cr.insert(ChatProvider.CONTENT_URI, values);
		}
	}

	private String getJabberID(String from) {
		String[] res = from.split("/");
		return res[0].toLowerCase();
	}

	private String getGroup(Collection<RosterGroup> groups) {
		for (RosterGroup group : groups) {
			return group.getName();
		}
		return "";
	}

	private String getName(RosterEntry rosterEntry) {
		String name = rosterEntry.getName();
		if ((name != null) && (name.length() > 0)) {
			return name;
		}
		name = StringUtils.parseName(rosterEntry.getUser());
		if (name.length() > 0) {
			return name;
		}
		return rosterEntry.getUser();
	}

	/**
	 * 加入黑名单
	 */
	@Override
	public boolean addToPrivacyList(String jid, String name) {
		// Blocks by roster group. When the account has no privacy lists yet, a list named "Block"
		// is created with one deny item for the group "Block", covering IQ, presence in both
		// directions and messages, and is made the default. The contact is then placed in the
		// "Block" group through createEntry, so the deny item applies to it. If any step throws,
		// the catch repeats the list creation and roster step unconditionally. The result is true
		// only when one of the two attempts completes.
		boolean addToPrivacyList = false;
		PrivacyListManager privacyManager = null;
		try {
			privacyManager = PrivacyListManager.getInstanceFor(mXMPPConnection);

			if (privacyManager == null) {

				addToPrivacyList = false;

			} else {
				PrivacyList[] plists = privacyManager.getPrivacyLists();
				if (plists.length == 0) {
					List<PrivacyItem> items = new ArrayList<PrivacyItem>();
					Log.i("", "addToPrivacyList plists.length==0");

					PrivacyItem privacyItem = new PrivacyItem(PrivacyItem.Type.group, "Block", false, 1);
					privacyItem.setFilterIQ(true);
					privacyItem.setFilterPresenceIn(true);
					privacyItem.setFilterPresenceOut(true);
					privacyItem.setFilterMessage(true);
					items.add(privacyItem);
					privacyManager.createPrivacyList("Block", items);
					privacyManager.setDefaultListName("Block");
				}

				RosterPacket.Item item = new RosterPacket.Item(jid, name);
				item.addGroupName("Block");
				Roster roster = mXMPPConnection.getRoster();

				// 加入黑名单分组
				roster.createEntry(jid, name, new String[] { "Block" });

				addToPrivacyList = true;
			}
		} catch (Exception ex) {
			try {
				List<PrivacyItem> items = new ArrayList<PrivacyItem>();
				Log.i("", "addToPrivacyList plists.length==0");

				PrivacyItem privacyItem = new PrivacyItem(PrivacyItem.Type.group, "Block", false, 1);
				privacyItem.setFilterIQ(true);
				privacyItem.setFilterPresenceIn(true);
				privacyItem.setFilterPresenceOut(true);
				privacyItem.setFilterMessage(true);
				items.add(privacyItem);
				privacyManager.createPrivacyList("Block", items);
				privacyManager.setDefaultListName("Block");

				RosterPacket.Item item = new RosterPacket.Item(jid, name);
				item.addGroupName("Block");
				Roster roster = mXMPPConnection.getRoster();

				// 加入黑名单分组
				roster.createEntry(jid, name, new String[] { "Block" });
				addToPrivacyList = true;
			} catch (Exception e) {
				addToPrivacyList = false;
			}

		}
		return addToPrivacyList;
	}

	/*
	 * 删除黑名单，移回好友分组
	 */
	@Override
	public boolean deleteBlock(String jid, String name) {
		// Sends a roster update naming only the "Friends" group, which replaces the contact's
		// groups and so takes it out of "Block". Returns false when createEntry throws.
		boolean isDelete = false;
		RosterPacket.Item item = new RosterPacket.Item(jid, name);
		item.addGroupName("Block");
		Roster roster = mXMPPConnection.getRoster();
		try {
			roster.createEntry(jid, name, new String[] { "Friends" });
			isDelete = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isDelete;
	}

	@Override
	public boolean addToPrivacyList(String jid) {
		return false;
	}

	/**
	 * 删除黑名单
	 */
	@Override
	public boolean deleteFromPrivacyList(String jid) {
		// Each item value of the "Block" list is treated as a roster group name, and the contact
		// is removed from the first such group that holds it. The list is then written back with
		// the same items. The result is true whenever the manager exists and nothing throws, even
		// if the contact was in no such group.
		boolean deleteFromPrivacyList = false;
		try {
			PrivacyListManager privacyManager = PrivacyListManager.getInstanceFor(mXMPPConnection);
			if (privacyManager != null) {
				PrivacyList plist = privacyManager.getPrivacyList("Block");
				if (plist != null) {
					List<PrivacyItem> items = plist.getItems();
					for (PrivacyItem item : items) {
						String from = item.getValue();
						Log.i("", "deleteFromPrivacyList item.getValue=" + item.getValue());
						RosterGroup group = mXMPPConnection.getRoster().getGroup(from);
						if (group != null && group.getEntry(jid) != null) {
							Log.i("", "deleteFromPrivacyList find object");
							group.removeEntry(group.getEntry(jid));
							break;
						}
					}
					Log.i("", "deleteFromPrivacyList items size=" + items.size());
					privacyManager.updatePrivacyList("Block", items);
				}
				deleteFromPrivacyList = true;
			}

		} catch (Exception e) {
		}
		return deleteFromPrivacyList;
	}

	/**
	 * Returns the item values of the "Block" list, or an empty list when the list is missing or
	 * reading fails. For the list made by addToPrivacyList, the single value is the group name
	 * "Block", not contact JIDs.
	 */
	public List<String> getPrivacyList() {

		List<String> privacyList = new ArrayList<String>();

		try {
			PrivacyListManager privacyManager = PrivacyListManager.getInstanceFor(mXMPPConnection);
			if (privacyManager != null) {
				PrivacyList plist = privacyManager.getPrivacyList("Block");
				if (plist != null) {
					List<PrivacyItem> items = plist.getItems();
					for (PrivacyItem item : items) {
						String from = item.getValue();
						privacyList.add(from);
					}
				}
			}
		} catch (Exception e) {
		}
		return privacyList;
	}

	/**
	 * Called from login before authentication. Smack's PingManager pings the server every 10000 ms
	 * on its own, separately from the alarm-driven ping in this class. Automatic receipts answer
	 * receipt requests from other clients. Each receipt received sets read to 2 on the own row
	 * whose pid equals the receipt id.
	 */
	private void initServiceDiscovery() {
		ServiceDiscoveryManager sdm = ServiceDiscoveryManager.getInstanceFor(mXMPPConnection);
		sdm.addFeature("http://jabber.org/protocol/disco#info");

		int pingInterval = 1000 * 10;
		PingManager pingm = PingManager.getInstanceFor(mXMPPConnection);
		pingm.setPingInterval(pingInterval); // ping-interval

		DeliveryReceiptManager dm = DeliveryReceiptManager.getInstanceFor(mXMPPConnection);
		dm.enableAutoReceipts();
		dm.addReceiptReceivedListener(new ReceiptReceivedListener() {

			@Override
			public void onReceiptReceived(String fromJid, String toJid, String receiptId) {
				changeMessageDeliveryStatus(receiptId, 2);
			}
		});
	}

	/**
	 * Enables carbons when the preference allows, then sends an available presence with mode,
	 * status text and priority taken from preferences. The stored mode must be a Presence.Mode
	 * constant name such as "away". Any other value makes valueOf throw, which is printed, and no
	 * presence is sent.
	 */
	@Override
	public void setStatusFromConfig() {
		boolean messageCarbons = PreferenceUtils.getPrefBoolean(mService, "carbons", true);
		String statusMode = PreferenceUtils.getPrefString(mService, "status_mode", Presence.Mode.available.name());
		String statusMessage = PreferenceUtils.getPrefString(mService, "status_message", mService.getString(R.string.status_online));
		int priority = PreferenceUtils.getPrefInt(mService, "account_prio", 0);
		try {
			if (messageCarbons) {
				CarbonManager carbonManager = CarbonManager.getInstanceFor(mXMPPConnection);
				carbonManager.sendCarbonsEnabled(true);

			}

			Presence presence = new Presence(Presence.Type.available);
			Presence.Mode mode = Presence.Mode.valueOf(statusMode);
			presence.setMode(mode);
			presence.setStatus(statusMessage);
			presence.setPriority(priority);
			mXMPPConnection.sendPacket(presence);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Same as setStatusFromConfig but announces unavailable presence, still with the configured
	 * mode, status and priority, and still enabling carbons first.
	 */
	public void setOffs() {
		boolean messageCarbons = PreferenceUtils.getPrefBoolean(mService, "carbons", true);
		String statusMode = PreferenceUtils.getPrefString(mService, "status_mode", Presence.Mode.available.name());
		String statusMessage = PreferenceUtils.getPrefString(mService, "status_message", mService.getString(R.string.status_online));
		int priority = PreferenceUtils.getPrefInt(mService, "account_prio", 0);
		try {
			if (messageCarbons) {
				CarbonManager carbonManager = CarbonManager.getInstanceFor(mXMPPConnection);
				carbonManager.sendCarbonsEnabled(true);

			}

			Presence presence = new Presence(Presence.Type.unavailable);
			Presence.Mode mode = Presence.Mode.valueOf(statusMode);
			presence.setMode(mode);
			presence.setStatus(statusMessage);
			presence.setPriority(priority);
			mXMPPConnection.sendPacket(presence);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Requires both a live stream and a completed login. registerAllListener, sendMessage and
	 * sendLocationMessage rely on this stricter check.
	 */
	@Override
	public boolean isAuthenticated() {
		if (mXMPPConnection != null)
			return mXMPPConnection.isConnected() && mXMPPConnection.isAuthenticated();

		return false;
	}

	public boolean isConnect() {
		if (mXMPPConnection != null)
			return mXMPPConnection.isConnected();

		return false;
	}

	@Override
	public void addRosterItem(String user, String alias, String group) throws XXException {
		addRosterEntry(user, alias, group);
	}

	/**
	 * Any failure from createEntry is rethrown as XXException with its message.
	 */
	private void addRosterEntry(String user, String alias, String group) throws XXException {
		mRoster = mXMPPConnection.getRoster();

		try {
			mRoster.createEntry(user, alias, new String[] { group });
		}
		catch (Exception e) {
			throw new XXException(e.getLocalizedMessage());
		}
	}

	/**
	 * mService.rosterChanged is called only when an entry was actually removed.
	 */
	@Override
	public boolean removeRosterItem(String user) throws XXException {
		L.d("removeRosterItem(" + user + ")");
		boolean success = removeRosterEntry(user);
		if (success)
			mService.rosterChanged();
		return success;
	}

	/**
	 * Returns false when the user has no roster entry or when removal throws; the exception is not
	 * passed on.
	 */
	private boolean removeRosterEntry(String user) throws XXException {
		boolean success = false;
		mRoster = mXMPPConnection.getRoster();
		try {

			RosterEntry rosterEntry = mRoster.getEntry(user);
			if (rosterEntry != null) {
				mRoster.removeEntry(rosterEntry);
				success = true;
			}
			return success;
		}
		catch (Exception e) {
			return success;
		}

	}

	@Override
	public void renameRosterItem(String user, String newName) throws XXException {
		mRoster = mXMPPConnection.getRoster();
		RosterEntry rosterEntry = mRoster.getEntry(user);

		// An empty new name or an unknown user raises XXException. A dropped connection during the
		// rename is only printed.
		if (!(newName.length() > 0) || rosterEntry == null) {
			throw new XXException("JabberID to rename is invalid!");
		}
		else {
			try {
				rosterEntry.setName(newName);
			} catch (SmackException.NotConnectedException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public void moveRosterItemToGroup(String user, String group) throws XXException {
		tryToMoveRosterEntryToGroup(user, group);
	}

	/**
	 * 移动到组
	 */
	private void tryToMoveRosterEntryToGroup(String userName, String groupName) throws XXException {
		// The entry is first taken out of every current group and then added to the target, so it
		// ends in exactly one group, or in none for an empty name. The user must have a roster
		// entry, since a null entry fails in removeRosterEntryFromGroups. mRoster is set here
		// because getRosterGroup reads it.
		mRoster = mXMPPConnection.getRoster();
		RosterGroup rosterGroup = getRosterGroup(groupName);

		RosterEntry rosterEntry = mRoster.getEntry(userName);
		removeRosterEntryFromGroups(rosterEntry);
		// an empty group name leaves the entry without a group
		if (groupName.length() != 0) {
			try {
				rosterGroup.addEntry(rosterEntry);
			}
			catch (Exception e) {
				throw new XXException(e.getLocalizedMessage());
			}
		}

	}

	private void removeRosterEntryFromGroups(RosterEntry rosterEntry) throws XXException {
		Collection<RosterGroup> oldGroups = rosterEntry.getGroups();

		for (RosterGroup group : oldGroups) {
			tryToRemoveUserFromGroup(group, rosterEntry);
		}
	}

	/**
	 * Lost or unanswered requests are printed, and the loop over groups continues. A server error
	 * becomes XXException and stops the move before the entry is added to its new group.
	 */
	private void tryToRemoveUserFromGroup(RosterGroup group, RosterEntry rosterEntry) throws XXException {
		try {
			group.removeEntry(rosterEntry);
		} catch (SmackException.NoResponseException e) {
			e.printStackTrace();
		} catch (SmackException.NotConnectedException e) {
			e.printStackTrace();
		}
		catch (XMPPException e) {
			throw new XXException(e.getLocalizedMessage());
		}
	}

	/**
	 * Reads mRoster, which callers must set first. A missing group with a non-empty name is
	 * created; an empty name returns whatever group has that name, possibly null.
	 */
	private RosterGroup getRosterGroup(String groupName) {
		RosterGroup rosterGroup = mRoster.getGroup(groupName);
		if (groupName.length() > 0 && rosterGroup == null) { // create a new
																// group
			rosterGroup = mRoster.createGroup(groupName);
		}
		return rosterGroup;
	}

	/**
	 * Does nothing when no group has the old name.
	 */
	@Override
	public void renameRosterGroup(String group, String newGroup) {
		L.i("oldgroup=" + group + ", newgroup=" + newGroup);
		mRoster = mXMPPConnection.getRoster();

		RosterGroup groupToRename = mRoster.getGroup(group);
		if (groupToRename != null) {
			try {
				groupToRename.setName(newGroup);
			} catch (SmackException.NotConnectedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends a subscribe presence asking the user to share presence; a lost connection is only
	 * printed.
	 */
	@Override
	public void requestAuthorizationForRosterItem(String user) {
		Presence response = new Presence(Presence.Type.subscribe);
		response.setTo(user);
		try {
			mXMPPConnection.sendPacket(response);
		} catch (SmackException.NotConnectedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike getRosterGroup, this makes no check for an existing group of that name.
	 */
	@Override
	public void addRosterGroup(String group) {
		mRoster = mXMPPConnection.getRoster();
		mRoster.createGroup(group);
	}

	/**
	 * Records an outgoing message without sending it. A fresh chat stanza supplies the packet id,
	 * and the row is stored as own (from_me 1) with read 1 and upload set to messageStatus. That
	 * id is returned for the later sendMessage and status updates. The method needs the static
	 * resolver, so an instance must have been constructed.
	 */
	public static String sendMessages(String toJID, String message, String sendType, String duration, String title,
			double lat, double lon, String messageStatus) {
		Message newMessage = new Message(toJID, Message.Type.chat);
		addChatMessageToDB(1, toJID, message, 1, System.currentTimeMillis(), newMessage.getPacketID(), sendType, messageStatus, duration, title, lat, lon, "", "");
		return newMessage.getPacketID();
	}

	/**
	 * Sets the row's upload column to "2", the same value sendMessage writes when a stanza is not
	 * sent.
	 */
	public int updateStatus(String pid) {
		return changeUploadStatus(pid, "2");
	}

	/**
	 * Static form of updateStatus for callers that hold only a ContentResolver.
	 */
	public static int updateOffStatus(String pid, ContentResolver mContentResolver) {
		return changeUploadOffStatus(mContentResolver, pid, "2");
	}

	public static int changeUploadOffLineStatus(ContentResolver mContentResolver, String jid) {
		ContentValues cv = new ContentValues();
		return 1;
	}

	/**
	 * Builds a chat stanza with a receipt request plus the type, duration, place, coordinates and
	 * send-time extensions, which registerMessageListener reads back on the receiving side.
	 * Coordinates travel as one string, so 12.5 and 45.25 become "12.5,45.25". Any non-zero
	 * businessType is sent as "1". The result is -2 when the connection is not authenticated, when
	 * toJID is empty, or when sending fails. Otherwise it is the number of rows whose upload
	 * column was set to "1".
	 */
	public int sendMessage(String toJID, String message, String sendType, String pid, String duration, String title,
			double lat, double lon, long time, int businessType) {
		Message newMessage = new Message(toJID, Message.Type.chat);
		newMessage.setBody(message);
		newMessage.addExtension(new DeliveryReceiptRequest());
		newMessage.addExtension(new SortImageVoice(sendType));
		newMessage.addExtension(new Duration(duration));
		newMessage.addExtension(new LocationTitle(title));
		newMessage.addExtension(new LocationLat(lat + "," + lon));
		newMessage.addExtension(new SendTime(TimeUtil.getTimesIM(System.currentTimeMillis())));
		if (businessType!=0) {
			newMessage.addExtension(new BusinessType("1"));
		}
		// The value -2 is replaced only when the stanza is actually handed to the connection.
		int success = -2;
		if (isAuthenticated() && (!"".equals(toJID))) {
			success = changeUploadStatus(pid, "1");

			try {
				mXMPPConnection.sendPacket(newMessage);
			} catch (SmackException.NotConnectedException e) {
				e.printStackTrace();
				// Upload goes back to "2", so the row does not keep the "1" written just before
				// the failed send.
				success = -2;
				changeUploadStatus(pid, "2");
			}
		}
		else {
			changeUploadStatus(pid, "2");
		}

		return success;
	}
	
	/**
	 * Sends a type "4" chat stanza with a body and send time, but no receipt request and no
	 * database row. When the connection is not authenticated or toJID is empty, nothing is sent
	 * and nothing is reported.
	 */
	public void sendLocationMessage(String toJID,String message){
		
		Message newMessage = new Message(toJID, Message.Type.chat);
		newMessage.setBody(message);
		newMessage.addExtension(new SendTime(TimeUtil.getTimesIM(System.currentTimeMillis())));
		newMessage.addExtension(new SortImageVoice("4"));
		
		if (isAuthenticated() && (!"".equals(toJID))) {
			try {
				mXMPPConnection.sendPacket(newMessage);
			} catch (SmackException.NotConnectedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Delegates with businessType 0, so no BusinessType extension is attached.
	 */
	@Override
	public int sendMessage(String toJID, String message, String sendType, String pid, String duration, String title,
			double lat, double lon, long time) {
		return sendMessage(toJID, message, sendType, pid, duration, title, lat, lon, time, 0);

	}

	/**
	 * Starts one ping cycle. At most one ping is outstanding; its id and time are recorded, and a
	 * one-shot timeout alarm is set for 30000 + 3000 = 33000 ms later. The pong listener cancels
	 * that alarm when the reply arrives; otherwise PongTimeoutAlarmReceiver fires and logs out.
	 * The alarm is set even when the send fails, so a dead connection still ends in logout.
	 */
	@Override
	public void sendServerPing() {
		if (mPingID != null) {
			L.d("Ping: requested, but still waiting for " + mPingID);
			return; // a ping is still on its way
		}
		Ping ping = new Ping();
		ping.setType(IQ.Type.GET);
		mPingID = ping.getPacketID();
		mPingTimestamp = System.currentTimeMillis();
		L.d("Ping: sending ping " + mPingID);

		try {
			mXMPPConnection.sendPacket(ping);
		} catch (SmackException.NotConnectedException e) {
			e.printStackTrace();
		}

		// register ping timeout handler: PACKET_TIMEOUT(30s) + 3s
		((AlarmManager) mService.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP,
				System.currentTimeMillis() + PACKET_TIMEOUT + 3000, mPongTimeoutAlarmPendIntent);
	}

	@Override
	public String getNameForJID(String jid) {
		mRoster = mXMPPConnection.getRoster();
		// Returns the roster name when it is non-empty, otherwise the JID itself.
		if (mRoster.getEntry(jid) != null && mRoster.getEntry(jid).getName() != null && mRoster.getEntry(jid).getName().length() > 0) {
			return mRoster.getEntry(jid).getName();
		}
		else {
			return jid;
		}
	}

	/**
	 * Removes listeners and alarms and unregisters both receivers before dropping the connection,
	 * so no callback runs against it afterwards. Android throws when unregistering a receiver that
	 * is not registered, for example when logout runs twice or before an authenticated login. That
	 * path still disconnects but returns false and leaves mService set. Disconnect runs on a
	 * separate thread, after which mXMPPConnection is null, so later calls that use the connection
	 * need a new SmackImpl.
	 */
	@Override
	public boolean logout() {
		L.d("unRegisterCallback()");
		// remove callbacks _before_ tossing old connection
		if (mXMPPConnection != null) {
			try {
				mXMPPConnection.getRoster().removeRosterListener(mRosterListener);
				mXMPPConnection.removePacketListener(mPacketListener);
				mXMPPConnection.removePacketListener(mPongListener);
				((AlarmManager) mService.getSystemService(Context.ALARM_SERVICE)).cancel(mPingAlarmPendIntent);
				((AlarmManager) mService.getSystemService(Context.ALARM_SERVICE)).cancel(mPongTimeoutAlarmPendIntent);
				mService.unregisterReceiver(mPingAlarmReceiver);
				mService.unregisterReceiver(mPongTimeoutAlarmReceiver);
			}
			catch (Exception e) {
				if (mXMPPConnection.isConnected()) {
					new Thread() {
						@Override
						public void run() {
							L.d("shutDown thread started");
							try {
								// shutDown the old connection now
								mXMPPConnection.disconnect();
								mXMPPConnection.removeConnectionListener(connectionListener);
							} catch (SmackException.NotConnectedException e) {
								e.printStackTrace();
								System.out.println(e);
							}

							mXMPPConnection = null;
							L.d("shutDown thread finished");
						}
					}.start();
				}
				return false;
			}
			if (mXMPPConnection.isConnected()) {
				new Thread() {
					@Override
					public void run() {
						L.d("shutDown thread started");
						try {
							// shutDown the old connection now
							mXMPPConnection.disconnect();
							mXMPPConnection.removeConnectionListener(connectionListener);
						} catch (SmackException.NotConnectedException e) {
							e.printStackTrace();
							System.out.println(e);
						}
						mXMPPConnection = null;
						L.d("shutDown thread finished");
					}
				}.start();
			}
			// Cleared only on this path. registerAllListener checks for null so it can close a
			// connection that finishes logging in after logout.
			mService = null;
			return true;
		}
		return false;
	}

	public void setStatusOffline() {
		ContentValues cv = new ContentValues();
	}

	/**
	 * 添加好友
	 */
	@Override
	public boolean addUser(String username, String name) {
		// createEntry with no groups adds the contact ungrouped. Returns true unless it throws.
		Roster roster = mXMPPConnection.getRoster();
		boolean createEntry = false;
		try {
			roster.createEntry(username, name, null);
			createEntry = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return createEntry;
	}

	/**
	 * Fired by the repeating ping alarm. It pings only when the connection is authenticated, and
	 * sendServerPing itself skips the ping while an earlier one is unanswered.
	 */
	private class PingAlarmReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context ctx, Intent i) {
			if (mXMPPConnection.isAuthenticated()) {
				sendServerPing();
			}
		}
	}

	/**
	 * Fired when no pong arrived within 33000 ms of a ping. PONG_TIMEOUT is reported to the
	 * service before logout, because a successful logout clears mService.
	 */
	private class PongTimeoutAlarmReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context ctx, Intent i) {
			mService.postConnectionFailed(MessageService.PONG_TIMEOUT);
			logout();
		}
	}

}
