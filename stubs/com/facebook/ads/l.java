// Stand-in for the Facebook Audience Network SDK (com.facebook.ads), an outside ad service that is
// not rebuilt here (like the Google Mobile Ads SDK, it needs Google Play services on a device).
// Only the members the app calls, under the names it calls them; every load answers "no fill".
package com.facebook.ads;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

/**
 * A native ad (obfuscated name): a(d) sets the listener, b() loads, e() cover image, d() icon,
 * f() title, g() body, h() call to action (null, as no ad ever loads here), a(View, List)
 * registers the views, r() unregisters them.
 */
public class l implements a_2 {

    private d listener;

    public l(Context context, String placementId) {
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
        return null;
    }

    public a d() {
        return null;
    }

    public String f() {
        return null;
    }

    public String g() {
        return null;
    }

    public String h() {
        return null;
    }

    /** Like the SDK with an ad that is not loaded: the views are not registered. */
    public void a(View view, List<View> clickable) {
        Log.w(NoFill.TAG, "registerViewForInteraction: ad not loaded");
    }

    /** Unregisters the views; none are ever registered here, so there is nothing to release. */
    public void r() {
    }

    /**
     * Shows an image asset in a view. The SDK fetches it from the ad server; the stand-in has no
     * server, so the view is cleared.
     */
    public static void a(a image, ImageView view) {
        view.setImageDrawable(null);
    }

    /** An image asset of a loaded ad. */
    public static class a {
    }
}
