// Stand-in for the Facebook Audience Network SDK (com.facebook.ads), an outside ad service that is
// not rebuilt here (like the Google Mobile Ads SDK, it needs Google Play services on a device).
// Only the members the app calls, under the names it calls them; every load answers "no fill".
package com.facebook.ads;

/**
 * Events of a banner or native ad: a = loaded, b = clicked, c = impression logged.
 */
public interface AdListener {
    void a(Ad ad);

    void onError(Ad ad, AdError error);

    void b(Ad ad);

    void c(Ad ad);
}
