/*
 * Builds the operator API's URLs from the mutable static server root, which is read on every call,
 * so pointing server elsewhere redirects all later requests, as the tests do with their own port.
 */
package com.alrovio.mobile.android.util;

/**
 * The operator's data-usage API.
 */
public class API {

    /** The API's root; stubs/UsageApiServer listens here by default. */
    public static String server = "http://localhost:8080";

    /** Answers the calling phone's msisdn and a timestamp. */
    public static String getApiMsisdn() {
        return server + "/msisdn";
    }

    /** Pattern for String.format with timestamp, msisdn, app_id, app_secret and lang. */
    public static String getApiUsagedata() {
        return server + "/usage?timestamp=%s&msisdn=%s&app_id=%s&app_secret=%s&lang=%s";
    }
}
