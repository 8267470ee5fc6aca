/*
 * Copies Adjust's attribution network, campaign, adgroup and creative into a query string and
 * stores it as the referrer through TrackerIntegration.
 */
package com.dralatec.traceback.attribution;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;

import java.util.LinkedHashMap;
import java.util.Map;

final class AdjustInitializer {

    static void initialize() {
        AdjustAttribution attribution = Adjust.getAttribution();
        // No attribution yet means nothing is stored.
        if (attribution == null) {
            return;
        }
        // LinkedHashMap keeps insertion order, so the query lists the fields in this order, for
        // example "network=a&campaign=b".
        Map<String, String> params = new LinkedHashMap<>();
        params.put("network", attribution.network);
        params.put("campaign", attribution.campaign);
        params.put("adgroup", attribution.adgroup);
        params.put("creative", attribution.creative);
        // toQuery skips the null fields.
        TrackerIntegration.storeReferrer(TracebackManager.getInstance().getContext(),
                AppsFlyerAttribution.toQuery(params));
    }
}
