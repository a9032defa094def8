/*
 * Tests the album grid screen with ten photo paths and photoSize 0. Pressing ok with nothing
 * ticked gives a toast. Nine taps tick only eight and raise the limit toast. A second tap on photo
 * 0 unticks it and frees a slot for photo 9. Ok then finishes with result code 13 and the ticked
 * paths.
 */
package com.vellavel.ok;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.vellavel.ok.activity.ShowImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** In the album grid at most 8 photos are ticked, a second tap unticks, and the ticked ones are returned. */
@RunWith(RobolectricTestRunner.class)
public class ShowImageActivityTest {

	@Test
	public void atMostEightAreTickedAndReturned() {
		ArrayList<String> photos = new ArrayList<String>();
		for (int i = 0; i < 10; i++) {
			photos.add("/sdcard/DCIM/p" + i + ".jpg");
		}
		BoundService.bind();
		ShowImageActivity screen = Robolectric.buildActivity(ShowImageActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ShowImageActivity.class)
						.putStringArrayListExtra("data", photos).putExtra("photoSize", 0)).setup().get();
		GridView grid = (GridView) screen.findViewById(R.id.child_grid);

		screen.findViewById(R.id.ok).performClick();
		assertEquals("请选择照片", ShadowToast.getTextOfLatestToast());
		// Taps p0 to p8; the ninth tap is refused with the toast, so p8 stays unticked.
		for (int i = 0; i < 9; i++) {
			grid.performItemClick(grid.getChildAt(i), i, i);
		}
		assertEquals("最多允许在勾选8张", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, mark(grid, 0));
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertEquals(View.GONE, mark(grid, 0));
		grid.performItemClick(grid.getChildAt(9), 9, 9);

		screen.findViewById(R.id.ok).performClick();
		assertEquals(13, shadowOf(screen).getResultCode());
		// p0 was unticked and p8 refused, so the expected list is p1 to p7 followed by p9.
		assertEquals(Arrays.asList("/sdcard/DCIM/p1.jpg", "/sdcard/DCIM/p2.jpg", "/sdcard/DCIM/p3.jpg", "/sdcard/DCIM/p4.jpg",
				"/sdcard/DCIM/p5.jpg", "/sdcard/DCIM/p6.jpg", "/sdcard/DCIM/p7.jpg", "/sdcard/DCIM/p9.jpg"),
				shadowOf(screen).getResultIntent().getStringArrayListExtra("select_image"));
	}

	/**
	 * Visibility of the row's tick mark: VISIBLE means ticked, GONE means not.
	 */
	private static int mark(GridView grid, int position) {
		return grid.getChildAt(position).findViewById(R.id.child_check).getVisibility();
	}
}
