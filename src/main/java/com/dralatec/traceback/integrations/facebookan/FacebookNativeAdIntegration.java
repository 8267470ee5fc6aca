/*
 * Tracks when Facebook native ads are shown and clicked without the host app changing its ad code.
 * The constructor posts a CacheHook to the main looper. CacheHook replaces NativeAd's static
 * WeakHashMap of views to ads with a subclass whose put calls installListenerWrapper, which puts a
 * NativeAdListener in front of the ad's current listener. On each impression that wrapper calls
 * reportImpression, which keys the ad by its hex hash, caches any destination URI found by
 * reflection and posts EVENT_AD_DISPLAYED. A click reuses the cache entry for the same hash and
 * posts EVENT_AD_CLICKED, so click data depends on an earlier impression.
 */
package com.dralatec.traceback.integrations.facebookan;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.SafeRunnable;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * Tracks impressions and clicks of Facebook native ads by wrapping the
 * listener of every native ad that gets registered with a view.
 */
class FacebookNativeAdIntegration extends FacebookAnIntegration {

    /**
     * Sits in front of the ad's original listener and forwards every callback to it after any
     * tracking work, so the host app's listener still gets the same events.
     */
    private final class NativeAdListener implements AdListener {

        /**
         * Source table for the instance decodeString; the call sites pick fixed indexes into it,
         * so reordering or resizing the array changes every decoded string.
         */
        private final byte[] listenerBytes = {
                58, 125, -21, -77, -45, 0, 3, -3, 82, -83, 14, -9, 10, -5, -5, 7, 71, -78, 13,
                -19, 11, -13, 17, 69, -73, -4, -3, -2, 13, -14, 0, 10, -6, 1, 4, 0, 2, 1, 11, 33, -38, -27, -2, -2, 3,
                -13, 0, 4, 29, -19, -19, 11, -13, 17, 25, -29, -10, -1, 15, -9, 9, -13, -27, -2, -2, 3, -13, 0, 4, -17,
                -17, 17, -12, 8, -15, 15, -13, 82, -7, -58, -3, 61, 7, -73, -10, 83, -78, -1, -5, 84, -65, -13, 78, -73,
                -5, -5, -1, 19, -13, 11, -2, 69, -79, 9, 70, -46, -19, -19, 11, -13, 17, 36, -35
        };
        /**
         * Only read as a decode argument in the impression error path and never changed.
         */
        private int seedB = 14;

        /**
         * Held weakly so the listener does not keep an ad alive; it is compared by identity with
         * each impression's ad to drop consecutive repeats.
         */
        private WeakReference<NativeAd> lastAd;

        /**
         * The listener that was on the ad before wrapping; it may be null, so every forward checks
         * it first.
         */
        private AdListener delegate;

        public NativeAdListener(AdListener listener) {
            this.delegate = listener;
        }

        @Override
        public final void onError(Ad ad, AdError adError) {
            if (this.delegate != null) {
                this.delegate.onError(ad, adError);
            }
        }

        @Override
        public final void onAdLoaded(Ad ad) {
            if (this.delegate != null) {
                this.delegate.onAdLoaded(ad);
            }
        }

        // Decodes one of the listener's obfuscated strings.
        private String decodeString(int offset, int length, int start) {
            // The first byte is 83 - start, and each later byte subtracts the next table entry,
            // reading from index 69 - offset upward; the output has length + 8 bytes, so length 0
            // gives 8 characters.
            int index = 68 - offset;
            byte[] out = new byte[length + 8];
            int last = out.length - 1;
            int value = 83 - start;
            int pos = 0;
            while (true) {
                index++;
                out[pos] = (byte) value;
                if (pos == last) {
                    // The String(byte[], int) constructor uses 0 as the high byte, so each byte
                    // becomes one character in the range 0 to 255.
                    return new String(out, 0);
                }
                value -= listenerBytes[index];
                pos++;
            }
        }

