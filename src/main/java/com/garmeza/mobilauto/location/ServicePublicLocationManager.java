/*
 * Lets callers use a location service through broadcast intents. Requests are built with
 * Service.createIncomingMessageIntent and sent with Service.sendIncomingMessage, and replies come
 * back as broadcasts that onReceive handles. Listeners and one-shot callbacks sit in three maps,
 * keyed by listener name or by a random UUID, so the name or UUID extra in a reply picks the local
 * object to notify. The receiver is registered on demand by the add and async-request methods and
 * unregistered by stop, which also empties the maps. Every parsed location update also overwrites
 * the shared cached lastLocation.
 */
package com.garmeza.mobilauto.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.garmeza.mobilauto.Application;
import com.garmeza.mobilauto.ApplicationAndroid;
import com.garmeza.mobilauto.Location;
import com.garmeza.mobilauto.PlatformUtilities;
import com.garmeza.mobilauto.Service;
import com.garmeza.mobilauto.Utilities;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ServicePublicLocationManager extends BroadcastReceiver implements ILocationManager
{
	/**
	 * Action names and extra keys for the request intents this class builds in its add, remove,
	 * refresh and stop methods.
	 */
	public static class Actions
	{
		public static class AddListener
		{
			public static final String Name = "com.garmeza.mobilauto.Service.Location.ADD_LISTENER";
			public static class Extras
			{
				public static final String ListenerName = "listenerName";
				public static final String RequestPriority = "requestPriority";
				public static final String RequestInterval = "requestInterval";
				public static final String RequestDoSendAll = "doSendAll";
				public static final String RequestIsPassive = "isPassive";
			}
		}
		public static class RemoveListener
		{
			public static final String Name = "com.garmeza.mobilauto.Service.Location.REMOVE_LISTENER";
			public static class Extras
			{
				public static final String ListenerName = "listenerName";
			}
		}
		public static class GetLastLocation
		{
			public static final String Name = "com.garmeza.mobilauto.Service.Location.GET_LAST_LOCATION";
			public static class Extras
			{
				public static final String UUID = "uiid";
			}
		}
		public static class AddProviderStateListener
		{
			public static final String Name = "com.garmeza.mobilauto.Service.Location.ADD_PROVIDER_STATE_LISTENER";
			public static class Extras
			{
				public static final String ListenerName = "listenerName";
			}
		}
		public static class RemoveProviderStateListener
		{
			public static final String Name = "com.garmeza.mobilauto.Service.Location.REMOVE_PROVIDER_STATE_LISTENER";
			public static class Extras
			{
				public static final String ListenerName = "listenerName";
			}
		}
		public static class Refresh
		{
			public static final String Name = "com.garmeza.mobilauto.Service.Location.REFRESH";
		}
		public static class Stop
		{
			public static final String Name = "com.garmeza.mobilauto.Service.Location.STOP";
		}
	}
	/**
	 * Action names and extra keys of the reply broadcasts handled in onReceive;
	 * getReceiverIntentFilter subscribes to all three actions.
	 */
	public static class Events
	{
		public static class Actions
		{
			public static class OnLocationUpdated
			{
				public static final String Name = "com.garmeza.mobilauto.Service.LocationListener.LOCATION_UPDATED";
				public static class Extras
				{
					public static final String ListenerName = "listenerName";
					public static final String Location = "location";
				}
			}
			public static class OnProviderStateChanged
			{
				public static final String Name = "com.garmeza.mobilauto.Service.LocationListener.PROVIDER_STATE_CHANGED";
				public static class Extras
				{
					public static final String ListenerName = "listenerName";
					public static final String ProviderName = "providerName";
					public static final String State = "state";
				}
			}
			public static class OnLastLocationCallback
			{
				public static final String Name = "com.garmeza.mobilauto.Service.LocationListener.LAST_LOCATION_CALLBACK";
				public static class Extras
				{
					/**
					 * Carries back the UUID that getLastLocationAsync put into its request, so
					 * onReceive can find the pending callback.
					 */
					public static final String UUID = "uiid";
					public static final String Location = "location";
				}
			}
		}
	}

	/**
	 * Keyed by getLocationListenerName(); adding a second listener with a name already present
	 * replaces the earlier one locally.
	 */
	private final Map<String, ILocationListener> listenerMap = new
			HashMap<String, ILocationListener>();
	/**
	 * A single instance that is updated in place and also serves as its own lock; getLastLocation
	 * hands out this same object, so a caller holding it sees later updates.
	 */
	private final Location lastLocation = new Location();
	/**
	 * One entry per pending getLastLocationAsync call, removed when its reply arrives or when stop
	 * clears the map.
	 */
	private final Map<String, ILastLocationCallback> lastLocationCallbackMap = new
			HashMap<String, ILastLocationCallback>();
	private final Map<String, ILocationProviderStateListener> providerStateListenerMap = new
			HashMap<String, ILocationProviderStateListener>();
	/**
	 * Name used for the passive registration from onServiceStarted, which has no local listener
	 * object, so its updates only refresh lastLocation.
	 */
	public static final String PassiveLocationListener = "ServicePublicLocationManager.PASSIVE";
	/**
	 * Registers the passive listener with no request and no listener object.
	 */
	public void onServiceStarted() {
		this.addListener(null, null, true);
	}
	@Override
	public boolean addListener(LocationRequest request, ILocationListener listener) {
		return addListener(request, listener, false);
	}
	/**
	 * A non-passive call needs both a request and a listener. A passive call may pass neither:
	 * with null and null it sends the PASSIVE name, no priority or interval extras, doSendAll true
	 * and the passive flag.
	 */
	private boolean addListener(LocationRequest request, ILocationListener listener, boolean isPassive) {
		if((!isPassive) && ((listener == null) || (request == null)))
			return false;
		String listenerName = (listener == null) ? (isPassive ? PassiveLocationListener : null) : listener.getLocationListenerName();
		if(Utilities.isStringEmpty(listenerName, false))
			return false;
		Intent messageIntent = Service.createIncomingMessageIntent(Actions.AddListener.Name);
		if(messageIntent == null)
			return false;
		messageIntent.putExtra(Actions.AddListener.Extras.ListenerName, listenerName);
		if (request != null) {
			messageIntent.putExtra(Actions.AddListener.Extras.RequestPriority, request.getPriority());
			messageIntent.putExtra(Actions.AddListener.Extras.RequestInterval, request.getInterval());
		}
		// Without a request, sending all updates follows the passive flag, so the passive
		// registration asks for all updates.
		boolean doSendAll = (request == null) ? isPassive : request.isSendAll();
		messageIntent.putExtra(Actions.AddListener.Extras.RequestDoSendAll, doSendAll);
		if(isPassive)
			messageIntent.putExtra(Actions.AddListener.Extras.RequestIsPassive, isPassive);
		// A null listener is never stored, so updates for the passive name find no entry in
		// onReceive.
		if(listener != null) {
			synchronized (listenerMap) {
				listenerMap.put(listenerName, listener);
			}
		}
		// Registers before sending so that the reply to this request can be received.
		if(recieverContext == null)
			registerReceiver();
		return Service.sendIncomingMessage(messageIntent);
	}
	@Override
	public boolean removeListener(ILocationListener listener) {
		if(listener == null)
			return false;
		String listenerName = listener.getLocationListenerName();
		if(Utilities.isStringEmpty(listenerName, false))
			return false;
		Intent messageIntent = Service.createIncomingMessageIntent(Actions.RemoveListener.Name);
		if(messageIntent == null)
			return false;
		messageIntent.putExtra(Actions.RemoveListener.Extras.ListenerName, listenerName);
		synchronized (listenerMap) {
			listenerMap.remove(listenerName);
		}
		return Service.sendIncomingMessage(messageIntent);
	}
	@Override
	public Location getLastLocation() {
		synchronized (lastLocation) {
			return (lastLocation.isValid()) ? lastLocation : null;
		}
	}
	/**
	 * A null location is ignored. Otherwise its values are copied into the shared instance under
	 * its lock.
	 */
	public void setLastLocation(Location location) {
		if (location == null)
			return;
		synchronized (lastLocation) {
			lastLocation.set(location);
		}
	}
	@Override
	public boolean getLastLocationAsync(ILastLocationCallback callback) {
		if(callback == null)
			return false;
		Intent messageIntent = Service.createIncomingMessageIntent(Actions.GetLastLocation.Name);
		if(messageIntent == null)
			return false;
		// A fresh UUID for each call lets several pending requests each keep their own callback.
		String uuid = UUID.randomUUID().toString();
		messageIntent.putExtra(Actions.GetLastLocation.Extras.UUID, uuid);
		synchronized (lastLocationCallbackMap) {
			lastLocationCallbackMap.put(uuid, callback);
		}
		if(recieverContext == null)
			registerReceiver();
		return Service.sendIncomingMessage(messageIntent);
	}
	@Override
	public boolean addProviderStateListener(ILocationProviderStateListener listener) {
		if(listener == null)
			return false;
		String listenerName = listener.getLocationProviderStateListenerName();
		if(Utilities.isStringEmpty(listenerName, false))
			return false;
		Intent messageIntent = Service.createIncomingMessageIntent(Actions.AddProviderStateListener.Name);
		if(messageIntent == null)
			return false;
		messageIntent.putExtra(Actions.AddProviderStateListener.Extras.ListenerName, listenerName);
		synchronized (providerStateListenerMap) {
			providerStateListenerMap.put(listenerName, listener);
		}
		if(recieverContext == null)
			registerReceiver();
		return Service.sendIncomingMessage(messageIntent);
	}
	@Override
	public boolean removeProviderStateListener(ILocationProviderStateListener listener) {
		if(listener == null)
			return false;
		String listenerName = listener.getLocationProviderStateListenerName();
		if(Utilities.isStringEmpty(listenerName, false))
			return false;
		Intent messageIntent = Service.createIncomingMessageIntent(Actions.RemoveProviderStateListener.Name);
		if(messageIntent == null)
			return false;
		messageIntent.putExtra(Actions.RemoveProviderStateListener.Extras.ListenerName, listenerName);
		synchronized (providerStateListenerMap) {
			providerStateListenerMap.remove(listenerName);
		}
		return Service.sendIncomingMessage(messageIntent);
	}
	@Override
	public boolean refresh() {
		return Service.sendIncomingMessage(Actions.Refresh.Name);
	}
	/**
	 * Unregisters first so that no broadcast reaches onReceive while the maps are being cleared.
	 * The cached lastLocation is kept.
	 */
	@Override
	public boolean stop() {
		unregisterReceiver();
		synchronized (listenerMap) {
			listenerMap.clear();
		}
		synchronized (lastLocationCallbackMap) {
			lastLocationCallbackMap.clear();
		}
		synchronized (providerStateListenerMap) {
			providerStateListenerMap.clear();
		}
		return Service.sendIncomingMessage(Actions.Stop.Name);
	}

	private static IntentFilter getReceiverIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Events.Actions.OnLocationUpdated.Name);
		intentFilter.addAction(Events.Actions.OnProviderStateChanged.Name);
		intentFilter.addAction(Events.Actions.OnLastLocationCallback.Name);
		return intentFilter;
	}
	/**
	 * A non-null value means the receiver is registered; the add and async methods test it to
	 * decide whether to register.
	 */
	private android.content.Context recieverContext = null;
	/**
	 * Unregisters any earlier registration so the receiver is never registered twice. It prefers
	 * the application context from ApplicationAndroid and falls back to
	 * PlatformUtilities.getContext(). If both are null, recieverContext stays null and the next
	 * add or async call tries again.
	 */
	private void registerReceiver() {
		unregisterReceiver();
		android.content.Context context = null;
		Application application = Application.getInstance();
		if(application instanceof ApplicationAndroid) {
			android.app.Application appInstance = ((ApplicationAndroid) application).getApplicationInstance();
			if (appInstance != null)
				context = appInstance.getApplicationContext();
		}
		if(context == null)
			context = PlatformUtilities.getContext();
		recieverContext = context;
		if(recieverContext != null)
			Service.registerReceiver(recieverContext, this, getReceiverIntentFilter());
	}
	private void unregisterReceiver() {
		if(recieverContext != null) {
			Service.unregisterReceiver(recieverContext, this);
			recieverContext = null;
		}
	}
	@Override
	public void onReceive(android.content.Context context, Intent intent) {
		if(intent == null)
			return;
		String receivedAction = intent.getAction();
		if(Utilities.isStringEmpty(receivedAction, false))
			return;
		Utilities.log("ServicePublicLocationManager.onReceive():action=" + receivedAction);
		switch (receivedAction) {
			case Events.Actions.OnLocationUpdated.Name: {
				Location location = new Location();
				// An update that fails to parse is dropped. A parsed location is cached before the
				// listener lookup, so updates for the passive name or for removed listeners still
				// refresh lastLocation.
				if (!location.parse(intent.getStringExtra(Events.Actions.OnLocationUpdated.Extras.Location)))
					return;
				setLastLocation(location);
				String listenerName = intent.getStringExtra(Events.Actions.OnLocationUpdated.Extras.ListenerName);
				if(Utilities.isStringEmpty(listenerName, false))
					return;
				ILocationListener listener;
				synchronized (listenerMap) {
					listener = listenerMap.get(listenerName);
				}
				if(listener == null)
					return;
				listener.onLocationUpdated(location);
				break;
			}
			case Events.Actions.OnProviderStateChanged.Name: {
				String listenerName = intent.getStringExtra(Events.Actions.OnProviderStateChanged.Extras.ListenerName);
				if(Utilities.isStringEmpty(listenerName, false))
					return;
				ILocationProviderStateListener listener;
				synchronized (providerStateListenerMap) {
					listener = providerStateListenerMap.get(listenerName);
				}
				if(listener == null)
					return;
				// If the state extra is absent, 2 is passed as the state.
				listener.onLocationProviderStateChanged(
						intent.getStringExtra(Events.Actions.OnProviderStateChanged.Extras.ProviderName),
						intent.getIntExtra(Events.Actions.OnProviderStateChanged.Extras.State, 2)
				);
				break;
			}
			case Events.Actions.OnLastLocationCallback.Name: {
				String uuid = intent.getStringExtra(Events.Actions.OnLastLocationCallback.Extras.UUID);
				if(Utilities.isStringEmpty(uuid, false))
					return;
				ILastLocationCallback lastLocationCallback;
				synchronized (lastLocationCallbackMap) {
					// Removing the entry means a callback fires at most once. It is removed before
					// the location is parsed, so a reply whose location fails to parse drops the
					// callback without calling it.
					lastLocationCallback = lastLocationCallbackMap.remove(uuid);
				}
				if(lastLocationCallback == null)
					return;
				Location location = new Location();
				if(!location.parse(intent.getStringExtra(Events.Actions.OnLastLocationCallback.Extras.Location)))
					return;
				lastLocationCallback.onLastLocation(location);
				break;
			}
		}
	}
}
