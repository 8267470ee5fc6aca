/*
 * A matcher for IntegrationUtils' reflective field search that accepts a field holding a Facebook
 * InterstitialAd; a null value fails the instanceof test and is rejected.
 */
package com.dralatec.traceback.integrations.facebookan;

import com.dralatec.traceback.IntegrationUtils;

import com.facebook.ads.InterstitialAd;

final class InterstitialFieldChecker
    implements IntegrationUtils.ObjectFieldChecker
{

    InterstitialFieldChecker(FacebookAdTracker tracker)
    {
        owner = tracker;
    }

    @Override
    public final boolean check(IntegrationUtils.ObjectField objectField)
    {
        // Accepts a field whose value is an InterstitialAd.
        return objectField.getValue() instanceof InterstitialAd;
    }

    private FacebookAdTracker owner;
}
