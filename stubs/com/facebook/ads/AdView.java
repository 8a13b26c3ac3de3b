// Stand-in for the Facebook Audience Network SDK (com.facebook.ads), an outside ad service that is
// not rebuilt here (like the Google Mobile Ads SDK, it needs Google Play services on a device).
// Only the members the app calls; every load answers "no fill".
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * A banner view. Loading answers "no fill" through onError.
 */
public class AdView extends FrameLayout implements Ad {

    private AdListener adListener;
    private boolean destroyed;

    /**
     * Placement id and size are ignored here; the SDK requests that placement's ad in that size.
     */
    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** Loads an ad. */
    public void loadAd() {
        if (destroyed)
            return;
        NoFill.post(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the answer arrives, as a destroyed banner has none.
                if (adListener != null)
                    adListener.onError(AdView.this, AdError.NO_FILL);
            }
        });
    }

    /** Destroys the banner; later loads do nothing and pending answers are dropped. */
    @Override
    public void destroy() {
        destroyed = true;
        adListener = null;
        removeAllViews();
    }
}
