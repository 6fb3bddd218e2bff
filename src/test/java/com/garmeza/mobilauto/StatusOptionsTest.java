/*
 * Drives the status form and the options menu against the dispatch server. It covers status,
 * sector, balance and counters on the dashboard, busy toggling, sector moves, messages with sound
 * and deletion, the danger alarm, navigator choice, the fuel page, the foreground notification and
 * quitting. Each test calls start first, which resets shared singletons left by earlier tests,
 * then logs in. When a test needs server state such as drivers, orders or settings, it edits the
 * server's XML data before login. Sent operations are checked with received, which waits for an
 * operation and returns its newest message.
 */
package com.garmeza.mobilauto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.codename1.io.Storage;
import com.codename1.ui.BrowserComponent;
import com.codename1.ui.TextAreaButton;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@RunWith(RobolectricTestRunner.class)
public class StatusOptionsTest {
	private final AppHarness app = new AppHarness();

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void dashboardShowsStatusSectorBalanceAndCountersAndFollowsStatusFields() {
		start();
		StatusForm form = app.loginOk("101", "1111");
		// Waits until the hot-order counter shows 2; the title, its colour and the other labels
		// are then checked directly.
		app.waitFor("hot orders counted", () -> form.containerOrderListHot.getLabel().getText().contains("2"));
		assertEquals(l10n("STATUS_FORM_OPEN"), form.getTitle());
		assertEquals(FormImplementation.getStatusColor(StatusForm.STATUS_OPEN), titleColor(form));
		// The sector text gives the name with the driver's place and the count, then a CRLF, then
		// the drivers in the sector.
		assertEquals("Centre (1/2)\r\n101,102", form.buttonSector.getText());
		assertEquals(l10n("STATUS_FORM_BALANCE") + " 250.00", form.containerBalance.getLabel().getText());
		assertEquals(l10n("ORDER_LIST_FORM_PRELIMINARY") + " (1)", form.containerOrderListPreliminary.getLabel().getText());
		assertEquals(l10n("MESSAGE_LIST_FORM_TITLE") + " (0)", form.containerMessageList.getLabel().getText());

		// Balance and status are changed only in the server's data. The app shows them after the
		// pushed message, which is why the wait is on the balance label.
		driver("101").setAttribute("balance", "-5.00");
		driver("101").setAttribute("status", "4");
		app.server.pushMessage("101", "Rest now");
		app.waitFor("balance from the message", () -> (l10n("STATUS_FORM_BALANCE") + " -5.00").equals(form.containerBalance.getLabel().getText()));
		// Status 4 shows the closed-for-rest title in the closed colour.
		assertEquals(l10n("STATUS_FORM_CLOSE_REST"), form.getTitle());
		assertEquals(FormImplementation.getStatusColor(StatusForm.STATUS_CLOSED), titleColor(form));
		app.click(button(l10n("MESSAGE_FORM_MAIN")));
		app.waitForm(StatusForm.class);
		// Back from the message form, the list label counts the one message.
		assertEquals(l10n("MESSAGE_LIST_FORM_TITLE") + " (1)", form.containerMessageList.getLabel().getText());
	}

	@Test
	public void busyRowSendsBusyThenOpen() {
		start();
		StatusForm form = app.loginOk("101", "1111");
		app.click(form.buttonBusy);
		// The first tap sends operation 4 with u 64 and the title turns busy. The second tap sends
		// 4 with u 1 and the title returns to open; received takes the newest 4, so the second
		// check sees the second send.
		assertTrue(received(4).contains("<u>64</u>"));
		app.waitFor("busy", () -> l10n("STATUS_FORM_BUSY").equals(form.getTitle()));
		app.click(form.buttonBusy);
		app.waitFor("open again", () -> l10n("STATUS_FORM_OPEN").equals(form.getTitle()));
		assertTrue(received(4).contains("<u>1</u>"));
	}

