/*
 * Drives DialogForm on the running app through the harness. It checks that soft button commands
 * and the back command reach softButtonClicked, and that showAlert runs the pressed button's
 * runnable and shows the parent again according to positiveClose or a timeout. It also checks that
 * the status form's labels show order counts, balance and unread messages from the stub server.
 * Each test starts the app, and tearDown stops it afterwards.
 */
package com.garmeza.mobilauto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.codename1.ui.Display;
import com.codename1.ui.FontImage;
import com.codename1.ui.events.ActionEvent;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogTest {
	private final AppHarness app = new AppHarness();

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void softButtonsReachSoftButtonClicked() {
		app.start();
		app.waitForm(MainForm.class);
		// A Vector, since the EDT adds to it while the test thread reads its size.
		List<Integer> clicks = new Vector<>();
		DialogForm dialog = app.edt(() -> {
			DialogForm form = new DialogForm("Title", "Text", "Yes", FontImage.MATERIAL_DONE, "No", FontImage.MATERIAL_CLOSE) {
				protected void softButtonClicked(int softButton) {
					clicks.add(softButton);
				}
			};
			form.show();
			return form;
		});
		app.waitForm(DialogForm.class);
		app.command("Yes");
		app.waitFor("positive", () -> clicks.size() == 1);
		app.command("No");
		app.waitFor("negative", () -> clicks.size() == 2);
		// Back reports NEGATIVE as No does, and since the override only records, the dialog stays
		// current after all three presses.
		app.edtLater(() -> dialog.getBackCommand().actionPerformed(new ActionEvent(dialog)));
		app.waitFor("back", () -> clicks.size() == 3);
		assertEquals(Arrays.asList(FormImplementation.SoftButton.POSITIVE, FormImplementation.SoftButton.NEGATIVE, FormImplementation.SoftButton.NEGATIVE), clicks);
		assertSame(dialog, Display.getInstance().getCurrent());
	}

	@Test
	public void showAlertRunsThePressedButtonsRunnableAndShowsTheParentBack() {
		app.start();
		app.waitForm(MainForm.class);
		List<String> ran = new Vector<>();
		FormImplementation parent = app.edt(() -> {
			FormImplementation form = new FormImplementation();
			form.setTitle("Parent");
			form.show();
			return form;
		});
		app.waitFor("parent", () -> Display.getInstance().getCurrent() == parent);

		alert(ran, parent, true, 0);
		app.command("Yes");
		app.waitFor("parent after Yes", () -> Display.getInstance().getCurrent() == parent);
		assertEquals(Arrays.asList("yes"), ran);

		alert(ran, parent, true, 0);
		app.command("No");
		app.waitFor("parent after No", () -> Display.getInstance().getCurrent() == parent);
		assertEquals(Arrays.asList("yes", "no"), ran);

		// With positiveClose false, Yes runs its runnable but leaves the dialog open; No still
		// closes it to the parent.
		DialogForm open = alert(ran, parent, false, 0);
		app.command("Yes");
		app.waitFor("Yes run", () -> ran.size() == 3);
		assertSame(open, Display.getInstance().getCurrent());
		app.command("No");
		app.waitFor("parent after No", () -> Display.getInstance().getCurrent() == parent);

		// Closing by the 500 ms timeout runs neither runnable, so the list keeps its four entries.
		alert(ran, parent, true, 500);
		app.waitFor("parent after the timeout", () -> Display.getInstance().getCurrent() == parent);
		assertEquals(Arrays.asList("yes", "no", "yes", "no"), ran);
	}

	@Test
	public void statusFormShowsCountsAndBalanceInItsLabels() {
		app.start();
		StatusForm form = app.loginOk("101", "1111");
		// Driver 101's stub data give two hot orders, one preliminary and a 250.00 balance; a
		// pushed message turns the messages label to (1/1).
		app.waitText(value("ORDER_LIST_FORM_HOT") + " (2)");
		app.waitText(value("ORDER_LIST_FORM_PRELIMINARY") + " (1)");
		app.waitText(value("STATUS_FORM_BALANCE") + " 250.00");
		String messages = value("MESSAGE_LIST_FORM_TITLE");
		app.waitText(messages + " (0)");
		app.server.pushMessage("101", "Airport rank open");
		app.waitFor("unread count", () -> (messages + " (1/1)").equals(form.containerMessageList.getLabel().getText()));
	}

	/**
	 * showAlert goes through edtLater because it may block the EDT as a modal dialog does, and the
	 * shown DialogForm is returned.
	 */
	private DialogForm alert(List<String> ran, FormImplementation parent, boolean positiveClose, long timeOut) {
		app.edtLater(() -> DialogForm.showAlert("Alert", "Text", "Yes", FontImage.MATERIAL_DONE, () -> ran.add("yes"), positiveClose,
				"No", FontImage.MATERIAL_CLOSE, () -> ran.add("no"), parent, false, timeOut));
		return app.waitForm(DialogForm.class);
	}

	/**
	 * Expected texts come from the app's active locale, so the assertions hold in each of its
	 * languages.
	 */
	private static String value(String key) {
		return Application.getInstance().localization_getValue(key);
	}
}
