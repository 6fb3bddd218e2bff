package com.garmeza.mobilauto;

import com.codename1.googlemaps.InternalNativeMaps;

/**
 * The native map implementation that OrderForm registers for InternalNativeMaps. On Android the
 * native map is always there.
 */
public class InternalNativeMapsImpl implements InternalNativeMaps {
	public boolean isSupported() {
		return true;
	}
}
