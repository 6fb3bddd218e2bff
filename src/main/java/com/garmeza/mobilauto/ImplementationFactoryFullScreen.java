package com.garmeza.mobilauto;

/**
 * Holds the full-screen mode bits of the interface. Bits 1 and 2 together hide the title clock
 * and status labels, 4 shows the clock in the title, 8 shows the take-button panel of the order
 * lists, 0x80 (set on Android) puts the order buttons in two columns and 0x100 shows the map next
 * to the take commands.
 */
public class ImplementationFactoryFullScreen {
	private static ImplementationFactoryFullScreen instance = null;

	private int mode = 0;

	/** Returns the single instance, created on the first call */
	public static synchronized ImplementationFactoryFullScreen getInstanceFullScreen() {
		if (instance == null)
			instance = new ImplementationFactoryFullScreen();
		return instance;
	}

	/** Returns the mode bits */
	public int getMode() {
		return mode;
	}

	/** Replaces the mode bits */
	public void setMode(int value) {
		mode = value;
	}

	/**
	 * The Codename One implementation on Android always draws over the whole screen of its
	 * activity, so this is always true.
	 */
	public boolean isFullScreen() {
		return true;
	}
}
