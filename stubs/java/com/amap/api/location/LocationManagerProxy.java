// Stand-in for the AMap location SDK's LocationManagerProxy, which no registry serves.
// Hands on to Android's own LocationManager: the enabled providers are asked for fixes, and every
// fix any of them reports reaches the listener once (through the passive provider) as an
// AMapLocation whose "desc" is the place's address from android.location.Geocoder, or its
// coordinates where no geocoder answers.
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationManagerProxy {

	private final Context context;
	private final LocationManager manager;
	private final Map<AMapLocationListener, LocationListener[]> requests = new HashMap<AMapLocationListener, LocationListener[]>();

	private LocationManagerProxy(Context context) {
		this.context = context;
		this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	/** provider is AMap's mode ("lbs": its mixed positioning); here every enabled provider serves it. */
	public void requestLocationData(String provider, long minTime, float minDistance, final AMapLocationListener listener) {
		removeUpdates(listener);
		LocationListener relay = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(new AMapLocation(location, describe(location)));
			}
		};
		// fixes are asked of the active providers and delivered once, through the passive one
		LocationListener driver = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
			}
		};
		for (String name : manager.getProviders(true)) {
			if (!LocationManager.PASSIVE_PROVIDER.equals(name)) {
				manager.requestLocationUpdates(name, minTime, minDistance, driver, Looper.getMainLooper());
			}
		}
		manager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, minTime, minDistance, relay, Looper.getMainLooper());
		requests.put(listener, new LocationListener[] { relay, driver });
	}

	public void removeUpdates(AMapLocationListener listener) {
		LocationListener[] pair = requests.remove(listener);
		if (pair != null) {
			manager.removeUpdates(pair[0]);
			manager.removeUpdates(pair[1]);
		}
	}

	public void destory() {
		for (LocationListener[] pair : requests.values()) {
			manager.removeUpdates(pair[0]);
			manager.removeUpdates(pair[1]);
		}
		requests.clear();
	}

	private String describe(Location location) {
		if (Geocoder.isPresent()) {
			try {
				List<Address> found = new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
				if (found != null && !found.isEmpty()) {
					Address address = found.get(0);
					StringBuilder text = new StringBuilder();
					for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
						text.append(address.getAddressLine(i));
					}
					if (text.length() > 0) {
						return text.toString();
					}
				}
			} catch (Exception e) {
				// no geocoder service: the coordinates stand for the place
			}
		}
		return location.getLatitude() + "," + location.getLongitude();
	}
}
