/*
 * Starts the app and checks that the main form appears while the stored locale is ru-UA.
 */
package com.garmeza.mobilauto;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private final AppHarness app = new AppHarness();

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void startShowsMainFormInTheChosenLocale() {
		app.start();
		app.waitForm(MainForm.class);
		assertEquals("ru-UA", Preferences.getInstance().getLocale());
	}
}
