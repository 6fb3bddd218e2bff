package com.garmeza.mobilauto;

import com.codename1.ui.Container;
import com.codename1.ui.Label;
import com.codename1.ui.TextField;
import com.codename1.ui.layouts.BorderLayout;

/**
 * Dialog that asks for one value in a text field, with an optional caption above it and a unit
 * beside it. Soft button POSITIVE hands the entered text to userInputValue, and soft button NEGATIVE (or Back)
 * closes the dialog. Subclasses override userInputValue and close the dialog themselves.
 */
public class UserInputDialogForm extends DialogForm {
	protected TextField textFieldValue = null;

	/**
	 * constraint is a TextArea constraint (e.g. TextArea.NUMERIC) and inputMode a TextField input
	 * mode (e.g. "123"). A given parent is the form it returns to, with standard passed on to
	 * setFormBackData.
	 */
	public UserInputDialogForm(String title, String caption, String unit, String value, int constraint, String inputMode,
			String positiveText, char positiveIcon, String negativeText, char negativeIcon, FormImplementation parent, boolean standard) {
		super(title, null, positiveText, positiveIcon, negativeText, negativeIcon);

		if (!Utilities.isStringEmpty(caption, false)) {
			Label labelCaption = new Label(caption);
			labelCaption.setFocusable(false);
			addComponent(labelCaption);
		}

		textFieldValue = new TextField();
		textFieldValue.setText(value == null ? "" : value);
		textFieldValue.setSingleLineTextArea(true);
		textFieldValue.setConstraint(constraint);
		if (!Utilities.isStringEmpty(inputMode, false))
			textFieldValue.setInputMode(inputMode);
		textFieldValue.setUseSoftkeys(false);

		if (Utilities.isStringEmpty(unit, false))
			addComponent(textFieldValue);
		else {
			Container container = new Container(new BorderLayout());
			Label labelUnit = new Label(unit);
			labelUnit.setFocusable(false);
			container.addComponent(BorderLayout.CENTER, textFieldValue);
			container.addComponent(BorderLayout.EAST, labelUnit);
			addComponent(container);
		}
		setFocused(textFieldValue);

		if (parent != null)
			setFormBackData(parent, standard);
	}

	/** Receives the entered text when soft button POSITIVE is pressed; subclasses override it */
	public void userInputValue(String value) {
	}

	protected void softButtonClicked(int softButton) {
		super.softButtonClicked(softButton);

		switch (softButton) {
		case SoftButton.POSITIVE:
			userInputValue(textFieldValue.getText());
			break;
		case SoftButton.NEGATIVE:
			showFormBack();
			break;
		}
	}
}
