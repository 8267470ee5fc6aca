package com.dralatec.traceback;

/**
 * The app's callback for the ads the SDK sees.
 */
public interface AdListener {

    /**
     * Called for each ad the SDK sees displayed.
     */
    void adDisplayed(String integration, Advertising.AdType adType);

    /**
     * Called for each ad the SDK sees closed.
     */
    void adClosed(String integration, Advertising.AdType adType);
}
