/*
 * Keeps the SDK's single state: context, app key, server address, fetched settings and two event
 * stores, the in-memory pendingEvents list and the SQLite-backed queueStore. New events land in
 * pendingEvents, scheduleNext wakes the scheduler thread waiting on this object, and
 * rescheduleTask posts either a flush of pending events or a report of stored ones onto handler.
 * Reporter posts each report to serverUrl, deletes delivered events from queueStore and sets a
 * retry delay after a failure. The constructor publishes the instance, so init must run before
 * anything calls getInstance.
 */
package com.dralatec.traceback.attribution;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;
import com.dralatec.traceback.TracebackListener;

import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The SDK's manager: holds the context and settings, queues events and delivers them to the
 * server, and starts the SDK's parts.
 */
public final class TracebackManager implements ResultListener {

    static final String SDK_VERSION = "1.0.0";
    private static final String TAG = "TracebackManager";
    /**
     * The batch size buildReport asks the queue store for.
     */
    private static final int REPORT_BATCH = 100;
    /**
     * The wait after a failed report, one minute, readable through getDelay.
     */
    private static final long RETRY_DELAY_MILLIS = 60000L;

    /** The integrations that are looked for at start. */
    static final String[] packageNames = {"FacebookAn"};

    private static TracebackManager instance;
    private static Scheduler scheduler;

    private final Context context;
    private final String appKey;
    private final String serverUrl;
    /**
     * Starts empty, so isEnabled is true and the secondary store is off until onSuccess swaps in
     * the server's settings; volatile so every thread sees the swap.
     */
    private volatile Settings settings = new Settings(new JSONObject());
    private final AdEventTracker adEventTracker = new AdEventTracker();
    private FrameListenerRegistry frameListenerRegistry;
    /**
     * Started minus stopped activities, changed by ForegroundCallbacks on the main thread.
     */
    private int startedActivities;
    /**
     * 0 after a delivered report, RETRY_DELAY_MILLIS after a failed one.
     */
    private long delay;

    final List<QueueItem> pendingEvents = new CopyOnWriteArrayList<QueueItem>();
    final EventQueue queueStore;
    final Reporter reporter = new Reporter();
    Handler handler;

    /** The SDK's settings, as the server sends them. */
    public static final class Settings {
        private final JSONObject values;

        Settings(JSONObject values) {
            this.values = values;
        }

        public boolean isEnabled() {
            // A missing "enabled" key counts as enabled.
            return values.optBoolean("enabled", true);
        }

        boolean isSecondaryStoreEnabled() {
            return values.optBoolean("secondary_store", false);
        }
    }

    /** Sends reports to the server and removes from the queue what the server took. */
    final class Reporter {
        void send(JSONObject report) {
            // buildReport returns null when there is no batch; then nothing is sent and the
            // scheduler is not woken.
            if (report == null) {
                return;
            }
            HttpResponse response = HttpRequester.post(report, serverUrl);
            // A null response or any code but 200, other 2xx codes included, is a failure and the
            // events stay stored for the next attempt.
            if (response == null || response.getStatus().getCode() != HttpURLConnection.HTTP_OK) {
                delay = RETRY_DELAY_MILLIS;
            } else {
                delay = 0L;
                JSONArray events = report.optJSONArray("events");
                try {
                    for (int i = 0; i < events.length(); i++) {
                        // Each sent event is wrapped again, with the flag true, and handed to
                        // removeEvent to delete its stored copy.
                        queueStore.removeEvent(new QueueItem(events.getJSONObject(i), true));
                    }
                } catch (Exception e) {
                    // Any failure here, a report without an events array included, is only logged;
                    // delay stays 0.
                    LogUtils.LogError(TAG, "Cannot remove the sent events", e);
                }
                // An emptied queue ends the cycle without waking the scheduler; the next dispatch
                // wakes it again.
                if (queueStore.count() == 0) {
                    return;
                }
            }
            // Reached after a failure and while stored events remain, so the scheduler runs again
            // with delay already set.
            scheduleNext();
        }
    }

    /** The thread whose handler runs the delivery of events. */
    static final class Scheduler extends HandlerThread {
        private Handler handler;

        Scheduler() {
            super("TracebackScheduler");
        }

        /**
         * Synchronized so concurrent callers share one Handler; getLooper blocks until the started
         * thread has its looper.
         */
        synchronized Handler getHandler() {
            if (handler == null) {
                handler = new Handler(getLooper());
            }
            return handler;
        }
    }

    private TracebackManager(Context context, String appKey, String serverUrl) {
        this.context = context;
        this.appKey = appKey;
        this.serverUrl = serverUrl;
        // A second init therefore replaces the instance getInstance returns.
        instance = this;
        // The delivery queue lives in its own database file, traceback_events.
        this.queueStore = new EventQueue("events", "event_", new KeevaStorage(context, "traceback_events"));
    }

    /** Creates the manager for the app; the SDK's start then calls {@link #start()}. */
    public static synchronized TracebackManager init(Context context, String appKey, String serverUrl) {
        // The application context is kept so the manager outlives activities, and start can cast
        // it to Application.
        return new TracebackManager(context.getApplicationContext(), appKey, serverUrl);
    }

    public static TracebackManager getInstance() {
        return instance;
    }

