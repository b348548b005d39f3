/*
 * Runs a two-request check when a matching activity resumes. If the reply's have_data is "N", it
 * shows an alert whose OK button opens a WebView dialog at the reply's redirect_url.
 * SetupDataUsage or the constructor must run first, because they fill the static preferences,
 * appStatus and aq that each check uses. A check only goes out when preferences.isActive(),
 * appStatus.isOnline() and appStatus.IsConnectMobileData() all return true. The first reply's
 * msisdn and timestamp, with app_id, app_secret and lang, build the second request. All state is
 * static and shared, and views bound through showDataFromTextView show a log of replies kept in
 * Preferences.
 */
package com.alrovio.mobile.android.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.alrovio.mobile.android.util.API;
import com.alrovio.mobile.android.util.Preferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DataUsage {

    /**
     * Replaced by each setup call and by every check that passes its resume test, so alerts and
     * the web sheet are built on the most recently resumed activity.
     */
    private static Context context;
    private static Preferences preferences;
    private static AppStatus appStatus;
    static AQuery aq;
    private static Dialog dialog;
    /**
     * Handler() with no arguments binds to the looper of the thread that first loads this class;
     * updateText posts its view changes through it.
     */
    static Handler handler = new Handler();

    static String lang;
    static String app_id;
    static String app_secret;
    static String msisdn;
    static String timestamp;
    static String message;
    static String redirect_url;
    /**
     * Reset to "" when a check starts and set from the usage reply, so "" means no usage reply has
     * been parsed since the last check began; ToastData shows only in that case.
     */
    static String havedata = "";
    private static TextView countView = null;
    private static TextView jsonView = null;
    private static Button clear = null;
    /**
     * Labelled text of the latest JSON reply; updateText adds it as a log entry only when it is
     * not "".
     */
    static String jsontemp;
    private static String counttemp;

    /**
     * The literal string "null" means no activity has been recorded yet; otherwise this holds the
     * name of the last paused or destroyed activity.
     */
    static String pauseOrDestroyActivity = "null";

    /**
     * Refer {@link #SetupDataUsage} - Recommend using {@link #SetupDataUsage}
     * instead
     *
     * @param context app context (Activity context)
     * @param appid   appid from config file
     * @param appsecret appsecret from config file
     */
    public DataUsage(Context context, String appid, String appsecret) {

        // Sets the same static fields as SetupDataUsage, so making an instance also reconfigures
        // every static call.
        DataUsage.context = context;
        app_id = appid;
        app_secret = appsecret;
        preferences = new Preferences(DataUsage.context);
        appStatus = new AppStatus(DataUsage.context);
        aq = new AQuery(DataUsage.context);
        lang = Locale.getDefault().getLanguage();
        // Any default language code whose lower case contains "th" maps to "th", every other one
        // to "en"; for example "fr" gives "en".
        if (lang.toLowerCase().contains("th")) {
            lang = "th";
        } else {
            lang = "en";
        }

    }

    /**
     * Make sure call this function in your first activity when app initial
     * or
     * this function should be called in your Application to check data usage all activity
     *
     * @param context app context (Activity context)
     * @param appid   appid from config file
     * @param appsecret appsecret from config file
     */
    public static void SetupDataUsage(Context context, String appid, String appsecret) {

        // Each call makes new Preferences, AppStatus and AQuery objects on the given context,
        // replacing those from any earlier call.
        DataUsage.context = context;
        app_id = appid;
        app_secret = appsecret;
        preferences = new Preferences(DataUsage.context);
        appStatus = new AppStatus(DataUsage.context);
        aq = new AQuery(DataUsage.context);
        lang = Locale.getDefault().getLanguage();
        if (lang.toLowerCase().contains("th")) {
            lang = "th";
        } else {
            lang = "en";
        }

    }

    public static void setActivityNameForOnPauseOnDestroyed(Activity activity) {
        pauseOrDestroyActivity = activity.getLocalClassName();
    }

    public static void setActivityNameForOnPauseOnDestroyed(String activityName) {
        pauseOrDestroyActivity = activityName;
    }

    public static void checkOnResumeCheckDataUsage(Activity activity, String activityName) {
        // Example: activity "A" pauses, so the field holds "A"; "B" then resumes and no check
        // runs, but when "A" resumes again the names match and it does.
        if (pauseOrDestroyActivity.equals("null") || pauseOrDestroyActivity.equals(activityName)) {
            context = activity;
            CheckDataUsage();
        }
    }

    public static void checkOnResumeCheckDataUsage(Activity activity) {
        if (pauseOrDestroyActivity.equals("null") || pauseOrDestroyActivity.equals(activity.getLocalClassName())) {
            context = activity;
            CheckDataUsage();
        }
    }

    private static void CheckDataUsage() {
        try {
            // Cleared first so the updateText calls below don't log the previous reply again and
            // havedata doesn't keep the previous result.
            havedata = "";
            jsontemp = "";

            if (preferences.isActive()) {
                if (appStatus.isOnline()) {

                    if (appStatus.IsConnectMobileData()) {
                        // With jsontemp empty this only refreshes the count and redisplays the
                        // stored log; the three else branches below do the same.
                        updateText();

                        // The request is asynchronous, so CheckDataUsage returns before any reply;
                        // the nested callback sends the second request only after this one
                        // answers.
                        aq.ajax(API.getApiMsisdn(), JSONObject.class, new AjaxCallback<JSONObject>() {
                            public void callback(String url, JSONObject json, AjaxStatus status) {
                                super.callback(url, json, status);
                                if (json != null) {
                                    try {

                                        jsontemp = "API : getMSISDN \n" + json.toString();
                                        updateText();

                                        // Comparing String.valueOf keeps a numeric 200 and a
                                        // string "200" equal; a missing key makes get throw
                                        // JSONException, which is printed below.
                                        if (String.valueOf(json.get("code")).equals("200")) {
                                            msisdn = String.valueOf(json.get("msisdn"));
                                            timestamp = String.valueOf(json.get("timestamp"));

                                            // replaceFirst swaps the first "66" found for "0", so
                                            // "66812345678" becomes "0812345678".
                                            msisdn = msisdn.replaceFirst("66", "0");
                                            // The template from API.getApiUsagedata() must take
                                            // its format arguments in this order: timestamp,
                                            // msisdn, app_id, app_secret, lang.
                                            String api = String.format(API.getApiUsagedata(), timestamp, msisdn, app_id, app_secret, lang);

                                            aq.ajax(api, JSONObject.class, new AjaxCallback<JSONObject>() {
                                                public void callback(String url, JSONObject json, AjaxStatus status) {
                                                    if (json != null) {
                                                        try {

                                                            jsontemp = "API : CheckDataUsage \n" + json.toString();
                                                            updateText();

                                                            JSONObject response = json.getJSONObject("response");
                                                            if (String.valueOf(response.get("status")).equals("200")) {
                                                                JSONObject data = response.getJSONObject("data");
                                                                havedata = String.valueOf(data.get("have_data"));
                                                                // Only "N", in any case, opens the alert; any other
                                                                // value, including a JSON null read as the text
                                                                // "null", is just stored.
                                                                if (havedata.equalsIgnoreCase("N")) {
                                                                    message = String.valueOf(data.get("message"));
                                                                    redirect_url = String.valueOf(data.get("redirect_url"));
                                                                    showAlertDialog();
                                                                }

                                                            }
                                                        } catch (JSONException e) {
                                                            // A malformed usage reply is printed and the check
                                                            // ends with no dialog.
                                                            e.printStackTrace();
                                                        }
                                                    }

                                                }
                                            });

                                        }
                                    } catch (JSONException e) {

                                        e.printStackTrace();
                                    }

                                }
                            }
                        });
                    } else {
                        updateText();
                    }

                } else {
                    updateText();
                }
            } else {
                updateText();
            }

        } catch (Exception e) {
            // Also catches the NullPointerException thrown when no setup call has run yet and
            // preferences is still null.
            e.printStackTrace();
        }

    }

    /**
     * Does the same as the first inline callback in CheckDataUsage, but as an instance method
     * AQuery calls on this object; the next step is named by string, so renaming
     * getUsageDataCallback breaks it.
     */
    public void getMSISDNCallback(String url, JSONObject json, AjaxStatus status) {
        if (json != null) {
            try {

                jsontemp = "API : getMSISDN \n" + json.toString();
                updateText();

                if (String.valueOf(json.get("code")).equals("200")) {
                    msisdn = String.valueOf(json.get("msisdn"));
                    timestamp = String.valueOf(json.get("timestamp"));
                    msisdn = msisdn.replaceFirst("66", "0");
                    String api = String.format(API.getApiUsagedata(), timestamp, msisdn, app_id, app_secret, lang);
                    aq.ajax(api, JSONObject.class, this, "getUsageDataCallback");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Mirrors the nested usage callback in CheckDataUsage: logs the reply, then opens the alert
     * when status is 200 and have_data is "N".
     */
    public void getUsageDataCallback(String url, JSONObject json, AjaxStatus status) {
        if (json != null) {
            try {
                jsontemp = "API : CheckDataUsage \n" + json.toString();
                updateText();

                JSONObject response = json.getJSONObject("response");
                if (String.valueOf(response.get("status")).equals("200")) {
                    JSONObject data = response.getJSONObject("data");
                    havedata = String.valueOf(data.get("have_data"));
                    if (havedata.equalsIgnoreCase("N")) {
                        message = String.valueOf(data.get("message"));
                        redirect_url = String.valueOf(data.get("redirect_url"));
                        showAlertDialog();
                    }

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Needs an Activity context; checkOnResumeCheckDataUsage sets one before any check runs. A reply
     * that arrives after that activity has finished shows nothing, as its window is gone.
     */
    static void showAlertDialog() {
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);

        // OK opens the web sheet on redirect_url; Cancel has no listener, so it only closes the
        // alert.
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        PopUpWebSheet();
                    }
                });

        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    /**
     * Computes the same wrapped count as updateText without saving it; a stored 5 shows "Count :
     * 0", a stored 2 shows "Count : 3".
     */
    public void ToastData() {
        if (havedata.equals("")) {
            int t = preferences.getCount();
            t++;
            if (t > 5)
                t = 0;
            Toast.makeText(context, "Count : " + t, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a white vertical layout with a black bar holding a close icon at the right, above a
     * WebView. The dialog is created but not shown here; onPageFinished shows it, so the sheet
     * appears only once the first page loads.
     */
    private static void PopUpWebSheet() {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("");

        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setMinimumHeight(200);
        layout.setBackgroundColor(Color.WHITE);

        RelativeLayout closeBar = new RelativeLayout(context);
        closeBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        closeBar.setBackgroundColor(Color.BLACK);

        ImageView closebutton = new ImageView(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closebutton.setLayoutParams(params);
        closebutton.setBackgroundResource(android.R.drawable.ic_delete);
        closeBar.addView(closebutton);

        layout.addView(closeBar);

        final WebView web = new WebView(context);
        layout.addView(web);

        closebutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        builder.setView(layout);

        dialog = builder.create();

        web.getSettings().setLoadWithOverviewMode(true);
        web.setInitialScale(100);
        web.setBackgroundColor(Color.BLACK);//Set WebView background color
        web.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        web.getSettings().setJavaScriptEnabled(true);
        web.setHorizontalScrollBarEnabled(false);
        web.loadUrl(redirect_url);
        web.setWebViewClient(new WebViewClient() {
            // Loads every link inside this WebView and returns true, so the navigation stays in
            // the sheet.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            public void onPageFinished(WebView view, String url) {
                // Called after each page finishes; show() on a dialog that is already visible has
                // no further effect, and none shows once the activity has finished.
                if (!(view.getContext() instanceof Activity && ((Activity) view.getContext()).isFinishing())) {
                    dialog.show();
                }
            }
        });
    }

    private View.OnClickListener close_listener = new View.OnClickListener() {
        public void onClick(View v) {
            dialog.dismiss();
        }
    };

    /*
     * for show status data usage in textView for testing
     * @param textViewCount : pass textView for binding to show count
	 * @param textViewJson : pass textView for binding to show json string
	 */
    public static void showDataFromTextView(TextView textViewCount, TextView textViewJson, Button buttonClear) {
        // Binds views in static fields; updateText writes only when both TextViews are non-null,
        // and buttonClear must be non-null because its listener is set at once.
        countView = textViewCount;
        jsonView = textViewJson;
        clear = buttonClear;
        clear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clearTextResponse();
            }
        });
    }

    private static void clearTextResponse() {
        // Empties the stored log first, so the redraw shows only the count.
        preferences.setString("");
        jsontemp = "";
        updateText();
    }

    /**
     * Each call with a non-empty jsontemp prepends a timestamped entry, the reply and a dashed
     * separator to the log in Preferences and saves it back, so the log grows and reads newest
     * first.
     */
    static void updateText() {
        if (countView != null && jsonView != null) {
            int t = preferences.getCount();
            t++;
            // Stored 4 shows 5, stored 5 gives 6 and shows 0, so for any stored count of 0 or more
            // the shown value stays within 0 to 5.
            if (t > 5)
                t = 0;
            counttemp = String.valueOf(t);
            String textresponse = "";

            if (!jsontemp.equals("")) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                String sTime = sdf.format(new Date());

                textresponse = textresponse + sTime + " \n";
                textresponse = textresponse + jsontemp;
                textresponse = textresponse + "\n-----------------\n";
            }

            textresponse = textresponse + preferences.getString();

            final String textToShow = textresponse;

            // Saved before the post, so a following call prepends to this text even if the views
            // have not updated yet.
            preferences.setString(textToShow);

            // Posted through handler because callers include network callbacks; textToShow is
            // captured now, but counttemp is read when the runnable runs, so two quick calls both
            // show the later count.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // Set the text in TextView
                    countView.setText(counttemp);
                    jsonView.setText(textToShow);
                }
            });
        }
    }
}
