package com.dralatec.traceback.attribution;

import android.content.Context;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEvent;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers for the attribution package: JSON copies, store-link parsing, device info,
 * fetching and request signing.
 */
public final class DeviceUtils {

    /**
     * The receiver is cast to ActionReceiver, so the LocalEvent must carry one. The filter matches
     * only the given action name.
     */
    public static void registerEventReceiver(Context context, String event, LocalEvent localEvent) {
        BroadcastRegistry.getInstance(context)
                .registerReceiver((ActionReceiver) localEvent.getBroadcastReceiver(), new IntentFilter(event));
    }

    public static JSONObject cloneJson(JSONObject source) {
        return IntegrationUtils.copyJSONObject(source);
    }

    public static void mergeJson(JSONObject target, JSONObject source) {
        IntegrationUtils.copyJSONEntries(target, source);
    }

    /**
     * The app package id of a store link (market:// or Google Play), which its callers use as
     * the advertiser's package name; null for any other link.
     */
    static String extractPackageName(String url) {
        Uri uri = Uri.parse(url);
        if ("market".equals(uri.getScheme()) || "play.google.com".equals(uri.getHost())) {
            return emptyToNull(IntegrationUtils.getQueryParameter(url, "id"));
        }
        return null;
    }

    /** The Amazon app id (asin) of an Amazon store link; null for any other link. */
    static String extractAmazonId(String url) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if ("amzn".equals(uri.getScheme()) || (host != null && host.matches("(.+\\.)?amazon\\.[a-z.]+"))) {
            return emptyToNull(IntegrationUtils.getQueryParameter(url, "asin"));
        }
        return null;
    }

    /** The link's host, or null when it has none. */
    static String extractHost(String url) {
        return emptyToNull(Uri.parse(url).getHost());
    }

    /**
     * Null and empty both come out as null, so callers test for null alone.
     */
    private static String emptyToNull(String value) {
        return TextUtils.isEmpty(value) ? null : value;
    }

    /**
     * A copy of the base info with the device's fields, and with the screen's when asked.
     */
    static JSONObject buildDeviceInfo(JSONObject base, boolean withDevice, boolean withScreen) throws JSONException {
        JSONObject info = cloneJson(base);
        // JSONObject.put replaces keys of the same name, so these fields override any in the base.
        if (withDevice) {
            info.put("manufacturer", Build.MANUFACTURER);
            info.put("model", Build.MODEL);
            info.put("os_version", Build.VERSION.RELEASE);
            info.put("api_level", Build.VERSION.SDK_INT);
            info.put("locale", Locale.getDefault().toString());
        }
        if (withScreen) {
            // The screen metrics come from the manager's context, so the manager must already
            // exist.
            DisplayMetrics metrics = TracebackManager.getInstance().getContext().getResources().getDisplayMetrics();
            info.put("screen_width", metrics.widthPixels);
            info.put("screen_height", metrics.heightPixels);
            info.put("screen_density", metrics.density);
        }
        return info;
    }

    public static void fetch(String url, ResultListener listener, boolean forceRefresh) {
        new FetchTask(url, listener, forceRefresh).execute(url, listener);
    }

    static long getCalendarMillis() {
        return Calendar.getInstance().getTimeInMillis();
    }

    /** The HMAC-SHA256 of the body keyed with the app key, in lower-case hex. */
    static String hmacSign(String body) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // The key is the app key's UTF-8 bytes. A null app key fails here and surfaces as the
            // IllegalStateException below.
            mac.init(new SecretKeySpec(TracebackManager.getInstance().getAppKey().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(body.getBytes(StandardCharsets.UTF_8))) {
                // Each byte becomes two hex digits, so the 32-byte digest gives 64 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // Every failure, such as a missing algorithm or a bad key, is rethrown unchecked, so
            // callers need no catch.
            throw new IllegalStateException("Cannot sign the request", e);
        }
    }
}
