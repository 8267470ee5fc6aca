/*
 * Answers whether a network is connected and, on each broadcast received, checks that again and
 * posts EVENT_NETWORK_CONNECTED to the local bus while connected.
 */
package com.dralatec.traceback.attribution;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;

import org.json.JSONObject;

/**
 * Receives connectivity changes and posts EVENT_NETWORK_CONNECTED when the network is back.
 */
public final class NetworkReceiver extends BroadcastReceiver {

    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) TracebackManager.getInstance().getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null with no active network, which counts as disconnected.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent is not read; each broadcast that arrives while connected posts again, repeats
        // included.
        if (isConnected()) {
            LocalEventManager.post(LocalEventConsts.EVENT_NETWORK_CONNECTED, new JSONObject());
        }
    }
}
