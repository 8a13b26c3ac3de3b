// Stand-in for the Facebook Audience Network SDK (com.facebook.ads), an outside ad service that is
// not rebuilt here (like the Google Mobile Ads SDK, it needs Google Play services on a device).
// Only the members the app calls, under the names it calls them; every load answers "no fill".
package com.facebook.ads;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * A native ad: b() loads; d() icon, f() title, g() body, h() call to action (all null until an
 * ad loads, which never happens here); r() unregisters the views.
 */
public class NativeAd implements Ad {

    private final String placementId;
    private AdListener adListener;
    private Image icon;
    private String title;
    private String body;
    private String callToAction;
    private View registeredView;
    private final List<View> clickableViews = new ArrayList<>();

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** Loads an ad; answers "no fill". */
    public void b() {
        NoFill.post(new Runnable() {
            @Override
            public void run() {
                // Read on arrival: a listener cleared meanwhile gets nothing.
                if (adListener != null)
                    adListener.onError(NativeAd.this, AdError.NO_FILL);
            }
        });
    }

    public Image d() {
        return icon;
    }

    public String f() {
        return title;
    }

    public String g() {
        return body;
    }

    public String h() {
        return callToAction;
    }

    public void registerViewForInteraction(View view, List<View> clickable) {
        r();
        registeredView = view;
        clickableViews.addAll(clickable);
    }

    /** Unregisters the views given to registerViewForInteraction. */
    public void r() {
        registeredView = null;
        clickableViews.clear();
    }

    /**
     * Shows an image asset in a view. The SDK fetches it from the ad server; the stand-in has no
     * server, so the view is cleared.
     */
    public static void downloadAndDisplayImage(Image image, ImageView view) {
        view.setImageDrawable(null);
    }

    /** An image asset: its address and size. */
    public static class Image {
        private final String url;
        private final int width;
        private final int height;

        public Image(String url, int width, int height) {
            this.url = url;
            this.width = width;
            this.height = height;
        }
    }
}
