/*
 * Writes every pending event to queueStore, then flushes the queue while holding the manager lock.
 * It schedules the next run only when events were pending. Saving happens before the flush, and
 * only the flush holds the lock.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.SafeRunnable;

final class FlushRunnable extends SafeRunnable {

    private TracebackManager manager;

    FlushRunnable(TracebackManager manager) {
        this.manager = manager;
    }

	@Override
	public final void safeRun() {
        boolean pending = this.manager.hasPendingEvents();
		// Save all items
        if (pending) for (QueueItem event : this.manager.pendingEvents)
            this.manager.queueStore.saveEvent(event);
		// Flush queue
		synchronized (this.manager) {
            TracebackManager.flushQueue(this.manager);
        }
		if (pending) this.manager.scheduleNext();
	}
}
