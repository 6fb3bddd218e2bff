/*
 * Stand-in for Google Play Core 1.x (com.google.android.play:core, the version with
 * com.google.android.play.core.tasks), which is not served to this build and whose store cannot be
 * reached. It has the members the app calls and answers that no update is available; only a
 * test's own call to AppUpdateManagerFactory.setTestAppUpdateInfo makes it offer one.
 */
package com.google.android.play.core.appupdate;

import com.google.android.play.core.install.model.AppUpdateType;

/**
 * What the store says about an update of the app.
 */
public class AppUpdateInfo {
    private int updateAvailability;
    private int availableVersionCode;
    private boolean immediateAllowed;
    private boolean flexibleAllowed;

    public AppUpdateInfo(int updateAvailability, int availableVersionCode, boolean immediateAllowed, boolean flexibleAllowed) {
        this.updateAvailability = updateAvailability;
        this.availableVersionCode = availableVersionCode;
        this.immediateAllowed = immediateAllowed;
        this.flexibleAllowed = flexibleAllowed;
    }

    /** One of the UpdateAvailability values */
    public int updateAvailability() {
        return updateAvailability;
    }

    public int availableVersionCode() {
        return availableVersionCode;
    }

    /** appUpdateType is one of the AppUpdateType values */
    public boolean isUpdateTypeAllowed(int appUpdateType) {
        return appUpdateType == AppUpdateType.IMMEDIATE ? immediateAllowed : appUpdateType == AppUpdateType.FLEXIBLE && flexibleAllowed;
    }
}
