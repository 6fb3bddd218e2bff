package com.garmeza.mobilauto.location;

import com.garmeza.mobilauto.Location;

/**
 * Receives location updates. The name is the key under which a manager keeps the listener.
 */
public interface ILocationListener {

	/** A new location fix */
	void onLocationUpdated(Location location);

	/** Name of the listener, unique per manager */
	String getLocationListenerName();
}
