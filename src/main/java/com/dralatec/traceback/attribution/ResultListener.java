package com.dralatec.traceback.attribution;

import org.json.JSONObject;

/**
 * Receives the outcome of DeviceUtils.fetch: a parsed result or a failure.
 */
public interface ResultListener {

    void onSuccess(JSONObject result);

    /** @param response the server's answer, or null when there was none */
    void onFailure(HttpResponse response);
}
