/*
 * Stand-in for Google Play Core 1.x (com.google.android.play:core, the version with
 * com.google.android.play.core.tasks), which is not served to this build and whose store cannot be
 * reached. It has the members the app calls and answers that no update is available; only a
 * test's own call to AppUpdateManagerFactory.setTestAppUpdateInfo makes it offer one.
 */
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnFailureListener;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;

/**
 * Creates the AppUpdateManager.
 */
public class AppUpdateManagerFactory {
    private static AppUpdateInfo testAppUpdateInfo = null;

    /**
     * For tests only, never for app code: the info that every later getAppUpdateInfo answers
     * with; null restores the answer that no update is available.
     */
    public static void setTestAppUpdateInfo(AppUpdateInfo info) {
        testAppUpdateInfo = info;
    }

    public static AppUpdateManager create(Context context) {
        return new AppUpdateManager() {
            public Task<AppUpdateInfo> getAppUpdateInfo() {
                AppUpdateInfo info = testAppUpdateInfo;
                return completedTask(info != null ? info : new AppUpdateInfo(UpdateAvailability.UPDATE_NOT_AVAILABLE, 0, false, false));
            }

            /** There is no store to hand over to, so an offered flow starts and ends at once */
            public boolean startUpdateFlowForResult(AppUpdateInfo appUpdateInfo, int appUpdateType, Activity activity, int requestCode) {
                return appUpdateInfo != null && appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                        && appUpdateInfo.isUpdateTypeAllowed(appUpdateType);
            }
        };
    }

    /**
     * A task that has already succeeded with result. As in Play Core, a success listener runs on
     * the main thread, posted when it is added.
     */
    private static <ResultT> Task<ResultT> completedTask(final ResultT result) {
        return new Task<ResultT>() {
            public Task<ResultT> addOnSuccessListener(final OnSuccessListener<? super ResultT> listener) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        listener.onSuccess(result);
                    }
                });
                return this;
            }

            public Task<ResultT> addOnFailureListener(OnFailureListener listener) {
                return this;
            }
        };
    }
}
