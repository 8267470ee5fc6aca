/*
 * Builds a report from the manager and sends it through the manager's reporter while holding the
 * reporter's lock, so runs of this task never send at the same time.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.SafeRunnable;

final class ReportRunnable extends SafeRunnable {

    private TracebackManager manager;

    ReportRunnable(TracebackManager manager) {
        this.manager = manager;
    }

	@Override
	public final void safeRun() {
		synchronized (this.manager.reporter) {
			this.manager.reporter.send(this.manager.buildReport());
		}
	}
}
