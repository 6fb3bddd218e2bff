package com.garmeza.mobilauto;

import static com.garmeza.mobilauto.OrderSteps.ORDER_5001;
import static com.garmeza.mobilauto.OrderSteps.ORDER_5002;
import static com.garmeza.mobilauto.OrderSteps.l10n;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.codename1.googlemaps.MapContainer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The order lists, the order card's actions and the order map, through the app against the dispatch server's stand-in */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {
	private final AppHarness app = new AppHarness();
	private final OrderSteps steps = new OrderSteps(app);

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void hotListShowsOfferedOrdersAndDropsWithdrawnOnes() throws Exception {
		steps.start();
		StatusForm status = app.loginOk("101", "1111");
		app.click(status.containerOrderListHot.getButton());
		app.waitForm(OrderListForm.class);
		app.waitFor("both hot orders", () -> steps.rows().equals(Arrays.asList(ORDER_5001, ORDER_5002)));

		// Another driver's take is what makes the server withdraw 5001 from 101's hot list.
		otherDriverTakes(5001);
		app.waitFor("5001 withdrawn", () -> steps.rows().equals(Arrays.asList(ORDER_5002)));
	}

	@Test
	public void takingAnOrderWithMinutesAnswersTheServerAndMovesItToRunning() {
		steps.start();
		StatusForm status = app.loginOk("101", "1111");
		app.click(status.containerOrderListHot.getButton());
		app.waitForm(OrderListForm.class);
		steps.tap(ORDER_5001);
		app.waitForm(OrderForm.class);
		// The command's label comes from Utilities.getMinuteString, so the 10 here must match the
		// <t>10</t> in the take message.
		app.command(Utilities.getMinuteString(10));
		app.waitForm(StatusForm.class);
		String take = steps.received(52);
		assertTrue(take, take.contains("<oe>5001</oe>") && take.contains("<t>10</t>"));

		app.click(status.containerOrderListRunning.getButton());
		app.waitForm(OrderListForm.class);
		app.waitFor("5001 running", () -> steps.rows().equals(Arrays.asList(ORDER_5001)));
	}

	@Test
	public void mandatoryOrderHoldsItsCardUntilRefused() {
		steps.start();
		app.loginOk("101", "1111");
		// Addressed to 101, 5004 opens at once as a mandatory card, without a tap.
		app.server.pushOrder(5004, "101");
		OrderForm form = app.waitForm(OrderForm.class);
		assertEquals(l10n("ORDER_FORM_MANDATORY"), form.getTitle());
		// Back is called on the EDT and the same card must stay current, so back alone does not
		// leave a mandatory order.
		app.edt(() -> form.backButtonClicked());
		assertSame(form, app.waitForm(OrderForm.class));

		app.command(l10n("ORDER_FORM_REFUSE"));
		app.waitForm(StatusForm.class);
		assertTrue(steps.received(53).contains("<oe>5004</oe>"));
		app.waitFor("5004 withdrawn", () -> OrderDataList.getInstance().getItem(5004) == null);
	}

	@Test
	public void runningOrderActionsSendTheirMessages() {
		steps.start();
		// Done before login so that the login's order list already holds 5001, 5002 and 5003 as
		// running for 101.
		runFor101(5001, 5002, 5003);
		StatusForm status = app.loginOk("101", "1111");
		// Adding a point and the client cancel below are given gps fixes, so location is on before
		// the card opens.
		steps.locationOn();
		app.click(status.containerOrderListRunning.getButton());
		app.waitForm(OrderListForm.class);
		steps.tap(ORDER_5002);
		OrderForm form = app.waitForm(OrderForm.class);
		// The settings' order_menu places the call transfer, client cancel and automatic idle buttons
		assertTrue(app.edt(() -> form.contains(form.buttonCallClientTransfer) && form.contains(form.buttonCancelClient) && form.contains(form.buttonAutomaticIdle)));
		// Each action is checked by the operation its click sends with order 5002 as oe: arrived
		// 58, call transfer 61, with passengers 104, route extend 106, take out 103.
		app.click(form.buttonArrived);
		assertTrue(steps.received(58).contains("<oe>5002</oe>"));
		app.click(form.buttonCallClientTransfer);
		assertTrue(steps.received(61).contains("<oe>5002</oe>"));
		app.click(form.buttonWithPassangers);
		assertTrue(steps.received(104).contains("<oe>5002</oe>"));
		app.click(form.buttonRouteExtend);
		assertTrue(steps.received(106).contains("<oe>5002</oe>"));
		app.click(form.buttonTakeOutPassangers);
		assertTrue(steps.received(103).contains("<oe>5002</oe>"));

		app.click(form.buttonIdle);
		UserInputDialogForm idle = app.waitForm(UserInputDialogForm.class);
		// Seven minutes typed in the idle dialog must come back as <t>7</t> in operation 116.
		app.type(idle.textFieldValue, "7");
		app.command(l10n("OK"));
		String idleMessage = steps.received(116);
		assertTrue(idleMessage, idleMessage.contains("<oe>5002</oe>") && idleMessage.contains("<t>7</t>"));

		app.waitForm(OrderForm.class);
		app.click(form.buttonAddPoint);
		app.waitForm(DialogForm.class);
		app.click(steps.button(l10n("ORDER_FORM_ADD_POINT_LAST_ADDRESS")));
		app.command(l10n("YES"));
		// Fixes at 50.4600, 30.5100 are sent until operation 118 arrives; its point then carries
		// 50.46 and 30.51, the text of those doubles, and ind -1.
		steps.fixUntil(50.4600, 30.5100, () -> app.received().contains(118));
		String point = steps.received(118);
		assertTrue(point, point.contains("<oe>5002</oe>") && point.contains("<lat>50.46</lat>") && point.contains("<lng>30.51</lng>") && point.contains("<ind>-1</ind>"));

		app.waitForm(DialogForm.class);
		steps.back();
		assertSame(form, app.waitForm(OrderForm.class));
		// The button toggles: its text starts with the stop label while automatic idle runs and
		// equals the start label once it is off.
		app.click(form.buttonAutomaticIdle);
		app.waitFor("automatic idle on", () -> form.buttonAutomaticIdle.getText().startsWith(l10n("ORDER_FORM_AUTOMATIC_IDLE_STOP")));
		app.click(form.buttonAutomaticIdle);
		app.waitFor("automatic idle off", () -> l10n("ORDER_FORM_AUTOMATIC_IDLE_START").equals(form.buttonAutomaticIdle.getText()));
		app.click(form.buttonClose);
		assertTrue(steps.received(54).contains("<oe>5002</oe>"));
		app.waitForm(StatusForm.class);

		app.click(status.containerOrderListRunning.getButton());
		app.waitForm(OrderListForm.class);
		steps.tap("Boryspil airport");
		app.waitForm(OrderForm.class);
		app.click(form.buttonCancelClient);
		steps.fixUntil(50.5010, 30.4980, () -> app.received().contains(119));
		assertTrue(steps.received(119).contains("<oe>5003</oe>"));
		app.waitForm(StatusForm.class);

		app.click(status.containerOrderListRunning.getButton());
		app.waitForm(OrderListForm.class);
		steps.tap(ORDER_5001);
		app.waitForm(OrderForm.class);
		app.click(form.buttonAccidently);
		app.command(l10n("YES"));
		assertTrue(steps.received(59).contains("<oe>5001</oe>"));
	}

	@Test
	public void orderMapShowsItsPointsTheDriverAndTheRoute() throws Exception {
		steps.start();
		runFor101(5002);
		StatusForm status = app.loginOk("101", "1111");
		steps.locationOn();
		app.click(status.containerOrderListRunning.getButton());
		app.waitForm(OrderListForm.class);
		steps.tap(ORDER_5002);
		OrderForm form = app.waitForm(OrderForm.class);
		// The map field is set some time after the card shows, so it is polled before the map
		// button is used.
		app.waitFor("map prepared", () -> form.map != null);
		app.click(form.buttonMap);
		app.waitFor("map shown", () -> form.contains(form.map) && l10n("ORDER_FORM_MAP").equals(form.getTitle()));

		double[][] points = {{50.4501, 30.5234}, {50.4130, 30.5240}, {50.3980, 30.5100}};
		// Three points give two route paths, one per neighbouring pair.
		app.waitFor("route", () -> mapObjects(form.map, MapPath.class).size() == 2);
		List<OrderPointMapMarker> markers = mapObjects(form.map, OrderPointMapMarker.class);
		assertEquals(3, markers.size());
		// Marker i is compared by index, color and coordinate with point i, in the order the map
		// holds them.
		int[] colors = {0xff006400, 0xff00008b, 0xff8b0000};
		for (int i = 0; i < 3; i++) {
			assertEquals(i, markers.get(i).index);
			assertEquals(colors[i], markers.get(i).color);
			assertEquals(points[i][0], markers.get(i).coordinate.getLatitude(), 1e-9);
			assertEquals(points[i][1], markers.get(i).coordinate.getLongitude(), 1e-9);
		}
		List<MapPath> paths = mapObjects(form.map, MapPath.class);
		// Path i runs from point i to point i+1; path 1, for example, goes from 50.4130, 30.5240
		// to 50.3980, 30.5100.
		for (int i = 0; i < 2; i++) {
			assertEquals(2, paths.get(i).coordinates.length);
			for (int j = 0; j < 2; j++) {
				assertEquals(points[i + j][0], paths.get(i).coordinates[j].getLatitude(), 1e-9);
				assertEquals(points[i + j][1], paths.get(i).coordinates[j].getLongitude(), 1e-9);
			}
		}

		// Fixes at 50.4400, 30.5300 are sent until a driver marker holds exactly those doubles.
		steps.fixUntil(50.4400, 30.5300, () -> mapObjects(form.map, DriverMapMarker.class).stream()
				.anyMatch(driver -> driver.coordinate.getLatitude() == 50.44 && driver.coordinate.getLongitude() == 30.53));
		assertEquals(1, mapObjects(form.map, DriverMapMarker.class).size());

		// Back on the map view keeps the card current and returns it to its details, and
		// steps.back, which waits for another form, would never see a change here.
		app.edtLater(() -> form.backButtonClicked());
		app.waitFor("order card again", () -> !form.contains(form.map) && l10n("ORDER_FORM_TITLE").equals(form.getTitle()));
		steps.back();
		app.waitForm(OrderListForm.class);
	}

	@Test
	public void runningListShowsAnOrderThatComesWhileItIsOpen() {
		steps.start();
		runFor101(5001);
		StatusForm status = app.loginOk("101", "1111");
		app.click(status.containerOrderListRunning.getButton());
		app.waitForm(OrderListForm.class);
		app.waitFor("5001 running", () -> steps.rows().equals(Arrays.asList(ORDER_5001)));
		// 5002 comes as a running order (page 2) to the open drivers
		Element order = (Element) app.server.getData().getElementsByTagName("order").item(1);
		assertEquals("5002", order.getElementsByTagName("oe").item(0).getTextContent());
		// Page 2 marks an order as running; pushed again, it must join the running list that is
		// open.
		order.getElementsByTagName("pg").item(0).setTextContent("2");
		app.server.pushOrder(5002, null);
		app.waitFor("5002 running too", () -> steps.rows().contains(ORDER_5002));
	}

	/** Gives orders of the server's state to driver 101 as running ones (before its login) */
	private void runFor101(int... orderIds) {
		// Orders are matched by the text of their first oe element; an id with no match changes
		// nothing.
		NodeList orders = app.server.getData().getElementsByTagName("order");
		for (int i = 0; i < orders.getLength(); i++) {
			Element order = (Element) orders.item(i);
			for (int id : orderIds)
				if (order.getElementsByTagName("oe").item(0).getTextContent().equals(Integer.toString(id))) {
					// The driver attribute and page 2 together make the order a running one of
					// 101.
					order.setAttribute("driver", "101");
					order.getElementsByTagName("pg").item(0).setTextContent("2");
				}
		}
	}

	/** The objects of the class that the map holds (its stand-in keeps them in a private list) */
	private <T> List<T> mapObjects(MapContainer map, Class<T> type) {
		return app.edt(() -> {
			// The map's object list and each object's inner field are private, so both are made
			// accessible; the reading runs on the EDT through app.edt.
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

	/** Driver 102 takes the order on its own connection, so the server withdraws it from the others */
	private void otherDriverTakes(int orderId) throws Exception {
		try (Socket socket = new Socket("127.0.0.1", app.server.getSocketPort())) {
			OutputStream out = socket.getOutputStream();
			// Operation 22 logs in driver 102 with password 2222, then operation 52 takes the
			// order on the same socket.
			write(out, "<m><o>22</o><id>1</id><t>3</t><d><a>102</a><p>2222</p></d></m>");
			write(out, "<m><o>52</o><id>2</id><il><i><oe>" + orderId + "</oe></i></il></m>");
			// The socket stays open until the server has sent an operation 51, the withdrawal, to
			// some client.
			app.waitFor("order " + orderId + " withdrawn from 101", () -> app.server.getSent().stream().anyMatch(m -> m.contains("<o>51</o>")));
		}
	}

	private static void write(OutputStream out, String xml) throws Exception {
		byte[] body = xml.getBytes(StandardCharsets.UTF_8);
		// Each message is its UTF-8 body preceded by the body's byte length as ten zero-padded
		// ASCII digits; a 42-byte body, for example, goes as 0000000042 and then the body.
		out.write(String.format("%010d", body.length).getBytes(StandardCharsets.US_ASCII));
		out.write(body);
		out.flush();
	}
}
