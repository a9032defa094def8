/*
 * Picks the current place to send in chat. AMap location updates arrive until the first fix that
 * carries a desc address; that fix is kept and shown, and it ends the updates. Tapping send draws
 * a small JPEG card with that address and the coordinates into the OkPhoto directory. It then
 * returns the card's path, the title, lat and lon as result 31. Sending before a usable fix only
 * shows the locating toast.
 */
package com.vellavel.ok.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.vellavel.ok.R;
import com.vellavel.ok.tool.FileDeskAllocator;
import com.vellavel.ok.tool.MyInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

/**
 * 发送位置：定位当前位置，生成位置小图，返回给聊天界面（结果码31）
 */
public class LocationActivity extends BaseActivity implements AMapLocationListener {
	TextView close_text, location_title, location_coord, send_location;
	private LocationManagerProxy aMapLocManager;
	/**
	 * Set only by a fix that has an address; null means there is no usable fix yet.
	 */
	private AMapLocation aMapLocation;
	/**
	 * The fix's desc text, which is drawn on the card and returned as the title.
	 */
	private String title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.location);
		close_text = (TextView) findViewById(R.id.close_text);
		close_text.setText("位置");
		location_title = (TextView) findViewById(R.id.location_title);
		location_coord = (TextView) findViewById(R.id.location_coord);
		send_location = (TextView) findViewById(R.id.send_location);
		send_location.setOnClickListener(this);
		aMapLocManager = LocationManagerProxy.getInstance(this);
		// Asks for updates at most every 2000 ms or 10 m; stopLocation ends them after the first
		// usable fix.
		aMapLocManager.requestLocationData("lbs", 2000, 10, this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.send_location) {
			if (aMapLocation == null) {
				MyInfo.showToast(this, getString(R.string.locating));
				return;
			}
			// A random UUID name gives each sent card its own file.
			File file = new File(FileDeskAllocator.allocateDir(this, false, "OkPhoto"),
					UUID.randomUUID() + ".jpg");
			if (!writePlaceImage(file)) {
				MyInfo.showToast(this, getString(R.string.load_failure));
				return;
			}
			Intent intent = new Intent();
			intent.putExtra("path", file.getAbsolutePath());
			intent.putExtra("title", title);
			intent.putExtra("lat", aMapLocation.getLatitude());
			intent.putExtra("lon", aMapLocation.getLongitude());
			setResult(31, intent);
			finish();
		}
	}

	/** The small image the chat shows for the place: its address and coordinates. */
	private boolean writePlaceImage(File file) {
		// The card is 240 by 120 px; the marker and both text lines are centred on x = 120, half
		// the width, with text baselines at y = 80 and y = 104.
		Bitmap bitmap = Bitmap.createBitmap(240, 120, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.rgb(0xE8, 0xF0, 0xE0));
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.RED);
		canvas.drawCircle(120, 40, 12, paint);
		paint.setColor(Color.BLACK);
		paint.setTextSize(16);
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(title, 120, 80, paint);
		canvas.drawText(location_coord.getText().toString(), 120, 104, paint);
		try {
			FileOutputStream out = new FileOutputStream(file);
			// Written at quality 90. The bitmap is recycled in finally whether or not writing
			// succeeds, and a false result keeps the screen open.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			bitmap.recycle();
		}
	}

	@Override
	public void onLocationChanged(AMapLocation location) {
		// A null location gives a null desc, which is handled like an empty one below.
		String desc = location == null ? null : location.getExtras().getString("desc");
		// like ChatActivity, a fix counts once it comes with its address
		if (desc == null || "".equals(desc)) {
			return;
		}
		aMapLocation = location;
		title = desc;
		location_title.setText(title);
		// This coordinate text is also what writePlaceImage draws on the card.
		location_coord.setText(location.getLatitude() + "," + location.getLongitude());
		stopLocation();
	}

	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * Called both after the first usable fix and from onDestroy; setting the proxy to null makes
	 * the second call do nothing.
	 */
	private void stopLocation() {
		if (aMapLocManager != null) {
			aMapLocManager.removeUpdates(this);
			aMapLocManager.destory();
		}
		aMapLocManager = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopLocation();
	}
}
