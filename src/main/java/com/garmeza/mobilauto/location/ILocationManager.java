package com.garmeza.mobilauto.location;

import com.garmeza.mobilauto.Location;

/**
 * Location manager as the application sees it: the local one, or the proxy that reaches the one
 * inside the Service. Listeners are kept by name; adding a listener with a name in use replaces
 * the previous one.
 */
public interface ILocationManager {

	/** Adds (or replaces) a location listener with its request */
	boolean addListener(LocationRequest request, ILocationListener listener);

	/** Removes a location listener; null is refused */
	boolean removeListener(ILocationListener listener);

	/** The last known location, null when none is known */
	Location getLastLocation();

	/** Hands the last known location to the callback, later when none is known yet */
	boolean getLastLocationAsync(ILastLocationCallback callback);

	/** Adds (or replaces) a provider state listener */
	boolean addProviderStateListener(ILocationProviderStateListener listener);

	/** Removes a provider state listener */
	boolean removeProviderStateListener(ILocationProviderStateListener listener);

	/** Registers the listeners again, e.g. after the location settings were changed */
	boolean refresh();

	/** Removes all listeners and callbacks */
	boolean stop();
}
