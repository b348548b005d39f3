/*
 * Reads and writes the library's settings in the private SharedPreferences file "DataUsage", which
 * tests also edit directly under the same file name and keys.
 */
package com.alrovio.mobile.android.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The library's stored settings and debug log.
 */
public class Preferences {

    private final SharedPreferences prefs;

    public Preferences(Context context) {
        prefs = context.getSharedPreferences("DataUsage", Context.MODE_PRIVATE);
    }

    /** Whether checks run; true until turned off. */
    public boolean isActive() {
        return prefs.getBoolean("active", true);
    }

    public int getCount() {
        return prefs.getInt("count", 0);
    }

    /** The kept debug log, "" when none. */
    public String getString() {
        return prefs.getString("json", "");
    }

    public void setString(String value) {
        // apply() writes to disk in the background but updates the in-memory value at once, so a
        // following getString already sees it.
        prefs.edit().putString("json", value).apply();
    }
}
