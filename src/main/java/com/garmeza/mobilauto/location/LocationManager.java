package com.garmeza.mobilauto.location;

import android.os.Bundle;
import android.os.Looper;

import com.garmeza.mobilauto.Location;
import com.garmeza.mobilauto.PlatformUtilities;
import com.garmeza.mobilauto.Utilities;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Location manager on Android's LocationManager. It is used by the application when no Service
 * is needed, and inside the Service. Every listener has its own platform registration, made on the
 * main looper, so updates arrive on the main thread whatever thread registered.
 */
public class LocationManager implements ILocationManager {

	private final Map<String, ListenerEntry> listenerMap = new HashMap<String, ListenerEntry>();
	private final Map<String, ILocationProviderStateListener> providerStateListenerMap = new HashMap<String, ILocationProviderStateListener>();
	private final Vector<ILastLocationCallback> lastLocationCallbackList = new Vector<ILastLocationCallback>();
	private Location lastLocation = null;

	/** Constructor */
	public LocationManager() {
	}

	/** Android's location manager, null without a context */
	private static android.location.LocationManager getPlatformLocationManager() {
		return PlatformUtilities.getPlatformLocationManager();
	}

	@Override
	public boolean addListener(LocationRequest request, ILocationListener listener) {
		if ((request == null) || (listener == null))
			return false;
		String name = listener.getLocationListenerName();
		if (Utilities.isStringEmpty(name, false))
			return false;
		ListenerEntry entry = new ListenerEntry(request, listener);
		ListenerEntry previous;
		synchronized (listenerMap) {
			previous = listenerMap.put(name, entry);
		}
		if (previous != null)
			previous.unregister();
		return entry.register();
	}

	@Override
	public boolean removeListener(ILocationListener listener) {
		if (listener == null)
			return false;
		ListenerEntry entry;
		synchronized (listenerMap) {
			entry = listenerMap.remove(listener.getLocationListenerName());
		}
		if (entry == null)
			return false;
		entry.unregister();
		return true;
	}

	/**
	 * The last fix received. Before the first one, the newest last known fix of the platform's
	 * providers.
	 */
	@Override
	public Location getLastLocation() {
		synchronized (this) {
			if (lastLocation != null)
				return lastLocation;
		}
		android.location.LocationManager locationManager = getPlatformLocationManager();
		if (locationManager == null)
			return null;
		android.location.Location result = null;
		try {
			for (String provider : locationManager.getAllProviders()) {
				android.location.Location location = locationManager.getLastKnownLocation(provider);
				if ((location != null) && ((result == null) || (location.getTime() > result.getTime())))
					result = location;
			}
		} catch (SecurityException e) {
			// No location permission
			Utilities.log("LocationManager.getLastLocation():e=" + e.getMessage());
		}
		return (result == null) ? null : new Location(result);
	}

	/**
	 * The callback runs at once when a location is known, otherwise with the next fix that any
	 * listener receives.
	 */
	@Override
	public boolean getLastLocationAsync(ILastLocationCallback callback) {
		if (callback == null)
			return false;
		Location location = getLastLocation();
		if (location != null) {
			callback.onLastLocation(location);
		} else {
			lastLocationCallbackList.addElement(callback);
		}
		return true;
	}

	@Override
	public boolean addProviderStateListener(ILocationProviderStateListener listener) {
		if (listener == null)
			return false;
		String name = listener.getLocationProviderStateListenerName();
		if (Utilities.isStringEmpty(name, false))
			return false;
		synchronized (providerStateListenerMap) {
			providerStateListenerMap.put(name, listener);
		}
		return true;
	}

	@Override
	public boolean removeProviderStateListener(ILocationProviderStateListener listener) {
		if (listener == null)
			return false;
		synchronized (providerStateListenerMap) {
			return providerStateListenerMap.remove(listener.getLocationProviderStateListenerName()) != null;
		}
	}

