package com.garmeza.mobilauto;

/**
 * Builds a route through a list of points.
 */
public interface IRouteEngine {
	/**
	 * Requests the route from the first point through the others to the last. True means only
	 * that the request was sent; the result arrives later through callbackObject, together with
	 * requestObject.
	 */
	boolean GetRoute(Iterable<Location> points, Object requestObject, IRouteEngineCallback callbackObject);
}
