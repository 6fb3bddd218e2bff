package com.garmeza.mobilauto;

import com.codename1.maps.Coord;

/**
 * Map marker of the driver: the place and the heading in degrees (NaN when unknown).
 */
public class DriverMapMarker {
	public Coord coordinate = null;
	private float direction = Float.NaN;

	public void setDirection(float value) {
		direction = value;
	}
}
