package com.garmeza.mobilauto.socket;

import android.content.Context;
import android.content.Intent;

import com.garmeza.mobilauto.Message;
import com.garmeza.mobilauto.PlatformUtilities;
import com.garmeza.mobilauto.ServerData;
import com.garmeza.mobilauto.ServerDataList;
import com.garmeza.mobilauto.Service;

/**
 * Service-side socket. It runs the dispatcher inside the Service and turns every socket event into
 * the broadcast that ServicePublicSocketInterface listens for.
 */
public class ServiceLocalSocketInterface implements ISocket {

	/**
	 * Messages longer than this many characters go through the shared preferences file instead
	 * of the intent extra, which must stay well under the binder transaction limit (about 1 MB).
	 */
	private static final int LARGE_MESSAGE_LENGTH = 100000;

	private final Service service;
	private SocketConnectionDispatcher dispatcher = null;
	private final ISocketListener broadcastListener = new BroadcastSocketListener();

	/** Constructor; the Service creates it */
	public ServiceLocalSocketInterface(Service service) {
		this.service = service;
	}

	/** Name of the shared preferences file that holds a large received message under "message" */
	public static String getLargeMessagePreferencesFile(Context context) {
		return context.getPackageName() + ".ServiceLocalSocketInterface.LargeMessage";
	}

	/**
	 * Starts a new dispatcher. A dispatcher that is still running is stopped first, so a repeated
	 * start does not leave two of them. Without a listener the events are broadcast.
	 */
	@Override
	public boolean start(ServerDataList serverDataList, ISocketListener socketListener) {
		if (dispatcher != null) {
			dispatcher.stop(false);
		}
		dispatcher = new SocketConnectionDispatcher(new SocketDispatcherParent(socketListener == null ? broadcastListener : socketListener));
		return dispatcher.start(serverDataList, null);
	}

	@Override
	public boolean write(Message message) {
		return (dispatcher != null) && dispatcher.write(message);
	}

	@Override
	public boolean write(String message) {
		return (dispatcher != null) && dispatcher.write(message);
	}

	@Override
	public boolean sendValidMessageReceived() {
		return (dispatcher != null) && dispatcher.sendValidMessageReceived();
	}

	@Override
	public boolean passLoginSuccessValue(boolean value) {
		return (dispatcher != null) && dispatcher.passLoginSuccessValue(value);
	}

	/** Stops the dispatcher and drops it; its later events no longer pass the parent's check */
	@Override
	public boolean stop(boolean isFinal) {
		if (dispatcher == null) {
			return false;
		}
		dispatcher.stop(isFinal);
		dispatcher = null;
		return true;
	}

	@Override
	public boolean startTracking(long interval, long intervalLog) {
		return (dispatcher != null) && dispatcher.startTracking(interval, intervalLog);
	}

	@Override
	public boolean stopTracking() {
		return (dispatcher != null) && dispatcher.stopTracking();
	}

	/** Sends a broadcast to the application side */
	private boolean sendOutgoingMessage(Intent intent) {
		return Service.sendOutgoindMessage(service, intent);
	}

	/** Creates the broadcast intent of an event */
	private Intent createOutgoingMessageIntent(String action) {
		return Service.createOutgoingMessageIntent(service, action);
	}

	/**
	 * Parent of the dispatcher. The current dispatcher is its event object. Connect and
	 * disconnect go back to the dispatcher's own handlers, which keep its connection state and
	 * then call the listener. The other events keep the default, which goes to the listener.
	 */
	public class SocketDispatcherParent extends ISocketEvents<SocketConnectionDispatcher> {

		private SocketDispatcherParent(ISocketListener socketListener) {
			setSocketListener(socketListener);
		}

		/** The Service that runs the dispatcher */
		public Service getService() {
			return service;
		}

		@Override
		protected SocketConnectionDispatcher getSocketEventCheckObject() {
			return dispatcher;
		}

