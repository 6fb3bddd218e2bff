package com.garmeza.mobilauto;

import com.codename1.ui.Display;

/**
 * Background thread that refreshes the clock in the title of the current form at the start of
 * each minute of the server-corrected time.
 */
public class ThreadTitleTime implements Runnable {
	private static ThreadTitleTime instance = null;

	private Thread thread = null;
	private volatile boolean stopped = false;

	/** Returns the running instance, starting the thread on the first call */
	public static synchronized ThreadTitleTime getInstance() {
		if (instance == null) {
			instance = new ThreadTitleTime();
			instance.thread = new Thread(instance, "ThreadTitleTime");
			instance.thread.setDaemon(true);
			instance.thread.start();
		}
		return instance;
	}

	/** Stops the thread; the next getInstance starts a new one */
	public static synchronized void deleteInstance() {
		if (instance == null)
			return;
		instance.stopped = true;
		instance.thread.interrupt();
		instance = null;
	}

	public void run() {
		while (!stopped) {
			// Sleeps until the displayed minute changes. The displayed time is the local clock
			// minus the server time delta, as in FormImplementation.getHourMinuteDateTimeString.
			long now = Utilities.getNowDateLong() - Preferences.getInstance().getServerTimeDelta();
			try {
				Thread.sleep(60000 - (now % 60000 + 60000) % 60000);
			} catch (InterruptedException e) {
				return;
			}
			if (stopped)
				return;
			FormImplementation form = FormImplementation.getCurrent();
			// refreshTitle re-posts itself to the main thread, which exists only once the display
			// is initialized.
			if (form != null && Display.isInitialized())
				form.refreshTitle();
		}
	}
}
