/*
 * Checks that Preferences keeps its state. The first test fills many groups of stored settings:
 * account, locale, theme, servers, server-sent settings, display mode, messages, font, navigator,
 * filters, sorting and sounds. It then saves, resets each group in memory, restores and compares.
 * The second test feeds parseServerData a full settings document, then a partial one, then text
 * that is not XML. Both tests start the app through the harness and stop it after each test,
 * because the singletons they touch live for the whole process.
 */
package com.garmeza.mobilauto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.codename1.ui.Font;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	/**
	 * Server settings text that both tests parse. The take vector holds 5 and 10, order_line_cut
	 * is 5, sector_line_cut is 4, and the menu lists order and then exit.
	 */
	private static final String FULL = "<settings><order_mode>3</order_mode><take><i>5</i><i>10</i></take>"
			+ "<tracking_interval>30000</tracking_interval><tracking_log_interval>10000</tracking_log_interval>"
			+ "<tracking_mandatory>1</tracking_mandatory><currency>UAH</currency><fuel>1</fuel>"
			+ "<fuel_url>http://fuel.example/</fuel_url><rounding_digit>1</rounding_digit><rounding_mode>2</rounding_mode>"
			+ "<rounding_denominator>5</rounding_denominator><transaction_limit>10</transaction_limit>"
			+ "<order_line_cut>5</order_line_cut><sector_line_cut>4</sector_line_cut>"
			+ "<menu><i>order</i><i>exit</i></menu><taximeter><enabled>1</enabled><tariff>8</tariff></taximeter></settings>";

	/**
	 * JUnit builds a new test instance for each test method, so each test gets its own harness.
	 */
	private final AppHarness app = new AppHarness();

	/**
	 * Runs after every test, even a failing one, so the next test never meets an app that is still
	 * running.
	 */
	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void saveThenRestoreBringsEveryGroupBack() {
		app.startApp();
		// The whole fill, save, reset and restore sequence is one edt block, and that block's
		// result is restore's return value, which must be true.
		assertTrue(app.edt(() -> {
			Preferences preferences = Preferences.getInstance();
			preferences.setLogin("101");
			preferences.setPassword("1111");
			preferences.setLocale("uk-UA");
			preferences.setThemeName("dark", false);
			// fillServers is applied to the live list here and to a fresh list after the restore,
			// so comparing the two lists checks that the restore rebuilt the same id, names,
			// servers and initial item.
			fillServers(preferences.getServerDataList());
			// The parse comes before setOrderListLineCutCount, so the explicit 3 replaces the
			// parsed 5, while sector_line_cut keeps FULL's 4.
			preferences.parseServerData(FULL, false);
			preferences.setOrderListLineCutCount(3);
			// 0x80 | 8 is 136; after the restore the mode must equal that value exactly.
			ImplementationFactoryFullScreen.getInstanceFullScreen().setMode(0x80 | 8);
			MessageData message = new MessageData();
			message.setText("Airport rank open");
			message.setDateTime(1700000000000L);
			MessageDataList.getInstance().addItem(message);
			InterfaceUtilities.setDefaultFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
			// The navigator choice goes in as a node named nav that holds only text, and it is
			// read back later through serializePreferencesNavigatorNode.
			PlatformUtilities.parsePreferencesNavigatorNode(text("nav", "com.waze"), null);
			FilterList filters = FilterList.getInstance();
			// A cost filter on field oo with value 100 and result 2; after the restore the value
			// must come back as Integer 100.
			FilterStandard cost = new FilterStandard();
			cost.setFieldName("oo");
			cost.setValue(Integer.valueOf(100));
			cost.setResult(2);
			filters.addItem(cost);
			filters.setEnabled(true);
			SortStandard sort = new SortStandard();
			sort.setFieldName("oo");
			sort.setDirection(1);
			SortList.getInstance().addItem(sort);
			// Only the sound of EVENT_MESSAGE_NEW is turned off; the final asserts check that
			// nothing else changed for that event or for other events.
			NotificationPlayer.getInstance().setSoundEnabled(NotificationPlayer.EVENT_MESSAGE_NEW, false);
			// Everything from here until the restore undoes the in-memory state, so any value seen
			// after the restore can only come from what save stored.
			preferences.save();

			// The shared instance is nulled before getInstance is called again for the restore, so
			// values cannot simply survive in the old object's fields.
			Preferences.instance = null;
			// Each reset sets a value that differs from the saved one: mode 0, plain medium system
			// font, no navigator, empty and disabled filters and sorts, sound on. An assert can
			// therefore pass only if the restore put the saved value back.
			ImplementationFactoryFullScreen.getInstanceFullScreen().setMode(0);
			MessageDataList.getInstance().clear();
			InterfaceUtilities.setDefaultFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
			PlatformUtilities.parsePreferencesNavigatorNode(null, null);
			filters.clear();
			filters.setEnabled(false);
			SortList.getInstance().clear();
			NotificationPlayer.getInstance().setSoundEnabled(NotificationPlayer.EVENT_MESSAGE_NEW, true);
			return Preferences.getInstance().restore();
		}));

		// Read after the edt block returns, so this is the instance the restore filled.
		Preferences preferences = Preferences.getInstance();
		assertEquals("101", preferences.getLogin());
		assertEquals("1111", preferences.getPassword());
		assertEquals("uk-UA", preferences.getLocale());
		assertEquals("dark", preferences.getThemeName());
		ServerDataList expected = new ServerDataList();
		fillServers(expected);
		assertEquals(expected, preferences.getServerDataList());
		assertEquals(1, preferences.getServerDataList().getTaxiServiceId());
		assertTrue(preferences.getServerDataList().getItem(1).isInitial());
		assertEquals("UAH", preferences.getCurrencySymbol());
		// Index 1 of the take vector is FULL's second i element, 10.
		assertEquals(10, preferences.getTakeVectorItem(1));
		assertNotNull(preferences.getTaximeter());
		// The result is 3, not FULL's 5, because the setter ran after the parse and its value was
		// the one saved.
		assertEquals(3, preferences.getOrderListLineCutCount());
		assertEquals(4, preferences.getSectorListLineCutCount());
		assertEquals(0x80 | 8, ImplementationFactoryFullScreen.getInstanceFullScreen().getMode());
		assertEquals(1, MessageDataList.getInstance().getCount());
		assertEquals("Airport rank open", MessageDataList.getInstance().elements().nextElement().getText());
		Font font = InterfaceUtilities.getDefaultFont();
		assertEquals(Font.FACE_PROPORTIONAL, font.getFace());
		assertEquals(Font.STYLE_BOLD, font.getStyle());
		assertEquals(Font.SIZE_LARGE, font.getSize());
		MessageNode navigator = new MessageNode();
		PlatformUtilities.serializePreferencesNavigatorNode(navigator);
		assertEquals("com.waze", navigator.getChild(0).getText());
		FilterList filters = FilterList.getInstance();
		assertTrue(filters.isEnabled());
		assertEquals(1, filters.getCount());
		assertEquals(Integer.valueOf(100), ((FilterStandard) filters.getItem(0)).getValue());
		assertEquals(1, SortList.getInstance().getCount());
		assertEquals("oo", SortList.getInstance().getItem(0).getFieldName());
		assertEquals(1, SortList.getInstance().getItem(0).getDirection());
		NotificationPlayer player = NotificationPlayer.getInstance();
		assertFalse(player.isSoundEnabled(NotificationPlayer.EVENT_MESSAGE_NEW));
		// The message event's enabled and vibration flags stay on, and the order event's sound
		// stays on; turning off one event's sound changed no other flag.
		assertTrue(player.isEnabled(NotificationPlayer.EVENT_MESSAGE_NEW) && player.isVibrationEnabled(NotificationPlayer.EVENT_MESSAGE_NEW));
		assertTrue(player.isSoundEnabled(NotificationPlayer.EVENT_ORDER_NEW));
	}

	@Test
	public void parseServerDataFullThenPartial() {
		app.startApp();
		Preferences preferences = Preferences.getInstance();
		// The assertions follow the edt call, so they read the values the parse has already set.
		app.edt(() -> preferences.parseServerData(FULL, false));
		assertEquals(3, preferences.getOrderMode());
		assertEquals(2, preferences.getTakeVectorCount());
		assertEquals(5, preferences.getTakeVectorItem(0));
		assertEquals(30000, preferences.getTrackingLocationUpdateInterval());
		assertEquals(10000, preferences.getTrackingLocationLogUpdateInterval());
		assertTrue(preferences.isTrackingLocationMandatory());
		assertEquals("UAH", preferences.getCurrencySymbol());
		assertTrue(preferences.isFuelEnabled());
		assertEquals("http://fuel.example/", preferences.getFuelURL());
		assertEquals(1, preferences.getRoundingDigit());
		assertEquals(2, preferences.getRoundingMode());
		assertEquals(5, preferences.getRoundingDenominator());
		assertEquals(10, preferences.getTransactionListLimit());
		assertEquals(5, preferences.getOrderListLineCutCount());
		assertEquals(4, preferences.getSectorListLineCutCount());
		// FULL's menu element becomes OptionsForm's item order; the returned list must hold the
		// menu names in document order.
		assertEquals(Arrays.asList("order", "exit"), OptionsForm.getInstance().insureVectorPositions());
		assertNotNull(preferences.getTaximeter());

		// A document with only a currency. Groups it names but does not fill fall back instead of
		// keeping FULL's values: order mode, take vector, tracking interval and fuel go to zero or
		// off, rounding digit to 2, transaction limit to 20, taximeter to null.
		app.edt(() -> preferences.parseServerData("<settings><currency>EUR</currency></settings>", false));
		assertEquals("EUR", preferences.getCurrencySymbol());
		assertEquals(0, preferences.getOrderMode());
		assertEquals(0, preferences.getTakeVectorCount());
		assertEquals(0, preferences.getTrackingLocationUpdateInterval());
		assertFalse(preferences.isFuelEnabled());
		assertEquals(2, preferences.getRoundingDigit());
		assertEquals(20, preferences.getTransactionListLimit());
		assertNull(preferences.getTaximeter());
		// The line cut counts and the menu keep FULL's values when the document leaves them out.
		assertEquals(5, preferences.getOrderListLineCutCount());
		assertEquals(4, preferences.getSectorListLineCutCount());
		assertEquals(Arrays.asList("order", "exit"), OptionsForm.getInstance().insureVectorPositions());

		// Text that is not XML changes nothing: the currency is still EUR from the previous parse.
		app.edt(() -> preferences.parseServerData("not a document", false));
		assertEquals("EUR", preferences.getCurrencySymbol());
	}

	private static void fillServers(ServerDataList list) {
		// Clearing first lets the method serve both the live list and a fresh one. The resulting
		// list always holds service 1, Demo Taxi in Kyiv, and two servers parsed from host:port
		// text, with the second marked initial.
		list.clear();
		list.setTaxiServiceId(1);
		list.setTaxiServiceName("Demo Taxi");
		list.setTaxiServiceSettlementName("Kyiv");
		ServerData first = new ServerData();
		first.parse("10.0.0.1:5000");
		list.addItem(first);
		ServerData second = new ServerData();
		second.parse("10.0.0.2:5001");
		list.addItem(second);
		list.setInitialItem(second);
	}

	/**
	 * Builds a named node that carries only text, the shape passed to
	 * parsePreferencesNavigatorNode.
	 */
	private static MessageNode text(String name, String text) {
		MessageNode node = new MessageNode();
		node.setName(name);
		node.setText(text);
		return node;
	}
}
