/*
 * Adapts a FrameRunnable to Choreographer, running it once for each frame callback it is posted
 * for.
 */
package com.dralatec.traceback.attribution;

import android.view.Choreographer;

final class ChoreographerCallback implements Choreographer.FrameCallback {

    private FrameRunnable owner;

    ChoreographerCallback(FrameRunnable owner) { this.owner = owner; }

	@Override
	public void doFrame(long frameTimeNanos) {
        owner.run();
	}
}
