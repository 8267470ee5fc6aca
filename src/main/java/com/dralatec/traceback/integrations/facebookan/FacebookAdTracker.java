/*
 * Follows ads shown through the Audience Network SDK's AudienceNetworkActivity and republishes
 * their life cycle as LocalEventManager events. The constructor sets up an activity listener and
 * registers display, display-extra, click and close handlers. The display handler classifies the
 * activity, then either wraps an interstitial's listener or registers an ActionReceiver for
 * placement broadcasts; it also resets the per-ad fields and posts the display and
 * impression-extra events. Click, close, video and receiver paths then read those fields, so they
 * describe only the most recently displayed ad and assume a display event came first.
 */
package com.dralatec.traceback.integrations.facebookan;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AudienceNetworkActivity;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

final class FacebookAdTracker extends FacebookAnIntegration {

    // Encoded string table read by decodeString
    private static final byte[] STRING_TABLE = {114, -42, -114, -101, 47, 2, -1, 5, -80, 73, 0, 17, 2, -9, 7, -5, -69, 72, 5, 7,
            -11, 13, -21, 31, -4, -10, 19, -5, 12, -3, 14, 0, -61, 58, -3, 4, 4, -1, 15, 2, -2, -59, 53, 5, 17, -67, 70,
            -11, 20, -20, 19, -12, 3, 1, -3, 25, -11, -3, 3, 12, -63, 55, 14, 0, 5, -2, -5, 17, -13, 1, -40, 29, 4, 4,
            -1, 15, 2, -2, -40, 15, -11, 36, 19, -9, 15, -11, 13, 7, -52, 54, -7, -38, 4, 49, -7, -38, 4, 49, -7, -38,
            4, 49, -7, -38, 0, 7, -2, -2, 1, 5, -40, -9, 2, 15, -11, -3, 4, 4, -1, 15, 2, -2, -23, 21, 20, -20, 19, -12,
            3, 1, -12, 21, -3, 3, 12, -44, 37, -1, 17, 6, -13, 15, -39, -3, 14, 0, -61, 58, -3, 4, 4, -1, 15, 2, -2,
            -59, 53, 5, 17, -67, 70, -11, 20, -20, 19, -12, 3, 1, -3, 25, -11, -3, 3, 12, -63, 57, 15, 2, -1, 5, -54,
            47, 2, -1, 5, -80, 73, 0, 17, 2, -9, 7, -5, -69, 67, 4, 19, -9, 15, -11, 13, 7, -87, 86, 7, -7, -9, 14, 0,
            -61, 58, -3, 4, 4, -1, 15, 2, -2, -59, 53, 5, 17, -67, 61, 7, 8, -13, 15, 3, 3, -9, 13, -9, -6, 13, -60, 56,
            7, 12, -1, -2, -9, 26, -18, 1, -40, -52, 77, 3, -3, 5, -11, -8, -26, 32, 0, 5, -58, 7, 56, -48, 0, 7, -2, 1,
            -12, -23, 13, 5, -33, 36, 19, -9, 15, -11, 13, 7, -41, 21, 14, -6, 14, 0, -61, 58, -3, 4, 4, -1, 15, 2, -2,
            -59, 53, 5, 17, -67, 70, -11, 20, -20, 19, -12, 3, 1, -3, 25, -11, -3, 3, 12, -63, 55, 11, 5, 6, -12, 1,
            -40, 0, -12, -12, 16, -1, -10, 21, -2, 20, -50, 43, -1, -2, 11, 8, 29, 4, 4, -1, 15, 2, -2, 14, 0, -61, 58,
            -3, 4, 4, -1, 15, 2, -2, -59, 53, 5, 17, -67, 61, 7, 8, -13, 15, 3, 3, -9, 13, -9, -6, 13, -60, 56, 7, 12,
            -4, -2, 12, 2, -12, 1, -40, -11, 21, -9, 15, -15, -50, -3, 61, 7, 8, -13, 15, 3, 3, -9, 13, -9, -6, 13, 21,
            -15, -11, 21, -9, 15, -15, 28, -20, 6, -10, 8, 0, 7, 8, -13, 4, 13, -15, 21, -9, 8, 1, -33, 28, 22, 47, 2,
            -1, 5, -80, 73, 0, 17, 2, -9, 7, -5, -69, 87, -5, -3, 10, 6, -14, -67, 75, -3, -66, 72, 14, -1, 0, -75, 75,
            7, 8, -13, 11, 8, -82, 71, 21, -2, 0, -15, 20, -55, -24, -2, 2, 0, 1, -9, -31, 40, 29, 4, 4, -1, 15, 2, -2,
            -32, 39, 8, -13, 15, 3, 3, -9, 13, -9, -6, 13, -30, 31, 12, 3, -13, 11, -7, 15, -3, 4, 4, -1, 15, 2, -2,
            -23, 21, 20, -20, 19, -12, 3, 1, -12, 21, -3, 3, 12, -40, 43, -8, -31, 32, 19, -12, -21, 22, 19, -5, 12, -3,
            5, -25, 39, 8, -13, 15, 3, 3, -9, 13, -9, -6, 13, -21, 27, -3, 10, 6, -14, -26, 29, 47, 2, -1, 5, -80, 84,
            -11, 13, -2, -9, 4, 8, 7, -5, -69, 67, 5, -66, 78, -1, 12, 3, -13, 11, -7, 15, 7, 8, -13, 15, 3, 3, -9, 13,
            -9, -6, 13, 21, -15, -11, 21, -9, 15, -15, 28, -26, 0, 19, -1, 8, 0, -12, 9, 14, 0, -61, 58, -3, 4, 4, -1,
            15, 2, -2, -59, 53, 5, 17, -67, 61, 7, 8, -13, 15, 3, 3, -9, 13, -9, -6, 13, -60, 61, 6, 5, 4, -11, 16, 2,
            -8, 8, 1, -62, 64, 5, -6, 2, 0, 1, -40, -11, -3, 3, 12, 14, 0, -61, 58, -3, 4, 4, -1, 15, 2, -2, -59, 53, 5,
            17, -67, 70, -11, 20, -20, 19, -12, 3, 1, -3, 25, -11, -3, 3, 12, -63, 53, 5, -3, 6, 11, -1, -4, 10, -47,
            -5, -3, 10, 6, -14, -26, 29, -11, 21, -9, 15, -15, 11, -29, 29, -36, 39, -2, -3, 0, 19, -1, 7, -1, -44, 50,
            -1, -12, 5, 1, 0, 20, 3, -32, 21, 0, 4, 6, 15, -15, 15, 7, 8, -13, 15, 3, 3, -9, 13, -9, -6, 13, 21, -15,
            -11, 21, -9, 15, -15, 28, -7, -11, -3, 3, 12, 47, 2, -1, 5, -80, 69, 17, -11, -2, 21, -9, 7, -5, -69, 85,
            -12, 17, 3, -3, -78, 82, -13, 19, -15, 14, 8, -55, -24, 14, 0, -61, 58, -3, 4, 4, -1, 15, 2, -2, -59, 53, 5,
            17, -67, 70, -11, 20, -20, 19, -12, 3, 1, -3, 25, -11, -3, 3, 12, -63, 55, 14, 0, 5, -2, -5, 17, -13, 1,
            -52, 75, -12, 13, -10, 9, 8, 1, -68, 70, -11, 20, -20, 19, -12, -40, -2, 1, 5, -40, -9, 2, 70, 3, -3, 5,
            -11, 14, 0, -61, 58, -3, 4, 4, -1, 15, 2, -2, -59, 47, 2, -1, 5, -80, 71, 21, -2, 0, -15, 4, 19, -9, 7, -5,
            -69, 67, 5, -66, 75, 7, -6, 11, 14, 0, -61, 58, -3, 4, 4, -1, 15, 2, -2, -59, 53, 5, 17, -67, 61, 7, 8, -13,
            15, 3, 3, -9, 13, -9, -6, 13, -60, 55, 11, -1, -4, 10, -4, 1, -40, -11, -2, 20, -33, 39, -7, -9, 7, 12, -1,
            -2, -9, 26, 14, 0, -61, 71, -2, 2, 0, 1, -9, 14, 0, -61, 58, -3, 4, 4, -1, 15, 2, -2, -59, 53, 5, 17, -67,
            70, -11, 20, -20, 19, -12, 3, 1, -3, 25, -11, -3, 3, 12, -63, 71, -12, 15, 6, -15, 15, -17, 21, -11, 20,
            -20, 19, -12, -3, 22, 4, -16, 2, 4, 16, 2, -55, 7, 8, -13, 15, 3, 3, -9, 13, -9, -6, 13, 21, -6, -16, -1,
            31, -7, -11, -2, 20, 14, 0, -61, 58, -3, 4, 4, -1, 15, 2, -2, -59, 53, 5, 17, -67, 61, 7, 8, -13, 15, 3, 3,
            -9, 13, -9, -6, 13, -60, 57, 15, 2, -1, 5, -54, -52, 73, 3, -9, 11, -13, 15, -1, 7, -1, -14, -26, 32, 0, 5,
            -58, 7, 56, -48, 0, 7, -2, 14, 0, -61, 58, -3, 4, 4, -1, 15, 2, -2, -59, 53, 5, 17, -67, 70, -11, 20, -20,
            19, -12, 3, 1, -3, 25, -11, -3, 3, 12, -63, 71, -12, 15, 6, -15, 15, -17, 21, -11, 20, -20, 19, -12, -3, 9,
            -3, 10, 5, -5, 1, -40, 14, -5, 1, 17, -7, 2, 21, -10, -14, 17, -11, 2, 11, 19, -7, -11, -3, 3, 12, 14, 0,
            -61, 58, -3, 4, 4, -1, 15, 2, -2, -59, 53, 5, 17, -67, 70, -11, 20, -20, 19, -12, 3, 1, -3, 25, -11, -3, 3,
            12, -63, 53, 5, -3, 12, 6, 5, 4, -11, 16, 2, -8, 8, 1, -50};
    /**
     * Read inside several decodeString argument expressions (createActivityInfo, resolveFinalUrl,
     * getPlacementId), so changing this value changes the keys and strings those calls produce.
     */
    private static int keySeed = 75;

