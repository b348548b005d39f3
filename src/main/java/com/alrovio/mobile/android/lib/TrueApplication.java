/*
 * An Application subclass implementing this package's own ActivityLifecycleCallbacks with the same
 * DataUsage calls as MyLifecycleHandler, except that setup runs on each activity start and
 * creation does nothing. Because a start comes before its resume, the credentials and shared
 * helpers are rebuilt before onActivityResumed calls checkOnResumeCheckDataUsage. Its onCreate
 * only calls the superclass.
 */
package com.alrovio.mobile.android.lib;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.alrovio.mobile.android.R;

public class TrueApplication extends Application implements com.alrovio.mobile.android.lib.ActivityLifecycleCallbacks {
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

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
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        DataUsage.SetupDataUsage(activity, activity.getString(R.string.app_id), activity.getString(R.string.app_secret));
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }
}
