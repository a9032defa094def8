/*
 * Drives the order list screen through paging and a tap. Twelve orders are written for a fresh
 * user, so the first load shows 10 rows plus the loading footer, for a count of 11. A scroll that
 * stops with the footer in view brings the last 2, for a count of 13. A tap on row 11 must start
 * the detail screen with that order's number, and a pause and resume must reload from the first
 * page under a single footer.
 */
package com.vellavel.ok;

import android.app.Application;
import android.content.Intent;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.vellavel.ok.activity.OrderDetailActivity;
import com.vellavel.ok.activity.OrderListActivity;
import com.vellavel.ok.db.DButil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The orders come in pages of 10 as the list scrolls to its end; a tap opens the detail. */
@RunWith(RobolectricTestRunner.class)
public class OrderListActivityTest {

	@Test
	public void pagesAndTap() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Local.servers(app);
		String[] user = Backend.newUser("abc123");
		DButil.getInstance(app).insertUserInfo(user[1], user[0], "abc123", "me", "", 0);
		StringBuilder orders = new StringBuilder("[");
		// Order i gets number Ni, summary 单i and price i.5; only order 0 has payStatus 4, which
		// its row shows as 支付失败, while the others have 7, shown as 完成.
		for (int i = 0; i < 12; i++) {
			orders.append(i == 0 ? "" : ",").append("{\"orderNo\":\"N").append(i).append("\",\"summary\":\"单")
					.append(i).append("\",\"price\":\"").append(i).append(".5\",\"status\":16,\"payStatus\":")
					.append(i == 0 ? 4 : 7).append("}");
		}
		Files.createDirectories(Paths.get("/tmp/ok-servers/orders"));
		Files.write(Paths.get("/tmp/ok-servers/orders/" + user[1] + ".json"), (orders + "]").getBytes("UTF-8"));
		BoundService.bind();
		ActivityController<OrderListActivity> controller = Robolectric.buildActivity(OrderListActivity.class).setup();
		final OrderListActivity screen = controller.get();
		final ListView list = (ListView) screen.findViewById(R.id.order_list);

		// The adapter count includes the footer, so 10 orders give 10 + 1; the null check covers
		// the time before the adapter is set.
		Local.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 10 + 1, 10000);
		assertEquals("单0 0.5 支付失败", row(list, 0));
		assertEquals("单1 1.5 完成", row(list, 1));

		// the user lifts the finger with the footer in sight
		screen.onScroll(list, 5, 6, 11);
		// First visible 5 plus 6 visible reaches the total of 11, so the last visible item is
		// position 10, the footer, when the scroll turns idle.
		screen.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		Local.waitFor(() -> list.getAdapter().getCount() == 12 + 1, 10000);
		assertEquals("单11 11.5 完成", row(list, 11));

		// Position 11 is the twelfth order, N11; the footer has moved to position 12.
		list.performItemClick(null, 11, 11);
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(OrderDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("N11", next.getStringExtra("orderNo"));
		// the list takes no tap on its "loading more" footer as an order's
		assertFalse(list.getAdapter().isEnabled(12));

		// back from the detail the first page comes again, under one footer
		controller.pause().resume();
		// A count below 13 shows the list was loaded again from its first page rather than kept.
		Local.waitFor(() -> list.getAdapter().getCount() < 12 + 1, 10000);
		// Each reload must reuse the one footer, not add another.
		assertEquals(1, list.getFooterViewsCount());
	}

	/**
	 * Builds a fresh row view for the position and joins its title, amount and pay status with
	 * spaces, e.g. "单1 1.5 完成".
	 */
	private static String row(ListView list, int position) {
		android.view.View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.order_title)).getText() + " "
				+ ((TextView) row.findViewById(R.id.order_amount)).getText() + " "
				+ ((TextView) row.findViewById(R.id.order_pay_status)).getText();
	}
}
