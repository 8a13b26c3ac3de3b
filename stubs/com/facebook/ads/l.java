// Stand-in for the Facebook Audience Network SDK (com.facebook.ads), an outside ad service that is
// not rebuilt here (like the Google Mobile Ads SDK, it needs Google Play services on a device).
// Only the members the app calls, under the names it calls them; every load answers "no fill".
package com.facebook.ads;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

/**
 * A native ad (obfuscated name), the same ad as {@link NativeAd} under other names: a(d) sets the
 * listener, b() loads, e() cover image, d() icon, a(View, List) registers the views.
 */
public class l extends NativeAd implements a_2 {

    private d listener;

    public l(Context context, String placementId) {
        super(context, placementId);
    }

    public void a(d listener) {
        this.listener = listener;
    }

    /** Loads an ad; answers "no fill". */
    @Override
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

    @Override
    public a d() {
        return null;
    }

    public void a(View view, List<View> clickable) {
        registerViewForInteraction(view, clickable);
    }

    public static void a(a image, ImageView view) {
        downloadAndDisplayImage(image, view);
    }

    /** An image asset of a loaded ad. */
    public static class a extends Image {
    }
}
