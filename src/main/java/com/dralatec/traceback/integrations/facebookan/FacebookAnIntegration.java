/*
 * Implements a TracebackListener for the Facebook ads SDK and fills ad event JSON for the tracking
 * layer. initialize must run first: it sets the static integrationName and creates the ad tracker,
 * event tracker and native ad helper. putEventData stamps an event with the placement id, the ad
 * type and the name and versions from the getters. isTrackableUrl screens click URLs by prefix,
 * both raw and URL-decoded. findMatchingString searches an object's declared fields for a value
 * that matchVersionString accepts. Fixed text comes from decodeString reading the shared
 * stringTable, including decodedConstant, which is built once at class load.
 */
package com.dralatec.traceback.integrations.facebookan;

import android.content.Context;
import android.text.TextUtils;

import com.facebook.ads.internal.AdSdkVersion;
import com.facebook.ads.internal.DisplayAdController;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.TracebackListener;
import com.dralatec.traceback.attribution.AdEventTracker;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

class FacebookAnIntegration implements TracebackListener {

    private FacebookAdTracker adTracker;

    private AdEventTracker eventTracker;

    private FacebookNativeAdIntegration nativeAdIntegration;

    HashMap cache = new HashMap<>();

    /**
     * The integration's name, read by the activity descriptor that FacebookAdTracker builds.
     */
    static String integrationName;

    @Override
    public void initialize(Context context) {
        // The static name is shared by every instance, and each call replaces all three helpers,
        // dropping any earlier ones.
        integrationName = getListenerName();
        this.adTracker = new FacebookAdTracker();
        this.eventTracker = new AdEventTracker();
        this.nativeAdIntegration = new FacebookNativeAdIntegration();
    }

    @Override
    public String getListenerName() {
        // The string is rebuilt on every call, but decodeString interns it, so repeated calls
        // return the same instance. lengthBase 539 gives 547 - 539 = 8 characters.
        return decodeString((byte) stringTable[803], 306, 539);
    }

    @Override
    public String getListenerVersion() {
        return decodeString((byte) stringTable[385], 910, 542);
    }

    @Override
    public String getSdkVersion() {
        // Returns null when the field lookup or the read fails, because every Throwable is
        // swallowed.
        String sdkVersion = null;
        try {
            Field sdkVersionField =
                    IntegrationUtils.getFirstFieldOfType(AdSdkVersion.class, String.class);
            // get(null) reads a static field. A null field from the lookup, or a non-static field,
            // throws here and ends in the null result.
            sdkVersion = (String) sdkVersionField.get(null);
        } catch (Throwable ignored) {
        }
        return sdkVersion;
    }

    @Override
    public String getMinSdkVersion() {
        // Shares its seed with getMaxSdkVersion. Only the table offset differs, and both give 547
        // - 541 = 6 characters.
        return decodeString((byte) -stringTable[322], 931, 541);
    }

    @Override
    public String getMaxSdkVersion() {
        return decodeString((byte) -stringTable[322], 1013, 541);
    }

    @Override
    public void shutdown() {
    }

    /**
     * Mutates and returns the same JSONObject. On a JSONException the remaining puts are skipped,
     * but keys already written stay.
     */
    final JSONObject putEventData(JSONObject jsonEvent, Advertising.AdType type, String placementId) {
        try {
            // lengthBase 536 yields an 11-character key.
            jsonEvent.put(decodeString((byte) stringTable[15], 914, 536), placementId);
            // On Android, JSONObject.put with a null value removes the key, so a null type leaves
            // no ad type entry. The same holds for a null SDK version below.
            jsonEvent.put(LocalEventConsts.EVENT_KEY_AD_TYPE, (type == null) ? null : type.getValue());
            jsonEvent.put(LocalEventConsts.EVENT_KEY_INTEGRATION, getListenerName());
            jsonEvent.put(LocalEventConsts.EVENT_KEY_IV, getListenerVersion());
            jsonEvent.put(LocalEventConsts.EVENT_KEY_SIV, getSdkVersion());
        } catch (JSONException e) {
            LogUtils.LogError(decodeString((byte) -stringTable[7], 886, 522), decodeString((byte) stringTable[35], 215, 520) + e.getLocalizedMessage());
        }
        return jsonEvent;
    }

