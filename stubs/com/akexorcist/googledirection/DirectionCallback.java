/*
 * Stand-in for the Google Directions library com.akexorcist:googledirectionlibrary 1.1.1, whose
 * web service cannot be reached from this build. A small working replacement: the route goes from
 * the origin through the waypoints to the destination in straight legs, each leg's polyline is
 * its two points, and the callback gets it at once; a request without origin or destination gets
 * the service's INVALID_REQUEST answer, which the library hands to onDirectionSuccess.
 */
package com.akexorcist.googledirection;

import com.akexorcist.googledirection.model.Direction;

/**
 * Receives the answer of a directions request.
 */
public interface DirectionCallback {
    /** The service answered; direction.isOK() tells whether it found a route */
    void onDirectionSuccess(Direction direction, String rawBody);

    /** The request could not be made or its answer not read */
    void onDirectionFailure(Throwable t);
}
