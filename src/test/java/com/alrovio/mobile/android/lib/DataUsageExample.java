/*
 * Runs one data-usage check end to end as a manual demo: it builds an activity holding a count
 * view, a log view and a clear button, hands them to DataUsage, then resumes the activity so the
 * manifest application's hooks start a check. It then pumps the main looper until the log holds a
 * usage reply and prints what came. Nothing is asserted, so it passes even when no reply arrives.
 */
package com.alrovio.mobile.android.lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: the host app's part, run with {@code mvn -q test -Dtest=DataUsageExample} while
 * {@code java stubs/UsageApiServer.java} runs. Robolectric creates UIApplication from the
 * manifest; a plain Activity shows the debug views and comes to the front.
 */
@RunWith(RobolectricTestRunner.class)
public class DataUsageExample {

    @Test
    public void run() throws InterruptedException {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        Activity activity = controller.get();
        TextView count = new TextView(activity);
        TextView json = new TextView(activity);
        Button clear = new Button(activity);
        LinearLayout screen = new LinearLayout(activity);
        screen.addView(count);
        screen.addView(json);
        screen.addView(clear);
        activity.setContentView(screen);
        // The views are handed over before resume, which starts the check whose replies the loop
        // below waits for in json.
        DataUsage.showDataFromTextView(count, json, clear);
        controller.start().resume();

        // AQuery answers on the main looper: let it run until the usage reply is in, or 10 s pass.
        for (int i = 0; i < 100 && !json.getText().toString().contains("CheckDataUsage"); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Count: " + count.getText());
        System.out.println("Log:\n" + json.getText());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println(alert == null ? "No alert showed." : "Alert: " + shadowOf(alert).getMessage());
    }
}
