package com.garmeza.mobilauto;

/**
 * Gives the route engine the app uses: a GoogleRouteEngine, which asks the directions service
 * with the key of Application.getGoogleMapsWebApiKey().
 */
public class RouteEngine {
	private static IRouteEngine instance = null;

	public static synchronized IRouteEngine getInstance() {
		if (instance == null)
			instance = new GoogleRouteEngine();
		return instance;
	}
}
