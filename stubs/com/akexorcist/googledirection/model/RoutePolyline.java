/*
 * Stand-in for the Google Directions library com.akexorcist:googledirectionlibrary 1.1.1, whose
 * web service cannot be reached from this build. A small working replacement: the route goes from
 * the origin through the waypoints to the destination in straight legs, each leg's polyline is
 * its two points, and the callback gets it at once; a request without origin or destination gets
 * the service's INVALID_REQUEST answer, which the library hands to onDirectionSuccess.
 */
package com.akexorcist.googledirection.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * The points of a step's line.
 */
public class RoutePolyline {
    private List<LatLng> pointList = new ArrayList<LatLng>();

    public RoutePolyline(LatLng from, LatLng to) {
        pointList.add(from);
        pointList.add(to);
    }

    public List<LatLng> getPointList() {
        return pointList;
    }
}
