/*
 * Drives the settings and communication screens through the harness. Theme, language and font
 * choices are checked on screen and again after restart, which ends the activity while the server
 * stays up. Messages, calls and lateness reports are checked by the operations the server receives
 * (112, 113, 105) and by what the server's data keeps. The helpers are meant to be used in order:
 * settings or login start the app, options opens the menu from the current form, and received
 * waits for an operation before searching the server's messages from the newest back.
 */
package com.garmeza.mobilauto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Form;
import com.codename1.ui.Image;
import com.codename1.ui.events.ActionEvent;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@RunWith(RobolectricTestRunner.class)
public class SettingsCommunicationTest {
	private final AppHarness app = new AppHarness();

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void chosenThemeIsAppliedAndKept() {
		SettingsForm settings = settings();
		app.click(settings.buttonTheme);
		app.waitForm(ThemeForm.class);
		// Picks whichever theme is not current, so the click always changes the stored name.
		String theme = "THEME_FORM_LIGHT".equals(Preferences.getInstance().getThemeName()) ? "THEME_FORM_DARK" : "THEME_FORM_LIGHT";
		app.click(button(l10n(theme)));
		app.waitForm(SettingsForm.class);
		assertEquals(theme, Preferences.getInstance().getThemeName());
		// The and.hololight display property must read true for every theme except the light one.
		assertEquals(Boolean.toString(!"THEME_FORM_LIGHT".equals(theme)), Display.getInstance().getProperty("and.hololight", null));

		// The name is set to null before the restart, so the asserted value can only come from
		// storage.
		restart(() -> Preferences.getInstance().setThemeName(null, false));
		assertEquals(theme, Preferences.getInstance().getThemeName());
	}

	/** A theme's circle is painted where its button puts the icon */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void themeIconIsPaintedWhereItsButtonPutsIt() {
		SettingsForm settings = settings();
		app.click(settings.buttonTheme);
		app.waitForm(ThemeForm.class);
		Image icon = button(l10n("THEME_FORM_LIGHT")).getIconWest().getIcon();
		// The icon is drawn at 50,50 on a 100 by 100 grey image. Its centre is then at 50 +
		// width/2 on both axes: a 20 pixel icon puts it at 60,60, index 60*100+60 = 6060, whose
		// colour without alpha must be white.
		int[] rgb = app.edt(() -> {
			Image image = Image.createImage(100, 100, 0xff808080);
			image.getGraphics().drawImage(icon, 50, 50);
			return image.getRGB();
		});
		int center = 50 + icon.getWidth() / 2;
		assertEquals(0xffffff, rgb[center * 100 + center] & 0xffffff);
	}

	@Test
	public void newLanguageAsksForARestartAndShowsAfterIt() {
		// The Russian login label is read before the switch, so it can be compared with the label
		// after the restart.
		String russian = l10n("MAIN_FORM_LOG_IN");
		SettingsForm settings = settings();
		app.click(settings.buttonLocale);
		app.waitForm(LocaleForm.class);
		// Locale buttons are matched by their value, the locale code, not by their shown text.
		app.click(app.find(DefaultButton.class).stream().filter(b -> "uk-UA".equals(b.getValue())).findFirst().get());
		DialogForm warning = app.waitForm(DialogForm.class);
		assertEquals(l10n("WARNING"), warning.getTitle());
		app.waitText(l10n("CHANGES_RESTART"));
		// The running application keeps ru-UA until the restart.
		assertEquals("ru-UA", Application.getInstance().getLocale());
		app.command("OK");
		app.waitForm(LocaleForm.class);

		// The restart does no extra work, so the new locale must come from the stored preference.
		restart(() -> {});
		try {
			assertEquals("uk-UA", Application.getInstance().getLocale());
			assertNotEquals(russian, l10n("MAIN_FORM_LOG_IN"));
		} finally {
			// Both Preferences and Application go back to ru-UA, even if an assert failed, so
			// later tests in the same process start in it.
			app.edt(() -> {
				Preferences.getInstance().setLocale("ru-UA");
				Application.getInstance().setLocale("ru-UA");
			});
		}
	}

