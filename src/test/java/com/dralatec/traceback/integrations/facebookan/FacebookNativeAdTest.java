/*
 * Tests the Facebook Audience Network integration on native ads, after loading it by class name as
 * the SDK loads integrations. Each NativeAd's listener is replaced by a wrapper that forwards
 * every callback to the app's listener and posts to the local bus for impressions and clicks.
 * installed reads the listener an ad holds by reflection, errors counts error-level log lines, and
 * the last test checks the event data the integration builds.
 */
package com.dralatec.traceback.integrations.facebookan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.TestSdk;
import com.dralatec.traceback.attribution.TracebackManager;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.NativeAd;
import com.facebook.ads.internal.AdSdkVersion;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The integration's native ads, loaded as the SDK loads an integration; its events are seen as
 * posts to the local bus ({@link TestSdk#posts()}).
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookNativeAdTest {

    private final List<String> heard = new ArrayList<String>();
    private final AdListener appListener = new AdListener() {
        @Override
        public void onError(Ad ad, AdError adError) {
            heard.add("error");
        }

        @Override
        public void onAdLoaded(Ad ad) {
            heard.add("loaded");
        }

        @Override
        public void onAdClicked(Ad ad) {
            heard.add("clicked");
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            heard.add("impression");
        }
    };

    @Before
    public void startSdkWithIntegration() {
        // scanPackage loads the integration class by name against the started SDK; idling runs
        // whatever setup it queues before any ad is created.
        TracebackManager.scanPackage(TestSdk.start(), FacebookAnIntegration.class.getName(), null);
        TestSdk.idle();
    }

    /**
     * Counts error entries across the whole log, so tests compare counts before and after rather
     * than expecting zero.
     */
    private static int errors() {
        int errors = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            errors += item.type == android.util.Log.ERROR ? 1 : 0;
        }
        return errors;
    }

    private static AdListener installed(NativeAd ad) throws Exception {
        // Takes the ad's first AdListener field, which after wrapping holds the wrapper rather
        // than the app's listener.
        return (AdListener) IntegrationUtils.getFirstFieldOfType(ad, AdListener.class).get(ad);
    }

    @Test
    public void nativeAdIsWrappedOnceAndReportedOnceInARow() throws Exception {
        NativeAd ad = new NativeAd(RuntimeEnvironment.getApplication(), "placement-1");
        ad.setAdListener(appListener);
        View view = new View(RuntimeEnvironment.getApplication());
        int before = TestSdk.posts();
        // registerViewForInteraction fires an impression through the current listener at once and
        // sets a click handler on the view.
        ad.registerViewForInteraction(view);
        TestSdk.idle();
        AdListener wrapper = installed(ad);
        assertNotSame(appListener, wrapper);
        // The wrapper's own first AdListener field holds the app's listener directly, so no
        // wrapper was placed around another wrapper.
        assertSame("wrapped once", appListener, IntegrationUtils.getFirstFieldOfType(wrapper, AdListener.class).get(wrapper));
        assertEquals("impression reported", before + 1, TestSdk.posts());

        // Registering the same ad again reuses the wrapper and still forwards the impression to
        // the app, as heard shows, but posts nothing.
        ad.registerViewForInteraction(view);
        TestSdk.idle();
        assertSame(wrapper, installed(ad));
        assertEquals("the same ad in a row is not reported again", before + 1, TestSdk.posts());

        // The click is counted without idling, so click reporting happens synchronously inside the
        // callback.
        view.performClick();
        assertEquals("click reported", before + 2, TestSdk.posts());
        assertEquals(List.of("impression", "impression", "clicked"), heard);
    }

    @Test
    public void nonNativeImpressionIsAnErrorAndStillReachesTheApp() throws Exception {
        NativeAd ad = new NativeAd(RuntimeEnvironment.getApplication(), "placement-2");
        ad.setAdListener(appListener);
        ad.registerViewForInteraction(new View(RuntimeEnvironment.getApplication()));
        TestSdk.idle();
        heard.clear();
        int posts = TestSdk.posts();
        int errors = errors();

        // Passes the wrapper an ad that is not a NativeAd: the impression is still forwarded, but
        // reporting gives way to one logged error.
        installed(ad).onLoggingImpression(new InterstitialAd());
        assertEquals(List.of("impression"), heard);
        assertEquals(posts, TestSdk.posts());
        assertEquals(errors + 1, errors());
    }

    @Test
    public void eventDataNamesTheIntegrationAndTheSdk() throws Exception {
        FacebookAnIntegration integration = new FacebookAnIntegration();
        // putEventData fills the given object with the ad type's integer value, the integration's
        // name and version, and the ad SDK's build version, along with the placement id. Only the
        // placement id's value is checked, not the key it is stored under.
        JSONObject event = integration.putEventData(new JSONObject(), Advertising.AdType.NATIVE, "placement-3");
        assertEquals(Advertising.AdType.NATIVE.getValue(), event.getInt(LocalEventConsts.EVENT_KEY_AD_TYPE));
        assertEquals(integration.getListenerName(), event.getString(LocalEventConsts.EVENT_KEY_INTEGRATION));
        assertEquals(integration.getListenerVersion(), event.getString(LocalEventConsts.EVENT_KEY_IV));
        assertEquals(AdSdkVersion.BUILD_VERSION, event.getString(LocalEventConsts.EVENT_KEY_SIV));
        assertTrue("the placement id", event.toString().contains("\"placement-3\""));
        // An empty URL is not trackable.
        assertFalse(FacebookAnIntegration.isTrackableUrl(""));
    }
}
