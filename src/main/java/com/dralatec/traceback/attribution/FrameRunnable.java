/*
 * Runs one frame tick: notifies every listener under the listeners lock, then, if settings are
 * enabled and frames are not suspended, schedules itself again, through a 50 ms postDelayed before
 * Jelly Bean and otherwise through a reused Choreographer callback. When settings are disabled it
 * clears frameScheduled so a later scheduleFrame can start a new loop.
 */
package com.dralatec.traceback.attribution;

import android.os.Build;
import android.view.Choreographer;

import com.dralatec.traceback.FrameListener;
import com.dralatec.traceback.SafeRunnable;

final class FrameRunnable extends SafeRunnable {

    private FrameListenerRegistry owner;

    FrameRunnable(FrameListenerRegistry owner) { this.owner = owner; }

	@Override
	public final void safeRun() {
        synchronized (owner.listeners) {
            for (FrameListener listener : owner.listeners) {
                listener.onFrameChanged();
            }
        }

        synchronized (owner) {
	        if (TracebackManager.getInstance().getSettings().isEnabled()) {
	            synchronized (FrameListenerRegistry.class) {
		            if (FrameListenerRegistry.suspended) {
			            // A suspended loop leaves frameScheduled true, so scheduleFrame will not
			            // restart it.
			            return;
		            }
	            }

		        // Schedule the next frame
		        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			        owner.handler.postDelayed(this, 50);
		        } else {
			        if (owner.frameCallback == null) {
                        owner.frameCallback = new ChoreographerCallback(this);
			        }
			        Choreographer.getInstance().postFrameCallback(owner.frameCallback);
		        }
	        } else {
		        // Clear the scheduling flag
		        owner.frameScheduled = false;
		        owner.frameCallback = null;
	        }
        }
	}
}
