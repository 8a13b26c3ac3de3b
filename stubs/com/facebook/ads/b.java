// Stand-in for the Facebook Audience Network SDK (com.facebook.ads), an outside ad service that is
// not rebuilt here (like the Google Mobile Ads SDK, it needs Google Play services on a device).
// Only the members the app calls, under the names it calls them; every load answers "no fill".
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The AdChoices icon of an {@link l} native ad (obfuscated name).
 */
public class b extends FrameLayout {

    public b(Context context, l nativeAd, boolean expandable) {
        super(context);
    }
}
