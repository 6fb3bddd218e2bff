/*
 * Stand-in for Google Play Core 1.x (com.google.android.play:core, the version with
 * com.google.android.play.core.tasks), which is not served to this build and whose store cannot be
 * reached. It has the members the app calls and answers that no update is available; only a
 * test's own call to AppUpdateManagerFactory.setTestAppUpdateInfo makes it offer one.
 */
package com.google.android.play.core.tasks;

/**
 * An asynchronous result; the listeners run on the main thread.
 */
public abstract class Task<ResultT> {
    public abstract Task<ResultT> addOnSuccessListener(OnSuccessListener<? super ResultT> listener);

    public abstract Task<ResultT> addOnFailureListener(OnFailureListener listener);
}
