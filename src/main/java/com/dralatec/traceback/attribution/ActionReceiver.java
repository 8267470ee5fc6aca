package com.dralatec.traceback.attribution;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.LogUtils;

/**
 * The receiver that {@link BroadcastRegistry} delivers a local event to; it hands the event's JSON
 * and params to its {@link LocalEvent}, and logs whatever the handler throws.
 */
public final class ActionReceiver extends BroadcastReceiver {

    private final LocalEvent event;

    public ActionReceiver(LocalEvent event) {
        this.event = event;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Only intents posted through LocalEventManager can be handled; any other intent fails
            // this cast and is logged.
            LocalEventManager.EventIntent eventIntent = (LocalEventManager.EventIntent) intent;
            event.onEvent(eventIntent.getEventData(), eventIntent.getParams());
        } catch (Throwable throwable) {
            LogUtils.LogError("ActionReceiver", "Handler of " + intent.getAction() + " failed: " + throwable, throwable);
        }
    }
}
