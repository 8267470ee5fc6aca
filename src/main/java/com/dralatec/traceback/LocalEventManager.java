package com.dralatec.traceback;

import android.content.Intent;

import com.dralatec.traceback.attribution.BroadcastRegistry;
import com.dralatec.traceback.attribution.DeviceUtils;
import com.dralatec.traceback.attribution.TracebackManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's local event bus over {@link BroadcastRegistry}.
 */
public final class LocalEventManager {

    /**
     * An intent that carries the event's JSON and params in-process, as they were posted.
     */
    public static final class EventIntent extends Intent {
        private final JSONObject data;
        private final Object[] params;

        /**
         * Holds the JSON and params by reference, so handlers see the poster's own objects,
         * including later changes.
         */
        EventIntent(String event, JSONObject data, Object[] params) {
            super(event);
            this.data = data;
            this.params = params;
        }

        public JSONObject getEventData() {
            return data;
        }

        public Object[] getParams() {
            return params;
        }
    }

    /**
     * Stamps the event's time when it has none and dispatches it; the dispatch runs as a
     * {@link SafeRunnable}, so a failure in it is logged and never reaches the poster.
     */
    public static void post(final String event, final JSONObject data, final Object... params) {
        // Runs at once on the caller's thread; SafeRunnable only adds the catch.
        new SafeRunnable() {
            @Override
            public void safeRun() {
                try {
                    // The poster's JSON gains the timestamp in place. A null data throws here and
                    // is only logged.
                    if (!data.has(LocalEventConsts.EVENT_KEY_TIMESTAMP)) {
                        data.put(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis());
                    }
                } catch (JSONException e) {
                    // A failed stamp is logged and the event is still dispatched.
                    LogUtils.LogError("LocalEventManager", "Cannot stamp event " + event, e);
                }
                // Delivered in-process only; receivers cast the intent back to EventIntent.
                BroadcastRegistry.getInstance(TracebackManager.getInstance().getContext())
                        .dispatchIntent(new EventIntent(event, data, params));
            }
        }.run();
    }

    public static void register(String event, LocalEvent localEvent) {
        // Needs start to have run, since it uses the manager's context.
        DeviceUtils.registerEventReceiver(TracebackManager.getInstance().getContext(), event, localEvent);
    }
}
