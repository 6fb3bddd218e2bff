/*
 * Stand-in for the Google Directions library com.akexorcist:googledirectionlibrary 1.1.1, whose
 * web service cannot be reached from this build. A small working replacement: the route goes from
 * the origin through the waypoints to the destination in straight legs, each leg's polyline is
 * its two points, and the callback gets it at once; a request without origin or destination gets
 * the service's INVALID_REQUEST answer, which the library hands to onDirectionSuccess.
 */
package com.akexorcist.googledirection.request;

import com.akexorcist.googledirection.DirectionCallback;
import com.akexorcist.googledirection.model.Direction;
import com.akexorcist.googledirection.model.Leg;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * A complete request. The options are kept but change nothing: the stand-in always answers with
 * one route of straight legs in the given order.
 */
public class DirectionRequest {
    private String apiKey;
    private LatLng origin;
    private List<LatLng> waypoints;
    private LatLng destination;
    private boolean optimizeWaypoints = false;
    private boolean alternativeRoute = false;
    private String transportMode = null;
    private String unit = null;

    public DirectionRequest(String apiKey, LatLng origin, List<LatLng> waypoints, LatLng destination) {
        this.apiKey = apiKey;
        this.origin = origin;
        this.waypoints = waypoints;
        this.destination = destination;
    }

    public DirectionRequest optimizeWaypoints(boolean optimizeWaypoints) {
        this.optimizeWaypoints = optimizeWaypoints;
        return this;
    }

    public DirectionRequest alternativeRoute(boolean alternativeRoute) {
        this.alternativeRoute = alternativeRoute;
        return this;
    }

    public DirectionRequest transportMode(String transportMode) {
        this.transportMode = transportMode;
        return this;
    }

    public DirectionRequest unit(String unit) {
        this.unit = unit;
        return this;
    }

    /** Answers at once on the calling thread */
    public void execute(DirectionCallback callback) {
        if (callback == null)
            return;
        if (origin == null || destination == null) {
            callback.onDirectionSuccess(new Direction("INVALID_REQUEST", "Invalid request. Missing the '" + (origin == null ? "origin" : "destination") + "' parameter.", null), null);
            return;
        }
        List<LatLng> points = new ArrayList<LatLng>();
        points.add(origin);
        if (waypoints != null)
            points.addAll(waypoints);
        points.add(destination);
        List<Leg> legs = new ArrayList<Leg>();
        for (int i = 1; i < points.size(); i++)
            legs.add(new Leg(points.get(i - 1), points.get(i)));
        callback.onDirectionSuccess(new Direction("OK", null, legs), null);
    }
}
