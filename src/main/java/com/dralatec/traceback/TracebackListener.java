package com.dralatec.traceback;

import android.content.Context;

/**
 * What an integration implements; the SDK loads it and calls initialize.
 */
public interface TracebackListener {

    void initialize(Context context);

    String getListenerName();

    String getListenerVersion();

    String getSdkVersion();

    String getMinSdkVersion();

    String getMaxSdkVersion();

    void shutdown();
}
