/*
 * Declares the seven activity lifecycle hooks with the same names and parameters as Android's
 * Application.ActivityLifecycleCallbacks, but as a separate type in this package; TrueApplication
 * implements it.
 */
package com.alrovio.mobile.android.lib;

import android.app.Activity;
import android.os.Bundle;

public interface ActivityLifecycleCallbacks {

    void onActivityDestroyed(Activity activity);

    void onActivityPaused(Activity activity);

    void onActivityResumed(Activity activity);

    void onActivitySaveInstanceState(Activity activity, Bundle bundle);

    void onActivityStarted(Activity activity);

    void onActivityStopped(Activity activity);

    void onActivityCreated(Activity activity, Bundle bundle);
}
