/*
 * Stand-in for Google Play Core 1.x (com.google.android.play:core, the version with
 * com.google.android.play.core.tasks), which is not served to this build and whose store cannot be
 * reached. It has the members the app calls and answers that no update is available; only a
 * test's own call to AppUpdateManagerFactory.setTestAppUpdateInfo makes it offer one.
 */
package com.google.android.play.core.install.model;

/**
 * Values of AppUpdateInfo.updateAvailability().
 */
public class UpdateAvailability {
    public static final int UNKNOWN = 0;
    public static final int UPDATE_NOT_AVAILABLE = 1;
    public static final int UPDATE_AVAILABLE = 2;
    public static final int DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS = 3;
}
