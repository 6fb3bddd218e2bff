/*
 * Acts as the app-wide controller: it holds a static instance, lazily created socket and location
 * services, the start, pause and finish lifecycle, form lookup and display, localization, and a
 * background refresh of the server data list. onStart restores preferences, picks a locale, loads
 * the theme and localized command labels, then posts run to the main thread, which may start the
 * refresh and then shows the main form. The refresh runs on one worker thread, and the listener
 * callbacks check that thread before moving to the main thread to show the main form or an error.
 * Preferences are saved on pause and on finish, and finish stops whichever services were created.
 */
package com.garmeza.mobilauto;

import com.codename1.ui.FontImage;
import com.codename1.ui.plaf.UIManager;
import com.garmeza.mobilauto.location.ILocationManager;
import com.garmeza.mobilauto.location.LocationManager;
import com.garmeza.mobilauto.socket.ISocket;
import com.garmeza.mobilauto.socket.SocketConnectionDispatcher;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;


public class Application implements Runnable, IServerDataListUpdateListener {
	public final static int ABILITY_ALL = 0x00;
	public final static int ABILITY_LOCATION = 0x01;
	public final static int ABILITY_NAVIGATION = 0x02;

	public final static int PLATFORM_OS_ANDROID = 1;

	public final static int ABILITY_ENABLED_STATUS_ENABLED = 0;
	public final static int ABILITY_ENABLED_STATUS_DISABLED_SETTINGS = 1;
	public final static int ABILITY_ENABLED_STATUS_DISABLED = -1;
	public final static int ABILITY_ENABLED_STATUS_DISABLED_SETTINGS_DECLINE = -2;
	public final static int ABILITY_ENABLED_STATUS_FORBIDDEN = 2;
	public final static int ABILITY_ENABLED_STATUS_UNAVAILABLE = -3;

    private final static int REQUEST_CODE_PREFERENCES = 100;

    /**
     * Guards onPause and onResume so repeated calls do nothing; onStart also resets it to false.
     */
    protected boolean paused = false;
    protected boolean themeLoaded = false;

    /**
     * Set from outside through setInstance; getInstance returns null until then, and the wait
     * dialog and update handlers call through it.
     */
    private static Application instance = null;

    private static ISocket socketInterface = null;

    private static ILocationManager locationManager = null;

    private FormImplementation mainForm = null;
    private FormImplementation settingsForm = null;
    private FormImplementation optionsForm = null;
    private FormImplementation fontForm = null;

    private FormImplementation loginForm = null;
    private FormImplementation communicationForm = null;
    private FormImplementation messageSendForm = null;
    private FormImplementation notificationListForm = null;
    private FormImplementation orderLateForm = null;
    private FormImplementation localeForm = null;
    private FormImplementation orderFilterForm = null;
    private FormImplementation messageForm = null;
    private FormImplementation notificationForm = null;

    private L10nResources localizationInstance = null;
    protected Vector localizationLocaleList = null;
    private String locale = null;

    public static Application getInstance() {
    	return instance;
    }

    public static void setInstance(Application application) {
    	instance = application;
    }

    /**
     * Created on first call and kept for the rest of the process: the Service-provided socket when
     * PlatformUtilities.isServiceNeeded() is true, otherwise a direct SocketConnectionDispatcher.
     * onFinish stops it only if it was created.
     */
    public static ISocket getSocketInterface() {
    	if (socketInterface == null) {
    		socketInterface = (PlatformUtilities.isServiceNeeded() ?
    				Service.getSocketInteface() :
    					new SocketConnectionDispatcher(null));
    	}
    	return socketInterface;
    }

    /**
     * Makes the same lazy, one-time choice as getSocketInterface, between the Service's location
     * manager and a local LocationManager.
     */
    public static ILocationManager getLocationManager() {
        if (locationManager == null) {
            locationManager = (PlatformUtilities.isServiceNeeded() ?
                    Service.getLocationManager() :
                        new LocationManager());
        }
        return locationManager;
    }


