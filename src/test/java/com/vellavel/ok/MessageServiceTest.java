/*
 * Drives MessageService directly through a ServiceController, destroying it after each test. In
 * the background, a message from the butler gives one notification and a sound that starts and
 * then ends. A wrong stored password gives reconnect alarms about 5 s and then about 10 s away,
 * and after the password is corrected the next alarm logs in. Without a connection, every
 * sendMessage overload returns -2 and marks its row. Boot, connectivity and shutdown broadcasts
 * start, reconnect and stop the service.
 */
package com.vellavel.ok;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.vellavel.ok.activity.BaseActivity;
import com.vellavel.ok.db.DButil;
import com.vellavel.ok.db.MyDatabaseUtil;
import com.vellavel.ok.receiver.MessageBroadcastReceiver;
import com.vellavel.ok.service.MessageService;
import com.vellavel.ok.tool.TimeUtil;
import com.vellavel.ok.xmpp.SendTime;
import com.vellavel.ok.xmpp.SmackImpl;
import com.vellavel.ok.xmpp.SortImageVoice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MessageService in the background, its reconnect alarm, and the receivers that drive it. */
@RunWith(RobolectricTestRunner.class)
public class MessageServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Kept in a field so tearDown can destroy the service even when the test fails.
	 */
	private ServiceController<MessageService> controller;

	@Before
	public void setUp() {
		Local.servers(app);
		// services and screens of earlier tests stay in these static lists; only this test's service listens
		MessageBroadcastReceiver.mListeners.clear();
		BaseActivity.mListeners.clear();
	}

	@After
	public void tearDown() {
		if (controller != null) {
			controller.destroy();
		}
	}

	private MessageService start(Intent intent) {
		// Runs create and then startCommand with flags 0 and start id 1; most tests pass a null
		// intent.
		controller = Robolectric.buildService(MessageService.class, intent).create().startCommand(0, 1);
		return controller.get();
	}

	@Test
	public void inTheBackgroundANewMessagePlaysTheSoundAndNotifies() throws Exception {
		// An AtomicReference lets the create listener store the shadow where the test can read it
		// afterwards.
		final AtomicReference<ShadowMediaPlayer> player = new AtomicReference<ShadowMediaPlayer>();
		// Gives every data source a default MediaInfo, so the shadow player accepts any source the
		// service sets.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player.set(shadow));
		String[] user = Butler.storedUser(app);
		Butler butler = new Butler();
		final MessageService service = start(null);
		// reLogin is called after start; creating the service does not log in here.
		service.reLogin();
		Local.waitFor(() -> service.isAuthenticated(), 20000);
		Thread.sleep(1100); // no sound within the service's first second

		butler.send(user[1] + "@chatservice.example", "ding", new SortImageVoice("0"), new SendTime(TimeUtil.getTimesIM(System.currentTimeMillis())));
		final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Exactly one notification is expected; a second would fail the size check.
		Local.waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1, 20000);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("ding", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.raw.office, player.get().getSourceResId());
		assertEquals(ShadowMediaPlayer.State.STARTED, player.get().getState());
		// Two seconds of looper time let playback complete; the END state is only reached through
		// release, so the service must release the player when it is done.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(ShadowMediaPlayer.State.END, player.get().getState());
		// Closes the butler's own connection so it does not outlive the test.
		butler.connection.disconnect();
	}

	@Test
	public void afterAFailureItReconnectsOnItsAlarmWithGrowingDelays() throws Exception {
		XmppLoginTest.foreground(app, true);
		String[] user = Backend.newUser("abc123");
		MyDatabaseUtil db = DButil.getInstance(app);
		// The wrong password makes every login fail until the stored row is replaced.
		db.insertUserInfo(user[1], user[0], "wrong99", "me", "", 0);
		final MessageService service = start(null);
		final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		service.reLogin();
		Local.waitFor(() -> alarms.peekNextScheduledAlarm() != null, 20000);
		// The delay is measured from wall time at the moment of the check, so an alarm set 5000 ms
		// ahead and read 300 ms later gives 4700, inside (4000, 5000].
		long delay = alarms.peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
		assertTrue(delay > 4000 && delay <= 5000);

		// getNextScheduledAlarm removes the alarm, and sending its PendingIntent does what the
		// alarm would, which triggers the next attempt.
		alarms.getNextScheduledAlarm().operation.send();
		Local.waitFor(() -> alarms.peekNextScheduledAlarm() != null, 20000);
		delay = alarms.peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
		// The second wait is about 10 s, twice the first.
		assertTrue(delay > 9000 && delay <= 10000);

		// Replacing the stored row with the right password lets the attempt made on the next alarm
		// succeed.
		db.deleteUserTable();
		db.insertUserInfo(user[1], user[0], "abc123", "me", "", 0);
		db.close();
		alarms.getNextScheduledAlarm().operation.send();
		Local.waitFor(() -> service.isAuthenticated(), 20000);
	}

	@Test
	public void inTheBackgroundAFailedLoginStillSetsTheReconnectAlarm() throws Exception {
		XmppLoginTest.foreground(app, false);
		String[] user = Backend.newUser("abc123");
		MyDatabaseUtil db = DButil.getInstance(app);
		db.insertUserInfo(user[1], user[0], "wrong99", "me", "", 0);
		db.close();
		final MessageService service = start(null);
		final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		service.reLogin();
		// Only checks that an alarm is scheduled despite the app being in the background.
		Local.waitFor(() -> alarms.peekNextScheduledAlarm() != null, 20000);
	}

	private String column(Uri row, String name) {
		// Reads one column of one row; null when the row is gone.
		Cursor c = app.getContentResolver().query(row, new String[] { name }, null, null, null);
		String value = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return value;
	}

	@Test
	public void withoutAConnectionMessagesAreKeptForResend() throws Exception {
		// The service is started without reLogin, so it has no connection.
		MessageService service = start(null);
		Uri[] rows = new Uri[3];
		for (int i = 0; i < 3; i++) {
			rows[i] = ChatHistoryTest.insertText(app.getContentResolver(), "m" + i, "1", "q" + i);
		}
		assertEquals(-2, service.sendMessage("butler@im.example", "m0", "0", "q0", "0", "", 0.0, 0.0));
		assertEquals(-2, service.sendMessage("butler@im.example", "m1", "0", "q1", "0", "", 0.0, 0.0, 0L));
		assertEquals(-2, service.sendMessage("butler@im.example", "m2", "2", "q2", "3", "", 0.0, 0.0, 0L, 1));
		for (Uri row : rows) {
			// All three rows end with upload "2" after their failed sends.
			assertEquals("2", column(row, "upload"));
		}

		// queued rows, the first without a packet id: a resend on a dropped connection keeps them queued with their own ids
		ContentValues unsent = new ContentValues();
		unsent.put("read", 0);
		// unsent holds only read = 0 here, so row 1 keeps its pid.
		app.getContentResolver().update(rows[1], unsent, null, null);
		unsent.putNull("pid");
		// The null pid is added to the same ContentValues after that, so row 0 gets both read = 0
		// and a null pid; swapping these steps would wipe row 1's pid.
		app.getContentResolver().update(rows[0], unsent, null, null);
		// A new SmackImpl on the unconnected service; its resend must leave both rows unread and
		// row 1 still with its pid.
		new SmackImpl(service).sendOfflineMessages();
		assertEquals("q1", column(rows[1], "pid"));
		assertEquals("0", column(rows[0], "read"));
		assertEquals("0", column(rows[1], "read"));
	}

	@Test
	public void bootLogsInNetworkChangeReconnectsShutdownStops() throws Exception {
		Butler.storedUser(app);
		// The boot broadcast makes the receiver start the service. The shadow only records that
		// start, so the test builds the service from the recorded intent.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent boot = shadowOf(app).getNextStartedService();
		assertEquals(MessageBroadcastReceiver.BOOT_COMPLETED_ACTION, boot.getAction());
		final MessageService service = start(boot);
		Local.waitFor(() -> service.isAuthenticated(), 20000);

		// After logout, a connectivity broadcast alone must bring the login back.
		service.logout();
		assertFalse(service.isAuthenticated());
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Local.waitFor(() -> service.isAuthenticated(), 20000);

		app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The shutdown broadcast must stop MessageService.
		Intent stopped = shadowOf(app).getNextStoppedService();
		assertEquals(MessageService.class.getName(), stopped.getComponent().getClassName());
	}
}
