/*
 * Gathers Android platform services behind static helpers for the shared app code: device and
 * version strings, context lookup, mail, dialing, URLs, Play update checks, XML parsing and
 * serialization, location readiness, and navigation app launching. Most helpers resolve a Context
 * through getContext's fallback chain and return false, null or an empty string rather than
 * throwing when none is found. Several values are memoized in static fields on first successful
 * lookup. The location readiness check may open a settings dialog whose later callbacks clear a
 * shared visibility flag and reopen a mandatory order form. Navigation remembers a chosen package
 * in navigatorPackageName, which the preference parse and serialize helpers persist.
 */
package com.garmeza.mobilauto;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Xml;

import com.codename1.impl.android.AndroidImplementation;
import com.codename1.impl.android.AndroidNativeUtil;
import com.codename1.ui.Display;
import com.codename1.ui.FontImage;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnFailureListener;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class PlatformUtilities
{
    /**
     * Cached on the first call that finds a Context; stays null, and is retried, while no Context
     * is available.
     */
    private static LocationManager	platformLocationManager	= null;
    /**
     * Filled from the package versionName on demand; an empty value makes getSoftwareVersion query
     * again.
     */
    protected static String			softwareVersion			= null;
    /**
     * Built once from Build fields by getSystemPlatform and reused while non-empty.
     */
    protected static String			systemPlatform			= null;

    public static boolean vibrate(int duration)
    {
        // Negative durations are rejected before any permission request is made.
        if (duration < 0) return false;
        // The permission check runs before vibrating; when it fails, the method returns false.
        if (!AndroidImplementation.getInstance().checkForPermission(
                Manifest.permission.VIBRATE, "This is required to vibrate")) return false;
        Display.getInstance().vibrate(duration);
        return true;
    }

	public static String getApplicationName()
	{
		return getApplicationName(getContext());
	}

	public static String getApplicationName(Context context)
	{
		if (context == null) return null;
		ApplicationInfo appInfo = context.getApplicationInfo();
		int labelId = appInfo.labelRes;
		// A labelRes of 0 means the label is a literal string, so nonLocalizedLabel is used;
		// otherwise the resource is resolved in the current locale.
		return labelId == 0 ? appInfo.nonLocalizedLabel.toString() : context.getString(labelId);    
	}

	public static boolean sendEMail(String eMail, String subject, String text)
	{
		if (Utilities.isStringEmpty(eMail, true)) return false;
		Context context = getContext();
		if (context == null) return false;
		try
		{
			// Subject and body are URI-encoded, but the address is concatenated as given. Any
			// failure to start the activity, such as no mail app being present, is logged and
			// turns into false.
			context.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + eMail + "?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(text))));
		} catch(Exception ex)
		{
		    Utilities.log("sendEMail(eMail=" + eMail + "):Exception:" + ex.getMessage() + "|" + ex.toString());
			return false;
		}
		return true;
	}

	public static boolean callPhoneNumber(String phoneNumber)
	{
		if (Utilities.isStringEmpty(phoneNumber, true)) return false;
		try
		{
			// When the display reports it cannot dial, nothing is attempted and the method falls
			// through to false.
			if (Display.getInstance().canDial())
			{
				Display.getInstance().dial(phoneNumber);
				return true;
			}
		} catch(Exception ex)
		{
		    Utilities.log("callPhoneNumber(phoneNumber=" + phoneNumber + "):Exception:" + ex.getMessage() + "|" + ex.toString());
		}
		return false;
	}

	public static boolean openURL(String url)
	{
	    if (Utilities.isStringEmpty(url, true)) return false;
 	    try
 	    {
	        // Only URLs the display claims to handle are executed; anything else returns false
	        // without logging.
	        if (Display.getInstance().canExecute(url))
	        {
  			    Display.getInstance().execute(url);
			    return true;
	        }
 	    } catch(Exception ex)
 	    {
 	        Utilities.log("openURL(url=" + url + "):" + ex.getMessage());
 	    }
	    return false;
	}

	/**
	 * The Play update check is offered only from API level 21 (LOLLIPOP) upward.
	 */
	public static boolean isUpdateCheckAvailable() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP; }
	private static AppUpdateManager _appUpdateManager = null;
	public static AppUpdateManager getAppUpdateManager()
	{
        // The manager is created lazily from MainActivity. While no activity exists, null is
        // returned and nothing is cached, so a later call can still create it.
        if (_appUpdateManager == null)
        {
            MainActivity activity = MainActivity.getInstance();
            if (activity == null) return null;
            _appUpdateManager = AppUpdateManagerFactory.create(activity);
        }
        return _appUpdateManager;
    }
    public static void updateCheck(final boolean isImmediate, final IUpdateCheckCallback callback)
	{
	    // Without a callback, there would be nobody to report to, so the check is skipped
	    // entirely.
	    if (callback == null) return;
        AppUpdateManager appUpdateManager = getAppUpdateManager();
        if (appUpdateManager == null)
        {
            // A missing manager or task is reported at once as not available and not allowed, with
            // no info.
            callback.onResult(false, false, null);
            return;
        }
	    Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
	    if (appUpdateInfoTask == null)
        {
            callback.onResult(false, false, null);
            return;
        }
        appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>()
        {
            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo)
            {
                // needed starts as whether the store reports UPDATE_AVAILABLE; when false, both
                // flags stay false.
                boolean needed = appUpdateInfo.updateAvailability()
                        == UpdateAvailability.UPDATE_AVAILABLE;
                boolean allowed = needed;
                if (needed)
                {
                    // partiallyAllowed is whether the requested type is allowed. Using & instead
                    // of && still evaluates isUpdateTypeAllowed.
                    boolean partiallyAllowed = needed &
                        appUpdateInfo.isUpdateTypeAllowed(
                            isImmediate ? AppUpdateType.IMMEDIATE : AppUpdateType.FLEXIBLE)
                            ;

                    // For an immediate request, the callback receives (immediate allowed, flexible
                    // allowed). For a flexible request, both flags equal flexible allowed. For
                    // example, if isImmediate is true and only FLEXIBLE is allowed, the callback
                    // gets (false, true, info).
                    allowed = needed & (isImmediate ? appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE) : partiallyAllowed);
                    needed = partiallyAllowed;
                }
                callback.onResult(needed, allowed, appUpdateInfo);
            }
        });
        appUpdateInfoTask.addOnFailureListener(new OnFailureListener()
        {
            @Override
            public void onFailure(Exception e)
            {
                // A failed task is logged and reported the same way as a missing manager.
                Utilities.log(e.getMessage());
                callback.onResult(false, false, null);
            }
        });
	}
	
	public static boolean update()
	{
	    Context context = getContext();
	    if (context == null) return false;
	    try
	    {
	        Intent intent = new Intent(Intent.ACTION_VIEW);
	        // Opens the store page for this app's own package through the market: scheme. Any
	        // failure, such as no store app being present, returns false.
	        intent.setData(Uri.parse("market://details?id=" +
	            context.getPackageName()
	        ));
            context.startActivity(intent);
            return true;
	    } catch(Exception ex)
	    {
	        Utilities.log("update():" + ex.getMessage());
	    }
	    return false;
	}
	
	public static MessageNode parseXML(byte[] buffer, String encoding)
	{
	    // Parses with no initial node.
	    return parseXML(buffer, encoding, null);
	}
	public static MessageNode parseXML(byte[] buffer, String encoding, MessageNode node)
	{
	    // A null encoding defaults to UTF-8 for the parser input.
	    if (encoding == null)
	    {
	        encoding = "UTF-8";
	    }
	    try
	    {
    		XmlPullParser pullParser = Xml.newPullParser();
	    	if (pullParser == null) return null;
		    pullParser.setInput(new ByteArrayInputStream(buffer), encoding);
		    // Events are walked until END_DOCUMENT. The event type is read twice per loop, so
		    // MessageNode.parse may advance the parser, and the check after the switch sees where
		    // it stopped.
		    while(true)
		    {
		        switch(pullParser.getEventType())
		        {
		        case XmlPullParser.START_DOCUMENT:
		            // START_DOCUMENT resets node to null, so the root is built from the first
		            // start tag that follows.
		            node = null;
		            break;
		        case XmlPullParser.START_TAG:
		            // Only the first start tag while node is null builds a root. If parse fails,
		            // node goes back to null, and a later start tag may try again.
		            if (node == null)
		            {
		                MessageNode rootNode = new MessageNode();
		                node = (rootNode.parse(pullParser) ? rootNode : null);
		            }
		            break;
		        }
		        if (pullParser.getEventType() == XmlPullParser.END_DOCUMENT) break;
                pullParser.next();
		    }
	    } catch(Exception ex)
	    {
	        // Any parser or I/O exception discards the partial tree and yields null.
	        ex.printStackTrace();
	        return null;
	    }
	    return node;
    }
	
	public static String serializeXML(MessageNode node)
	{
	    // Both the encoding and the serializer output encoding default to UTF-8.
	    return serializeXML(node, "UTF-8", "UTF-8");
	}
	
	public static String serializeXML(MessageNode node, String encoding, String inputEncoding)
	{
	    // Returns null when there is no node, when no serializer is available, or when
	    // node.serialize reports failure.
	    if (node == null) return null;
	    String result = null;
	    try
	    {
	        XmlSerializer xmlSerializer = Xml.newSerializer();
	        if (xmlSerializer == null) return null;
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // The serializer output uses inputEncoding; the encoding parameter is not read
            // anywhere in this method.
            xmlSerializer.setOutput(outputStream, inputEncoding);
            if (!node.serialize(xmlSerializer)) return null;
            xmlSerializer.endDocument();
            // ByteArrayOutputStream.toString() decodes the bytes with the platform default
            // charset.
            result = outputStream.toString();
	    } catch(Exception ex) {}
	    
	    // An exception leaves result null, so it becomes "" here rather than null.
	    return Utilities.isStringEmpty(result, false) ? "" : result;
	}
    
    public static String getSystemPlatform()
    {
        if (Utilities.isStringEmpty(systemPlatform, false))
        {
        	// Produces "MANUFACTURER MODEL", then adds " (RELEASE" and "/DISPLAY" and a closing
        	// parenthesis when those fields are non-empty. For example, maker M, model X1, release
        	// 13 and display B7 give "M X1 (13/B7)".
        	systemPlatform =  Build.MANUFACTURER + " " + Build.MODEL;
			if (!Utilities.isStringEmpty(Build.VERSION.RELEASE, false))
			{
				systemPlatform +=  " (" + Build.VERSION.RELEASE;
				if (!Utilities.isStringEmpty(Build.DISPLAY, false))
				{
					systemPlatform +=  "/" + Build.DISPLAY;
				}
				systemPlatform +=  ")";
			}
        }
        return Utilities.isStringEmpty(systemPlatform, false) ? "" : systemPlatform;
    }

    public static String getSoftwareVersion()
    {
        // Queried again on every call until a non-empty versionName is found.
        if (Utilities.isStringEmpty(softwareVersion, false))
        {
	        try
	        {
		    	Context context = getContext();
		    	if (context != null)
		    	{
		        	PackageManager manager = getPackageManager(context);
					if (manager != null)
					{
						PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
						if (info != null)
						{
							softwareVersion = info.versionName;
						}
					}
		    	}
	        } catch(PackageManager.NameNotFoundException e)
	        {
	            // Only a missing package is caught here; the method then returns "".
	            e.printStackTrace();
	        }
		}
		return Utilities.isStringEmpty(softwareVersion, false) ? "" : softwareVersion;
    }
    
    public static Context getContext()
    {
        return getContext(null);
    }

    /**
     * Resolution order is the given context, then the main activity, then the Android application
     * context, then the framework's activity, then its context. The first non-null one wins, and
     * null is returned only if all of them are null.
     */
    public static Context getContext(Context context)
    {
    	Context result = context;
    	if (result == null)
    	{
    		result = ApplicationAndroid.getMainActivity();
    	}
    	if (result == null)
    	{
			Application application = Application.getInstance();
			// The instanceof test already excludes null; the application context is used only for
			// the Android application subclass.
			if ((application != null) && (application instanceof ApplicationAndroid))
			{
				android.app.Application applicationInstance = ((ApplicationAndroid)application).getApplicationInstance();
				if (applicationInstance != null)
				{
					result = applicationInstance.getApplicationContext();
				}
			}
		}
		if (result == null)
		{
	        result = AndroidImplementation.getActivity();
		}
		if (result == null)
		{
	        result = AndroidImplementation.getContext();
		}
		return result;
    }

	public static PackageManager getPackageManager()
	{
		return getPackageManager(null);
	}

	public static PackageManager getPackageManager(Context context)
	{
		Context result = getContext(context);
		// Returns null when no Context can be resolved at all.
		return result == null ? null : result.getPackageManager();
	}

	public static LocationManager getPlatformLocationManager()
	{
		if (platformLocationManager == null)
		{
			Context context = getContext();
			if (context != null)
			{
				// The system service result is cast and cached. A null result is not cached, so
				// the next call looks it up again.
				platformLocationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
			}
		}
		return platformLocationManager;
	}

	// Abilities: 1 - location, 2 - call forbid
	public static boolean isAbilityAvailable(int ability)
	{
		switch(ability)
		{
		case Application.ABILITY_LOCATION:
			PackageManager manager = getPackageManager();
			if (manager == null) return false;
			// Location counts as available only if the device declares the location feature, a
			// LocationManager exists, and either the GPS feature is declared or a provider named
			// "gps" is listed.
			if (!manager.hasSystemFeature(PackageManager.FEATURE_LOCATION)) return false;
			LocationManager locationManager = getPlatformLocationManager();
			if (locationManager == null) return false;
			boolean hasGPSAbility = manager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
			return hasGPSAbility || locationManager.getAllProviders().contains("gps");
		case 2:
			// Ability 2 is reported as available unconditionally; any other value returns false.
			return true;
		}
		return false;
	}

	public static boolean isAbilitySystemSettingsMenuAvailable(int ability)
	{
		// Ability 0 reaches the switch only if isAbilityAvailable accepts it. That method's switch
		// only covers the location constant and 2, so 0 returns false unless the location constant
		// is 0.
		if (!isAbilityAvailable(ability)) return false;
		switch(ability)
		{
		case 0:
		case 1:
		case 2:
			return true;
		}
		return false;
	}
	
	/**
	 * Set when the location settings dialog is shown and cleared when checkShow closes it. While
	 * it is true, getAbilityEnabledStatus checks the permission without requesting it again.
	 */
	private static boolean isLocationSettingsVisible = false;

	public static int getAbilityEnabledStatus(int ability, boolean canShowDialog)
	{
		return getAbilityEnabledStatus(ability, canShowDialog, false);
	}

	public static boolean isLocationPermissionGranted(boolean requestPermission)
	{
		// When requestPermission is true, the framework permission check runs with an explanation
		// string. Otherwise only the current grant state is read, without prompting.
		return requestPermission ? AndroidImplementation.checkForPermission(Manifest.permission.ACCESS_FINE_LOCATION, "This is required to get the location") :
			androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	public static int getAbilityEnabledStatus(final int ability, boolean canShowDialog, final boolean mandatory)
	{
		return getAbilityEnabledStatus(ability, canShowDialog, mandatory, null, null);
	}
	// Returns UNAVAILABLE if not available, ENABLED if enabled, DISABLED_SETTINGS if the settings
	// dialog was shown, 2 if only the permission is granted, DISABLED otherwise (the
	// Application.ABILITY_ENABLED_STATUS_* values)
	public static int getAbilityEnabledStatus(final int ability, boolean canShowDialog, final boolean mandatory, final String message, final Runnable runnableNegativeButton)
	{
		if (!isAbilityAvailable(ability)) return Application.ABILITY_ENABLED_STATUS_UNAVAILABLE;
		switch(ability)
		{
		case Application.ABILITY_LOCATION:
			final Context context = getContext();
			// The permission is requested only when a dialog may be shown and the settings dialog
			// is not already up; otherwise it is only checked.
			boolean permissionGranted = isLocationPermissionGranted(canShowDialog && !isLocationSettingsVisible);
			// isAbilityAvailable(ABILITY_LOCATION) returned true only after
			// getPlatformLocationManager() gave a non-null value, and that value stays cached, so
			// this call cannot see null here.
			boolean result = permissionGranted && getPlatformLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER);

			if (!result)
			{
				if ((context != null) && canShowDialog && isAbilitySystemSettingsMenuAvailable(ability))
				{
					// For a mandatory check with no negative runnable, the NO label is null and
					// the icon is '\0', so only YES is offered.
					new DialogForm(Application.getInstance().localization_getValue("LOCATION_SETTINGS_ENABLE_TITLE"),
						Utilities.isStringEmpty(message, false) ? Application.getInstance().localization_getValue("LOCATION_SETTINGS_ENABLE_CONFIRMATION") : message,
						Application.getInstance().localization_getValue("YES"), FontImage.MATERIAL_CHECK, (mandatory && (runnableNegativeButton == null)) ? null : Application.getInstance().localization_getValue("NO"), (mandatory && (runnableNegativeButton == null)) ? '\0' : FontImage.MATERIAL_CLOSE)
				    {
				        // Tells the first show apart from later re-shows; only re-shows consult
				        // checkShow.
				        boolean wasShowed = false;

				        @Override
				        protected void softButtonClicked(int index)
				        {
				            super.softButtonClicked(index);
				            switch(index)
				            {
				                // A mandatory dialog with no runnable ignores the negative button
				                // and stays open.
				                case SoftButton.NEGATIVE:
				                    if (!mandatory || (runnableNegativeButton != null))
	                                {
		                                showFormBack();
		                                if (runnableNegativeButton != null)
		                                {
			                                runnableNegativeButton.run();
		                                }
	                                }
				                    break;
				                case SoftButton.POSITIVE:
                            		Intent intent;
									// Without the fine location permission, the app details screen
									// is opened so the user can grant it. Otherwise the location
									// source settings are opened to turn GPS on.
									if (!isLocationPermissionGranted(false))
									{
										intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
										intent.setData(Uri.fromParts("package", context.getPackageName(), null));
									}
									else
									{
		                            	intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
									}
		                            context.startActivity(intent);
				                    break;
                            }
				        }

				        @Override
				        protected void onShow()
				        {
				            super.onShow();
				            FormImplementation.setModalFormShowing(true);
				        }

				        @Override
				        public void onShowResumed()
				        {
				            super.onShowResumed();
				            FormImplementation.setModalFormShowing(true);
				            // When the form resumes after the user returns from a settings screen,
				            // the status is checked again and the dialog may close itself.
				            if (wasShowed)
				            {
				                checkShow();
				            }
				        }

				        private boolean checkShow()
				        {
		   					Utilities.log("LocationOptionsForm.checkShow():isMandatory=" + mandatory + ";this=" + this + ";status=" + PlatformUtilities.getAbilityEnabledStatus(ability, false));
					        // The dialog closes when the check is not mandatory, or when location
					        // is now fully enabled. It refreshes tracking and the location manager
					        // and clears the visibility flag. Returning true means the dialog must
					        // stay.
					        if (!mandatory || (PlatformUtilities.getAbilityEnabledStatus(ability, false) == Application.ABILITY_ENABLED_STATUS_ENABLED))
					        {
					            StatusForm.getInstance().updateTrackingLocation(false);
					            Application.getLocationManager().refresh();
					            FormImplementation.setCurrent(this);
					            showFormBack();
					            isLocationSettingsVisible = false;
					            return false;
					        }
					        return true;
				        }

				        @Override
				        public void showFormBack()
				        {
			            	super.showFormBack();
				            FormImplementation.setModalFormShowing(false);
				            // Reopen the first mandatory order, if any
				            {
				                // Stops at the first mandatory order found. The form is shown from
				                // a new thread that posts back to the main thread, after this form
				                // has been dismissed.
				                final Enumeration<OrderData> orders = OrderDataList.getInstance().elements();
				                if (orders == null) return;
				                while (orders.hasMoreElements())
				                {
									final OrderData od = orders.nextElement();
									if ((od != null) && od.isMandatory)
				                    {
				                        new Thread(new Runnable()
				                        {
                                            @Override
                                            public void run()
                                            {
                                                InterfaceUtilities.runOnMainThread(new Runnable()
                                                {
                                                    @Override
                                                    public void run()
                                                    {
                                                        OrderForm.getInstance().show(od, true, StatusForm.getInstance(), true);
                                                    }
                                                });
                                            }
                                        }).start();
                			            return;
                				    }
                				}
					        }
	                    }

						@Override
						public void show()
						{
				            // The first show always proceeds. Later shows proceed only while
				            // checkShow says the dialog must stay. The visibility flag is set
				            // either way.
				            if (!wasShowed || checkShow())
				            {
				                super.show();
				            }
							isLocationSettingsVisible = true;
							wasShowed = true;
						}

						@Override
						public void showOverride(boolean modeless)
				        {
				            if (!wasShowed || checkShow())
				            {
				                super.showOverride(modeless);
				            }
  							isLocationSettingsVisible = true;
							wasShowed = true;
						}
	                }.show();
					// DISABLED_SETTINGS means the dialog was shown. The final status is not known yet
					// because the user acts on it later.
					return Application.ABILITY_ENABLED_STATUS_DISABLED_SETTINGS;
				}
				else if (permissionGranted)
				{
					// Permission is granted but GPS is off, and no dialog could be shown.
					return 2;
				}
			}
			else
			{
			    return Application.ABILITY_ENABLED_STATUS_ENABLED;
			}
			// Reached only when location is not enabled, no dialog was shown and permission is not
			// granted; it falls through to DISABLED.
			break;
		case 2:
			return Application.ABILITY_ENABLED_STATUS_ENABLED;
		}
		return Application.ABILITY_ENABLED_STATUS_DISABLED;
	}

	public static int getAbilityAvailableMask()
	{
		int result = 0;
		// Bit values mirror the ability numbers: 1 for ability 1 and 2 for ability 2, so both
		// being available gives a mask of 3.
		result |= (isAbilityAvailable(1) ? 1 : 0);
		result |= (isAbilityAvailable(2) ? 2 : 0);
		return result;
	}

	public static ApplicationInfo getApplicationInfo(Context context, String packageName)
	{
		if ((context == null) || Utilities.isStringEmpty(packageName, false)) return null;
		try
		{
			return context.getPackageManager().getApplicationInfo(packageName, 0);
		} catch(PackageManager.NameNotFoundException e)
		{
			// An unknown package maps to null, which isApplicationInstalled treats as not
			// installed.
			return null;
		}
	}

	public static boolean isApplicationInstalled(Context context, String packageName)
	{
		return isApplicationInstalled(getApplicationInfo(context, packageName));
	}

	public static boolean isApplicationInstalled(ApplicationInfo appInfo)
	{
		// An installed but disabled package also counts as not installed.
		return (appInfo != null) && appInfo.enabled;
	}

	private static final String YANDEX_NAVIGATOR_PACKAGE_NAME = "ru.yandex.yandexnavi";
	private static final String GOOGLE_MAPS_PACKAGE_NAME = "com.google.android.apps.maps";
	private static final String WAZE_PACKAGE_NAME = "com.waze";

	/**
	 * The remembered navigator package. It is set by preferences, by the chooser, and cleared when
	 * it is no longer installed or a store entry is picked.
	 */
	private static String navigatorPackageName = null;

	/**
	 * Each Set flag marks a one-time lookup, so a missing resource is not searched again.
	 */
	private static boolean googleMapsWebApiKeySet = false;
	private static String googleMapsWebApiKey = null;
	private static boolean taxiServiceIdSet = false;
	private static int taxiServiceId = 0;

	public static void parsePreferencesNavigatorNode(MessageNode node, String version)
	{
		// Versions above "1.2.1", or an empty version, store the package name directly. Older
		// versions store a numeric code: for example "1.2.0" with text "4" selects
		// WAZE_PACKAGE_NAME. Codes other than 1, 2 and 4, including unparsable text
		// (stringToInteger default 0), clear the selection.
		if (Utilities.isStringEmpty(version, false) || (Utilities.versionStringCompare(version, "1.2.1") > 0))
		{
			navigatorPackageName = node != null ? node.getText() : null;
		}
		else
		{
			switch(Utilities.stringToInteger(node == null ? null : node.getText(), 0))
			{
			case 1:
				navigatorPackageName = GOOGLE_MAPS_PACKAGE_NAME;
				break;
			case 2:
				navigatorPackageName = "cityguide.probki.net";
				break;
			case 4:
				navigatorPackageName = WAZE_PACKAGE_NAME;
				break;
			default:
				navigatorPackageName = null;
				break;
			}
		}
	}

	public static void serializePreferencesNavigatorNode(MessageNode node)
	{
		if ((node != null) &&
			!Utilities.isStringEmpty(navigatorPackageName, false))
		{
			// Always written as a package name in the "nav" child, matching the newer format that
			// parsePreferencesNavigatorNode reads.
			node.addChild("nav", navigatorPackageName);
		}
	}

	private static void showPlayStore(Context context)
	{
		try
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// Always opens the store page of the GOOGLE_MAPS_PACKAGE_NAME package. Failures are
			// only printed.
			intent.setData(Uri.parse("market://details?id=" + GOOGLE_MAPS_PACKAGE_NAME));
			context.startActivity(intent);
		} catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public static boolean selectNavigatorApplication()
	{
		return launchNavigation(true, null);
	}

	private static Intent getRouteNavigationIntent(String packageName, OrderPoint point)
	{
		// Maps a package to its route intent. Coordinates are formatted with Locale.US and %f, so
		// latitude 50.5 becomes "50.500000" with a dot separator. Unknown packages return null,
		// which makes the caller use its fallback.
		switch(packageName.toLowerCase())
		{
			case GOOGLE_MAPS_PACKAGE_NAME:
			case "com.google.android.apps.navlite":
				return new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + String.format(Locale.US, "%f,%f", point.getLatitude(), point.getLongitude())));
			case WAZE_PACKAGE_NAME:
				return new Intent(Intent.ACTION_VIEW, Uri.parse("waze://?ll=" + String.format(Locale.US, "%f,%f", point.getLatitude(), point.getLongitude()) + "&navigate=yes"));
			case "cityguide.probki.net":
			case "net.probki.geonet":
			case "net.probki.bgeo":
				Intent result = new Intent(Intent.ACTION_SEND);
				result.setType("vnd.android.cursor.item/vnd.net.probki.cityguide.cmd");
				// <delroute = 1> <stopsug = 1> <initsug = 0>
				// setroute = 0 <dest_idx = 1> <stops_str = view_N> <dest_str = view_N>
				// hsec = 361 <priority = -1> <navx_id = 0>
				// hsec = 361 - север;
				String cmdString = "cgcmd delroute setroute 1 " + String.format(Locale.US, "%f %f", point.getLatitude(), point.getLongitude()) + " view " +
					 String.format(Locale.US, "%f %f", point.getLatitude(), point.getLongitude()) + " 361 -1 0";
				result.putExtra(Intent.EXTRA_TEXT, cmdString);
				return result;
			case "net.osmand":
			case "net.osmand.plus":
				return new Intent(Intent.ACTION_VIEW, Uri.parse("osmand.api://navigate?dest_lat=" + String.format(Locale.US, "%f&dest_lon=%f", point.getLatitude(), point.getLongitude())));
			case YANDEX_NAVIGATOR_PACKAGE_NAME:
				result = new Intent("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP");
				result.putExtra("lat_to", point.getLatitude());
				result.putExtra("lon_to", point.getLongitude());
				return result;
			case "com.mapswithme.maps":
			case "com.mapswithme.maps.pro":
				result = new Intent("com.mapswithme.maps.pro.action.BUILD_ROUTE");
				result.putExtra("lat_to", point.getLatitude());
				result.putExtra("lon_to", point.getLongitude());
				return result;
			case "ru.dublgis.dgismobile":
			case "ru.dublgis.dgismobile4preview":
				// This scheme takes longitude first, then latitude.
				return new Intent(Intent.ACTION_VIEW, Uri.parse("dgis://2gis.ru/routeSearch/to/" + String.format(Locale.US, "%f,%f", point.getLongitude(), point.getLatitude())));
			case "com.sygic.aura":
			case "com.sygic.incar":
			case "com.sygic.truck":
			case "com.sygic.fleet":
				// This scheme also takes longitude first, separated by vertical bars and followed
				// by "drive".
				return new Intent(Intent.ACTION_VIEW, Uri.parse("com.sygic.aura://coordinate|" + String.format(Locale.US, "%f|%f|drive", point.getLongitude(), point.getLatitude())));
			default:
				return null;
		}
	}

	// Route to point if specified, otherwise just open the application.
	private static boolean launchNavigation(String packageName, OrderPoint point)
	{
		if (Utilities.isStringEmpty(packageName, false))
		{
			return false;
		}
		Context context = getContext();
		if (context == null)
		{
			return false;
		}
		boolean isRoute = point != null;
		try
		{
			Intent result;
			if (isRoute)
			{
				// Route intents are bound to the target package with setPackage, so only that app
				// can resolve them.
				result = getRouteNavigationIntent(packageName, point);
				if (result != null)
				{
					result.setPackage(packageName);
				}
			}
			else
			{
				PackageManager packageManager = getPackageManager(context);
				// Without a route, the package's launcher intent is tried first.
				result = packageManager == null ? null : packageManager.getLaunchIntentForPackage(packageName);
				if (result == null)
				{
					// Fall back to a plain VIEW intent bound to the package
					result = new Intent(Intent.ACTION_VIEW);
					result.setPackage(packageName);
				}
			}
			if (result != null)
			{
				// A failure to start, including an ActivityNotFoundException, is caught and, for
				// routes, passes on to the fallback below.
				context.startActivity(result);
				return true;
			}
		} catch(Exception e)
		{
			e.printStackTrace();
		}
		if (isRoute)
		{
			try
			{
				// The fallback first tries the Google navigation URI bound to the same package. If
				// the package manager cannot be found or no activity matches, it builds a plain
				// geo: intent, such as "geo:50.500000,30.500000".
				Intent result = getRouteNavigationIntent(GOOGLE_MAPS_PACKAGE_NAME, point);
				result.setPackage(packageName);
				PackageManager packageManager = getPackageManager(context);
				if ((packageManager == null) ||
					packageManager.queryIntentActivities(
					result, PackageManager.MATCH_DEFAULT_ONLY).isEmpty())
				{
					result = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + String.format(Locale.US, "%f,%f", point.getLatitude(), point.getLongitude())));
					result.setPackage(packageName);
				}
			    context.startActivity(result);
    			return true;
			} catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		return false;
	}
	
	// Navigate to point if specified, select a navigator if not.
	public static boolean launchNavigation(OrderData order, OrderPoint point)
	{
		// A non-null order whose navigator is disabled stops here. A null order drops the point,
		// so only the remembered app is opened, or the chooser is shown.
		if ((order != null) &&
			!OrderData.isNavigatorEnabled(order, true, true))
		{
			return false;
		}
		return launchNavigation(false, (order == null) ? null : point);
	}
	
	private static boolean launchNavigation(final boolean select, final OrderPoint point)
	{
		final Context context = getContext();
		if (context == null)
		{
			return false;
		}
		// A remembered navigator that is still installed is launched directly, without a chooser.
		if (!select &&
			!Utilities.isStringEmpty(navigatorPackageName, false) &&
			isApplicationInstalled(context, navigatorPackageName))
		{
		    return launchNavigation(navigatorPackageName, point);
		}
		if (!select && !Utilities.isStringEmpty(navigatorPackageName, false))
		{
			// A remembered package that is no longer installed is forgotten before the chooser is
			// offered.
			navigatorPackageName = null;
		}
		// The geo: intent carries fixed coordinates and is only used to build the list of apps
		// offered.
		String geoURI = String.format(Locale.US, "geo:%f,%f", 50.449520, 30.525350);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(geoURI));
		final List applicationList = ChooserDialog.fillApplicationListFromIntent(context, null, intent);
		if ((applicationList == null) || applicationList.isEmpty())
		{
			// With no candidate apps, an alert offers to open the store page.
			DialogForm.showAlert(
				Application.getInstance().localization_getValue("NAVIGATOR_SETTINGS_ENABLE_TITLE"),
				Application.getInstance().localization_getValue("NAVIGATOR_SETTINGS_ENABLE_CONFIRMATION"),
				Application.getInstance().localization_getValue("YES"), FontImage.MATERIAL_CHECK, new Runnable()
			{
				public void run()
				{
					showPlayStore(context);
				}
			}, true,
			Application.getInstance().localization_getValue("NO"), FontImage.MATERIAL_CLOSE, null, null,
			true, 0L);
			return false;
		}
		// The chooser is built on the Android UI thread, while its result is handled on the app's
		// main thread. The method returns false even when the chooser is shown, because the launch
		// happens later in the listener.
		AndroidNativeUtil.getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				ChooserDialog dialog = new ChooserDialog(context, 
						Application.getInstance().localization_getValue("NAVIGATOR_FORM_SELECT"),
						applicationList, !select, true);
				dialog.setApplicationChooseListener(new ChooserDialog.IApplicationChooseListener()
				{
					public void onApplicationChosen(final String packageName, final boolean isAppMarketApplication, final boolean rememberAlways)
					{
						if (Utilities.isStringEmpty(packageName, false)) return;
						InterfaceUtilities.runOnMainThread(new Runnable()
						{
							public void run()
							{
								// Choosing the store entry opens the store and clears any
								// remembered navigator.
								if (isAppMarketApplication)
								{
		 		  			      	showPlayStore(context);
									navigatorPackageName = null;
								}
								else
								{
									// In select mode the choice is always remembered and nothing
									// is launched. Otherwise it is remembered only if the user
									// asked, and the route is launched at once.
									if (select || rememberAlways)
									{
										navigatorPackageName = packageName;
									}
									if (!select)
									{
										launchNavigation(packageName, point);
									}
								}
							}
						});
					}
				});
				dialog.show();
			}
		});
		return false;
	}

    public static boolean backlight(int percent)
    {
		return true;
    }

	public static int getPlatform()
	{
        return Application.PLATFORM_OS_ANDROID;
	}

	public static boolean isPermanentBacklightEnabled()
	{
		return false;
	}

	public static boolean isPermanentBacklightLevelEnabled()
	{
		return false;
	}

	protected static int PERMANENT_BACKLIGHT_LEVEL_MINIMUM = 0;
	protected static int PERMANENT_BACKLIGHT_LEVEL_DEFAULT = 30;
	protected static int PERMANENT_BACKLIGHT_LEVEL_MAXIMUM = 100;

	public static String getGoogleMapsWebApiKey()
	{
		// The flag is set before the lookup, so a null key is also cached and the resource is
		// never read again.
		if (googleMapsWebApiKeySet) return googleMapsWebApiKey;
		googleMapsWebApiKeySet = true;
		googleMapsWebApiKey = null;
		Context context = getContext();
		if (context != null)
		{
		    try
	        {
	            // The key is looked up by name as a string resource named "google_maps_web_key" in
	            // this package; identifier 0 means it is absent.
	            int resId = context.getResources().getIdentifier("google_maps_web_key", "string", context.getApplicationInfo().packageName);
	            if (resId != 0)
                {
	                googleMapsWebApiKey = context.getResources().getString(resId);
	            }
	        } catch(Exception ex)
    	    {
    		    googleMapsWebApiKey = null;
    	    }
		}
		return googleMapsWebApiKey;
	}
	
	public static int getTaxiServiceId()
	{
		// Same one-time pattern as the Maps key. It defaults to 0 when the "taxi_service_id"
		// integer resource is absent or unreadable.
		if (taxiServiceIdSet) return taxiServiceId;
		taxiServiceIdSet = true;
		taxiServiceId = 0;
		Context context = getContext();
		if (context != null)
		{
	        try
    	    {
	            int resId = context.getResources().getIdentifier("taxi_service_id", "integer", context.getApplicationInfo().packageName);
	            if (resId != 0)
                {
	                taxiServiceId = context.getResources().getInteger(resId);
                }
    	    } catch(Exception ex)
    	    {
    		    taxiServiceId = 0;
    	    }
		}
		return taxiServiceId;
	}

	public static boolean isPlayServicesAvailable(int status)
    {
		// Only ConnectionResult.SUCCESS counts; every other status code, including ones the user
		// could resolve, returns false.
		return status == ConnectionResult.SUCCESS;
    }

    public static boolean isPlayServicesAvailable(Context context)
    {
		GoogleApiAvailability apiAvaliability = GoogleApiAvailability.getInstance();
		if (apiAvaliability == null) return false;
		return isPlayServicesAvailable(apiAvaliability.isGooglePlayServicesAvailable(context));
    }
    
    public static boolean isServiceNeeded()
    {
        // True from API level 23 (M) upward.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
    
    private static Boolean isServiceSeparateProcessNeeded = null;
    public static boolean isServiceSeparateProcessNeeded()
    {
        // Computed once, after a Context exists. True only when the
        // "mobilauto_service_process_name" string resource exists and is non-empty.
        if (isServiceSeparateProcessNeeded == null)
        {
            Context context = getContext();
            if (context == null) return false;
            int resId = context.getResources().getIdentifier("mobilauto_service_process_name", "string", context.getPackageName());
            isServiceSeparateProcessNeeded = new Boolean((resId > 0) && !Utilities.isStringEmpty(context.getString(resId), false));
        }
        return isServiceSeparateProcessNeeded.booleanValue();
    }
    
    public static boolean isServiceForegroundNeeded()
    {
        return true;
    }

    public interface IUpdateCheckCallback
    {
        /**
         * From updateCheck: the first flag is whether an update exists and the requested type is
         * allowed. The second is flexible-allowed for immediate requests, or the same value for
         * flexible ones. info is null on any failure.
         */
        void onResult(boolean avaliable, boolean allowed, AppUpdateInfo info);
    }
}
