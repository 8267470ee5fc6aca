/*
 * Posted by SchedulerThread through the handler, this calls rescheduleTask while holding the
 * manager's monitor, the same lock the scheduler waits on.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.SafeRunnable;

final class RescheduleRunnable extends SafeRunnable {

    private SchedulerThread owner;

    RescheduleRunnable(SchedulerThread owner) {
        this.owner = owner;
    }

	@Override
	public final void safeRun() {
		synchronized (this.owner.manager) {
			this.owner.manager.rescheduleTask();
		}
	}
}
