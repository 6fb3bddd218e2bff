package com.garmeza.mobilauto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.codename1.ui.Button;

@RunWith(RobolectricTestRunner.class)
public class FinancesTest {
	private final AppHarness app = new AppHarness();
	private final OrderSteps steps = new OrderSteps(app);

	@Before
	public void setUp() {
		// A new process starts logged out and with new forms; the JVM keeps those of the test before.
		if (Preferences.instance != null)
			Preferences.instance.setLoginSuccess(false);
		FinancesForm.instance = null;
		TransactionListForm.instance = null;
	}

	@After
	public void tearDown() {
		app.stop();
	}

	/** The current week runs from Monday 00:00 to Sunday 23:59:59.999: of the three incomes only the two inside count */
	@Test
	public void currentWeekShowsServerIncome() {
		app.start();
		LocalDateTime monday = LocalDate.now().with(DayOfWeek.MONDAY).atStartOfDay();
		NodeList incomes = app.server.getData().getElementsByTagName("income");
		for (int i = incomes.getLength() - 1; i >= 0; i--)
			if ("101".equals(((Element) incomes.item(i)).getAttribute("driver")))
				incomes.item(i).getParentNode().removeChild(incomes.item(i));
		addIncome(monday.minusSeconds(30), "11.00", "Week before");
		addIncome(monday.plusSeconds(30), "7.00", "Week start");
		addIncome(monday.plusDays(7).minusSeconds(30), "13.00", "Week end");
		openFinances();
		dates("FINANCES_FORM_DATE_CURRENT_WEEK");
		app.waitForm(FinancesForm.class);

		app.waitFor("the week's incomes", () -> app.text().contains("Week start") && app.text().contains("Week end"));
		String text = app.text();
		assertTrue(text, text.contains(" 20.00\n"));
		assertFalse(text, text.contains("Week before"));
		String request = app.server.getReceived().get(app.received().lastIndexOf(120));
		assertTrue(request, request.contains("<begin>" + monday.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) + "</begin>"));
	}

	/** A fetch that a new range cancels while it waits for its answer leaves the next fetch to wait for its own */
	@Test
	public void rangeChangedWhileAFetchWaitsShowsTheNewRange() {
		app.start();
		addIncome(LocalDateTime.now(), "7.00", "Just now");
		openFinances();
		app.waitText("Just now");
		for (int i = 0; i < 10; i++) {
			// The server answers nothing while the test holds it
			synchronized (app.server) {
				int asked = Collections.frequency(app.received(), 120);
				dates("FINANCES_FORM_DATE_YESTERDAY");
				app.waitFor("yesterday asked", () -> Collections.frequency(app.received(), 120) > asked);
				dates("FINANCES_FORM_DATE_TODAY");
				app.waitForm(FinancesForm.class);
				moment();
				assertFalse(app.text().contains("Just now"));
			}
			app.waitText("Just now");
		}
	}

	/** Two rows a page: the four transactions of driver 101 come in two pages, newest first, with the balance before and after each */
	@Test
	public void transactionsPageThroughServerRows() {
		app.start();
		app.server.getData().getElementsByTagName("transaction_limit").item(0).setTextContent("2");
		StatusForm status = app.loginOk("101", "1111");
		app.click(status.containerBalance.getButton());
		app.waitForm(TransactionListForm.class);

		app.waitText("Terminal 17");
		List<String> lines = Arrays.asList(app.text().split("\n"));
		int at = 0;
		for (String line : new String[] {"Non-cash order", "Order 4988", "66.00", "184.00", "250.00",
				"Commission", "Order 4990", "-6.50", "190.50", "184.00",
				"Commission", "Order 4975", "-9.50", "200.00", "190.50",
				"Top-up", "Terminal 17", "200.00", "0.00", "200.00"}) {
			int next = lines.subList(at, lines.size()).indexOf(line);
			assertTrue(line + " after line " + at + " in " + lines, next >= 0);
			at += next + 1;
		}
		List<String> pages = new ArrayList<>();
		for (String message : app.server.getReceived())
			if (message.contains("<o>117</o>"))
				pages.add(message.replaceAll(".*<offset>(\\d+)</offset><limit>(\\d+)</limit>.*", "$1/$2"));
		assertEquals("0/2", pages.get(0));
		assertEquals("2/2", pages.get(1));
		// The empty third page ends the list; no fetch outlives the test
		app.waitFor("the third page answered", () -> app.server.getSent().stream().filter(m -> m.contains("<o>117</o>")).count() == 3);
	}

	/** Showing the list again while a page waits for its answer leaves the new list to wait for its own */
	@Test
	public void transactionsShownAgainWhileAPageWaitsComeInFull() {
		app.start();
		StatusForm status = app.loginOk("101", "1111");
		for (int i = 0; i < 10; i++) {
			synchronized (app.server) {
				int asked = Collections.frequency(app.received(), 117);
				app.click(status.containerBalance.getButton());
				app.waitForm(TransactionListForm.class);
				app.waitFor("a page asked", () -> Collections.frequency(app.received(), 117) > asked);
				steps.back();
				app.click(status.containerBalance.getButton());
				app.waitForm(TransactionListForm.class);
				moment();
				assertFalse(app.text().contains("Terminal 17"));
			}
			app.waitText("Terminal 17");
			steps.back();
		}
	}

	/** Half a second for the app's own threads (the server reads nothing more while it is held) */
	private void moment() {
		long end = System.currentTimeMillis() + 500;
		app.waitFor("a moment", () -> System.currentTimeMillis() > end);
	}

	private void openFinances() {
		app.loginOk("101", "1111");
		app.command(Application.getInstance().localization_getValue("OPTIONS_FORM_TITLE"));
		app.waitForm(OptionsForm.class);
		app.click(OptionsForm.getInstance().buttonFinances);
		app.waitForm(FinancesForm.class);
		app.waitFor("finances asked", () -> app.received().contains(120));
		String noData = Application.getInstance().localization_getValue("FINANCES_FORM_NO_DATA_TO_DISPLAY");
		String income = Application.getInstance().localization_getValue("FINANCES_FORM_INCOME");
		app.waitFor("today's finances", () -> app.text().contains(noData) || app.text().contains(income));
	}

	/** Picks the range of the dates dialog by its label's key */
	private void dates(String key) {
		app.click(app.find(DefaultButton.class).get(0));
		app.waitForm(DialogForm.class);
		String label = Application.getInstance().localization_getValue(key);
		app.click(app.find(Button.class).stream().filter(b -> label.equals(b.getText())).findFirst().get());
	}

	private void addIncome(LocalDateTime time, String amount, String text) {
		Element income = app.server.getData().createElement("income");
		income.setAttribute("driver", "101");
		income.setAttribute("datetime", time.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
		income.setAttribute("amount", amount);
		income.setAttribute("text", text);
		app.server.getData().getDocumentElement().appendChild(income);
	}
}
