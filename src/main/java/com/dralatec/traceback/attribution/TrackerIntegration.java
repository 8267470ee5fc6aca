/*
 * Detects which of four attribution tracker SDK classes can be loaded and starts the matching
 * attribution path for each one found. getInstance lazily builds one shared resolver under a class
 * lock, choosing ProductionClassResolver, which returns class literals, when
 * ProductionMode.isEnabled() is true, and otherwise ReflectiveClassResolver, which calls
 * Class.forName on decoded names. initTrackers runs the four check methods, each true only if its
 * class getter returns without throwing, then posts work to the main looper: Tracker configuration
 * when that check passes, and a task that dispatches a referrer saved in shared preferences.
 * storeReferrer writes that referrer, hasStoredReferrer and the posted task read it, and the task
 * clears it after dispatch. Failures in initTrackers and trackAttribution are reported through
 * IntegrationUtils instead of being thrown.
 */
package com.dralatec.traceback.attribution;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.adjust.sdk.Adjust;
import com.appsflyer.AppsFlyerLib;
import com.kochava.base.Tracker;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import net.singular.sdk.Singular;

import org.json.JSONObject;

public abstract class TrackerIntegration {

    /**
     * Holds the single resolver shared by every caller; it is set once and never replaced.
     */
    private static ReflectiveClassResolver instance;

    public static ReflectiveClassResolver getInstance() {
        // The null check and assignment share the class lock so two concurrent first calls cannot
        // each build a resolver.
        synchronized (TrackerIntegration.class) {
            if (instance == null) {
                // The choice is fixed on the first call; later changes to ProductionMode do not
                // swap the instance.
                if (ProductionMode.isEnabled()) {
                    instance = new TrackerIntegration.ProductionClassResolver();
                } else {
                    instance = new TrackerIntegration.ReflectiveClassResolver();
                }
            }
        }

        return instance;
    }

