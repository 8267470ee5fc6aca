// Stand-in for the Kochava SDK (not served by any registry): only the members this project calls.
package com.kochava.base;

public final class Tracker {
    private static Configuration configuration;

    /**
     * This only stores the configuration. The real Tracker.configure also starts the tracker.
     */
    public static void configure(Configuration configuration) {
        Tracker.configuration = configuration;
    }

    public static class Configuration {
        private InstallReferrerDataReceiver receiver;

        public Configuration setInstallReferrerDataReceiver(InstallReferrerDataReceiver receiver) {
            this.receiver = receiver;
            return this;
        }
    }

    public interface InstallReferrerDataReceiver {
        void onInstallReferrerData(String referrer);
    }
}
