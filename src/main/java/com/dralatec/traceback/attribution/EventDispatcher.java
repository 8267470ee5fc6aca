/*
 * Builds event payloads and adds them to TracebackManager's in-memory pendingEvents list, then
 * wakes the manager's scheduler thread, which moves them on from there. It also answers package
 * questions through the manager's PackageManager and lazily opens a KeevaStorage database for
 * install records. Every method reaches the manager through TracebackManager.getInstance(), so the
 * manager must be created first.
 */
package com.dralatec.traceback.attribution;

import android.content.pm.PackageManager;

import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LogUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns events into queue items for the manager to deliver, and answers questions about
 * installed packages.
 */
public final class EventDispatcher {

    /**
     * Created on the first getInstance call and kept for the process; TestSdk clears it by
     * reflection between tests.
     */
    private static EventDispatcher instance;

    private KeevaStorage storage;

    public static synchronized EventDispatcher getInstance() {
        if (instance == null) {
            instance = new EventDispatcher();
        }
        return instance;
    }

    public void dispatch(String name, JSONObject data, JSONObject sdkInfo) throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("name", name);
        // The caller's timestamp wins when data carries one; otherwise the current time is used,
        // so an event recorded earlier keeps its own time.
        payload.put(LocalEventConsts.EVENT_KEY_TIMESTAMP,
                data.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis()));
        payload.put("data", data);
        payload.put("sdk", sdkInfo);
        QueueItem item = new QueueItem(EventQueue.wrapEvent(payload), false);
        TracebackManager manager = TracebackManager.getInstance();
        // pendingEvents is a CopyOnWriteArrayList, so callers on any thread can add while the
        // scheduler side iterates it.
        manager.pendingEvents.add(item);
        // scheduleNext only calls notifyAll on the manager; the queued item is picked up on the
        // scheduler's side.
        manager.scheduleNext();
    }

    public void dispatch(String name, Map data, JSONObject sdkInfo) {
        try {
            // A JSONException from building the payload is logged here, and the event is dropped
            // instead of being thrown to the caller.
            dispatch(name, new JSONObject(data), sdkInfo);
        } catch (JSONException e) {
            LogUtils.LogError("EventDispatcher", "Cannot dispatch " + name, e);
        }
    }

    public boolean isInstalled(String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed,
            // which becomes false.
            TracebackManager.getInstance().getContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** When the package was first installed, or 0 when it is not installed. */
    public long getInstallTime(String packageName) {
        try {
            return TracebackManager.getInstance().getContext().getPackageManager()
                    .getPackageInfo(packageName, 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            return 0L;
        }
    }

    /** The records of ads whose app was not installed when they were clicked. */
    public synchronized KeevaStorage getStorage() {
        if (storage == null) {
            // Opened once, on first use, on the database file traceback_installs, which is
            // separate from the manager's traceback_events.
            storage = new KeevaStorage(TracebackManager.getInstance().getContext(), "traceback_installs");
        }
        return storage;
    }

    public boolean isSecondaryStoreEnabled() {
        return TracebackManager.getInstance().getSettings().isSecondaryStoreEnabled();
    }
}