        @Override
        public final void onLoggingImpression(Ad ad) {
            try {
                // A non-native ad is reported as an integration error instead of being tracked,
                // but the delegate below is still called.
                if (!(ad instanceof NativeAd)) {
                    IntegrationUtils.sendErrorForIntegration(
                            decodeString((byte) -listenerBytes[112], (byte) -listenerBytes[2], listenerBytes[5]).intern(),
                            decodeString(listenerBytes[5], (byte) (listenerBytes[5] | 0x25), listenerBytes[6]).intern(),
                            decodeString(listenerBytes[15], listenerBytes[5], listenerBytes[18]).intern(),
                            null);
                } else {
                    NativeAd nativeAd = (NativeAd) ad;
                    // Report each ad only once in a row
                    if (this.lastAd == null || this.lastAd.get() != ad) {
                        // Stored before reporting, so a report that throws still suppresses the
                        // next repeat of the same ad.
                        this.lastAd = new WeakReference<>(nativeAd);
                        reportImpression(nativeAd);
                    }
                }
            } catch (Exception e) {
                // Any exception from tracking is reported and swallowed, so the forward to the
                // delegate below always runs.
                IntegrationUtils.sendErrorForIntegration(
                        decodeString((byte) -listenerBytes[112], (byte) -listenerBytes[2], listenerBytes[5]).intern(),
                        decodeString((byte) -listenerBytes[90], 23, (byte) this.seedB).intern(),
                        decodeString(listenerBytes[15], listenerBytes[5], listenerBytes[18]).intern(),
                        e);
            }
            if (this.delegate != null) {
                this.delegate.onLoggingImpression(ad);
            }
        }

        @Override
        public final void onAdClicked(Ad ad) {
            if (ad instanceof NativeAd) {
                NativeAd nativeAd = (NativeAd) ad;
                // This object holds only the hash; the URL fields come from the cache entry that
                // reportImpression wrote for the same hash, and with no such entry the click is
                // posted with the hash alone.
                JSONObject adJson = createAdJson(nativeAd);

                if (cache.get(adJson.optString(LocalEventConsts.EVENT_KEY_AD_HASH)) != null) {
                    IntegrationUtils.copyJSONEntries(
                            adJson,
                            (JSONObject) cache.get(adJson.optString(LocalEventConsts.EVENT_KEY_AD_HASH))
                    );
                }

                // The ad type and placement id are passed to putEventData together with the merged
                // JSON.
                LocalEventManager.post(LocalEventConsts.EVENT_AD_CLICKED,
                        putEventData(adJson, Advertising.AdType.NATIVE, nativeAd.getPlacementId()));
            }

            if (this.delegate != null) {
                this.delegate.onAdClicked(ad);
            }
        }
    }

    /**
     * Shared by all instances and resolved once under the class lock from the first ad wrapped;
     * later ads reuse that field.
     */
    private static Field listenerField = null;

    /**
     * The hook runs later on the main thread, so the map replacement always happens on that thread
     * whatever thread constructs this object.
     */
    FacebookNativeAdIntegration() {
        new Handler(Looper.getMainLooper()).post(new CacheHook(this));
    }

    /**
     * Returns true only when it has just replaced the listener. It returns false when the current
     * listener is already a NativeAdListener, or when reflection fails, in which case the error is
     * reported.
     */
    private boolean installListenerWrapper(NativeAd ad) {
        try {
            synchronized (FacebookNativeAdIntegration.class) {
                if (FacebookNativeAdIntegration.listenerField == null) {
                    FacebookNativeAdIntegration.listenerField = IntegrationUtils.getFirstFieldOfType(ad, AdListener.class);
                    FacebookNativeAdIntegration.listenerField.setAccessible(true);
                }
            }

            // The listener is read from the field because the wrapper needs the existing instance
            // to forward to.
            AdListener listener = (AdListener) FacebookNativeAdIntegration.listenerField.get(ad);

            // This check stops a wrapper from being wrapped again, which would report each
            // impression twice.
            if (!(listener instanceof NativeAdListener)) {
                ad.setAdListener(new NativeAdListener(listener));

                return true;
            }
        } catch (Exception e) {
            IntegrationUtils.sendErrorForIntegration(
                    decodeString((byte) (salt & 0x7f), encodedBytes[35], (short) 59),
                    decodeString(encodedBytes[77], encodedBytes[50], (short) (encodedBytes[50] | 0x7c)),
                    decodeString(encodedBytes[6], encodedBytes[5], (short) (encodedBytes[5] | 0x56)),
                    e);
        }

        return false;
    }

    /**
     * The ad's identity is its hashCode in hex, for example 255 becomes "ff". That string keys the
     * cache and links one ad's impression and click events.
     */
    private static JSONObject createAdJson(NativeAd ad) {
        JSONObject json = new JSONObject();
        try {
            json.put(LocalEventConsts.EVENT_KEY_AD_HASH, Integer.toHexString(ad.hashCode()));
        } catch (Exception e) {
            IntegrationUtils.sendErrorForIntegration(
                    decodeString((byte) (salt & 0x7f), encodedBytes[35], (short) 59),
                    decodeString((byte) 36, encodedBytes[50], (short) encodedBytes[50]),
                    decodeString(encodedBytes[6], encodedBytes[5], (short) (encodedBytes[5] | 0x56)),
                    e);
        }
        return json;
    }

