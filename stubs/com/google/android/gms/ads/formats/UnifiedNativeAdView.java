// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which needs Google Play
// services on a device. Only the members the app calls; no native ad is ever delivered.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds the views of a unified ad; the SDK tracks clicks on the registered asset views.
 */
public class UnifiedNativeAdView extends FrameLayout {

    private View headlineView;
    private View iconView;
    private MediaView mediaView;
    private View callToActionView;
    private View priceView;
    private View starRatingView;
    private View advertiserView;
    private UnifiedNativeAd nativeAd;

    public UnifiedNativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHeadlineView(View view) {
        headlineView = view;
    }

    public void setIconView(View view) {
        iconView = view;
    }

    public void setMediaView(MediaView view) {
        mediaView = view;
    }

    public void setCallToActionView(View view) {
        callToActionView = view;
    }

    public void setPriceView(View view) {
        priceView = view;
    }

    public void setStarRatingView(View view) {
        starRatingView = view;
    }

    public void setAdvertiserView(View view) {
        advertiserView = view;
    }

    /**
     * Only stores the ad; unlike the SDK, tracks no clicks or impressions.
     */
    public void setNativeAd(UnifiedNativeAd ad) {
        nativeAd = ad;
    }

    /** Drops the ad and the registered asset views. */
    public void destroy() {
        nativeAd = null;
        headlineView = null;
        iconView = null;
        mediaView = null;
        callToActionView = null;
        priceView = null;
        starRatingView = null;
        advertiserView = null;
    }
}
