package com.fenlerel.monetization;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.fenlerel.msdict.viewer.R;

/**
 * The ad card of the home screen. Like the other home cards, it is inflated into the layout's
 * placeholder frame (frameCard3) when there is one, otherwise the card in the layout (cardAd) is
 * used. It shows either a network ad or the house card (go premium), and starts hidden;
 * {@link AdManager} decides which. Without either view in the layout, the helper does nothing.
 */
public class AdCardHelper {

    private final Activity activity;
    private final boolean houseCardEnabled;
    private final View card;
    private final FrameLayout adContainer;
    private final View houseView;
    private final Button houseButton;
    private UnifiedNativeAdView adView;

    /**
     * @param houseCardEnabled whether the house card may fill the card when no network does
     */
    public AdCardHelper(Activity activity, View rootView, boolean houseCardEnabled) {
        this.activity = activity;
        this.houseCardEnabled = houseCardEnabled;

        View found = rootView.findViewById(R.id.cardAd);
        FrameLayout frame = (FrameLayout) rootView.findViewById(R.id.frameCard3);
        // The placeholder wins: the card is inflated into it even when the layout also has cardAd.
        if (frame != null) {
            // With attachToRoot false the inflated card itself is returned, not the frame, and
            // addView attaches it.
            found = LayoutInflater.from(activity).inflate(R.layout.card_ad, frame, false);
            frame.addView(found);
        }
        card = found;
        // Without a card these views stay null. The show and hide methods check card first.
        adContainer = card != null ? (FrameLayout) card.findViewById(R.id.frameAdContent) : null;
        houseView = card != null ? card.findViewById(R.id.linearAdHouse) : null;
        houseButton = card != null ? (Button) card.findViewById(R.id.buttonAdHouse) : null;
        // Starts hidden until AdManager chooses what fills it.
        hide();
    }

    public boolean isHouseCardEnabled() {
        return houseCardEnabled;
    }

    /** Clicks on the house card (the card's text and its button) go to the listener. */
    public void setOnClickListener(View.OnClickListener listener) {
        if (houseView != null)
            houseView.setOnClickListener(listener);
        if (houseButton != null)
            houseButton.setOnClickListener(listener);
    }

    /** True for the house card's clickable views. A network ad handles its own clicks. */
    public boolean isAdView(View view) {
        return view != null && (view == houseView || view == houseButton);
    }

    public void showHouseCard() {
        if (card == null)
            return;
        // A network ad shown before is destroyed before the house card replaces it.
        clearAd();
        adContainer.setVisibility(View.GONE);
        houseView.setVisibility(View.VISIBLE);
        card.setVisibility(View.VISIBLE);
    }

    /** Fills the card with a network's unified native ad. */
    public void showUnifiedAd(UnifiedNativeAd ad) {
        if (card == null)
            return;
        clearAd();
        // Not attached yet: the view is added to adContainer only after it is filled and bound.
        adView = (UnifiedNativeAdView) LayoutInflater.from(activity).inflate(R.layout.ad_unified, adContainer, false);

        ImageView icon = (ImageView) adView.findViewById(R.id.ad_image);
        TextView headline = (TextView) adView.findViewById(R.id.ad_text_headline);
        TextView advertiser = (TextView) adView.findViewById(R.id.ad_content_text_advertiser);
        Button callToAction = (Button) adView.findViewById(R.id.ad_button);
        // An ad may come without an icon, and the image view then stays empty.
        if (ad.getIcon() != null)
            icon.setImageDrawable(ad.getIcon().getDrawable());
        headline.setText(ad.getHeadline());
        advertiser.setText(ad.getAdvertiser());
        callToAction.setText(ad.getCallToAction());

        adView.setIconView(icon);
        adView.setHeadlineView(headline);
        adView.setAdvertiserView(advertiser);
        adView.setCallToActionView(callToAction);
        adView.setMediaView((MediaView) adView.findViewById(R.id.ad_media));
        // Called after the asset views are registered, so the ad is bound to them.
        adView.setNativeAd(ad);

        adContainer.addView(adView);
        adContainer.setVisibility(View.VISIBLE);
        houseView.setVisibility(View.GONE);
        card.setVisibility(View.VISIBLE);
    }

    /** Hides the card and releases a network ad it showed. */
    public void hide() {
        if (card == null)
            return;
        clearAd();
        card.setVisibility(View.GONE);
    }

    private void clearAd() {
        if (adView != null) {
            // Destroyed before removal. Nulling adView makes a second clearAd do nothing.
            adView.destroy();
            adContainer.removeView(adView);
            adView = null;
        }
    }
}
