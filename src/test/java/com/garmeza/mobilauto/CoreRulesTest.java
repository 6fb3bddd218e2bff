/*
 * Checks the app's core rules mostly apart from its forms: a message's XML round trip, the bits
 * that Comparator returns, how a FilterList judges parsed orders, localized text fallback, and the
 * server list update against a directory. Only the last test starts the harness, first with its
 * dispatch server and then with a silent HTTP server on the same directory port. The helpers below
 * build orders from XML, active standard filters and integer vectors, and find a message node's
 * child by name so assertions can reach nested values.
 */
package com.garmeza.mobilauto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {
	private final AppHarness app = new AppHarness();

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void messageXmlRoundTripKeepsNodesAndIds() {
		Message message = Message.createMessage(181, "101", "1111");
		message.setMessageId(7);
		message.setText("text");
		MessageNode itemList = new MessageNode();
		itemList.addChild("i").addChild("oe", "5001");
		message.setItemListNode(itemList);
		String xml = message.serialize();
		assertTrue(xml, xml.contains("<id>7</id>"));
		// The request carries no r element, while the answer parsed below carries r, aid and dt in
		// place of an id and data nodes.
		assertFalse(xml, xml.contains("<r>"));

		Message back = new Message();
		assertTrue(back.parse(xml));
		assertEquals(181, back.getOperationId());
		assertEquals("text", back.getText());
		assertEquals("101", child(back.getDataNode(), "a").getText());
		assertEquals("1111", child(back.getDataNode(), "p").getText());
		assertEquals("5001", child(child(back.getItemListNode(), "i"), "oe").getText());

		Message answer = new Message();
		assertTrue(answer.parse("<m><o>181</o><aid>7</aid><r>3</r><dt>1700000000000</dt></m>"));
		assertEquals(7, answer.getAnswerMessageId());
		assertEquals(3, answer.getResult());
		assertEquals(1700000000000L, answer.getDateTime());
		// An answer without text reads back as the empty string, and one without a data node
		// returns null for it.
		assertEquals("", answer.getText());
		assertNull(answer.getDataNode());

		// parse reports false for a root other than m, for text that is not XML and for the empty
		// string.
		assertFalse(new Message().parse("<x><o>1</o></x>"));
		assertFalse(new Message().parse("not xml"));
		assertFalse(new Message().parse(""));
	}

	@Test
	public void comparatorGivesOneForEqualAndOrderBits() {
		// Seen results: 1 for equal, 2 when the first sorts before, 4 when after, and null sorts
		// before "a". For vectors a prefix sorts before the longer one ([1] against [1, 2] gives
		// 2), and the first differing element decides ([1, 3] against [1, 2] gives 4).
		assertEquals(1, Comparator.compare("a", "a"));
		assertEquals(2, Comparator.compare("a", "b"));
		assertEquals(4, Comparator.compare("b", "a"));
		assertEquals(1, Comparator.compare((String) null, null));
		assertEquals(2, Comparator.compare(null, "a"));
		assertEquals(1, Comparator.compare(3, 3));
		assertEquals(4, Comparator.compare(4, 3));
		assertEquals(1, Comparator.compare(ints(1, 2), ints(1, 2)));
		assertEquals(2, Comparator.compare(ints(1), ints(1, 2)));
		assertEquals(4, Comparator.compare(ints(1, 3), ints(1, 2)));
		assertEquals(1, Comparator.compare((Vector<Integer>) null, null));
	}

	@Test
	public void filterExcludesOrdersThatFailAFilter() {
		OrderData cheap = order("<i><oe>1</oe><os>2</os><oo>85.00</oo><op>0</op></i>");
		OrderData dear = order("<i><oe>2</oe><os>2</os><oo>120.00</oo><op>0</op></i>");
		OrderData elsewhere = order("<i><oe>5</oe><os>1</os><oo>85.00</oo><op>0</op></i>");
		OrderData own = order("<i><oe>3</oe><os>2</os><oo>85.00</oo><op>4</op></i>");
		OrderData noCost = order("<i><oe>4</oe><os>2</os><op>0</op></i>");

		FilterList list = new FilterList();
		FilterBitMask ownFilter = new FilterBitMask();
		ownFilter.setFieldName("op");
		ownFilter.setBitMask(4);
		ownFilter.setValue(0);
		ownFilter.setResult(3);
		list.addItem(ownFilter);
		list.addItem(standard("oo", Integer.valueOf(100), 2 | 1));
		list.addItem(standard("os", ints(2, 3), 1));
		FilterStandard inactive = standard("ol", Integer.valueOf(1), 4);
		inactive.setActive(false);
		list.addItem(inactive);

		// Until setEnabled(true) the list leaves every order in, as a null list does.
		assertFalse(Comparator.filter(own, list));
		assertFalse(Comparator.filter(own, null));
		list.setEnabled(true);
		// Enabled, filter returns true for an order that fails any active filter: dear (120
		// against 100, where result 2 | 1 takes equal or lower), elsewhere (os 1 outside 2 and 3)
		// and own (op has bit 4 where 0 is asked). cheap passes all of them, and noCost, with no
		// oo field, is not excluded by the cost filter.
		assertFalse(Comparator.filter(cheap, list));
		assertTrue(Comparator.filter(dear, list));
		assertTrue(Comparator.filter(own, list));
		assertTrue(Comparator.filter(elsewhere, list));
		assertFalse(Comparator.filter(noCost, list));
	}

	@Test
	public void l10nFallsBackToTheDefaultLocaleAndEmptyText() throws Exception {
		String ok = L10nResources.getL10nResources(L10nResources.DEFAULT_LOCALE).getString("LOCALE_NAME");
		assertTrue(Arrays.asList("ru-UA", "uk-UA", "az-AZ").contains(L10nResources.DEFAULT_LOCALE));
		// A null locale and an unknown one such as en-US both give the default table.
		assertEquals(ok, L10nResources.getL10nResources(null).getString("LOCALE_NAME"));
		assertEquals(ok, L10nResources.getL10nResources("en-US").getString("LOCALE_NAME"));

		L10nResources resources = L10nResources.getL10nResources("uk-UA");
		assertNotEquals(ok, resources.getString("LOCALE_NAME"));
		// Switching an existing table to an unknown locale also falls back to the default text,
		// and a missing key gives the empty string.
		resources.setLocale("xx-XX");
		assertEquals(ok, resources.getString("LOCALE_NAME"));
		assertEquals("", resources.getString("NO_SUCH_KEY"));

		// Every public constant of L10nConstants.keys must have non-empty text in each of the
		// three locales.
		for (String locale : Arrays.asList("ru-UA", "uk-UA", "az-AZ")) {
			L10nResources table = L10nResources.getL10nResources(locale);
			for (Field field : L10nConstants.keys.class.getFields()) {
				String key = (String) field.get(null);
				assertNotEquals(locale + " " + key, "", table.getString(key));
			}
		}
	}

	@Test
	public void serverListUpdateFromTheDirectory() throws Exception {
		app.start();
		ServerDataList list = new ServerDataList();
		list.setTaxiServiceId(1);
		// Service id 1 in the stub data yields one result:true call and one server at the
		// harness's socket port.
		assertEquals(Arrays.asList("result:true"), update(list));
		assertEquals(1, list.getCount());
		assertEquals("127.0.0.1:" + app.server.getSocketPort(), list.getItem(0).toString());
		assertEquals("Demo Taxi", list.getTaxiServiceName());
		assertEquals("Kyiv", list.getTaxiServiceSettlementName());

		// An unknown id reports an error then false, and the list keeps the server it had.
		list.setTaxiServiceId(7);
		List<String> calls = update(list);
		assertEquals(2, calls.size());
		assertTrue(calls.get(0), calls.get(0).startsWith("error:"));
		assertEquals("result:false", calls.get(1));
		assertEquals(1, list.getCount());

		app.server.stop();
		// The silent server holds each /servers request until release, so update must give up by
		// itself within the 40 s join; the finally block frees the held exchange even when update
		// throws.
		CountDownLatch release = new CountDownLatch(1);
		HttpServer silent = HttpServer.create(new InetSocketAddress("127.0.0.1", AppHarness.DIRECTORY_PORT), 0);
		silent.createContext("/servers", exchange -> {
			try {
				release.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			exchange.close();
		});
		silent.start();
		try {
			list.setTaxiServiceId(1);
			calls = update(list);
		} finally {
			release.countDown();
			silent.stop(0);
		}
		assertEquals(2, calls.size());
		assertTrue(calls.get(0), calls.get(0).startsWith("error:"));
		assertEquals("result:false", calls.get(1));
		assertEquals(1, list.getCount());
	}

	/** Runs update on a worker thread, as the app does, and returns the listener's calls in order. */
	private static List<String> update(ServerDataList list) throws InterruptedException {
		List<String> calls = new ArrayList<>();
		boolean[] returned = new boolean[1];
		Thread thread = new Thread(() -> returned[0] = list.update(new IServerDataListUpdateListener() {
			public void onServerDataListUpdateResult(boolean success) {
				calls.add("result:" + success);
			}

			public void onServerDataListUpdateError(String message) {
				calls.add("error:" + message);
			}
		}));
		thread.start();
		thread.join(40000);
		assertFalse("update still running", thread.isAlive());
		assertEquals(calls.contains("result:true"), returned[0]);
		return calls;
	}

	private static OrderData order(String xml) {
		OrderData order = new OrderData();
		// parse must succeed, or the filter assertions would judge an empty order.
		assertTrue(order.parse(PlatformUtilities.parseXML(xml.getBytes(), "UTF-8")));
		return order;
	}

	private static FilterStandard standard(String field, Object value, int result) {
		FilterStandard filter = new FilterStandard();
		filter.setFieldName(field);
		filter.setValue(value);
		filter.setResult(result);
		// Active and filled, so FilterList takes this filter into account.
		filter.setActive(true);
		filter.setFilled(true);
		return filter;
	}

	private static Vector<Integer> ints(Integer... values) {
		return new Vector<>(Arrays.asList(values));
	}

	/**
	 * Returns the first child with the name and fails the test when there is none.
	 */
	private static MessageNode child(MessageNode node, String name) {
		for (int i = 0; i < node.getChildCount(); i++) {
			if (name.equals(node.getChild(i).getName())) {
				return node.getChild(i);
			}
		}
		throw new AssertionError("no " + name + " in " + node.getName());
	}
}
