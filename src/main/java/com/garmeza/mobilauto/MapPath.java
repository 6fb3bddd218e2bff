package com.garmeza.mobilauto;

import com.codename1.maps.Coord;

/**
 * A path drawn on the map: its points and its ARGB color.
 */
public class MapPath {
	public Coord[] coordinates = null;
	public int color = 0;
}
