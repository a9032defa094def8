/*
 * A Robolectric shadow for Geocoder that reports a geocoder as present and turns any coordinates
 * into a single Address whose first line is PLACE, so tests always get the same place name.
 */
package com.vellavel.ok;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** A geocoder that names every place 深圳市南山区 (Robolectric's answers only to its own instances). */
@Implements(Geocoder.class)
public class PlaceGeocoder {

	public static final String PLACE = "深圳市南山区";

	@Implementation
	protected static boolean isPresent() {
		return true;
	}

	/**
	 * The coordinates and maxResults are ignored, and there is always exactly one result.
	 */
	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		Address address = new Address(Locale.CHINA);
		address.setAddressLine(0, PLACE);
		return Collections.singletonList(address);
	}
}
