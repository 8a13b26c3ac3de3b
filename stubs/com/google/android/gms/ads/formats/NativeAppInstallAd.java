// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which needs Google Play
// services on a device. Only the members the app calls; no native ad is ever delivered.
package com.google.android.gms.ads.formats;

import java.util.List;

/**
 * An app-install native ad: its assets as the SDK hands them over.
 */
public abstract class NativeAppInstallAd extends NativeAd {

    public abstract CharSequence getHeadline();

    public abstract NativeAd.Image getIcon();

    public abstract CharSequence getCallToAction();

    /** Null when the ad has no price; empty for a free app. */
    public abstract CharSequence getPrice();

    /** Null when the ad has no rating. */
    public abstract Double getStarRating();

    public abstract List<NativeAd.Image> getImages();

    public abstract void destroy();

    public interface OnAppInstallAdLoadedListener {
        void onAppInstallAdLoaded(NativeAppInstallAd ad);
    }
}
