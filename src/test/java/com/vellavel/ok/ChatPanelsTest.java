/*
 * Exercises three parts of the chat under Robolectric: the emoji panel writing to and deleting
 * from the input, an image row opening the picture detail, and a place row opening the geocoder
 * screen with PlaceGeocoder as a shadow. Each test seeds ChatProvider before opening the chat,
 * then taps views in a row bound straight from the message adapter.
 */
package com.vellavel.ok;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.vellavel.ok.activity.ChatActivity;
import com.vellavel.ok.activity.GeocoderActivity;
import com.vellavel.ok.activity.PictureDetailActivity;
import com.vellavel.ok.db.ChatProvider;
import com.vellavel.ok.tool.MyInfo;
import com.zentenix.emojicon.view.People1;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** In the chat: the emoji panel, a photo's detail, a place's address. */
@RunWith(RobolectricTestRunner.class)
public class ChatPanelsTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private ChatActivity chat;

	@Before
	public void setUp() {
		// Every test binds first, because each opens the chat screen afterwards.
		BoundService.bind();
	}

	private void openChat() {
		chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
	}

	/**
	 * Writes a received message, already read and uploaded, with an optional place title and
	 * coordinates; the tests use type 1 for an image and 3 for a place.
	 */
	private void insertReceived(String type, String message, String title, double lat, double lon) {
		ContentValues v = new ContentValues();
		v.put("from_me", 0);
		v.put("jid", MyInfo.getClientJid());
		v.put("message", message);
		v.put("read", 1);
		v.put("date", System.currentTimeMillis());
		v.put("send_type", type);
		v.put("upload", "1");
		v.put("location_title", title);
		v.put("location_lat", lat);
		v.put("location_lon", lon);
		app.getContentResolver().insert(ChatProvider.CONTENT_URI, v);
	}

	/** Binds the newest message's row and answers the screen its tap on the given view opens. */
	private Intent tapInLastRow(int id) {
		ListView list = (ListView) chat.findViewById(R.id.msg_listView);
		Adapter messages = ChatHistoryTest.messages(list);
		// The last adapter position holds the newest message, since rows are kept in time order.
		View row = messages.getView(messages.getCount() - 1, null, list);
		row.findViewById(id).performClick();
		// Taken from the shadow's queue of started intents; it is null if the tap started nothing.
		return shadowOf(chat).getNextStartedActivity();
	}

	@Test
	public void emojiGoesIntoTheInputAndBackspaceTakesItOut() {
		openChat();
		chat.findViewById(R.id.face_switch_btn).performClick();
		// Idling lets the panel fragment and its first pager page be attached.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// This is the tag FragmentPagerAdapter gives page 0, found in the activity's manager
		// because the pager uses that manager.
		Fragment page = chat.getSupportFragmentManager().findFragmentByTag(
				"android:switcher:" + R.id.emojis_pager + ":0");
		GridView grid = (GridView) page.getView().findViewById(R.id.emoji_grid);
		// Position 1 taps the second emoji of the first page, People1.DATA[1]; the view argument
		// may be null.
		grid.performItemClick(null, 1, 0);
		EditText input = (EditText) chat.findViewById(R.id.input);
		assertEquals(People1.DATA[1].getEmoji(), input.getText().toString());

		chat.findViewById(R.id.emojis_backspace).performClick();
		// One backspace empties the input, so the emoji is deleted whole, whatever its char
		// length.
		assertEquals("", input.getText().toString());
	}

	@Test
	public void photoOpensFullSize() throws Exception {
		File file = new File(app.getCacheDir(), "big.png");
		FileOutputStream out = new FileOutputStream(file);
		// A real 60x40 PNG in the cache dir, so the detail screen has a file to decode.
		Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		insertReceived("1", "file://" + file.getAbsolutePath(), null, 0, 0);
		openChat();
		Intent intent = tapInLastRow(R.id.send_default);
		// The row passes the stored file URL on unchanged as pictureUrl.
		assertEquals("file://" + file.getAbsolutePath(), intent.getStringExtra("pictureUrl"));

		PictureDetailActivity detail = Robolectric.buildActivity(PictureDetailActivity.class, intent).setup().get();
		final ImageView picture = (ImageView) detail.findViewById(R.id.picture);
		// The picture loads asynchronously, so the test waits up to 10 s for a drawable.
		Local.waitFor(() -> picture.getDrawable() != null, 10000);
	}

	@Test
	@Config(shadows = PlaceGeocoder.class)
	public void placeOpensItsAddress() throws Exception {
		// The place row's coordinates, 22.5 and 113.9, and its title are what the checks below
		// rely on.
		insertReceived("3", "http://127.0.0.1:8081/okws/files/img/none.jpg", "南山", 22.5, 113.9);
		openChat();
		Intent intent = tapInLastRow(R.id.send_location_default);
		assertEquals(GeocoderActivity.class.getName(), intent.getComponent().getClassName());

		GeocoderActivity geocoder = Robolectric.buildActivity(GeocoderActivity.class, intent).setup().get();
		final TextView text = (TextView) geocoder.findViewById(R.id.address);
		Local.waitFor(() -> PlaceGeocoder.PLACE.equals(text.getText().toString()), 10000);
		// The coordinate text is lat,lon exactly as stored.
		assertEquals("22.5,113.9", ((TextView) geocoder.findViewById(R.id.coordinate)).getText().toString());
	}
}