    private void reportImpression(NativeAd ad) {
        // Two separate objects are built. adJson becomes the posted event, and cacheEntry
        // becomes the cache entry, so the two never share mutable state.
        JSONObject adJson = createAdJson(ad);
        JSONObject cacheEntry = createAdJson(ad);
        // Removing the entry first means an old entry for this hash does not outlive an impression
        // that finds no URI.
        this.cache.remove(cacheEntry.optString(LocalEventConsts.EVENT_KEY_AD_HASH));

        // Searches the ad's fields by reflection for a Uri that UriFieldChecker accepts, passing
        // one name in the list. The match callback does nothing, so only the returned field is
        // used.
        IntegrationUtils.ObjectField objectField = IntegrationUtils.getObjectField(ad, new UriFieldChecker(this), new IntegrationUtils.ObjectFilterCallback() {
            public final void onObjectFilterMatched(IntegrationUtils.ObjectField field) {
            }
        }, Arrays.asList(
                decodeString((byte) -encodedBytes[2], encodedBytes[77], (short) (salt + 4))
        ), 4);
        // The cast holds because the checker accepts only non-null Uri fields.
        String destinationUrl = objectField == null ? null : ((Uri) objectField.getValue()).toString();
        if (destinationUrl != null) {
            try {
                cacheEntry.put(LocalEventConsts.EVENT_KEY_DESTINATION_URL, destinationUrl);

                // When the URL starts with a given prefix, one of its query parameters is
                // URL-decoded with the decoded charset name and stored as the final URL.
                if (destinationUrl.startsWith(
                        decodeString((byte) -encodedBytes[112], (byte) (encodedBytes[68] - 1), (short) ((byte) (encodedBytes[68] - 1) | 6)))) {
                    cacheEntry.put(
                            LocalEventConsts.EVENT_KEY_FINAL_URL,
                            URLDecoder.decode(
                                    IntegrationUtils.getQueryParameter(
                                            destinationUrl,
                                            decodeString(encodedBytes[50], (byte) (encodedBytes[50] | 0x27), (short) 121)
                                    ),
                                    decodeString(encodedBytes[5], encodedBytes[53], (short) -encodedBytes[164])));
                }
            } catch (Exception e) {
                // The error is reported, and whatever fields were already set stay in the cache
                // entry.
                IntegrationUtils.sendErrorForIntegration(
                        decodeString((byte) (salt & 0x7f), encodedBytes[35], (short) 59),
                        decodeString((byte) (salt & 0x7e), encodedBytes[50], (short) (encodedBytes[50] | 0x5e)),
                        decodeString(encodedBytes[6], encodedBytes[5], (short) (encodedBytes[5] | 0x56)),
                        e);
            }

            // Cached after the try block, so the entry is saved even when the final-URL step
            // fails.
            this.cache.put(cacheEntry.optString(LocalEventConsts.EVENT_KEY_AD_HASH), cacheEntry);
        }

        // Since this hash's entry was removed above, any fields copied here are only those written
        // during this call.
        if (this.cache.get(adJson.optString(LocalEventConsts.EVENT_KEY_AD_HASH)) != null) {
            IntegrationUtils.copyJSONEntries(
                    adJson,
                    (JSONObject) this.cache.get(adJson.optString(LocalEventConsts.EVENT_KEY_AD_HASH))
            );
        }

        LocalEventManager.post(
                LocalEventConsts.EVENT_AD_DISPLAYED,
                putEventData(adJson, Advertising.AdType.NATIVE, ad.getPlacementId()));
    }

    /**
     * A mutable static that is only read as a decode argument.
     */
    private static int salt = 153;
    /**
     * Source table for the static decodeString; callers address it by fixed indexes.
     */
    private static final byte[] encodedBytes = {
            117, -67, -9, 89, -44, 1, 4, -2, 83, -82, 15, -14, 1, 12, -4, 8, 72, -71, 8, -17,
            12, 73, -72, -4, 79, -73, -8, 5, 2, 79, -69, -8, -2, 83, -77, 14, -18, 12, -12, 18, 70, -64, -2, 5, 2, -2,
            43, 12, 1, -63, 0, 12, -8, 16, -12, 4, -4, 4, 45, 2, 15, 26, -10, 5, 1, 3, 2, 12, 34, -37, -26, -1, -1, 4,
            -12, 1, 5, 30, -18, -18, 12, -12, 18, 26, -28, -9, 0, 16, -8, 10, -12, -26, -1, -1, 4, -12, 1, 5, -44, 1, 4,
            -2, 83, -64, -2, 1, -4, -4, 8, 72, -67, 0, -13, 0, 32, -28, 7, 77, -83, 6, 80, -73, -8, 5, 2, 4, -4, 4, -44,
            1, 4, -2, 83, -81, 14, -10, 5, 12, -1, -5, -4, 8, 72, -77, 14, -18, 12, -12, 18, 70, -64, -2, 69, -75, 4,
            -9, 0, 16, -8, 10, -12, -11, 3, 64, -55, 6, -1, -1, 4, -12, 1, 5, 62
    };