    /**
     * Order matters: preferences are restored before the locale search so the saved locale is
     * available, and the locale is set before the command labels are looked up so they come out in
     * the chosen language. The last step posts run to the main thread instead of showing a form
     * here.
     */
    public void onStart() {
    	paused = false;

		if (PlatformUtilities.getPlatform() == PLATFORM_OS_ANDROID) {
			ImplementationFactoryFullScreen factory = ImplementationFactoryFullScreen.getInstanceFullScreen();

			// On Android only, adds bit 0x80 to the full-screen factory's mode and keeps the bits
			// already set.
			factory.setMode(factory.getMode() | 0x80);
		}

    	restorePreferences();

    	Vector localeList = localization_getLocaleList();
    	if (!(localeList == null || localeList.isEmpty())) {
    		String locale = null;
    		boolean localeFound = false;
    		// Try the saved locale, then the system locale, then the default one
    		for (int i = 0; i <= 2 && !localeFound; i++) {
    			locale = null;
    			switch (i) {
    			case 0:
    				locale = Preferences.getInstance().getLocale();
    				break;
    			case 1:
    				Locale localeSystem = Locale.getDefault();
    				if (localeSystem != null)
    					locale = localeSystem.getLanguage() + "-" + localeSystem.getCountry();
    				break;
    			case 2:
    				locale = L10nResources.DEFAULT_LOCALE;
    				break;
    			}
    			// An empty candidate is skipped. A candidate found in the list is taken as is.
    			// Otherwise the list is scanned for an entry that Comparator.compare reports as 1
    			// against the whole candidate, which keeps the candidate itself. Failing that, the
    			// first entry whose part before the dash compares as 1 with the candidate's
    			// language replaces the candidate.
    			if (!Utilities.isStringEmpty(locale, false)) {
    				if (localeList.contains(locale))
        				localeFound = true;
    				else {
    					String language = null;
    					// The language is the text before the first dash, and only when that dash
    					// is at index 2 or later: for "uk-RU" the index is 2 and the language is
    					// "uk". "-RU" or a candidate with no dash gives no language, so only the
    					// whole-candidate comparison can match.
    					int index = locale.indexOf("-");
    					if (index >= 2)
    						language = locale.substring(0, index);
    					String localeVariant = null;
    					Enumeration enumeration = localeList.elements();
    					while (enumeration.hasMoreElements()) {
    						String listedLocale = (String)enumeration.nextElement();
    						if (!Utilities.isStringEmpty(listedLocale, false)) {
    							if (Comparator.compare(listedLocale, locale) == 1) {
    								localeVariant = locale;
    								localeFound = true;
    								break;
    							}
    							else if(!Utilities.isStringEmpty(language, false) &&
    									Utilities.isStringEmpty(localeVariant, false)) {
    								index = listedLocale.indexOf("-");
    								if (index >= 2) {
        								if (Comparator.compare(listedLocale.substring(0, index), language) == 1)
        									localeVariant = listedLocale;
    								}
    							}
    						}
    					}
    					if (!localeFound && !Utilities.isStringEmpty(localeVariant, false)) {
    						locale = localeVariant;
    						localeFound = true;
    					}
    				}
    			}
    		}
    		// When no candidate matches, neither the preference nor the locale field changes, so
    		// locale stays at its previous value, which is null on a first start.
    		if (localeFound) {
    			Preferences.getInstance().setLocale(locale);
    			setLocale(locale);
    		}
    	}

    	InterfaceUtilities.initialize();

    	setThemeLoaded( loadTheme() );

		// Starts from the existing bundle when there is one, so its other keys survive, and maps
		// the four built-in command keys to localized text.
		Hashtable resourceBundle = UIManager.getInstance().getResourceBundle();
		if (resourceBundle == null)
			resourceBundle = new Hashtable();
		resourceBundle.put("select", localization_getValue("SELECT"));
		resourceBundle.put("cancel", localization_getValue("CANCEL"));
		resourceBundle.put("menu", localization_getValue("MENU"));
		resourceBundle.put("edit", localization_getValue("EDIT"));
		UIManager.getInstance().setResourceBundle(resourceBundle);

    	// run executes later on the main thread, after onStart has returned.
    	InterfaceUtilities.runOnMainThread(this);
    }

    protected void savePreferences() {
    	Preferences.getInstance().save();
    	Preferences.getInstance().setSaved(true);
    }

    /**
     * The restored flag is set even when restore fails; the restore result goes back to the
     * caller.
     */
    protected boolean restorePreferences() {
    	boolean success = Preferences.getInstance().restore();
    	Preferences.getInstance().setRestored(true);
    	return success;
    }

