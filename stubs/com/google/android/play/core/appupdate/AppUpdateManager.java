/*
 * Stand-in for Google Play Core 1.x (com.google.android.play:core, the version with
 * com.google.android.play.core.tasks), which is not served to this build and whose store cannot be
 * reached. It has the members the app calls and answers that no update is available; only a
 * test's own call to AppUpdateManagerFactory.setTestAppUpdateInfo makes it offer one.
 */
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.IntentSender;

import com.google.android.play.core.tasks.Task;

/**
 * Asks the store about updates and starts the update flow.
 */
public interface AppUpdateManager {
    Task<AppUpdateInfo> getAppUpdateInfo();

    /**
     * Starts the store's update flow of appUpdateType for appUpdateInfo; its result reaches
     * activity.onActivityResult with requestCode. False when that update type is not offered.
     */
    boolean startUpdateFlowForResult(AppUpdateInfo appUpdateInfo, int appUpdateType, Activity activity, int requestCode) throws IntentSender.SendIntentException;
}
