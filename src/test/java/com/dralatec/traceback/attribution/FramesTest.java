/*
 * Tests the frame loop that FrameListenerRegistry runs on the main looper's Choreographer: an
 * added listener is called each frame, and it stops getting frames after removal, after
 * suspendFrames, or after a settings reply disables the SDK. A new listener restarts the loop once
 * the SDK is enabled again, and framesDuring steps the paused main looper one task at a time while
 * counting listener calls.
 */
package com.dralatec.traceback.attribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.dralatec.traceback.FrameListener;
import com.dralatec.traceback.TestSdk;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FramesTest {

    private TracebackManager manager;
    private FrameListenerRegistry registry;
    private int frames;
    private final FrameListener listener = new FrameListener() {
        @Override
        public void onFrameChanged() {
            frames++;
        }
    };

    @Before
    public void startSdk() {
        // Frames are posted 16 ms apart, so each frame is a separate delayed looper task that
        // runOneTask reaches in turn.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        manager = TestSdk.start();
        registry = manager.getFrameListenerRegistry();
    }

    @After
    public void resume() {
        // suspended is static and outlives the test, so it is cleared to keep one test's
        // suspension from stopping frames in the next.
        FrameListenerRegistry.suspended = false;
    }

    /** Runs the main looper's next tasks, as time passes, and counts the frames they bring. */
    private int framesDuring(int tasks) {
        int before = frames;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // A next-task time of zero means nothing is scheduled, so the loop stops early instead of
        // running empty tasks.
        for (int i = 0; i < tasks && !looper.getNextScheduledTaskTime().isZero(); i++) {
            looper.runOneTask();
        }
        return frames - before;
    }

    @Test
    public void listenerGetsFramesUntilRemoved() {
        registry.addListener(listener);
        assertTrue(framesDuring(20) > 2);
        registry.removeListener(listener);
        // Drains a frame that was already scheduled before removal and may still reach the
        // listener.
        framesDuring(5);
        assertEquals(0, framesDuring(20));
    }

    @Test
    public void comingToTheForegroundIsPosted() {
        int posts = TestSdk.posts();
        Robolectric.buildActivity(Activity.class).setup();
        assertEquals(posts + 1, TestSdk.posts());
    }

    @Test
    public void suspendFramesStopsTheLoop() {
        registry.addListener(listener);
        framesDuring(5);
        FrameListenerRegistry.suspendFrames();
        framesDuring(5);
        assertEquals(0, framesDuring(20));
    }

    @Test
    public void disabledSdkEndsTheLoopAndAListenerStartsItAgain() throws Exception {
        registry.addListener(listener);
        framesDuring(5);
        manager.onSuccess(new JSONObject("{\"enabled\": false}"));
        framesDuring(5);
        // The disabling reply leaves no frame scheduled at all, rather than only silencing
        // listeners.
        assertFalse(registry.frameScheduled);
        assertEquals(0, framesDuring(20));

        // Re-enabling alone is not asserted to restart frames; adding a listener afterwards is.
        manager.onSuccess(new JSONObject("{\"enabled\": true}"));
        registry.addListener(new FrameListener() {
            @Override
            public void onFrameChanged() {
            }
        });
        assertTrue(framesDuring(20) > 2);
    }
}
