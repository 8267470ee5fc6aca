/*
 * Runs a scripted session of a host app as a Robolectric JUnit test. It starts the SDK against a
 * localhost URL, registers an AdListener and posts ad events as an integration would. It then
 * loads the Audience Network integration by class name, drives a native ad click, and counts frame
 * callbacks while stepping the main looper. Each stage ends with main.idle() so that work queued
 * on the main looper runs before the next stage begins. Results are printed, not asserted.
 */
package com.dralatec.traceback.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;

import com.dralatec.traceback.AdListener;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.DralatecTraceback;
import com.dralatec.traceback.FrameListener;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.attribution.TracebackManager;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

/**
 * An example host app, run under Robolectric: it starts the SDK, shows ads as an integration
 * reports them, shows a native ad of the stand-in Audience Network SDK, counts frames, and
 * prints what it saw.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHostApp {

    /**
     * Incremented by the anonymous frame listener; it is a field because an anonymous class cannot
     * assign to a captured local.
     */
    private int frames;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Final so the anonymous AdListener can capture it; entries are appended in the order the
        // callbacks fire.
        final List<String> saw = new ArrayList<String>();
        DralatecTraceback.start(app, "example-app-key", "http://localhost:9/traceback");
        DralatecTraceback.setAdListener(new AdListener() {
            @Override
            public void adDisplayed(String integration, Advertising.AdType adType) {
                saw.add("displayed " + integration + " " + adType);
            }

            @Override
            public void adClosed(String integration, Advertising.AdType adType) {
                saw.add("closed " + integration + " " + adType);
            }
        });
        // Idling drains what start posted to the main looper, including the SafeRunnable that
        // calls initTrackers, before any event is posted.
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        main.idle();

        // An interstitial displayed and closed, and a native ad displayed, posted as an integration does.
        LocalEventManager.post(LocalEventConsts.EVENT_AD_DISPLAYED, ad("interstitial-1", Advertising.AdType.INTERSTITIAL));
        // Uses the same hash as the displayed event, so both events describe one ad.
        LocalEventManager.post(LocalEventConsts.EVENT_AD_CLOSED, ad("interstitial-1", Advertising.AdType.INTERSTITIAL));
        LocalEventManager.post(LocalEventConsts.EVENT_AD_DISPLAYED, ad("native-1", Advertising.AdType.NATIVE));
        // Runs whatever the three posts queued on the main looper before the listener's output is
        // read.
        main.idle();

        // The Audience Network integration, loaded by its class name, and a native ad shown and clicked.
        TracebackManager.scanPackage(TracebackManager.getInstance(),
                "com.dralatec.traceback.integrations.facebookan.FacebookAnIntegration", null);
        // Lets anything the integration's loading queued on the main looper run before the native
        // ad is created.
        main.idle();
        NativeAd nativeAd = new NativeAd(app, "example-placement");
        nativeAd.setAdListener(new com.facebook.ads.AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
            }

            @Override
            public void onAdLoaded(Ad ad) {
            }

            @Override
            public void onAdClicked(Ad ad) {
                System.out.println("Native ad listener: clicked");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                System.out.println("Native ad listener: impression");
            }
        });
        View view = new View(app);
        // The click path starts from this registered view, so the view must be registered before
        // performClick.
        nativeAd.registerViewForInteraction(view);
        main.idle();
        // Clicking the registered view drives the click path, and the idle after it runs any
        // callbacks it queued.
        view.performClick();
        main.idle();

        // A frame listener, counted while the main looper runs its next tasks.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        TracebackManager.getInstance().getFrameListenerRegistry().addListener(new FrameListener() {
            @Override
            public void onFrameChanged() {
                frames++;
            }
        });
        // Runs at most 60 tasks and stops early once the next scheduled task time is zero, which
        // means the queue is empty. This bounds the loop even if frame callbacks keep
        // rescheduling.
        for (int i = 0; i < 60 && !main.getNextScheduledTaskTime().isZero(); i++) {
            main.runOneTask();
        }

        // Prints "nothing" when no AdListener callback fired.
        System.out.println("AdListener saw: " + (saw.isEmpty() ? "nothing" : saw));
        System.out.println("Frames counted: " + frames);
    }

    /**
     * Builds an event's JSON without a timestamp key, so LocalEventManager.post stamps it with the
     * current time. The ad type is stored as its numeric code; for example NATIVE is stored as 5.
     */
    private static JSONObject ad(String hash, Advertising.AdType type) throws Exception {
        return new JSONObject()
                .put(LocalEventConsts.EVENT_KEY_AD_HASH, hash)
                .put(LocalEventConsts.EVENT_KEY_INTEGRATION, "example-network")
                .put(LocalEventConsts.EVENT_KEY_AD_TYPE, type.getValue())
                .put(LocalEventConsts.EVENT_KEY_FINAL_URL, "https://play.google.com/store/apps/details?id=com.example.game");
    }
}
