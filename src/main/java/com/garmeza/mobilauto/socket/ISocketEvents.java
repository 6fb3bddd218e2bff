package com.garmeza.mobilauto.socket;

/**
 * Event sink for socket events raised by an event object of type T. The T-typed events pass only
 * when T is the current event object (checkEventObject); the argument-less events go to the
 * socket listener.
 */
public abstract class ISocketEvents<T> {

	private ISocketListener socketListener = null;

	/** Sets the socket listener */
	protected void setSocketListener(ISocketListener socketListener) {
		this.socketListener = socketListener;
	}

	/** Gets the socket listener, may be null */
	protected ISocketListener getSocketListener() {
		return socketListener;
	}

	/** The current event object; events of any other object are ignored */
	protected abstract T getSocketEventCheckObject();

	/** True when the object is the current event object */
	protected boolean checkEventObject(T object) {
		return (object != null) && (object == getSocketEventCheckObject());
	}

	/** Connected event of an event object */
	protected boolean onSocketConnected(T object) {
		return checkEventObject(object) && onSocketConnected();
	}

	/** Connected event, passed to the listener */
	public boolean onSocketConnected() {
		ISocketListener listener = getSocketListener();
		return (listener != null) && listener.onSocketConnected(false);
	}

	/** Message event of an event object, passed to the listener */
	protected boolean onSocketMessageReceived(T object, String message, boolean isSpecial) {
		ISocketListener listener = getSocketListener();
		return checkEventObject(object) && (listener != null) && listener.onSocketMessageReceived(message, isSpecial);
	}

	/** Disconnected event of an event object */
	public boolean onSocketDisconnected(T object) {
		return checkEventObject(object) && onSocketDisconnected();
	}

	/** Disconnected event, passed to the listener */
	public boolean onSocketDisconnected() {
		ISocketListener listener = getSocketListener();
		return (listener != null) && listener.onSocketDisconnected(false);
	}

	/** Connection warning event of an event object */
	public boolean onSocketConnectionWarning(T object) {
		return checkEventObject(object) && onSocketConnectionWarning();
	}

	/** Connection warning event, passed to the listener */
	public boolean onSocketConnectionWarning() {
		ISocketListener listener = getSocketListener();
		return (listener != null) && listener.onSocketConnectionWarning();
	}

	/** Failure event of an event object */
	public boolean onSocketFailure(T object) {
		return checkEventObject(object) && onSocketFailure();
	}

	/** Failure event, passed to the listener */
	public boolean onSocketFailure() {
		ISocketListener listener = getSocketListener();
		return (listener != null) && listener.onSocketFailure();
	}
}
