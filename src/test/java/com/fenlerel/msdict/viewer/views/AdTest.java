package com.fenlerel.msdict.viewer.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.fenlerel.config.AppConfig;
import com.fenlerel.monetization.SmartNativeAd;
import com.fenlerel.msdict.util.Dimens;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.StartApp;
import com.fenlerel.msdict.viewer.dialogs.PremiumDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Properties;

/** Ads from the app's start; every stand-in network answers "no fill". */
@RunWith(RobolectricTestRunner.class)
public class AdTest {

    private ActivityController<MainActivity> controller;

    /**
     * setup() runs onCreate through onResume at once, so storage is granted and mounted before the
     * activity is built.
     */
    private MainActivity start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        StartApp.idle();
        StartApp.acceptLicence();
        return controller.get();
    }

    private static ShadowLooper main() {
        return shadowOf(Looper.getMainLooper());
    }

    private static boolean shown(View v) {
        return v.getVisibility() == View.VISIBLE;
    }

    @Test
    public void bannerWalksOrderToHouseBannerWhoseTapOpensPremium() throws Exception {
        MainActivity a = start();
        SmartAdBanner banner = a.findViewById(R.id.smartAdBanner);
        // Children: AdMob banner, Facebook banner, house image; the order is admob-facebook-ms.
        assertTrue(shown(banner) && shown(banner.getChildAt(2)));
        assertFalse(shown(banner.getChildAt(0)) || shown(banner.getChildAt(1)));

        SmartAdBanner slot = new SmartAdBanner(a, null);
        // Drains tasks still queued from the start, so each runOneTask below runs exactly one
        // network's "no fill" answer for this slot.
        main().idle();
        slot.load(a);
        // The walk begins at AdMob, the first child; Facebook stays hidden until AdMob fails.
        assertTrue(shown(slot.getChildAt(0)) && !shown(slot.getChildAt(1)));
        main().runOneTask(); // AdMob: no fill
        assertTrue(shown(slot.getChildAt(1)));
        main().runOneTask(); // Facebook: no fill
        assertTrue(shown(slot.getChildAt(2)) && !shown(slot.getChildAt(0)) && !shown(slot.getChildAt(1)));
        // Reloaded within 1.5 s: no new request, nothing to fall through.
        slot.load(a);
        // Idle means no "no fill" answer was posted, so no network was asked again.
        assertTrue(main().isIdle());
        // A real sleep, not a looper idle, passes the 1.5 s window: 1600 ms is 100 ms past it.
        Thread.sleep(1600);
        slot.load(a);
        assertFalse(main().isIdle());
        StartApp.idle();
        // Once reset, late answers are ignored and the slot stays hidden.
        slot.load(a);
        // Reset before the queued answers run, so they arrive after the reset.
        slot.resetBanner();
        StartApp.idle();
        assertFalse(shown(slot));

        // The activity's own banner reached the house image at start, so its tap stands for the
        // house ad.
        banner.getChildAt(2).performClick();
        StartApp.idle();
        assertTrue(a.getSupportFragmentManager().findFragmentByTag(PremiumDialog.TAG) != null);
    }

    @Test
    public void resultsNativeAdWalksAndHidesAndShareMoves() throws Exception {
        MainActivity a = start();
        // Opens the results screen, which holds the native ad and the share button.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("english?typ=2&txt=dog")));
        StartApp.idle();
        View nativeAd = a.findViewById(R.id.results_native_ad);
        SmartAdBanner banner = a.findViewById(R.id.smartAdBanner);
        // No network filled: the native ad is gone and the banner takes its place, the share
        // button above it.
        assertFalse(shown(nativeAd));
        assertTrue(shown(banner) && banner.getHeight() > 0);
        // The share button sits 8 dp above the banner. At density 1, a 50 px banner gives a 58 px
        // margin.
        int margin = ((ViewGroup.MarginLayoutParams) a.findViewById(R.id.fabShare).getLayoutParams()).bottomMargin;
        assertEquals(banner.getHeight() + (int) Dimens.dpToPx(8.0F), margin);

        // An array, so the anonymous listener can count through a final reference.
        final int[] hidden = {0};
        SmartNativeAd ad = new SmartNativeAd(a, null);
        ad.setSmartNativeAdListener(new SmartNativeAd.SmartNativeAdListener() {
            public void onAdLoaded(Object object, String adType) {
                // Every network answers "no fill", so any load fails the test.
                throw new AssertionError(adType);
            }

            public void onAdHidden() {
                hidden[0]++;
            }
        });
        // The view's own cycle (started when it was made) walks admob, facebook and hides.
        assertTrue(ad.isLoading() && shown(ad));
        // Runs both networks' answers, then the hide.
        main().idle();
        assertEquals(1, hidden[0]);
        assertFalse(ad.isLoading() || shown(ad));
        // Refreshed within 1.5 s: both networks are passed over and the cycle ends again.
        ad.refreshAd(a);
        main().idle();
        assertEquals(2, hidden[0]);
        assertFalse(ad.isLoading());
    }

    @Test
    public void bannerPassesOverUnusableNetworksAndReleasesDestroyedBanners() throws Exception {
        MainActivity a = start();
        // An empty AdMob unit id: the walk goes on to Facebook instead of hiding the slot.
        SmartAdBanner slot = new SmartAdBanner(a, null);
        // An empty id counts as unusable, not as a failed request.
        ReflectionHelpers.setField(slot, "adMobBannerUnitId", "");
        slot.load(a);
        assertTrue(shown(slot) && shown(slot.getChildAt(1)));

        // Destroyed: the Facebook banner leaves the slot and the shared list.
        View facebook = slot.getChildAt(1);
        slot.destroyAds();
        // facebookBannerAds is static and shared by all slots, so a destroyed banner left in it
        // would outlive its slot.
        assertFalse(SmartAdBanner.facebookBannerAds.contains(facebook));
        assertEquals(-1, slot.indexOfChild(facebook));

        // Huawei alone, without house ads: the walk ends, hidden, instead of coming back to it.
        Properties config = ReflectionHelpers.getStaticField(AppConfig.class, "values");
        Properties saved = (Properties) config.clone();
        try {
            config.setProperty("ad_network_order", "huawei");
            config.setProperty("house_ads_enabled", "false");
            SmartAdBanner huawei = new SmartAdBanner(a, null);
            huawei.load(a);
            assertFalse(shown(huawei));
        } finally {
            config.clear();
            config.putAll(saved);
        }
    }

    @Test
    public void homeAdCardShowsHouseCardThatOpensPremium() throws Exception {
        MainActivity a = start();
        View card = a.findViewById(R.id.cardAd);
        assertTrue(shown(card) && shown(card.findViewById(R.id.linearAdHouse)));
        assertFalse(shown(card.findViewById(R.id.frameAdContent)));
        card.findViewById(R.id.buttonAdHouse).performClick();
        StartApp.idle();
        assertTrue(a.getSupportFragmentManager().findFragmentByTag(PremiumDialog.TAG) != null);
    }

    @Test
    public void interstitialIsNotShownWithoutFillAndNotAskedAgainSoon() throws Exception {
        MainActivity a = start();
        // The start asked for one and got no fill; asking to show it waits out the retry time.
        assertFalse(a.showInterstitial(a));
        // Idle: showing did not trigger a new request inside the retry time.
        assertTrue(main().isIdle());
        // No activity was started, so no interstitial screen opened.
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void adsStayOffOncePurchased() throws Exception {
        // Premium bought (what BillingBaseActivity.onPurchaseCompleted records).
        MSDictApp.setPremium(true, RuntimeEnvironment.getApplication());
        MainActivity a = start();
        SmartAdBanner banner = a.findViewById(R.id.smartAdBanner);
        assertFalse(shown(banner));
        assertFalse(shown(a.findViewById(R.id.cardAd)));
        SmartNativeAd ad = new SmartNativeAd(a, null);
        assertFalse(shown(ad) || ad.isLoading());
        main().idle();
        banner.load(a);
        // Idle: a load on a premium app posts no request.
        assertTrue(main().isIdle());
        assertFalse(a.showInterstitial(a));
        assertTrue(main().isIdle());
    }
}
