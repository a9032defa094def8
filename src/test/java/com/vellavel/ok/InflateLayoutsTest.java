/*
 * Inflates every layout found by reflection on R.layout inside a FragmentActivity, so layouts that
 * hold a fragment can inflate too. Each one gets a throwaway FrameLayout as parent for its layout
 * parameters but is not attached to it.
 */
package com.vellavel.ok;

import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * Every layout inflates under the app's theme with the resources it names, the chat's face
 * panel with its fragment.
 */
@RunWith(RobolectricTestRunner.class)
public class InflateLayoutsTest {

	@Test
	public void everyLayoutInflates() throws Exception {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		for (Field layout : R.layout.class.getFields()) {
			try {
				activity.getLayoutInflater().inflate(layout.getInt(null),
						new FrameLayout(activity), false);
			} catch (RuntimeException e) {
				// Only RuntimeException is caught, and it is rethrown with the layout's field name
				// so the report names the layout that failed.
				throw new AssertionError(layout.getName(), e);
			}
		}
	}
}