	/**
	 * Registers every listener again, so a provider that was enabled meanwhile (or a permission
	 * that was granted) is taken into use.
	 */
	@Override
	public boolean refresh() {
		Vector<ListenerEntry> entries;
		synchronized (listenerMap) {
			entries = new Vector<ListenerEntry>(listenerMap.values());
		}
		for (ListenerEntry entry : entries) {
			entry.unregister();
			entry.register();
		}
		return true;
	}

	@Override
	public boolean stop() {
		Vector<ListenerEntry> entries;
		synchronized (listenerMap) {
			entries = new Vector<ListenerEntry>(listenerMap.values());
			listenerMap.clear();
		}
		for (ListenerEntry entry : entries)
			entry.unregister();
		synchronized (providerStateListenerMap) {
			providerStateListenerMap.clear();
		}
		lastLocationCallbackList.removeAllElements();
		return true;
	}

	/** Stores the fix, passes it to the listener and answers the waiting last-location callbacks */
	private void onLocationChanged(ILocationListener listener, Location location) {
		synchronized (this) {
			lastLocation = location;
		}
		Vector<ILastLocationCallback> callbacks;
		synchronized (lastLocationCallbackList) {
			callbacks = new Vector<ILastLocationCallback>(lastLocationCallbackList);
			lastLocationCallbackList.removeAllElements();
		}
		listener.onLocationUpdated(location);
		for (ILastLocationCallback callback : callbacks)
			callback.onLastLocation(location);
	}

	/** Passes a provider state to every provider state listener */
	private void onProviderStateChanged(String provider, int state) {
		Vector<ILocationProviderStateListener> listeners;
		synchronized (providerStateListenerMap) {
			listeners = new Vector<ILocationProviderStateListener>(providerStateListenerMap.values());
		}
		for (ILocationProviderStateListener listener : listeners)
			listener.onLocationProviderStateChanged(provider, state);
	}

	/**
	 * The platform provider of a request: passive for a passive request, network for medium and
	 * low accuracy while the network provider is enabled, gps otherwise.
	 */
	private static String getProvider(android.location.LocationManager locationManager, LocationRequest request) {
		if (request.isPassive())
			return android.location.LocationManager.PASSIVE_PROVIDER;
		if ((request.getPriority() != 0) && locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER))
			return android.location.LocationManager.NETWORK_PROVIDER;
		return android.location.LocationManager.GPS_PROVIDER;
	}

	/**
	 * A listener with its platform registration. Provider events are passed on as Codename One
	 * states: enabled 0, disabled 1.
	 */
	private class ListenerEntry implements android.location.LocationListener {

		private final LocationRequest request;
		private final ILocationListener listener;

		private ListenerEntry(LocationRequest request, ILocationListener listener) {
			this.request = request;
			this.listener = listener;
		}

		/**
		 * Requests updates: every update with sendAll, otherwise one per interval. Fails without
		 * the location permission or the provider.
		 */
		private boolean register() {
			android.location.LocationManager locationManager = getPlatformLocationManager();
			if (locationManager == null)
				return false;
			try {
				locationManager.requestLocationUpdates(getProvider(locationManager, request),
						request.isSendAll() ? 0 : request.getInterval(), 0, this, Looper.getMainLooper());
			} catch (RuntimeException e) {
				Utilities.log("LocationManager.register(listener=" + listener.getLocationListenerName() + "):e=" + e.getMessage());
				return false;
			}
			return true;
		}

		private void unregister() {
			android.location.LocationManager locationManager = getPlatformLocationManager();
			if (locationManager != null)
				locationManager.removeUpdates(this);
		}

		@Override
		public void onLocationChanged(android.location.Location location) {
			LocationManager.this.onLocationChanged(listener, new Location(location));
		}

		@Override
		public void onProviderEnabled(String provider) {
			onProviderStateChanged(provider, 0);
		}

		@Override
		public void onProviderDisabled(String provider) {
			onProviderStateChanged(provider, 1);
		}

		/** Called by Android before 10 only; its statuses are mapped to Codename One's */
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			onProviderStateChanged(provider, status == android.location.LocationProvider.AVAILABLE ? 0
					: (status == android.location.LocationProvider.OUT_OF_SERVICE ? 1 : 2));
		}
	}
}
