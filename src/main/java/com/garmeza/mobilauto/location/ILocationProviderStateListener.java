package com.garmeza.mobilauto.location;

/**
 * Receives location provider state changes. States follow Codename One's LocationManager:
 * 0 - available, 1 - out of service, 2 - temporarily unavailable.
 */
public interface ILocationProviderStateListener {

	/** The state of the provider (e.g. "gps") changed */
	void onLocationProviderStateChanged(String providerName, int state);

	/** Name of the listener, unique per manager */
	String getLocationProviderStateListenerName();
}
