package com.garmeza.mobilauto.socket;

import com.garmeza.mobilauto.ServerData;
import com.garmeza.mobilauto.ServerDataList;

/**
 * Receives the socket events. StatusForm implements it.
 */
public interface ISocketListener {

	/** A connection was made; doShowWarning is true after a long disconnection */
	boolean onSocketConnected(boolean doShowWarning);

	/** A message arrived; isSpecial marks a special message, such as the keep-alive */
	boolean onSocketMessageReceived(String message, boolean isSpecial);

	/** The connection was lost; wasConnected is false when it never connected */
	boolean onSocketDisconnected(boolean wasConnected);

	/** The connection has been lost for longer than the warning interval */
	boolean onSocketConnectionWarning();

	/** No server could be reached */
	boolean onSocketFailure();

	/** A new server list was fetched */
	boolean onSocketServerDataListUpdated(ServerDataList serverDataList);

	/** The server that answered with a valid message became the initial one */
	boolean onSocketServerDataSetInitial(ServerData serverData);
}
