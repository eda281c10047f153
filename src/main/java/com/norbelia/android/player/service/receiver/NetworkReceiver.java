/*
 * Keeps the shared ApiUrls.networkAvailable flag in step with the platform's connectivity
 * broadcasts, so other code can read it. createIntentFilter builds the filter to register this
 * receiver with. onReceive ignores every broadcast until App.instance is set.
 */
package com.norbelia.android.player.service.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.norbelia.android.player.app.App;
import com.norbelia.android.player.common.ApiUrls;
import com.norbelia.android.player.device.Logger;

public class NetworkReceiver extends BroadcastReceiver {

    public NetworkReceiver() {
    }

    /**
     * Only the connectivity action is added, so every broadcast delivered through this filter
     * passes the action check in onReceive.
     */
    public static IntentFilter createIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.info("<NetworkReceiver>", "receive system broadcast----");
        // A broadcast that arrives before App.instance is set is dropped, and networkAvailable
        // keeps its previous value.
        if(App.instance == null)
             return;
        String action = intent.getAction();
        if(ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            // The info is about the network that changed; whether any connection is left, even
            // when the broadcast carries no info, is its own flag.
            ApiUrls.networkAvailable = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            // networkInfo is only logged and does not affect the flag.
            Logger.info("<NetworkReceiver>", "SystemReceiver--------------" + networkInfo + ": " + ApiUrls.networkAvailable);
        }

    }

}
