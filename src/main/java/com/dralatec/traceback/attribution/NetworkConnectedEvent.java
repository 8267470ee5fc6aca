/*
 * Retries, just once, a fetch that was started while offline. On the connected event it first
 * unregisters its own receiver, so later connectivity changes do not fetch again. It then calls
 * DeviceUtils.fetch with the stored endpoint and callback and the owning task's forceRefresh. The
 * event's json and args are ignored.
 */
package com.dralatec.traceback.attribution;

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
        BroadcastRegistry.getInstance(TracebackManager.getInstance().getContext())
                .unregisterReceiver(this.getBroadcastReceiver());
        DeviceUtils.fetch(this.endpoint, this.callback,
                this.owner.forceRefresh);
    }
}
