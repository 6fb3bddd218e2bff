package com.garmeza.mobilauto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.codename1.ui.Label;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@RunWith(RobolectricTestRunner.class)
public class TaximeterTest {
	/** Equatorial radius of WGS84: along the equator a longitude step of d / EQUATORIAL_RADIUS radians is d metres */
	private static final double EQUATORIAL_RADIUS = 6378137.0;

	private final AppHarness app = new AppHarness();

	@Before
	public void setUp() throws Exception {
		newProcess();
	}

	@After
	public void tearDown() {
		app.stop();
	}

	/**
	 * 10 per km, waiting 6 per minute after 1 s free, no minimal: 250 m and a wait of w ms cost
	 * 2.50 + (w - 1000) / 60000 * 6.
	 */
	@Test
	public void streetTripIsPricedByDistanceAndWaiting() {
		enableLocation();
		app.start();
		setTaximeter("<enabled>1</enabled><wait_enabled>1</wait_enabled><street_parameters>1</street_parameters>"
				+ "<location_interval>1000</location_interval><wait_speed>5</wait_speed><wait_free>1000</wait_free>"
				+ "<tariff>10</tariff><wait_amount>6</wait_amount>");
		app.loginOk("101", "1111");
		TaximeterForm form = openStreetTaximeter();
		// The value rows read as the form's plain labels, not in a button's text colour
		assertEquals(app.edt(() -> new Label().getUnselectedStyle().getFgColor()), app.edt(() -> form.getContainerDistance().getLabel().getUnselectedStyle().getFgColor()));

		app.click(form.getButtonToggle());
		app.waitFor("60", () -> app.received().contains(60));
		drive(0, 125, 250);
		fix(250, 0);
		app.click(form.getButtonWait());
		AppHarness.sleep(3000);
		app.click(form.getButtonWait());
		app.click(form.getButtonToggle());
		app.waitFor("62", () -> app.received().contains(62));

		String stop = received(62);
		double metres = Double.parseDouble(value(stop, "txmtrd"));
		long wait = Long.parseLong(value(stop, "wt"));
		assertEquals(250.0, metres, 0.5);
		assertTrue("waited " + wait, wait >= 2000);
		double fare = Math.round((10 * metres / 1000 + (wait - 1000) / 60000.0 * 6) * 100) / 100.0;
		assertEquals(fare, Double.parseDouble(value(stop, "txmtrc")), 0.001);
		app.waitFor("cost " + fare, () -> form.getContainerCost().getLabel().getText().endsWith(String.format(" %.2f UAH", fare)));
	}

	/**
	 * Order 5002 brings its own tariff (minimal 60, type 1) over the settings' minimal 40: its trip,
	 * which does not move, costs 60; it is registered with the order's id and closed.
	 */
	@Test
	public void orderTripIsRegisteredAndClosed() {
		enableLocation();
		app.start();
		setTaximeter("<enabled>1</enabled><location_interval>1000</location_interval>"
				+ "<tariff>10</tariff><minimal_type>1</minimal_type><minimal_amount>40</minimal_amount>");
		Element order = order(5002);
		order.setAttribute("driver", "101");
		order.getElementsByTagName("pg").item(0).setTextContent("2");
		app.loginOk("101", "1111");
		app.command(Application.getInstance().localization_getValue("OPTIONS_FORM_TITLE"));
		app.waitForm(OptionsForm.class);
		app.click(OptionsForm.getInstance().buttonOrder);
		OrderForm orderForm = app.waitForm(OrderForm.class);
		app.waitFor("taximeter button", () -> orderForm.getButtonTaximeter() != null && orderForm.getButtonTaximeter().getParent() != null);
		app.click(orderForm.getButtonTaximeter());
		TaximeterForm form = app.waitForm(TaximeterForm.class);
		assertEquals(5002, form.getOrderId());

		app.click(form.getButtonToggle());
		app.waitFor("60", () -> app.received().contains(60));
		AppHarness.sleep(5500);
		app.click(form.getButtonToggle());
		app.waitFor("115", () -> app.received().contains(115));
		assertEquals("5002", value(received(115), "oe"));
		String close = Application.getInstance().localization_getValue("ORDER_FORM_CLOSE");
		app.waitFor("close enabled", () -> close.equals(form.getButtonToggle().getText()) && form.getButtonToggle().isEnabled());
		app.click(form.getButtonToggle());
		app.waitFor("54", () -> app.received().contains(54));
		app.waitFor("clear", () -> Application.getInstance().localization_getValue("CLEAR").equals(form.getButtonToggle().getText()));
		assertTrue(form.getContainerCost().getLabel().getText().endsWith(" 60.00 UAH"));
		assertEquals("2", value(xml(order), "cs"));
		assertEquals("60.00", income("Order 5002").getAttribute("amount"));
	}

