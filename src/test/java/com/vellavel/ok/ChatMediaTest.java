/*
 * Runs the chat against the local stub servers. setUp points the image and voice bases at the stub
 * backend, stores a fresh user, logs a Butler in, binds the real MessageService, opens the chat,
 * and waits for login before switching the chat partner to the butler. The first two tests send
 * media and read what the butler got through received, which polls for messages from the stored
 * user's JID; the third has the butler send voice links and checks what the adapter keeps and
 * plays.
 */
package com.vellavel.ok;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore.Images;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.vellavel.ok.activity.ChatActivity;
import com.vellavel.ok.activity.SelectPhotoActivty;
import com.vellavel.ok.adapter.ChatAdapter;
import com.vellavel.ok.service.MessageService;
import com.vellavel.ok.tool.FileDeskAllocator;
import com.vellavel.ok.tool.PreferenceUtils;
import com.vellavel.ok.tool.TimeUtil;
import com.vellavel.ok.xmpp.Duration;
import com.vellavel.ok.xmpp.SendTime;
import com.vellavel.ok.xmpp.SortImageVoice;

import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A picked photo and a recorded voice are uploaded and reach the butler as types 1 and 2. */
@RunWith(RobolectricTestRunner.class)
public class ChatMediaTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private Butler butler;
	private String me;
	private MessageService service;
	private ChatActivity chat;

	@Before
	public void setUp() throws Exception {
		Local.servers(app);
		PreferenceUtils.setPrefString(app, "imImg", "http://127.0.0.1:8081/okws/files/img/");
		PreferenceUtils.setPrefString(app, "imAudio", "http://127.0.0.1:8081/okws/files/voice/");
		// The JID the app logs in with: the backend user number at the chat service domain, which
		// poll matches as a bare address.
		me = Butler.storedUser(app)[1] + "@chatservice.example";
		butler = new Butler();
		service = BoundService.bind();
		chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
		// Waiting for authentication keeps later sends from starting before the service is
		// connected.
		Local.waitFor(() -> service.isAuthenticated(), 20000);
		// Switches the open chat to the butler, so what the app sends goes to it.
		app.sendBroadcast(new Intent("update.userid").putExtra("userId", "butler@im.example"));
	}

	@After
	public void tearDown() throws Exception {
		butler.connection.disconnect();
		service.logout();
	}

	private Message received() throws Exception {
		final AtomicReference<Message> got = new AtomicReference<Message>();
		// compareAndSet(null, …) stores only the first non-null poll; a null poll leaves got empty
		// and the wait continues, so exactly one message is taken from the inbox.
		Local.waitFor(() -> got.compareAndSet(null, butler.poll(me)) && got.get() != null, 20000);
		return got.get();
	}

	/** The file the backend keeps for a message body "<served folder><fname>". */
	private static File served(String folder, String body) {
		// Only the last path segment of the body URL is used: a body ending in /x.jpg maps to
		// x.jpg in the named folder.
		return new File("/tmp/ok-servers/files/" + folder + "/" + body.substring(body.lastIndexOf('/') + 1));
	}

	@Test
	public void pickedPhotoIsCompressedUploadedAndSent() throws Exception {
		chat.findViewById(R.id.select_send_image).performClick();
		// The picker is started for a result, so the pick is later fed back through receiveResult
		// with this same intent.
		Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(SelectPhotoActivty.class.getName(), pick.getComponent().getClassName());
		File photo = new File(Environment.getExternalStorageDirectory(), "p" + System.nanoTime() + ".jpg");
		// A 2600x1300 JPEG whose width is twice its height; the check below tests that ratio, not
		// the size.
		ImageIO.write(new BufferedImage(2600, 1300, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		ArrayList<String> chosen = new ArrayList<String>();
		chosen.add(photo.getAbsolutePath());
		// The chosen path returns under the select_image key, as a picker's result would.
		shadowOf(chat).receiveResult(pick, 13, new Intent().putStringArrayListExtra("select_image", chosen));

		Message m = received();
		assertEquals("1", ((SortImageVoice) m.getExtension("messageType")).getId());
		assertTrue(m.getBody().startsWith("http://127.0.0.1:8081/okws/files/img/"));
		// a JPEG of the photo (Robolectric's bitmaps keep the size; ImageUtil's scaling shows on a device)
		BufferedImage sent = ImageIO.read(served("img", m.getBody()));
		assertEquals(sent.getWidth(), 2 * sent.getHeight());

		// a long press on one's own photo saves that photo to the gallery
		ListView list = (ListView) chat.findViewById(R.id.msg_listView);
		// Finds the adapter row of the first image message, since other rows may come before it.
		int row = 0;
		while (!"1".equals(((com.vellavel.ok.entity.Message) ChatHistoryTest.messages(list).getItem(row)).getType())) {
			row++;
		}
		ByteArrayOutputStream gallery = new ByteArrayOutputStream();
		shadowOf(chat.getContentResolver()).setNextDatabaseIdForInserts(0);
		// The bytes the screen writes to this gallery image URI are collected in the gallery
		// stream.
		shadowOf(chat.getContentResolver()).registerOutputStream(Uri.parse(Images.Media.EXTERNAL_CONTENT_URI + "/1"), gallery);
		ChatHistoryTest.messages(list).getView(row, null, list).findViewById(R.id.send_default).performLongClick();
		// The long press opens a dialog, and its save item writes the image.
		ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(R.id.save).performClick();
		BufferedImage saved = ImageIO.read(new ByteArrayInputStream(gallery.toByteArray()));
		// The saved image must have the same size as the one that was sent.
		assertEquals(sent.getWidth(), saved.getWidth());
		assertEquals(sent.getHeight(), saved.getHeight());
	}

	private void touch(int action, int[] at) {
		// Adding 1 puts the touch just inside the button's top-left corner; window coordinates
		// serve as the event's coordinates.
		chat.onTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, at[0] + 1, at[1] + 1, 0));
	}

	@Test
	public void heldVoiceIsSentWithItsSecondsAndATapIsTooShort() throws Exception {
		chat.findViewById(R.id.send_voice).performClick();
		// Idling runs the work the voice switch posted, so the record button is laid out before
		// its location is read.
		shadowOf(Looper.getMainLooper()).idle();
		int[] button = new int[2];
		chat.findViewById(R.id.btn_rcd).getLocationInWindow(button);

		// A down followed at once by an up is a tap, which shows the too-short hint, and 200 ms
		// later it is hidden again.
		touch(MotionEvent.ACTION_DOWN, button);
		touch(MotionEvent.ACTION_UP, button);
		assertEquals(View.VISIBLE, chat.findViewById(R.id.voice_rcd_hint_tooshort).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
		assertEquals(View.GONE, chat.findViewById(R.id.voice_rcd_hint_tooshort).getVisibility());

		touch(MotionEvent.ACTION_DOWN, button);
		// the recorder stand-in writes nothing: the recording is put where the recorder writes
		Field voiceName = ChatActivity.class.getDeclaredField("voiceName");
		voiceName.setAccessible(true);
		byte[] voice = "#!AMR\n recorded".getBytes("UTF-8");
		Files.write(new File((String) voiceName.get(chat)).toPath(), voice);
		// Holding for 1.3 s yields a recording the duration extension reports as 1 second.
		Thread.sleep(1300);
		touch(MotionEvent.ACTION_UP, button);

		Message m = received();
		assertEquals("2", ((SortImageVoice) m.getExtension("messageType")).getId());
		assertEquals("1", ((Duration) m.getExtension("duration")).getId());
		assertTrue(m.getBody().startsWith("http://127.0.0.1:8081/okws/files/voice/"));
		// The served file must have exactly the bytes written, so the upload sends the file
		// unchanged.
		assertEquals(new String(voice, "UTF-8"), new String(Files.readAllBytes(served("voice", m.getBody()).toPath()), "UTF-8"));

		// a failed voice sent again goes with its own seconds
		chat.reSendVoice("2", (String) voiceName.get(chat), "p", "4");
		// The check reads only the duration, which must be the 4 passed to reSendVoice.
		assertEquals("4", ((Duration) received().getExtension("duration")).getId());
	}

	@Test
	public void receivedVoiceIsKeptOnlyWholeAndARowPlaysItsOwnClip() throws Exception {
		// A complete clip that the stub backend serves from its voice folder.
		File whole = new File("/tmp/ok-servers/files/voice/w" + System.nanoTime() + ".amr");
		Files.write(whole.toPath(), "#!AMR\n whole".getBytes("UTF-8"));
		// a server whose answer breaks off after the first bytes
		final ServerSocket cutting = new ServerSocket(0);
		Thread server = new Thread(() -> {
			while (true) {
				try (Socket s = cutting.accept()) {
					BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream()));
					// Reads the request headers up to the blank line before answering.
					while (!request.readLine().isEmpty()) {
					}
					// Declares a chunk of 0x40 bytes but sends only six before the socket closes,
					// so every download from this server breaks off.
					s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n40\r\n#!AMR\n".getBytes("UTF-8"));
				} catch (Exception e) {
					// accept throws once the server socket is closed at the end of the test, which
					// ends the thread.
					return;
				}
			}
		});
		// A daemon thread, so a pending accept cannot keep the JVM running.
		server.setDaemon(true);
		server.start();
		String cut = "http://127.0.0.1:" + cutting.getLocalPort() + "/c" + System.nanoTime() + ".amr";
		for (String url : new String[] { cut, "http://127.0.0.1:8081/okws/files/voice/" + whole.getName() }) {
			// Both go as voice messages of 3 seconds with a send time: first the cut link, then
			// the whole one.
			butler.send(me, url, new SortImageVoice("2"), new Duration("3"), new SendTime(TimeUtil.getTimesIM(System.currentTimeMillis())));
		}
		ListView list = (ListView) chat.findViewById(R.id.msg_listView);
		ChatAdapter voices = (ChatAdapter) ChatHistoryTest.messages(list);
		Local.waitFor(() -> voices.getCount() == 2, 20000);
		// Arrival order is not fixed, so c is the cut clip's row and 1 - c the whole one's.
		int c = cut.equals(((com.vellavel.ok.entity.Message) voices.getItem(0)).getMessage()) ? 0 : 1;
		// The adapter keeps a downloaded voice under the clip's own file name in this folder.
		File kept = new File(FileDeskAllocator.allocateDir(app, false, "yueche8Voice"), whole.getName());
		// Binding the whole clip's row starts its download.
		voices.getView(1 - c, null, list);
		Local.waitFor(() -> kept.exists(), 10000);

		// a row bound to the cut clip is bound to the whole one before that download ends
		View row = voices.getView(c, null, list);
		voices.getView(1 - c, row, list);
		// An empty task on AsyncTask's serial executor finishes only after the tasks queued before
		// it, so get waits for the pending downloads.
		FutureTask<Void> downloads = new FutureTask<Void>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(downloads);
		downloads.get();
		// Then the main-thread results of those downloads are delivered.
		shadowOf(Looper.getMainLooper()).idle();
		// No file for the cut clip may be left in the voice folder.
		assertFalse(new File(kept.getParentFile(), cut.substring(cut.lastIndexOf('/') + 1)).exists());
		// Gives every data source empty media info, so the shadow player accepts the clip.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		row.findViewById(R.id.show_voices).performClick();
		Field playing = ChatAdapter.class.getDeclaredField("isPlaying");
		playing.setAccessible(true);
		// isPlaying holds the path being played, which must be the whole clip's file for the
		// rebound row.
		assertEquals(kept.getAbsolutePath(), playing.get(voices));
		voices.stopPlayMusic();
		// Closing the socket ends the server thread through its catch.
		cutting.close();
	}
}