    /**
     * Set by the display handler only for non-interstitial activities. It is unregistered by the
     * close handler, or by itself when one of its end actions arrives.
     */
    private ActionReceiver browserReceiver;
    /**
     * Cleared on each display and set by the click handler to the last non-empty click URL, even
     * one isTrackableUrl rejects; ActionReceiver reports it as a fallback click.
     */
    private String clickUrl;
    /**
     * Set when the click handler posts a trackable click and reset on each display; while true,
     * ActionReceiver posts no click of its own, and AdListenerWrapper does not consult it.
     */
    private boolean clicked;
    /**
     * Id returned by putReceiverPayload for the broadcast receiver matched to the placement, or
     * null when none matched; each event for the ad is built with it through putEventData.
     */
    private String adId;
    /**
     * Chosen on each display from the activity type and used for every later event until the next
     * display replaces it.
     */
    private Advertising.AdType adType;
    /**
     * Null after each display until handleImpressionExtra keeps the first qualifying extra, minus
     * its timestamp. When set, it is merged into click, close and video-completed events and
     * supplies the interstitial click URL.
     */
    private JSONObject extraData;
    /**
     * Copy of the display event data without its timestamp. Video events, and clicks posted by
     * ActionReceiver or AdListenerWrapper, start from a fresh copy of it, so posting never alters
     * it.
     */
    private JSONObject adData;

