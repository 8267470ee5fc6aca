/*
 * Robolectric tests of the attribution plumbing: wildcard queries over KeevaStorage and the
 * EventQueue built on it, a settings fetch that defers itself while offline, install lookups,
 * store-link parsing and request signing. Each test starts the SDK through TestSdk, and AsyncTask
 * work is collected in fetches so that a test runs a fetch exactly when it chooses.
 */
package com.dralatec.traceback.attribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.TestSdk;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Storage, the settings fetch and install records, up to the points where the delivery chain
 * reads hidden strings.
 */
@RunWith(RobolectricTestRunner.class)
public class DeliveryTest {

    private TracebackManager manager;
    private final List<Runnable> fetches = new ArrayList<Runnable>();

    @Before
    public void startSdk() {
        // Queued AsyncTasks are appended to fetches instead of being run; this is set before the
        // SDK starts so that tasks queued during startup are captured too.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        manager = TestSdk.start();
    }

    @Test
    public void storageCountsListsAndRemovesByPattern() {
        KeevaStorage storage = new KeevaStorage(manager.getContext(), "test_store");
        storage.putValue("event_1", "a");
        storage.put("event_2", "b");
        storage.put("event_3", "c");
        storage.put("other_1", "d");
        // Writing event_1 again replaces its value, so the event_ keys still number three and
        // getMap sees a2.
        storage.put("event_1", "a2");

        assertEquals(3, storage.count("event_*"));
        assertEquals(1, storage.queryAllLimited("event_*", 1).size());
        Map<String, String> events = storage.getMap("event_*");
        assertEquals(Map.of("event_1", "a2", "event_2", "b", "event_3", "c"), events);
        // The ? pattern matches other_1 and none of the event_ keys.
        assertEquals(Map.of("other_1", "d"), storage.getMap("other_?"));

        storage.remove("event_2");
        assertEquals(2, storage.count("event_*"));
        // The * pattern lists every key, so this shows the entry has left storage, not just the
        // event_ count.
        assertFalse(storage.getMap("*").containsKey("event_2"));
    }

    @Test
    public void emptyQueueCountsNothingAndLoadsNull() {
        EventQueue queue = new EventQueue("test", "queued_", new KeevaStorage(manager.getContext(), "test_queue"));
        assertEquals(0, queue.count());
        // An empty queue yields null rather than an empty batch.
        assertNull(queue.loadEvents(10));
        assertNull("nothing to report", manager.buildReport());
    }

    @Test
    public void offlineFetchWaitsForTheNetwork() {
        ConnectivityManager connectivity = (ConnectivityManager) manager.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(NetworkReceiver.isConnected());
        // Drops startup tasks so that index 0 below is this fetch's task.
        fetches.clear();
        final List<JSONObject> results = new ArrayList<JSONObject>();
        DeviceUtils.fetch("http://localhost:9/settings", new ResultListener() {
            @Override
            public void onSuccess(JSONObject result) {
                results.add(result);
            }

            @Override
            public void onFailure(HttpResponse response) {
                results.add(null);
            }
        }, false);
        assertEquals(1, fetches.size());
        fetches.get(0).run();

        assertTrue("nothing sent, no answer", results.isEmpty());
        BroadcastRegistry registry = BroadcastRegistry.getInstance(manager.getContext());
        boolean waiting = false;
        // Only the first filter of each registered receiver is checked for the action.
        for (BroadcastReceiver receiver : registry.receiverFilters.keySet()) {
            waiting |= registry.receiverFilters.get(receiver).get(0).hasAction(LocalEventConsts.EVENT_NETWORK_CONNECTED);
        }
        assertTrue("a receiver waits for the network", waiting);

        // Counted before reconnecting, so only posts caused by the connectivity broadcast are
        // compared.
        int posts = TestSdk.posts();
        shadowOf(connectivity).setActiveNetworkInfo(online);
        manager.getContext().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSdk.idle();
        assertEquals("the network's return is posted", posts + 1, TestSdk.posts());
    }

    @Test
    public void installRecordsKnowThisAppAndNotAnAbsentOne() {
        EventDispatcher dispatcher = EventDispatcher.getInstance();
        String self = manager.getContext().getPackageName();
        // The app's own package counts as installed; an unknown one gives false and an install
        // time of 0.
        assertTrue(dispatcher.isInstalled(self));
        assertFalse(dispatcher.isInstalled("com.example.absent"));
        assertEquals(0L, dispatcher.getInstallTime("com.example.absent"));
    }

    @Test
    public void linksGiveTheirAdvertiser() {
        assertEquals("com.example.game", DeviceUtils.extractPackageName("market://details?id=com.example.game"));
        assertEquals("com.example.game", DeviceUtils.extractPackageName("https://play.google.com/store/apps/details?id=com.example.game&hl=en"));
        assertNull("not a store link", DeviceUtils.extractPackageName("https://example.com/details?id=com.example.game"));
        // Amazon ids come from the asin parameter of an amazon.com link; an example.com link with
        // the same parameter gives null.
        assertEquals("B00TEST123", DeviceUtils.extractAmazonId("https://www.amazon.com/gp/mas/dl/android?asin=B00TEST123"));
        assertNull("not an Amazon link", DeviceUtils.extractAmazonId("https://example.com/dl?asin=B00TEST123"));
        assertEquals("example.com", DeviceUtils.extractHost("https://example.com/path"));
        assertNull("no host", DeviceUtils.extractHost("not a link"));
    }

    /**
     * hmacSign takes only the message, so its key is not passed in here; the expected value is 64
     * hex digits.
     */
    @Test
    public void requestsAreSignedWithTheAppKey() {
        // RFC 4231, test case 2: key "Jefe".
        assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843",
                DeviceUtils.hmacSign("what do ya want for nothing?"));
    }
}
