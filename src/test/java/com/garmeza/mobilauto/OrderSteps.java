package com.garmeza.mobilauto;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.codename1.ui.Display;
import com.codename1.ui.TextAreaButton;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * Steps of the order, sector and map tests on top of AppHarness: a start as a new process, the
 * driver's taps on list rows, the messages the server got, the device's location.
 */
class OrderSteps {
	/** The orders of the server's data file, by a part of their text */
	static final String ORDER_5001 = "Obolonskyi av 1, 2 passengers";
	static final String ORDER_5002 = "Holosiivska st 7, non-cash";
	static final String ORDER_5004 = "Holosiivska st 7 - Khreshchatyk 22";

	private final AppHarness app;

	OrderSteps(AppHarness app) {
		this.app = app;
	}

	/** Starts the server and the app as a new process would find it (the app's singletons outlive a stop) */
	void start() {
		app.start();
		app.edt(() -> {
			clearFilterAndSort();
			loggedOutWithoutOrders();
		});
	}

	/** Closes the app and starts it again as a new process, the server running on */
	void restart() {
		app.activity.pause().stop();
		app.pump();
		app.activity.get().finish();
		app.activity.destroy();
		app.pump();
		// On the EDT, after the pause's save of the preferences
		app.edt(() -> clearFilterAndSort());
		app.startApp();
		app.edt(() -> loggedOutWithoutOrders());
	}

	private static void clearFilterAndSort() {
		FilterList.getInstance().clear();
		FilterList.getInstance().setEnabled(false);
		SortList.getInstance().clear();
	}

	private static void loggedOutWithoutOrders() {
		Preferences.getInstance().setLoginSuccess(false);
		while (OrderDataList.getInstance().getCount() > 0)
			OrderDataList.getInstance().removeItem(OrderDataList.getInstance().elements().nextElement().getId());
	}

	/** The shown list rows of the current form, an order's text cut to its name above */
	List<String> rows() {
		List<String> rows = new ArrayList<>();
		for (TextAreaButton row : app.find(TextAreaButton.class))
			if (!row.getParent().getParent().isHidden())
				rows.add(name(row.getText()));
		return rows;
	}

	private static String name(String text) {
		for (String name : new String[] {ORDER_5001, ORDER_5002, ORDER_5004})
			if (text.contains(name))
				return name;
		return text;
	}

	/** Taps the shown list row whose text holds the given text */
	void tap(String text) {
		app.waitFor("row " + text, () -> row(text) != null);
		TextAreaButton row = row(text);
		app.edtLater(() -> {
			int x = row.getAbsoluteX() + row.getWidth() / 2;
			int y = row.getAbsoluteY() + row.getHeight() / 2;
			row.pointerPressed(x, y);
			row.pointerReleased(x, y);
		});
	}

	private TextAreaButton row(String text) {
		for (TextAreaButton row : app.find(TextAreaButton.class))
			if (row.getText().contains(text) && !row.getParent().getParent().isHidden())
				return row;
		return null;
	}

	/** The default button with the given text on the current form */
	DefaultButton button(String text) {
		for (DefaultButton button : app.find(DefaultButton.class))
			if (text.equals(button.getText()))
				return button;
		throw new AssertionError("no button " + text);
	}

	/** The device's back key on the current form */
	void back() {
		FormImplementation form = (FormImplementation) Display.getInstance().getCurrent();
		app.edtLater(() -> form.backButtonClicked());
		app.waitFor("back from " + form.getClass().getName(), () -> Display.getInstance().getCurrent() != form);
	}

	/** The last message of the operation that the server got, waiting for it */
	String received(int op) {
		app.waitFor("operation " + op, () -> app.received().contains(op));
		List<String> messages = app.server.getReceived();
		for (int i = messages.size() - 1; ; i--)
			if (messages.get(i).contains("<o>" + op + "</o>"))
				return messages.get(i);
	}

	static String l10n(String key) {
		return Application.getInstance().localization_getValue(key);
	}

	/** A device with location: the feature, the permission and the gps provider on */
	void locationOn() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(PlatformUtilities.getPlatformLocationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	/**
	 * Gives gps fixes at the place until the condition holds (listeners start through the Service).
	 * They go to the platform location manager that the app keeps, from the first test's context on.
	 */
	void fixUntil(double latitude, double longitude, BooleanSupplier until) {
		app.waitFor("a fix taken at " + latitude + ";" + longitude, () -> {
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(latitude);
			fix.setLongitude(longitude);
			fix.setTime(System.currentTimeMillis());
			shadowOf(PlatformUtilities.getPlatformLocationManager()).simulateLocation(fix);
			app.pump();
			return until.getAsBoolean();
		});
	}
}
