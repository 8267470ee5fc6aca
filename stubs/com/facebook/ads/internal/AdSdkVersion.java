// Stand-in for the Facebook Audience Network SDK (not served by any registry): only the members this project calls.
package com.facebook.ads.internal;

public class AdSdkVersion {
    public static String BUILD_VERSION = "6.0.0-standin";
}
