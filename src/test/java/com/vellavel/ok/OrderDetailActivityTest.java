/*
 * Checks that the order detail screen, opened with an order number in its intent, loads that order
 * and fills its six text views. The test starts the local servers, creates a user on the backend
 * and stores it in the device database. It then writes a one-order JSON file named after user[1]
 * and binds the message service. Only after that does it build the activity, and the fields are
 * expected to fill in some time later.
 */
package com.vellavel.ok;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.vellavel.ok.activity.OrderDetailActivity;
import com.vellavel.ok.db.DButil;
import com.vellavel.ok.db.MyDatabaseUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;

/** The order is fetched from the server and shown with its status words. */
@RunWith(RobolectricTestRunner.class)
public class OrderDetailActivityTest {

	@Test
	public void orderIsShown() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Local.servers(app);
		String[] user = Backend.newUser("abc123");
		MyDatabaseUtil db = DButil.getInstance(app);
		db.insertUserInfo(user[1], user[0], "abc123", "me", "", 0);
		db.close();
		Files.createDirectories(Paths.get("/tmp/ok-servers/orders"));
		// The order number is "D" plus user[1], so it differs for each new user and matches the
		// extra handed to the screen below.
		Files.write(Paths.get("/tmp/ok-servers/orders/" + user[1] + ".json"), ("[{\"orderNo\":\"D" + user[1]
				+ "\",\"summary\":\"订机票\",\"price\":\"25.5\",\"status\":4,\"payStatus\":7,"
				+ "\"detail\":\"深圳到北京\",\"createTime\":\"2015-01-01 10:00:00\"}]").getBytes("UTF-8"));
		BoundService.bind();
		final OrderDetailActivity screen = Robolectric.buildActivity(OrderDetailActivity.class,
				new Intent(app, OrderDetailActivity.class).putExtra("orderNo", "D" + user[1])).setup().get();

		// Waits up to 10 000 ms for the order number to appear; every other field is asserted
		// right after, so all are expected to be set by then.
		Local.waitFor(() -> text(screen, R.id.order_no).length() > 0, 10000);
		assertEquals("D" + user[1], text(screen, R.id.order_no));
		assertEquals("订机票", text(screen, R.id.order_theme));
		assertEquals("25.5", text(screen, R.id.order_price));
		assertEquals("执行中", text(screen, R.id.order_status));
		assertEquals("深圳到北京", text(screen, R.id.order_detail));
		assertEquals("2015-01-01 10:00:00", text(screen, R.id.order_time));
	}

	/**
	 * Reads a view's text by id; the cast throws if that id is not a TextView.
	 */
	private static String text(OrderDetailActivity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