	@Test
	public void chosenFontIsAppliedAndKept() {
		SettingsForm settings = settings();
		app.click(settings.buttonFont);
		FontForm form = app.waitForm(FontForm.class);
		// Chooses the opposite of the current size: small if it is large, otherwise large.
		int size = Font.getDefaultFont().getSize() == Font.SIZE_LARGE ? Font.SIZE_SMALL : Font.SIZE_LARGE;
		app.click(size == Font.SIZE_LARGE ? form.radioSizeLarge : form.radioSizeSmall);
		app.click(form.checkBoxStyleBold);
		// Polled instead of asserted at once, because the size and bold style are checked only
		// after both clicks.
		app.waitFor("font applied", () -> Font.getDefaultFont().getSize() == size && Font.getDefaultFont().getStyle() == Font.STYLE_BOLD);

		// The default font is reset to plain medium system before the restart, so the checks below
		// show that the choice was reloaded.
		restart(() -> Font.setDefaultFont(Font.createSystemFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM)));
		assertEquals(size, Font.getDefaultFont().getSize());
		assertEquals(Font.STYLE_BOLD, Font.getDefaultFont().getStyle());
	}

	@Test
	public void messageToTheDispatcherGoesAs112() {
		login();
		CommunicationForm communication = communication();
		app.click(communication.buttonMessageDispatcher);
		MessageSendForm form = app.waitForm(MessageSendForm.class);
		// The dispatcher form must be the shared dispatcher instance, not the driver one.
		assertSame(MessageSendForm.getInstanceDispatcher(), form);
		app.type(form.textAreaText, "Fuel card is empty");
		app.command(l10n("OK"));
		// The newest 112 message must carry the typed text in its t element.
		assertTrue(received(112).contains("<t>Fuel card is empty</t>"));
		app.waitForm(CommunicationForm.class);
	}

	@Test
	public void callToTheDispatcherDialsTheNumberThatTheSettingsGive() {
		// Telephony must be reported present; the dialled number comes from the server's settings.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_TELEPHONY, true);
		login();
		CommunicationForm communication = communication();
		app.click(communication.buttonCallDispatcher);
		// Polls the activity's started intents until one carries tel: with the expected number.
		app.waitFor("dial", () -> {
			android.content.Intent intent = shadowOf(app.activity.get()).getNextStartedActivity();
			return intent != null && "tel:+380440000000".equals(String.valueOf(intent.getData()));
		});
	}

	@Test
	public void messageToADriverGoesAs113ButNotToTheDriverItself() {
		login();
		CommunicationForm communication = communication();
		app.click(communication.buttonMessageDriver);
		MessageSendForm form = app.waitForm(MessageSendForm.class);
		assertSame(MessageSendForm.getInstanceDriver(), form);
		// 101 is the driver who is logged in, so sending to that number shows the self-send error
		// and no 113 reaches the server.
		app.type(form.textFieldDriverAirNumber, "101");
		app.type(form.textAreaText, "Hello");
		app.command(l10n("OK"));
		app.waitForm(DialogForm.class);
		app.waitText(l10n("MESSAGE_SEND_FORM_ERROR_SELF_SEND"));
		app.command("OK");
		app.waitForm(MessageSendForm.class);
		assertFalse(app.received().contains(113));

		// The form keeps the typed text, so only the number changes; the 113 message joins the
		// number and the text with ';'.
		app.type(form.textFieldDriverAirNumber, "102");
		app.command(l10n("OK"));
		assertTrue(received(113).contains("<t>102;Hello</t>"));
		app.waitForm(CommunicationForm.class);
		// The server's data must record the text prefixed by the sender, 101.
		app.waitFor("kept for 102", () -> app.server.getData().getDocumentElement().getTextContent().contains("101: Hello"));
	}

	@Test
	public void unreadMessageIsReadFromTheList() {
		StatusForm status = login();
		options();
		app.click(OptionsForm.getInstance().getButtonExit());
		app.waitForm(DialogForm.class);
		// The message is pushed while the exit dialog is open, so it arrives without being opened;
		// answering NO goes back to the options.
		app.server.pushMessage("101", "Call the office");
		app.waitFor("message kept unread", () -> MessageDataList.getInstance().getCount() == 1);
		app.command(l10n("NO"));
		app.waitForm(OptionsForm.class);
		back();
		app.waitForm(StatusForm.class);
		// The label shows (1/1) here, and (1) once the message has been read below.
		assertEquals(l10n("MESSAGE_LIST_FORM_TITLE") + " (1/1)", status.containerMessageList.getLabel().getText());

		app.click(status.containerMessageList.getButton());
		app.waitForm(MessageListForm.class);
		DefaultButton row = app.find(DefaultButton.class).get(0);
		// The row has the unread colour before it is opened and a different colour after.
		assertEquals(MessageListForm.COLOR_UNREAD, color(row));
		app.click(row);
		app.waitForm(MessageForm.class);
		app.waitText("Call the office");
		back();
		app.waitForm(MessageListForm.class);
		assertNotEquals(MessageListForm.COLOR_UNREAD, color(app.find(DefaultButton.class).get(0)));
		back();
		app.waitForm(StatusForm.class);
		assertEquals(l10n("MESSAGE_LIST_FORM_TITLE") + " (1)", status.containerMessageList.getLabel().getText());
	}

	@Test
	public void latenessForARunningOrderGoesAs105WithTheMinutes() {
		app.start();
		// The app is started before runFor101 so that the server's data exists to edit, and login
		// comes after it so the order arrives as running; login then reuses the started activity.
		runFor101(5001);
		login();
		app.waitFor("running order", () -> OrderDataList.getInstance().getRunningItem() != null);
		options();
		app.click(OptionsForm.getInstance().getButtonOrder());
		OrderForm order = app.waitForm(OrderForm.class);
		// The late button must be among the ButtonPress components on screen.
		assertTrue(app.find(ButtonPress.class).contains(order.getButtonLate()));
		app.click(order.getButtonLate());
		OrderLateForm form = app.waitForm(OrderLateForm.class);
		app.type(form.textFieldMinutes, "7");
		app.command(l10n("OK"));
		String late = received(105);
		// The 105 message carries the minutes in t and the order id in oe.
		assertTrue(late, late.contains("<t>7</t>") && late.contains("<oe>5001</oe>"));
		app.waitForm(OrderForm.class);
		// The server's order element keeps the minutes in its late attribute.
		app.waitFor("late kept with the order", () -> "7".equals(order(5001).getAttribute("late")));
	}

	// helpers

	private static String l10n(String key) {
		return Application.getInstance().localization_getValue(key);
	}

	/** The settings menu from the main form */
	private SettingsForm settings() {
		app.start();
		MainForm main = app.waitForm(MainForm.class);
		app.click(main.buttonSettings);
		return app.waitForm(SettingsForm.class);
	}

	/**
	 * Logs driver 101 in on an app that starts as a new process on a device finds it: vibration and
	 * notifications allowed, logged out and not paused, no orders or messages (singletons outlive a stop)
	 */
	private StatusForm login() {
		// Both permissions are granted on every call, as on a device that allows vibration and
		// notifications.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.VIBRATE, android.Manifest.permission.POST_NOTIFICATIONS);
		// The app is started only when no activity exists; an app that a test has already started
		// is reused.
		if (app.activity == null)
			app.start();
		app.edt(() -> {
			Preferences.getInstance().setLoginSuccess(false);
			Preferences.getInstance().setPaused(false);
			MessageDataList.getInstance().clear();
			// Each pass removes the first order by its id, until the count reaches zero.
			while (OrderDataList.getInstance().getCount() > 0)
				OrderDataList.getInstance().removeItem(OrderDataList.getInstance().elements().nextElement().getId());
		});
		return app.loginOk("101", "1111");
	}

	/** Restarts the app, the server staying up; between, the work undoes what only a process ends */
	private void restart(Runnable work) {
		// The order of steps matters. Pause and stop come first, then an empty edt round, then
		// finish and destroy, then pump, so that teardown work has run before the reference is
		// dropped and a new start begins.
		app.activity.pause().stop();
		app.edt(() -> null);
		app.activity.get().finish();
		app.activity.destroy();
		app.pump();
		app.activity = null;
		// work runs after the old activity is gone and before the new start, to undo state that
		// only the end of a real process would clear.
		work.run();
		app.startApp();
		app.waitForm(MainForm.class);
	}

	private void options() {
		app.command(l10n("OPTIONS_FORM_TITLE"));
		app.waitForm(OptionsForm.class);
	}

	private CommunicationForm communication() {
		options();
		app.click(OptionsForm.getInstance().getButtonCommunication());
		return app.waitForm(CommunicationForm.class);
	}

	/** Hardware Back on the current form */
	private void back() {
		// Fires the current form's back command as the hardware key would. It is queued with
		// edtLater, not awaited, so callers wait for the next form themselves.
		app.edtLater(() -> {
			Form form = Display.getInstance().getCurrent();
			form.getBackCommand().actionPerformed(new ActionEvent(form.getBackCommand()));
		});
	}

	private int color(DefaultButton button) {
		// The colour is read through edt from the row text's unselected style.
		return app.edt(() -> button.getTextArea().getUnselectedStyle().getFgColor());
	}

	private DefaultButton button(String text) {
		// Waits for a button whose text matches exactly, then returns the first such button from a
		// new find.
		app.waitFor("button " + text, () -> app.find(DefaultButton.class).stream().anyMatch(b -> text.equals(b.getText())));
		return app.find(DefaultButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
	}

	private Element order(int id) {
		// Searches the server's order elements for the one whose oe child equals the id, and fails
		// the test if there is none.
		NodeList orders = app.server.getData().getElementsByTagName("order");
		for (int i = 0; i < orders.getLength(); i++)
			if (((Element) orders.item(i)).getElementsByTagName("oe").item(0).getTextContent().equals(Integer.toString(id)))
				return (Element) orders.item(i);
		throw new AssertionError("no order " + id);
	}

	/** Gives an order of the server's state to driver 101 as a running one (before its login) */
	private void runFor101(int id) {
		// Sets the driver attribute to 101 and the pg text to 2; the call must come before login.
		order(id).setAttribute("driver", "101");
		order(id).getElementsByTagName("pg").item(0).setTextContent("2");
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
}
