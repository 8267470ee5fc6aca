package com.dralatec.traceback.attribution;

import android.content.BroadcastReceiver;
import android.content.Context;

import com.dralatec.traceback.LocalEvent;

import org.json.JSONObject;

final class NetworkConnectedEvent extends LocalEvent {

    private FetchTask owner;
    private String endpoint;
    private ResultListener callback;

    NetworkConnectedEvent (FetchTask owner, String endpoint, ResultListener callback) {
        this.owner = owner;
        this.endpoint = endpoint;
        this.callback = callback;
    }

    @Override
    public final void onEvent (JSONObject json, Object... args) {
        BroadcastReceiver br = this.getBroadcastReceiver();
        TracebackManager mm = TracebackManager.getInstance();
        Context cc = mm.getContext();
        BroadcastRegistry.getInstance(cc).unregisterReceiver(br);
        DeviceUtils.fetch(this.endpoint, this.callback,
                this.owner.forceRefresh);
    }
}
