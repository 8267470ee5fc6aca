package com.dralatec.traceback.attribution;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.text.TextUtils;

import com.dralatec.traceback.AdListener;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracks ad lifecycle events, computes enrichment data, and dispatches
 * processed events through the EventDispatcher.
 */
public final class AdEventTracker {

    private static char[] stringPool;
    private static long stringKey;
    private static final long RETENTION_MILLIS = TimeUnit.DAYS.toMillis(7);

    static {
        initStringPool();
    }

    private long displayStartTime = System.currentTimeMillis();
    private long lastCloseTime = 0;
    private HashSet<String> displayedHashes = new HashSet<>();
    private HashMap<String, Integer> clickCounts = new HashMap<>();
    private HashMap<String, Integer> impressionCounts = new HashMap<>();
    private HashMap<String, Boolean> expandedFlags = new HashMap<>();
    private AdListener listener;
    private HashSet<EventEnricher> enrichers = new HashSet<>();

    // region Enricher

    /**
     * Callback for enriching ad events.
     * Return attributes to merge into the event, or null for no changes.
     */
    public interface EventEnricher {
        JSONObject enrich(JSONObject eventData);
    }

    public void setAdListener(AdListener adListener) {
        listener = adListener;
    }

    public synchronized void addEnricher(EventEnricher enricher) {
        enrichers.add(enricher);
    }

    private synchronized void notifyEnrichers(JSONObject event) {
        for (EventEnricher enricher : enrichers) {
            JSONObject attrs = enricher.enrich(event);
            if (attrs != null) {
                DeviceUtils.mergeJson(event, attrs);
            }
        }
    }

    // region Event Listeners

