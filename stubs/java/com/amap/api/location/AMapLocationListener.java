// Stand-in for the AMap location SDK's listener, which no registry serves:
// an Android LocationListener that is also told of each AMapLocation.
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {

	void onLocationChanged(AMapLocation location);
}