	@Test
	public void closedForBalanceOffersNoBusyToggle() {
		start();
		// Driver 103 logs in closed for balance; neither the status form nor the options menu
		// offers busy.
		StatusForm form = app.loginOk("103", "3333");
		app.waitFor("closed", () -> l10n("STATUS_FORM_CLOSE_BALANCE").equals(form.getTitle()));
		assertFalse(app.find(DefaultButton.class).contains(form.buttonBusy));
		options();
		assertFalse(app.find(DefaultButton.class).contains(OptionsForm.getInstance().getButtonBusy()));
	}

	@Test
	public void optionsMenuHoldsTheServerItemsAndMovesInSectors() {
		start();
		StatusForm form = app.loginOk("101", "1111");
		options();
		OptionsForm options = OptionsForm.getInstance();
		List<DefaultButton> menu = app.find(DefaultButton.class);
		// Every listed item must be in the menu; fuel must not be, unlike in the fuel test, which
		// first adds its settings and menu entry.
		for (DefaultButton button : new DefaultButton[] {options.getButtonSectorOn(), options.getButtonSectorOff(), options.getButtonSectorMoveDown(),
				options.getButtonCommunication(), options.getButtonFinances(), options.getButtonExit(), options.getButtonDanger(),
				options.getButtonSettings(), options.getButtonBusy()})
			assertTrue(button.getText(), menu.contains(button));
		assertFalse(menu.contains(options.getButtonFuel()));

		// Move down sends 27 and the sector text changes from 1/2 to 2/2.
		app.click(options.getButtonSectorMoveDown());
		received(27);
		app.waitForm(StatusForm.class);
		app.waitFor("moved down", () -> form.buttonSector.getText().startsWith("Centre (2/2)"));

		options();
		// Leaving the sector sends 24 and removes the sector button from the status form.
		app.click(options.getButtonSectorOff());
		received(24);
		app.waitForm(StatusForm.class);
		app.waitFor("out of the sector", () -> !app.find(DefaultButton.class).contains(form.buttonSector));

		options();
		// Entering sends 25 and shows the sector list; tapping North sends 23 with s 2, after
		// which the driver is 1/1 in North.
		app.click(options.getButtonSectorOn());
		received(25);
		app.waitForm(SectorListForm.class);
		tap("North");
		assertTrue(received(23).contains("<s>2</s>"));
		app.waitForm(StatusForm.class);
		app.waitFor("in North", () -> form.buttonSector.getText().startsWith("North (1/1)"));
	}

	@Test
	public void dispatcherMessagePopsUpWithSoundAndIsListed() {
		// Players are hooked before start so the login sounds are caught, then cleared, so only
		// the sound played for the message is looked for.
		List<ShadowMediaPlayer> players = players();
		start();
		StatusForm form = app.loginOk("101", "1111");
		app.waitFor("login sounds", () -> !players.isEmpty());
		players.clear();
		app.server.pushMessage("101", "Airport rank open");
		app.waitForm(MessageForm.class);
		app.waitText("Airport rank open");
		app.waitFor("message sound", () -> players.stream().anyMatch(p -> p.getState() == ShadowMediaPlayer.State.STARTED));

		app.click(button(l10n("MESSAGE_FORM_MAIN")));
		app.waitForm(StatusForm.class);
		app.click(form.containerMessageList.getButton());
		app.waitForm(MessageListForm.class);
		// The list must show one row, and its text must end with the message.
		assertEquals(1, app.find(DefaultButton.class).size());
		assertTrue(app.find(DefaultButton.class).get(0).getText().endsWith("Airport rank open"));
	}

	@Test
	public void readMessagesCanBeDeletedOneOrAll() {
		start();
		StatusForm form = app.loginOk("101", "1111");
		// Each pushed message opens a message form that is closed before the next push, so all
		// three end up in the list.
		for (String text : new String[] {"First", "Second", "Third"}) {
			app.server.pushMessage("101", text);
			app.waitForm(MessageForm.class);
			app.waitText(text);
			app.click(button(l10n("MESSAGE_FORM_MAIN")));
			app.waitForm(StatusForm.class);
		}
		app.click(form.containerMessageList.getButton());
		app.waitForm(MessageListForm.class);
		// Delete on an opened message removes only that one; Delete all then empties the rows, the
		// store and the counter.
		app.click(row("Second"));
		app.waitForm(MessageForm.class);
		app.click(button(l10n("DELETE")));
		app.waitForm(MessageListForm.class);
		app.waitFor("two left", () -> app.find(DefaultButton.class).size() == 2);
		assertNull(rowOrNull("Second"));

		app.click(row("First"));
		app.waitForm(MessageForm.class);
		app.click(button(l10n("DELETE_ALL")));
		app.waitForm(MessageListForm.class);
		app.waitFor("none left", () -> app.find(DefaultButton.class).isEmpty());
		assertEquals(0, MessageDataList.getInstance().getCount());
		assertEquals(l10n("MESSAGE_LIST_FORM_TITLE") + " (0)", form.containerMessageList.getLabel().getText());
	}

