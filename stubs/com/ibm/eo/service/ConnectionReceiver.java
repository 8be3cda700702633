// Stand-in for the core library's connection receiver: reads the active network when asked.
package com.ibm.eo.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionReceiver {
    private final Context context;

    public ConnectionReceiver(Context context) {
        this.context = context;
    }

    private NetworkInfo getActiveNetwork() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /**
     * The active network's type name, such as WIFI or MOBILE, or NONE.
     */
    public String getConnectionType() {
        NetworkInfo info = getActiveNetwork();
        return info == null ? "NONE" : info.getTypeName();
    }

    public String getNetworkReachability() {
        NetworkInfo info = getActiveNetwork();
        if (info == null || !info.isConnected()) {
            return "NotReachable";
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "ReachableViaWIFI" : "ReachableViaWWAN";
    }
}
