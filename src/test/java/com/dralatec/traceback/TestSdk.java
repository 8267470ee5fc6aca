package com.dralatec.traceback;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dralatec.traceback.attribution.BroadcastRegistry;
import com.dralatec.traceback.attribution.EventDispatcher;
import com.dralatec.traceback.attribution.TracebackManager;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the SDK as an app does, after clearing the singletons an earlier test's app left behind.
 */
public final class TestSdk {

    /** The key of RFC 4231's test case 2, so that requests are signed as that case computes. */
    public static final String APP_KEY = "Jefe";

    public static TracebackManager start() {
        // Cleared so that the start below builds fresh singletons for this test's application.
        clear(BroadcastRegistry.class);
        clear(EventDispatcher.class);
        DralatecTraceback.start(RuntimeEnvironment.getApplication(), APP_KEY, "http://localhost:9/");
        // Runs what start posted to the main looper, including both package scans.
        idle();
        return TracebackManager.getInstance();
    }

    /**
     * Posts to the local bus so far. The bus stops at a hidden log tag for each receiver it
     * matches, so a post is seen as the failure LocalEventManager logs there.
     */
    public static int posts() {
        int posts = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SafeRunnable")) {
            // A log item counts once, however many of its frames name LocalEventManager.
            for (StackTraceElement frame : item.throwable.getStackTrace()) {
                if (frame.getClassName().equals(LocalEventManager.class.getName())) {
                    posts++;
                    break;
                }
            }
        }
        return posts;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clear(Class<?> singleton) {
        try {
            // Every class cleared here must keep a static field named "instance".
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
