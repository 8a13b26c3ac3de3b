// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which needs Google Play
// services on a device. Only the members the app calls; no native ad is ever delivered.
package com.google.android.gms.ads.formats;

/**
 * A unified native ad: its assets as the SDK hands them over.
 */
public abstract class UnifiedNativeAd {

    public abstract String getHeadline();

    public abstract String getAdvertiser();

    public abstract String getCallToAction();

    /** Null when the ad has no price; empty for a free app. */
    public abstract String getPrice();

    /** Null when the ad has no rating. */
    public abstract Double getStarRating();

    /** Null when the ad has no icon. */
    public abstract NativeAd.Image getIcon();

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }
}
