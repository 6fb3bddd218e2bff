/*
 * Stand-in for the Google Directions library com.akexorcist:googledirectionlibrary 1.1.1, whose
 * web service cannot be reached from this build. A small working replacement: the route goes from
 * the origin through the waypoints to the destination in straight legs, each leg's polyline is
 * its two points, and the callback gets it at once; a request without origin or destination gets
 * the service's INVALID_REQUEST answer, which the library hands to onDirectionSuccess.
 */
package com.akexorcist.googledirection.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer of the directions service.
 */
public class Direction {
    private String status;
    private String errorMessage;
    private List<Route> routeList = new ArrayList<Route>();

    /** legs null gives no route */
    public Direction(String status, String errorMessage, List<Leg> legs) {
        this.status = status;
        this.errorMessage = errorMessage;
        if (legs != null)
            routeList.add(new Route(legs));
    }

    public boolean isOK() {
        return "OK".equals(status);
    }

    public String getStatus() {
        return status;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public List<Route> getRouteList() {
        return routeList;
    }
}
