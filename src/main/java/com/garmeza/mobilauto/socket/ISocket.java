package com.garmeza.mobilauto.socket;

import com.garmeza.mobilauto.Message;
import com.garmeza.mobilauto.ServerDataList;

/**
 * The socket as the application sees it: the local dispatcher, or the proxy that reaches the
 * dispatcher inside the Service.
 */
public interface ISocket {

	/** Starts connecting to the servers of the list; events go to socketListener */
	boolean start(ServerDataList serverDataList, ISocketListener socketListener);

	/** Writes a message to the server */
	boolean write(Message message);

	/** Writes serialized message text to the server */
	boolean write(String message);

	/** Tells that a received message was valid, which marks the connection valid */
	boolean sendValidMessageReceived();

	/** Passes whether the login succeeded */
	boolean passLoginSuccessValue(boolean value);

	/** Stops the socket */
	boolean stop(boolean isFinal);

	/** Starts sending the tracked locations */
	boolean startTracking(long interval, long intervalLog);

	/** Stops sending the tracked locations */
	boolean stopTracking();
}
