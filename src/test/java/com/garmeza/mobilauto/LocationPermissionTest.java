/*
 * Checks the path from a refused location permission to tracking. After login the activity asks
 * for fine location, and a denied result fed back through onRequestPermissionsResult brings a
 * confirmation dialog whose YES opens the app's details in the system settings. The test then
 * grants the permission and uses a pause and resume to stand for the return from settings. After
 * that, gps updates must be requested at a 30000 ms interval, the status form must be current and
 * no update may have been offered.
 */
package com.garmeza.mobilauto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The status form's location prompt and the start of tracking. Its own class: the form checks the
 * location (and the store's update) on its first show, once in a process.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationPermissionTest {
	private final AppHarness app = new AppHarness();

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void deniedPermissionShowsLocationPromptAndGrantedOneStartsTracking() {
		PlatformHelper.setLocation(true, false);
		app.start();
		app.loginOk("101", "1111");
		ShadowActivity activity = shadowOf(app.activity.get());
		// The request comes after login returns, not within it, so it is polled for.
		app.waitFor("permission request", () -> activity.getLastRequestedPermission() != null);
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, activity.getLastRequestedPermission().requestedPermissions[0]);
		app.activity.get().onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
				new int[] {PackageManager.PERMISSION_DENIED});
		app.waitForm(DialogForm.class);
		app.waitText(text("LOCATION_SETTINGS_ENABLE_CONFIRMATION"));
		app.command(text("YES"));
		// getNextStartedActivity removes each intent it returns, so the poll works through the
		// started activities until the settings one turns up.
		app.waitFor("app details settings", () -> {
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			return intent != null && Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(intent.getAction());
		});
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		app.activity.pause().resume();
		app.waitFor("tracking at the server's interval", () -> shadowOf(PlatformHelper.platformLocationManager())
				.getLocationRequests("gps").stream().anyMatch(request -> request.getIntervalMillis() == 30000));
		app.waitForm(StatusForm.class);
		// An update offer would have stored version_code in the update_check preferences.
		assertFalse("update offered", app.activity.get().getSharedPreferences("update_check", Context.MODE_PRIVATE).contains("version_code"));
	}

	private static String text(String key) {
		return Application.getInstance().localization_getValue(key);
	}
}
