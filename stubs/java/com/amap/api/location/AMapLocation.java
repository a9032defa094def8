// Stand-in for the AMap location SDK's AMapLocation, which no registry serves:
// an Android Location whose extras carry "desc", the address of the place.
package com.amap.api.location;

import android.location.Location;
import android.os.Bundle;

public class AMapLocation extends Location {

	public AMapLocation(Location location, String desc) {
		super(location);
		Bundle extras = location.getExtras() != null ? new Bundle(location.getExtras()) : new Bundle();
		extras.putString("desc", desc);
		setExtras(extras);
	}
}
