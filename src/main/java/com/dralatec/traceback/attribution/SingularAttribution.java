/*
 * Registers a Singular attribution handler that passes each attribution string to
 * TrackerIntegration.storeReferrer with the manager's context.
 */
package com.dralatec.traceback.attribution;

import net.singular.sdk.Singular;

final class SingularAttribution {

    static void start() {
        Singular.setAttributionHandler(new Singular.AttributionHandler() {
            @Override
            public void onAttribution(String attribution) {
                TrackerIntegration.storeReferrer(TracebackManager.getInstance().getContext(), attribution);
            }
        });
    }
}
