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

	/**
	 * Starts the app logged out, as a new process finds it (the singletons outlive a stop), with
	 * vibration (granted at install) and notifications allowed, whose requests would otherwise hold
	 * the EDT until answered; waits while another run holds the directory port.
	 */
	static void start(AppHarness app) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.VIBRATE, Manifest.permission.POST_NOTIFICATIONS);
		long end = System.currentTimeMillis() + 180000;
		while (true) {
			try {
				app.start();
				app.edt(() -> Preferences.getInstance().setLoginSuccess(false));
				return;
			} catch (RuntimeException e) {
				if (!(e.getCause() instanceof java.net.BindException) || System.currentTimeMillis() > end) {
					throw e;
				}
				app.server.stop();
				AppHarness.sleep(2000);
			}
		}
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
