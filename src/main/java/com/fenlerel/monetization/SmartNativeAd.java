/*
 * Shows one native ad inside this FrameLayout, trying AdMob and Facebook Audience Network in the
 * order read from AppConfig and falling through to the next network when one is disabled,
 * throttled or fails. refreshAd sets the loading flag and calls showAd starting from "none";
 * showAd asks getNextAdType for the next usable network and calls loadAdmobAd or loadFacebookAd.
 * Their failure callbacks call showAd again with their own network name, so the cycle moves
 * forward one network at a time. Success callbacks fill a layout for the loaded ad and report it
 * through SmartNativeAdListener, and reaching "none" hides the view and calls onAdHidden. The
 * loading flag is shared by all of these: hide() clears it, and the failure handlers, the install
 * and content paths and the Facebook path check it before acting.
 */
package com.fenlerel.monetization;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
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
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.fenlerel.config.AppConfig;
import com.fenlerel.msdict.util.AdUtils;
import com.fenlerel.msdict.util.Dimens;
import com.fenlerel.msdict.licensing.DeviceUtils;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.manager.DictionaryManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The constructor adds two children, the reusable Facebook layout and the AdMob container. A
 * unified AdMob view is added as a third child each time such an ad arrives.
 */
public class SmartNativeAd extends FrameLayout {
    /**
     * AdMob ad unit id passed to AdLoader.Builder, set in the constructor from
     * DictionaryManager.getBackupPath().
     */
    private String admobPlacementId;
    /**
     * Facebook placement id used for each com.facebook.ads.NativeAd, set in the constructor from
     * DictionaryManager.getLatestTag().
     */
    private String facebookPlacementId;

    /**
     * Inflated once and reused for every Facebook ad; the Facebook listener fills its children and
     * registers it for clicks.
     */
    private View facebookView;
    /**
     * Holds at most one install or content ad layout, because addAdView clears it before adding.
     */
    private FrameLayout admobContainer;
    /**
     * Ad of the latest Facebook request. It is unregistered and replaced on each loadFacebookAd,
     * and it is read by canRequestFacebook and by the Facebook listener.
     */
    private com.facebook.ads.NativeAd facebookAd;
    /**
     * Listener of the latest AdMob request; a new one replaces it on each loadAdmobAd after its
     * ads are destroyed.
     */
    private AdMobListener admobListener;
    /**
     * Unified AdMob view added straight to this layout, replaced on each unified load and released
     * by destroy().
     */
    private UnifiedNativeAdView unifiedAdView;

    private SmartNativeAdListener listener;

    /**
     * Set by refreshAd and cleared only by hide(). Once an ad has loaded, a further refreshAd
     * therefore returns at once until hide() runs.
     */
    private boolean loading = false;
    private boolean attached = false;
    private boolean enabled = false;

    public static List<Ad> ads = new ArrayList<>();

    /**
     * Time in ms of the last request to each network, or -1 if none has been made yet; read by the
     * 1.5 second throttles.
     */
    private long admobLoadTime = -1;
    private long facebookLoadTime = -1;

    /**
     * Network names from AppConfig split on "-". For example, "admob-facebook" gives {"admob",
     * "facebook"}. It is null when the setting is empty.
     */
    private String[] networkOrder;

    /**
     * Only the XML constructor exists. The first refreshAd runs before any listener can be set, so
     * on a small screen it returns without hiding anything.
     */
    public SmartNativeAd(Context context, AttributeSet attrs) {
        super(context, attrs);

        admobPlacementId = DictionaryManager.getInstance(context).getBackupPath();
        facebookPlacementId = DictionaryManager.getInstance(context).getLatestTag();

        facebookView = inflateFacebookView(context);
        admobContainer = inflateAdmobContainer(context);
        addView(facebookView);
        addView(admobContainer);
        // Both children start hidden, so nothing shows until a load succeeds.
        hideAdViews();
        refreshAd(context);
    }

