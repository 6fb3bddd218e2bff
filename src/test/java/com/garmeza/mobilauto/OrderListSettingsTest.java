package com.garmeza.mobilauto;

import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.codename1.ui.Display;
import com.codename1.ui.TextAreaButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OrderListSettingsTest {
	private static final String ORDER_5001 = "Obolonskyi av 1, 2 passengers";
	private static final String ORDER_5002 = "Holosiivska st 7, non-cash";
	private static final String ORDER_5004 = "Holosiivska st 7 - Khreshchatyk 22";

	private final AppHarness app = new AppHarness();

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void choosingASectorSendsItAndTheStatusFormShowsIt() {
		start();
		StatusForm status = app.loginOk("101", "1111");
		app.waitFor("sector Centre", () -> status.buttonSector.getText().startsWith("Centre"));
		app.click(status.buttonSector);
		app.waitForm(OptionsForm.class);
		app.click(OptionsForm.getInstance().getButtonSectorOn());
		app.waitForm(SectorListForm.class);
		assertTrue(received(25).contains("<o>25</o>"));
		tap("North");
		app.waitForm(StatusForm.class);
		assertTrue(received(23).contains("<s>2</s>"));
		app.waitFor("sector North", () -> status.buttonSector.getText().startsWith("North"));
	}

	@Test
	public void costFilterHidesCheaperOrdersAndSurvivesARestart() {
		start();
		StatusForm status = app.loginOk("101", "1111");
		app.command(l10n("OPTIONS_FORM_TITLE"));
		app.waitForm(OptionsForm.class);
		app.click(OptionsForm.getInstance().getButtonFilter());
		OrderFilterListForm filters = app.waitForm(OrderFilterListForm.class);
		app.click(filters.getButtonCost());
		OrderFilterListForm.FilterDialog dialog = app.waitForm(OrderFilterListForm.FilterDialog.class);
		app.type(dialog.textFieldValue, "100");
		app.command(l10n("OK"));
		app.waitFor("cost filter chosen", () -> Display.getInstance().getCurrent() == filters && filters.containerCurrent.contains(filters.getButtonCost()));
		app.click(filters.buttonToggle);
		app.command(l10n("SAVE"));
		app.waitForm(StatusForm.class);
		assertHotRows(status, ORDER_5002);

		restart();
		assertHotRows(app.loginOk("101", "1111"), ORDER_5002);
	}

	@Test
	public void costSortReordersTheHotListBothWays() {
		start();
		StatusForm status = app.loginOk("101", "1111");
		assertHotRows(status, ORDER_5001, ORDER_5002);
		app.command(l10n("OPTIONS_FORM_TITLE"));
		app.waitForm(OptionsForm.class);
		app.click(OptionsForm.getInstance().getButtonSort());
		app.waitForm(OrderSortListForm.class);
		app.click(button(l10n("ORDER_COST")));
		assertHotRows(status, ORDER_5002, ORDER_5001);
		app.command(l10n("OPTIONS_FORM_TITLE"));
		app.waitForm(OptionsForm.class);
		app.click(OptionsForm.getInstance().getButtonSort());
		app.waitForm(OrderSortListForm.class);
		app.click(button(l10n("ORDER_COST")));
		assertHotRows(status, ORDER_5001, ORDER_5002);
	}

	@Test
	public void updatedOrderMovesToItsSortedPlaceInTheShownList() {
		start();
		StatusForm status = app.loginOk("101", "1111");
		app.server.pushOrder(5004, null);
		app.command(l10n("OPTIONS_FORM_TITLE"));
		app.waitForm(OptionsForm.class);
		app.click(OptionsForm.getInstance().getButtonSort());
		app.waitForm(OrderSortListForm.class);
		app.click(button(l10n("ORDER_COST")));
		back();
		back();
		app.click(status.containerOrderListHot.getButton());
		OrderListForm hot = app.waitForm(OrderListForm.class);
		app.waitFor("hot list by cost", () -> Arrays.asList(ORDER_5002, ORDER_5001, ORDER_5004).equals(rows(hot)));

		app.server.getData().getElementsByTagName("oo").item(1).setTextContent("80.00");
		app.server.pushOrder(5002, null);
		app.waitFor("5002 between 5001 and 5004", () -> Arrays.asList(ORDER_5001, ORDER_5002, ORDER_5004).equals(rows(hot)));
	}

	@Test
	public void radiusFilterFollowsTheDriverAfterAnOrderModeChange() {
		start();
		StatusForm status = app.loginOk("101", "1111");
		locationOn();
		app.command(l10n("OPTIONS_FORM_TITLE"));
		app.waitForm(OptionsForm.class);
		app.click(OptionsForm.getInstance().getButtonFilter());
		OrderFilterListForm filters = app.waitForm(OrderFilterListForm.class);
		app.click(filters.getButtonRadius());
		OrderFilterListForm.FilterDialog dialog = app.waitForm(OrderFilterListForm.FilterDialog.class);
		app.type(dialog.textFieldValue, "5");
		app.command(l10n("OK"));
		app.waitFor("radius filter chosen", () -> Display.getInstance().getCurrent() == filters && filters.containerCurrent.contains(filters.getButtonRadius()));
		app.click(filters.buttonToggle);
		app.command(l10n("SAVE"));
		app.waitForm(StatusForm.class);
		fixUntil(50.4490, 30.5230, () -> OrderListForm.getInstanceHot().isFilterRadiusLocationValid());
		assertHotRows(status, ORDER_5001, ORDER_5002);

		app.server.getData().getElementsByTagName("order_mode").item(0).setTextContent("0");
		app.server.pushSettings();
		app.waitFor("order mode 0", () -> Preferences.getInstance().getOrderMode() == 0);
		app.command(l10n("OPTIONS_FORM_TITLE"));
		app.waitForm(OptionsForm.class);
		app.click(OptionsForm.getInstance().getButtonSectorOff());
		app.waitFor("mode change on the status form", () -> status.orderMode == 0);
		fixUntil(50.0000, 30.0000, () -> OrderListForm.getInstanceHot().getItemCount() == 0);
	}

	/** Starts the app as a new process would find it: logged out, no orders, no filter or sort (singletons outlive a stop) */
	private void start() {
		app.start();
		app.edt(() -> {
			clearFilterAndSort();
			loggedOutWithoutOrders();
		});
	}

	/** Closes the app and starts it again as a new process, the server running on (the filter is cleared after the pause's save on the EDT) */
	private void restart() {
		app.activity.pause().stop();
		app.pump();
		app.activity.get().finish();
		app.activity.destroy();
		app.pump();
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

	/** Goes back to the status form, opens the hot list and waits for just these orders there, in this order */
	private void assertHotRows(StatusForm status, String... orders) {
		while (Display.getInstance().getCurrent() != status)
			back();
		app.click(status.containerOrderListHot.getButton());
		OrderListForm hot = app.waitForm(OrderListForm.class);
		app.waitFor("hot list " + Arrays.asList(orders) + " (shown: " + rows(hot) + ")", () -> Arrays.asList(orders).equals(rows(hot)));
		back();
	}

	/** Order texts of the list's shown rows, cut to the test's names for the orders */
	private List<String> rows(OrderListForm form) {
		List<String> rows = new ArrayList<>();
		if (Display.getInstance().getCurrent() != form)
			return rows;
		for (TextAreaButton row : app.find(TextAreaButton.class))
			if (!row.getParent().getParent().isHidden())
				rows.add(row.getText().contains(ORDER_5001) ? ORDER_5001 : row.getText().contains(ORDER_5002) ? ORDER_5002 : row.getText().contains(ORDER_5004) ? ORDER_5004 : row.getText());
		return rows;
	}

	/** A device with location: the feature, the permission and the gps provider on */
	private void locationOn() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(PlatformUtilities.getPlatformLocationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	/** Gives gps fixes at the place (to the platform location manager as the app keeps it) until the condition holds */
	private void fixUntil(double latitude, double longitude, BooleanSupplier until) {
		app.waitFor("a fix taken", () -> {
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(latitude);
			fix.setLongitude(longitude);
			fix.setTime(System.currentTimeMillis());
			shadowOf(PlatformUtilities.getPlatformLocationManager()).simulateLocation(fix);
			app.pump();
			return until.getAsBoolean();
		});
	}

	private void back() {
		FormImplementation form = (FormImplementation) Display.getInstance().getCurrent();
		app.edtLater(() -> form.backButtonClicked());
		app.waitFor("back from " + form.getClass().getSimpleName(), () -> Display.getInstance().getCurrent() != form);
	}

	private void tap(String text) {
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
			if (row.getText().contains(text))
				return row;
		return null;
	}

	private DefaultButton button(String text) {
		for (DefaultButton button : app.find(DefaultButton.class))
			if (text.equals(button.getText()))
				return button;
		throw new AssertionError("no button " + text);
	}

	/** The last message of the operation that the server got, waiting for it */
	private String received(int op) {
		app.waitFor("operation " + op, () -> app.received().contains(op));
		List<String> messages = app.server.getReceived();
		for (int i = messages.size() - 1; ; i--)
			if (messages.get(i).contains("<o>" + op + "</o>"))
				return messages.get(i);
	}

	private static String l10n(String key) {
		return Application.getInstance().localization_getValue(key);
	}
}
