/*
 * Supplies an ad action as a JSON object.
 */
package com.dralatec.traceback;

import org.json.JSONObject;

public interface AdAction {

    JSONObject getAction();
}
