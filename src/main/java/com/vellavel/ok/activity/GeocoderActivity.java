/*
 * Shows a chat location: it displays the coordinates from the lat and lon extras at once, and the
 * address Geocoder finds for them once a background thread returns it; a missing extra reads as 0.
 */
package com.vellavel.ok.activity;

import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.widget.TextView;

import com.vellavel.ok.R;

import java.util.List;
import java.util.Locale;

/**
 * 查看位置：显示聊天中位置消息的地址和经纬度
 */
public class GeocoderActivity extends BaseActivity {
	TextView close_text, address, coordinate;
	double lat, lon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.geocoder);
		lat = getIntent().getDoubleExtra("lat", 0);
		lon = getIntent().getDoubleExtra("lon", 0);
		close_text = (TextView) findViewById(R.id.close_text);
		close_text.setText("位置");
		address = (TextView) findViewById(R.id.address);
		coordinate = (TextView) findViewById(R.id.coordinate);
		coordinate.setText(lat + "," + lon);
		// Geocoder may ask a server, so it runs off the main thread.
		new Thread() {
			public void run() {
				final String text = getAddress();
				runOnUiThread(new Runnable() {
					public void run() {
						address.setText(text);
					}
				});
			}
		}.start();
	}

	/**
	 * Joins every address line of the first match with no separator; no match, a null list or any
	 * exception gives the address_unknown string instead.
	 */
	private String getAddress() {
		try {
			List<Address> list = new Geocoder(this, Locale.getDefault())
					.getFromLocation(lat, lon, 1);
			if (list != null && list.size() > 0) {
				Address place = list.get(0);
				StringBuilder sb = new StringBuilder();
				// getMaxAddressLineIndex is inclusive, hence <=; it is -1 when there are no lines,
				// which gives an empty string.
				for (int i = 0; i <= place.getMaxAddressLineIndex(); i++) {
					sb.append(place.getAddressLine(i));
				}
				return sb.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return getString(R.string.address_unknown);
	}
}
