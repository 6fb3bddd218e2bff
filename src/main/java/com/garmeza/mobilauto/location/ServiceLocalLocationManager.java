package com.garmeza.mobilauto.location;

import android.content.Intent;

import com.garmeza.mobilauto.Location;
import com.garmeza.mobilauto.Service;

/**
 * Service-side location manager. It keeps an in-service LocationManager, registers on it one
 * stand-in listener per name that the application asked for, and sends their events back as the
 * broadcasts that ServicePublicLocationManager listens for. The dispatcher's tracking listeners
 * register on the same in-service manager directly.
 */
public class ServiceLocalLocationManager {

	private final Service service;
	private LocationManager locationManager = null;

	/** Constructor; the Service creates it */
	public ServiceLocalLocationManager(Service service) {
		this.service = service;
	}

	/** The in-service manager; created when create is true, otherwise null when there is none */
	public ILocationManager getInternalLocationManager(boolean create) {
		if ((locationManager == null) && create) {
			locationManager = new LocationManager();
		}
		return locationManager;
	}

	/** Adds (or replaces) the stand-in listener of the name */
	public void addListener(LocationRequest request, String listenerName) {
		getInternalLocationManager(true).addListener(request, new BroadcastLocationListener(listenerName));
	}

	/** Removes the stand-in listener of the name */
	public void removeListener(String listenerName) {
		if (locationManager != null) {
			locationManager.removeListener(new BroadcastLocationListener(listenerName));
		}
	}

	/** Answers with the last location, echoing the request's uuid */
	public void getLastLocationAsync(final String uuid) {
		getInternalLocationManager(true).getLastLocationAsync(new ILastLocationCallback() {
			@Override
			public void onLastLocation(Location location) {
				Intent intent = Service.createOutgoingMessageIntent(service, ServicePublicLocationManager.Events.Actions.OnLastLocationCallback.Name);
				intent.putExtra(ServicePublicLocationManager.Events.Actions.OnLastLocationCallback.Extras.UUID, uuid);
				intent.putExtra(ServicePublicLocationManager.Events.Actions.OnLastLocationCallback.Extras.Location, location.serializeToString());
				Service.sendOutgoindMessage(service, intent);
			}
		});
	}

	/** Adds (or replaces) the stand-in provider state listener of the name */
	public void addProviderStateListener(String listenerName) {
		getInternalLocationManager(true).addProviderStateListener(new BroadcastProviderStateListener(listenerName));
	}

	/** Removes the stand-in provider state listener of the name */
	public void removeProviderStateListener(String listenerName) {
		if (locationManager != null) {
			locationManager.removeProviderStateListener(new BroadcastProviderStateListener(listenerName));
		}
	}

	/** Registers the listeners again */
	public void refresh() {
		if (locationManager != null) {
			locationManager.refresh();
		}
	}

	/** Removes all listeners, the dispatcher's included, and drops the in-service manager */
	public void stop() {
		if (locationManager != null) {
			locationManager.stop();
			locationManager = null;
		}
	}

	/**
	 * Stand-in of an application listener: its updates are broadcast under its name.
	 */
	private class BroadcastLocationListener implements ILocationListener {

		private final String name;

		private BroadcastLocationListener(String name) {
			this.name = name;
		}

		@Override
		public void onLocationUpdated(Location location) {
			Intent intent = Service.createOutgoingMessageIntent(service, ServicePublicLocationManager.Events.Actions.OnLocationUpdated.Name);
			intent.putExtra(ServicePublicLocationManager.Events.Actions.OnLocationUpdated.Extras.ListenerName, name);
			intent.putExtra(ServicePublicLocationManager.Events.Actions.OnLocationUpdated.Extras.Location, location.serializeToString());
			Service.sendOutgoindMessage(service, intent);
		}

		@Override
		public String getLocationListenerName() {
			return name;
		}
	}

	/**
	 * Stand-in of an application provider state listener: its events are broadcast under its
	 * name.
	 */
	private class BroadcastProviderStateListener implements ILocationProviderStateListener {

		private final String name;

		private BroadcastProviderStateListener(String name) {
			this.name = name;
		}

		@Override
		public void onLocationProviderStateChanged(String providerName, int state) {
			Intent intent = Service.createOutgoingMessageIntent(service, ServicePublicLocationManager.Events.Actions.OnProviderStateChanged.Name);
			intent.putExtra(ServicePublicLocationManager.Events.Actions.OnProviderStateChanged.Extras.ListenerName, name);
			intent.putExtra(ServicePublicLocationManager.Events.Actions.OnProviderStateChanged.Extras.ProviderName, providerName);
			intent.putExtra(ServicePublicLocationManager.Events.Actions.OnProviderStateChanged.Extras.State, state);
			Service.sendOutgoindMessage(service, intent);
		}

		@Override
		public String getLocationProviderStateListenerName() {
			return name;
		}
	}
}
