/*
 * Keeps a set of FrameListener objects and calls them once per frame on the main thread.
 * scheduleFrame posts a FrameRunnable when listeners exist and no loop is running, and the
 * runnable then reschedules itself each frame. A return to the foreground calls scheduleFrame
 * again, which restarts the loop once FrameRunnable has cleared frameScheduled.
 */
package com.dralatec.traceback.attribution;

import android.os.Handler;
import android.os.Looper;

import com.dralatec.traceback.FrameListener;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.SafeRunnable;

import java.util.ArrayList;

import org.json.JSONObject;

public class FrameListenerRegistry {
    ChoreographerCallback frameCallback;
	ArrayList<FrameListener> listeners = new ArrayList<>();
	Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * True while a frame loop is running; guarded by this object's monitor and cleared by
	 * FrameRunnable when settings are disabled.
	 */
	boolean frameScheduled;

	/**
	 * Once set, FrameRunnable stops rescheduling in every instance; guarded by the class monitor.
	 */
	static boolean suspended;

    FrameListenerRegistry() {
	    DeviceUtils.registerEventReceiver(TracebackManager.getInstance().getContext(), LocalEventConsts.EVENT_APP_TO_FOREGROUND, new LocalEvent() {
		    @Override
		    public final void onEvent(JSONObject data, Object... emitter) {
			    scheduleFrame();
		    }
	    });
    }

	public static synchronized void suspendFrames() {
		suspended = true;
	}

    public final void addListener(FrameListener listener) {
        synchronized (listeners) {
	        if (!listeners.contains(listener))
	            listeners.add(listener);
        }
        this.scheduleFrame();
    }

    /**
     * Removal is posted to the main handler, so it runs after the runnables already queued there.
     */
    public final void removeListener(final FrameListener listener) {
        handler.post(new SafeRunnable() {
            @Override
            public final void safeRun() {
                synchronized (listeners) {
                    listeners.remove(listener);
                }
            }
        });
    }

    /**
     * Does nothing with no listeners or with a loop already running; the two checks take different
     * monitors.
     */
    private void scheduleFrame() {
        synchronized (listeners) {
            if (listeners.isEmpty())
                return;
        }

        synchronized (this) {
            if (frameScheduled)
                return;
            frameScheduled = true;
        }

        handler.post(new FrameRunnable(this));
    }
}
