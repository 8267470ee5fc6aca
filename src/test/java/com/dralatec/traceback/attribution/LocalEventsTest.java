/*
 * Tests LocalEventManager registration against the BroadcastRegistry singleton: registering stores
 * the event's receiver with a filter for its action, and unregistering that receiver or all of
 * them removes it. dispatchIntent returns false when no receiver takes the intent or when a
 * settings reply has disabled the SDK.
 */
package com.dralatec.traceback.attribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.TestSdk;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The local event bus as far as it runs: BroadcastRegistry reads a hidden log tag for each
 * receiver it matches, so delivery to a matched receiver is not asserted.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalEventsTest {

    private TracebackManager manager;
    private BroadcastRegistry registry;
    private final LocalEvent event = new LocalEvent() {
        @Override
        public void onEvent(JSONObject data, Object... params) {
        }
    };

    @Before
    public void startSdk() {
        manager = TestSdk.start();
        registry = BroadcastRegistry.getInstance(manager.getContext());
    }

    @Test
    public void registeredEventIsKeptUntilUnregistered() {
        LocalEventManager.register("test_action", event);
        // The receiver's first filter carries the registered action as its first action.
        assertEquals("test_action", registry.receiverFilters.get(event.getBroadcastReceiver()).get(0).getAction(0));
        assertFalse("no receiver for another action", registry.dispatchIntent(new Intent("other_action")));

        registry.unregisterReceiver(event.getBroadcastReceiver());
        assertFalse(registry.receiverFilters.containsKey(event.getBroadcastReceiver()));
        // Once its receiver is gone, the action it listened for reaches nobody.
        assertFalse(registry.dispatchIntent(new Intent("test_action")));

        LocalEventManager.register("test_action", event);
        registry.unregisterAll();
        assertTrue(registry.receiverFilters.isEmpty());
        assertFalse(registry.dispatchIntent(new Intent("test_action")));
    }

    @Test
    public void disabledSdkDispatchesNothing() throws Exception {
        LocalEventManager.register("test_action", event);
        // A settings reply with enabled false disables the SDK; dispatch then returns false even
        // though a receiver for the action is still registered.
        manager.onSuccess(new JSONObject("{\"enabled\": false}"));
        assertTrue(manager.isDisabled());
        assertFalse(registry.dispatchIntent(new Intent("test_action")));
    }
}
