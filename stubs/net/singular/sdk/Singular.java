// Stand-in for the Singular SDK (not served by any registry): only the members this project calls.
package net.singular.sdk;

public final class Singular {
    private static AttributionHandler handler;

    public static void setAttributionHandler(AttributionHandler handler) {
        Singular.handler = handler;
    }

    public interface AttributionHandler {
        void onAttribution(String attribution);
    }
}
