// Stand-in for the Kochava SDK (not served by any registry): only the members this project calls.
package com.kochava.base;

public final class Tracker {
    private static Configuration configuration;

    public static void configure(Configuration configuration) {
        Tracker.configuration = configuration;
    }

    /** Delivers install-referrer data the tracker got to the configured receiver, if any. */
    public static void setInstallReferrer(String referrer) {
        Configuration current = configuration;
        if (current != null && current.receiver != null) {
            current.receiver.onInstallReferrerData(referrer);
        }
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