    /**
     * Starts a load cycle. On a small screen it hides and notifies only when a listener is set,
     * and a cycle already loading is left alone. The order is reloaded on each call, so a changed
     * setting takes effect on the next refresh. Starting from "none" makes getNextNetwork pick the
     * first configured network.
     */
    public void refreshAd(Context context) {
        if (isScreenSmall()) {
            if (listener != null) {
                hide();
                listener.onAdHidden();
            }
            return;
        }
        if (isLoading())
            return;

        loading = true;
        loadNetworkOrder();
        showAd(context, "none");
    }

    /**
     * Clearing loading makes pending failure callbacks stop the cycle, and it makes the install,
     * content and Facebook success paths leave the ad unshown. Removing the Facebook listener
     * keeps the current request's callbacks from reaching FacebookListener.
     */
    public void hide() {
        loading = false;
        setVisibility(View.GONE);
        if (facebookAd != null) {
            facebookAd.setAdListener(null);
        }
    }

    /**
     * Releases the install and content ads held by the current AdMob listener and the unified
     * view. The Facebook ad and the other two children are left as they are.
     */
    public void destroy() {
        if (admobListener != null) {
            admobListener.destroyAds();
        }
        if (unifiedAdView != null) {
            unifiedAdView.destroy();
            unifiedAdView = null;
        }
    }

    private FrameLayout inflateAdmobContainer(Context context) {
        // Inflated without a parent, so the layout_ attributes of its XML root are ignored and
        // addView gives it FrameLayout's default params.
        return (FrameLayout) LayoutInflater.from(context).inflate(R.layout.article_native_admob, null);
    }


    private View inflateFacebookView(Context context) {
        // Inflated with this as parent but not attached, so the XML layout params are kept for the
        // later addView.
        return LayoutInflater.from(context).inflate(R.layout.article_native_facebook, this, false);
    }

    private UnifiedNativeAdView inflateUnifiedView(Context context) {
        // Inflated without a parent; onUnifiedNativeAdLoaded adds it to this layout.
        return (UnifiedNativeAdView) LayoutInflater.from(context).inflate(R.layout.ad_unified, null);
    }


    //Native ad types
    private String getNextAdType(Context context, String adType) {
        // Walks the order from adType, checks at most two candidates and returns the first whose
        // AdUtils switch is on, or "none". "none" is always accepted. Example with
        // {"admob","facebook"} starting from "none": admob is checked first. If AdMob is disabled,
        // the next pass checks facebook. If that is disabled too, the result stays "none".
        String nextNetwork = adType;
        String nextAdType = "none";
        boolean adSupported = false;

        for (int i = 0; i < 2; i++) {
            nextNetwork = getNextNetwork(nextNetwork);
            // A name matching no case leaves adSupported unchanged. It is false whenever a pass is
            // reached, so unknown names are skipped.
            switch (nextNetwork) {
                case "admob":
                    adSupported = AdUtils.isAdmobEnabled(context);
                    break;
                case "facebook":
                    adSupported = AdUtils.isFacebookEnabled(context);
                    break;
                case "none":
                    adSupported = true;
                    break;
            }
            if (!adSupported) {
                continue;
            }
            nextAdType = nextNetwork;
            break;
        }
        return nextAdType;
    }


    private String getNextNetwork(String currentNetwork) {

        // With no order, the name comes back unchanged. A cycle started at "none" then stays at
        // "none" and hides the view.
        if (networkOrder == null || networkOrder.length <= 0
                || currentNetwork == null) {
            return currentNetwork;
        }

        int i = -1;

        // An unknown network (e.g. "none") starts from the first entry
        for (int index = 0; index < networkOrder.length; index++) {
            if (currentNetwork.equals(networkOrder[index])) {
                i = index;
                break;
            }
        }
        // Example with {"admob","facebook"}: "none" gives i = -1 and returns "admob", "admob"
        // returns "facebook", and "facebook" is the last entry, so it returns "none".
        if (i < networkOrder.length - 1) {
            return networkOrder[i + 1];
        } else {
            return "none";
        }
    }

    /**
     * Hides only the Facebook view and the AdMob container; the unified view is a separate child
     * and is not touched here.
     */
    private void hideAdViews() {
        if (facebookView != null) {
            facebookView.setVisibility(GONE);
        }
        if (admobContainer != null) {
            admobContainer.setVisibility(GONE);
        }
    }