	protected boolean isThemeLoaded() {
		return themeLoaded;
	}

	protected void setThemeLoaded(boolean value) {
		themeLoaded = value;
	}

    /**
     * Returns false here, so themeLoaded stays false in onStart unless a subclass overrides this.
     */
    protected boolean loadTheme() {
    	return false;
    }

    /**
     * Saves preferences only on the first pause after a start or resume; further onPause calls do
     * nothing until onResume clears the flag.
     */
    protected void onPause() {
    	if (paused)
    		return;

    	paused = true;
    	Preferences.getInstance().setPaused(true);

    	savePreferences();
    }

    protected void onResume() {
    	if (!paused)
    		return;

    	paused = false;
    	Preferences.getInstance().setPaused(false);
    }

    public boolean isPaused() {
    	return paused;
    }

	/**
	 * Stops the order list's location listener only when the last login succeeded and
	 * OrderListForm.getInstanceHot() returns a form. It then saves preferences and stops the
	 * socket and location services only if they were created, since their static fields stay null
	 * otherwise.
	 */
	public void onFinish() {
		Preferences preferences = Preferences.getInstance();
		if (preferences != null && preferences.getLoginSuccess()) {
			OrderListForm form = OrderListForm.getInstanceHot();
			if (form != null) {
				form.stopLocationListener();
			}
		}

		savePreferences();

		// Close running threads
		ThreadTitleTime.deleteInstance();

        if (socketInterface != null) {
        	socketInterface.stop(false);
        }

        if (locationManager != null) {
        	locationManager.stop();
        }
	}

	public void exit() {
		onFinish();
	}

	public boolean formShow(FormImplementation form) {
		return formShow(form, true);
	}

	/**
	 * Returns false and shows nothing for a null form. The refresh step picks a fill method by
	 * identity against the stored form fields, so a form matches only after its getter has stored
	 * the instance. Each fill method returns true without further work.
	 */
	public boolean formShow(FormImplementation form, boolean refresh) {
		if (form == null)
			return false;

		if (refresh) {
			if (form == settingsForm) {
				settingsForm_fill();
			}
			else if (form == fontForm) {
				fontForm_fill();
			}
			else if (form == loginForm) {
				loginForm_fill();
			}
			else if (form == communicationForm) {
				communicationForm_fill();
			}
			else if (form == localeForm) {
				localeForm_fill();
			}
		}

		form.show();

		return true;
	}

	private boolean settingsForm_fill() {
		return true;
	}

	private boolean optionsForm_fill() {
		return true;
	}

	private boolean fontForm_fill() {
		return true;
	}

	private boolean loginForm_fill() {
		return true;
	}

	private boolean communicationForm_fill() {
		return true;
	}

	private boolean localeForm_fill() {
		return true;
	}

	public boolean commandAction(FormImplementation form, Object command) {
		if (form != null && command != null) {
        	String cmd = null;
       		if (command instanceof String) {
       			cmd = (String)command;
       			if (Utilities.isStringEmpty(cmd, false)) {
       			}
       		}
		}
		return false;
	}

	/**
	 * Stores the singleton in the field that formShow compares against, then returns it.
	 */
	public FormImplementation getMainForm(boolean create) {
		mainForm = MainForm.getInstance();
		return mainForm;
	}

	public FormImplementation getSettingsForm(boolean create) {
		settingsForm = SettingsForm.getInstance();
		return settingsForm;
	}

	public FormImplementation getOptionsForm(boolean create) {
		optionsForm = OptionsForm.getInstance();
		return optionsForm;
	}

	public FormImplementation getFontForm(boolean create) {
		fontForm = FontForm.getInstance();
		return fontForm;
	}

	public FormImplementation getLoginForm(boolean create) {
		loginForm = LoginForm.getInstance();
		return loginForm;
	}

	public FormImplementation getCommunicationForm(boolean create) {
		communicationForm = CommunicationForm.getInstance();
		return communicationForm;
	}

	public FormImplementation getMessageSendForm(boolean create) {
		return messageSendForm;
	}

	public FormImplementation getNotificationListForm(boolean create) {
		notificationListForm = NotificationListForm.getInstance();
		return notificationListForm;
	}

	public FormImplementation getOrderLateForm(boolean create) {
		orderLateForm = OrderLateForm.getInstance();
		return orderLateForm;
	}

