package com.garmeza.mobilauto.location;

/**
 * What a location listener asks for. Priority follows Codename One's LocationRequest: 0 - high
 * accuracy (gps), 1 - medium, 2 - low. Interval is the wanted time between updates in ms. With
 * sendAll the listener asks for every update and the interval is not used. A passive request
 * only takes the fixes that the device gets for others.
 */
public class LocationRequest {

	private int priority;
	private long interval;
	private boolean sendAll;
	private boolean passive;

	/**
	 * Constructor; one update per interval, not passive
	 */
	public LocationRequest(int priority, long interval) {
		this(priority, interval, false, false);
	}

	/**
	 * Constructor; not passive
	 */
	public LocationRequest(int priority, long interval, boolean sendAll) {
		this(priority, interval, sendAll, false);
	}

	/**
	 * Constructor; high accuracy gives priority 0, otherwise 1
	 */
	public LocationRequest(boolean isHighAccuracy, long interval, boolean sendAll) {
		this(isHighAccuracy ? 0 : 1, interval, sendAll, false);
	}

	/**
	 * Constructor
	 */
	public LocationRequest(int priority, long interval, boolean sendAll, boolean passive) {
		this.priority = priority;
		this.interval = interval;
		this.sendAll = sendAll;
		this.passive = passive;
	}

	/** Priority, 0 - high accuracy, 1 - medium, 2 - low */
	public int getPriority() {
		return priority;
	}

	/** Wanted time between updates, ms */
	public long getInterval() {
		return interval;
	}

	/** True when every update is wanted */
	public boolean isSendAll() {
		return sendAll;
	}

	/** True for a passive request */
	public boolean isPassive() {
		return passive;
	}
}
