// Stand-in for the Facebook Audience Network SDK (com.facebook.ads), an outside ad service that is
// not rebuilt here (like the Google Mobile Ads SDK, it needs Google Play services on a device).
// Only the members the app calls; every load answers "no fill".
package com.facebook.ads;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

/**
 * A native ad. Its assets are null, as no ad ever loads here.
 */
public class NativeAd implements Ad {

    private AdListener adListener;

    /**
     * Context and placement id are ignored. loadAd always fails here, and no asset is ever filled,
     * unlike the SDK.
     */
    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** Loads an ad; answers "no fill". */
    public void loadAd() {
        NoFill.post(new Runnable() {
            @Override
            public void run() {
                // Read on arrival: a listener cleared meanwhile gets nothing.
                if (adListener != null)
                    adListener.onError(NativeAd.this, AdError.NO_FILL);
            }
        });
    }

    public Image getAdCoverImage() {
        return null;
    }

    public Image getAdIcon() {
        return null;
    }

    public String getAdTitle() {
        return null;
    }

    public String getAdBody() {
        return null;
    }

    public String getAdCallToAction() {
        return null;
    }

    /** Like the SDK with an ad that is not loaded: the views are not registered. */
    public void registerViewForInteraction(View view, List<View> clickable) {
        Log.w(NoFill.TAG, "registerViewForInteraction: ad not loaded");
    }

    /** Unregisters the views; none are ever registered here, so there is nothing to release. */
    public void unregisterView() {
    }

    /** Destroys the ad; a pending answer of its load is dropped. */
    @Override
    public void destroy() {
        adListener = null;
    }

    /**
     * Shows an image asset in a view. The SDK fetches it from the ad server; the stand-in has no
     * server, so the view is cleared.
     */
    public static void downloadAndDisplayImage(Image image, ImageView view) {
        view.setImageDrawable(null);
    }

    /** An image asset of a loaded ad. */
    public static class Image {
    }
}
