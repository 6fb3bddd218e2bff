/*
 * Stand-in for the native interface of Codename One's Google Maps library (cn1lib
 * com.codename1.googlemaps), which is not served to this build. It has only what the stand-in
 * MapContainer asks: whether the native map is there.
 */
package com.codename1.googlemaps;

import com.codename1.system.NativeInterface;

/**
 * Native side of MapContainer, registered through NativeLookup.
 */
public interface InternalNativeMaps extends NativeInterface {
}
