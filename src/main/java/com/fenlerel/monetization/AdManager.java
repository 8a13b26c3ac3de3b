package com.fenlerel.monetization;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.fenlerel.config.AppConfig;
import com.fenlerel.msdict.util.AdUtils;
import com.fenlerel.msdict.viewer.manager.DictionaryManager;

/**
 * Two ads outside the banner slot:
 * - the interstitial (AdMob, unit from AppConfig): {@link #load(Context)} requests it,
 *   {@link #showInterstitial(Context)} shows it when one is ready;
 * - the home ad card: {@link #load(FragmentActivity, AdCardHelper, Listener)} asks AdMob for a
 *   unified native ad (unit from DictionaryManager.getAdUnitId()); when AdMob cannot be used or
 *   has no ad, the house card (go premium) shows if allowed, else the card stays hidden.
 * With ads off (premium, purchases, configuration) nothing is requested and the card is hidden.
 */
public class AdManager {

    private static final String TAG = "AdManager";
    /** Wait after a failed interstitial request before the next one. */
    private static final long INTERSTITIAL_RETRY_MILLIS = 60000;

    /** Told which provider filled the home card: "admob" or "house". */
    public interface Listener {
        void onAdShown(String providerKey);
    }

    private InterstitialAd interstitial;
    private InterstitialListener interstitialListener;
    private boolean interstitialLoading;
    /**
     * -1 means there is no failed request to wait out.
     */
    private long interstitialFailedAt = -1;

    private AdCardHelper cardHelper;
    private Listener cardListener;
    /** The listener of the card request in flight; answers to any other are dropped. */
    private CardAdListener cardRequest;
    private boolean cardFilled;

    public AdManager() {
    }

    /** Prepares the interstitial for this context; {@link #load(Context)} requests it. */
    public AdManager(Context context) {
        // Null when AppConfig has no interstitial unit. load(Context) tries again to create it.
        interstitial = createInterstitial(context);
    }

    // interstitial

    private InterstitialAd createInterstitial(Context context) {
        String unitId = AppConfig.getInterstitialUnitId();
        if (TextUtils.isEmpty(unitId))
            return null;
        InterstitialAd ad = new InterstitialAd(context);
        ad.setAdUnitId(unitId);
        interstitialListener = new InterstitialListener();
        ad.setAdListener(interstitialListener);
        return ad;
    }

    /**
     * Requests an interstitial unless ads are off, one is ready or on its way, or the last
     * request failed less than a minute ago.
     */
    public void load(Context context) {
        if (!AdUtils.isAdmobEnabled(context))
            return;
        // Created here when the constructor had no unit id or the no-argument constructor was
        // used.
        if (interstitial == null)
            interstitial = createInterstitial(context);
        // At most one request at a time, and none while an ad is ready to show.
        if (interstitial == null || interstitial.isLoaded() || interstitialLoading)
            return;
        // For example, after a failure at time t, a load at t+30 s returns and one at t+60 s
        // requests again.
        if (interstitialFailedAt != -1 && System.currentTimeMillis() - interstitialFailedAt < INTERSTITIAL_RETRY_MILLIS)
            return;
        interstitialLoading = true;
        interstitial.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Shows the interstitial when ads are on and one is ready; otherwise requests one for next
     * time. Returns whether it was shown.
     */
    public boolean showInterstitial(Context context) {
        // A loaded ad is not shown once ads are off, for example after a purchase.
        if (AdUtils.areAdsEnabled(context) && interstitial != null && interstitial.isLoaded()) {
            interstitial.show();
            Analytics.logEvent(context, "Interstitial_Show");
            return true;
        }
        // Nothing shown: one is requested for next time, subject to the checks in load.
        load(context);
        return false;
    }

    private class InterstitialListener extends AdListener {
        @Override
        public void onAdLoaded() {
            // Answers for an interstitial that destroy has released are dropped.
            if (this != interstitialListener)
                return;
            interstitialLoading = false;
            interstitialFailedAt = -1;
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            if (this != interstitialListener)
                return;
            interstitialLoading = false;
            interstitialFailedAt = System.currentTimeMillis();
            Log.i(TAG, "interstitial not loaded, error " + errorCode);
        }
    }

    // home ad card

    /**
     * Fills the home ad card. While a request for the same card is on its way, or the card is
     * already filled, nothing new is requested until {@link #reset()}.
     */
    public void load(FragmentActivity activity, AdCardHelper helper, Listener listener) {
        if (activity == null || helper == null)
            return;
        if (helper != cardHelper) {
            // A new card (the home view was made again): whatever the old one had is dropped.
            cardRequest = null;
            cardFilled = false;
        }
        cardHelper = helper;
        // The listener is replaced on every call, even when no request follows.
        cardListener = listener;

        // Nulling the request makes a late answer unable to fill a card while ads are off.
        if (!AdUtils.areAdsEnabled(activity)) {
            cardRequest = null;
            cardFilled = false;
            helper.hide();
            return;
        }
        // One request or one filled card per helper. Only reset() allows another.
        if (cardFilled || cardRequest != null)
            return;

        String unitId = DictionaryManager.getInstance(activity).getAdUnitId();
        if (AdUtils.isAdmobEnabled(activity) && !TextUtils.isEmpty(unitId)) {
            // Kept so answers from earlier requests can be told apart and dropped.
            cardRequest = new CardAdListener(activity);
            new AdLoader.Builder(activity, unitId)
                    .forUnifiedNativeAd(cardRequest)
                    .withAdListener(cardRequest)
                    .build()
                    .loadAd(new AdRequest.Builder().build());
        } else {
            // Without AdMob or a unit id, the house card is chosen directly and no request is
            // made.
            showHouseCard(activity);
        }
    }

    /** No network ad: the house card if it may show, else the card stays hidden. */
    private void showHouseCard(Context context) {
        if (cardHelper.isHouseCardEnabled() && AdUtils.isHouseAdAllowed(context)) {
            cardHelper.showHouseCard();
            // Counts as filled, so later loads do not replace the house card until reset.
            cardFilled = true;
            if (cardListener != null)
                cardListener.onAdShown("house");
        } else {
            // cardFilled stays false, so the next load tries again.
            cardHelper.hide();
        }
    }

    /** Forgets the card's ad and any request on its way, and hides the card, for a fresh load. */
    public void reset() {
        // Nulling the request makes the answer of one still on its way be dropped.
        cardRequest = null;
        cardFilled = false;
        if (cardHelper != null)
            cardHelper.hide();
    }

    /** Releases both ads; late answers are dropped. */
    public void destroy() {
        reset();
        cardHelper = null;
        cardListener = null;
        // A later load(Context) creates a new interstitial.
        interstitial = null;
        interstitialListener = null;
        interstitialLoading = false;
    }

    private class CardAdListener extends AdListener implements UnifiedNativeAd.OnUnifiedNativeAdLoadedListener {

        private final Context context;

        private CardAdListener(Context context) {
            this.context = context;
        }

        @Override
        public void onUnifiedNativeAdLoaded(UnifiedNativeAd ad) {
            // A stale answer, after reset, destroy or a newer request, is dropped.
            if (this != cardRequest)
                return;
            // Cleared before showing, so the card now counts as filled rather than pending.
            cardRequest = null;
            cardHelper.showUnifiedAd(ad);
            cardFilled = true;
            if (cardListener != null)
                cardListener.onAdShown("admob");
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            if (this != cardRequest)
                return;
            cardRequest = null;
            Log.i(TAG, "home card ad not loaded, error " + errorCode);
            // A failed network request falls back as if no network were available.
            showHouseCard(context);
        }
    }
}