		@Override
		protected boolean onSocketConnected(SocketConnectionDispatcher object) {
			return checkEventObject(object) && object.onSocketConnected();
		}

		@Override
		public boolean onSocketDisconnected(SocketConnectionDispatcher object) {
			return checkEventObject(object) && object.onSocketDisconnected();
		}
	}

	/**
	 * Turns the socket events into the broadcasts of ServicePublicSocketInterface.Events.
	 */
	private class BroadcastSocketListener implements ISocketListener {

		@Override
		public boolean onSocketConnected(boolean doShowWarning) {
			Intent intent = createOutgoingMessageIntent(ServicePublicSocketInterface.Events.Actions.OnConnected.Name);
			intent.putExtra(ServicePublicSocketInterface.Events.Actions.OnConnected.Extras.DoShowWarning, doShowWarning);
			return sendOutgoingMessage(intent);
		}

		/**
		 * A large message is written to the preferences file with a synchronous commit before
		 * the broadcast, so the receiver finds it when it reads the file.
		 */
		@Override
		public boolean onSocketMessageReceived(String message, boolean isSpecial) {
			Intent intent = createOutgoingMessageIntent(ServicePublicSocketInterface.Events.Actions.OnMessageReceived.Name);
			boolean isLarge = (message != null) && (message.length() > LARGE_MESSAGE_LENGTH);
			if (isLarge) {
				service.getSharedPreferences(getLargeMessagePreferencesFile(service), Context.MODE_PRIVATE).edit()
					.putString("message", message)
					.commit();
			} else {
				intent.putExtra(ServicePublicSocketInterface.Events.Actions.OnMessageReceived.Extras.Message, message);
			}
			intent.putExtra(ServicePublicSocketInterface.Events.Actions.OnMessageReceived.Extras.IsLarge, isLarge);
			intent.putExtra(ServicePublicSocketInterface.Events.Actions.OnMessageReceived.Extras.IsSpecial, isSpecial);
			return sendOutgoingMessage(intent);
		}

		@Override
		public boolean onSocketDisconnected(boolean wasConnected) {
			Intent intent = createOutgoingMessageIntent(ServicePublicSocketInterface.Events.Actions.OnDisconnected.Name);
			intent.putExtra(ServicePublicSocketInterface.Events.Actions.OnDisconnected.Extras.WasConnected, wasConnected);
			return sendOutgoingMessage(intent);
		}

		@Override
		public boolean onSocketConnectionWarning() {
			return sendOutgoingMessage(createOutgoingMessageIntent(ServicePublicSocketInterface.Events.Actions.OnConnectionWarning.Name));
		}

		@Override
		public boolean onSocketFailure() {
			return sendOutgoingMessage(createOutgoingMessageIntent(ServicePublicSocketInterface.Events.Actions.OnFailure.Name));
		}

		/** The list travels as the XML of serialize(), which ServerDataList.parse(String) reads */
		@Override
		public boolean onSocketServerDataListUpdated(ServerDataList serverDataList) {
			Intent intent = createOutgoingMessageIntent(ServicePublicSocketInterface.Events.Actions.OnServerDataListUpdated.Name);
			intent.putExtra(ServicePublicSocketInterface.Events.Actions.OnServerDataListUpdated.Extras.List, PlatformUtilities.serializeXML(serverDataList.serialize()));
			return sendOutgoingMessage(intent);
		}

		/** The server data travels as its toString() form, which ServerData.parse(String) reads */
		@Override
		public boolean onSocketServerDataSetInitial(ServerData serverData) {
			Intent intent = createOutgoingMessageIntent(ServicePublicSocketInterface.Events.Actions.OnServerDataSetInitial.Name);
			intent.putExtra(ServicePublicSocketInterface.Events.Actions.OnServerDataSetInitial.Extras.Data, serverData.toString());
			return sendOutgoingMessage(intent);
		}
	}
}