    FacebookAdTracker() {
        // The activity listener gets the activity class name through createActivityInfo. The four
        // handlers below are each keyed by an event constant plus the same two decoded suffixes,
        // and createActivityInfo stores the second suffix as well.
        IntegrationUtils.setupActivityListener(createActivityInfo(AudienceNetworkActivity.class.getName()));

        // Handler for displayed activity (which means the ad is displayed as well)
        LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_DISPLAYED
                + decodeString(STRING_TABLE[10], STRING_TABLE[242], (short) (STRING_TABLE[242] | 0x2c0))
                + decodeString(STRING_TABLE[11], (byte) -STRING_TABLE[91], 1084), new LocalEvent() {
            @Override
            public void onEvent(JSONObject eventData, Object... params) {
                // The value from getParam(1, params) is cast to the Activity being shown. Landing,
                // interstitial, video and rewarded-video activities take the ad path, a browser
                // activity only posts EVENT_BROWSER_DISPLAYED, and any other type is ignored.
                Activity activity = (Activity) getParam(1, params);
                if (isLandingActivity(activity) || isInterstitialActivity(activity) || isVideoActivity(activity) ||
                        getActivityType(activity) == AudienceNetworkActivity.Type.REWARDED_VIDEO) {
                    // Interstitials are tracked through their listener. The InterstitialAd is
                    // found by reflection on the activity, and its installed listener is replaced
                    // by an AdListenerWrapper around it, unless it already is one, so repeated
                    // displays do not stack wrappers.
                    if (isInterstitialActivity(activity)) {
                        try {
                            IntegrationUtils.ObjectField adField = IntegrationUtils.getObjectField(
                                    activity,
                                    new InterstitialFieldChecker(FacebookAdTracker.this),
                                    new InterstitialFieldGetter(FacebookAdTracker.this),
                                    Arrays.asList(decodeString(STRING_TABLE[28], STRING_TABLE[194], 295)), 9);
                            if (adField != null) {
                                InterstitialAd ad = (InterstitialAd) adField.getValue();
                                // The current listener is read by reflection from the ad's first
                                // InterstitialAdListener field; a null listener is still wrapped,
                                // because the wrapper checks for null before each forward.
                                InterstitialAdListener originalListener = (InterstitialAdListener) IntegrationUtils.getFirstFieldOfType(
                                        adField.getValue(), InterstitialAdListener.class).get(ad);
                                if (!(originalListener instanceof AdListenerWrapper)) {
                                    ad.setAdListener(new AdListenerWrapper(originalListener));
                                }
                            }
                        } catch (Exception e) {
                            // A failure anywhere in the lookup is reported, and the handler still
                            // resets state and posts the display event below.
                            IntegrationUtils.sendErrorForIntegration(decodeString((byte) 34, 51, 687),
                                    decodeString(STRING_TABLE[242], STRING_TABLE[136], 599),
                                    decodeString(STRING_TABLE[14], (byte) -STRING_TABLE[91], 821), e);
                        }
                    } else {
                        // Other ad activities report progress through local broadcasts whose
                        // actions end in the placement id; if getPlacementId returns null, every
                        // action string ends in the text null.
                        String placementId = getPlacementId(activity);
                        // Thirteen actions, each a decoded prefix joined to the placement id, go
                        // into one filter; ActionReceiver later splits the id off again and
                        // compares it with its own copy.
                        IntentFilter intentFilter = new IntentFilter();
                        intentFilter.addAction(decodeString(STRING_TABLE[4], STRING_TABLE[194], 546) + placementId);
                        intentFilter.addAction(decodeString(STRING_TABLE[483], STRING_TABLE[194], 948) + placementId);
                        intentFilter.addAction(decodeString(STRING_TABLE[483], STRING_TABLE[194], 814) + placementId);
                        intentFilter.addAction(decodeString(STRING_TABLE[136], STRING_TABLE[194], 260) + placementId);
                        intentFilter.addAction(decodeString((byte) (STRING_TABLE[81] - 1), STRING_TABLE[194], 128) + placementId);
                        intentFilter.addAction(decodeString((byte) 45, STRING_TABLE[194], STRING_TABLE[10]) + placementId);
                        intentFilter.addAction(decodeString(STRING_TABLE[474], STRING_TABLE[194], (short) (STRING_TABLE[194] | 0x1ac)) + placementId);
                        intentFilter.addAction(decodeString((byte) -STRING_TABLE[91], STRING_TABLE[194], 874) + placementId);
                        intentFilter.addAction(decodeString(STRING_TABLE[136], STRING_TABLE[194], (short) (STRING_TABLE[194] | 0x3b0)) + placementId);
                        intentFilter.addAction(decodeString((byte) -STRING_TABLE[277], STRING_TABLE[194], 1125) + placementId);
                        intentFilter.addAction(decodeString(STRING_TABLE[236], STRING_TABLE[194], 362) + placementId);
                        intentFilter.addAction(decodeString(STRING_TABLE[42], STRING_TABLE[194], 201) + placementId);
                        intentFilter.addAction(decodeString((byte) -STRING_TABLE[88], STRING_TABLE[194], STRING_TABLE[460]) + placementId);
                        // The new receiver is kept in browserReceiver so the close handler can
                        // unregister it from the same LocalBroadcastManager instance.
                        browserReceiver = new ActionReceiver(placementId);
                        LocalBroadcastManager.getInstance(activity).registerReceiver(browserReceiver, intentFilter);
                    }
                    // adData is rebuilt from this event with the timestamp removed, so events
                    // later built from it do not reuse the display's timestamp.
                    adData = IntegrationUtils.copyJSONObject(eventData);
                    adData.remove(LocalEventConsts.EVENT_KEY_TIMESTAMP);
                    // Click state is reset per display so a click URL or click flag from an
                    // earlier ad does not carry over into this one.
                    clickUrl = null;
                    clicked = false;
                    // Landing and interstitial types map to INTERSTITIAL and video to VIDEO; the
                    // else covers the only remaining case that passed the outer test, the
                    // rewarded-video type.
                    if (isLandingActivity(activity) || isInterstitialActivity(activity)) {
                        adType = Advertising.AdType.INTERSTITIAL;
                    } else if (isVideoActivity(activity)) {
                        adType = Advertising.AdType.VIDEO;
                    } else {
                        adType = Advertising.AdType.REWARDED_VIDEO;
                    }

                    // findReceiverPayload returns null when the placement id is null, when no
                    // receiver matches or when reflection fails, and adId then stays null for all
                    // of this ad's events.
                    adId = findReceiverPayload(activity, getPlacementId(activity));
                    // extraData is cleared before the display event and before extractAdInfo, so
                    // handleImpressionExtra below can accept this ad's first extra instead of
                    // keeping the previous ad's.
                    extraData = null;
                    LocalEventManager.post(LocalEventConsts.EVENT_AD_DISPLAYED, putEventData(eventData, adType, adId));
                    // extractAdInfo returns null when it finds no source. Otherwise the display's
                    // ad hash is added; an absent hash leaves no key, because org.json's put
                    // removes a key when given null.
                    JSONObject adInfo = extractAdInfo(activity);
                    if (adInfo != null) {
                        try {
                            adInfo.put(LocalEventConsts.EVENT_KEY_AD_HASH, eventData.optString(LocalEventConsts.EVENT_KEY_AD_HASH, null));
                        } catch (JSONException e) {
                        }
                        handleImpressionExtra(adInfo);
                    }
                } else if (getActivityType(activity) == AudienceNetworkActivity.Type.BROWSER) {
                    // A browser activity reuses the adType and adId of the last displayed ad
                    // without resetting any state.
                    LocalEventManager.post(LocalEventConsts.EVENT_BROWSER_DISPLAYED, putEventData(eventData, adType, adId));
                }
            }
        });

        LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_DISPLAYED_EXTRA
                        + decodeString(STRING_TABLE[10], STRING_TABLE[242], (short) (STRING_TABLE[242] | 0x2c0))
                        + decodeString(STRING_TABLE[11], (byte) -STRING_TABLE[91], 1084),
                new LocalEvent() {
                    @Override
                    public void onEvent(JSONObject eventData, Object... params) {
                        // Extras sent separately pass through the same gate as the display's own,
                        // so only the first qualifying extra per displayed ad is stored and
                        // posted.
                        handleImpressionExtra(eventData);
                    }
                }
        );

        LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_CLICKED
                        + decodeString(STRING_TABLE[10], STRING_TABLE[242], (short) (STRING_TABLE[242] | 0x2c0))
                        + decodeString(STRING_TABLE[11], (byte) -STRING_TABLE[91], 1084),
                new LocalEvent() {
                    @Override
                    public void onEvent(JSONObject eventData, Object... params) {
                        // This local clickUrl shadows the field. optString yields an empty string
                        // for a missing key, and only a non-empty value replaces the remembered
                        // URL, even if it is not trackable.
                        String clickUrl = eventData.optString(LocalEventConsts.EVENT_KEY_CLICK_URL);
                        if (!TextUtils.isEmpty(clickUrl)) {
                            FacebookAdTracker.this.clickUrl = clickUrl;
                        }
                        // Only a URL accepted by isTrackableUrl posts the click and sets clicked;
                        // after that, ActionReceiver's fallback click is suppressed for this ad.
                        if (isTrackableUrl(clickUrl)) {
                            if (extraData != null) {
                                IntegrationUtils.copyJSONEntries(eventData, extraData);
                            }
                            LocalEventManager.post(LocalEventConsts.EVENT_AD_CLICKED, putEventData(eventData, adType, adId));
                            clicked = true;
                        }
                    }
                }
        );

        LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_CLOSED
                + decodeString(STRING_TABLE[10], STRING_TABLE[242], (short) (STRING_TABLE[242] | 0x2c0))
                + decodeString(STRING_TABLE[11], (byte) -STRING_TABLE[91], 1084), new LocalEvent() {
            @Override
            public void onEvent(JSONObject eventData, Object... params) {
                // The close event is merged with the stored extras, and for ad activities
                // browserReceiver is also unregistered from the activity's LocalBroadcastManager;
                // a browser close only posts EVENT_BROWSER_CLOSED.
                Activity activity = (Activity) getParam(1, params);
                if (isLandingActivity(activity) || isInterstitialActivity(activity) || isVideoActivity(activity) ||
                        getActivityType(activity) == AudienceNetworkActivity.Type.REWARDED_VIDEO) {
                    if (extraData != null) {
                        IntegrationUtils.copyJSONEntries(eventData, extraData);
                    }
                    LocalEventManager.post(LocalEventConsts.EVENT_AD_CLOSED, putEventData(eventData, adType, adId));
                    LocalBroadcastManager.getInstance(activity).unregisterReceiver(browserReceiver);
                } else if (getActivityType(activity) == AudienceNetworkActivity.Type.BROWSER) {
                    LocalEventManager.post(LocalEventConsts.EVENT_BROWSER_CLOSED, putEventData(eventData, adType, adId));
                }
            }
        });
    }

    /**
     * Built from a copy of adData rather than an incoming event, so it needs a prior display;
     * unlike the completed event, it is not merged with extras.
     */
    private void postVideoStarted() {
        JSONObject eventData = IntegrationUtils.copyJSONObject(adData);
        LocalEventManager.post(LocalEventConsts.EVENT_VIDEO_STARTED, putEventData(eventData, adType, adId));
    }

    private void postVideoCompleted() {
        JSONObject eventData = IntegrationUtils.copyJSONObject(adData);
        if (extraData != null) {
            IntegrationUtils.copyJSONEntries(eventData, extraData);
        }
        LocalEventManager.post(LocalEventConsts.EVENT_VIDEO_COMPLETED, putEventData(eventData, adType, adId));
    }

    /**
     * Works on a copy, so the caller's adData stays unchanged. Type and id are passed in, though
     * both callers pass the current fields, and a null url leaves the click-URL key absent.
     */
    private void postAdClicked(JSONObject data, Advertising.AdType type, String id, String url, String source) {
        JSONObject eventData = IntegrationUtils.copyJSONObject(data);
        try {
            eventData.put(LocalEventConsts.EVENT_KEY_CLICK_SOURCE, source);
            eventData.put(LocalEventConsts.EVENT_KEY_CLICK_URL, url);
        } catch (JSONException e) {
        }
        if (extraData != null) {
            IntegrationUtils.copyJSONEntries(eventData, extraData);
        }
        LocalEventManager.post(LocalEventConsts.EVENT_AD_CLICKED, putEventData(eventData, type, id));
    }

    private void postVideoSkipped() {
        JSONObject eventData = IntegrationUtils.copyJSONObject(adData);
        LocalEventManager.post(LocalEventConsts.EVENT_VIDEO_SKIPPED, putEventData(eventData, adType, adId));
    }

    /**
     * Builds the description handed to setupActivityListener: four entries under decoded keys,
     * holding the activity class name, the second suffix used in the event keys, integrationName
     * and true. It runs from the constructor, so a JSONException is only logged and the partly
     * filled object is still returned.
     */
    private static JSONObject createActivityInfo(String activityName) {
        JSONObject activityInfo = new JSONObject();
        try {
            activityInfo.put(decodeString(STRING_TABLE[21], (byte) (keySeed & 0x1f5),
                    (short) ((byte) (keySeed & 0x1f5) | 0x336)), activityName);
            activityInfo.put(decodeString(STRING_TABLE[21], STRING_TABLE[9], 743),
                    decodeString(STRING_TABLE[11], (byte) -STRING_TABLE[91], 1084));
            activityInfo.put(decodeString(STRING_TABLE[608], (byte) (keySeed - 1), 443), integrationName);
            activityInfo.put(decodeString(STRING_TABLE[38], STRING_TABLE[779], 836), true);
        } catch (JSONException e) {
            LogUtils.LogError(decodeString((byte) 34, 51, 687),
                    decodeString(STRING_TABLE[406], STRING_TABLE[136], 390) + String.valueOf(e)
                            + decodeString(STRING_TABLE[5], STRING_TABLE[10], (short) (STRING_TABLE[10] | 0x412))
                            + e.getLocalizedMessage());
        }
        return activityInfo;
    }

    /**
     * The type's toString is compared with two decoded names; a null type, which getActivityType
     * returns when the extra is missing or unreadable, counts as not video. Each call reads the
     * intent again.
     */
    private static boolean isVideoActivity(Activity activity) {
        AudienceNetworkActivity.Type type = getActivityType(activity);
        if (type != null) {
            if (type.toString().equals(decodeString(STRING_TABLE[35], STRING_TABLE[89], 499))) {
                return true;
            }
            if (type.toString().equals(decodeString(STRING_TABLE[322], (byte) -STRING_TABLE[91], STRING_TABLE[322]))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same test as isVideoActivity with two other decoded names; a null type means not a landing
     * activity.
     */
    private static boolean isLandingActivity(Activity activity) {
        AudienceNetworkActivity.Type type = getActivityType(activity);
        if (type != null) {
            if (type.toString().equals(decodeString(STRING_TABLE[139], STRING_TABLE[81], 216))) {
                return true;
            }
            if (type.toString().equals(decodeString(STRING_TABLE[48], (byte) -STRING_TABLE[277], 148))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Four decoded names count as interstitial. The second and third pass the same count and start
     * and differ only in offset, so they read different parts of STRING_TABLE.
     */
    private static boolean isInterstitialActivity(Activity activity) {
        AudienceNetworkActivity.Type type = getActivityType(activity);
        if (type != null) {
            if (type.toString().equals(decodeString(STRING_TABLE[7], (byte) (STRING_TABLE[4] - 1), 448))) {
                return true;
            }
            if (type.toString().equals(decodeString((byte) -STRING_TABLE[467], (byte) -STRING_TABLE[277], 414))) {
                return true;
            }
            if (type.toString().equals(decodeString((byte) -STRING_TABLE[467], (byte) -STRING_TABLE[277],
                    (short) ((byte) -STRING_TABLE[277] | 0x2d6)))) {
                return true;
            }
            if (type.toString().equals(decodeString(STRING_TABLE[549], (byte) -STRING_TABLE[277],
                    (short) ((byte) -STRING_TABLE[277] | 0x214)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The type comes from the intent extras under a decoded key. A missing key gives null
     * silently, while a missing bundle or a value of another type throws inside the try, is
     * reported, and also gives null.
     */
    private static AudienceNetworkActivity.Type getActivityType(Activity activity) {
        AudienceNetworkActivity.Type type = null;
        try {
            type = (AudienceNetworkActivity.Type) activity.getIntent().getExtras().get(
                    decodeString(STRING_TABLE[14], STRING_TABLE[203], (short) (STRING_TABLE[203] | 0x89)));
        } catch (Exception e) {
            IntegrationUtils.sendErrorForIntegration(decodeString((byte) 34, 51, 687),
                    decodeString(STRING_TABLE[242], STRING_TABLE[136], 974),
                    decodeString(STRING_TABLE[14], (byte) -STRING_TABLE[91], 821), e);
        }
        return type;
    }

    private JSONObject extractAdInfo(Activity activity) {
        String adInfoSource;

        // Non-interstitial activities keep ad info in intent extras: one decoded key is tried,
        // then a second. A String is used as it is, a byte[] is gunzipped, and any other type
        // leaves the source null.
        if (!isInterstitialActivity(activity)) {
            adInfoSource = null;
            Bundle activityBundle = activity.getIntent().getExtras();
            if (activityBundle != null) {
                Object adInfo = activityBundle.get(decodeString((byte) -STRING_TABLE[269], STRING_TABLE[46], 653));
                if (adInfo == null) {
                    adInfo = activityBundle.get(decodeString(STRING_TABLE[7], STRING_TABLE[247], 1130));
                }
                if (adInfo instanceof String) {
                    adInfoSource = (String) adInfo;
                } else if (adInfo instanceof byte[]) {
                    adInfoSource = decompressGzip((byte[]) adInfo);
                }
            }
            // With nothing usable in the intent, the activity's fields are searched for a String
            // containing ContainsFieldChecker's marker; a miss returns null, and no extra is
            // posted.
            if (adInfoSource == null) {
                IntegrationUtils.ObjectField objField = IntegrationUtils.getObjectField(
                        activity,
                        new ContainsFieldChecker(this),
                        new AllFieldsGetter(this),
                        Arrays.asList(decodeString(STRING_TABLE[28], STRING_TABLE[194], 295)), 4);
                adInfoSource = objField != null ? ((String) objField.getValue()) : null;
                if (adInfoSource == null) {
                    return null;
                }
            }
            // String.split treats its argument as a regular expression. For each piece, the text
            // before the first match of a second decoded separator is tested against two patterns,
            // and the first piece matching either one ends the loop.
            for (String property : adInfoSource.split(decodeString(STRING_TABLE[139], STRING_TABLE[46], 1048))) {
                String[] adValues = property.split(decodeString(STRING_TABLE[52], (byte) -STRING_TABLE[41], 770));
                String destinationUrl;
                String finalUrl = null;
                Matcher matcher = Pattern.compile(decodeString((byte) -STRING_TABLE[243], (byte) -STRING_TABLE[648], 909))
                        .matcher(adValues[0]);
                if (matcher.matches()) {
                    // Group 1 is prefixed with the same decoded string the source was split on,
                    // which puts back what the split removed; this pattern yields no final URL.
                    destinationUrl = decodeString(STRING_TABLE[139], STRING_TABLE[46], 1048) + matcher.group(1);
                } else {
                    matcher = Pattern.compile(decodeString(STRING_TABLE[424], (byte) -STRING_TABLE[648], 93))
                            .matcher(adValues[0]);
                    if (matcher.matches()) {
                        destinationUrl = decodeString(STRING_TABLE[139], STRING_TABLE[46], 1048) + matcher.group(1);
                        // The second pattern also resolves a final URL from the rebuilt
                        // destination; a piece matching neither pattern is skipped.
                        finalUrl = resolveFinalUrl(destinationUrl);
                    } else {
                        continue;
                    }
                }
                return createAdInfo(destinationUrl, finalUrl, decodeString(STRING_TABLE[52], STRING_TABLE[17], STRING_TABLE[26]));
            }
        } else {
            // Interstitials are searched by field: StringFieldChecker keeps a String starting with
            // its prefix, and that one value serves both as the destination URL and as the input
            // to resolveFinalUrl.
            IntegrationUtils.ObjectField field = IntegrationUtils.getObjectField(
                    activity,
                    new StringFieldChecker(this),
                    new UrlFieldGetter(this),
                    Arrays.asList(decodeString(STRING_TABLE[28], STRING_TABLE[194], 295)), 4);
            if (field != null) {
                adInfoSource = (String) field.getValue();
                return createAdInfo(adInfoSource, resolveFinalUrl(adInfoSource),
                        decodeString(STRING_TABLE[7], STRING_TABLE[574], 775));
            }
        }
        // Reached when the interstitial search finds nothing or when no split piece matches a
        // pattern; the display handler then posts no extra.
        return null;
    }

    private static JSONObject createAdInfo(String destinationUrl, String finalUrl, String source) {
        // A null finalUrl leaves its key out, since org.json's put removes a key when given null;
        // a present destination key still lets handleImpressionExtra accept the object.
        JSONObject object = new JSONObject();
        try {
            object.put(LocalEventConsts.EVENT_KEY_DESTINATION_URL, destinationUrl);
            object.put(LocalEventConsts.EVENT_KEY_FINAL_URL, finalUrl);
            object.put(LocalEventConsts.EVENT_KEY_IMP_EXTRA_SOURCE, source);
        } catch (JSONException e) {
        }
        return object;
    }

    /**
     * The final URL is the text after a marker in destinationUrl, URL-decoded. It stays null when
     * the URL starts with the excluded prefix or lacks the marker.
     */
    private static String resolveFinalUrl(String destinationUrl) {
        String finalUrl = null;
        try {
            // STRING_TABLE[35] is 4, so the marker is five bytes long and markerIndex + 5 is the
            // first character after it; for a marker found at index 30, the final URL starts at
            // 35. A null URL throws inside the try, is reported, and gives null.
            int markerIndex = destinationUrl.indexOf(
                    decodeString(STRING_TABLE[35], (byte) (STRING_TABLE[35] | 0x48), 434));
            if (!destinationUrl.startsWith(decodeString(STRING_TABLE[313], STRING_TABLE[46], 306)) && markerIndex != -1) {
                finalUrl = destinationUrl.substring(markerIndex + 5);
                // The charset name is itself decoded. If URLDecoder rejects the text, the error is
                // reported and the undecoded substring assigned just above is returned.
                finalUrl = URLDecoder.decode(finalUrl,
                        decodeString(STRING_TABLE[35], STRING_TABLE[42], (short) (keySeed | 0x330)));
            }
        } catch (Exception e) {
            IntegrationUtils.sendErrorForIntegration(decodeString((byte) 34, 51, 687),
                    decodeString(STRING_TABLE[123], STRING_TABLE[136], (short) (STRING_TABLE[136] | 0x45a)),
                    decodeString(STRING_TABLE[14], (byte) -STRING_TABLE[91], 821), e);
        }
        return finalUrl;
    }

    private static String decompressGzip(byte[] data) {
        // Any failure, including bytes that are not gzip, is swallowed and gives null, which sends
        // extractAdInfo on to the field search.
        String adInfo = null;
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            GZIPInputStream gzipStream = new GZIPInputStream(bais);
            adInfo = readStream(gzipStream);
            gzipStream.close();
            bais.close();
        } catch (Exception e) {
        }
        return adInfo;
    }

    private static String readStream(GZIPInputStream gzipStream) throws IOException {
        StringWriter writer = new StringWriter();
        // InputStreamReader uses the platform default charset, UTF-8 on Android; text is gathered
        // in 4096-char chunks until read returns -1.
        InputStreamReader isReader = new InputStreamReader(gzipStream);
        char[] buffer = new char[4096];
        int count;
        while ((count = isReader.read(buffer)) != -1) {
            writer.write(buffer, 0, count);
        }
        String result = writer.toString();
        writer.close();
        isReader.close();
        return result;
    }

    private void handleImpressionExtra(JSONObject eventData) {
        // The first object carrying a final URL, destination URL or advertiser id after a display
        // is stored without its timestamp but posted with it. Later ones are dropped until the
        // next display clears extraData.
        if (extraData == null && (eventData.has(LocalEventConsts.EVENT_KEY_FINAL_URL) ||
                eventData.has(LocalEventConsts.EVENT_KEY_DESTINATION_URL) ||
                eventData.has(LocalEventConsts.EVENT_KEY_ADVERTISER_ID))) {
            extraData = IntegrationUtils.copyJSONObject(eventData);
            extraData.remove(LocalEventConsts.EVENT_KEY_TIMESTAMP);
            LocalEventManager.post(LocalEventConsts.EVENT_IMP_EXTRA, putEventData(eventData, adType, adId));
        }
    }

    private static String getPlacementId(Activity activity) {
        try {
            // Three decoded keys are tried in order, and the first present one wins even if its
            // value is null or not a String, which getString turns into null. No match returns
            // null quietly, while a missing bundle throws and is reported.
            String[] placementIdKeys = new String[]{
                    decodeString(STRING_TABLE[14], STRING_TABLE[779], 455),
                    decodeString(STRING_TABLE[123], (byte) (keySeed & 0x1f5), 620),
                    decodeString(STRING_TABLE[71], STRING_TABLE[46], 1040)};
            for (int i = 0; i < placementIdKeys.length; i++) {
                String placementIdKey = placementIdKeys[i];
                if (activity.getIntent().getExtras().containsKey(placementIdKey)) {
                    return activity.getIntent().getExtras().getString(placementIdKey);
                }
            }
        } catch (Exception e) {
            IntegrationUtils.sendErrorForIntegration(decodeString((byte) 34, 51, 687),
                    decodeString(STRING_TABLE[329], STRING_TABLE[136], 730) + e.getLocalizedMessage(),
                    decodeString(STRING_TABLE[14], (byte) -STRING_TABLE[91], 821), e);
        }
        return null;
    }

    private String findReceiverPayload(Activity activity, String placementId) {
        try {
            // LocalBroadcastManager offers no public way to list its receivers. So the HashMap
            // fields chosen by getHashMapFields are read by reflection, and all their keys are
            // collected, each taken as a BroadcastReceiver.
            LocalBroadcastManager lbManager = LocalBroadcastManager.getInstance(activity);
            List<Object> keys = new ArrayList<>();
            Iterator it = getHashMapFields().iterator();
            while (it.hasNext()) {
                Field field = (Field) it.next();
                // setAccessible lets the non-public fields of LocalBroadcastManager be read.
                field.setAccessible(true);
                keys.addAll(((HashMap) field.get(lbManager)).keySet());
            }
            it = keys.iterator();
            while (it.hasNext()) {
                BroadcastReceiver receiver = (BroadcastReceiver) it.next();
                // Receivers whose class name starts with a decoded prefix are skipped. Of the
                // rest, the first whose getFirstString value for a decoded argument equals the
                // placement id is cached. A key that is not a BroadcastReceiver throws, is
                // reported, and gives null.
                if (!receiver.getClass().getName().startsWith(decodeString(STRING_TABLE[608], STRING_TABLE[194], 210))) {
                    if (placementId != null && placementId.equals(IntegrationUtils.getFirstString(receiver,
                            decodeString(STRING_TABLE[26], (byte) -STRING_TABLE[648], 1067)))) {
                        return putReceiverPayload(receiver);
                    }
                }
            }
        } catch (Exception e) {
            IntegrationUtils.sendErrorForIntegration(decodeString((byte) 34, 51, 687),
                    decodeString((byte) -STRING_TABLE[122], STRING_TABLE[136], 283),
                    decodeString(STRING_TABLE[14], (byte) -STRING_TABLE[91], 821), e);
        }
        return null;
    }

    /**
     * Keeps the ad's receiver in the cache and returns the id it is kept under, which then names
     * the ad in its events.
     */
    private String putReceiverPayload(BroadcastReceiver receiver) {
        // The id is the receiver's identity hash in hex, so the same object always yields the same
        // id; an identity hash of 255, for example, gives ff.
        String id = Integer.toHexString(System.identityHashCode(receiver));
        cache.put(id, receiver);
        return id;
    }

    /**
     * A remembered click URL is ignored when it is empty: there is no URL to report the click with.
     */
    private static boolean isIgnoredClickUrl(String url) {
        return TextUtils.isEmpty(url);
    }

    private static ArrayList getHashMapFields() {
        // Keeps only fields whose declared type is exactly HashMap, not a subclass or Map, and
        // whose generic signature text contains a decoded fragment; findReceiverPayload casts the
        // raw list's items back to Field.
        ArrayList fieldList = new ArrayList();
        List<Field> fields = Arrays.asList(LocalBroadcastManager.class.getDeclaredFields());

        for (Field field : fields) {
            if (field.getType().equals(HashMap.class)
                    && field.getGenericType().toString().contains(decodeString(STRING_TABLE[322], 34, 430))) {
                fieldList.add(field);
            }
        }
        return fieldList;
    }

    // Decodes an obfuscated string from STRING_TABLE
    private static String decodeString(byte count, int start, int offset) {
        // The first byte is start + 32, and each next one is the previous plus the next
        // STRING_TABLE entry minus 2, giving count + 1 bytes. Reads run from index 1155 - offset
        // to 1154 - offset + count, so for offset 1084 the first entry read is 71. count must be
        // at least 0, and since many calls pass table entries as arguments, editing one table byte
        // can change strings elsewhere.
        int index = 1154 - offset;
        int length = count + 1;
        byte[] bytes = new byte[length];
        int value = start + 32;
        int position = 0;
        while (true) {
            bytes[position] = (byte) value;
            index++;
            if (++position == length) {
                break;
            }
            value = value + STRING_TABLE[index] - 2;
        }
        // The String(byte[], int) constructor makes each byte the low eight bits of a char with
        // high byte 0, and intern returns the pooled instance for equal strings.
        return new String(bytes, 0).intern();
    }

    /**
     * Forwards every InterstitialAdListener callback to the listener it replaced, adding only a
     * click event in onAdClicked and putting the original listener back on dismissal.
     */
    private final class AdListenerWrapper implements InterstitialAdListener {
        private final byte[] clickSourceTable = {34, 10, -73, 117, 0};
        /**
         * May be null when the ad had no listener; each callback checks before forwarding.
         */
        private InterstitialAdListener wrappedListener;

        AdListenerWrapper(InterstitialAdListener listener) {
            wrappedListener = listener;
        }

        @Override
        public final void onError(Ad ad, AdError e) {
            if (wrappedListener != null) {
                wrappedListener.onError(ad, e);
            }
        }

        @Override
        public final void onAdLoaded(Ad ad) {
            if (wrappedListener != null) {
                wrappedListener.onAdLoaded(ad);
            }
        }

        @Override
        public final void onAdClicked(Ad ad) {
            // The click is posted before forwarding, with the destination URL from extraData when
            // an extra arrived and a null URL otherwise; it does not set clicked.
            String destinationUrl = null;
            if (extraData != null) {
                destinationUrl = extraData.optString(LocalEventConsts.EVENT_KEY_DESTINATION_URL, null);
            }
            postAdClicked(adData, adType, adId, destinationUrl, decodeClickSource());
            if (wrappedListener != null) {
                wrappedListener.onAdClicked(ad);
            }
        }

        @Override
        public final void onLoggingImpression(Ad ad) {
            if (wrappedListener != null) {
                wrappedListener.onLoggingImpression(ad);
            }
        }

        @Override
        public final void onInterstitialDisplayed(Ad ad) {
            if (wrappedListener != null) {
                wrappedListener.onInterstitialDisplayed(ad);
            }
        }

        /**
         * After restoring, the ad's listener is the original again, so the instanceof test on a
         * later display wraps it afresh instead of finding an old wrapper.
         */
        @Override
        public final void onInterstitialDismissed(Ad ad) {
            // Put the original listener back once the interstitial is gone
            if (ad instanceof InterstitialAd) {
                ((InterstitialAd) ad).setAdListener(wrappedListener);
            }
            if (wrappedListener != null) {
                wrappedListener.onInterstitialDismissed(ad);
            }
        }

        // Decodes the click source string from clickSourceTable
        private String decodeClickSource() {
            // Index, length and first value all derive from the seed in the table's last entry.
            // Each next byte is the previous minus the next table entry plus 11, and the index
            // rises before each store.
            byte seed = clickSourceTable[4];
            int index = 3 - seed * 2;
            int length = seed * 2 + 2;
            byte[] bytes = new byte[length];
            int value = seed * 4 + 97;
            int position = 0;
            while (true) {
                index++;
                bytes[position] = (byte) value;
                if (++position == length) {
                    break;
                }
                value = value - clickSourceTable[index] + 11;
            }
            return new String(bytes, 0).intern();
        }
    }

    /**
     * Receives the placement broadcasts registered by the display handler and turns them into
     * click, video and unregister steps, using the tracker's current fields.
     */
    private final class ActionReceiver extends BroadcastReceiver {
        /**
         * Used only through bit masks in decodeAction arguments, so changing it changes which
         * strings are built.
         */
        private static final int KEY_SEED = 252;
        private final byte[] actionTable = {50, -21, -19, -111, 11, -3, -64, 55, -6, 1, 1, -4, 12, -1, -5, -62, 50, 2,
                14, -70, 58, 4, 5, -16, 12, 0, 0, -12, 10, -12, -9, 10, -63, 53, 4, 9, -7, -5, 9, -1, -15, -2, 15, 11,
                -3, -64, 55, -6, 1, 1, -4, 12, -1, -5, -62, 50, 2, 14, -70, 58, 4, 5, -16, 12, 0, 0, -12, 10, -12, -9,
                10, -63, 52, 8, -4, -7, 7, -7, -2, 11, -3, -64, 55, -6, 1, 1, -4, 12, -1, -5, -62, 50, 2, 14, -70, 67,
                -14, 17, -23, 16, -15, 0, -2, -6, 22, -14, -6, 0, 9, -66, 50, 2, -6, 9, 3, 2, 1, -14, 13, -1, -11, 5,
                -2, 11, -3, -64, 55, -6, 1, 1, -4, 12, -1, -5, -62, 50, 2, 14, -70, 67, -14, 17, -23, 16, -15, 0, -2,
                -6, 22, -14, -6, 0, 9, -66, 52, 11, -3, 2, -5, -8, 14, -16, -2, -55, 72, -15, 10, -13, 6, 5, -2, -71,
                67, -14, 17, -23, 16, -15, 11, -3, -64, 55, -6, 1, 1, -4, 12, -1, -5, -62, 50, 2, 14, -70, 67, -14, 17,
                -23, 16, -15, 0, -2, -6, 22, -14, -6, 0, 9, -66, 52, 8, 2, 3, -15, -2, 11, -3, -64, 55, -6, 1, 1, -4,
                12, -1, -5, -62, 50, 2, 14, -70, 67, -14, 17, -23, 16, -15, 0, -2, -6, 22, -14, -6, 0, 9, -66, 52, 11,
                -3, 2, -5, -8, 14, -16, -2};
        private String placementId;

        public ActionReceiver(String placementId) {
            this.placementId = placementId;
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            // The action is split on a decoded separator: parts[0] names the event, and parts[1]
            // must equal this receiver's placement id, so broadcasts for other placements are
            // ignored.
            String[] parts = intent.getAction().split(
                    decodeAction((short) (KEY_SEED & 0x38a), actionTable[7], actionTable[25]));
            String action = parts[0];
            if (parts[1].equals(placementId) && action != null) {
                // A click broadcast posts a fallback click only if the click handler has not
                // posted one; an empty remembered URL is cleared instead, and nothing is posted.
                if (decodeAction((short) (KEY_SEED & 0x3af), (byte) -actionTable[2], 41).equals(action)) {
                    if (!clicked) {
                        if (isIgnoredClickUrl(clickUrl)) {
                            clickUrl = null;
                        } else {
                            postAdClicked(adData, adType, adId, clickUrl,
                                    decodeAction(173, (byte) (actionTable[7] - 1), (byte) (KEY_SEED & 0x2a)));
                        }
                    }
                } else if (decodeAction(211, actionTable[97], 41).equals(action)
                        || decodeAction(37, (short) 18, 41).equals(action)) {
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                } else if (decodeAction((short) (KEY_SEED & 0x38a), actionTable[4], 41).equals(action)) {
                    postVideoStarted();
                } else if (decodeAction(actionTable[25], actionTable[42], 41).equals(action)) {
                    postVideoCompleted();
                } else if (decodeAction((short) (KEY_SEED & 0x15f), actionTable[25],
                        (byte) (actionTable[25] | 0x29)).equals(action)) {
                    postVideoSkipped();
                }
            }
        }

        // Decodes an obfuscated string from actionTable
        private String decodeAction(int offset, short count, int start) {
            // The argument order is offset, count, start. The string is 56 - count bytes: the
            // first is start + 58, and each next one is the previous plus the next actionTable
            // entry plus 1, reading from index 215 - offset. With offset 37 and count 18, as in
            // one call above, 38 bytes are built from entries 178 to 214.
            int index = 214 - offset;
            int value = start + 58;
            int length = 56 - count;
            byte[] bytes = new byte[length];
            int position = 0;
            while (true) {
                bytes[position] = (byte) value;
                if (++position == length) {
                    break;
                }
                index++;
                value = value + actionTable[index] + 1;
            }
            return new String(bytes, 0).intern();
        }
    }
}
