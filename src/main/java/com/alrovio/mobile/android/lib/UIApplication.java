package com.alrovio.mobile.android.lib;

import android.app.Application;
import android.os.Build;

public class UIApplication extends Application {

    DataUsage dataUsage;
    TrueApplication ad;

    @Override
    public void onCreate() {
        super.onCreate();

        // for check on every activity you run to activity that inside this application
        try {
            // Activity lifecycle callbacks need API 14 or later. On older devices no automatic
            // data-usage checks run.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                registerActivityLifecycleCallbacks(new MyLifecycleHandler());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
