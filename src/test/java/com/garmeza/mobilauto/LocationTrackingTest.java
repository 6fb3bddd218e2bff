package com.garmeza.mobilauto;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.garmeza.mobilauto.location.ILocationListener;
import com.garmeza.mobilauto.location.LocationRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Location through the Service. Its own class: the status form starts tracking on its first show,
 * once in a process.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationTrackingTest {
	private final AppHarness app = new AppHarness();

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void fixReachesNamedListenerAndGoesToServerAfterLogin() {
		PlatformHelper.setLocation(true, true);
		app.start();
		app.loginOk("101", "1111");
		// The app registers with the platform only some time after login, and a fix simulated
		// before that would reach no listener.
		app.waitFor("tracking on gps", () -> !shadowOf(PlatformHelper.platformLocationManager()).getLocationUpdateListeners("gps").isEmpty());
		List<Location> received = new ArrayList<>();
		app.edt(() -> Application.getLocationManager().addListener(new LocationRequest(0, 0, true), new ILocationListener() {
			public void onLocationUpdated(Location location) {
				received.add(location);
			}

			public String getLocationListenerName() {
				return "test";
			}
		}));
		app.pump();
		android.location.Location fix = new android.location.Location("gps");
		fix.setLatitude(50.45);
		fix.setLongitude(30.52);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		shadowOf(PlatformHelper.platformLocationManager()).simulateLocation(fix);
		app.waitFor("fix at the named listener", () -> !received.isEmpty());
		assertEquals(50.45, received.get(0).getLatitude(), 1e-9);
		app.waitFor("location list 181 at the server", () -> !app.server.getLocations().isEmpty());
		Map<String, String> point = app.server.getLocations().get(0);
		assertEquals("101", point.get("login"));
		assertEquals(50.45, Double.parseDouble(point.get("lat")), 1e-9);
		assertEquals(30.52, Double.parseDouble(point.get("lng")), 1e-9);
	}
}
