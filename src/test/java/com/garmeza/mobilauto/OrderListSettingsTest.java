/*
 * Tests the sector choice, the hot list's cost and radius filters and its cost sort through the
 * UI, with OrderSteps driving a fresh start, row taps and back keys. Each test logs in driver 101
 * and changes a setting through the options form. It then reads the hot list's shown rows, or the
 * messages the server got, to see the effect.
 */
package com.garmeza.mobilauto;

import static com.garmeza.mobilauto.OrderSteps.ORDER_5001;
import static com.garmeza.mobilauto.OrderSteps.ORDER_5002;
import static com.garmeza.mobilauto.OrderSteps.ORDER_5004;
import static com.garmeza.mobilauto.OrderSteps.l10n;
import static org.junit.Assert.assertTrue;

import com.codename1.ui.Display;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sector choice and the hot list's filter and sort, through the app against the dispatch server's stand-in */
@RunWith(RobolectricTestRunner.class)
public class OrderListSettingsTest {
	private final AppHarness app = new AppHarness();
	private final OrderSteps steps = new OrderSteps(app);

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void choosingASectorSendsItAndTheStatusFormShowsIt() {
		steps.start();
		StatusForm status = app.loginOk("101", "1111");
		app.waitFor("sector Centre", () -> status.buttonSector.getText().startsWith("Centre"));
		app.click(status.buttonSector);
		app.waitForm(OptionsForm.class);
		app.click(OptionsForm.getInstance().getButtonSectorOn());
		app.waitForm(SectorListForm.class);
		app.waitFor("sector list asked", () -> app.received().contains(25));
		steps.tap("North");
		app.waitForm(StatusForm.class);
		// North goes to the server as sector 2 in the operation 23 message.
		assertTrue(steps.received(23).contains("<s>2</s>"));
		app.waitFor("sector North", () -> status.buttonSector.getText().startsWith("North"));

		// Shown again, the list names the drivers of the last answer at once, before the server answers
		synchronized (app.server) {
			// The enclosing block holds the server object's monitor while the list is reopened, so
			// the awaited text must be on the form before the server can act on anything that
			// synchronizes on it.
			app.click(status.buttonSector);
			app.waitForm(OptionsForm.class);
			app.click(OptionsForm.getInstance().getButtonSectorOn());
			app.waitForm(SectorListForm.class);
			app.waitText("Centre (1/2)");
		}
	}

	@Test
	public void costFilterHidesCheaperOrdersAndSurvivesARestart() {
		steps.start();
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
		// steps.start disabled the filters, so this toggle is what turns them on before the save.
		app.click(filters.buttonToggle);
		app.command(l10n("SAVE"));
		app.waitForm(StatusForm.class);
		// Only 5002 stays visible once a cost of 100 is the filter's bound.
		assertHotRows(status, ORDER_5002);

		// restart clears the filter and sort in memory after the pause has saved them, so 5002
		// alone after the new login shows the filter was read back from storage.
		steps.restart();
		assertHotRows(app.loginOk("101", "1111"), ORDER_5002);
	}

	@Test
	public void costSortReordersTheHotListBothWays() {
		steps.start();
		StatusForm status = app.loginOk("101", "1111");
		assertHotRows(status, ORDER_5001, ORDER_5002);
		app.command(l10n("OPTIONS_FORM_TITLE"));
		app.waitForm(OptionsForm.class);
		app.click(OptionsForm.getInstance().getButtonSort());
		app.waitForm(OrderSortListForm.class);
		// The first choice of cost puts 5002 before 5001; choosing it again below turns the order
		// back.
		app.click(steps.button(l10n("ORDER_COST")));
		assertHotRows(status, ORDER_5002, ORDER_5001);
		app.command(l10n("OPTIONS_FORM_TITLE"));
		app.waitForm(OptionsForm.class);
		app.click(OptionsForm.getInstance().getButtonSort());
		app.waitForm(OrderSortListForm.class);
		app.click(steps.button(l10n("ORDER_COST")));
		assertHotRows(status, ORDER_5001, ORDER_5002);
	}

	@Test
	public void updatedOrderMovesToItsSortedPlaceInTheShownList() {
		steps.start();
		StatusForm status = app.loginOk("101", "1111");
		app.server.pushOrder(5004, null);
		app.command(l10n("OPTIONS_FORM_TITLE"));
		app.waitForm(OptionsForm.class);
		app.click(OptionsForm.getInstance().getButtonSort());
		app.waitForm(OrderSortListForm.class);
		app.click(steps.button(l10n("ORDER_COST")));
		steps.back();
		steps.back();
		app.click(status.containerOrderListHot.getButton());
		app.waitForm(OrderListForm.class);
		app.waitFor("hot list by cost", () -> Arrays.asList(ORDER_5002, ORDER_5001, ORDER_5004).equals(steps.rows()));

		// The second oo element of the server's data is rewritten and 5002 pushed again; the shown
		// list must move 5002 to between 5001 and 5004 rather than keep its old place.
		app.server.getData().getElementsByTagName("oo").item(1).setTextContent("80.00");
		app.server.pushOrder(5002, null);
		app.waitFor("5002 between 5001 and 5004", () -> Arrays.asList(ORDER_5001, ORDER_5002, ORDER_5004).equals(steps.rows()));
	}

	@Test
	public void radiusFilterFollowsTheDriverAfterAnOrderModeChange() {
		steps.start();
		StatusForm status = app.loginOk("101", "1111");
		// The radius filter needs a device location, so the feature, the permission and the gps
		// provider are turned on first.
		steps.locationOn();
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
		// Fixes near the orders are sent until the hot list has a position to measure from; then
		// both orders lie within the radius of 5.
		steps.fixUntil(50.4490, 30.5230, () -> OrderListForm.getInstanceHot().isFilterRadiusLocationValid());
		assertHotRows(status, ORDER_5001, ORDER_5002);

		// Order mode 0 is set in the server's data and its settings pushed, then the app's stored
		// mode is awaited.
		app.server.getData().getElementsByTagName("order_mode").item(0).setTextContent("0");
		app.server.pushSettings();
		app.waitFor("order mode 0", () -> Preferences.getInstance().getOrderMode() == 0);
		// The status form takes the new order mode when it is shown again, as after leaving the sector
		app.command(l10n("OPTIONS_FORM_TITLE"));
		app.waitForm(OptionsForm.class);
		app.click(OptionsForm.getInstance().getButtonSectorOff());
		app.waitFor("mode change on the status form", () -> status.orderMode == 0);
		// A fix at 50.0, 30.0 must now empty the hot list, showing the radius filter still follows
		// the driver after the mode change.
		steps.fixUntil(50.0000, 30.0000, () -> OrderListForm.getInstanceHot().getItemCount() == 0);
	}

	/** Goes back to the status form, opens the hot list and waits for just these orders there, in this order */
	private void assertHotRows(StatusForm status, String... orders) {
		// Each back waits until the form changes, so this loop ends on the status form however
		// many forms lie above it.
		while (Display.getInstance().getCurrent() != status)
			steps.back();
		app.click(status.containerOrderListHot.getButton());
		app.waitForm(OrderListForm.class);
		app.waitFor("hot list " + Arrays.asList(orders) + " (shown: " + steps.rows() + ")", () -> Arrays.asList(orders).equals(steps.rows()));
		steps.back();
	}
}