    public boolean isLoading() {
        return loading;
    }


    /**
     * Uses the window's visible display frame, not this view's size. A height below 400 dp, as
     * converted by Dimens.pxToDp, stops refreshAd from trying any network.
     */
    private boolean isScreenSmall() {
        //Get the visible window frame size
        Rect bounds = new Rect();
        getWindowVisibleDisplayFrame(bounds);
        int height = bounds.height();
        return Dimens.pxToDp(height) < 400;
    }

    private void loadNetworkOrder() {
        String order = AppConfig.getNativeAdNetworkOrder();
        // Reset first, so an empty setting also clears an order left over from an earlier refresh.
        networkOrder = null;
        if (!TextUtils.isEmpty(order)) {
            networkOrder = order.split("-");
        }
    }


    /**
     * Fills the unified layout and registers its asset views. A null price leaves the price view
     * as inflated. An empty price shows the translated free string in upper case, and any other
     * price is shown as is. A star rating takes the advertiser's place: the bar becomes visible
     * and the advertiser turns INVISIBLE, which keeps its space so the layout does not shift.
     */
    private void populateUnifiedAd(Context context, UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        ImageView imageView = (ImageView) adView.findViewById(R.id.ad_image);
        MediaView mediaView = (MediaView) adView.findViewById(R.id.ad_media);
        TextView headlineView = (TextView) adView.findViewById(R.id.ad_text_headline);
        Button callToActionView = (Button) adView.findViewById(R.id.ad_button);
        TextView advertiserView = (TextView) adView.findViewById(R.id.ad_content_text_advertiser);
        TextView priceView = (TextView) adView.findViewById(R.id.ad_text_price);
        RatingBar ratingBar = (RatingBar) adView.findViewById(R.id.ad_rating);

        // Set native ad icon

        if (nativeAd.getIcon() != null) {
            // With no icon, the image view keeps its inflated drawable.
            imageView.setImageDrawable(nativeAd.getIcon().getDrawable());
        }

        advertiserView.setText(nativeAd.getAdvertiser());
        // Set native ad headline text
        headlineView.setText(nativeAd.getHeadline());

        // Set native ad call to action (link)
        callToActionView.setText(nativeAd.getCallToAction());

        CharSequence price = nativeAd.getPrice();

        if (price != null) {
            if (price.length() > 0) {
                priceView.setText(price);
            } else {
                // Make it FREE (translatable)
                priceView.setText(context.getString(R.string.free).toUpperCase());
            }
        }


        if (nativeAd.getStarRating() != null) {
            // The rating is turned into a float by parsing its string form, so 4.5 becomes 4.5f.
            ratingBar.setRating(Float.valueOf(nativeAd.getStarRating().toString()));
            ratingBar.setVisibility(VISIBLE);
            advertiserView.setVisibility(INVISIBLE);
        } else {
            ratingBar.setVisibility(INVISIBLE);
            advertiserView.setVisibility(VISIBLE);
        }


        // Set other ad assets.
        adView.setIconView(imageView);
        adView.setHeadlineView(headlineView);
        adView.setMediaView(mediaView);
        adView.setHeadlineView(headlineView);
        adView.setCallToActionView(callToActionView);
        adView.setPriceView(priceView);
        adView.setStarRatingView(ratingBar);
        adView.setAdvertiserView(advertiserView);
        // Set last: the ad tracks the asset views registered by then.
        adView.setNativeAd(nativeAd);
    }


