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
 * A native ad (obfuscated name): a(d) sets the listener, b() loads, e() cover image, d() icon,
 * f() title, g() body, h() call to action (all null until an ad loads, which never happens here),
 * a(View, List) registers the views, r() unregisters them.
 */
public class l implements a_2 {

    private final String placementId;
    private d listener;
    private a cover;
    private a icon;
    private String title;
    private String body;
    private String callToAction;
    private View registeredView;
    private final List<View> clickableViews = new ArrayList<>();

    public l(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void a(d listener) {
        this.listener = listener;
    }

    /** Loads an ad; answers "no fill". */
    public void b() {
        NoFill.post(new Runnable() {
            @Override
            public void run() {
                // Read on arrival: a listener cleared meanwhile gets nothing.
                if (listener != null)
                    listener.a(l.this, c.NO_FILL);
            }
        });
    }

    public a e() {
        return cover;
    }

    public a d() {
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

    public void a(View view, List<View> clickable) {
        r();
        registeredView = view;
        clickableViews.addAll(clickable);
    }

    /** Unregisters the views given to a(View, List). */
    public void r() {
        registeredView = null;
        clickableViews.clear();
    }

    /**
     * Shows an image asset in a view. The SDK fetches it from the ad server; the stand-in has no
     * server, so the view is cleared.
     */
    public static void a(a image, ImageView view) {
        view.setImageDrawable(null);
    }

    /** An image asset: its address and size. */
    public static class a {
        private final String url;
        private final int width;
        private final int height;

        public a(String url, int width, int height) {
            this.url = url;
            this.width = width;
            this.height = height;
        }
    }
}
