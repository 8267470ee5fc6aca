/*
 * Each test starts the SDK through TestSdk, keeps the AdEventTracker that start created and
 * installs an AdListener that records its calls as text. Ads reach the tracker as JSON objects,
 * and the tests check both which listener calls happen and the advertiser fields the tracker
 * writes back into those same objects.
 */
package com.dralatec.traceback.attribution;

import static org.junit.Assert.assertEquals;

import com.dralatec.traceback.AdListener;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.DralatecTraceback;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.SafeRunnable;
import com.dralatec.traceback.TestSdk;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The ad lifecycle up to the events' hidden names, on the tracker the SDK's start created.
 */
@RunWith(RobolectricTestRunner.class)
public class AdLifecycleTest {

    /**
     * Listener calls in arrival order, such as "displayed network BANNER".
     */
    private final List<String> seen = new ArrayList<String>();
    private AdEventTracker tracker;

    @Before
    public void startSdk() {
        tracker = TestSdk.start().getAdEventTracker();
        DralatecTraceback.setAdListener(new AdListener() {
            @Override
            public void adDisplayed(String integration, Advertising.AdType adType) {
                seen.add("displayed " + integration + " " + adType);
            }

            @Override
            public void adClosed(String integration, Advertising.AdType adType) {
                seen.add("closed " + integration + " " + adType);
            }
        });
    }

    /**
     * A fresh object each call, since the tracker writes advertiser fields into the object it
     * receives; the default final URL is a Play store link.
     */
    private static JSONObject ad(String hash, Advertising.AdType type) throws Exception {
        return new JSONObject()
                .put(LocalEventConsts.EVENT_KEY_AD_HASH, hash)
                .put(LocalEventConsts.EVENT_KEY_INTEGRATION, "network")
                .put(LocalEventConsts.EVENT_KEY_AD_TYPE, type.getValue())
                .put(LocalEventConsts.EVENT_KEY_FINAL_URL, "https://play.google.com/store/apps/details?id=com.example.game");
    }

    /** Runs a handler as the SDK runs it: its stop at a hidden event name is logged. */
    private static void handle(final Runnable handler) {
        // SafeRunnable logs what the handler throws instead of failing the test, and fields the
        // tracker set before that stay readable.
        new SafeRunnable() {
            @Override
            public void safeRun() {
                handler.run();
            }
        }.run();
    }

    @Test
    public void displayReachesListenerOnceAndCarriesAdvertiser() throws Exception {
        final JSONObject first = ad("a1", Advertising.AdType.INTERSTITIAL);
        handle(() -> tracker.onAdDisplayed(first));
        // Taken from the Play link's id parameter, com.example.game.
        assertEquals("com.example.game", first.getString(LocalEventConsts.EVENT_KEY_ADVERTISER_ID));
        assertEquals(Advertising.AdvertiserIdType.PACKAGE_NAME.getValue(), first.getInt(LocalEventConsts.EVENT_KEY_ADVERTISER_ID_TYPE));

        // Same hash a1 as the first ad, so this second interstitial display does not reach the
        // listener.
        final JSONObject again = ad("a1", Advertising.AdType.INTERSTITIAL);
        handle(() -> tracker.onAdDisplayed(again));
        final JSONObject banner = ad("b1", Advertising.AdType.BANNER);
        handle(() -> tracker.onAdDisplayed(banner));
        final JSONObject bannerAgain = ad("b1", Advertising.AdType.BANNER);
        // Banner b1 shown twice reaches the listener both times, unlike the repeated interstitial.
        handle(() -> tracker.onAdDisplayed(bannerAgain));
        final JSONObject closed = ad("a1", Advertising.AdType.INTERSTITIAL);
        handle(() -> tracker.onAdClosed(closed));

        // Four calls from five events: only the repeated interstitial display is missing.
        assertEquals(List.of("displayed network INTERSTITIAL", "displayed network BANNER",
                "displayed network BANNER", "closed network INTERSTITIAL"), seen);
    }

    @Test
    public void advertiserFallsBackFromStoreToAmazonToHost() throws Exception {
        // The amzn link carries no Play id, so its asin parameter becomes the advertiser id.
        JSONObject amazon = ad("c1", Advertising.AdType.VIDEO)
                .put(LocalEventConsts.EVENT_KEY_FINAL_URL, "amzn://apps/android?asin=B00TEST123");
        handle(() -> tracker.onAdDisplayed(amazon));
        assertEquals("B00TEST123", amazon.getString(LocalEventConsts.EVENT_KEY_ADVERTISER_ID));
        assertEquals(Advertising.AdvertiserIdType.AMAZON_ID.getValue(), amazon.getInt(LocalEventConsts.EVENT_KEY_ADVERTISER_ID_TYPE));

        // The empty final URL yields nothing, so the host of the destination URL is used instead.
        JSONObject web = ad("c2", Advertising.AdType.VIDEO).put(LocalEventConsts.EVENT_KEY_FINAL_URL, "")
                .put(LocalEventConsts.EVENT_KEY_DESTINATION_URL, "https://shop.example.com/landing?x=1");
        handle(() -> tracker.onAdDisplayed(web));
        assertEquals("shop.example.com", web.getString(LocalEventConsts.EVENT_KEY_ADVERTISER_ID));
        assertEquals(Advertising.AdvertiserIdType.DOMAIN.getValue(), web.getInt(LocalEventConsts.EVENT_KEY_ADVERTISER_ID_TYPE));
    }
}
