/*
 * Connects AppsFlyer to the SDK's referrer store. A conversion listener turns install conversion
 * data into a URL query string and stores it through TrackerIntegration. putAppsFlyerUid adds the
 * device's AppsFlyer id to event JSON. toQuery is the encoder that AdjustInitializer also uses.
 */
package com.dralatec.traceback.attribution;

import android.content.Context;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.dralatec.traceback.LogUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class AppsFlyerAttribution {

    private static final String TAG = "AppsFlyerAttribution";

    static void scheduleAttributionFetch(final Context context) {
        // Only install conversion data is stored; the two failure callbacks only log or do
        // nothing, and app-open attribution is ignored.
        AppsFlyerLib.getInstance().registerConversionListener(context, new AppsFlyerConversionListener() {
            @Override
            public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
                // The catch keeps a failure in encoding or storing from propagating out of
                // AppsFlyer's callback.
                try {
                    TrackerIntegration.storeReferrer(context, toQuery(conversionData));
                } catch (Exception e) {
                    LogUtils.LogError(TAG, "Could not store AppsFlyer conversion data", e);
                }
            }

            @Override
            public void onInstallConversionFailure(String errorMessage) {
                LogUtils.LogError(TAG, "AppsFlyer conversion data failed: " + errorMessage);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> attributionData) {
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
            }
        });
    }

    /**
     * Writes under the key appsflyer_uid; a JSONException goes to the caller.
     */
    static void putAppsFlyerUid(Context context, JSONObject data) throws JSONException {
        data.put("appsflyer_uid", AppsFlyerLib.getInstance().getAppsFlyerUID(context));
    }

    /** Builds "k1=v1&k2=v2" with UTF-8 URL-encoded keys and values; entries with a null value are skipped. */
    static String toQuery(Map<String, String> params) {
        // Worked example: {network="a b", campaign=null, adgroup="x&y"} yields
        // "network=a+b&adgroup=x%26y", because the encoder turns a space into + and & into %26.
        StringBuilder query = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getValue() == null) {
                    continue;
                }
                // The separator is added only between entries, so there is never a leading or
                // trailing &; an empty or all-null map yields "".
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e); // UTF-8 is always supported
        }
        return query.toString();
    }
}
