package com.dralatec.traceback;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import com.dralatec.traceback.attribution.BroadcastRegistry;
import com.dralatec.traceback.attribution.DeviceUtils;
import com.dralatec.traceback.attribution.NetworkReceiver;
import com.dralatec.traceback.attribution.TracebackManager;
import com.dralatec.traceback.attribution.TrackerIntegration;

/**
 * The SDK's start: an app calls {@link #start} once, from its Application.
 */
public final class DralatecTraceback {

    /**
     * Starts the SDK.
     *
     * @param context   the app's context
     * @param appKey    the app's key on the server; requests are signed with it
     * @param serverUrl the server's URL: settings are fetched from it and events reported to it
     */
    public static void start(Context context, String appKey, String serverUrl) {
        // Must run first: every later step reaches the SDK through this manager or its context.
        final TracebackManager manager = TracebackManager.init(context, appKey, serverUrl);
        final Context appContext = manager.getContext();
        // Creates the shared event registry before the manager starts.
        BroadcastRegistry.getInstance(appContext);
        manager.start();
        // Connectivity changes go to NetworkReceiver; start never unregisters it.
        appContext.registerReceiver(new NetworkReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        DeviceUtils.fetch(serverUrl, manager, false);
        // Tracker setup is deferred to the main looper, and SafeRunnable logs a failure instead of
        // throwing it there.
        new Handler(Looper.getMainLooper()).post(new SafeRunnable() {
            @Override
            public void safeRun() {
                ((TrackerIntegration) TrackerIntegration.getInstance()).initTrackers(appContext);
            }
        });
    }

    /** Hands the app's listener the ads the SDK sees displayed and closed. */
    public static void setAdListener(AdListener listener) {
        // Needs start to have run, since the tracker comes from the manager instance.
        TracebackManager.getInstance().getAdEventTracker().setAdListener(listener);
    }
}
