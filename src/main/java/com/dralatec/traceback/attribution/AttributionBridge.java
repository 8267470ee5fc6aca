/*
 * Supplies a Kochava install-referrer receiver that forwards the referrer to TrackerIntegration
 * only after start has been flagged.
 */
package com.dralatec.traceback.attribution;

import com.kochava.base.Tracker;

final class AttributionBridge {

    static ReflectiveResolver getResolver() {
        return new ReflectiveResolver();
    }

    /** Receives Kochava install-referrer data; ignores it until start was called. */
    static final class ReflectiveResolver implements Tracker.InstallReferrerDataReceiver {
        /**
         * Volatile so a flag set on one thread is seen by the Kochava callback running on another.
         */
        private volatile boolean startCalled;

        void setStartCalled(boolean startCalled) {
            this.startCalled = startCalled;
        }

        @Override
        public void onInstallReferrerData(String referrer) {
            // Referrers that arrive before setStartCalled(true) are dropped, not queued for later.
            if (startCalled) {
                TrackerIntegration.storeReferrer(TracebackManager.getInstance().getContext(), referrer);
            }
        }
    }
}