	/** A running street trip is stored: after a restart it resumes with its start time and distance */
	@Test
	public void tripSurvivesRestartAndResumes() throws Exception {
		enableLocation();
		app.start();
		setTaximeter("<enabled>1</enabled><location_interval>1000</location_interval><tariff>10</tariff>");
		app.loginOk("101", "1111");
		TaximeterForm form = openStreetTaximeter();
		app.click(form.getButtonToggle());
		app.waitFor("60", () -> app.received().contains(60));
		drive(0, 125);

		restartApp();
		app.loginOk("101", "1111");
		TaximeterForm resumed = app.waitForm(TaximeterForm.class);
		assertTrue(resumed != form);
		app.waitFor("60 again", () -> app.received().stream().filter(op -> op == 60).count() == 2);
		drive(125, 250);
		app.click(resumed.getButtonToggle());
		app.waitFor("62", () -> app.received().contains(62));

		String stop = received(62);
		assertEquals(value(app.server.getReceived().get(app.received().indexOf(60)), "txmtrdt"), value(stop, "txmtrdt"));
		assertEquals(250.0, Double.parseDouble(value(stop, "txmtrd")), 0.5);
		assertEquals("2.5", value(stop, "txmtrc"));
	}

	/**
	 * Ends the app as the system ends its process, the server and the stored preferences left
	 * alone, and starts it again.
	 */
	private void restartApp() throws Exception {
		app.activity.pause().stop();
		app.pump();
		app.activity.get().finish();
		app.activity.destroy();
		app.pump();
		app.activity = null;
		newProcess();
		app.startApp();
	}

	/**
	 * What a new process of the app starts without (the JVM keeps the statics): the taximeter
	 * form, built anew from the stored trip, the status form's first show, the login, which is
	 * not stored, and Android's location manager of the process before.
	 */
	private static void newProcess() throws Exception {
		setStatic(TaximeterForm.class, "instance", null);
		setStatic(PlatformUtilities.class, "platformLocationManager", null);
		if (StatusForm.instance != null) {
			Field firstTime = StatusForm.class.getDeclaredField("isFirstTime");
			firstTime.setAccessible(true);
			firstTime.set(StatusForm.instance, true);
		}
		if (Preferences.instance != null)
			Preferences.instance.setLoginSuccess(false);
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	private TaximeterForm openStreetTaximeter() {
		app.command(Application.getInstance().localization_getValue("OPTIONS_FORM_TITLE"));
		app.waitForm(OptionsForm.class);
		app.click(OptionsForm.getInstance().buttonTaximeter);
		return app.waitForm(TaximeterForm.class);
	}

	/** Drives east along the equator through the given metres, a fix every 3 s (150 km/h at most per 125 m) */
	private void drive(double... metres) {
		for (int i = 0; i < metres.length; i++) {
			if (i > 0)
				AppHarness.sleep(3000);
			fix(metres[i], 10);
		}
	}

	/** A GPS fix at the given metres east of 0,0 with the given speed (m/s) */
	private void fix(double metres, float speed) {
		android.location.Location location = new android.location.Location("gps");
		location.setLatitude(0);
		location.setLongitude(Math.toDegrees(metres / EQUATORIAL_RADIUS));
		location.setAccuracy(5);
		location.setSpeed(speed);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(System.nanoTime());
		shadowOf(locationManager()).simulateLocation(location);
		app.pump();
		AppHarness.sleep(1100);
		app.pump();
	}

	private static android.location.LocationManager locationManager() {
		return (android.location.LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	private static void enableLocation() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
		shadowOf(locationManager()).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
	}

	/** Replaces the taximeter tariffs of the server's settings (before login) */
	private void setTaximeter(String children) {
		Document data = app.server.getData();
		Element settings = (Element) data.getDocumentElement().getElementsByTagName("settings").item(0);
		Node old = settings.getElementsByTagName("taximeter").item(0);
		try {
			Document parsed = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(("<taximeter>" + children + "</taximeter>").getBytes(StandardCharsets.UTF_8)));
			settings.replaceChild(data.importNode(parsed.getDocumentElement(), true), old);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private Element order(int id) {
		NodeList list = app.server.getData().getElementsByTagName("oe");
		for (int i = 0; i < list.getLength(); i++)
			if (list.item(i).getTextContent().trim().equals(Integer.toString(id)))
				return (Element) list.item(i).getParentNode().getParentNode();
		throw new AssertionError("no order " + id);
	}

	private Element income(String text) {
		NodeList list = app.server.getData().getElementsByTagName("income");
		for (int i = 0; i < list.getLength(); i++)
			if (text.equals(((Element) list.item(i)).getAttribute("text")))
				return (Element) list.item(i);
		throw new AssertionError("no income " + text);
	}

	private static String xml(Node node) {
		try {
			StringWriter writer = new StringWriter();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(node), new StreamResult(writer));
			return writer.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The last message of the operation that the server received */
	private String received(int op) {
		List<String> list = app.server.getReceived();
		for (int i = list.size() - 1; i >= 0; i--)
			if (list.get(i).contains("<o>" + op + "</o>"))
				return list.get(i);
		throw new AssertionError("no " + op);
	}

	private static String value(String xml, String name) {
		Matcher matcher = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
		if (!matcher.find())
			throw new AssertionError("no " + name + " in " + xml);
		return matcher.group(1).trim();
	}
}
