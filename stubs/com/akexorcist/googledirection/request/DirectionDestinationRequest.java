/*
 * Stand-in for the Google Directions library com.akexorcist:googledirectionlibrary 1.1.1, whose
 * web service cannot be reached from this build. A small working replacement: the route goes from
 * the origin through the waypoints to the destination in straight legs, each leg's polyline is
 * its two points, and the callback gets it at once; a request without origin or destination gets
 * the service's INVALID_REQUEST answer, which the library hands to onDirectionSuccess.
 */
package com.akexorcist.googledirection.request;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * A request that has its origin and may take waypoints before its destination.
 */
public class DirectionDestinationRequest {
    private String apiKey;
    private LatLng origin;
    private List<LatLng> waypoints = null;

    public DirectionDestinationRequest(String apiKey, LatLng origin) {
        this.apiKey = apiKey;
        this.origin = origin;
    }

    /** Adds waypoints, passed in the given order */
    public DirectionDestinationRequest and(List<LatLng> waypoints) {
        if (this.waypoints == null)
            this.waypoints = new ArrayList<LatLng>();
        this.waypoints.addAll(waypoints);
        return this;
    }

    public DirectionRequest to(LatLng destination) {
        return new DirectionRequest(apiKey, origin, waypoints, destination);
    }
}
