package com.garmeza.mobilauto;

import com.codename1.ui.FontImage;
import com.codename1.ui.TextArea;
import com.codename1.ui.layouts.BoxLayout;

/**
 * Form used as a modal dialog: a title, an optional text and up to two soft buttons, POSITIVE for the
 * positive and NEGATIVE for the negative answer (hardware Back is NEGATIVE). softButtonClicked does not close
 * the dialog; subclasses close it with showFormBack(). Only the alerts made by showAlert close
 * themselves and run the Runnable of the pressed button.
 */
public class DialogForm extends FormImplementation {
	/**
	 * Operation id of the driver's alarm sent by the danger dialog.
	 */
	public static final int OPERATION_DANGER = 28;

	private boolean isAlert = false;
	private boolean alertPositiveClose = true;
	private Runnable alertPositiveRunnable = null;
	private Runnable alertNegativeRunnable = null;

	public DialogForm() {
		super();
	}

	/**
	 * The first text/icon pair is soft button POSITIVE and the second soft button NEGATIVE. A null text means
	 * no button.
	 */
	public DialogForm(String title, String text, String positiveText, char positiveIcon, String negativeText, char negativeIcon) {
		this();

		setTitle(title);
		setLayout(new BoxLayout(BoxLayout.Y_AXIS));
		if (!Utilities.isStringEmpty(text, false)) {
			TextArea textArea = new TextArea(text);
			textArea.setEditable(false);
			textArea.setFocusable(false);
			textArea.setUIID("Label");
			addComponent(textArea);
		}

		updateSoftButtonBegin();
		removeAllSoftButtons();
		addSoftButton(positiveText, SoftButton.POSITIVE, positiveIcon);
		addSoftButton(negativeText, SoftButton.NEGATIVE, negativeIcon);
		updateSoftButtonEnd();
	}

	/**
	 * An alert with no Runnables; either button just closes it.
	 */
	public static void showAlert(String title, String text, String positiveText, char positiveIcon, String negativeText, char negativeIcon, FormImplementation parent, boolean standard) {
		showAlert(title, text, positiveText, positiveIcon, null, true, negativeText, negativeIcon, null, parent, standard, 0L);
	}

	/**
	 * Shows an alert. A press of a button closes it, except that positiveClose false keeps it open
	 * on the positive button, and then runs that button's Runnable. A given parent is the form it
	 * returns to (standard is passed on to setFormBackData); otherwise it returns to the form shown
	 * before it. A positive timeOut in ms closes it without running a Runnable.
	 */
	public static void showAlert(String title, String text, String positiveText, char positiveIcon, Runnable positiveRunnable, boolean positiveClose, String negativeText, char negativeIcon, Runnable negativeRunnable, FormImplementation parent, boolean standard, long timeOut) {
		DialogForm dialogForm = new DialogForm(title, text, positiveText, positiveIcon, negativeText, negativeIcon);
		dialogForm.isAlert = true;
		dialogForm.alertPositiveRunnable = positiveRunnable;
		dialogForm.alertPositiveClose = positiveClose;
		dialogForm.alertNegativeRunnable = negativeRunnable;
		if (parent != null)
			dialogForm.setFormBackData(parent, standard);
		if (timeOut > 0)
			dialogForm.setTimeOut(timeOut);
		dialogForm.show();
	}

	/** Asks whether to quit; Yes leaves the app through Application.exit() */
	public static void showQuitDialog(FormImplementation parent, boolean standard) {
		showConfirmation("EXIT_FORM_TITLE", "EXIT_FORM_CONFIRMATION", new Runnable() {
			public void run() {
				Application.getInstance().exit();
			}
		}, parent, standard);
	}

	/** Asks whether to raise the alarm; Yes sends the driver's alarm to the dispatch server */
	public static void showDangerDialog(FormImplementation parent, boolean standard) {
		showConfirmation("DANGER_FORM_TITLE", "DANGER_FORM_CONFIRMATION", new Runnable() {
			public void run() {
				Application.getSocketInterface().write(Message.createMessage(OPERATION_DANGER));
			}
		}, parent, standard);
	}

	/** Asks whether to free memory; Yes runs the garbage collector */
	public static void showMemoryCleanDialog(FormImplementation parent, boolean standard) {
		showConfirmation("MEMORY_CLEAN_FORM_TITLE", "MEMORY_CLEAN_FORM_CONFIRMATION", new Runnable() {
			public void run() {
				System.gc();
			}
		}, parent, standard);
	}

	/** Asks whether to update; Yes opens the app's store page */
	public static void showUpdateDialog(FormImplementation parent, boolean standard) {
		showConfirmation("UPDATE_FORM_TITLE", "UPDATE_FORM_CONFIRMATION", new Runnable() {
			public void run() {
				PlatformUtilities.update();
			}
		}, parent, standard);
	}

	private static void showConfirmation(String titleKey, String textKey, Runnable positiveRunnable, FormImplementation parent, boolean standard) {
		Application application = Application.getInstance();
		showAlert(application.localization_getValue(titleKey), application.localization_getValue(textKey),
				application.localization_getValue("YES"), FontImage.MATERIAL_DONE, positiveRunnable, true,
				application.localization_getValue("NO"), FontImage.MATERIAL_CLOSE, null, parent, standard, 0L);
	}

	/**
	 * Closes nothing by itself; an alert closes and then runs the Runnable of the pressed button.
	 */
	protected void softButtonClicked(int softButton) {
		super.softButtonClicked(softButton);

		if (!isAlert)
			return;
		Runnable runnable;
		if (softButton == SoftButton.POSITIVE) {
			if (alertPositiveClose)
				showFormBack();
			runnable = alertPositiveRunnable;
		} else if (softButton == SoftButton.NEGATIVE) {
			showFormBack();
			runnable = alertNegativeRunnable;
		} else
			return;
		if (runnable != null)
			runnable.run();
	}

	/**
	 * A dialog that is no longer the current form leaves navigation alone, so a form shown from
	 * its handler stays shown.
	 */
	public void showFormBack() {
		if (FormImplementation.getCurrent() != this)
			return;
		super.showFormBack();
	}

	/** Marks a modal form as showing, so that message pop-ups wait */
	protected void onShow() {
		super.onShow();
		FormImplementation.setModalFormShowing(true);
	}

	public void onShowResumed() {
		super.onShowResumed();
		FormImplementation.setModalFormShowing(true);
	}
}
