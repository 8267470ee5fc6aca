package com.dralatec.traceback;

import android.content.BroadcastReceiver;

import com.dralatec.traceback.attribution.ActionReceiver;

import org.json.JSONObject;

/**
 * A handler of local events: registered for an action, it gets the posted JSON and params.
 */
public abstract class LocalEvent {

    /**
     * One receiver per handler; getBroadcastReceiver returns this same one each time.
     */
    private final ActionReceiver receiver = new ActionReceiver(this);

    public abstract void onEvent(JSONObject data, Object... params);

    public BroadcastReceiver getBroadcastReceiver() {
        return receiver;
    }

    protected Object getParam(int index, Object[] params) {
        // A null array or an index past the end gives null; a negative index still throws.
        return params != null && index < params.length ? params[index] : null;
    }
}