    public void registerEventListeners(Context context) {
        DeviceUtils.registerEventReceiver(context, LocalEventConsts.EVENT_START_DISPLAY_TIMER, new LocalEvent() {
            @Override
            public void onEvent(JSONObject eventData, Object... args) {
                resetDisplayTimer();
            }
        });
        DeviceUtils.registerEventReceiver(context, LocalEventConsts.EVENT_AD_DISPLAYED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject eventData, Object... args) {
                onAdDisplayed(eventData);
            }
        });
        DeviceUtils.registerEventReceiver(context, LocalEventConsts.EVENT_AD_DISPLAYED_CANCEL, new LocalEvent() {
            @Override
            public void onEvent(JSONObject eventData, Object... args) {
                onAdDisplayedCancel(eventData);
            }
        });
        DeviceUtils.registerEventReceiver(context, LocalEventConsts.EVENT_IMP_EXTRA, new LocalEvent() {
            @Override
            public void onEvent(JSONObject eventData, Object... args) {
                onImpressionExtra(eventData);
            }
        });
        DeviceUtils.registerEventReceiver(context, LocalEventConsts.EVENT_AD_CREDITED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject eventData, Object... args) {
                onAdCredited(eventData);
            }
        });
        DeviceUtils.registerEventReceiver(context, LocalEventConsts.EVENT_AD_REWARDED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject eventData, Object... args) {
                onAdRewarded(eventData);
            }
        });
        DeviceUtils.registerEventReceiver(context, LocalEventConsts.EVENT_AD_CLICKED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject eventData, Object... args) {
                onAdClicked(eventData);
            }
        });
        DeviceUtils.registerEventReceiver(context, LocalEventConsts.EVENT_AD_COLLAPSED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject eventData, Object... args) {
                onAdCollapsed(eventData);
            }
        });
        DeviceUtils.registerEventReceiver(context, LocalEventConsts.EVENT_AD_EXPANDED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject eventData, Object... args) {
                onAdExpanded(eventData);
            }
        });
        DeviceUtils.registerEventReceiver(context, LocalEventConsts.EVENT_I_CLICKED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject eventData, Object... args) {
                onIClicked(eventData);
            }
        });
        DeviceUtils.registerEventReceiver(context, LocalEventConsts.EVENT_CLICK_EXTRA, new LocalEvent() {
            @Override
            public void onEvent(JSONObject eventData, Object... args) {
                onClickExtra(eventData);
            }
        });
        DeviceUtils.registerEventReceiver(context, LocalEventConsts.EVENT_AD_CLOSED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject eventData, Object... args) {
                onAdClosed(eventData);
            }
        });
        DeviceUtils.registerEventReceiver(context, LocalEventConsts.EVENT_VIDEO_STARTED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject eventData, Object... args) {
                onVideoStarted(eventData);
            }
        });
        DeviceUtils.registerEventReceiver(context, LocalEventConsts.EVENT_VIDEO_SKIPPED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject eventData, Object... args) {
                onVideoSkipped(eventData);
            }
        });
        DeviceUtils.registerEventReceiver(context, LocalEventConsts.EVENT_VIDEO_COMPLETED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject eventData, Object... args) {
                onVideoCompleted(eventData);
            }
        });
        DeviceUtils.registerEventReceiver(context, LocalEventConsts.EVENT_BROWSER_DISPLAYED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject eventData, Object... args) {
                onBrowserDisplayed(eventData);
            }
        });
        DeviceUtils.registerEventReceiver(context, LocalEventConsts.EVENT_BROWSER_CLICKED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject eventData, Object... args) {
                onBrowserClicked(eventData);
            }
        });
        DeviceUtils.registerEventReceiver(context, LocalEventConsts.EVENT_BROWSER_CLOSED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject eventData, Object... args) {
                onBrowserClosed(eventData);
            }
        });
    }

    public void resetDisplayTimer() {
        displayStartTime = System.currentTimeMillis();
    }

    // region Ad Lifecycle Handlers

    public void onAdDisplayed(JSONObject eventData) {
        String adHash = eventData.optString(LocalEventConsts.EVENT_KEY_AD_HASH, "");
        boolean isForce = eventData.optBoolean(LocalEventConsts.EVENT_KEY_FORCE_SEND_EVENT);
        eventData.remove(LocalEventConsts.EVENT_KEY_FORCE_SEND_EVENT);
        eventData.remove(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED);
        int adTypeCode = eventData.optInt(LocalEventConsts.EVENT_KEY_AD_TYPE);

        if (!isForce && displayedHashes.contains(adHash)) {
            Advertising.AdType adType = Advertising.AdType.fromInt(adTypeCode);
            if (adType != Advertising.AdType.BANNER && adType != Advertising.AdType.NATIVE && adType != Advertising.AdType.NATIVE_HTML) {
                return;
            }
        }

        clickCounts.put(adHash, 0);

        Advertising.AdType checkedType = Advertising.AdType.fromInt(adTypeCode);
        if (checkedType != Advertising.AdType.BANNER && checkedType != Advertising.AdType.NATIVE && checkedType != Advertising.AdType.NATIVE_HTML) {
            displayStartTime = eventData.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis());
            impressionCounts.put(adHash, 0);
            expandedFlags.put(adHash, false);
        }

        displayedHashes.add(adHash);

        if (!eventData.has(LocalEventConsts.EVENT_KEY_DO_NOT_SEND_EVENT)) {
            if (listener != null) {
                listener.adDisplayed(eventData.optString(LocalEventConsts.EVENT_KEY_INTEGRATION), Advertising.AdType.fromInt(adTypeCode));
            }
            fillAdvertiserId(eventData);
            sendEvent(decodeString(12, 54, '\ufa18').intern(), eventData);
        }
    }

    public void onAdDisplayedCancel(JSONObject eventData) {
        sendEvent(decodeString(19, 66, '\u1268').intern(), eventData);
    }

    public void onImpressionExtra(JSONObject eventData) {
        addDisplayTime(eventData);
        fillAdvertiserId(eventData);

        try {
            if (eventData.has(LocalEventConsts.EVENT_KEY_TIMESTAMP)) {
                long timestamp = eventData.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP);
                eventData.put(LocalEventConsts.EVENT_KEY_TIMESTAMP, timestamp + 5L);
            }
        } catch (JSONException e) {
            LogUtils.LogError(decodeString(15, 0, '\u80f1').intern(), decodeString(23, 85, '\ue1e9').intern(), e);
        }

        new Handler().postDelayed(new SafeRunnable() {
            private final char[] pairTable = {};
            private final char pairWidth = '\u0003';

            @Override
            public final void safeRun() {
                // Rebuilds the string pair by pair from the lookup table.
                char[] encoded = "".toCharArray();
                char[] table = pairTable;
                char width = pairWidth;
                char[] decoded = new char[9];
                decoded[8] = (char) (encoded[8] - 20);
                for (int i = 0; i < 8; i += 2) {
                    int first = encoded[i];
                    int second = encoded[i + 1];
                    if (first == second) {
                        decoded[i] = (char) (first - 20);
                        decoded[i + 1] = (char) (second - 20);
                        continue;
                    }
                    int firstRow = first / width;
                    int firstColumn = first % width;
                    int secondRow = second / width;
                    int secondColumn = second % width;
                    if (firstColumn == secondColumn) {
                        int shiftedFirstRow = (firstRow + width - 1) % width;
                        int shiftedSecondRow = (secondRow + width - 1) % width;
                        decoded[i] = table[shiftedFirstRow * width + firstColumn];
                        decoded[i + 1] = table[shiftedSecondRow * width + secondColumn];
                    } else if (firstRow == secondRow) {
                        int shiftedFirstColumn = (firstColumn + width - 1) % width;
                        int shiftedSecondColumn = (secondColumn + width - 1) % width;
                        decoded[i] = table[shiftedFirstColumn + firstRow * width];
                        decoded[i + 1] = table[shiftedSecondColumn + secondRow * width];
                    } else {
                        decoded[i] = table[firstRow * width + secondColumn];
                        decoded[i + 1] = table[firstColumn + secondRow * width];
                    }
                }
                sendEvent(new String(decoded).intern(), eventData);
            }
        }, 5L);
    }

    public void onAdCredited(JSONObject eventData) {
        sendEvent(decodeString(11, 108, '\u20c1').intern(), eventData);
    }

    public void onAdRewarded(JSONObject eventData) {
        addDisplayTime(eventData);
        sendEvent(decodeString(11, 119, '\0').intern(), eventData);
    }

    public void onClickExtra(JSONObject eventData) {
        fillAdPackage(eventData);

        try {
            Advertising.AdType adType = Advertising.AdType.fromInt(eventData.getInt(LocalEventConsts.EVENT_KEY_AD_TYPE));
            boolean isNotBannerOrNative = adType != Advertising.AdType.BANNER && adType != Advertising.AdType.NATIVE && adType != Advertising.AdType.NATIVE_HTML;
            if (!eventData.has(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED) && isNotBannerOrNative) {
                long displayTime = eventData.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis());
                eventData.put(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED, displayTime - displayStartTime);
            }
        } catch (JSONException e) {
            LogUtils.LogError(decodeString(15, 0, '\u80f1').intern(), decodeString(50, 130, '\udbde').intern());
        }

        sendEvent(decodeString(11, 180, '\0').intern(), eventData);
    }

    public void onAdClicked(JSONObject eventData) {
        JSONObject originalData = DeviceUtils.cloneJson(eventData);

        String adHash = eventData.optString(LocalEventConsts.EVENT_KEY_AD_HASH, "");
        boolean isRedirect = eventData.optBoolean(LocalEventConsts.EVENT_KEY_IS_REDIRECT);

        if (!isRedirect) {
            Integer currentCount = clickCounts.get(adHash);
            int newCount = (currentCount != null ? currentCount : 0) + 1;
            clickCounts.put(adHash, newCount);
        }

        fillAdvertiserId(eventData);
        fillAdPackage(eventData);

        boolean isNotBannerOrNative = false;
        try {
            Advertising.AdType adType = Advertising.AdType.fromInt(eventData.getInt(LocalEventConsts.EVENT_KEY_AD_TYPE));
            isNotBannerOrNative = adType != Advertising.AdType.BANNER && adType != Advertising.AdType.NATIVE && adType != Advertising.AdType.NATIVE_HTML;

            if (!eventData.has(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED) && isNotBannerOrNative) {
                long displayTime = eventData.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis());
                eventData.put(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED, displayTime - displayStartTime);
            }

            if (!isRedirect) {
                int currentCount = clickCounts.get(adHash);
                if (currentCount > 1) {
                    eventData.put(decodeString(8, 191, '\0').intern(), clickCounts.get(adHash));
                }
            }
        } catch (JSONException e) {
            LogUtils.LogError(decodeString(15, 0, '\u80f1').intern(), decodeString(49, 199, '\u5b3e').intern());
        }

        if (eventData.optBoolean(LocalEventConsts.EVENT_KEY_USE_SAFE_MODE) && isNotBannerOrNative && !displayedHashes.contains(adHash)) {
            onAdDisplayed(originalData);
        }

        String eventName = isRedirect ? decodeString(11, 180, '\0').intern() : decodeString(10, 248, '\u9601').intern();
        sendEvent(eventName, eventData);
    }

    public void onAdCollapsed(JSONObject eventData) {
        try {
            Advertising.AdType adType = Advertising.AdType.fromInt(eventData.getInt(LocalEventConsts.EVENT_KEY_AD_TYPE));
            boolean isBannerOrNative = adType == Advertising.AdType.BANNER || adType == Advertising.AdType.NATIVE || adType == Advertising.AdType.NATIVE_HTML;
            if (!eventData.has(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED)) {
                if (!isBannerOrNative) {
                    long displayTime = eventData.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis());
                    eventData.put(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED, displayTime - displayStartTime);
                }
            }
        } catch (JSONException e) {
            LogUtils.LogError(decodeString(15, 0, '\u80f1').intern(), decodeString(51, 258, '\0').intern());
        }

        sendEvent(decodeString(12, 309, '\0').intern(), eventData);
    }

    public void onAdExpanded(JSONObject eventData) {
        try {
            Advertising.AdType adType = Advertising.AdType.fromInt(eventData.getInt(LocalEventConsts.EVENT_KEY_AD_TYPE));
            boolean isBannerOrNative = adType == Advertising.AdType.BANNER || adType == Advertising.AdType.NATIVE || adType == Advertising.AdType.NATIVE_HTML;
            if (!eventData.has(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED)) {
                if (!isBannerOrNative) {
                    long displayTime = eventData.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis());
                    eventData.put(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED, displayTime - displayStartTime);
                }
            }
        } catch (JSONException e) {
            LogUtils.LogError(decodeString(15, 0, '\u80f1').intern(), decodeString(50, 321, '\ubf81').intern());
        }

        sendEvent(decodeString(11, 371, '\0').intern(), eventData);
    }

    public void onIClicked(JSONObject eventData) {
        try {
            Advertising.AdType adType = Advertising.AdType.fromInt(eventData.getInt(LocalEventConsts.EVENT_KEY_AD_TYPE));
            boolean isBannerOrNative = adType == Advertising.AdType.BANNER || adType == Advertising.AdType.NATIVE || adType == Advertising.AdType.NATIVE_HTML;
            if (!eventData.has(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED)) {
                if (!isBannerOrNative) {
                    long displayTime = eventData.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis());
                    eventData.put(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED, displayTime - displayStartTime);
                }
            }
        } catch (JSONException e) {
            LogUtils.LogError(decodeString(15, 0, '\u80f1').intern(), decodeString(48, 382, '\u9e90').intern());
        }

        sendEvent(decodeString(9, 430, '\0').intern(), eventData);
    }

    public void onAdClosed(JSONObject eventData) {
        String adHash = eventData.optString(LocalEventConsts.EVENT_KEY_AD_HASH, "");

        if (eventData.optBoolean(LocalEventConsts.EVENT_KEY_USE_SAFE_MODE) && !displayedHashes.contains(adHash)) {
            long timestamp = eventData.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis());
            if (timestamp - lastCloseTime > 2000L) {
                onAdDisplayed(DeviceUtils.cloneJson(eventData));
            }
        }

        addDisplayTime(eventData);
        fillAdvertiserId(eventData);

        if (listener != null) {
            listener.adClosed(eventData.optString(LocalEventConsts.EVENT_KEY_INTEGRATION), Advertising.AdType.fromInt(eventData.optInt(LocalEventConsts.EVENT_KEY_AD_TYPE)));
        }

        sendEvent(decodeString(9, 604, '\0').intern(), eventData);
        displayedHashes.remove(adHash);
        lastCloseTime = eventData.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis());
    }

    public void onVideoStarted(JSONObject eventData) {
        String adHash = eventData.optString(LocalEventConsts.EVENT_KEY_AD_HASH, "");
        expandedFlags.put(adHash, true);

        Integer currentCount = impressionCounts.get(adHash);
        int newCount = (currentCount != null ? currentCount : 0) + 1;
        impressionCounts.put(adHash, newCount);

        Integer count = impressionCounts.get(adHash);
        if ((count != null ? count : 0) > 1) {
            putImpressionCount(eventData);
        }

        addDisplayTime(eventData);
        sendEvent(decodeString(13, 613, '\uf946').intern(), eventData);
    }

    public void onVideoSkipped(JSONObject eventData) {
        String adHash = eventData.optString(LocalEventConsts.EVENT_KEY_AD_HASH, "");

        Integer count = impressionCounts.get(adHash);
        if ((count != null ? count : 0) > 1) {
            putImpressionCount(eventData);
        }

        addDisplayTime(eventData);
        sendEvent(decodeString(13, 626, '\udfe2').intern(), eventData);
    }

    public void onVideoCompleted(JSONObject eventData) {
        String adHash = eventData.optString(LocalEventConsts.EVENT_KEY_AD_HASH, "");

        boolean isExpanded = false;
        if (expandedFlags.get(adHash) != null) {
            isExpanded = expandedFlags.get(adHash);
        }
        if (!isExpanded) {
            Integer currentCount = impressionCounts.get(adHash);
            int newCount = (currentCount != null ? currentCount : 0) + 1;
            impressionCounts.put(adHash, newCount);
        }

        Integer count = impressionCounts.get(adHash);
        if ((count != null ? count : 0) > 1) {
            putImpressionCount(eventData);
        }

        addDisplayTime(eventData);
        fillAdvertiserId(eventData);
        sendEvent(decodeString(15, 639, '\ued2b').intern(), eventData);
    }

    public void onBrowserDisplayed(JSONObject eventData) {
        sendEvent(decodeString(13, 654, '\ufba1').intern(), eventData);
    }

    public void onBrowserClicked(JSONObject eventData) {
        fillAdPackage(eventData);
        sendEvent(decodeString(11, 667, '\u22d1').intern(), eventData);
    }

    public void onBrowserClosed(JSONObject eventData) {
        sendEvent(decodeString(10, 678, '\0').intern(), eventData);
    }

    // region Internal Helpers

    private void putImpressionCount(JSONObject eventData) {
        String adHash = eventData.optString(LocalEventConsts.EVENT_KEY_AD_HASH, "");
        try {
            String key = decodeString(7, 688, '\0').intern();
            Integer count = impressionCounts.get(adHash);
            eventData.put(key, count != null ? count : 0);
        } catch (JSONException e) {
            LogUtils.LogError(decodeString(15, 0, '\u80f1').intern(), decodeString(30, 695, '\u7fbc').intern() + e.getLocalizedMessage());
        }
    }

    private void addDisplayTime(JSONObject eventData) {
        try {
            if (!eventData.has(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED)) {
                Advertising.AdType adType = Advertising.AdType.fromInt(eventData.getInt(LocalEventConsts.EVENT_KEY_AD_TYPE));
                boolean isBannerOrNative = adType == Advertising.AdType.BANNER || adType == Advertising.AdType.NATIVE || adType == Advertising.AdType.NATIVE_HTML;
                if (!isBannerOrNative) {
                    long displayTime = eventData.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis());
                    eventData.put(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED, displayTime - displayStartTime);
                }
            }
        } catch (JSONException jsonException) {
            LogUtils.LogError(
                    decodeString(15, 0, '\u80f1').intern(),
                    decodeString(13, 867, '\0').intern()
                            + LocalEventConsts.EVENT_KEY_TIME_DISPLAYED
                            + decodeString(10, 880, '\0').intern()
                            + jsonException.getLocalizedMessage()
            );
        }
    }

    // region Event Dispatch

    /**
     * Strips internal keys, applies the enrichers and dispatches the event
     * via EventDispatcher.
     */
    private void sendEvent(String eventName, JSONObject eventData) {
        String adHash = eventData.optString(LocalEventConsts.EVENT_KEY_AD_HASH, "");
        if (!adHash.equals("")) {
            eventData.remove(LocalEventConsts.EVENT_KEY_AD_HASH);
        }

        boolean isSafeMode = eventData.optBoolean(LocalEventConsts.EVENT_KEY_USE_SAFE_MODE, false);
        eventData.remove(LocalEventConsts.EVENT_KEY_USE_SAFE_MODE);

        notifyEnrichers(eventData);

        try {
            JSONObject sdkInfo = new JSONObject();
            Object integration = eventData.remove(LocalEventConsts.EVENT_KEY_INTEGRATION);
            sdkInfo.put(LocalEventConsts.EVENT_KEY_INTEGRATION, integration);
            Object version = eventData.remove(LocalEventConsts.EVENT_KEY_IV);
            sdkInfo.put(LocalEventConsts.EVENT_KEY_IV, version);

            EventDispatcher.getInstance().dispatch(eventName, eventData, sdkInfo);
        } catch (JSONException e) {
            LogUtils.LogError(decodeString(15, 0, '\u80f1').intern(), decodeString(39, 15, '\u429d').intern() + eventName);
        }
    }

    // region Advertiser ID & Package Name

    private static void fillAdvertiserId(JSONObject eventData) {
        if (!eventData.has(LocalEventConsts.EVENT_KEY_ADVERTISER_ID)) {
            try {
                String linkUrl = eventData.optString(LocalEventConsts.EVENT_KEY_FINAL_URL);
                if (TextUtils.isEmpty(linkUrl)) {
                    linkUrl = eventData.optString(LocalEventConsts.EVENT_KEY_DESTINATION_URL);
                }

                String packageName = DeviceUtils.extractPackageName(linkUrl);
                if (!TextUtils.isEmpty(packageName)) {
                    eventData.put(LocalEventConsts.EVENT_KEY_ADVERTISER_ID, packageName);
                    eventData.put(LocalEventConsts.EVENT_KEY_ADVERTISER_ID_TYPE, Advertising.AdvertiserIdType.PACKAGE_NAME.getValue());
                    return;
                }

                String amazonId = DeviceUtils.extractAmazonId(linkUrl);
                if (!TextUtils.isEmpty(amazonId)) {
                    eventData.put(LocalEventConsts.EVENT_KEY_ADVERTISER_ID, amazonId);
                    eventData.put(LocalEventConsts.EVENT_KEY_ADVERTISER_ID_TYPE, Advertising.AdvertiserIdType.AMAZON_ID.getValue());
                    return;
                }

                String domain = DeviceUtils.extractHost(linkUrl);
                if (!TextUtils.isEmpty(domain)) {
                    eventData.put(LocalEventConsts.EVENT_KEY_ADVERTISER_ID, domain);
                    eventData.put(LocalEventConsts.EVENT_KEY_ADVERTISER_ID_TYPE, Advertising.AdvertiserIdType.DOMAIN.getValue());
                }
            } catch (JSONException e) {
                LogUtils.LogError(decodeString(15, 0, '\u80f1').intern(), decodeString(33, 521, '\ue003').intern(), e);
            }
        }
    }

    private static void fillAdPackage(JSONObject eventData) {
        if (eventData.has(LocalEventConsts.EVENT_KEY_CLICK_URL) && !eventData.has(LocalEventConsts.EVENT_KEY_AD_PACKAGE)) {
            try {
                eventData.put(LocalEventConsts.EVENT_KEY_AD_PACKAGE, DeviceUtils.extractPackageName(eventData.optString(LocalEventConsts.EVENT_KEY_CLICK_URL)));
            } catch (JSONException e) {
                LogUtils.LogError(decodeString(15, 0, '\u80f1').intern(), decodeString(35, 439, '\ub303').intern() + e.getLocalizedMessage());
            }
        }

        String packageName = eventData.optString(LocalEventConsts.EVENT_KEY_AD_PACKAGE, null);
        if (TextUtils.isEmpty(packageName)) {
            if (eventData.optInt(LocalEventConsts.EVENT_KEY_ADVERTISER_ID_TYPE, -1) == Advertising.AdvertiserIdType.PACKAGE_NAME.getValue()) {
                packageName = eventData.optString(LocalEventConsts.EVENT_KEY_ADVERTISER_ID);
            }
        }

        if (TextUtils.isEmpty(packageName)) {
        } else if (EventDispatcher.getInstance().isInstalled(packageName)) {
            try {
                eventData.put(decodeString(9, 474, '\0').intern(), true);
            } catch (JSONException e) {
                LogUtils.LogError(decodeString(15, 0, '\u80f1').intern(), decodeString(38, 483, '\0').intern() + e.getLocalizedMessage());
            }
        } else {
            storeEvent(packageName, eventData);
        }
    }

    // region Install Event Storage

    private static void storeEvent(String packageName, JSONObject eventData) {
        JSONObject copy = DeviceUtils.cloneJson(eventData);
        copy.remove(LocalEventConsts.EVENT_KEY_TIMESTAMP);

        long expiryTime = eventData.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis()) + RETENTION_MILLIS;
        try {
            copy.put(decodeString(9, 554, '\0').intern(), expiryTime);
            copy.put(decodeString(3, 563, '\u2b2c').intern(), eventData.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis()));
        } catch (JSONException e) {
            LogUtils.LogError(decodeString(15, 0, '\u80f1').intern(), decodeString(38, 566, '\ub1c7').intern() + e.getLocalizedMessage());
        }

        EventDispatcher.getInstance().getStorage().put(toStorageKey(packageName), copy.toString());
    }

    /**
     * Reports stored events for packages that are now installed,
     * then removes expired records.
     */
    public void reportInstalledPackages(List<ApplicationInfo> systemPackages) {
        Map<String, String> storedEvents = EventDispatcher.getInstance().getStorage().getMap(toStorageKey(decodeString(1, 725, '\0').intern()));

        Iterator<ApplicationInfo> it = systemPackages.iterator();
        while (it.hasNext()) {
            ApplicationInfo appInfo = it.next();
            if (storedEvents.containsKey(toStorageKey(appInfo.packageName))) {
                String storedEventString = storedEvents.get(toStorageKey(appInfo.packageName));
                EventDispatcher.getInstance().getStorage().remove(toStorageKey(appInfo.packageName));
                long installTimestamp = EventDispatcher.getInstance().getInstallTime(appInfo.packageName);
                try {
                    JSONObject eventData = new JSONObject(storedEventString);
                    if (installTimestamp > 0L) {
                        eventData.put(decodeString(14, 726, '\u46fc').intern(), installTimestamp - (eventData.getLong(decodeString(9, 554, '\0').intern()) - RETENTION_MILLIS));
                    } else {
                        eventData.put(decodeString(15, 740, '\u4d23').intern(), System.currentTimeMillis() - (eventData.getLong(decodeString(9, 554, '\0').intern()) - RETENTION_MILLIS));
                    }
                    eventData.remove(decodeString(9, 554, '\0').intern());
                    sendEvent(decodeString(13, 854, '\u8afe').intern(), eventData);
                } catch (JSONException e) {
                    LogUtils.LogError(decodeString(15, 0, '\u80f1').intern(), decodeString(49, 755, '\u921d').intern() + e.getLocalizedMessage());
                }
            }
        }

        removeExpiredPackages();
    }

    /**
     * Removes stored install records that have exceeded their retention period.
     */
    private static void removeExpiredPackages() {
        Map<String, String> storedEvents = EventDispatcher.getInstance().getStorage().getMap(toStorageKey(decodeString(1, 725, '\0').intern()));
        Iterator<String> it = storedEvents.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            try {
                JSONObject eventData = new JSONObject(storedEvents.get(key));
                if (System.currentTimeMillis() > eventData.optLong(decodeString(9, 554, '\0').intern())) {
                    EventDispatcher.getInstance().getStorage().remove(key);
                }
            } catch (JSONException e) {
                LogUtils.LogError(decodeString(15, 0, '\u80f1').intern(), decodeString(50, 804, '\0').intern() + e.getLocalizedMessage());
            }
        }
    }

    // region Storage Key Helpers

    private static String toStorageKey(String suffix) {
        return decodeString(19, 890, '\0').intern() + suffix;
    }

    // region String Pool

    // Rebuilds a string from the pool by XOR with the key, the position and the given char.
    private static String decodeString(int length, int offset, char key) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) (stringPool[offset + i] ^ i * stringKey ^ key);
        }
        return new String(chars);
    }

    private static void initStringPool() {
        stringKey = 7947610274431858776L;
        stringPool = new char[]{};
    }

    // endregion
}
