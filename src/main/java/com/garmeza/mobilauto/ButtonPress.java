package com.garmeza.mobilauto;

import com.codename1.ui.Button;

/**
 * Button that can be shown as pressed: while pressed it is drawn in its pressed style, as a
 * selected toggle button is.
 */
public class ButtonPress extends Button {
	private boolean pressed = false;

	public ButtonPress(String text) {
		super(text);
		setToggle(true);
	}

	/** Shows the button pressed or released */
	public void setPressed(boolean value) {
		pressed = value;
		repaint();
	}

	/** A toggle button draws its pressed style while selected */
	public boolean isSelected() {
		return pressed;
	}
}
