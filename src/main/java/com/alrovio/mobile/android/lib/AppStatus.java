/*
 * Wraps the system ConnectivityManager to answer two questions about the active network: whether
 * it is connected, and whether it is a mobile-data network.
 */
package com.alrovio.mobile.android.lib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network state.
 */
public class AppStatus {

    private final ConnectivityManager connectivity;

    public AppStatus(Context context) {
        connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public boolean isOnline() {
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean IsConnectMobileData() {
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        // Only the network type is checked, so a mobile network that is not yet connected also
        // gives true.
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }
}