    public final void initTrackers(final Context context) {
        // Any throw here jumps to the catch and skips every later step, including posting the
        // referrer task.
        try {
            if (checkAppsFlyer()) {
                AppsFlyerAttribution.scheduleAttributionFetch(context);
            }
            if (checkAdjust()) {
                AdjustInitializer.initialize();
            }
            if (checkKochava()) {
                AttributionBridge.ReflectiveResolver resolver = AttributionBridge.getResolver();
                Handler handler = new Handler(Looper.getMainLooper());
                // Tracker.configure is deferred to the main thread through ResolverRunnable rather
                // than run on the caller's thread.
                handler.post(new TrackerIntegration.ResolverRunnable(resolver));
            }
            if (checkSingular()) {
                SingularAttribution.start();
            }

            // Posted whatever trackers were found; since it goes to the same main looper after the
            // Tracker task, it runs after that task.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new SafeRunnable() {
                // These four chars form the key that CharPairCipher.decrypt receives for every
                // pair.
                private static final char KEY_0 = '\u2304';
                private static final char KEY_1 = '\ufbeb';
                private static final char KEY_2 = '\u189e';
                private static final char KEY_3 = '\ubdee';

                @Override
                public void safeRun() {
                    // When a referrer is stored, extraData gets the raw referrer under one key and
                    // then each parsed pair, so a parsed key equal to that key overwrites the raw
                    // value.
                    SharedPreferences prefs = TracebackPreferences.getPrefs(context);
                    String referrer = prefs.getString(decodeString(8, 126, '\0').intern(), null);
                    if (referrer != null) {
                        Map<String, String> extraData = new HashMap<>();
                        extraData.put(decodePairs("").intern(), referrer);
                        extraData.putAll(parseParams(referrer));
                        EventDispatcher.getInstance().dispatch(decodePairs("").intern(), extraData, null);
                        // Passing null removes the preference; since this runs only after dispatch
                        // returns, a throw from dispatch leaves the referrer stored for a later
                        // run.
                        storeReferrer(context, null);
                    }
                }

                // Deciphers the input two chars at a time; the first decoded char holds the length.
                private String decodePairs(String encoded) {
                    char[] chars = encoded.toCharArray();
                    char[] decoded = new char[chars.length];
                    char[] pair = new char[2];
                    // Reads chars[i + 1] on each step, so the input length must be even.
                    for (int i = 0; i < chars.length; i += 2) {
                        pair[0] = chars[i];
                        pair[1] = chars[i + 1];
                        CharPairCipher.decrypt(pair, KEY_0, KEY_1, KEY_2, KEY_3);
                        decoded[i] = pair[0];
                        decoded[i + 1] = pair[1];
                    }
                    // The length held in decoded[0] must not exceed chars.length - 1, or the
                    // String constructor throws.
                    return new String(decoded, 1, decoded[0]);
                }
            });
        } catch (Throwable throwable) {
            // The throwable is reported along with three decoded strings and is not rethrown.
            IntegrationUtils.sendErrorForIntegration(decodeString(25, 0, '\u5768').intern(), decodeString(30, 25, '\ub795').intern(), decodeString(11, 55, '\0').intern(), throwable);
        }

    }

    /**
     * Each getter returns its tracker's Class or throws; the check methods treat any throw as that
     * tracker being absent.
     */
    protected abstract Class getAppsFlyerClass() throws ClassNotFoundException;

    protected abstract Class getAdjustClass() throws ClassNotFoundException;

    protected abstract Class getKochavaClass() throws ClassNotFoundException;

    protected abstract Class getSingularClass() throws ClassNotFoundException;

    static class ReflectiveClassResolver extends TrackerIntegration {

        /**
         * Source table that decodeClassName slices by start and length.
         */
        private static char[] classNameChars = {};

        // Rebuilds a class name from the encoded table: {start, length, offset, rotation}.
        private static String decodeClassName(int[] params, String flags, boolean reverse) {
            byte[] flagBytes;
            try {
                flagBytes = flags.getBytes("");
            } catch (UnsupportedEncodingException e) {
                throw sneakyThrow(e);
            }
            int start = params[0];
            int length = params[1];
            int offset = params[2];
            int rotation = params[3];
            char[] chars = new char[length];
            System.arraycopy(classNameChars, start, chars, 0, length);
            // Each output char is twice the input char, plus one when its flag byte is 1, minus
            // the previous output char; for inputs 3 and 5 with flags 0 and 1 this gives 6, then
            // 10 + 1 - 6 = 5.
            if (flagBytes != null) {
                char[] decoded = new char[length];
                char previous = '\0';
                for (int i = 0; i < length; i++) {
                    if (flagBytes[i] == 1) {
                        decoded[i] = (char) ((chars[i] << 1) + 1 - previous);
                    } else {
                        decoded[i] = (char) ((chars[i] << 1) - previous);
                    }
                    previous = decoded[i];
                }
                chars = decoded;
            }
            // Rotates left by rotation places: for "abcde" and rotation 2, "ab" moves to the end
            // and the result is "cdeab".
            if (rotation > 0) {
                char[] copy = new char[length];
                System.arraycopy(chars, 0, copy, 0, length);
                System.arraycopy(copy, 0, chars, length - rotation, rotation);
                System.arraycopy(copy, rotation, chars, 0, length - rotation);
            }
            // Runs after the rotation, and the offset shift runs last; changing this order changes
            // the decoded name.
            if (reverse) {
                char[] reversed = new char[length];
                for (int i = 0; i < length; i++) {
                    reversed[i] = chars[length - i - 1];
                }
                chars = reversed;
            }
            if (offset > 0) {
                for (int i = 0; i < length; i++) {
                    chars[i] -= params[2];
                }
            }
            return new String(chars);
        }

        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }

        @Override
        protected Class getAppsFlyerClass() throws ClassNotFoundException {
            return Class.forName(decodeClassName(new int[]{}, "", false).intern());
        }

        @Override
        protected Class getAdjustClass() throws ClassNotFoundException {
            // Differs from the AppsFlyer getter only in passing true, so the decoded chars are
            // also reversed.
            return Class.forName(decodeClassName(new int[]{}, "", true).intern());
        }

        @Override
        protected Class getKochavaClass() throws ClassNotFoundException {
            return Class.forName(decodeClassName(new int[]{}, "", false).intern());
        }

        @Override
        protected Class getSingularClass() throws ClassNotFoundException {
            return Class.forName(decodeClassName(new int[]{}, "", true).intern());
        }
    }

    /**
     * Extends ReflectiveClassResolver so getInstance can return either kind through one type.
     */
    static final class ProductionClassResolver extends ReflectiveClassResolver {

        @Override
        protected final Class getAppsFlyerClass() throws ClassNotFoundException {
            return AppsFlyerLib.class;
        }

        @Override
        protected final Class getAdjustClass() throws ClassNotFoundException {
            return Adjust.class;
        }

        @Override
        protected final Class getKochavaClass() throws ClassNotFoundException {
            return Tracker.class;
        }

        @Override
        protected final Class getSingularClass() throws ClassNotFoundException {
            return Singular.class;
        }
    }

    static class ResolverRunnable implements Runnable {
        private final AttributionBridge.ReflectiveResolver resolver;

        public ResolverRunnable(AttributionBridge.ReflectiveResolver resolver) {
            this.resolver = resolver;
        }

        @Override
        public void run() {
            // Registers the resolver as the install referrer receiver; setStartCalled runs only
            // after configure returns, so a throw from configure leaves the flag unset.
            Tracker.configure(new Tracker.Configuration()
                    .setInstallReferrerDataReceiver(resolver)
            );
            resolver.setStartCalled(true);
        }
    }

    public static void trackAttribution(Context context, JSONObject data) {
        try {
            // Uses the shared resolver, so the AppsFlyer check follows the same production or
            // reflective choice as initTrackers.
            if (((TrackerIntegration) TrackerIntegration.getInstance()).checkAppsFlyer()) {
                AppsFlyerAttribution.putAppsFlyerUid(context, data);
            }
        } catch (Throwable throwable) {
            IntegrationUtils.sendErrorForIntegration(decodeString(25, 0, '\u5768').intern(), decodeString(26, 66, '\0').intern(), decodeString(9, 92, '\u32be').intern(), throwable);
        }
    }

    public static boolean hasStoredReferrer(Context context) {
        // Uses the same key as storeReferrer and the posted task.
        return TracebackPreferences.getPrefs(context).getString(decodeString(8, 126, '\0').intern(), null) != null;
    }

    public static void storeReferrer(Context context, String referrer) {
        // commit writes synchronously and its boolean result is ignored.
        TracebackPreferences.getPrefs(context).edit().putString(decodeString(8, 126, '\0').intern(), referrer).commit();
    }

    private static long xorKey = -7415043743438917241L;
    private static char[] encodedChars = {};


    private static String decodeString(int length, int offset, char xor) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            // The 64-bit product i * xorKey is cut to its low 16 bits by the char cast; at i = 0
            // that term is zero, so the first char is encodedChars[offset] ^ xor, and offset +
            // length must not exceed encodedChars.length.
            chars[i] = (char) ((int) encodedChars[offset + i] ^ (i * xorKey) ^ xor);
        }
        return new String(chars);
    }

    private static HashMap<String, String> parseParams(String referrer) {
        HashMap<String, String> res = new HashMap<>();
        // String.split takes a regular expression, so the decoded separator is matched as a
        // pattern.
        String[] params = referrer.split(decodeString(1, 101, '\u8391').intern());
        for (String param : params) {
            try {
                String[] keyValue = param.split(decodeString(1, 102, '\0').intern());
                // A param with no separator yields one piece, so index 1 throws and the param is
                // logged and skipped; an empty referrer fails this way, extra pieces after the
                // second are dropped, and a repeated key keeps its last value.
                res.put(keyValue[0], keyValue[1]);
            } catch (Exception e) {
                LogUtils.LogError(decodeString(25, 0, '\u5768').intern(), decodeString(23, 103, '\0').intern() + param, e);
            }
        }

        return res;
    }

    private boolean checkAppsFlyer() {
        // success becomes true only after both the getter and the debug log return, so a throw
        // from either yields false.
        boolean success = false;
        try {
            getAppsFlyerClass();
            LogUtils.LogDebug(decodeString(25, 0, '\u5768').intern(), decodeString(23, 134, '\0').intern());
            success = true;
        } catch (Throwable throwable) {
            LogUtils.LogDebug(decodeString(25, 0, '\u5768').intern(), decodeString(28, 157, '\u2f6a').intern());
        }
        return success;
    }

    private boolean checkAdjust() {
        boolean success = false;
        try {
            getAdjustClass();
            LogUtils.LogDebug(decodeString(25, 0, '\u5768').intern(), decodeString(20, 185, '\u7a53').intern());
            success = true;
        } catch (Throwable throwable) {
            LogUtils.LogDebug(decodeString(25, 0, '\u5768').intern(), decodeString(25, 205, '\0').intern());
        }
        return success;
    }

    private boolean checkKochava() {
        boolean success = false;
        try {
            getKochavaClass();
            LogUtils.LogDebug(decodeString(25, 0, '\u5768').intern(), decodeString(21, 230, '\0').intern());
            success = true;
        } catch (Throwable throwable) {
            LogUtils.LogDebug(decodeString(25, 0, '\u5768').intern(), decodeString(26, 251, '\u9de1').intern());
        }
        return success;
    }

    private boolean checkSingular() {
        boolean success = false;
        try {
            getSingularClass();
            LogUtils.LogDebug(decodeString(25, 0, '\u5768').intern(), decodeString(22, 277, '\u580e').intern());
            success = true;
        } catch (Throwable throwable) {
            LogUtils.LogDebug(decodeString(25, 0, '\u5768').intern(), decodeString(27, 299, '\u7d28').intern());
        }
        return success;
    }
}
