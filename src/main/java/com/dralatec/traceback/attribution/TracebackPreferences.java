/*
 * Opens the SDK's private SharedPreferences file named traceback from the given context.
 */
package com.dralatec.traceback.attribution;

import android.content.Context;
import android.content.SharedPreferences;

final class TracebackPreferences {

    static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("traceback", Context.MODE_PRIVATE);
    }
}
