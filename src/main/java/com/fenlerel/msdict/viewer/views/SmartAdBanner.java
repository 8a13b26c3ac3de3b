/*
 * Shows one ad slot inside a FrameLayout, choosing among an AdMob banner, a Facebook banner, AdMob
 * and Facebook native ads, a Huawei loader and a house "go premium" image. The constructor builds
 * and hides every child view. load reads a dash-separated network order from AppConfig and calls
 * loadNetwork, which uses chooseAdNetwork to walk that order to the next network whose ID or
 * enable flag is set. Each of the four ad listeners shows its view on success, or calls
 * loadNetwork with its own name on failure, so failures step along the order until a network
 * succeeds or the house image is shown. The bannerRequested flag is cleared by resetBanner, and
 * once it is false late callbacks leave everything hidden.
 */
package com.fenlerel.msdict.viewer.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.fenlerel.config.AppConfig;
import com.fenlerel.monetization.Analytics;
import com.fenlerel.msdict.licensing.DeviceUtils;
import com.fenlerel.msdict.util.AdUtils;
import com.fenlerel.msdict.utils.BitmapUtils;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.manager.DictionaryManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns off lint's missing-permission check for the whole class, which calls
 * DeviceUtils.isNetworkConnected and the ad SDK loaders.
 */
@SuppressLint("MissingPermission")
public class SmartAdBanner extends FrameLayout {

    /**
     * Set to true by loadNetwork and to false by resetBanner. Every listener checks it before
     * showing a view or falling back, so callbacks that arrive after a reset do nothing visible.
     */
    private boolean bannerRequested = false;

    private BannerSizeListener sizeChangedListener;
    private GoPremiumListener goPremiumListener;
    private AdMobNativeListener adMobNativeListener;
    /**
     * Network names in priority order, such as admob, admob_n, facebook, facebook_n, huawei or ms.
     * It is null until load runs, or when the configured order is empty.
     */
    private String[] adNetworkOrder;

    /**
     * Set only by the listeners on a successful load. AdMob's flag is cleared only by
     * showGoPremium, and Facebook's at the start of each loadFacebookBanner; while a flag is true,
     * the matching canLoad check blocks a reload.
     */
    private boolean adMobBannerLoaded = false;
    private boolean facebookBannerLoaded = false;
    /**
     * The four load times hold the moment, in milliseconds, of the last request to each source, or
     * -1 if none was made. The canLoad methods compare them with the current time to drop repeated
     * requests.
     */
    private long adMobBannerLoadTime = -1;
    private long adMobNativeLoadTime = -1;
    private long facebookBannerLoadTime = -1;
    private long facebookNativeLoadTime = -1;

    private String adMobBannerUnitId;
    private String adMobNativeUnitId;
    private String facebookBannerPlacementId;
    private String facebookNativePlacementId;

    private AdView adMobBanner;
    private com.facebook.ads.AdView facebookBanner;
    private com.facebook.ads.NativeAd facebookNativeAd;

    private ImageView goPremiumImage;

    private View facebookNativeView;
    private FrameLayout adMobNativeView;

    /**
     * Static, so it is shared by every SmartAdBanner in the process rather than held per view.
     */
    public static List<com.facebook.ads.AdView> facebookBannerAds = new ArrayList<>();

    /**
     * The four unit and placement IDs are read from DictionaryManager before the child views are
     * built, because createAdMobBanner and createFacebookBanner read those fields. All five
     * children are added and then hidden, so nothing shows until load picks a network.
     */
    public SmartAdBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        adMobBannerUnitId = DictionaryManager.getInstance(context).getCurrentKey();
        adMobNativeUnitId = DictionaryManager.getInstance(context).getBackupPath();

        facebookBannerPlacementId = DictionaryManager.getInstance(context).getIndexPath();
        facebookNativePlacementId = DictionaryManager.getInstance(context).getLatestTag();

        adMobBanner = createAdMobBanner(context);
        facebookBanner = createFacebookBanner(context);
        goPremiumImage = createGoPremiumImage(context);

        facebookNativeView = createFacebookNativeView(context);
        adMobNativeView = createAdMobNativeView(context);

        addView(adMobBanner);
        addView(facebookBanner);
        addView(goPremiumImage);

        addView(facebookNativeView);
        addView(adMobNativeView);

