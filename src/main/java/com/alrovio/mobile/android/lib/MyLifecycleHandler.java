/*
 * Passes the platform's activity lifecycle events to DataUsage, and UIApplication registers it on
 * API level 14 and up. Each created activity re-runs SetupDataUsage with the app_id and app_secret
 * string resources. Pause and destroy record the activity's local class name, and resume asks for
 * a check, which runs only if that name was the last recorded.
 */
package com.alrovio.mobile.android.lib;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.alrovio.mobile.android.R;

public class MyLifecycleHandler implements Application.ActivityLifecycleCallbacks {
    @Override
    public void onActivityDestroyed(Activity activity) {
        DataUsage.setActivityNameForOnPauseOnDestroyed(activity.getLocalClassName());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        DataUsage.setActivityNameForOnPauseOnDestroyed(activity.getLocalClassName());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        DataUsage.checkOnResumeCheckDataUsage(activity, activity.getLocalClassName());
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        DataUsage.SetupDataUsage(activity, activity.getString(R.string.app_id), activity.getString(R.string.app_secret));
    }

}
