package com.garmeza.mobilauto;

import com.codename1.maps.Coord;

/**
 * Map marker of an order point: its place, its ARGB color and its index in the order's route.
 */
public class OrderPointMapMarker {
	public Coord coordinate = null;
	public int color = 0;
	public int index = 0;
}
