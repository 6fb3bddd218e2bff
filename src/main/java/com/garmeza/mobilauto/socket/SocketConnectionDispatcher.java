/*
 * Keeps at most one socket connection open at a time by cycling through a server list on a
 * background thread, and passes that connection's events on to a parent dispatcher or to a
 * listener. run() polls once a second. It drops connections that have not become valid in time,
 * starts a new SocketConnectionImplementation on the chosen server when none exists, and asks for
 * a fresh server list after every server has been tried. Event callbacks update the connected,
 * valid and disconnected fields that run() reads, and a connection counts as valid only after
 * processValidMessage runs while it is connected. Credentials seen in outgoing login messages are
 * kept, and once login succeeds, buffered location updates are sent under those credentials.
 */
package com.garmeza.mobilauto.socket;

import com.garmeza.mobilauto.Application;
import com.garmeza.mobilauto.Comparator;
import com.garmeza.mobilauto.Defaults;
import com.garmeza.mobilauto.Location;
import com.garmeza.mobilauto.Message;
import com.garmeza.mobilauto.MessageNode;
import com.garmeza.mobilauto.PlatformUtilities;
import com.garmeza.mobilauto.ServerData;
import com.garmeza.mobilauto.ServerDataList;
import com.garmeza.mobilauto.Service;
import com.garmeza.mobilauto.Utilities;
import com.garmeza.mobilauto.location.ILocationListener;
import com.garmeza.mobilauto.location.ILocationManager;
import com.garmeza.mobilauto.location.LocationRequest;
import com.garmeza.mobilauto.location.ServiceLocalLocationManager;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SocketConnectionDispatcher extends ISocketEvents<SocketConnectionImplementation> implements Runnable, ISocket {

	/**
	 * Limit in milliseconds for a connection to become connected and valid: 20000 when a service
	 * is needed, otherwise 15000.
	 */
	private static final long timeOut = (PlatformUtilities.isServiceNeeded() ? 5000L : 0L) + 15000L;

	/**
	 * The current connection, or null once run() should create another one; cleared only by
	 * stopConnection(true).
	 */
	private SocketConnectionImplementation instance = null;
	/**
	 * Set by onSocketConnected() only when a listener exists; reset by a full stop.
	 */
	private boolean instanceConnected = false;
	/**
	 * Set only by processValidMessage while the instance is connected; together with
	 * instanceConnected it marks a working connection in run().
	 */
	private boolean instanceConnectionValid = false;
	/**
	 * Time when a connected instance was lost; zero means no pending warning. Cleared when the
	 * warning fires or a new connection is made.
	 */
	private long instanceDisconnectedDate = 0;
	private long instanceStartDate = 0;
	private ServerDataList serverDataList = null;
	private Thread thread = null;
	private long serverDataListUpdateDateTime = 0;
	/**
	 * Five minutes (300000 ms): the server list is fetched again at most once per this interval.
	 */
	private long serverDataListUpdateTimeOut = 5 * 60 * 1000;
	private long connectionNotificationInterval = SocketConnectionImplementation.waitMessageTimeout;
	
	private ISocketEvents<SocketConnectionDispatcher> socketEventParent = null;
	private ServerData lastInitialServerData = null;
	private boolean isLoginSuccessValue = false;
	
	public SocketConnectionDispatcher(ISocketEvents<SocketConnectionDispatcher> parent) {
		socketEventParent = parent;
	}
	
	public long getTimeOut() {
		return timeOut;
	}
	
	private ServerDataList getServerDataList() {
		if (serverDataList == null) {
			serverDataList = new ServerDataList();
		}
		return serverDataList;
	}
	
	/**
	 * Copies each non-null item into the own list, keeping its initial flag, then starts run() on
	 * a new thread. The thread field is assigned before start because run() loops only while it is
	 * non-null. Always returns true.
	 */
	private boolean start(ServerDataList serverDataList) {
		Utilities.log("SocketConnectionDispatcher.start()");
		thread = new Thread(this);
		if (serverDataList != null) {
			int count = serverDataList.getCount();
			for (int i = 0; i < count; i++) {
				ServerData item = serverDataList.getItem(i);
				if (item != null) {
					ServerData addedItem = getServerDataList().addItem(item);
					if (addedItem != null) {
						addedItem.setInitial(item.isInitial());
					}
				}
			}
			getServerDataList().setTaxiServiceId(serverDataList.getTaxiServiceId());
			getServerDataList().setTaxiServiceName(serverDataList.getTaxiServiceName());
			getServerDataList().setTaxiServiceSettlementName(serverDataList.getTaxiServiceSettlementName());
		}
		thread.start();
		return true;
	}
	
	/**
	 * Interrupts the given connection without touching the dispatcher's fields; null is a no-op
	 * returning true, and false means interrupt threw.
	 */
	private boolean stopConnection(SocketConnectionImplementation connection) {
		Utilities.log("SocketConnectionDispatcher.stopConnection(connection=" + connection + "):instance=" + instance + ";instanceConnected=" + instanceConnected + ";instanceStartDate=" + instanceStartDate + "(" + Utilities.dateTimeToString(instanceStartDate) + ")");
		if (connection == null) {
			return true;
		}

		try {
			connection.interrupt();	// finish the connection
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
	/**
	 * With full set, also clears the instance and its flags so the next run() tick opens a new
	 * connection; without it, the connection is only interrupted.
	 */
	private boolean stopConnection(boolean full) {
		Utilities.log("SocketConnectionDispatcher.stopConnection(full=" + full + "):instance=" + instance + ";instanceConnected=" + instanceConnected + ";instanceStartDate=" + instanceStartDate + "(" + Utilities.dateTimeToString(instanceStartDate) + ")");
		stopConnection(instance);
		if (full) {
			instance = null;				// deallocate the connection
			instanceConnected = false;
			instanceConnectionValid = false;
			instanceStartDate = 0;
		}
		return true;
	}
	
	public void run() {
		// Starts at the first item flagged initial. If none is flagged, index ends equal to the
		// count, and the range check before connecting resets it to 0.
		int index = 0;
		for (index = 0; index < getServerDataList().getCount(); index++) {
			ServerData serverData = getServerDataList().getItem(index);
			if (serverData != null && serverData.isInitial()) {
				break;
			}
		}
		boolean firstConnectionAttempt = true;
		int connectionAttemptCount = 0;
		boolean lastConnectionValid = false;
		int lastIndex = -1;
		try {
			// The loop ends when the thread is interrupted, when the one-second sleep reports
			// false, or when a failed round is not followed by a changed server list and login has
			// never succeeded.
			while (thread != null && !thread.isInterrupted()) {
				long now = Utilities.getNowDateLong();
				boolean hasConnection = false;
				if (instance != null) {
					// Only a connection that is both connected and validated resets the attempt
					// counter and enables one retry of the same server after it drops.
					if (instanceConnected && instanceConnectionValid) {
						hasConnection = true;
						connectionAttemptCount = 0; // the connection is allowed. reset the counter
						lastConnectionValid = true;
					} else if (timeOut > 0 && (instanceStartDate + timeOut < now)) {
						Utilities.log("SocketConnectionDispatcher.run():instanceStartDate=" + instanceStartDate);
						onSocketTimeout(instance);
						stopConnection(true);
					}
				}
				// Fires once when a working connection has been lost longer than
				// connectionNotificationInterval; clearing the date prevents repeats.
				if (!hasConnection && (instanceDisconnectedDate != 0) && ((Utilities.getNowDateLong() - instanceDisconnectedDate) > connectionNotificationInterval)) {
					onSocketConnectionWarning();
					instanceDisconnectedDate = 0;
				}
				if (instance == null) {
					stopConnection(true);	// deallocate the connection
					// A full round without a valid connection, e.g. three attempts for three
					// servers, triggers a server list refresh.
					if (connectionAttemptCount >= serverDataList.getCount()) {
						// Something went wrong. Check for new server list
						boolean operationStatus = false;
						// The refresh runs on the first round and then only after
						// serverDataListUpdateTimeOut has passed since the last successful update.
						if ((serverDataListUpdateDateTime == 0) || ((serverDataListUpdateDateTime + serverDataListUpdateTimeOut) < now)) {
							Utilities.log("SocketConnectionDispatcher.run():ServerDataList.update()");
							ServerDataList sdl = new ServerDataList();
							sdl.setTaxiServiceId(serverDataList.getTaxiServiceId());
							sdl.setTaxiServiceName(serverDataList.getTaxiServiceName());
							sdl.setTaxiServiceSettlementName(serverDataList.getTaxiServiceSettlementName());
							if (sdl.update(null)) {
								Utilities.log("SocketConnectionDispatcher.run():ServerDataList.update()=" + PlatformUtilities.serializeXML(sdl.serialize()));
								ISocketListener listener = getSocketListener();
								if (listener != null) {
									listener.onSocketServerDataListUpdated(sdl);
								}
								serverDataListUpdateDateTime = now;
								// The listener is told of every successful update, but the own
								// list changes only when the new one differs. Items are replaced
								// only if it is non-empty, and the replacements are marked not
								// initial.
								if (!sdl.equals(serverDataList)) {
									// the items of the new server data list are not initial
									if (!sdl.isEmpty()) {
										serverDataList.clear();
										int sdlCount = sdl.getCount();
										for (int i = 0; i < sdlCount; i++) {
											ServerData sdlItem = sdl.getItem(i);
											ServerData sdItem = serverDataList.addItem(sdlItem);
											if (sdItem != null) {
												sdItem.setInitial(false);
											}
										}
										// Restart from the first server of the replaced list.
										index = 0;
									}
									serverDataList.setTaxiServiceId(sdl.getTaxiServiceId());
									serverDataList.setTaxiServiceName(sdl.getTaxiServiceName());
									serverDataList.setTaxiServiceSettlementName(sdl.getTaxiServiceSettlementName());
									operationStatus = true;
								}
							}
						}
						// Failure is reported when the refresh was skipped, failed or returned an
						// equal list. Before any successful login this ends the thread; afterwards
						// cycling continues.
						if (!operationStatus) {
							onSocketFailure();
							if (!isLoginSuccessValue) {
								break;
							}
						}
						// Reset so the next round gets as many attempts as there are servers.
						connectionAttemptCount = 0;
					}
					connectionAttemptCount++;
					// Picks the server. The first attempt uses the index found above. After a
					// valid connection drops, the same index is retried once, recorded in
					// lastIndex. Otherwise it moves to the next server. Example: valid on server 1
					// and then lost, so server 1 is tried again; if that attempt never validates,
					// server 2 is tried next.
					if (firstConnectionAttempt) {
						firstConnectionAttempt = false;
					} else if (lastConnectionValid && (index != lastIndex)) {
						lastIndex = index;
					} else {
						index++;
						lastConnectionValid = false;
						lastIndex = -1;
					}
					// Wraps around past the end; a shrunken list also lands back on 0 here.
					if ((index < 0) || (index >= serverDataList.getCount())) {
						index = 0;
					}
					ServerData serverData = serverDataList.getItem(index);
					if (serverData != null) {
						Utilities.log("SocketConnectionDispatcher.run()::[" + connectionAttemptCount + "/" + serverDataList.getCount() + "]:[" + index + "]:" + serverData.toString());
						instance = new SocketConnectionImplementation(this);
						instance.setServerData(serverData);
						instance.start();	// create a new connection
						// The start time drives the timeout check at the top of the loop.
						instanceStartDate = now;
					}
					lastConnectionValid = false;
				}
				if (!Utilities.threadSleep(1000)) {
					break;
				}
			}
		} catch (Exception _e) {
			Utilities.log("SocketConnectionDispatcher.run():instance=" + instance + ";instanceConnected=" + instanceConnected + ";instanceStartDate=" + instanceStartDate + ";_e=" + _e.getMessage());
		}
		// On exit the connection is only interrupted; its fields are left as they are.
		if (instance != null) {
			Utilities.log("SocketConnectionDispatcher.run():instance=" + instance + ";instanceConnected=" + instanceConnected + ";instanceStartDate=" + instanceStartDate + "(" + Utilities.dateTimeToString(instanceStartDate) + ")");
			stopConnection(false);
		}
		thread = null;
	}
	
	@Override
	protected SocketConnectionImplementation getSocketEventCheckObject() {
		return instance;
	}
	
	/**
	 * The parent's listener takes precedence; the own listener is used only when the parent has
	 * none.
	 */
	@Override
	protected ISocketListener getSocketListener() {
		if (socketEventParent != null) {
			ISocketListener listener = socketEventParent.getSocketListener();
			if (listener != null) {
				return listener;
			}
		}
		return super.getSocketListener();
	}
	
	@Override
	protected boolean onSocketConnected(SocketConnectionImplementation connection) {
		Utilities.log("SocketConnectionDispatcher.ON_CONNECTED(connection=" + (connection == null ? "NULL" : connection.getServerData().toString()) + ")");
		boolean result = true;
		if (socketEventParent != null) {
			if (checkEventObject(connection)) {
				socketEventParent.onSocketConnected(this);
			} else {
				result = false;
			}
		} else {
			super.onSocketConnected(connection);
		}
		if (!result) {
			stopConnection(connection);
		}
		return result;
	}
	
	@Override
	public boolean onSocketConnected() {
		Utilities.log("SocketConnectionDispatcher.ON_CONNECTED()");
		
		// doShowWarning is true only when the gap since the last recorded disconnection exceeded
		// connectionNotificationInterval.
		boolean doShowWarning = (instanceDisconnectedDate != 0) && ((Utilities.getNowDateLong() - instanceDisconnectedDate) > connectionNotificationInterval);
		instanceDisconnectedDate = 0;
		
		ISocketListener listener = getSocketListener();
		if (listener != null) {
			instanceConnected = true;
			
			return listener.onSocketConnected(doShowWarning);
		} else {
			stopConnection(true);
			return false;
		}
	}
	
	@Override
	protected boolean onSocketMessageReceived(SocketConnectionImplementation implementation, String message, boolean isSpecial) {
		Utilities.log("SocketConnectionDispatcher.ON_READ(connection=" + (implementation == null ? "NULL" : implementation.getServerData().toString()) + ",message=" + (Utilities.isStringEmpty(message, false) ? "" : message) + ")");
		// Messages are dropped until connected. An empty message passes only when it is
		// special.
		boolean result = isConnected() && (isSpecial || !Utilities.isStringEmpty(message, false));
		if (result) {
			// A message can be flagged special by the caller or by Defaults. A special message
			// refreshes the receive time and validates the connection before it is forwarded.
			isSpecial = isSpecial || Defaults.isMessageSpecial(message);
			
			if (isSpecial) {
				processValidMessage();
			}
			
			if (socketEventParent != null) {
				result = checkEventObject(implementation) && socketEventParent.onSocketMessageReceived(this, message, isSpecial);
			} else {
				result = super.onSocketMessageReceived(implementation, message, isSpecial);
			}
		}
		
		return result;
	}
	
	/**
	 * Interrupts the connection, then follows the disconnect path only when checkEventObject
	 * accepts it, so a stale connection's error does not reset the current one.
	 */
	public boolean onSocketReadError(SocketConnectionImplementation implementation, String error) {
		Utilities.log("SocketConnectionDispatcher.ON_READ_ERROR(connection=" + (implementation == null ? "NULL" : implementation.getServerData().toString()) + ",error=" + (Utilities.isStringEmpty(error, false) ? "" : error) + ")");
		stopConnection(implementation);
		if (checkEventObject(implementation)) {
			onSocketDisconnected(implementation);
			return true;
		}
		return false;
	}

	public boolean onSocketTimeout(SocketConnectionImplementation implementation) {
		Utilities.log("SocketConnectionDispatcher.ON_TIMEOUT(connection=" + (implementation == null ? "NULL" : implementation.getServerData().toString()) + ")");
		stopConnection(implementation);
		if (checkEventObject(implementation)) {
			onSocketDisconnected(implementation);
			return true;
		}
		return false;
	}
	
	@Override
	public boolean onSocketDisconnected(SocketConnectionImplementation implementation) {
		Utilities.log("SocketConnectionDispatcher.ON_DISCONNECTED(connection=" + (implementation == null ? "NULL" : implementation.getServerData().toString()) + ")");
		stopConnection(implementation);
		if (socketEventParent != null) {
			if (!checkEventObject(implementation)) {
				return false;
			}
			socketEventParent.onSocketDisconnected(this);
		} else {
			super.onSocketDisconnected(implementation);
		}
		return true;
	}
	
	@Override
	public boolean onSocketDisconnected() {
		Utilities.log("SocketConnectionDispatcher.ON_DISCONNECTED()");
		
		boolean wasConnected = instanceConnected;
		if (instanceConnected) {
			instanceDisconnectedDate = Utilities.getNowDateLong();
		}
		
		boolean result = false;
		ISocketListener listener = getSocketListener();
		if (listener != null) {
			result = listener.onSocketDisconnected(wasConnected);
		}
		stopConnection(true);	// deallocate the connection
		return result;
	}
	
	@Override
	public boolean onSocketConnectionWarning() {
		Utilities.log("SocketConnectionDispatcher.ON_CONNECTION_WARNING()");
		if (socketEventParent != null) {
			return socketEventParent.onSocketConnectionWarning(this);
		}
		return super.onSocketConnectionWarning();
	}

	@Override
	public boolean onSocketConnectionWarning(SocketConnectionImplementation implementation) {
		Utilities.log("SocketConnectionDispatcher.ON_CONNECTION_WARNING(connection=" + (implementation == null ? "NULL" : implementation.getServerData().toString()) + ")");
		return super.onSocketConnectionWarning(implementation);
	}

	@Override
	public boolean onSocketFailure() {
		Utilities.log("SocketConnectionDispatcher.ON_FAILURE()");
		if (socketEventParent != null) {
			return socketEventParent.onSocketFailure(this);
		}
		return super.onSocketFailure();
	}

	@Override
	public boolean onSocketFailure(SocketConnectionImplementation implementation) {
		Utilities.log("SocketConnectionDispatcher.ON_FAILURE(connection=" + (implementation == null ? "NULL" : implementation.getServerData().toString()) + ")");
		stopConnection(implementation);
		return super.onSocketFailure(implementation);
	}
	
	/**
	 * Stamps the receive time on the current connection. The first time a non-initial server
	 * delivers such a message, that server becomes the list's initial item and the listener is
	 * told. lastInitialServerData stops the notice from repeating. Validity is granted only while
	 * connected.
	 */
	protected void processValidMessage() {
		if (instance != null) {
			instance.setLastReceivedMessageDateTime(Utilities.getNowDateLong());
			if (serverDataList != null) {
				ServerData serverData = instance.getServerData();
				if ((serverData != null) && (!serverData.isInitial())) {
					if ((lastInitialServerData == null || !serverData.equals(lastInitialServerData))) {
						serverDataList.setInitialItem(serverData);
						lastInitialServerData = serverData;
						ISocketListener listener = getSocketListener();
						if (listener != null) {
							listener.onSocketServerDataSetInitial(serverData);
						}
					}
				}
			}
			if (instanceConnected && !instanceConnectionValid) {
				instanceConnectionValid = true;
			}
		}
	}
	
	private boolean isConnected() {
		return (instance != null) && instanceConnected;
	}
	
	/**
	 * Login success decides whether run() keeps cycling after a failed round and whether
	 * startTracking does anything.
	 */
	protected void setLoginSuccessValue(boolean value) {
		isLoginSuccessValue = value;
	}

	@Override
	public boolean start(ServerDataList serverDataList, ISocketListener socketListener) {
		setSocketListener(socketListener);
		return start(serverDataList);
	}

	@Override
	/**
	Writes a message to server
	@param message Message that should be sent
	@return Returns true if message is sent to server and false otherwise
	*/
	public boolean write(Message message) {
		Utilities.log("SocketConnectionDispatcher.write(message=" + message + ")");
		if (isConnected() && instance != null) {
			// Credentials are captured from the outgoing message before it is sent, for later
			// location messages.
			checkLoginMessage(message);
			instance.write(message);
			return true;
		}
		return false;
	}

	@Override
	public boolean write(String message) {
		Utilities.log("SocketConnectionDispatcher.write(message=" + message + ")");
		if (isConnected() && instance != null) {
			// Parses the raw text only while a credential is still missing. Parse errors are
			// ignored and the text is sent regardless.
			if (Utilities.isStringEmpty(login, false) || Utilities.isStringEmpty(password, false)) {
				try {
					Message parsedMessage = new Message();
					if (parsedMessage.parse(message)) {
						checkLoginMessage(parsedMessage);
					}
				} catch (Exception _e) {
					// Ignore the exception here
				}
			}
			instance.write(message);
			return true;
		}
		return false;
	}

	@Override
	public boolean sendValidMessageReceived() {
		processValidMessage();
		return true;
	}

	@Override
	public boolean passLoginSuccessValue(boolean value) {
		setLoginSuccessValue(value);
		return true;
	}

	@Override
	public boolean stop(boolean isFinal) {
		stopTracking();
		try {
			if (thread != null) {
				thread.interrupt();
			}
		} catch (Exception _e) {
			Utilities.log("SocketConnectionDispatcher.stop(isFinal=" + isFinal + ")._e=" + _e.getMessage());
		}
		return true;
	}
	
	/**
	 * Filled from outgoing login messages and used to build the location list message.
	 */
	private String login = null;
	private String password = null;
	/**
	 * Returns true for any login-operation message that has a data node, even one with no matching
	 * children. Child names are trimmed and lower-cased before being compared with a and p, and a
	 * later matching child overwrites an earlier one.
	 */
	private boolean checkLoginMessage(Message message) {
		if (message == null) {
			return false;
		}
		// 22 is the login request operation
		if (message.getOperationId() != 22) {
			return false;
		}
		
		MessageNode data = message.getDataNode();
		if (data == null) {
			return false;
		}
		
		int count = data.getChildCount();
		for (int i = 0; i < count; i++) {
			MessageNode mn = data.getChild(i);
			if (mn == null) {
				continue;
			}
			String name = mn.getName().trim().toLowerCase();
			if (Comparator.compare(name, "a") == 1) {
				login = mn.getText();
			} else if (Comparator.compare(name, "p") == 1) {
				password = mn.getText();
			}
		}
		
		return true;
	}
	
	/**
	 * Under a service parent, the location manager comes from the service's local manager, with
	 * internal passed through, or null if any link is missing. Otherwise the application-wide
	 * manager is used.
	 */
	private ILocationManager getLocationManager(boolean internal) {		
		if ((socketEventParent != null) 
				&& (socketEventParent instanceof ServiceLocalSocketInterface.SocketDispatcherParent)) {
			Service service = ((ServiceLocalSocketInterface.SocketDispatcherParent)socketEventParent).getService();
			if (service != null) {
				ServiceLocalLocationManager localLocationManager = service.getLocalLocationManager();
				if (localLocationManager != null) {
					return localLocationManager.getInternalLocationManager(internal);
				}
			}
			return null;
		}
		return Application.getLocationManager();
	}

	/**
	 * The main listener triggers a send; the log listener only buffers samples between sends.
	 */
	private LocalLocationListener trackingLocationListener = null;
	private LocalLocationListener trackingLocationListenerLog = null;
	/**
	 * Buffered locations keyed by arrival time in milliseconds, not by the location's own
	 * timestamp.
	 */
	private Hashtable<Long, Location> locationList = null;

	
	@Override
	public boolean startTracking(long interval, long intervalLog) {
		// Every path returns true. Tracking is not started when the location ability is
		// unavailable or not enabled.
		if ((!PlatformUtilities.isAbilityAvailable(Application.ABILITY_LOCATION))) {
			return true;
		}
		if (!isLoginSuccessValue || (interval <= 0)) {
			stopTracking();
			return true;
		}
		if (PlatformUtilities.getAbilityEnabledStatus(Application.ABILITY_LOCATION, false, false) != Application.ABILITY_ENABLED_STATUS_ENABLED) {
			return true;
		}
		ILocationManager iLocationManager = getLocationManager(true);
		if (iLocationManager == null) {
			return true;
		}
		
		if (trackingLocationListener == null) {
			trackingLocationListener = new LocalLocationListener(false);
		}
		// The main listener's update both buffers and sends the buffer.
		iLocationManager.addListener(new LocationRequest(0, interval), trackingLocationListener);
		
		// The log listener is kept only when intervalLog is shorter than interval. For example,
		// with interval 60000 and intervalLog 10000, about six samples are sent with each main
		// update. In every other case it is removed.
		if ((intervalLog > 0) && (interval > intervalLog)) {
			if (trackingLocationListenerLog == null) {
				trackingLocationListenerLog = new LocalLocationListener(true);
			}
			iLocationManager.addListener(new LocationRequest(0, intervalLog), trackingLocationListenerLog);
		} else {
			iLocationManager.removeListener(trackingLocationListenerLog);
		}
		
		return true;
	}

	@Override
	public boolean stopTracking() {
		ILocationManager iLocationManager = getLocationManager(false);
		if (iLocationManager == null) {
			return true;
		}
		
		iLocationManager.removeListener(trackingLocationListener);
		iLocationManager.removeListener(trackingLocationListenerLog);
		
		return true;
	}

	/**
	 * Log updates are only buffered. A main update is buffered unless the same call already stored
	 * it, then the whole buffer is sent.
	 */
	private void onLocationUpdated(LocalLocationListener sender, Location location) {
		if (location == null) {
			return;
		}
				
		Utilities.log("SocketConnectionDispatcher.onLocationUpdated(location=" + (location == null ? "null" : location.toString()) + "):log=" + (trackingLocationListenerLog == sender));
		
		boolean toProcessList = false;
		if (this.trackingLocationListenerLog == sender) {
			toProcessList = locationListAdd(location);
		}
		
		if (trackingLocationListener == sender) {
			if (!toProcessList) {
				locationListAdd(location);
			}
			processLocationList();
		}
	}
	
	/**
	 * Returns false when another location already arrived in the same millisecond; that second
	 * location is dropped.
	 */
	private boolean locationListAdd(Location location) {
		if (location == null) {
			return false;
		}
		
		Long key = new Long(Utilities.getNowDateLong());
		if (locationList == null) {
			locationList = new Hashtable<Long, Location>();
		} else if (locationList.containsKey(key)) {
			return false;
		}
		
		locationList.put(key, location);
		
		return true;
	}

	/**
	 * Builds one location-list message with the stored credentials, adding valid locations in
	 * ascending arrival order. It writes only if at least one item was built and clears the buffer
	 * whether or not the write succeeds.
	 */
	private void processLocationList() {
		if ((locationList == null) || locationList.isEmpty()) {
			return;
		}
		
		// 181 is the location list operation
		Message message = Message.createMessage(181, login, password);
		
		MessageNode itemListNode = message.getItemListNode();
		if (itemListNode == null) {
			itemListNode = new MessageNode();
			message.setItemListNode(itemListNode);
		}
		Vector<Long> sortedKeys = new Vector<Long>();
		{
			Enumeration<Long> keys = locationList.keys();
			while (keys.hasMoreElements()) {
				Long key = keys.nextElement();
				if ((key == null) || (key <= 0)) { 
					continue;
				}
				Location location = locationList.get(key);
				if ((location == null) || !location.isValid()) {
					continue;
				}
				if (sortedKeys.isEmpty()) {
					sortedKeys.addElement(key);
					continue;
				}
				// keep the keys sorted in ascending order
				int count = sortedKeys.size();
				for (int i = 0; i < count; i++) {
					if (sortedKeys.elementAt(i) > key) {
						sortedKeys.insertElementAt(key, i);
						break;
					} else {
						if (i == count - 1) {  // last element
							sortedKeys.addElement(key);
							break;
						}
					}
				}
			}		
		}
		Enumeration<Long> keys = sortedKeys.elements();
		while (keys.hasMoreElements()) {
			Long key = keys.nextElement();
			if (key != null) { 
				MessageNode itemNode = locationProcess(locationList.get(key));
				if (itemNode == null) { 
					continue;
				}
				// Each item is named i and carries its arrival time as dts, next to the fix's own
				// dt.
				itemNode.setName("i");
				itemNode.addChild("dts", Long.toString(key.longValue()));
				itemListNode.addChild(itemNode);
			}
		}
		if (itemListNode.getChildCount() > 0) {
			write(message);
		}
		locationList.clear();
	}

	/**
	 * Longitude and latitude are always written. Altitude and bearing are skipped when NaN,
	 * accuracy and speed only when positive, and the timestamp only when positive.
	 */
	private MessageNode locationProcess(Location loc) {
		if ((loc == null) || !loc.isValid()) {
			return null;
		}
		
		MessageNode mn = new MessageNode();
		mn.addChild("lng", Utilities.doubleToString(loc.getLongitude()));
		mn.addChild("lat", Utilities.doubleToString(loc.getLatitude()));
		if (!Double.isNaN(loc.getAltitude())) {
			mn.addChild("alt", Utilities.doubleToString(loc.getAltitude()));
		}
		if (!Float.isNaN(loc.getAccuracy()) && (loc.getAccuracy() > 0)) {
			mn.addChild("acc", Float.toString(loc.getAccuracy()));
		}
		if (!Float.isNaN(loc.getVelocity()) && (loc.getVelocity() > 0)) {
			mn.addChild("spd", Utilities.doubleToString(loc.getVelocity()));
		}
		if (!Float.isNaN(loc.getDirection())) {
			mn.addChild("brn", Utilities.doubleToString(loc.getDirection()));
		}
		if (loc.getTimeStamp() > 0) {
			mn.addChild("dt", Long.toString(loc.getTimeStamp()));
		}
		
		return mn;
	}

	/**
	 * Forwards each update to the dispatcher, which tells the two listeners apart by identity;
	 * isLog only selects the reported name.
	 */
	private class LocalLocationListener implements ILocationListener {
		
		private static final String NAME = "tracking";
		
		private static final String NAME_LOG = "tracking.log";
		
		private boolean isLog = false;
		
		private LocalLocationListener(boolean log) {
			isLog = log;
		}

		@Override
		public void onLocationUpdated(Location location) {
			SocketConnectionDispatcher.this.onLocationUpdated(this, location);
		}

		@Override
		public String getLocationListenerName() {
			return isLog ? NAME_LOG : NAME;
		}
		
	}
	
}
