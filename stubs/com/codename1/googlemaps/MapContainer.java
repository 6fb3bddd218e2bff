/*
 * Stand-in for MapContainer of Codename One's Google Maps library (cn1lib com.codename1.googlemaps,
 * in the customised form the app uses: markers and paths given as the app's own marker and path
 * objects). The library is not served to this build, and a map renderer is not rebuilt: this
 * container keeps the markers, paths, zoom and bounds that the app sets, says whether the native
 * map is there through the InternalNativeMaps registered with NativeLookup, and paints a plain
 * placeholder (a solid background and the paths as lines, no tiles).
 */
package com.codename1.googlemaps;

import com.codename1.maps.BoundingBox;
import com.codename1.maps.Coord;
import com.codename1.system.NativeLookup;
import com.codename1.ui.Container;
import com.codename1.ui.Graphics;
import com.codename1.ui.events.ActionListener;
import com.garmeza.mobilauto.DriverMapMarker;
import com.garmeza.mobilauto.MapPath;
import com.garmeza.mobilauto.OrderPointMapMarker;

import java.util.Vector;

/**
 * Map view holding markers and paths.
 */
public class MapContainer extends Container {
    private static final int MAX_ZOOM = 20;
    private static final int COLOR_BACKGROUND = 0xdddddd;

    /**
     * A marker or path placed on the map.
     */
    public static class MapObject {
        private Object object;

        private MapObject(Object object) {
            this.object = object;
        }
    }

    private InternalNativeMaps internalNative = null;
    private Vector<MapObject> mapObjects = new Vector<MapObject>();
    private Coord center = null;
    private int zoom = 0;
    private BoundingBox bounds = null;

    public MapContainer() {
        internalNative = NativeLookup.create(InternalNativeMaps.class);
    }

    /** True when a native map implementation is registered and supported */
    public boolean isNativeMaps() {
        return internalNative != null && internalNative.isSupported();
    }

    public MapObject addMarker(OrderPointMapMarker marker, ActionListener listener) {
        return addMapObject(marker);
    }

    public MapObject addMarker(DriverMapMarker marker, ActionListener listener) {
        return addMapObject(marker);
    }

    public MapObject addPath(MapPath path) {
        return addMapObject(path);
    }

    private MapObject addMapObject(Object object) {
        MapObject mapObject = new MapObject(object);
        mapObjects.add(mapObject);
        repaint();
        return mapObject;
    }

    public void removeMapObject(MapObject mapObject) {
        mapObjects.remove(mapObject);
        repaint();
    }

    /** Removes every marker and path */
    public void clearMapLayers() {
        mapObjects.clear();
        repaint();
    }

    public int getMaxZoom() {
        return MAX_ZOOM;
    }

    /** Centers the map on coord at the zoom level */
    public void zoom(Coord coord, int zoom) {
        this.center = coord;
        this.zoom = zoom;
        this.bounds = null;
        repaint();
    }

    /** Shows the area of boundingBox */
    public void fitBounds(BoundingBox boundingBox) {
        this.bounds = boundingBox;
        this.center = null;
        repaint();
    }

    /**
     * The shown area is the last fitted bounds, or the span of the zoom level around the last
     * center (360 degrees at zoom 0, half of it for each level).
     */
    public void paint(Graphics g) {
        g.setColor(COLOR_BACKGROUND);
        g.fillRect(getX(), getY(), getWidth(), getHeight());

        double latitudeMin, longitudeMin, latitudeMax, longitudeMax;
        if (bounds != null) {
            latitudeMin = bounds.getSouthWest().getLatitude();
            longitudeMin = bounds.getSouthWest().getLongitude();
            latitudeMax = bounds.getNorthEast().getLatitude();
            longitudeMax = bounds.getNorthEast().getLongitude();
        } else if (center != null) {
            double span = 360.0 / Math.pow(2, zoom);
            latitudeMin = center.getLatitude() - span / 2;
            longitudeMin = center.getLongitude() - span / 2;
            latitudeMax = center.getLatitude() + span / 2;
            longitudeMax = center.getLongitude() + span / 2;
        } else
            return;
        if (latitudeMax <= latitudeMin || longitudeMax <= longitudeMin)
            return;

        int alpha = g.getAlpha();
        for (MapObject mapObject : mapObjects) {
            if (!(mapObject.object instanceof MapPath))
                continue;
            MapPath path = (MapPath) mapObject.object;
            if (path.coordinates == null)
                continue;
            g.setColor(path.color & 0xffffff);
            g.setAlpha(path.color >>> 24);
            for (int i = 1; i < path.coordinates.length; i++) {
                Coord from = path.coordinates[i - 1];
                Coord to = path.coordinates[i];
                g.drawLine(
                        getX() + (int) ((from.getLongitude() - longitudeMin) / (longitudeMax - longitudeMin) * getWidth()),
                        getY() + (int) ((latitudeMax - from.getLatitude()) / (latitudeMax - latitudeMin) * getHeight()),
                        getX() + (int) ((to.getLongitude() - longitudeMin) / (longitudeMax - longitudeMin) * getWidth()),
                        getY() + (int) ((latitudeMax - to.getLatitude()) / (latitudeMax - latitudeMin) * getHeight()));
            }
        }
        g.setAlpha(alpha);
    }
}