    /**
     * One instance per AdMob request. loadAdmobAd uses it both as the unified-ad callback and as
     * the request's AdListener for failures. It keeps any install or content ad it receives, so
     * destroyAds can release them when the next request or destroy() replaces it.
     */
    private class AdMobListener extends AdListener implements NativeAppInstallAd.OnAppInstallAdLoadedListener,
            NativeContentAd.OnContentAdLoadedListener, UnifiedNativeAd.OnUnifiedNativeAdLoadedListener {


        private Context context;
        private NativeAppInstallAd installAd;
        private NativeContentAd contentAd;

        private AdMobListener(Context context) {
            this.context = context;
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            // Moves the cycle past admob only while still loading, so a failure that arrives after
            // hide() does nothing.
            super.onAdFailedToLoad(errorCode);
            if (isLoading()) {
                showAd(context, "admob");
            }
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();
        }

        private void destroyAds() {
            if (contentAd != null) {
                contentAd.destroy();
            }
            if (installAd != null) {
                installAd.destroy();
            }

        }

        private void addAdView(View adView) {
            // Both views are hidden and the container cleared before the loading check. A response
            // after hide() therefore leaves the container empty and hidden instead of showing an
            // old ad.
            hideAdViews();
            admobContainer.removeAllViews();

            if (!isLoading()) {

                return;
            }
            admobContainer.setVisibility(VISIBLE);
            admobContainer.addView(adView);

        }

        @Override
        public void onAppInstallAdLoaded(NativeAppInstallAd nativeAppInstallAd) {
            installAd = nativeAppInstallAd;
            // Inflated with the container as parent so its layout params apply, but not attached;
            // addAdView attaches it.
            View adView = LayoutInflater.from(context).inflate(R.layout.article_native_admob_install, admobContainer, false);
            NativeAppInstallAdView nativeAppInstallAdView = (NativeAppInstallAdView) adView.findViewById(R.id.ad_install_native);
            ImageView imageLarge = (ImageView) nativeAppInstallAdView.findViewById(R.id.imageLarge);
            TextView headline = (TextView) nativeAppInstallAdView.findViewById(R.id.ad_install_text_headline);
            ImageView icon = (ImageView) nativeAppInstallAdView.findViewById(R.id.ad_install_image_icon);
            Button button = (Button) nativeAppInstallAdView.findViewById(R.id.ad_install_button);
            TextView priceView = (TextView) nativeAppInstallAdView.findViewById(R.id.ad_install_text_price);
            RatingBar ratingBar = (RatingBar) nativeAppInstallAdView.findViewById(R.id.ad_install_rating);


            List<NativeAd.Image> images = nativeAppInstallAd.getImages();
            // Only the first image is used; with none, the large image keeps its inflated
            // drawable.
            if (images != null && images.size() > 0) {
                NativeAd.Image image = images.get(0);

                if (image != null) {
                    imageLarge.setImageDrawable(image.getDrawable());
                }
            }

            headline.setText(nativeAppInstallAd.getHeadline());
            icon.setImageDrawable(nativeAppInstallAd.getIcon().getDrawable());
            button.setText(nativeAppInstallAd.getCallToAction());
            CharSequence price = nativeAppInstallAd.getPrice();

            // Same price rule as the unified path: null leaves the view alone, and empty shows the
            // upper-case free string.
            if (price != null) {
                if (price.length() > 0) {
                    priceView.setText(price);
                } else {
                    // Make it FREE (translatable)
                    priceView.setText(context.getString(R.string.free).toUpperCase());
                }
            }

            // With no rating the bar is INVISIBLE and still holds its space.
            if (nativeAppInstallAd.getStarRating() != null) {
                ratingBar.setVisibility(VISIBLE);
                ratingBar.setRating(Float.valueOf(nativeAppInstallAd.getStarRating().toString()));
            } else {
                ratingBar.setVisibility(INVISIBLE);
            }

            // The assets are filled first, then the views are registered, with setNativeAd last.
            nativeAppInstallAdView.setHeadlineView(headline);
            nativeAppInstallAdView.setImageView(imageLarge);
            nativeAppInstallAdView.setIconView(icon);
            nativeAppInstallAdView.setCallToActionView(button);
            nativeAppInstallAdView.setPriceView(priceView);
            nativeAppInstallAdView.setStarRatingView(ratingBar);
            nativeAppInstallAdView.setNativeAd(nativeAppInstallAd);
            addAdView(adView);
            // Reported after the view is attached.
            if (listener != null) {
                listener.onAdLoaded(nativeAppInstallAd, "admob");
            }
        }

        @Override
        public void onContentAdLoaded(NativeContentAd nativeContentAd) {
            contentAd = nativeContentAd;
            // Inflated without a parent, so its root's layout params are ignored when addAdView
            // adds it.
            View adView = LayoutInflater.from(context).inflate(R.layout.article_native_admob_content, null);

            NativeContentAdView nativeContentAdView = (NativeContentAdView) adView.findViewById(R.id.native_ad_layout);

            // Register the content ad asset views.
            nativeContentAdView.setImageView(nativeContentAdView.findViewById(R.id.imageLarge));
            nativeContentAdView.setLogoView(nativeContentAdView.findViewById(R.id.ad_content_icon));
            nativeContentAdView.setHeadlineView(nativeContentAdView.findViewById(R.id.ad_content_text_headline));
            nativeContentAdView.setCallToActionView(nativeContentAdView.findViewById(R.id.ad_content_button));
            nativeContentAdView.setAdvertiserView(nativeContentAdView.findViewById(R.id.ad_content_text_advertiser));

            List<NativeAd.Image> images = nativeContentAd.getImages();
            if (images != null && images.size() > 0) {
                NativeAd.Image image = images.get(0);

                if (image != null) {
                    ((ImageView) nativeContentAdView.getImageView()).setImageDrawable(image.getDrawable());
                }
            }

            ((TextView) nativeContentAdView.getHeadlineView()).setText(nativeContentAd.getHeadline());
            ((TextView) nativeContentAdView.getCallToActionView()).setText(nativeContentAd.getCallToAction());
            ((TextView) nativeContentAdView.getAdvertiserView()).setText(nativeContentAd.getAdvertiser());

            NativeAd.Image logo = nativeContentAd.getLogo();

            // With no logo the logo view is GONE and takes no space.
            if (logo != null) {
                nativeContentAdView.getLogoView().setVisibility(VISIBLE);
                ((ImageView) nativeContentAdView.getLogoView()).setImageDrawable(logo.getDrawable());
            } else {
                nativeContentAdView.getLogoView().setVisibility(GONE);
            }

            nativeContentAdView.setNativeAd(nativeContentAd);
            // Reported before addAdView and whatever the loading flag is.
            if (listener != null) {
                listener.onAdLoaded(nativeContentAd, "admob");
            }
            addAdView(adView);
        }

        @Override
        public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
            // Releases the previous unified view's ad and takes the view out before the
            // reference is replaced by a new view.
            if (unifiedAdView != null) {
                unifiedAdView.destroy();
                removeView(unifiedAdView);
            }
            // Added after the other children, so it draws above them in this FrameLayout.
            unifiedAdView = inflateUnifiedView(context);
            addView(unifiedAdView);
            populateUnifiedAd(context, unifiedNativeAd, unifiedAdView);
            if (listener != null) {
                listener.onAdLoaded(unifiedNativeAd, "admob");
            }
        }
    }


    /**
     * Picks the network after adType and starts its request. The ads switch and the connection are
     * checked on every step, so losing either mid-cycle hides the view without onAdHidden, unlike
     * reaching "none".
     */
    private void showAd(Context context, String adType) {

        String nextAdType = getNextAdType(context, adType);
        if (!canShowAds(context)) {
            hide();
            return;
        }
        setVisibility(VISIBLE);
        switch (nextAdType) {

            case "admob":
                loadAdmobAd(context);
                break;
            case "facebook":
                loadFacebookAd(context);
                break;
            case "none":
                hide();
                if (listener != null)
                    listener.onAdHidden();
                break;
            default:
                // Any other value raises an unchecked exception to the caller, which may be an ad
                // callback.
                throw new UnsupportedOperationException("ArticleNativeAd.getNextAdType(" + adType + ") returned an unknown native Ad type: " + nextAdType);
        }
    }


    private void loadAdmobAd(Context context) {
        // A throttled request is passed over like a failed one: the cycle moves to the next
        // network.
        if (!canRequestAdmob()) {
            showAd(context, "admob");
            return;
        }

        // Only the unified format is requested, and the same listener receives the ad and any
        // failure.
        AdLoader.Builder builder = new AdLoader.Builder(context, admobPlacementId);

        // The previous listener's ads are released before its reference is dropped.
        if (admobListener != null) {
            admobListener.destroyAds();
        }
        admobListener = new AdMobListener(context);

        builder.forUnifiedNativeAd(admobListener);


        // Set an ad options object to configure video settings.
        VideoOptions options = new VideoOptions.Builder()
                .setStartMuted(true)
                .build();
        // Videos start muted, and the AdChoices icon is placed top right.
        builder.withNativeAdOptions((new NativeAdOptions.Builder()).setVideoOptions(options).setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT).build());


        AdLoader adLoader = builder.withAdListener(admobListener).build();
        AdRequest adRequest = new AdRequest.Builder().build();
        adLoader.loadAd(adRequest);

        // Stamped when the request is sent, so the throttle counts from the request, not from its
        // result.
        admobLoadTime = System.currentTimeMillis();
    }

    private void loadFacebookAd(Context context) {
        // Throttled the same way as AdMob, and likewise passed over.
        if (!canRequestFacebook()) {
            showAd(context, "facebook");
            return;
        }

        if (facebookAd != null) {
            // The reused facebookView is freed from the old ad before a new one replaces it.
            facebookAd.unregisterView();
        }

        //Initiate an ad using the placement id
        facebookAd = new com.facebook.ads.NativeAd(context, facebookPlacementId);
        // Each request gets its own FacebookListener holding the context for showAd and error
        // reports.
        facebookAd.setAdListener(new FacebookListener(context));
        facebookAd.loadAd();

        // Stamped at request time, like the AdMob throttle.
        facebookLoadTime = System.currentTimeMillis();
    }

    public void setSmartNativeAdListener(SmartNativeAdListener listener) {
        // Only one listener is held; a new call replaces the old one, and null stops the
        // callbacks.
        this.listener = listener;


    }

    /**
     * Callbacks for the host. onAdLoaded gets the loaded ad object and "admob" or "facebook".
     * onAdHidden is called when no ad will be shown.
     */
    public interface SmartNativeAdListener {
        void onAdLoaded(Object object, String adType);

        void onAdHidden();

    }

    // Requests to the same network are throttled to one per 1.5 seconds
    private boolean canRequestAdmob() {
        // Example: a request at t = 10,000 ms blocks another until t passes 11,500. At t = 11,000
        // the gap is 1,000, so loadAdmobAd skips AdMob.
        return admobLoadTime == -1 || (System.currentTimeMillis() - admobLoadTime) > 1500;
    }

    private boolean canRequestFacebook() {
        if (facebookLoadTime == -1) {
            return true;
        }
        long interval = System.currentTimeMillis() - facebookLoadTime;
        // Unlike the AdMob check, a null facebookAd allows a request however recent the last one
        // was.
        return facebookAd == null || interval > 1500;
    }

    private boolean canShowAds(Context context) {
        // Both the app-wide ads switch and a live network connection are needed.
        boolean adsEnabled = AdUtils.areAdsEnabled(context);
        boolean networkConnected = DeviceUtils.isNetworkConnected(context);
        return adsEnabled && networkConnected;
    }


    /**
     * Callback for one Facebook request. Only errors and loads do anything; clicks and impressions
     * are ignored.
     */
    private class FacebookListener implements com.facebook.ads.AdListener {
        private Context context;

        private FacebookListener(Context context) {
            this.context = context;
        }

        @Override
        public void onAdClicked(Ad ad) {

        }

        @Override
        public void onError(Ad ad, AdError error) {
            //Ad failed
            if (isLoading()) {
                showAd(context, "facebook");
            }
        }

        @Override
        public void onAdLoaded(Ad ad) {
            // Each step has its own catch, so a missing view or asset is reported to
            // AdErrorReporter under its own tag and the rest is still filled. The outer catch
            // covers the unwrapped steps.
            try {
                try {
                    // Runs before the loading check, so a late load still hides the AdMob
                    // container and the Facebook view.
                    hideAdViews();


                } catch (NullPointerException ex) {
                    AdErrorReporter.report(context, "NativeFacebookListener.onAdLoaded.1");
                }

                // A load arriving after hide() stops here and shows nothing.
                if (!isLoading())
                    return;

                if (facebookView != null) {
                    try {
                        facebookView.setVisibility(VISIBLE);
                    } catch (NullPointerException ex) {
                        AdErrorReporter.report(context, "NativeFacebookListener.onAdLoaded.2");
                    }
                    ImageView imageLarge = null;

                    try {
                        imageLarge = (ImageView) facebookView.findViewById(R.id.imageLarge);
                    } catch (NullPointerException ex) {
                        AdErrorReporter.report(context, "NativeFacebookListener.onAdLoaded.27");
                    }

                    ImageView imageIcon = null;
                    try {
                        imageIcon = (ImageView) facebookView.findViewById(R.id.imageIcon);
                    } catch (NullPointerException ex) {
                        AdErrorReporter.report(context, "NativeFacebookListener.onAdLoaded.3");
                    }

                    Button buttonCallToAction = null;
                    try {
                        buttonCallToAction = (Button) facebookView.findViewById(R.id.buttonCallToAction);
                    } catch (NullPointerException ex) {
                        AdErrorReporter.report(context, "NativeFacebookListener.onAdLoaded.4");
                    }

                    TextView textTitle = null;
                    try {
                        textTitle = (TextView) facebookView.findViewById(R.id.textTitle);
                    } catch (NullPointerException ex) {
                        AdErrorReporter.report(context, "NativeFacebookListener.onAdLoaded.5");
                    }

                    TextView textBody = null;
                    try {
                        textBody = (TextView) facebookView.findViewById(R.id.textBody);
                    } catch (NullPointerException ex) {
                        AdErrorReporter.report(context, "NativeFacebookListener.onAdLoaded.6");
                    }

                    LinearLayout linearLayout = null;
                    try {
                        linearLayout = (LinearLayout) facebookView.findViewById(R.id.linearAdChoices);
                    } catch (NullPointerException ex) {
                        AdErrorReporter.report(context, "NativeFacebookListener.onAdLoaded.7");
                    }

                    // Assets come from the facebookAd field, the latest request, while the host
                    // receives the ad argument.
                    if (facebookAd != null) {

                        try {
                            // Unregistered before registering again, so the reused view is tied
                            // only to this ad.
                            facebookAd.unregisterView();
                        } catch (NullPointerException ex) {
                            AdErrorReporter.report(context, "NativeFacebookListener.onAdLoaded.8");
                        }
                        com.facebook.ads.NativeAd.Image imageCover = null;

                        try {
                            imageCover = facebookAd.getAdCoverImage();
                        } catch (NullPointerException ex) {
                            AdErrorReporter.report(context, "NativeFacebookListener.onAdLoaded.28");
                        }

                        try {
                            // The cover goes into imageLarge and the icon into imageIcon through
                            // the library's image helper.
                            com.facebook.ads.NativeAd.downloadAndDisplayImage(imageCover, imageLarge);
                        } catch (NullPointerException ex) {
                            AdErrorReporter.report(context, "NativeFacebookListener.onAdLoaded.29");
                        }
                        com.facebook.ads.NativeAd.Image imageIconView = null;

                        try {
                            imageIconView = facebookAd.getAdIcon();
                        } catch (NullPointerException ex) {
                            AdErrorReporter.report(context, "NativeFacebookListener.onAdLoaded.9");
                        }

                        try {
                            com.facebook.ads.NativeAd.downloadAndDisplayImage(imageIconView, imageIcon);
                        } catch (NullPointerException ex) {
                            AdErrorReporter.report(context, "NativeFacebookListener.onAdLoaded.10");
                        }

                        try {
                            buttonCallToAction.setText(facebookAd.getAdCallToAction());
                        } catch (NullPointerException ex) {
                            AdErrorReporter.report(context, "NativeFacebookListener.onAdLoaded.11");
                        }

                        String adTitle = null;
                        try {
                            adTitle = facebookAd.getAdTitle();
                        } catch (NullPointerException ex) {
                            AdErrorReporter.report(context, "NativeFacebookListener.onAdLoaded.12");
                        }

                        // The title's length sets how the lines are split. Over 20 characters
                        // gives the title two lines and the body one; otherwise it is one and two.
                        // For example, a 24-character title gets two lines. An empty or null title
                        // leaves the line counts and the title text as the previous ad left them.
                        if (!TextUtils.isEmpty(adTitle)) {
                            if (adTitle.length() > 20) {
                                try {
                                    textTitle.setMaxLines(2);
                                } catch (NullPointerException ex) {
                                    AdErrorReporter.report(context, "NativeFacebookListener.onAdLoaded.13");
                                }

                                try {
                                    textBody.setMaxLines(1);
                                } catch (NullPointerException ex) {
                                    AdErrorReporter.report(context, "NativeFacebookListener.onAdLoaded.14");
                                }
                            } else {
                                try {
                                    textTitle.setMaxLines(1);
                                } catch (NullPointerException ex) {
                                    AdErrorReporter.report(context, "NativeFacebookListener.onAdLoaded.15");
                                }

                                try {
                                    textBody.setMaxLines(2);
                                } catch (NullPointerException ex) {
                                    AdErrorReporter.report(context, "NativeFacebookListener.onAdLoaded.16");
                                }
                            }
                            try {
                                textTitle.setText(adTitle);
                            } catch (NullPointerException ex) {
                                AdErrorReporter.report(context, "NativeFacebookListener.onAdLoaded.17");
                            }
                        }

                        try {
                            textBody.setText(facebookAd.getAdBody());
                        } catch (NullPointerException ex) {
                            AdErrorReporter.report(context, "NativeFacebookListener.onAdLoaded.18");
                        }
                        AdChoicesView adChoicesView = null;
                        try {
                            adChoicesView = new AdChoicesView(context, facebookAd, true);
                        } catch (NullPointerException ex) {
                            AdErrorReporter.report(context, "NativeFacebookListener.onAdLoaded.19");
                        }
                                            try {
                        // The container is cleared so that this AdChoices view replaces the
                        // previous ad's.
                        linearLayout.removeAllViews();
                    } catch (NullPointerException ex) {
                        AdErrorReporter.report(context, "NativeFacebookListener.onAdLoaded.20");
                    }
                        try {
                            linearLayout.addView(adChoicesView);
                        } catch (NullPointerException ex) {
                            AdErrorReporter.report(context, "NativeFacebookListener.onAdLoaded.21");
                        }
                        // These views become clickable for the ad, and facebookView is registered
                        // as the ad's container.
                        List<View> clickableViews = new ArrayList<>();
                        try {
                            clickableViews.add(imageLarge);
                        } catch (NullPointerException ex) {
                            AdErrorReporter.report(context, "NativeFacebookListener.onAdLoaded.22");
                        }
                        try {
                            clickableViews.add(imageIcon);
                        } catch (NullPointerException ex) {
                            AdErrorReporter.report(context, "NativeFacebookListener.onAdLoaded.22");
                        }
                        try {
                            clickableViews.add(buttonCallToAction);
                        } catch (NullPointerException ex) {
                            AdErrorReporter.report(context, "NativeFacebookListener.onAdLoaded.23");
                        }
                        try {
                            clickableViews.add(textTitle);
                        } catch (NullPointerException ex) {
                            AdErrorReporter.report(context, "NativeFacebookListener.onAdLoaded.24");
                        }
                        try {
                            clickableViews.add(textBody);
                        } catch (NullPointerException ex) {
                            AdErrorReporter.report(context, "NativeFacebookListener.onAdLoaded.25");
                        }
                        try {
                            facebookAd.registerViewForInteraction(facebookView, clickableViews);
                        } catch (NullPointerException ex) {
                            AdErrorReporter.report(context, "NativeFacebookListener.onAdLoaded.26");
                        }
                        if (listener != null) {
                            // The host receives the ad argument with "facebook" as its type.
                            listener.onAdLoaded(ad, "facebook");
                        }
                    }
                }
            } catch (NullPointerException ex) {
                // Reports failures from steps without their own catch, such as the listener call.
                AdErrorReporter.report(context, "NativeFacebookListener.onAdLoaded.27");
            }
        }

        @Override
        public void onLoggingImpression(Ad ad) {
        }
    }
}
