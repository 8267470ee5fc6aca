// Stand-in for the Facebook Audience Network SDK (not served by any registry): only the members this project calls.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public class NativeAd implements Ad {
    // Not final and always read afresh: callers may swap this map by reflection.
    private static WeakHashMap<View, WeakReference<NativeAd>> registeredViews = new WeakHashMap<>();

    private final String placementId;
    private AdListener listener;

    /**
     * The context is ignored here. The real NativeAd keeps it to load ads.
     */
    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public String getPlacementId() {
        return placementId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void registerViewForInteraction(View view) {
        registeredViews.put(view, new WeakReference<>(this));
        AdListener current = listener;
        if (current != null) {
            current.onLoggingImpression(this);
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdListener atClick = listener;
                if (atClick != null) {
                    atClick.onAdClicked(NativeAd.this);
                }
            }
        });
    }
}