	protected boolean quitDialog_show() {
		DialogForm.showQuitDialog(null, false);
		return true;
	}

	protected boolean memoryCleanDialog_show() {
		DialogForm.showMemoryCleanDialog(null, false);
		return true;
	}

	protected boolean dangerDialog_show() {
		DialogForm.showDangerDialog(null, false);
		return true;
	}

	protected boolean updateDialog_show() {
		DialogForm.showUpdateDialog(null, false);
		return true;
	}

	protected FormImplementation getLocaleForm(boolean create) {
		localeForm = LocaleForm.getInstance();
		return localeForm;
	}

	/**
	 * A null or empty title falls back to the localized ERROR text. The button label goes through
	 * localization_getKey, which returns the key unchanged, so the button reads OK.
	 */
	protected boolean errorDialog_show(String title, String text, FormImplementation parent) {
		String titleFinal = (!Utilities.isStringEmpty(title, false) ?
				title : localization_getValue("ERROR")); 
		DialogForm.showAlert(titleFinal, text,
				localization_getKey("OK"), FontImage.MATERIAL_DONE,
				null,  '\0', parent, false);
		return true;
	}

	protected boolean userInputDialog_show(Object form, String title, String text, Object initialValue, String valueSet, String valueSetSplitter, int inputMode, int maxSize, FormImplementation parent) {
		return true;
	}

	/**
	 * The dialog's only button is the localized CANCEL. The override runs the base handling first.
	 */
	protected boolean connectionWaitDialog_show() {
    	new DialogForm(localization_getValue("CONNECTION_WAIT_FORM_TITLE"),
    			localization_getValue("CONNECTION_WAIT_FORM_MESSAGE"),
    			null, '\0',
    			localization_getValue("CANCEL"), FontImage.MATERIAL_CANCEL) {
    		protected void softButtonClicked(int index) {
    			super.softButtonClicked(index);
    			// Soft button NEGATIVE stops the socket and returns to the main form.
    			if (index == SoftButton.NEGATIVE) {
    				getSocketInterface().stop(true);
     				Application.getInstance().formShow(getMainForm(true));
    			}
    		}
    	}.show();
		return true;
	}

	public FormImplementation getOrderFilterForm(boolean create) {
		return orderFilterForm;
	}

	public FormImplementation getMessageForm(boolean create) {
		return messageForm;
	}

	public FormImplementation getNotificationForm(boolean create) {
		return notificationForm;
	}

	/**
	 * Identity mapping: the key itself comes back.
	 */
	public String localization_getKey(String key) {
		return key;
	}

	/**
	 * A key that is not a String, null included, gives an empty string; any other key is looked up
	 * in the cached L10nResources.
	 */
	public String localization_getValue(Object key) {
		if (!(key instanceof String))
			return "";

		return getLocalizationInstance().getString((String)key);
	}

    /**
     * Created once, for whatever locale is set at the first lookup. Later locale changes go
     * through setLocale on this same instance rather than creating a new one.
     */
    private L10nResources getLocalizationInstance() {
    	if (localizationInstance == null) {
    		localizationInstance = L10nResources.getL10nResources(locale);
    	}
    	return localizationInstance;
    }

    public String getLocale() {
    	return locale;
    }

    /**
     * Updates both the field and the cached resources. If no resources exist yet, they are created
     * with the new locale and then given it again.
     */
    public void setLocale(String locale) {
    	this.locale = locale;

    	getLocalizationInstance().setLocale(locale);
    }

    /**
     * Built once with three entries in a fixed order; that order decides which entry wins the
     * language fallback in onStart.
     */
    public Vector localization_getLocaleList() {
    	if (localizationLocaleList == null) {
    		localizationLocaleList = new Vector();
    		localizationLocaleList.addElement("ru-UA");
    		localizationLocaleList.addElement("uk-UA");
    		localizationLocaleList.addElement("az-AZ");
    	}
    	return localizationLocaleList;
    }

	protected boolean interfaceForm_show() {
		InterfaceForm form = InterfaceForm.getInstance();
		form.show();
		return true;
	}

