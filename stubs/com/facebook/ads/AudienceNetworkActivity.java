// Stand-in for the Facebook Audience Network SDK (not served by any registry): only the members this project calls.
package com.facebook.ads;

import android.app.Activity;

public class AudienceNetworkActivity extends Activity {
    public enum Type {
        REWARDED_VIDEO,
        BROWSER
    }
}
