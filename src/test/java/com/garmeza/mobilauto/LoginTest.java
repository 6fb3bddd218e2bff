/*
 * Drives the login through the test server: the right password reaches the status form, and
 * operation 22 is the first message the server gets; a wrong password or an unknown taxi service
 * leaves an error dialog whose back form is the main form. Each test starts the harness, and
 * tearDown stops it.
 */
package com.garmeza.mobilauto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private final AppHarness app = new AppHarness();

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void rightPasswordShowsStatusForm() {
		app.start();
		app.loginOk("101", "1111");
		assertTrue(Preferences.getInstance().getLoginSuccess());
		// received() lists the operation numbers in the order the server got them, so index 0 is
		// the login's.
		assertEquals(Integer.valueOf(22), app.received().get(0));
	}

	@Test
	public void wrongPasswordShowsServerErrorOverMainForm() {
		app.start();
		app.login("101", "0000");
		app.waitForm(DialogForm.class);
		app.waitText("Wrong login or password");
		assertEquals(MainForm.getInstance(), app.waitForm(DialogForm.class).getFormBack());
	}

	@Test
	public void unknownTaxiServiceShowsTheDirectoryErrorOverMainForm() {
		app.start();
		app.click(app.waitForm(MainForm.class).buttonTaxiService);
		// "2" is a taxi service the directory does not know, so the lookup ends in HTTP 404.
		app.type(app.waitForm(UserInputDialogForm.class).textFieldValue, "2");
		app.command("OK");
		app.waitText("HTTP 404");
		assertEquals(MainForm.getInstance(), app.waitForm(DialogForm.class).getFormBack());
	}
}
