/*
 * Turns an ordered set of locations into a driving route by querying the Google Directions web
 * service through the GoogleDirection library, and reports the outcome asynchronously through an
 * IRouteEngineCallback. GetRoute checks that there are at least two points, splits them into
 * start, waypoints and end, and sends one request, returning before any answer arrives. The
 * anonymous DirectionCallback either converts the response's step polylines into Location vectors,
 * one per leg, or maps service statuses and transport failures to errors. Each callback call
 * carries the caller's requestObject back unchanged, so the caller can match replies to requests.
 */
package com.garmeza.mobilauto;

import com.akexorcist.googledirection.DirectionCallback;
import com.akexorcist.googledirection.GoogleDirection;
import com.akexorcist.googledirection.model.Direction;
import com.akexorcist.googledirection.model.Leg;
import com.akexorcist.googledirection.model.Route;
import com.akexorcist.googledirection.model.RoutePolyline;
import com.akexorcist.googledirection.model.Step;
import com.akexorcist.googledirection.request.DirectionDestinationRequest;
import com.google.android.gms.maps.model.LatLng;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class GoogleRouteEngine implements IRouteEngine {
    /**
     * Reported instead of a generic Throwable when the service status is OVER_QUERY_LIMIT, so
     * callers can tell rate limiting apart from other failures.
     */
    public class OverQueryLimitException extends Throwable {
    }

    public class OverDailyLimitException extends Throwable {
    }

    @Override
    public boolean GetRoute(Iterable<Location> points, final Object requestObject, final IRouteEngineCallback callbackObject) {
        // Advances a fresh iterator at most twice just to prove two elements exist; the iterable
        // is traversed again below, so it must yield the same elements on a second pass.
        boolean hasStartAndEnd = false;
        if (points != null) {
            Iterator<Location> pointsIterator = points.iterator();
            if (pointsIterator.hasNext()) {
                pointsIterator.next();
                if (pointsIterator.hasNext()) {
                    hasStartAndEnd = true;
                }
            }
        }
        // Null input or fewer than two points fails synchronously: the callback, if any, gets the
        // error and false is returned without sending a request.
        if (!hasStartAndEnd) {
            if (callbackObject != null)
                callbackObject.OnError(requestObject, new Throwable("incorrect points"));
            return false;
        }

        // First point is the start, last point is the end, everything in between is a waypoint
        LatLng StartPos = null;
        Vector<LatLng> WayPoints = null;
        LatLng EndPos = null;
        boolean first = true;
        Iterator<Location> pointsIterator = points.iterator();
        // The hasNext lookahead decides each role: the first element is the start, an element
        // followed by another is a waypoint, and the one with nothing after it is the end. For
        // example A, B, C, D gives start A, waypoints B and C, end D; with only A, B the waypoint
        // vector stays null.
        while (pointsIterator.hasNext()) {
            Location point = pointsIterator.next();
            final LatLng latLng = new LatLng(point.getLatitude(), point.getLongitude());
            if (first) {
                StartPos = latLng;
                first = false;
            } else if (pointsIterator.hasNext()) {
                if (WayPoints == null)
                    WayPoints = new Vector<LatLng>();
                WayPoints.add(latLng);
            } else
                EndPos = latLng;
        }

        DirectionDestinationRequest request = GoogleDirection.withServerKey(Application.getInstance().getGoogleMapsWebApiKey()).from(StartPos);
        // Waypoints are attached only when there is at least one.
        if (WayPoints != null)
            request = request.and(WayPoints);
        // Waypoints are kept in the given order and a single route is requested; execute works
        // asynchronously, so the result arrives in one of the two methods below.
        request.to(EndPos)
                .optimizeWaypoints(false)
                .alternativeRoute(false)
                .transportMode("driving")
                .unit("metric")
                .execute(new DirectionCallback() {
                    @Override
                    public void onDirectionSuccess(Direction direction, String rawBody) {
                        if (direction.isOK()) {
                            Vector<Vector<Location>> polylines = null;
                            List<Route> routes = direction.getRouteList();
                            if (routes != null) {
                                // Only the first route that has legs is used
                                for (Route r : routes) {
                                    List<Leg> legs = r.getLegList();
                                    if (legs == null)
                                        continue;
                                    // Starts this route's collection empty so that nothing from
                                    // the data is mixed across routes.
                                    polylines = null;
                                    for (Leg l : legs) {
                                        List<Step> steps = l.getStepList();
                                        if (steps == null)
                                            continue;
                                        // One polyline per leg
                                        Vector<Location> polyline = null;
                                        for (Step s : steps) {
                                            RoutePolyline p = s.getPolyline();
                                            if (p == null)
                                                continue;
                                            List<LatLng> pointList = p.getPointList();
                                            if (pointList == null)
                                                continue;
                                            for (LatLng pos : pointList) {
                                                // Each leg's polyline is created on its first point,
                                                // so a leg whose steps hold no points adds no entry,
                                                // and the points of consecutive steps are joined in
                                                // order into the same polyline.
                                                if (polyline == null) {
                                                    if (polylines == null)
                                                        polylines = new Vector<Vector<Location>>();
                                                    polylines.add(new Vector<Location>());
                                                    polyline = polylines.lastElement();
                                                }
                                                Location loc = new Location();
                                                loc.setLatitude(pos.latitude);
                                                loc.setLongitude(pos.longitude);
                                                polyline.add(loc);
                                            }
                                        }
                                    }
                                    break;
                                }
                            }
                            // Polylines stay null when no route with legs had any points, and the
                            // callback then gets null rather than an empty collection.
                            if (callbackObject != null)
                                callbackObject.OnSuccess(requestObject, polylines == null ? null : new Vector<Iterable<Location>>(polylines));
                        } else {
                            if (callbackObject != null) {
                                String status = direction.getStatus();
                                // Only OVER_QUERY_LIMIT gets its own exception type; every other
                                // non-OK status becomes a Throwable carrying the service's error
                                // message.
                                switch (status) {
                                    case "OVER_QUERY_LIMIT":
                                        callbackObject.OnError(requestObject, new OverQueryLimitException());
                                        break;
                                    default:
                                        callbackObject.OnError(requestObject, new Throwable("API returned error: " + direction.getErrorMessage()));
                                        break;
                                }
                            }
                        }
                    }

                    @Override
                    public void onDirectionFailure(Throwable t) {
                        // Network or parsing failures from the library are forwarded as they are.
                        if (callbackObject != null)
                            callbackObject.OnError(requestObject, t);
                    }
                });
        // True only means the request was dispatched; success or failure is reported later through
        // the callback.
        return true;
    }
}
