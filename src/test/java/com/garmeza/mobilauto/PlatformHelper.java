package com.garmeza.mobilauto;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import org.robolectric.RuntimeEnvironment;

/** Shared steps of the Service, location and update tests */
final class PlatformHelper {
	private PlatformHelper() {
	}

	/** A phone with GPS; the GPS switch and the location permission as given */
	static void setLocation(boolean gpsOn, boolean permissionGranted) {
		android.app.Application application = RuntimeEnvironment.getApplication();
		if (permissionGranted) {
			shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		}
		shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
		shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
		shadowOf(platformLocationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, gpsOn);
	}

	static LocationManager platformLocationManager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}
}
