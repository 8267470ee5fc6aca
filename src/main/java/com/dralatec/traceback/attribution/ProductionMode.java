package com.dralatec.traceback.attribution;

import android.content.pm.ApplicationInfo;

final class ProductionMode {

    /** True when the host app is a release (non-debuggable) build. */
    static boolean isEnabled() {
        // The debuggable flag comes from the host app's manifest, not from this SDK.
        return (TracebackManager.getInstance().getContext().getApplicationInfo().flags
                & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
    }
}
