package com.garmeza.mobilauto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.codename1.googlemaps.MapContainer;
import com.codename1.ui.Display;
import com.codename1.ui.TextAreaButton;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@RunWith(RobolectricTestRunner.class)
public class OrderTest {
	private static final String ORDER_5001 = "Obolonskyi av 1, 2 passengers";
	private static final String ORDER_5002 = "Holosiivska st 7, non-cash";

	private final AppHarness app = new AppHarness();

	@After
	public void tearDown() {
		app.stop();
	}

	/** Starts the app as a new process would find it: logged out, with no orders (singletons outlive a stop) */
	private void start() {
		app.start();
		app.edt(() -> {
			Preferences.getInstance().setLoginSuccess(false);
			while (OrderDataList.getInstance().getCount() > 0)
				OrderDataList.getInstance().removeItem(OrderDataList.getInstance().elements().nextElement().getId());
		});
	}

	@Test
	public void hotListShowsOfferedOrdersAndDropsWithdrawnOnes() throws Exception {
		start();
		StatusForm status = app.loginOk("101", "1111");
		app.click(status.containerOrderListHot.getButton());
		app.waitForm(OrderListForm.class);
		app.waitFor("both hot orders", () -> rows().size() == 2);
		assertTrue(rows().get(0).contains(ORDER_5001));
		assertTrue(rows().get(1).contains(ORDER_5002));

		otherDriverTakes(5001);
		app.waitFor("5001 withdrawn", () -> rows().size() == 1);
		assertTrue(rows().get(0).contains(ORDER_5002));
	}

	@Test
	public void takingAnOrderWithMinutesAnswersTheServerAndMovesItToRunning() {
		start();
		StatusForm status = app.loginOk("101", "1111");
		app.click(status.containerOrderListHot.getButton());
		app.waitForm(OrderListForm.class);
		tap(ORDER_5001);
		app.waitForm(OrderForm.class);
		app.command(Utilities.getMinuteString(10));
		app.waitForm(StatusForm.class);
		String take = received(52);
		assertTrue(take, take.contains("<oe>5001</oe>") && take.contains("<t>10</t>"));

		app.click(status.containerOrderListRunning.getButton());
		app.waitForm(OrderListForm.class);
		app.waitFor("5001 running", () -> rows().size() == 1 && rows().get(0).contains(ORDER_5001));
	}

	@Test
	public void mandatoryOrderHoldsItsCardUntilRefused() {
		start();
		app.loginOk("101", "1111");
		app.server.pushOrder(5004, "101");
		OrderForm form = app.waitForm(OrderForm.class);
		assertEquals(l10n("ORDER_FORM_MANDATORY"), form.getTitle());
		app.edt(() -> form.backButtonClicked());
		assertSame(form, app.waitForm(OrderForm.class));

		app.command(l10n("ORDER_FORM_REFUSE"));
		app.waitForm(StatusForm.class);
		assertTrue(received(53).contains("<oe>5004</oe>"));
		app.waitFor("5004 withdrawn", () -> OrderDataList.getInstance().getItem(5004) == null);
	}

	@Test
	public void runningOrderActionsSendTheirMessages() {
		start();
		runFor101(5001, 5002);
		StatusForm status = app.loginOk("101", "1111");
		locationOn();
		app.click(status.containerOrderListRunning.getButton());
		app.waitForm(OrderListForm.class);
		tap(ORDER_5002);
		OrderForm form = app.waitForm(OrderForm.class);
		app.click(form.buttonArrived);
		assertTrue(received(58).contains("<oe>5002</oe>"));
		app.click(form.buttonWithPassangers);
		assertTrue(received(104).contains("<oe>5002</oe>"));
		app.click(form.buttonRouteExtend);
		assertTrue(received(106).contains("<oe>5002</oe>"));
		app.click(form.buttonTakeOutPassangers);
		assertTrue(received(103).contains("<oe>5002</oe>"));

		app.click(form.buttonIdle);
		UserInputDialogForm idle = app.waitForm(UserInputDialogForm.class);
		app.type(idle.textFieldValue, "7");
		app.command(l10n("OK"));
		String idleMessage = received(116);
		assertTrue(idleMessage, idleMessage.contains("<oe>5002</oe>") && idleMessage.contains("<t>7</t>"));

		app.waitForm(OrderForm.class);
		app.click(form.buttonAddPoint);
		app.waitForm(DialogForm.class);
		app.click(button(l10n("ORDER_FORM_ADD_POINT_LAST_ADDRESS")));
		app.command(l10n("YES"));
		locationComes(50.4600, 30.5100, 118);
		String point = received(118);
		assertTrue(point, point.contains("<oe>5002</oe>") && point.contains("<lat>50.46</lat>") && point.contains("<lng>30.51</lng>") && point.contains("<ind>-1</ind>"));

		FormImplementation chooser = app.waitForm(DialogForm.class);
		app.edtLater(() -> chooser.backButtonClicked());
		app.waitFor("order card", () -> Display.getInstance().getCurrent() == form);
		app.click(form.buttonClose);
		assertTrue(received(54).contains("<oe>5002</oe>"));
		app.waitForm(StatusForm.class);

		app.click(status.containerOrderListRunning.getButton());
		app.waitForm(OrderListForm.class);
		tap(ORDER_5001);
		app.waitForm(OrderForm.class);
		app.click(form.buttonAccidently);
		app.command(l10n("YES"));
		assertTrue(received(59).contains("<oe>5001</oe>"));
	}