	/**
	 * The worker of the latest refresh. Callbacks from any other thread are dropped, so results
	 * from an interrupted earlier refresh are ignored.
	 */
	private Thread serverDataListUpdateThread = null;
	private boolean serverDataListUpdateResult = false;
	/**
	 * True while the wait dialog is up for a refresh; the result handler acts only while this is
	 * set, and it clears the flag.
	 */
	private boolean serverDataListUpdateDialog = false;

	/**
	 * Must be called on the worker thread itself, because the check compares against
	 * Thread.currentThread(). It clears the worker reference before handing off to the main
	 * thread.
	 */
	@Override
	public void onServerDataListUpdateResult(boolean success) {
		if (serverDataListUpdateThread != Thread.currentThread())
			return;
		serverDataListUpdateThread = null;
		onServerDataListUpdateResult(success, true);
	}

	/**
	 * With manageThread true and off the main thread, the call re-posts itself to the main thread
	 * with manageThread false. The form work therefore always happens there, and the false flag
	 * stops a second post.
	 */
	private void onServerDataListUpdateResult(final boolean success, boolean manageThread) {
		if (manageThread && !InterfaceUtilities.isMainThread()) {
			InterfaceUtilities.runOnMainThread(new Runnable() {
				public void run() {
					onServerDataListUpdateResult(success, false);
				}
			});
			return;
		}

		if (serverDataListUpdateDialog) {
			// When the app's taxi service id is zero or negative, the main form refreshes its taxi
			// service data before it is shown.
			if (!Utilities.isIntegerPositive(Application.getInstance().getTaxiServiceId())) {
				MainForm form = MainForm.getInstance();
				form.refreshTaxiServiceData();
			}
			formShow(getMainForm(true));
			
			serverDataListUpdateDialog = false;
		}
	}
	
	/**
	 * Unlike the result callback, this leaves the worker reference set, so a later result from the
	 * same thread still passes the check but finds no pending dialog.
	 */
	@Override
	public void onServerDataListUpdateError(String message) {
		if (serverDataListUpdateThread != Thread.currentThread())
			return;
		onServerDataListUpdateError(message, true);
	}

	private void onServerDataListUpdateError(final String message, boolean manageThread) {
		if (manageThread && !InterfaceUtilities.isMainThread()) {
			InterfaceUtilities.runOnMainThread(new Runnable() {
				public void run() {
					onServerDataListUpdateError(message, false);
				}
			});
			return;
		}

		serverDataListUpdateResult = false;
		// The pending update ends here: the main form comes back with the error over it, and the
		// result that follows finds nothing pending.
		if (serverDataListUpdateDialog) {
			onServerDataListUpdateResult(false, false);
			errorDialog_show(null, message, getMainForm(true));
		}
	}

	/**
	 * Each call replaces any earlier worker: the old one is interrupted, with any exception
	 * ignored, and forgotten, so its later callbacks fail the thread check. The wait dialog is
	 * shown before the new worker starts.
	 */
	public boolean updateServerDataList() {
		serverDataListUpdateResult = false;
		serverDataListUpdateDialog = false;

		if (serverDataListUpdateThread != null) {
			try {
				serverDataListUpdateThread.interrupt();
			}
			catch (Exception e) {
			}
			serverDataListUpdateThread = null;
		}

    	final ServerDataList list = Preferences.getInstance().getServerDataList();
    	serverDataListUpdateThread = new Thread(new Runnable() {
    		public void run() {
    			list.update(Application.this);
    		}
    	});

    	connectionWaitDialog_show();
    	serverDataListUpdateThread.start();
		serverDataListUpdateDialog = true;

		return serverDataListUpdateResult;
	}

	/**
	 * Runs on the main thread after onStart posts it. A refresh starts only when the stored list
	 * is non-empty and has no positive taxi service id; the main form is shown either way.
	 */
	public void run() {
		if (!Utilities.isIntegerPositive(Preferences.getInstance().getServerDataList().getTaxiServiceId()) &&
				!Preferences.getInstance().getServerDataList().isEmpty()) {
			updateServerDataList();
		}
		formShow(getMainForm(true));
	}

	public String getGoogleMapsWebApiKey() {
		return PlatformUtilities.getGoogleMapsWebApiKey();
	}

	/**
	 * Comes from PlatformUtilities, not from the stored server data list that run checks.
	 */
	public int getTaxiServiceId() {
		return PlatformUtilities.getTaxiServiceId();
	}
}