    // Decodes one of this class's obfuscated strings.
    private static String decodeString(byte length, int start, short offset) {
        // The first byte is start + 69, and each next byte is the previous one minus
        // encodedBytes[index] plus 1, with index starting at offset + 4; the output has length + 4
        // bytes, so length 0 gives 4 characters.
        int value = start + 69;
        int index = offset + 4;
        byte[] out = new byte[length + 4];
        int last = out.length - 1;
        int pos = 0;
        out[pos] = (byte) value;
        while (pos != last) {
            pos++;
            value = value - encodedBytes[index] + 1;
            index++;
            out[pos] = (byte) value;
        }
        // The result is interned, so equal decoded strings share one instance.
        return new String(out, 0).intern();
    }

    // Replaces NativeAd's static view-to-ad map so every registered ad gets its listener wrapped.
    private static final class CacheHook extends SafeRunnable {

        /**
         * Source table for the hook's own decodeString, separate from the outer tables.
         */
        private static final byte[] hookBytes = {
                117, -50, 88, -44, 5, 1, 3, 2, 12, 34, -37, -26, -1, -1, 4, -12, 1, 5, 30, -18,
                -18, 12, -12, 18, 26, -28, -9, 0, 16, -8, 10, -12, -26, -1, -1, 4, -12, 1, 5, -44, 1, 4, -2, 83, -82, 15,
                -14, 1, 12, -4, 8, 72, -84, 6, 81, -77, 14, -18, 12, -12, 18, 70, -64, -2, -14
        };

        /**
         * Lets the replacement map call installListenerWrapper on the integration that created
         * this hook.
         */
        final FacebookNativeAdIntegration owner;

        CacheHook(FacebookNativeAdIntegration owner) {
            this.owner = owner;
        }

        @Override
        public final void safeRun() {
            try {
                // The map is a static field of NativeAd, so it is found by type and read and
                // written with a null receiver.
                Field field =
                        IntegrationUtils.getFirstFieldOfType(NativeAd.class, WeakHashMap.class, Modifier.STATIC, 0);
                field.setAccessible(true);

                WeakHashMap old = (WeakHashMap) field.get(null);

                // The replacement starts with the old map's entries and overrides only put, so
                // lookups and removals behave as before.
                field.set(null, new WeakHashMap(old) {

                    @Override
                    public final Object put(Object key, Object value) {
                        View view = (View) key;
                        WeakReference ref = (WeakReference) value;

                        if (ref != null) {
                            final NativeAd ad = (NativeAd) ref.get();

                            if (ad != null) {
                                // When the wrap succeeds, a second attempt is posted to the
                                // current thread's looper; it wraps again only if the listener
                                // found then is no longer a NativeAdListener, such as one set
                                // again after this put.
                                if (CacheHook.this.owner.installListenerWrapper(ad)) {
                                    new Handler().post(new SafeRunnable() {
                                        @Override
                                        public final void safeRun() {
                                            CacheHook.this.owner.installListenerWrapper(ad);
                                        }
                                    });
                                }
                            }
                        }

                        // The original key and reference are stored unchanged, so NativeAd's
                        // lookups see the same contents.
                        return super.put(view, ref);
                    }
                });
            } catch (Exception e) {
                // If hooking fails, the error is reported and no ad from this instance is ever
                // wrapped, since nothing else installs the wrapper.
                IntegrationUtils.sendErrorForIntegration(
                        decodeString(hookBytes[56], hookBytes[27], hookBytes[27]).intern(),
                        decodeString(hookBytes[27], hookBytes[4], hookBytes[7]).intern(),
                        decodeString(hookBytes[5], hookBytes[14], (byte) (hookBytes[14] | 0x11)).intern(),
                        e);
            }
        }

        // Decodes one of the hook's obfuscated strings.
        private static String decodeString(short start, int offset, int lengthBase) {
            // The output length is 29 - lengthBase and reading starts at index offset * 7 + 4; the
            // first byte is start + 69 and each next byte subtracts a table entry and adds 1, so
            // lengthBase 0 gives 29 bytes.
            int value = start + 69;
            byte[] out = new byte[29 - lengthBase];
            int last = out.length - 1;
            int pos = 0;
            int index = offset * 7 + 4;
            while (true) {
                out[pos] = (byte) value;
                if (pos == last) {
                    return new String(out, 0);
                }
                value = value - hookBytes[index] + 1;
                index++;
                pos++;
            }
        }
    }
}