	@Test
	public void orderMapShowsItsPointsTheDriverAndTheRoute() throws Exception {
		start();
		runFor101(5002);
		StatusForm status = app.loginOk("101", "1111");
		locationOn();
		app.click(status.containerOrderListRunning.getButton());
		app.waitForm(OrderListForm.class);
		tap(ORDER_5002);
		OrderForm form = app.waitForm(OrderForm.class);
		app.waitFor("map prepared", () -> form.map != null);
		app.click(form.buttonMap);
		app.waitFor("map shown", () -> form.contains(form.map) && l10n("ORDER_FORM_MAP").equals(form.getTitle()));

		double[][] points = {{50.4501, 30.5234}, {50.4130, 30.5240}, {50.3980, 30.5100}};
		app.waitFor("route", () -> mapObjects(form.map, MapPath.class).size() == 2);
		List<OrderPointMapMarker> markers = mapObjects(form.map, OrderPointMapMarker.class);
		assertEquals(3, markers.size());
		int[] colors = {0xff006400, 0xff00008b, 0xff8b0000};
		for (int i = 0; i < 3; i++) {
			assertEquals(i, markers.get(i).index);
			assertEquals(colors[i], markers.get(i).color);
			assertEquals(points[i][0], markers.get(i).coordinate.getLatitude(), 1e-9);
			assertEquals(points[i][1], markers.get(i).coordinate.getLongitude(), 1e-9);
		}
		List<MapPath> paths = mapObjects(form.map, MapPath.class);
		for (int i = 0; i < 2; i++) {
			assertEquals(2, paths.get(i).coordinates.length);
			for (int j = 0; j < 2; j++) {
				assertEquals(points[i + j][0], paths.get(i).coordinates[j].getLatitude(), 1e-9);
				assertEquals(points[i + j][1], paths.get(i).coordinates[j].getLongitude(), 1e-9);
			}
		}

		locationComes(50.4400, 30.5300, () -> mapObjects(form.map, DriverMapMarker.class).stream()
				.anyMatch(driver -> driver.coordinate.getLatitude() == 50.44 && driver.coordinate.getLongitude() == 30.53));
		assertEquals(1, mapObjects(form.map, DriverMapMarker.class).size());

		app.edtLater(() -> form.backButtonClicked());
		app.waitFor("order card again", () -> !form.contains(form.map) && l10n("ORDER_FORM_TITLE").equals(form.getTitle()));
		app.edtLater(() -> form.backButtonClicked());
		app.waitForm(OrderListForm.class);
	}

	/** Texts of the order rows shown on the current form */
	private List<String> rows() {
		List<String> rows = new ArrayList<>();
		for (TextAreaButton row : app.find(TextAreaButton.class))
			if (!row.getParent().getParent().isHidden())
				rows.add(row.getText());
		return rows;
	}

	/** Gives orders of the server's state to driver 101 as running ones (before its login) */
	private void runFor101(int... orderIds) {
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

	/** A device with location: the feature, the permission and the gps provider on */
	private void locationOn() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(locationManager()).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
	}

	/** The platform's location manager as the app keeps it (from the first test's context on) */
	private static android.location.LocationManager locationManager() {
		return PlatformUtilities.getPlatformLocationManager();
	}

	/** Gives the device's gps fixes at the place until the server gets the operation (listeners start through the Service) */
	private void locationComes(double latitude, double longitude, int op) {
		locationComes(latitude, longitude, () -> app.received().contains(op));
	}

	private void locationComes(double latitude, double longitude, BooleanSupplier until) {
		app.waitFor("a fix taken", () -> {
			android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
			fix.setLatitude(latitude);
			fix.setLongitude(longitude);
			fix.setTime(System.currentTimeMillis());
			shadowOf(locationManager()).simulateLocation(fix);
			app.pump();
			return until.getAsBoolean();
		});
	}

	/** The objects of the class that the map holds (its stand-in keeps them in a private list) */
	private <T> List<T> mapObjects(MapContainer map, Class<T> type) {
		return app.edt(() -> {
			Field listField = MapContainer.class.getDeclaredField("mapObjects");
			Field objectField = MapContainer.MapObject.class.getDeclaredField("object");
			listField.setAccessible(true);
			objectField.setAccessible(true);
			List<T> list = new ArrayList<>();
			for (Object mapObject : (List<?>) listField.get(map))
				if (type.isInstance(objectField.get(mapObject)))
					list.add(type.cast(objectField.get(mapObject)));
			return list;
		});
	}

	/** The default button with the given text on the current form */
	private DefaultButton button(String text) {
		for (DefaultButton button : app.find(DefaultButton.class))
			if (text.equals(button.getText()))
				return button;
		throw new AssertionError("no button " + text);
	}

	/** Taps the shown order row whose text holds the given text */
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
			if (row.getText().contains(text) && !row.getParent().getParent().isHidden())
				return row;
		return null;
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

	/** Driver 102 takes the order on its own connection, so the server withdraws it from the others */
	private void otherDriverTakes(int orderId) throws Exception {
		try (Socket socket = new Socket("127.0.0.1", app.server.getSocketPort())) {
			OutputStream out = socket.getOutputStream();
			write(out, "<m><o>22</o><id>1</id><t>3</t><d><a>102</a><p>2222</p></d></m>");
			write(out, "<m><o>52</o><id>2</id><il><i><oe>" + orderId + "</oe></i></il></m>");
			app.waitFor("order " + orderId + " taken by 102", () -> app.server.getReceived().stream().anyMatch(m -> m.contains("<o>52</o>")));
		}
	}

	private static void write(OutputStream out, String xml) throws Exception {
		byte[] body = xml.getBytes(StandardCharsets.UTF_8);
		out.write(String.format("%010d", body.length).getBytes(StandardCharsets.US_ASCII));
		out.write(body);
		out.flush();
	}
}
