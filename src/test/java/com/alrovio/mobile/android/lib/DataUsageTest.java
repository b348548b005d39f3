package com.alrovio.mobile.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.alrovio.mobile.android.R;
import com.alrovio.mobile.android.util.API;
import com.androidquery.AQuery;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import org.json.JSONObject;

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
        // Data 0 makes every usage reply have_data N with the no-data alert; tests set 500 when
        // they need a reply that has data.
        config.setProperty("msisdn", "66812345678");
        config.setProperty("app.alrovio-demo", "demo-secret-2026");
        config.setProperty("data.66812345678", "0");
        // Port 0 takes any free port; since the server reads config on each request, a test may
        // change it between checks.
        server = UsageApiServer.start(0, config);
        API.server = "http://localhost:" + server.getAddress().getPort();
        // DataUsage keeps its state in statics: no activity paused yet, and an app the stand-in
        // refuses until a job sets DataUsage up.
        DataUsage.setActivityNameForOnPauseOnDestroyed("null");
        DataUsage.SetupDataUsage(RuntimeEnvironment.getApplication(), "none", "none");
    }

    @After
    public void stopStandIn() {
        server.stop(0);
    }

    /** Runs the main looper, where AQuery's replies land, for up to the given tenths of a second or until the condition holds. */
    static boolean idle(int tenths, BooleanSupplier condition) throws InterruptedException {
        // Sleeping first gives the server time to answer before idle runs what AQuery posted; the
        // condition is tested once more after the last pass.
        for (int i = 0; i < tenths && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }

    static boolean await(BooleanSupplier condition) throws InterruptedException {
        return idle(50, condition);
    }

    /** Lets requests that a check may have sent arrive and be answered. */
    static void settle() throws InterruptedException {
        // The condition never holds, so this always takes the full 10 passes, about 1 s, before a
        // test asserts that something did not happen.
        idle(10, () -> false);
    }

    /**
     * The /msisdn handler reads the msisdn key once per request, so this counts MSISDN requests,
     * the first step of each check sent.
     */
    int requests() {
        return Collections.frequency(asked, "msisdn");
    }

    /**
     * Where no lifecycle hook sets DataUsage up, this replaces the refused credentials from
     * startStandIn with the app's own from resources.
     */
    static Activity setUpActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DataUsage.SetupDataUsage(activity, activity.getString(R.string.app_id), activity.getString(R.string.app_secret));
        return activity;
    }

    /**
     * Waits up to 5 s for an alert and returns null if none came; the latest dialog stays until a
     * newer one, so an earlier alert ends the wait at once.
     */
    static String alertMessage() throws InterruptedException {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        return alert == null ? null : shadowOf(alert).getMessage().toString();
    }

    @Test
    public void resumedActivityOfTheManifestAppShowsTheOperatorsMessage() throws Exception {
        // A plain activity's setup alone, with no call into DataUsage, must bring the no-data
        // alert, so UIApplication's hooks both put accepted credentials over those from
        // startStandIn and start a check.
        assertTrue(RuntimeEnvironment.getApplication() instanceof UIApplication);
        Robolectric.buildActivity(Activity.class).setup();
        assertEquals(NO_DATA, alertMessage());
    }

    @Test
    @Config(application = Application.class)
    public void appsOwnActivityChecksByHandWhenNoOtherActivityPausedSince() throws Exception {
        // With the paused name still "null" from startStandIn, the single-argument check goes
        // ahead.
        Activity activity = setUpActivity();
        DataUsage.checkOnResumeCheckDataUsage(activity);
        assertEquals(NO_DATA, alertMessage());

        // Once another activity is recorded as paused, neither form sends a request: the count
        // stays at the first check's 1.
        DataUsage.setActivityNameForOnPauseOnDestroyed("OtherActivity");
        DataUsage.checkOnResumeCheckDataUsage(activity, activity.getLocalClassName());
        DataUsage.checkOnResumeCheckDataUsage(activity);
        settle();
        assertEquals(1, requests());

        // Recording this activity itself as paused lets a check under its own local class name go
        // ahead, the second request.
        DataUsage.setActivityNameForOnPauseOnDestroyed(activity);
        DataUsage.checkOnResumeCheckDataUsage(activity, activity.getLocalClassName());
        assertTrue(await(() -> requests() == 2));
    }

    @Test
    public void okOpensTheTopUpPageInAWebDialogAndCancelOnlyCloses() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        alertMessage();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The top-up dialog is read from DataUsage's private static field dialog; create() builds
        // its views without showing it, so the tree can be searched.
        Field field = DataUsage.class.getDeclaredField("dialog");
        field.setAccessible(true);
        Dialog web = (Dialog) field.get(null);
        web.create();
        // android.R.id.custom holds an AlertDialog's view given with setView; in that sheet the
        // second child is the WebView, and the first holds at index 0 the view that closes the
        // dialog.
        ViewGroup sheet = (ViewGroup) ((ViewGroup) web.findViewById(android.R.id.custom)).getChildAt(0);
        WebView page = (WebView) sheet.getChildAt(1);
        ShadowWebView shadow = shadowOf(page);
        assertEquals(API.server + "/topup?msisdn=0812345678", shadow.getLastLoadedUrl());
        assertFalse(web.isShowing());
        // Robolectric 4.18.1's performSuccessfulPageLoadClientCallbacks() only affects later loads.
        shadow.getWebViewClient().onPageFinished(page, shadow.getLastLoadedUrl());
        // The dialog shows only once the page has finished loading.
        assertTrue(web.isShowing());
        // Links in the page are taken over and loaded in the same WebView.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(page, API.server + "/topup/done"));
        assertEquals(API.server + "/topup/done", shadow.getLastLoadedUrl());
        ((ViewGroup) sheet.getChildAt(0)).getChildAt(0).performClick();
        assertFalse(web.isShowing());

        DataUsage.checkOnResumeCheckDataUsage(activity);
        // The web dialog is an AlertDialog too, so the latest alert stays the web dialog until the
        // new check's reply shows a fresh one.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != web);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(alert.isShowing());
        // Cancel only closes the alert: the field still holds the earlier web dialog, so no new
        // one was built.
        assertSame(web, field.get(null));
        // Once the activity is finishing, a page that finishes loading no longer shows the dialog.
        activity.finish();
        shadow.getWebViewClient().onPageFinished(page, API.server + "/topup/done");
        assertFalse(web.isShowing());
    }

    @Test
    @Config(application = Application.class)
    public void dataUsageHandedToAQueryChainsItsCallbacksByName() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DataUsage usage = new DataUsage(activity, activity.getString(R.string.app_id), activity.getString(R.string.app_secret));
        // AQuery calls the named public method on the handler by reflection with the URL, the JSON
        // reply and an AjaxStatus; the alert shows that the callback went on to a usage request
        // with the constructor's credentials, since those from startStandIn would be refused.
        new AQuery(activity).ajax(API.getApiMsisdn(), JSONObject.class, usage, "getMSISDNCallback");
        assertEquals(NO_DATA, alertMessage());
    }

    @Test
    public void debugViewsShowTheCountAndEveryReplyNewestFirstUntilCleared() throws Exception {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        Activity activity = controller.get();
        TextView count = new TextView(activity);
        TextView json = new TextView(activity);
        Button clear = new Button(activity);
        DataUsage.showDataFromTextView(count, json, clear);
        controller.start().resume();
        assertTrue(await(() -> json.getText().toString().contains("\"N\"")));
        config.setProperty("data.66812345678", "500");
        // Pausing and resuming the same activity runs a second check, which now finds 500 MB and
        // gets Y.
        controller.pause().resume();
        assertTrue(await(() -> json.getText().toString().contains("\"Y\"")));

        String log = json.getText().toString();
        assertEquals("1", count.getText().toString());
        // The newer Y reply stands before the N reply, so entries are added at the top.
        assertTrue(log.indexOf("\"Y\"") < log.indexOf("\"N\""));
        // Each logged reply starts with a timestamp line followed by "API : ", so pieces minus one
        // counts entries: two checks, each with an MSISDN and a usage reply, make 4.
        assertEquals(4, log.split("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d \n(API : )").length - 1);
        clear.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", json.getText().toString());
    }

    @Test
    @Config(application = Application.class)
    public void countToastShowsOnlyUntilTheUsageReplyCame() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DataUsage usage = new DataUsage(activity, activity.getString(R.string.app_id), activity.getString(R.string.app_secret));
        DataUsage.checkOnResumeCheckDataUsage(activity);
        // Called while the check's reply is still out, ToastData shows the count.
        usage.ToastData();
        assertEquals("Count : 1", ShadowToast.getTextOfLatestToast());
        alertMessage();
        // After the usage reply came, ToastData shows nothing, so the toast count stays at one.
        usage.ToastData();
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    @Config(application = TrueApplication.class)
    public void trueApplicationChecksWhenItsAppCallsIt() throws Exception {
        TrueApplication app = (TrueApplication) RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The test calls TrueApplication's lifecycle methods itself, in the system's order of
        // started then resumed, and that alone brings the alert.
        app.onActivityStarted(activity);
        app.onActivityResumed(activity);
        assertEquals(NO_DATA, alertMessage());
    }

    @Test
    @Config(application = Application.class)
    public void noRequestWhenInactiveOfflineOrOnWifi() throws Exception {
        Activity activity = setUpActivity();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric's default active network is a connected mobile one, kept here to restore it
        // at the end.
        NetworkInfo mobile = connectivity.getActiveNetworkInfo();
        // The same file and key that Preferences.isActive reads; commit writes at once, so the
        // next check sees the flag.
        activity.getSharedPreferences("DataUsage", Context.MODE_PRIVATE).edit().putBoolean("active", false).commit();
        DataUsage.checkOnResumeCheckDataUsage(activity);
        activity.getSharedPreferences("DataUsage", Context.MODE_PRIVATE).edit().putBoolean("active", true).commit();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        DataUsage.checkOnResumeCheckDataUsage(activity);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        DataUsage.checkOnResumeCheckDataUsage(activity);
        settle();
        assertEquals(0, requests());

        shadowOf(connectivity).setActiveNetworkInfo(mobile);
        DataUsage.checkOnResumeCheckDataUsage(activity);
        assertEquals(NO_DATA, alertMessage());
    }

    @Test
    @Config(application = Application.class)
    public void repliesThatEndTheCheckWithoutAnAlert() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DataUsage.SetupDataUsage(activity, activity.getString(R.string.app_id), "wrong-secret");
        DataUsage.checkOnResumeCheckDataUsage(activity);
        assertTrue(await(() -> asked.contains("app.alrovio-demo")));
        // An MSISDN reply with a code other than 200 stops the check before any usage request: the
        // app key stays read only once.
        new DataUsage(activity, activity.getString(R.string.app_id), activity.getString(R.string.app_secret))
                .getMSISDNCallback("", new JSONObject("{\"code\":500,\"msisdn\":\"66812345678\",\"timestamp\":\"1\"}"), null);
        settle();
        assertEquals(1, Collections.frequency(asked, "app.alrovio-demo"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        config.setProperty("data.66812345678", "500");
        DataUsage.SetupDataUsage(activity, activity.getString(R.string.app_id), activity.getString(R.string.app_secret));
        DataUsage.checkOnResumeCheckDataUsage(activity);
        assertTrue(await(() -> asked.contains("data.66812345678")));
        settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A lowercase n with an empty redirect_url still brings the alert, with the reply's own
        // message, from an instance without credentials.
        new DataUsage(activity, "", "").getUsageDataCallback("", new JSONObject(
                "{\"response\":{\"status\":200,\"data\":{\"have_data\":\"n\",\"message\":\"none left\",\"redirect_url\":\"\"}}}"), null);
        assertEquals("none left", alertMessage());
    }

    @Test
    @Config(application = Application.class)
    public void usageRequestAsksForThaiUnderAThaiLocale() throws Exception {
        Locale locale = Locale.getDefault();
        try {
            // The usage request's lang follows the default locale, which is JVM-wide, so the
            // finally restores it for other tests.
            Locale.setDefault(new Locale("th", "TH"));
            Activity activity = setUpActivity();
            DataUsage.checkOnResumeCheckDataUsage(activity);
            assertTrue(alertMessage().startsWith("แพ็กเกจอินเทอร์เน็ต"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void replyArrivingAfterItsActivityFinishedShowsNoAlert() throws Exception {
        // Finishing right after setup leaves the check running; its usage reply still arrives,
        // read as the data key, but shows no alert.
        Robolectric.buildActivity(Activity.class).setup().get().finish();
        assertTrue(await(() -> asked.contains("data.66812345678")));
        settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void goingOnToANewActivityRunsNoCheckComingBackToTheLastPausedDoes() throws Exception {
        ActivityController<Activity> a = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(await(() -> requests() == 1));
        a.pause().resume();
        assertTrue(await(() -> requests() == 2));
        a.pause();
        // A new activity of another class is not the one recorded as paused, so its setup sends no
        // request.
        Robolectric.buildActivity(ListActivity.class).setup();
        settle();
        assertEquals(2, requests());
    }
}