    /** Starts the manager's parts: ad tracking, frames, the scheduler and the integrations' scan. */
    public void start() {
        adEventTracker.registerEventListeners(context);
        frameListenerRegistry = new FrameListenerRegistry();
        ((Application) context).registerActivityLifecycleCallbacks(new ForegroundCallbacks());
        // The thread that scheduleNext's notifyAll wakes.
        new Thread(new SchedulerThread(this), "TracebackSchedulerThread").start();
        Handler main = new Handler(Looper.getMainLooper());
        main.post(new SafeRunnable() {
            @Override
            public void safeRun() {
                // Runs on the main looper after start returns, before the integration scan posted
                // next.
                adEventTracker.reportInstalledPackages(context.getPackageManager().getInstalledApplications(0));
            }
        });
        main.post(new PackageScanRunnable(this, null));
    }

    public Context getContext() {
        return context;
    }

    String getAppKey() {
        return appKey;
    }

    public Settings getSettings() {
        return settings;
    }

    public boolean isDisabled() {
        return !settings.isEnabled();
    }

    public AdEventTracker getAdEventTracker() {
        return adEventTracker;
    }

    public FrameListenerRegistry getFrameListenerRegistry() {
        return frameListenerRegistry;
    }

    /** The settings fetched at start. */
    @Override
    public void onSuccess(JSONObject result) {
        // Replaces all settings at once; keys missing from the result fall back to the Settings
        // defaults.
        settings = new Settings(result);
    }

    @Override
    public void onFailure(HttpResponse response) {
        // Only logged; the defaults or earlier settings stay in force.
        LogUtils.LogError(TAG, "Settings not fetched: " + (response == null ? "no response" : response.getStatus()));
    }

    JSONObject getBaseInfo() {
        // A new object each call, so a caller can add fields without touching other callers'
        // copies.
        return new JSONObject(baseInfo());
    }

    private Map<String, Object> baseInfo() {
        Map<String, Object> info = new HashMap<String, Object>();
        info.put("package", context.getPackageName());
        info.put("app_key", appKey);
        info.put("sdk_version", SDK_VERSION);
        return info;
    }

    boolean hasPendingEvents() {
        return !pendingEvents.isEmpty();
    }

    /** Wakes the scheduler thread, which waits on this manager. */
    void scheduleNext() {
        synchronized (this) {
            notifyAll();
        }
    }

    /** Saves the pending events first; with none pending, reports what the queue holds. */
    void rescheduleTask() {
        // The choice is made at call time; events dispatched afterwards wait for the next call.
        handler.post(hasPendingEvents() ? new FlushRunnable(this) : new ReportRunnable(this));
    }

    JSONObject buildReport() {
        PriorityQueue<QueueItem> items = queueStore.loadEvents(REPORT_BATCH);
        if (items == null) {
            return null;
        }
        JSONArray events = new JSONArray();
        while (!items.isEmpty()) {
            // poll returns items in the order QueueItem defines, so the events array keeps that
            // order.
            events.put(items.poll().getData());
        }
        Map<String, Object> report = baseInfo();
        // Carries the same package, app key and SDK version fields as getBaseInfo, plus the
        // events.
        report.put("events", events);
        return new JSONObject(report);
    }

    static void flushQueue(TracebackManager manager) {
        // Empties only the in-memory list; events already in queueStore stay.
        manager.pendingEvents.clear();
    }

    static boolean isDelayed(TracebackManager manager) {
        return manager.delay > 0L;
    }

    static long getDelay(TracebackManager manager) {
        return manager.delay;
    }

    static void cancelScheduling(TracebackManager manager) {
        if (manager.handler != null) {
            // The null token removes every pending callback and message before the handler is
            // dropped.
            manager.handler.removeCallbacksAndMessages(null);
            manager.handler = null;
        }
    }

    static synchronized Scheduler getScheduler() {
        if (scheduler == null) {
            scheduler = new Scheduler();
            // Started on the first request and kept for the process.
            scheduler.start();
        }
        return scheduler;
    }

    /** Loads an integration by its class name and initializes it when it is a TracebackListener. */
    public static void scanPackage(TracebackManager manager, String className, Activity activity) {
        try {
            // Needs a no-argument constructor; setAccessible lets a private one be used.
            Constructor<?> constructor = Class.forName(className).getDeclaredConstructor();
            constructor.setAccessible(true);
            Object integration = constructor.newInstance();
            // A class that loads but is not a TracebackListener is created and then left alone.
            if (integration instanceof TracebackListener) {
                ((TracebackListener) integration).initialize(manager.getContext());
            }
        } catch (ReflectiveOperationException e) {
            // A missing class or constructor is logged at debug level and not rethrown.
            LogUtils.LogDebug(TAG, "No integration " + className + ": " + e);
        }
    }

    /** Posts EVENT_APP_TO_FOREGROUND when the first activity of the app starts. */
    private final class ForegroundCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityStarted(Activity activity) {
            // Post-increment tests the old count: starting A at 0 posts, starting B at 1 does not;
            // after both stop, the next start posts again.
            if (startedActivities++ == 0) {
                LocalEventManager.post(LocalEventConsts.EVENT_APP_TO_FOREGROUND, new JSONObject());
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Paired with onActivityStarted, so the count returns to 0 once every started activity
            // has stopped.
            startedActivities--;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
