package com.alrovio.mobile.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.alrovio.mobile.android.util.API;
import com.sun.net.httpserver.HttpServer;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.UsageApiServer;

@RunWith(RobolectricTestRunner.class)
public class DataUsageTest {

    static final String NO_DATA = "The data package of number 0812345678 has run out. Top up now?";

    /** The config keys that the stand-in read: "msisdn" for each MSISDN request, "app.…" for each usage request. */
    final List<String> asked = new CopyOnWriteArrayList<>();
    final Properties config = new Properties() {
        @Override
        public String getProperty(String key) {
            asked.add(key);
            return super.getProperty(key);
        }
    };
    HttpServer server;

    @Before
    public void startStandIn() throws Exception {
        config.setProperty("msisdn", "66812345678");
        config.setProperty("app.alrovio-demo", "demo-secret-2026");
        config.setProperty("data.66812345678", "0");
        server = UsageApiServer.start(0, config);
        API.server = "http://localhost:" + server.getAddress().getPort();
        DataUsage.setActivityNameForOnPauseOnDestroyed("null");
    }

    @After
    public void stopStandIn() {
        server.stop(0);
    }

    /** Runs the main looper, where AQuery's replies land, until the condition holds or 5 s pass. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }

    static String alertMessage() throws InterruptedException {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        return alert == null ? null : shadowOf(alert).getMessage().toString();
    }

    @Test
    public void resumedActivityOfTheManifestAppShowsTheOperatorsMessage() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof UIApplication);
        Robolectric.buildActivity(Activity.class).setup();
        assertEquals(NO_DATA, alertMessage());
    }
}
