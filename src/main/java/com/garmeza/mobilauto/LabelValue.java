package com.garmeza.mobilauto;

import com.codename1.ui.Label;

import java.util.Vector;

/**
 * Label that shows a list of values after its text, joined by "/" and, unless turned off, in
 * brackets: text "Hot" with values 3 and 1 shows "Hot (3/1)". Null values are left out, and a
 * label without values shows its text alone.
 */
public class LabelValue extends Label {
	private String textBase = "";
	private Vector<Object> valueList = new Vector<Object>();
	private boolean addBrackets = true;
	private boolean valueListUpdating = false;

	public LabelValue() {
		this("");
	}

	public LabelValue(String text) {
		super();
		setText(text);
	}

	/** Sets the text shown before the values */
	public void setText(String text) {
		textBase = Utilities.isStringEmpty(text, false) ? "" : text;
		refreshText();
	}

	/** Sets whether the values are shown in brackets */
	public void setAddBrackets(boolean value) {
		addBrackets = value;
		refreshText();
	}

	/** Sets the value at index; null hides that slot */
	public void setValue(int index, Object value) {
		if (index < 0)
			return;
		if (valueList.size() <= index)
			valueList.setSize(index + 1);
		valueList.set(index, value);
		refreshText();
	}

	/** Defers the text refresh until valueListEndUpdate */
	public void valueListBeginUpdate() {
		valueListUpdating = true;
	}

	/** Ends the update begun by valueListBeginUpdate and refreshes the text */
	public void valueListEndUpdate() {
		valueListUpdating = false;
		refreshText();
	}

	private void refreshText() {
		if (valueListUpdating)
			return;
		String values = "";
		for (int i = 0, length = valueList.size(); i < length; i++) {
			Object value = valueList.elementAt(i);
			if (value == null)
				continue;
			values += (values.length() > 0 ? "/" : "") + value.toString();
		}
		String text = textBase;
		if (values.length() > 0)
			text += (text.length() > 0 ? " " : "") + (addBrackets ? "(" + values + ")" : values);
		super.setText(text);
	}
}
