/*
 * Builds the location screen with PlaceGeocoder shadowing the geocoder and feeds one GPS fix
 * through the shadow location manager. A tap on send must then set result code 31 and an intent
 * carrying the path of a non-empty image file, PlaceGeocoder's place as the title, and the fix's
 * coordinates.
 */
package com.vellavel.ok;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.vellavel.ok.activity.LocationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The current place comes back to the chat as result 31 with its image, title and coordinates. */
@RunWith(RobolectricTestRunner.class)
public class LocationActivityTest {

	@Test
	@Config(shadows = PlaceGeocoder.class)
	public void currentPlaceIsAnswered() {
		Application app = RuntimeEnvironment.getApplication();
		BoundService.bind();
		LocationActivity screen = Robolectric.buildActivity(LocationActivity.class).setup().get();

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(22.54);
		fix.setLongitude(113.93);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// Runs the delivery of the fix to the screen's listeners before the tap, so the screen has
		// a place to send.
		shadowOf(Looper.getMainLooper()).idle();

		screen.findViewById(R.id.send_location).performClick();
		assertEquals(31, shadowOf(screen).getResultCode());
		Intent answer = shadowOf(screen).getResultIntent();
		// File.length returns 0 for a missing file, so this check also proves the file exists.
		assertTrue(new File(answer.getStringExtra("path")).length() > 0);
		assertEquals(PlaceGeocoder.PLACE, answer.getStringExtra("title"));
		// The 1e-9 delta only allows for rounding; the coordinates must come back as fed in.
		assertEquals(22.54, answer.getDoubleExtra("lat", 0), 1e-9);
		assertEquals(113.93, answer.getDoubleExtra("lon", 0), 1e-9);
	}
}