        hideAllAds();
    }

    /**
     * Builds a smart-size AdMob banner that is full width and centred. The listener is attached
     * here once, so later loads reuse the same AdView.
     */
    private AdView createAdMobBanner(Context context) {
        AdView adView = new AdView(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        adView.setLayoutParams(params);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setBackgroundResource(R.color.color_ad_background);
        adView.setAdUnitId(adMobBannerUnitId);
        adView.setAdListener(new AdMobBannerListener(context));
        return adView;
    }

    private com.facebook.ads.AdView createFacebookBanner(Context context) {
        // The multi_pane_layout resource chooses the 90-pixel-high Facebook banner on multi-pane
        // layouts and the 50-pixel one otherwise.
        com.facebook.ads.AdSize bannerSize = isMultiPaneLayout(context) ? com.facebook.ads.AdSize.BANNER_HEIGHT_90 : com.facebook.ads.AdSize.BANNER_HEIGHT_50;
        com.facebook.ads.AdView facebookBanner = new com.facebook.ads.AdView(context, facebookBannerPlacementId, bannerSize);
        facebookBanner.setAdListener(new FacebookBannerListener(context));
        // Every Facebook banner created is added to this shared static list, including
        // replacements made after destroyAds, which takes it out again.
        facebookBannerAds.add(facebookBanner);
        return facebookBanner;
    }

    /**
     * The house "go premium" image logs a click event, then tells the listener if one has been
     * set.
     */
    private ImageView createGoPremiumImage(final Context context) {
        ImageView image = new ImageView(context);
        image.setImageResource(R.drawable.banner_go_premium);
        image.setBackgroundResource(R.color.color_ad_background);
        image.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent(context, "Banner_Go_Premium_Click");
                if (goPremiumListener != null)
                    goPremiumListener.onGoPremiumClicked();
            }
        });
        return image;
    }

    /**
     * Inflating with a null root drops the layout root's XML layout parameters, so addView gives
     * this child FrameLayout's default parameters.
     */
    private FrameLayout createAdMobNativeView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        return (FrameLayout) inflater.inflate(R.layout.native_banner_admob, null);
    }

    /**
     * Unlike the AdMob native container, this one is inflated against this view without attaching,
     * so its XML layout parameters are kept.
     */
    private View createFacebookNativeView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        return inflater.inflate(R.layout.native_banner_facebook, this, false);
    }

    /**
     * Destroys the current ads. The AdMob banner stays attached and can load again. The Facebook
     * banner is destroyed, detached and set to null, and loadFacebookBanner or
     * FacebookBannerListener.onAdLoaded builds a new one when it is next needed.
     */
    public void destroyAds() {
        adMobBanner.destroy();

        if (facebookBanner != null) {
            facebookBanner.destroy();
            facebookBannerAds.remove(facebookBanner);
            removeView(facebookBanner);
        }

        facebookBanner = null;

        if (adMobNativeListener != null) {
            adMobNativeListener.destroyAds();
        }
    }

    /**
     * Walks the order from adNetworkName for at most seven steps, stopping at the first network
     * that can serve. Example: order admob-facebook, start "none", empty AdMob ID, Facebook ID
     * set: "none" is not in the order, so the first step gives admob, which fails, and the second
     * gives facebook, which is returned.
     */
    private String chooseAdNetwork(Context context, String adNetworkName) {
        String candidate = adNetworkName;
        boolean networkFound = false;
        // The seven-step cap ends the walk when no entry qualifies or when the order is null,
        // since nextAdNetwork then keeps returning the same name.
        for (int k = 0; !networkFound && k < 7; k++) {
            candidate = nextAdNetwork(context, candidate);
            switch (candidate) {
                case "admob":
                    // The admob_n and facebook_n cases check AdUtils enable flags, not the native
                    // unit IDs. isNetworkUsable checks those IDs afterwards, so a native network
                    // can be chosen here and still be rejected there.
                    networkFound = !TextUtils.isEmpty(adMobBannerUnitId);
                    break;
                case "admob_n":
                    networkFound = AdUtils.isAdMobNativeEnabled(context);
                    break;
                case "facebook":
                    networkFound = !TextUtils.isEmpty(facebookBannerPlacementId);
                    break;
                case "facebook_n":
                    networkFound = AdUtils.isFacebookNativeEnabled(context);
                    break;
                case "ms":
                    networkFound = true;
                    break;
                case "huawei":
                    // Huawei goes straight on to the next network, so the walk it starts passes
                    // it over rather than coming back to it.
                    networkFound = !"huawei".equals(adNetworkName);
                    break;
                case "none":
                    break;
            }
        }
        // When no step found a network, the result is the house image if AdUtils allows it, and
        // nothing otherwise.
        if (!networkFound)
            candidate = AdUtils.isHouseAdAllowed(context) ? "ms" : "none";
        return candidate;
    }

    // returns the network following the given one in the configured order,
    // wrapping around to the first one (or to "ms" when house ads are allowed)
    private String nextAdNetwork(Context context, String candidate) {
        // With no order, or a null name, the name comes back unchanged, and the caller's loop then
        // runs out its steps.
        if (adNetworkOrder == null)
            return candidate;
        if (candidate == null)
            return candidate;
        int k = -1;
        for (int idx = 0; idx < adNetworkOrder.length; ++idx) {
            if (candidate.equals(adNetworkOrder[idx])) {
                k = idx;
                break;
            }
        }
        // A name missing from the order leaves k at -1, so the result is the first entry. This is
        // how "none" and "ms" go back to the start, for example "ms" with order admob-facebook
        // gives admob.
        if (k < adNetworkOrder.length - 1)
            candidate = adNetworkOrder[k + 1];
        else {
            candidate = AdUtils.isHouseAdAllowed(context) ? "ms" : adNetworkOrder[0];
        }
        return candidate;
    }

    private boolean isAdMobBannerLoaded() {
        return adMobBannerLoaded;
    }

    private boolean isFacebookBannerLoaded() {
        return facebookBannerLoaded;
    }

    /**
     * Hides every child and pauses the AdMob banner. Each child is checked for null because
     * hideAllAds runs from the constructor and from callbacks, and facebookBanner is null after
     * destroyAds.
     */
    private void hideAllAds() {
        if (facebookBanner != null)
            facebookBanner.setVisibility(View.GONE);
        if (adMobBanner != null) {
            adMobBanner.setVisibility(View.GONE);
            adMobBanner.pause();
        }
        if (goPremiumImage != null)
            goPremiumImage.setVisibility(View.GONE);

        if (facebookNativeView != null)
            facebookNativeView.setVisibility(View.GONE);
        if (adMobNativeView != null)
            adMobNativeView.setVisibility(View.GONE);
    }

    /**
     * Without a context, the single-pane height is used.
     */
    private boolean isMultiPaneLayout(Context context) {
        return context != null ? context.getResources().getBoolean(R.bool.multi_pane_layout) : false;
    }

    // properties

    public boolean isBannerRequested() {
        return bannerRequested;
    }

    // events

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        sizeChangedListener.onBannerSizeChanged();
    }

    /**
     * Splits the configured order on dashes, so "admob-facebook_n-ms" becomes three entries. A
     * null or empty setting leaves the order null.
     */
    private void readAdNetworkOrder() {
        String order = AppConfig.getAdNetworkOrder();
        adNetworkOrder = null;
        if (!TextUtils.isEmpty(order))
            adNetworkOrder = order.split("-");
    }

    /**
     * Marks the banner as not requested, pauses AdMob, clears the house image bitmap
     * (showGoPremium sets it again) and detaches the Facebook native listener so its later results
     * are not delivered.
     */
    public void resetBanner() {
        bannerRequested = false;
        if (adMobBanner != null)
            adMobBanner.pause();
        if (goPremiumImage != null)
            goPremiumImage.setImageBitmap(null);
        if (facebookNativeAd != null)
            facebookNativeAd.setAdListener(null);
        setVisibility(View.GONE);
    }

    // public methods

    public void load(Context context) {
        readAdNetworkOrder();
        loadNetwork(context, "none");
    }

    /**
     * Called by load and again by each failing listener with that network's name, so each failure
     * moves to the network after it in the order.
     */
    public void loadNetwork(Context context, String adNetworkName) {
        bannerRequested = true;

        // When leaving the Facebook banner, the current AdMob native listener is deactivated and
        // its ads destroyed, so any AdMob native result still on its way is thrown away instead of
        // shown.
        if ("facebook".equals(adNetworkName) && adMobNativeListener != null)
            adMobNativeListener.destroyAds();

        String realNetworkName = chooseAdNetwork(context, adNetworkName);
        // A network that is usable but has no connection to use shows the house image, and so does
        // "ms" through the default branch. An unusable choice, including "none" or ads being
        // turned off, hides the whole banner and resets it.
        if (isNetworkUsable(context, realNetworkName)) {
            setVisibility(View.VISIBLE);
            if (DeviceUtils.isNetworkConnected(context)) {
                switch (realNetworkName) {
                    case "admob":
                        loadAdMobBanner(context);
                        break;
                    case "admob_n":
                        loadAdMobNative(context);
                        break;
                    case "facebook":
                        loadFacebookBanner(context);
                        break;
                    case "facebook_n":
                        loadFacebookNative(context);
                        break;
                    case "huawei":
                        loadHuaweiAd(context);
                        break;
                    default:
                        showGoPremium();
                        break;
                }
            } else
                showGoPremium();
        } else {
            setVisibility(View.GONE);
            resetBanner();
        }
    }

    /**
     * With an empty unit ID it steps on to the network after admob. Otherwise the banner is shown
     * and resumed even when canLoadAdMobBanner blocks a new request, so an ad that has already
     * loaded is simply shown again.
     */
    private void loadAdMobBanner(Context context) {
        if (!TextUtils.isEmpty(adMobBannerUnitId)) {
            adMobBanner.setVisibility(View.VISIBLE);
            adMobBanner.resume();
            if (canLoadAdMobBanner()) {
                adMobBannerLoadTime = System.currentTimeMillis();
                adMobBanner.loadAd(new AdRequest.Builder().build());
            }
        } else {
            loadNetwork(context, "admob");
        }
    }

    /**
     * Each real load replaces the listener and destroys the previous listener's ads, so only the
     * newest request can fill the native view. App-install ads are requested only when the Play
     * Store is installed, and content ads always.
     */
    private void loadAdMobNative(Context context) {
        if (canLoadAdMobNative()) {
            NativeAdOptions nativeOptions = new NativeAdOptions.Builder()
                    .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT)
                    .build();
            if (adMobNativeListener != null)
                adMobNativeListener.destroyAds();
            adMobNativeListener = new AdMobNativeListener(context);
            AdLoader.Builder builder = new AdLoader.Builder(context, adMobNativeUnitId);
            builder.forContentAd(adMobNativeListener);
            builder.withAdListener(adMobNativeListener);
            builder.withNativeAdOptions(nativeOptions);
            if (DeviceUtils.isPlayStoreInstalled(context))
                builder.forAppInstallAd(adMobNativeListener);
            AdLoader loader = builder.build();
            loader.loadAd(new AdRequest.Builder().build());
            adMobNativeLoadTime = System.currentTimeMillis();
        }
    }

    private void loadFacebookBanner(Context context) {
        if (!TextUtils.isEmpty(facebookBannerPlacementId)) {
            // The loaded flag is cleared before the check, so canLoadFacebookBanner blocks a
            // repeat request only by time.
            facebookBannerLoaded = false;
            // After destroyAds the banner is null, so a new one is built and added here.
            if (facebookBanner == null) {
                facebookBanner = createFacebookBanner(context);
                addView(facebookBanner);
            }
            facebookBanner.setVisibility(View.VISIBLE);
            if (canLoadFacebookBanner()) {
                facebookBannerLoadTime = System.currentTimeMillis();
                facebookBanner.loadAd();
            }
        } else {
            loadNetwork(context, "facebook");
        }
    }

    /**
     * Unregisters the previous native ad's views before building a new one. The load time is
     * recorded after loadAd is called.
     */
    private void loadFacebookNative(Context context) {
        if (canLoadFacebookNative()) {
            if (facebookNativeAd != null)
                facebookNativeAd.unregisterView();
            facebookNativeAd = new com.facebook.ads.NativeAd(context, facebookNativePlacementId);
            facebookNativeAd.setAdListener(new FacebookNativeListener(context));
            facebookNativeAd.loadAd();
            facebookNativeLoadTime = System.currentTimeMillis();
        }
    }

    /**
     * Starts the Huawei loader and, without waiting, moves straight on to the network after huawei
     * in the order.
     */
    private void loadHuaweiAd(Context context) {
        AdUtils.getHuaweiAdLoader().loadAd(context);
        loadNetwork(context, "huawei");
    }

    /**
     * Hides everything, then shows the house image. Clearing adMobBannerLoaded lets
     * canLoadAdMobBanner allow a new AdMob request after the time limit.
     */
    private void showGoPremium() {
        hideAllAds();
        adMobBannerLoaded = false;
        goPremiumImage.setVisibility(View.VISIBLE);
        goPremiumImage.setImageResource(R.drawable.banner_go_premium);
        Context context = getContext();
        if (context != null)
            Analytics.logEvent(context, "Banner_Go_Premium_Show");
    }

    public void setBannerSizeChangedListener(BannerSizeListener sizeChangedListener) {
        this.sizeChangedListener = sizeChangedListener;
    }

    public void setOnGoPremiumListener(GoPremiumListener goPremiumListener) {
        this.goPremiumListener = goPremiumListener;
    }

    // private classes

    private class AdMobBannerListener extends AdListener {

        private Context context;

        private AdMobBannerListener(Context context) {
            this.context = context;
        }

        /**
         * hideAllAds runs even when the banner is no longer requested, so a result that arrives
         * after resetBanner leaves nothing showing.
         */
        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            hideAllAds();
            if (isBannerRequested()) {
                adMobBanner.setVisibility(View.VISIBLE);
                adMobBanner.resume();
                adMobBannerLoaded = true;
            }
        }

        @Override
        public void onAdFailedToLoad(int error) {
            super.onAdFailedToLoad(error);
            // A failure while the banner is still requested moves to the network after admob.
            if (isBannerRequested()) {
                loadNetwork(context, "admob");
            }
        }
    }

    private class FacebookBannerListener implements com.facebook.ads.AdListener {

        private Context context;

        private FacebookBannerListener(Context context) {
            this.context = context;
        }

        /**
         * If destroyAds has run since the request was made, a new banner is built and attached
         * before it is shown.
         */
        @Override
        public void onAdLoaded(Ad ad) {
            hideAllAds();
            if (isBannerRequested()) {
                if (facebookBanner == null) {
                    facebookBanner = createFacebookBanner(context);
                    addView(facebookBanner);
                }
                facebookBanner.setVisibility(View.VISIBLE);
                facebookBannerLoaded = true;
            }
        }

        @Override
        public void onError(Ad ad, AdError error) {
            if (isBannerRequested()) {
                loadNetwork(context, "facebook");
            }
        }

        @Override
        public void onAdClicked(Ad ad) {

        }

        @Override
        public void onLoggingImpression(Ad ad) {
        }
    }

    /**
     * Fills the Facebook native layout once its ad arrives, and on error falls back to the network
     * after facebook_n.
     */
    private class FacebookNativeListener implements com.facebook.ads.AdListener {

        private Context context;

        private FacebookNativeListener(Context context) {
            this.context = context;
        }

        @Override
        public void onAdLoaded(Ad ad) {
            // Each step is wrapped so that a NullPointerException logs an analytics event numbered
            // for that step and the following steps still run. The outer catch, event 27, covers
            // anything left over.
            try {
                try {
                    hideAllAds();
                } catch (NullPointerException e) {
                    Analytics.logEvent(context, "NativeFacebookListener.onAdLoaded.1");
                }

                if (!isBannerRequested())
                    return;

                if (facebookNativeView != null) {
                    try {
                        facebookNativeView.setVisibility(View.VISIBLE);
                    } catch (NullPointerException e) {
                        Analytics.logEvent(context, "NativeFacebookListener.onAdLoaded.2");
                    }

                    ImageView imageIcon = null;
                    try {
                        imageIcon = (ImageView) facebookNativeView.findViewById(R.id.imageIcon);
                    } catch (NullPointerException e) {
                        Analytics.logEvent(context, "NativeFacebookListener.onAdLoaded.3");
                    }

                    Button buttonCallToAction = null;
                    try {
                        buttonCallToAction = (Button) facebookNativeView.findViewById(R.id.buttonCallToAction);
                    } catch (NullPointerException e) {
                        Analytics.logEvent(context, "NativeFacebookListener.onAdLoaded.4");
                    }

                    TextView textTitle = null;
                    try {
                        textTitle = (TextView) facebookNativeView.findViewById(R.id.textTitle);
                    } catch (NullPointerException e) {
                        Analytics.logEvent(context, "NativeFacebookListener.onAdLoaded.5");
                    }
                    TextView textBody = null;
                    try {
                        textBody = (TextView) facebookNativeView.findViewById(R.id.textBody);
                    } catch (NullPointerException e) {
                        Analytics.logEvent(context, "NativeFacebookListener.onAdLoaded.6");
                    }

                    LinearLayout linearAdChoices = null;
                    try {
                        linearAdChoices = (LinearLayout) facebookNativeView.findViewById(R.id.linearAdChoices);
                    } catch (NullPointerException e) {
                        Analytics.logEvent(context, "NativeFacebookListener.onAdLoaded.7");
                    }

                    // The old view registration is removed before the new ad is bound to the same
                    // layout.
                    if (facebookNativeAd != null) {

                        try {
                            facebookNativeAd.unregisterView();
                        } catch (NullPointerException e) {
                            Analytics.logEvent(context, "NativeFacebookListener.onAdLoaded.8");
                        }

                        com.facebook.ads.NativeAd.Image adIcon = null;
                        try {
                            adIcon = facebookNativeAd.getAdIcon();
                        } catch (NullPointerException e) {
                            Analytics.logEvent(context, "NativeFacebookListener.onAdLoaded.9");
                        }
                        try {
                            com.facebook.ads.NativeAd.downloadAndDisplayImage(adIcon, imageIcon);
                        } catch (NullPointerException e) {
                            Analytics.logEvent(context, "NativeFacebookListener.onAdLoaded.10");
                        }

                        try {
                            buttonCallToAction.setText(facebookNativeAd.getAdCallToAction());
                        } catch (NullPointerException e) {
                            Analytics.logEvent(context, "NativeFacebookListener.onAdLoaded.11");
                        }

                        String title = null;
                        try {
                            title = facebookNativeAd.getAdTitle();
                        } catch (NullPointerException e) {
                            Analytics.logEvent(context, "NativeFacebookListener.onAdLoaded.12");
                        }
                        // Line limits depend on the title length. Example: a 25-character title
                        // gets two title lines and one body line, while a 12-character title gets
                        // one title line and two body lines. An empty title leaves the title view
                        // as it was.
                        if (!TextUtils.isEmpty(title)) {
                            if (title.length() > 20) {
                                try {
                                    textTitle.setMaxLines(2);
                                } catch (NullPointerException e) {
                                    Analytics.logEvent(context, "NativeFacebookListener.onAdLoaded.13");
                                }
                                try {
                                    textBody.setMaxLines(1);
                                } catch (NullPointerException e) {
                                    Analytics.logEvent(context, "NativeFacebookListener.onAdLoaded.14");
                                }
                            } else {
                                try {
                                    textTitle.setMaxLines(1);
                                } catch (NullPointerException e) {
                                    Analytics.logEvent(context, "NativeFacebookListener.onAdLoaded.15");
                                }
                                try {
                                    textBody.setMaxLines(2);
                                } catch (NullPointerException e) {
                                    Analytics.logEvent(context, "NativeFacebookListener.onAdLoaded.16");
                                }
                            }
                            try {
                                textTitle.setText(title);
                            } catch (NullPointerException e) {
                                Analytics.logEvent(context, "NativeFacebookListener.onAdLoaded.17");
                            }
                        }

                        try {
                            textBody.setText(facebookNativeAd.getAdBody());
                        } catch (NullPointerException e) {
                            Analytics.logEvent(context, "NativeFacebookListener.onAdLoaded.18");
                        }


                        // The AdChoices view replaces whatever the container held from an earlier
                        // ad.
                        AdChoicesView adChoicesView = null;
                        try {
                            adChoicesView = new AdChoicesView(context, facebookNativeAd, true);
                        } catch (NullPointerException e) {
                            Analytics.logEvent(context, "NativeFacebookListener.onAdLoaded.19");
                        }
                        try {
                            linearAdChoices.removeAllViews();
                        } catch (NullPointerException e) {
                            Analytics.logEvent(context, "NativeFacebookListener.onAdLoaded.20");
                        }
                        try {
                            linearAdChoices.addView(adChoicesView);
                        } catch (NullPointerException e) {
                            Analytics.logEvent(context, "NativeFacebookListener.onAdLoaded.21");
                        }

                        // The icon, button, title and body are registered as the clickable parts
                        // of facebookNativeView.
                        List<View> clickableViews = new ArrayList<>();

                        // Icon
                        try {
                            clickableViews.add(imageIcon);
                        } catch (NullPointerException e) {
                            Analytics.logEvent(context, "NativeFacebookListener.onAdLoaded.22");
                        }

                        // Button

                        try {
                            clickableViews.add(buttonCallToAction);
                        } catch (NullPointerException e) {
                            Analytics.logEvent(context, "NativeFacebookListener.onAdLoaded.23");
                        }

                        // Title

                        try {
                            clickableViews.add(textTitle);
                        } catch (NullPointerException e) {
                            Analytics.logEvent(context, "NativeFacebookListener.onAdLoaded.24");
                        }

                        // Body

                        try {
                            clickableViews.add(textBody);
                        } catch (NullPointerException e) {
                            Analytics.logEvent(context, "NativeFacebookListener.onAdLoaded.25");
                        }

                        try {
                            facebookNativeAd.registerViewForInteraction(facebookNativeView, clickableViews);
                        } catch (NullPointerException e) {
                            Analytics.logEvent(context, "NativeFacebookListener.onAdLoaded.26");
                        }
                    }
                }
            } catch (NullPointerException e) {
                Analytics.logEvent(context, "NativeFacebookListener.onAdLoaded.27");
            }
        }

        @Override
        public void onError(Ad ad, AdError error) {
            if (isBannerRequested()) {
                loadNetwork(context, "facebook_n");
            }
        }

        @Override
        public void onAdClicked(Ad ad) {

        }

        @Override
        public void onLoggingImpression(Ad ad) {

        }
    }

    /**
     * Receives AdMob native results. The active flag is cleared by destroyAds, and while it is
     * false any ad that arrives is destroyed at once, which keeps a replaced listener from showing
     * stale content.
     */
    private class AdMobNativeListener extends AdListener implements NativeAppInstallAd.OnAppInstallAdLoadedListener, NativeContentAd.OnContentAdLoadedListener {

        private Context context;
        private boolean active;
        private NativeAppInstallAd installAd;
        private NativeContentAd contentAd;

        private AdMobNativeListener(Context context) {
            this.context = context;
            active = true;
        }

        @Override
        public void onAdFailedToLoad(int error) {
            super.onAdFailedToLoad(error);
            if (isBannerRequested()) {
                // A failure while the banner is still requested moves to the network after
                // admob_n.
                loadNetwork(context, "admob_n");
            }
        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();
        }

        /**
         * Deactivates this listener and destroys the ads it holds. Callers use it before replacing
         * the listener or when moving away from native ads.
         */
        private void destroyAds() {
            active = false;
            if (contentAd != null)
                contentAd.destroy();
            if (installAd != null)
                installAd.destroy();
        }

        /**
         * The container is emptied before the check, so a late ad removes the earlier one even
         * when it is not shown.
         */
        private void showNativeView(View view) {
            hideAllAds();
            adMobNativeView.removeAllViews();
            if (isBannerRequested()) {
                adMobNativeView.setVisibility(View.VISIBLE);
                adMobNativeView.addView(view);
            }
        }

        @Override
        public void onAppInstallAdLoaded(NativeAppInstallAd ad) {
            // An ad that arrives after destroyAds is destroyed instead of shown.
            if (!active) {
                if (ad != null)
                    ad.destroy();
                return;
            }

            installAd = ad;

            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated against the container without attaching, so its XML layout parameters are
            // kept when showNativeView adds it.
            View adLayout = inflater.inflate(R.layout.native_banner_admob_install, adMobNativeView, false);
            NativeAppInstallAdView adView = (NativeAppInstallAdView)adLayout.findViewById(R.id.ad_install_native);
            TextView textHeadline = (TextView)adView.findViewById(R.id.ad_install_text_headline);
            ImageView imageIcon = (ImageView)adView.findViewById(R.id.ad_install_image_icon);
            Button buttonCallToAction = (Button)adView.findViewById(R.id.ad_install_button);
            TextView textPrice = (TextView)adView.findViewById(R.id.ad_install_text_price);
            RatingBar ratingBar = (RatingBar)adView.findViewById(R.id.ad_install_rating);

            textHeadline.setText(ad.getHeadline());
            imageIcon.setImageDrawable(ad.getIcon().getDrawable());
            buttonCallToAction.setText(ad.getCallToAction());
            // A null price leaves the price view as inflated, and an empty price shows the
            // localized "free" string in upper case.
            CharSequence price = ad.getPrice();
            if (price != null) {
                if (price.length() > 0) {
                    textPrice.setText(price);
                } else {
                    textPrice.setText(context.getString(R.string.free).toUpperCase());
                }
            }
            // With no rating, the bar is made INVISIBLE rather than GONE, so the layout keeps its
            // space. The rating is turned into a float through its string form.
            if (ad.getStarRating() != null) {
                ratingBar.setVisibility(View.VISIBLE);
                ratingBar.setRating(Float.valueOf(ad.getStarRating().toString()));
            } else {
                ratingBar.setVisibility(View.INVISIBLE);
            }

            adView.setHeadlineView(textHeadline);
            adView.setIconView(imageIcon);
            adView.setCallToActionView(buttonCallToAction);
            adView.setPriceView(textPrice);
            adView.setStarRatingView(ratingBar);
            // Every asset view is registered before setNativeAd binds the ad to the view.
            adView.setNativeAd(ad);

            showNativeView(adLayout);
        }

        @Override
        public void onContentAdLoaded(NativeContentAd ad) {
            // An ad that arrives after destroyAds is destroyed instead of shown.
            if (!active) {
                if (ad != null)
                    ad.destroy();
                return;
            }

            contentAd = ad;

            LayoutInflater inflater = LayoutInflater.from(context);
            View adLayout = inflater.inflate(R.layout.native_banner_admob_content, null);
            NativeContentAdView adView = (NativeContentAdView)adLayout.findViewById(R.id.native_ad_layout);
            adView.setLogoView(adView.findViewById(R.id.ad_content_icon));
            adView.setHeadlineView(adView.findViewById(R.id.ad_content_text_headline));
            adView.setCallToActionView(adView.findViewById(R.id.ad_content_button));
            adView.setAdvertiserView(adView.findViewById(R.id.ad_content_text_advertiser));
            ((TextView)adView.getHeadlineView()).setText(ad.getHeadline());
            ((TextView)adView.getCallToActionView()).setText(ad.getCallToAction());
            ((TextView)adView.getAdvertiserView()).setText(ad.getAdvertiser());
            // Without a logo, the first image is scaled to 100 by 100 and used in the logo view.
            // With neither, that view keeps its inflated content.
            NativeAd.Image logo = ad.getLogo();
            if (logo != null) {
                ((ImageView)adView.getLogoView()).setImageDrawable(logo.getDrawable());
            } else {
                List<NativeAd.Image> images = ad.getImages();
                if (images.size() > 0) {
                    Bitmap scaledBitmap = BitmapUtils.drawableToBitmap(images.get(0).getDrawable(), 100, 100);
                    ((ImageView)adView.getLogoView()).setImageBitmap(scaledBitmap);
                }
            }

            adView.setNativeAd(ad);

            showNativeView(adLayout);
        }
    }

    // public interfaces

    public interface BannerSizeListener {
        void onBannerSizeChanged();
    }

    public interface GoPremiumListener {
        void onGoPremiumClicked();
    }

    /**
     * Allows the first request always. After that, a request needs no banner loaded and more than
     * 1500 ms since the last one. Example: a request at 10000 ms blocks another at 11000 ms but
     * allows one at 11600 ms.
     */
    private boolean canLoadAdMobBanner() {
        return adMobBannerLoadTime == -1 || !isAdMobBannerLoaded() && System.currentTimeMillis() - adMobBannerLoadTime > 1500;
    }

    /**
     * Checks time only, so a loaded native ad does not block a new request after 1500 ms.
     */
    private boolean canLoadAdMobNative() {
        return adMobNativeLoadTime == -1 || System.currentTimeMillis() - adMobNativeLoadTime > 1500;
    }

    private boolean canLoadFacebookBanner() {
        return facebookBannerLoadTime == -1 || !isFacebookBannerLoaded() && System.currentTimeMillis() - facebookBannerLoadTime > 1500;
    }

    /**
     * A missing native ad object allows a new request whatever the time.
     */
    private boolean canLoadFacebookNative() {
        return facebookNativeLoadTime == -1 || facebookNativeAd == null || System.currentTimeMillis() - facebookNativeLoadTime > 1500;
    }

    /**
     * Makes the final choice for loadNetwork. Ads turned off in AdUtils rule out every network,
     * each ad network needs a non-empty ID, "ms" and "huawei" always pass, and "none" and unknown
     * names never do.
     */
    private boolean isNetworkUsable(Context context, String realNetworkName) {
        if (!AdUtils.areAdsEnabled(context))
            return false;
        switch (realNetworkName) {
            case "admob":
                return !TextUtils.isEmpty(adMobBannerUnitId);
            case "admob_n":
                return !TextUtils.isEmpty(adMobNativeUnitId);
            case "facebook":
                return !TextUtils.isEmpty(facebookBannerPlacementId);
            case "facebook_n":
                return !TextUtils.isEmpty(facebookNativePlacementId);
            case "ms":
            case "huawei":
                return true;
            case "none":
            default:
                return false;
        }
    }

}
