/*
 * Numeric codes for ad types and advertiser id types; getValue gives the code written into event
 * JSON, as the example does under the ad_type key.
 */
package com.dralatec.traceback;

public final class Advertising {

    public enum AdType {
        BANNER(1), INTERSTITIAL(2), VIDEO(3), REWARDED_VIDEO(4), NATIVE(5), NATIVE_HTML(6);

        private final int value;

        AdType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /** The type with that value, or null for an unknown one. */
        public static AdType fromInt(int value) {
            // Linear scan over the six types; fromInt(5) gives NATIVE, while 0 or 7 gives null, so
            // callers must handle null.
            for (AdType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return null;
        }
    }

    public enum AdvertiserIdType {
        PACKAGE_NAME(1), AMAZON_ID(2), DOMAIN(3);

        private final int value;

        AdvertiserIdType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