    /**
     * Null or empty input returns false before any decoding. Otherwise the raw URL must start with
     * one of two decoded prefixes and also pass isDecodedUrl.
     */
    static boolean isTrackableUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        byte seed = (byte) stringTable[803];
        // The offset is 0x348 OR the signed seed byte, and the length base comes from masking that
        // offset with 0xeb7. Both therefore depend on one table entry.
        short offset = (short) (seed | 0x348);
        boolean hasKnownPrefix = url.startsWith(decodeString(seed, offset, (short) (offset & 0xeb7)))
                || url.startsWith(decodeString((byte) stringTable[803], (short) -stringTable[1], 531));
        return hasKnownPrefix && isDecodedUrl(url);
    }

    static boolean isDecodedUrl(String url) {
        try {
            // URLDecoder throws on an unknown charset name or a malformed percent escape. Catching
            // Exception keeps the original string in either case.
            url = URLDecoder.decode(url, decodeString((byte) (stringTable[538] + 1), 859, 542));
        } catch (Exception e) {
            // Keep the url undecoded.
        }

        // An empty result after decoding counts as not trackable.
        if (!TextUtils.isEmpty(url)) {
            if (url.startsWith(decodeString((byte) stringTable[803], 88, 489))) {
                return true;
            }
            return url.startsWith(decodeString((byte) stringTable[803], (short) stringTable[9], (short) (stringTable[9] | 0x1e8)));
        }
        return false;
    }

    /**
     * Walks the object's fields using the checker and getter below, with one decoded name and the
     * value 4 passed through to IntegrationUtils. Returns null when no field qualifies.
     */
    final String findMatchingString(Object object) {
        IntegrationUtils.ObjectField first = IntegrationUtils.getObjectField(object,
                new IntegrationUtils.ObjectFieldChecker() {
                    @Override
                    public final boolean check(IntegrationUtils.ObjectField objectField) {
                        if (objectField.getValue() != null) {
                            // The same matcher runs again on the found value below, so the
                            // checker and the returned value always agree.
                            return matchVersionString(objectField.getValue()) != null;
                        }
                        return false;
                    }
                }, new IntegrationUtils.FieldGetter() {
                    @Override
                    public final Field[] get(Object object) {
                        // getDeclaredFields lists only fields declared on the runtime class
                        // itself, so inherited fields are not offered to the checker.
                        return object.getClass().getDeclaredFields();
                    }
                }, Arrays.asList(decodeString((byte) -stringTable[244], 874, 534)), 4);
        if (first == null) {
            return null;
        }
        // Rerunning the matcher turns the found field value into the matched string rather than
        // the raw object.
        return matchVersionString(first.getValue());
    }

    private static String matchVersionString(Object object) {
        // With key 231 (0xE7), key & 0x3b8 = 160, so the pattern is read from offset 160 with 547
        // - 535 = 12 characters. Changing key moves this offset.
        String pattern = decodeString((byte) (stringTable[439] + 1), (short) (key & 0x3b8), 535);
        try {
            // When the SDK class loads, a non-controller object returns null here. The String
            // check below runs only after a NoClassDefFoundError.
            if (!DisplayAdController.class.isInstance(object)) {
                return null;
            }
            return IntegrationUtils.getFirstString(object, pattern);
        } catch (NoClassDefFoundError e) {
            // Facebook SDK class missing; fall back to matching the object itself.
        }
        if (String.class.isInstance(object)) {
            String versionString = (String) object;
            // matches() requires the whole string to fit the pattern, not just a prefix.
            if (Pattern.compile(pattern).matcher(versionString).matches()) {
                return versionString;
            }
        }
        return null;
    }

    /**
     * Every decoded string is read from this shared table. A string starting at offset o with
     * length n uses entries o+4 through o+n+2.
     */
    private static final byte[] stringTable = {35, -58, -38, 5, -4, -1, 3, -42, -11, 0, 64, 1, -11, 9, -15, 13, -3, 5, -3, -44,
            45, -3, 5, -3, -46, 43, 12, 0, -4, 3, -57, -11, 0, 62, -63, 56, -5, 2, 2, -3, 13, 0, -4, -61, 53, 12, -2,
            -62, 50, 3, 15, -68, 50, 3, -5, 4, 5, 7, -6, -6, 2, 14, -4, -1, 3, -42, -11, 0, 64, 1, -11, 9, -15, 13, -3,
            5, -3, 0, 0, 0, 0, 107, -18, -25, 36, 3, -44, 29, 19, -19, -6, -52, -4, -1, 3, -42, -11, 0, 64, 1, -11, 9,
            -15, 13, -3, 5, -3, -44, 45, -3, 5, -3, -46, 43, 12, 0, -4, -54, -11, 0, 62, -63, 56, -5, 2, 2, -3, 13, 0,
            -4, -61, 53, 12, -2, -62, 50, 3, 15, -68, 50, 3, -5, 4, 5, 7, -6, -6, 2, 14, 0, 116, -93, 67, -2, 19, -17,
            5, -72, 8, 76, -75, -9, 91, 2, -54, 52, 8, -57, 52, -3, 8, -57, -2, 5, -4, 0, 0, 0, 96, -3, -70, 8, 76, 5,
            -9, -11, 10, -9, -62, 76, -18, -28, 35, 5, -13, 11, -23, 29, -6, -67, -9, 1, 28, 0, -29, 7, 78, -7, -10, 1,
            1, 3, 5, -9, -1, -61, 2, -9, 91, 45, 0, -3, 3, -82, 67, 15, -13, -4, 19, -11, 5, -7, -71, 69, 17, -17, 9, 6,
            -84, 74, 9, -4, -1, -52, -26, 0, 0, 106, 1, -18, 2, 16, 0, -84, 29, -29, 7, -1, 1, -7, 11, -11, 69, 9, -11,
            12, -11, 1, -16, -3, -9, -6, 44, -2, 3, -1, -1, -9, 9, 6, -76, 34, 9, -4, -1, -32, 69, 1, -2, -9, 5, -7, 2,
            -3, 19, -81, 76, -18, -25, 36, 3, -44, 29, 19, -19, -56, 0, 18, 116, -66, -5, 2, 2, -3, 13, 0, -4, -14, 5,
            -10, 11, 8, -73, 69, -14, 15, -32, 21, 4, -8, 10, 6, -1, -76, 62, 15, -7, -11, 17, -11, 6, -1, -70, 1, -9,
            91, -114, 109, -21, 17, -82, 84, -18, -28, 28, -25, 36, 3, -80, 29, -29, 84, -18, -25, 36, 3, -53, -50, 107,
            -18, -25, 36, 3, -80, 29, -29, 70, 15, -7, -11, 17, -11, 6, -1, -70, 75, 1, -18, 2, 16, 0, -75, -9, 91,
            -114, 0, 107, -2, 7, -89, 91, -114, 0, 0, 109, -21, 17, -82, 84, -18, -28, 28, -15, 33, -5, 3, -13, -69, 29,
            -29, 15, 55, -4, -1, 3, -42, 33, -44, 46, -2, -44, 46, 22, 1, -5, 3, -13, -10, -28, 30, -2, 3, -2, -58, 5,
            54, -50, 4, 56, -44, -50, 0, 0, 109, -21, 17, -82, 84, -18, -28, 28, -19, 33, -11, 9, -34, 29, 5, -3, -75,
            29, -29, 15, 55, -4, -1, 3, -42, 33, -44, 46, -2, -44, 46, 18, 1, -11, 9, -15, 13, -3, 5, -3, -16, -28, 30,
            -2, 3, -2, -58, 5, 54, -50, 4, 56, -44, -50, 0, 0, 109, -21, 17, -82, 84, -18, -21, 20, 19, -17, 5, -3, 14,
            -83, 29, -29, 68, 11, -12, 18, -8, -8, 9, 6, -70, 57, -2, 15, -47, 39, -7, 8, -8, 9, 6, -1, -49, 55, -37,
            13, 6, -25, 19, 12, -8, -61, -1, 65, 12, -7, -1, -69, 2, 50, -43, 45, -47, 59, 5, 0, -9, 13, -42, 12, -7,
            -1, -30, 63, -12, 19, -17, 5, -64, 76, -18, -28, 28, -15, 33, -5, 3, -13, -60, 18, -50, 0, 0, 96, -3, -70,
            8, -7, 83, -18, -21, 20, 19, -17, 5, -3, 14, -74, -9, 91, -114, 0, 0, 0, 107, -18, -21, 20, 19, -17, 5, -3,
            14, -83, 29, -29, 68, 11, -12, 18, -8, -8, 9, 6, -70, 57, -2, 15, -47, 39, -7, 8, -8, 9, 6, -1, -49, 55,
            -37, 13, 6, -25, 19, 12, -8, -61, -1, 65, 12, -7, -1, -69, 2, 50, -43, 45, -47, 59, 5, 0, -9, 13, -42, 12,
            -7, -1, -30, 63, -12, 19, -17, 5, -64, 76, -18, -28, 28, -19, 33, -11, 9, -34, 29, 5, -3, -66, 18, -50, 0,
            0, 0, 96, -3, -70, 8, 76, -18, -21, 20, 19, -17, 5, -3, 14, -74, -9, 91, -114, 0, 0, 0, 0, 109, -21, 17,
            -82, 84, -18, -28, 35, 5, -13, 11, -23, 29, -6, -76, 29, -29, 68, 1, -2, 12, -11, 1, -16, -3, -9, -6, 44,
            -2, 3, -1, -1, -9, 9, 6, -76, 76, -18, -21, 20, 19, -17, 5, -3, 14, -24, -43, 45, -47, 69, 2, -19, 17, 1,
            -2, -9, 5, -7, -63, 76, -18, -21, 20, 19, -17, 5, -3, 14, -24, -43, 45, -47, 59, 5, -10, 1, 19, -41, 23,
            -62, -1, 69, -3, 5, -3, -46, -22, 2, -9, 11, -11, 21, -12, 0, 18, -50, 0, 0, 0, 116, -116, 0, 0, 116, -116,
            0, 0, 96, -3, -70, 8, 76, -18, -21, 20, 19, -17, 5, -3, 14, -74, -9, 91, -114, 0, 0, 0, 107, -18, -25, 36,
            3, -44, 29, 19, -19, -6, -52, -1, -14, -25, 11, -4, -1, 3, -42, -11, 0, 68, 1, -5, 3, -13, 12, -2, -63, 56,
            -5, 2, 2, -3, 13, 0, -4, -61, -4, 0, -2, -1, -11, -33, 38, 27, 2, 2, -3, 13, 0, -4, -42, 35, -24, 29, 10, 1,
            -15, 9, -9, 13, -4, 4, -4, 3, -4, -11, 2, 2, 8, -8, 9, 6, -43, 27, 0, 0, 0, 116, 0, 0, 116, -6, 4, 0, -4, 2,
            0, 0, 0, 107, -18, -25, 36, 3, -44, 29, 19, -19, -6, -52, 0, 107, -18, -28, 28, -25, 36, 3, -72, 75, 1, -18,
            2, 16, 0, -75, 18, 54, -61, 29, -29, 7, 67, 9, -76, 20, 54, -61, 29, -29, 84, -18, -21, 20, 19, -17, 5, -3,
            14, -24, -43, 45, -34, -81, -12, 16, -7, 18, 54, -61, 29, -29, 84, -18, -28, 35, 5, -13, 11, -23, 29, -6,
            -49, -6, 4, 5, -9, 2};

    /**
     * Not final and read by the decode calls in matchVersionString and the static block. Both
     * stringTable and key are declared above the static block, so they are set before it runs.
     * Moving them below would make that block read an uninitialized table.
     */
    private static int key = 231;

    // Each character is the running sum of the table bytes starting after the seed value.
    private static String decodeString(short seed, int offset, int lengthBase) {
        // For example, lengthBase 539 gives 8. Above 547 the array size is negative and throws.
        // Exactly 547 gives length 0, and the first store below then throws out of bounds.
        int length = 547 - lengthBase;
        // The first character depends only on the seed. The table supplies the differences for the
        // characters after it.
        int value = 125 - seed;
        // The first difference is read 4 entries past the offset.
        int index = offset + 4;
        byte[] decoded = new byte[length];
        int last = length - 1;
        int position = -1;
        while (true) {
            position++;
            // The running sum is truncated to a byte, so it wraps modulo 256.
            decoded[position] = (byte) value;
            // The loop checks for the end before reading the table, so a string of n characters
            // reads only n - 1 entries.
            if (position == last) {
                break;
            }
            // An index past the table end throws ArrayIndexOutOfBoundsException. Offsets and
            // lengths must stay inside the array.
            value += stringTable[index];
            index++;
        }
        // The hibyte constructor with 0 maps each byte to a char in 0–255, so negative bytes
        // become 128–255. intern() returns the canonical instance.
        return (new String(decoded, 0).intern());
    }

    /**
     * Assigned only in the static block below, so the value is fixed once the class loads. There,
     * key << 2 = 924, so that part is read from index 928.
     */
    static final String decodedConstant;

    static {
        // Built once at class load. Decoded parts alternate with LocalEventConsts keys, so the
        // order of the parts sets the final text.
        // If any decode throws here, class initialization fails and the class cannot be used.
        decodedConstant = decodeString((byte) stringTable[237], 313, (short) stringTable[9])
                + LocalEventConsts.EVENT_KEY_DESTINATION_URL
                + decodeString((short) 86, 976, 529)
                + decodeString((byte) stringTable[150], 171, 502)
                + decodeString((byte) stringTable[150], (short) -stringTable[322], 531)
                + LocalEventConsts.EVENT_KEY_FINAL_URL
                + decodeString((short) 86, 998, 531)
                + decodeString((byte) stringTable[150], (short) (key << 2), 542)
                + decodeString((byte) stringTable[150], 936, 532)
                + LocalEventConsts.EVENT_KEY_CLICK_SOURCE
                + decodeString((short) 86, 967, 537)
                + decodeString((byte) stringTable[150], 928, 543)
                + decodeString((byte) stringTable[150], 241, 483)
                + decodeString((byte) stringTable[150], 145, 531)
                + decodeString((byte) stringTable[150], 950, 529)
                + decodeString((byte) stringTable[150], 304, 544)
                + decodeString((byte) stringTable[9], (short) (stringTable[9] | 993), 541);
    }
}
