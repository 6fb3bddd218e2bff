package com.garmeza.mobilauto;

/**
 * Receives the result of IRouteEngine.GetRoute.
 */
public interface IRouteEngineCallback {
	/** The route could not be built */
	void OnError(Object request, Throwable error);

	/** The route, one polyline per leg; null when the route has no points */
	void OnSuccess(Object request, Iterable<Iterable<Location>> response);
}
