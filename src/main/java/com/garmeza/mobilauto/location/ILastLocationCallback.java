package com.garmeza.mobilauto.location;

import com.garmeza.mobilauto.Location;

/**
 * Receives the answer of ILocationManager.getLastLocationAsync.
 */
public interface ILastLocationCallback {

	/** The last known location */
	void onLastLocation(Location location);
}