	@Test
	public void dangerDialogSendsTheAlarm() {
		start();
		app.loginOk("101", "1111");
		options();
		app.click(OptionsForm.getInstance().getButtonDanger());
		app.waitForm(DialogForm.class);
		app.waitText(l10n("DANGER_FORM_CONFIRMATION"));
		app.command(l10n("YES"));
		// Confirming sends operation 28, and the server's data must gain text holding DANGER.
		received(28);
		app.waitFor("alarm kept for the dispatcher", () -> app.server.getData().getDocumentElement().getTextContent().contains("DANGER"));
	}

	@Test
	public void navigatorChooserOpensForAnOrderPointAndTheChoiceIsKept() {
		start();
		// The server's order 5001 is handed to 101 before login so that it arrives as the running
		// order.
		runFor101(5001);
		app.loginOk("101", "1111");
		String maps = "com.google.android.apps.maps";
		// The navigator package is installed after login and before the navigator button is
		// pressed.
		navigatorInstalled(maps);
		app.waitFor("running order", () -> OrderDataList.getInstance().getRunningItem() != null);
		options();
		app.click(OptionsForm.getInstance().getButtonOrder());
		OrderForm order = app.waitForm(OrderForm.class);
		app.click(order.getButtonNavigator());
		app.waitForm(DialogForm.class);
		// Points are named by number through the NAVIGATOR_FORM_POINT format.
		app.click(button(String.format(l10n("NAVIGATOR_FORM_POINT"), 1)));
		app.waitFor("chooser", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		LinearLayout layout = (LinearLayout) shadowOf(chooser).getView();
		ListView list = (ListView) layout.getChildAt(0);
		((CheckBox) layout.getChildAt(1)).setChecked(true);
		assertEquals(2, list.getAdapter().getCount());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent started = startedActivity();
		assertEquals(maps, started.getPackage());
		// The intent goes to the chosen package and carries point 1's coordinates with six
		// decimals.
		assertEquals("google.navigation:q=50.448000,30.522000", started.getDataString());

		// After the reset, point 2 must start navigation straight to its coordinates with no new
		// dialog, because the choice was kept.
		ShadowAlertDialog.reset();
		app.click(button(String.format(l10n("NAVIGATOR_FORM_POINT"), 2)));
		assertEquals("google.navigation:q=50.501000,30.498000", startedActivity().getDataString());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void fuelPageOpensInABrowserFormWhenTheSettingsEnableIt() {
		start();
		Element settings = (Element) app.server.getData().getElementsByTagName("settings").item(0);
		// fuel, fuel_url and a fuel menu item are added to the server's settings before login, so
		// the fuel button appears.
		add(settings, "fuel", "1");
		add(settings, "fuel_url", "http://127.0.0.1:8790/fuel");
		add((Element) settings.getElementsByTagName("menu").item(0), "i", "fuel");
		app.loginOk("101", "1111");
		options();
		app.click(OptionsForm.getInstance().getButtonFuel());
		app.waitFor("fuel page", () -> l10n("FUEL_FORM_TITLE").equals(FormImplementation.getCurrent().getTitle()));
		BrowserComponent browser = app.find(BrowserComponent.class).get(0);
		// The browser on the fuel page must point at the URL from the settings.
		assertEquals("http://127.0.0.1:8790/fuel", app.edt(() -> browser.getURL()));
	}

	@Test
	public void foregroundNotificationFollowsTheStatus() {
		start();
		StatusForm form = app.loginOk("101", "1111");
		// The notification text must start with the open title, and after the busy tap it must
		// equal the busy title.
		app.waitFor("foreground notification", () -> notificationText() != null && notificationText().startsWith(l10n("STATUS_FORM_OPEN")));
		app.click(form.buttonBusy);
		app.waitFor("busy notification", () -> l10n("STATUS_FORM_BUSY").equals(notificationText()));
	}

	@Test
	public void quitSavesPreferencesAndStopsConnectionAndService() {
		start();
		app.loginOk("101", "1111");
		app.waitFor("service", () -> app.service != null);
		// The stored preferences are deleted first, so finding them at the end shows they were
		// saved on quit.
		Storage.getInstance().deleteStorageFile("preferences");
		options();
		app.click(OptionsForm.getInstance().getButtonExit());
		app.waitForm(DialogForm.class);
		app.command(l10n("YES"));
		// After YES the activity finishes itself; the test then drives it to destroy and pumps, so
		// the service and the connection shut down before the checks.
		app.waitFor("activity finishing", () -> app.activity.get().isFinishing());
		app.activity.pause().stop().destroy();
		app.activity = null;
		app.pump();
		app.waitFor("service stopped", () -> app.service == null);
		app.waitFor("connection closed", () -> app.server.getLoggedIn().isEmpty());
		assertTrue(Storage.getInstance().exists("preferences"));
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	// helpers

	private static String l10n(String key) {
		return Application.getInstance().localization_getValue(key);
	}

	/**
	 * Starts the app as a new process on a device finds it: vibration and notifications allowed, logged
	 * out and not paused, no orders or messages (singletons outlive a stop)
	 */
	private void start() {
		// Both permissions are granted before start, as on a device that allows vibration and
		// notifications.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.VIBRATE, android.Manifest.permission.POST_NOTIFICATIONS);
		app.start();
		app.edt(() -> {
			Preferences.getInstance().setLoginSuccess(false);
			Preferences.getInstance().setPaused(false);
			MessageDataList.getInstance().clear();
			while (OrderDataList.getInstance().getCount() > 0)
				OrderDataList.getInstance().removeItem(OrderDataList.getInstance().elements().nextElement().getId());
		});
	}

	private void options() {
		app.command(l10n("OPTIONS_FORM_TITLE"));
		app.waitForm(OptionsForm.class);
	}

	private int titleColor(StatusForm form) {
		return app.edt(() -> form.getTitleComponent().getUnselectedStyle().getFgColor());
	}

	/**
	 * Finds the server's driver element by its login attribute, and fails the test if there is
	 * none.
	 */
	private Element driver(String login) {
		NodeList list = app.server.getData().getElementsByTagName("driver");
		for (int i = 0; i < list.getLength(); i++)
			if (login.equals(((Element) list.item(i)).getAttribute("login")))
				return (Element) list.item(i);
		throw new AssertionError("no driver " + login);
	}

	/** Gives orders of the server's state to driver 101 as running ones (before its login) */
	private void runFor101(int... orderIds) {
		// Each order whose oe child matches any given id gets driver 101 and pg 2; ids that match
		// no order are passed over without error.
		NodeList orders = app.server.getData().getElementsByTagName("order");
		for (int i = 0; i < orders.getLength(); i++) {
			Element order = (Element) orders.item(i);
			for (int id : orderIds)
				if (order.getElementsByTagName("oe").item(0).getTextContent().equals(Integer.toString(id))) {
					order.setAttribute("driver", "101");
					order.getElementsByTagName("pg").item(0).setTextContent("2");
				}
		}
	}

	/**
	 * Appends a text element, created in the parent's own document, to the parent.
	 */
	private static void add(Element parent, String name, String text) {
		Element element = parent.getOwnerDocument().createElement(name);
		element.setTextContent(text);
		parent.appendChild(element);
	}

	/** The last message of the operation that the server got, waiting for it */
	private String received(int op) {
		// Scans from the newest message back and returns the first one holding <o>op</o>, so a
		// repeated operation yields its latest send.
		app.waitFor("operation " + op, () -> app.received().contains(op));
		List<String> messages = app.server.getReceived();
		for (int i = messages.size() - 1; ; i--)
			if (messages.get(i).contains("<o>" + op + "</o>"))
				return messages.get(i);
	}

	private DefaultButton button(String text) {
		// Waits for a button whose text matches exactly, then returns the first such button from a
		// new find.
		app.waitFor("button " + text, () -> app.find(DefaultButton.class).stream().anyMatch(b -> text.equals(b.getText())));
		return app.find(DefaultButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
	}

	private DefaultButton rowOrNull(String text) {
		// Rows are matched by the end of their text; with no match the result is null.
		return app.find(DefaultButton.class).stream().filter(b -> b.getText().endsWith(text)).findFirst().orElse(null);
	}

	private DefaultButton row(String text) {
		// Waits until a row ends with the text, then returns it.
		app.waitFor("row " + text, () -> rowOrNull(text) != null);
		return rowOrNull(text);
	}

	/** Taps the shown list row whose text holds the given text */
	private void tap(String text) {
		// The press and release fall at the row's centre; a row at absolute x 0 and width 480, for
		// example, is pressed at x 240. Both steps are queued with edtLater, not awaited.
		app.waitFor("row " + text, () -> app.find(TextAreaButton.class).stream().anyMatch(r -> r.getText().contains(text)));
		TextAreaButton row = app.find(TextAreaButton.class).stream().filter(r -> r.getText().contains(text)).findFirst().get();
		app.edtLater(() -> {
			int x = row.getAbsoluteX() + row.getWidth() / 2;
			int y = row.getAbsoluteY() + row.getHeight() / 2;
			row.pointerPressed(x, y);
			row.pointerReleased(x, y);
		});
	}

	/** Media players that the app creates from now on; each plays as a short sound */
	private static List<ShadowMediaPlayer> players() {
		// CopyOnWriteArrayList lets the create listener append while the test reads, streams and
		// clears the list.
		List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
		// Every source reports a duration of 250 ms and a preparation delay of 0.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(250, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		return players;
	}

	/** A device with location and one navigator app that handles geo: links */
	private void navigatorInstalled(String packageName) {
		// Reports location and GPS, installs an enabled package, and maps a geo view intent to
		// that package's Navigation activity, so a query for geo links finds it.
		PackageManager manager = RuntimeEnvironment.getApplication().getPackageManager();
		shadowOf(manager).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
		shadowOf(manager).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
		PackageInfo packageInfo = new PackageInfo();
		packageInfo.packageName = packageName;
		packageInfo.applicationInfo = new android.content.pm.ApplicationInfo();
		packageInfo.applicationInfo.packageName = packageName;
		packageInfo.applicationInfo.enabled = true;
		shadowOf(manager).installPackage(packageInfo);
		ResolveInfo resolveInfo = new ResolveInfo();
		resolveInfo.activityInfo = new ActivityInfo();
		resolveInfo.activityInfo.packageName = packageName;
		resolveInfo.activityInfo.name = packageName + ".Navigation";
		resolveInfo.activityInfo.applicationInfo = packageInfo.applicationInfo;
		// Locale.US keeps a dot as the decimal separator in the geo URI.
		Intent geo = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(Locale.US, "geo:%f,%f", 50.449520, 30.525350)));
		shadowOf(manager).addResolveInfoForIntent(geo, resolveInfo);
	}

	private Intent startedActivity() {
		// The one-element array lets the lambda keep the intent it finds. The application is
		// checked first, then the activity.
		Intent[] intent = new Intent[1];
		app.waitFor("started activity", () -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
				|| (intent[0] = shadowOf(app.activity.get()).getNextStartedActivity()) != null);
		return intent[0];
	}

	private String notificationText() {
		// Returns null while there is no service or no foreground notification, so waiting callers
		// keep polling.
		if (app.service == null)
			return null;
		Notification notification = shadowOf(app.service).getLastForegroundNotification();
		if (notification == null)
			return null;
		// The text is read from the notification's EXTRA_TEXT extra, and null if the notification
		// has none.
		CharSequence text = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
		return text == null ? null : text.toString();
	}
}
