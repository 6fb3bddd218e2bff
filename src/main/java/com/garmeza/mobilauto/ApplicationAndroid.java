package com.garmeza.mobilauto;

import android.content.Context;

/**
 * The Android flavour of the application: it registers itself as the Application instance, gives
 * the platform code the Android application and activity, applies the saved theme and stops the
 * Service when the app finishes.
 */
public class ApplicationAndroid extends Application {
	private final android.app.Application applicationInstance;

	public ApplicationAndroid(android.app.Application applicationInstance) {
		this.applicationInstance = applicationInstance;
		// Forms read Application.getInstance() as they are built, so the instance is set first.
		setInstance(this);
	}

	public static Context getMainActivity() {
		return MainActivity.getInstance();
	}

	public android.app.Application getApplicationInstance() {
		return applicationInstance;
	}

	@Override
	protected boolean loadTheme() {
		return InterfaceUtilities.setTheme(Preferences.getInstance().getThemeName());
	}

	/**
	 * Finishing ends the connection and stops the Service. MainActivity then ends the process; a
	 * host that only records that (Robolectric) keeps it, so its state goes back to how a new
	 * process finds it: logged out and not paused.
	 */
	@Override
	public void onFinish() {
		super.onFinish();
		Preferences.getInstance().setLoginSuccess(false);
		Preferences.getInstance().setPaused(false);
		if (PlatformUtilities.isServiceNeeded()) {
			Service.stop();
		}
	}

	/**
	 * Leaving the app finishes the activity, whose destruction runs onFinish.
	 */
	@Override
	public void exit() {
		MainActivity activity = MainActivity.getInstance();
		if (activity != null) {
			activity.finish();
		} else {
			super.exit();
		}
	}
}
