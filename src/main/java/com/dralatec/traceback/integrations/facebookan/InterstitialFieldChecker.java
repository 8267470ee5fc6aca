package com.dralatec.traceback.integrations.facebookan;

import com.dralatec.traceback.IntegrationUtils;

import com.facebook.ads.InterstitialAd;

final class InterstitialFieldChecker
    implements IntegrationUtils.ObjectFieldChecker
{

    InterstitialFieldChecker(FacebookAdTracker facebookadtracker)
    {
        owner = facebookadtracker;
    }

    @Override
    public final boolean check(IntegrationUtils.ObjectField objectfield)
    {
        // Accepts a field whose value is an InterstitialAd.
        return objectfield.getValue() instanceof InterstitialAd;
    }

    private FacebookAdTracker owner;
}
