/*
 * Registers a fresh user on the stub, stores it locally, binds the service and opens the chat
 * screen. A first GPS fix must end up as the user's place in the stub's users file. A second fix
 * must leave the lat_lon preferences holding the first, which shows the chat listened for one
 * place only.
 */
package com.vellavel.ok;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.vellavel.ok.activity.ChatActivity;
import com.vellavel.ok.db.DButil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A place the device reports is kept in lat_lon and sent to clientSync, once. */
@RunWith(RobolectricTestRunner.class)
public class LocationReportTest {

	@Test
	public void placeIsStoredAndSynced() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Local.servers(app);
		final String[] user = Backend.newUser("abc123");
		// Stores the new account as the local user, with user[1] as user number and user[0] as
		// mobile, so the chat can report for it.
		DButil.getInstance(app).insertUserInfo(user[1], user[0], "abc123", "me", "", 0);
		BoundService.bind();
		Robolectric.buildActivity(ChatActivity.class).setup();

		ShadowLocationManager device = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		device.simulateLocation(fix(30.25, 120.17));
		// The place is absent until the stub has handled the sync, so the test polls the file.
		Local.waitFor(() -> place(user[1]) != null, 10000);
		assertEquals(30.25, place(user[1]).getDouble("lat"), 1e-9);
		assertEquals(120.17, place(user[1]).getDouble("lon"), 1e-9);

		// the chat stopped listening after the first place
		device.simulateLocation(fix(31.0, 121.0));
		// A single idle is enough to deliver the second fix; the preferences are then compared as
		// strings, so the first fix must have been written in exactly that form.
		shadowOf(Looper.getMainLooper()).idle();
		SharedPreferences latLon = app.getSharedPreferences("lat_lon", Context.MODE_PRIVATE);
		assertEquals("30.25", latLon.getString("lat", ""));
		assertEquals("120.17", latLon.getString("lon", ""));
	}

	/**
	 * Builds a GPS fix stamped with the current time.
	 */
	private static Location fix(double lat, double lon) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setTime(System.currentTimeMillis());
		return fix;
	}

	private static JSONObject place(String userNo) throws Exception {
		// Reads the whole users file again on each call, so it always sees the stub's latest
		// write. optJSONObject gives null while no place is stored, but getJSONObject throws if
		// the user itself is missing.
		JSONObject users = new JSONObject(new String(Files.readAllBytes(Paths.get("/tmp/ok-servers/users.json")), "UTF-8"));
		return users.getJSONObject("users").getJSONObject(userNo).optJSONObject("place");
	}
}
