package com.garmeza.mobilauto;

/**
 * A location fix: latitude and longitude in degrees, altitude in metres, accuracy in metres,
 * velocity in m/s, direction in degrees and the fix time in ms since the epoch. A value that is
 * not known is NaN (the time is 0).
 *
 * The string form (serializeToString / parse) is the seven fields separated by semicolons, in
 * the order latitude;longitude;altitude;accuracy;velocity;direction;timeStamp, each written with
 * Double/Float/Long.toString, e.g. "50.45;30.52;NaN;12.0;3.5;NaN;1700000000000".
 */
public class Location {

	protected double latitude = Double.NaN;
	protected double longitude = Double.NaN;
	protected double altitude = Double.NaN;
	protected float accuracy = Float.NaN;
	protected float velocity = Float.NaN;
	protected float direction = Float.NaN;
	protected long timeStamp = 0;

	/**
	 * Constructor
	 */
	public Location() {
	}

	/**
	 * Copy constructor
	 */
	public Location(Location location) {
		set(location);
	}

	/**
	 * Constructor from an Android fix. Values the fix does not have stay NaN.
	 */
	public Location(android.location.Location location) {
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		if (location.hasAltitude())
			altitude = location.getAltitude();
		if (location.hasAccuracy())
			accuracy = location.getAccuracy();
		if (location.hasSpeed())
			velocity = location.getSpeed();
		if (location.hasBearing())
			direction = location.getBearing();
		timeStamp = location.getTime();
	}

	/** Copies all values of the location */
	public void set(Location location) {
		latitude = location.latitude;
		longitude = location.longitude;
		altitude = location.altitude;
		accuracy = location.accuracy;
		velocity = location.velocity;
		direction = location.direction;
		timeStamp = location.timeStamp;
	}

	/** Latitude, degrees */
	public double getLatitude() {
		return latitude;
	}

	/** Sets the latitude, degrees */
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	/** Longitude, degrees */
	public double getLongitude() {
		return longitude;
	}

	/** Sets the longitude, degrees */
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	/** Altitude, metres, NaN when unknown */
	public double getAltitude() {
		return altitude;
	}

	/** Accuracy, metres, NaN when unknown */
	public float getAccuracy() {
		return accuracy;
	}

	/** Velocity, m/s, NaN when unknown */
	public float getVelocity() {
		return velocity;
	}

	/** Direction, degrees, NaN when unknown */
	public float getDirection() {
		return direction;
	}

	/** Fix time, ms since the epoch, 0 when unknown */
	public long getTimeStamp() {
		return timeStamp;
	}

	/** True when the coordinates are valid */
	public boolean isValid() {
		return IsValid(longitude, latitude);
	}

	/** True when the coordinates are numbers in range; longitude comes first */
	public static boolean IsValid(double longitude, double latitude) {
		return !Double.isNaN(longitude) && !Double.isNaN(latitude)
				&& (longitude >= -180) && (longitude <= 180) && (latitude >= -90) && (latitude <= 90);
	}

	/** Distance to the location in metres, NaN when either location is not valid */
	public float distanceTo(Location location) {
		if ((location == null) || !isValid() || !location.isValid())
			return Float.NaN;
		float[] results = new float[1];
		android.location.Location.distanceBetween(latitude, longitude, location.latitude, location.longitude, results);
		return results[0];
	}

	/** The string form, see the class description */
	public String serializeToString() {
		return Double.toString(latitude) + ";" + Double.toString(longitude) + ";" + Double.toString(altitude) + ";"
				+ Float.toString(accuracy) + ";" + Float.toString(velocity) + ";" + Float.toString(direction) + ";"
				+ Long.toString(timeStamp);
	}

	/**
	 * Reads the string form. Nothing is changed and false is returned when the text does not
	 * have that form.
	 */
	public boolean parse(String s) {
		if (s == null)
			return false;
		String[] values = s.split(";", -1);
		if (values.length != 7)
			return false;
		try {
			double _latitude = Double.parseDouble(values[0]);
			double _longitude = Double.parseDouble(values[1]);
			double _altitude = Double.parseDouble(values[2]);
			float _accuracy = Float.parseFloat(values[3]);
			float _velocity = Float.parseFloat(values[4]);
			float _direction = Float.parseFloat(values[5]);
			long _timeStamp = Long.parseLong(values[6]);
			latitude = _latitude;
			longitude = _longitude;
			altitude = _altitude;
			accuracy = _accuracy;
			velocity = _velocity;
			direction = _direction;
			timeStamp = _timeStamp;
		} catch (NumberFormatException e) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return serializeToString();
	}
}
