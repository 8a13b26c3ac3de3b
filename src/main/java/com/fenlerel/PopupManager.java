/*
 * Picks which promotional popup to show (download, premium, interstitial, license agreement, app
 * offer, rate or remove-ads), keeping all state in static fields and the "popup_on_article"
 * preferences file. getPopupToShow builds a queue of configured items once, ordered by a
 * dash-separated order from AppConfig. On each call it bumps an article counter and checks whether
 * the queued item at the stored rotation index is due, stepping the rotation forward when it is.
 * The request and get entry points go through getPopupInternal, which yields a popup only after
 * both request flags are set and before any popup has been displayed. checkReinstall and
 * syncAdState reset or shift the counters when the install-day count or the ad state changes.
 */
package com.fenlerel;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;

import com.fenlerel.billing.Billing;
import com.fenlerel.config.AppConfig;
import com.fenlerel.dialog.OfferEligibility;
import com.fenlerel.msdict.licensing.DeviceUtils;
import com.fenlerel.msdict.licensing.LicenseManager;
import com.fenlerel.msdict.licensing.OfferChecker;
import com.fenlerel.msdict.util.AdUtils;
import com.fenlerel.msdict.util.FeatureChecker;
import com.fenlerel.msdict.util.NetworkUtils;
import com.fenlerel.msdict.viewer.DownloadService;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.RateHelper;
import com.fenlerel.msdict.viewer.ads.AdsRemoval;
import com.fenlerel.msdict.viewer.manager.DictionaryManager;
import com.fenlerel.msdict.viewer.manager.SessionStats;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Decides which popup to display at the right moment (see getPopupToShow).
 */

public class PopupManager {

    /**
     * Constant names are matched against the configured order strings through toString, so
     * renaming a constant stops it matching that configuration.
     */
    public enum PopupType {
        Download,
        GoPremium,
        Interstitial,
        LicenseAgreement,
        NoInternetConnection,
        None,
        OfferApp,
        Rate,
        RemoveAds,
    }

    /**
     * Pairs a type with an interval from AppConfig. For the first type in the configured order,
     * the index is compared directly with the article counter; for the others, it is an offset
     * added to the counter value of the last shown commercial.
     */
    private static class PopupItem {
        public int index;
        public PopupType type;

        public PopupItem(PopupType type, int index) {
            this.type = type;
            this.index = index;
        }

        /**
         * Returns null for None and NoInternetConnection, which have no interval; isActive treats
         * null as inactive.
         */
        public static PopupItem forType(PopupType type) {
            switch (type) {
            case Download:
                return createDownload();
            case GoPremium:
                return createGoPremium();
            case Interstitial:
                return createInterstitial();
            case LicenseAgreement:
                return createLicenseAgreement();
            case OfferApp:
                return createOfferApp();
            case Rate:
                return createRate();
            case RemoveAds:
                return createRemoveAds();
            }
            return null;
        }

        private static PopupItem createDownload() {
            return new PopupItem(PopupType.Download, AppConfig.getDownloadInterval());
        }
        private static PopupItem createGoPremium() {
            return new PopupItem(PopupType.GoPremium, AppConfig.getGoPremiumInterval());
        }
        private static PopupItem createInterstitial() {
            return new PopupItem(PopupType.Interstitial, AppConfig.getInterstitialInterval());
        }
        private static PopupItem createLicenseAgreement() {
            return new PopupItem(PopupType.LicenseAgreement, AppConfig.getLicenseAgreementInterval());
        }
        private static PopupItem createOfferApp() {
            return new PopupItem(PopupType.OfferApp, AppConfig.getOfferAppInterval());
        }
        private static PopupItem createRate() {
            return new PopupItem(PopupType.Rate, AppConfig.getRateInterval());
        }
        private static PopupItem createRemoveAds() {
            return new PopupItem(PopupType.RemoveAds, AppConfig.getRemoveAdsInterval());
        }
    }

    /**
     * Filled by readLicenseAgreement and overwritten on each successful read.
     */
    public static String licenseText;
    public static boolean startupDone;
    public static boolean popupAllowed;
    public static boolean downloadPrompShown;
    /**
     * Set when getPopupToShow returns Download; while set, isDownloadDue cannot report a due
     * download again.
     */
    public static boolean downloadPending;
    /**
     * Cached queue entry at the stored "index-commercial-type"; null forces pickPopupType to
     * reload it from popupQueue.
     */
    private static PopupItem currentPopup;
    private static boolean offerRequested;
    private static boolean interstitialRequested;
    /**
     * Set by getPopupInternal once it returns a real popup; it then blocks isOfferReady and makes
     * pickPopupType consume one due slot without showing anything.
     */
    private static boolean popupDisplayed;
    private static boolean interstitialShown;
    /**
     * Built lazily by rebuildQueue and rebuilt when the ad state changes.
     */
    private static ArrayList<PopupItem> popupQueue;

    /**
     * An item counts when it is the first type in the configured order, whatever its interval, or
     * when its interval is nonzero. A non-first item with interval 0 is left out of the queue.
     */
    private static boolean isActive(PopupItem item) {
        boolean inMiddle = item != null && item.index != 0 && !matchesFirstOrder(item);
        boolean first = item != null && matchesFirstOrder(item);

        return inMiddle || first;
    }

    /**
     * A stored value of 0 differs from any nonzero install-day count, so the counters are also
     * cleared on the first run. Clearing currentPopup makes the next pick reload from the reset
     * rotation index.
     */
    private static boolean checkReinstall(Context context) {
        // Reset the popup counters when the days-since-install value changed
        boolean needReset = false;

        SharedPreferences prefs = context.getSharedPreferences("popup_on_article", Context.MODE_PRIVATE);
        int prevDays = prefs.getInt("days-since-install", 0);

        LicenseManager.init(context);
        LicenseManager licman = LicenseManager.getInstance();
        if (licman != null && licman.getDaysSinceInstall() != prevDays) {
            needReset = true;
            Editor edit = prefs.edit();
            edit.putInt("index-commercial-type", 0);
            edit.putInt("index-last-commercial", 0);
            edit.putInt("index-popup", 0);
            currentPopup = null;
            edit.putInt("days-since-install", LicenseManager.getInstance().getDaysSinceInstall());
            edit.commit();
        }
        return needReset;
    }

    /**
     * The first matching edition decides: bundled, then OEM, then subscription, then the plain
     * free-mode test.
     */
    private static boolean isPopupAllowed(Context context) {
        boolean allowed = false;

        if (MSDictApp.isBundledEdition(context)) {
            allowed = isBillingInactive(context);
        }
        else if (MSDictApp.isOemEdition(context)) {
            allowed = isFreeVariant(context);
        }
        else if (MSDictApp.isSubscriptionEdition(context)) {
            allowed = isNotPaidBilling(context);
        }
        else {
            allowed = isFreeMode(context);
        }
        return allowed;
    }

    /**
     * All four conditions must hold: the config switch, the stored rating state for this app
     * version, platform support and the feature check.
     */
    private static boolean shouldShowRate(Context context) {
        return AppConfig.isRatePromptEnabled() && RateHelper.shouldAskForRating(PreferenceManager.getDefaultSharedPreferences(context), DeviceUtils.getAppVersion(context)) &&
                MSDictApp.isRatingSupported() && FeatureChecker.isEnabled(context);
    }

    private static boolean isFreeVariant(Context context) {
        
        return isFreeMode(context);
    }

    private static boolean isBillingInactive(Context context) {
        
        return !Billing.isPurchased(context);
    }

    private static boolean isNotPaidBilling(Context context) {
        
        return !Billing.isPurchased(context);
    }


    /**
     * Free mode means neither full nor pro version and no purchase recorded by Billing.
     */
    private static boolean isFreeMode(Context context) {
        return !MSDictApp.isFullVersion(context) && !MSDictApp.isProVersion(context) && !Billing.isPurchased(context);
    }

    /**
     * Reads the whole asset in 1000-byte chunks and returns null on any IOException, leaving
     * licenseText unchanged. The stream is closed in the finally block, even when the read loop
     * fails.
     */
    private static String readLicenseAgreement(Context ctx) {
        InputStream is = null;
        try {
            is = ctx.getAssets().open("LicenseAgreement.txt");
            if (is == null)
                return null;

            // The bytes are decoded once, as UTF-8, so no character is split between two reads.
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            try {
                byte[] buf = new byte[1000];

                for (;;) {
                    int len = is.read(buf);
                    if (len < 0)
                        break;
                    out.write(buf, 0, len);
                }
            }
            catch (IOException ex) {
                return null;
            }
            finally {
                is.close();
            }
            // convert into the same line separators
            licenseText = out.toString("UTF-8").replace("\r\n", "\n");
        }
        catch (IOException ex) {
            return null;
        }

        return licenseText;
    }
    
    /**
     * Candidates are collected in a fixed order, which orderByPreference later replaces. In OEM
     * and bundled editions, GoPremium is the only type that can be added.
     */
    public static ArrayList<PopupItem> getPopupItems(Context context) {
        ArrayList<PopupItem> result = new ArrayList<PopupItem>();

        // Add download prompt
        PopupItem item = PopupItem.forType(PopupType.Download);
        if (isActive(item))
            if(!MSDictApp.isOemEdition(context) && !MSDictApp.isBundledEdition(context)) {
                result.add(item);
            }

        // Add go premium prompt
        item = PopupItem.forType(PopupType.GoPremium);
        if (isActive(item)) {
            result.add(item);
        }

        // Add interstitial
        item = PopupItem.forType(PopupType.Interstitial);
        if (isActive(item)) {
            if(!MSDictApp.isOemEdition(context) && !MSDictApp.isBundledEdition(context)) {
                result.add(item);
            }
        }

        // Add license agreement prompt
        item = PopupItem.forType(PopupType.LicenseAgreement);
        if (isActive(item)) {
            if(!MSDictApp.isOemEdition(context) && !MSDictApp.isBundledEdition(context)) {
                result.add(item);
            }
        }

        // Add offer app prompt
        item = PopupItem.forType(PopupType.OfferApp);
        if (isActive(item)) {
            if(!MSDictApp.isOemEdition(context) && !MSDictApp.isBundledEdition(context)) {
                result.add(item);
            }
        }

        // Add rate app prompt
        item = PopupItem.forType(PopupType.Rate);
        if (isActive(item)) {
            if(!MSDictApp.isOemEdition(context) && !MSDictApp.isBundledEdition(context)) {
                result.add(item);
            }
        }

        // Add remove ads prompt
        item = PopupItem.forType(PopupType.RemoveAds);
        if (isActive(item)) {
            if(!MSDictApp.isOemEdition(context) && !MSDictApp.isBundledEdition(context)) {
                result.add(item);
            }
        }

        return result;
    }

    /**
     * Maps the remote startup action to a popup type: "buy" gives GoPremium, "offerApp" gives
     * OfferApp and "removeAds" gives RemoveAds. Any other string, or a disallowed edition, gives
     * None.
     */
    public static PopupType getRemoteActionType(Context context) {
        PopupType type = PopupType.None;
        if (isPopupAllowed(context)) {
            String actionType = AppConfig.getStartupAction();

            switch(actionType) {
            case "buy":
                type = PopupType.GoPremium;
                break;
            case "offerApp":
                type = PopupType.OfferApp;
                break;
            case "removeAds":
                type = PopupType.RemoveAds;
                break;
            }
        }

        return type;
    }

    /**
     * There are three outcomes. If the current item is not due, the result is None and nothing is
     * stored. If it is due after getPopupInternal has displayed a popup, and the slot has not been
     * consumed yet, the slot is used up and None is returned; interstitialShown keeps this to once
     * per process. Otherwise the current item's type is returned.
     */
    private static PopupType pickPopupType(Context context, int commercialIx) {
        PopupType type = PopupType.None;

        if (currentPopup == null) {
            currentPopup = loadCurrentPopup(context);
        }

        boolean due = isPopupDue(context, commercialIx);
        boolean needToAdvance = false;
        if (due && popupDisplayed && !interstitialShown) {
            interstitialShown = true;
            needToAdvance = true;
        }
        else if (due) {
            type = currentPopup.type;
            needToAdvance = true;
        }


        // Advancing records the counter value as the last commercial and rotates the queue index.
        // Reloading currentPopup right away means the next call tests the next type.
        if(needToAdvance) {
            SharedPreferences prefs = context.getSharedPreferences("popup_on_article", Context.MODE_PRIVATE);
            Editor edit = prefs.edit();
            edit.putInt("index-last-commercial", commercialIx);
            advanceCommercialType(prefs, edit);
            edit.commit();

            currentPopup = loadCurrentPopup(context);
        }

        return type;
    }

    /**
     * Requires a non-empty queue and a stored index below its size; advanceCommercialType keeps
     * the index inside that range by wrapping it to zero.
     */
    private static PopupItem loadCurrentPopup(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("popup_on_article", Context.MODE_PRIVATE);
        int index = prefs.getInt("index-commercial-type", 0);
        return popupQueue.get(index);
    }

    /**
     * Each configured name takes at most one matching item, in the order's sequence, and
     * candidates named nowhere in the order are dropped. Interstitial is kept only when ads are
     * enabled. Example: order "Rate-GoPremium" with candidates [GoPremium, Rate, RemoveAds] gives
     * [Rate, GoPremium]. The input list is changed, and the break after remove ends the inner loop
     * before it iterates again.
     */
    private static ArrayList<PopupItem> orderByPreference(Context context, ArrayList<PopupItem> items) {
        ArrayList<PopupItem> result = new ArrayList<PopupItem>();
        String[] order = getPopupOrder();

        if (order != null) {
            for (String typeName : order) {
                for (PopupItem item : items) {
                    boolean displayAdIsEligible = AdUtils.areAdsEnabled(context) || item.type != PopupType.Interstitial;
                    if (displayAdIsEligible && item.type.toString().equals(typeName)) {
                        result.add(item);
                        // Removing the match stops a repeated name in the order from adding the
                        // same item twice.
                        items.remove(item);
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * The prompt is due only when DictionaryManager reports it due, the session count is zero or
     * less and nothing has been purchased. Outside the subscription edition, a full version also
     * turns it off.
     */
    private static boolean shouldShowGoPremium(Context context) {
        SessionStats stats = SessionStats.getInstance(context);
        boolean clean = false;

        if (DictionaryManager.getInstance(context).isPremiumPromptDue() && stats.getCount() <= 0 && !Billing.isPurchased(context)) {
            clean = true;
        }

        if (!MSDictApp.isSubscriptionEdition(context)) {
            if (clean && !MSDictApp.isFullVersion(context)) {
                clean = true;
            }
            else {
                clean = false;
            }
        }

        return clean;
    }

    /**
     * The checks run in a fixed order: ad-state sync, install-day reset, lazy queue build, then
     * GoPremium, then the pending download, and only then the queue rotation. The article counter
     * advances only in the queue branch.
     */
    public static PopupType getPopupToShow(Context context) {
        syncAdState(context);

        checkReinstall(context);
        PopupType popup = PopupType.None;

        if (popupQueue == null) {
            rebuildQueue(context);
        }

        if (shouldShowGoPremium(context)) {
            popup = PopupType.GoPremium;
        }
        else if (isDownloadDue(context)) {
            popup = PopupType.Download;
            downloadPending = true;
        }
        else if (!popupQueue.isEmpty() && isPopupAllowed(context)) {
            SharedPreferences prefs = context.getSharedPreferences("popup_on_article", Context.MODE_PRIVATE);
            Editor edit = prefs.edit();

            // The stored counter value is passed to pickPopupType before the increment. For
            // example, a stored 4 is tested as 4, and 5 is then saved for the next call.
            int articleIx = prefs.getInt("index-popup", 0);
            int commercialIx = articleIx + 1;
            popup = pickPopupType(context, articleIx);
            // Any popup picked from the queue is replaced by Rate while a rating is wanted, so
            // Rate takes priority over the queued type.
            if (popup != PopupType.None && shouldShowRate(context)) {
                popup = PopupType.Rate;
            }
            // A config switch swaps a picked GoPremium for an interstitial ad.
            if (popup == PopupType.GoPremium && AppConfig.isInterstitialInsteadOfPremium())
                popup = PopupType.Interstitial;
            edit.putInt("index-popup", commercialIx);
            edit.commit();
        }

        return popup;
    }

    /**
     * Sets one of the two flags that isOfferReady needs; requestOfferPopup sets the other, so both
     * must be called before any popup can be returned.
     */
    public static PopupType requestPopup(Context context, String fromIntent) {
        interstitialRequested = true;
        return getPopupInternal(context, fromIntent);
    }

    public static PopupType getPopup(Context context, String fromIntent) {
        return getPopupInternal(context, fromIntent);
    }

    public static PopupType getActionType(Context context) {
        return getRemoteActionType(context);
    }

    /**
     * Returns Download only when the offline setting is visible, a network is available and the
     * prompt is not suppressed; otherwise it returns NoInternetConnection.
     */
    public static PopupType getDownloadPopup(Context context, boolean isOfflineSettingVisible) {
        PopupType popup = PopupType.NoInternetConnection;
        if (isOfflineSettingVisible && NetworkUtils.isNetworkAvailable(context) &&
                !isDownloadPromptSuppressed(context)) {
            popup = PopupType.Download;
        }
        return popup;
    }

    /**
     * Network available and not suppressed gives Download, network available and suppressed gives
     * NoInternetConnection, and no network gives GoPremium.
     */
    public static PopupType getNetworkPopup(Context context) {
        PopupType popup = PopupType.GoPremium;
        if (NetworkUtils.isNetworkAvailable(context) && !isDownloadPromptSuppressed(context)) {
            popup = PopupType.Download;
        }
        else if(NetworkUtils.isNetworkAvailable(context) && isDownloadPromptSuppressed(context)) {
            popup = PopupType.NoInternetConnection;
        }

        return popup;
    }

    public static PopupType requestOfferPopup(Context context, String fromIntent) {
        offerRequested = true;
        return getPopupInternal(context, fromIntent);
    }

    public static PopupType getOfferPopup(Context context, String fromIntent) {
        return getPopupInternal(context, fromIntent);
    }

    /**
     * The license agreement comes first. Otherwise a popup is chosen only for a free version or
     * when billing is available, and only at a start, meaning a null intent action or the
     * remove-ads action. The priority is RemoveAds, then OfferApp, then GoPremium.
     */
    private static PopupType selectPopup(Context context, String fromIntent) {
        PopupType popup = PopupType.None;
        if (shouldShowLicenseAgreement(context)) {
            popup = PopupType.LicenseAgreement;
        }
        else {
            boolean starting = fromIntent == null || fromIntent.equals("com.fenlerel.msdict.intent.action.REMOVE_ADS");
            boolean freeVersion = !MSDictApp.isFullVersion(context) && !MSDictApp.isProVersion(context);

            if (freeVersion || Billing.isAvailable(context)) {
                if(starting) {
                    String variant = AppConfig.getRemoveAdsAudience();
                    boolean sat = DictionaryManager.getInstance(context).isFreemium();
                    // The "all" audience shows the prompt to everyone; "freemium" shows it only
                    // when DictionaryManager reports a freemium install.
                    boolean showAtStart = "all".equals(variant) || (sat && "freemium".equals(variant));

                    if (AppConfig.isRemoveAdsPromptEnabled() && showAtStart &&
                            !AdsRemoval.isPurchased(context)) {
                        popup = PopupType.RemoveAds;
                    }
                    else if (AppConfig.isOfferAppPromptEnabled() && OfferEligibility.isEligible(context) &&
                            OfferChecker.isOfferAvailable(context)) {
                        popup = PopupType.OfferApp;
                    }
                    else if (AppConfig.isGoPremiumPromptEnabled()) {
                        popup = PopupType.GoPremium;
                    }
                }
            }
        }

        return popup;
    }

    /**
     * Any non-None result sets popupDisplayed, so every later call through this path returns None
     * for the rest of the process.
     */
    private static PopupType getPopupInternal(Context context, String fromIntent) {
        PopupType popup = PopupType.None;
        if (canShowPopup(context)) {
            popup = selectPopup(context, fromIntent);
        }

        if (popup != PopupType.None) {
            popupDisplayed = true;
        }

        return popup;
    }

    /**
     * Splits the configured order on '-', so "Rate-GoPremium-Interstitial" gives three names that
     * must match the enum constant names exactly.
     */
    private static String[] getPopupOrder() {
        String order = AppConfig.getPopupOrder();
        if (order != null)
            return order.split("-");

        return null;
    }

    /**
     * Compares the item's type name with the first entry of the configured order.
     */
    private static boolean matchesFirstOrder(PopupItem item) {
        String[] order = getPopupOrder();
        return item.type.toString().equals(order[0]);
    }

    /**
     * A non-first item is due when the last shown counter value plus its interval equals the
     * counter. For example, last shown 3 and interval 2 make it due at 5.
     */
    private static boolean isDueByIndex(int commercialIx, int lastShow) {
        return !matchesFirstOrder(currentPopup) && currentPopup.index + lastShow == commercialIx;
    }

    /**
     * The first-order item is due when the counter equals its own interval exactly.
     */
    private static boolean isCurrentIndex(int commercialIx) {
        return matchesFirstOrder(currentPopup) && currentPopup.index == commercialIx;
    }

    /**
     * The first-order item is also due when the last shown counter value plus the configured
     * first-popup interval equals the counter.
     */
    private static boolean isDueByCount(int commercialIx, int lastShown) {
        return matchesFirstOrder(currentPopup) && AppConfig.getFirstPopupInterval() + lastShown == commercialIx;
    }

    private static void rebuildQueue(Context context) {
        popupQueue = orderByPreference(context, PopupManager.getPopupItems(context));
    }

    private static boolean isDownloadPromptSuppressed(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("suppres-download-prompt", false);
    }

    /**
     * All three tests use equality, so they depend on the counter rising by exactly one on each
     * getPopupToShow call that reaches the queue branch.
     */
    private static boolean isPopupDue(Context context, int commercialIx) {
        SharedPreferences prefs = context.getSharedPreferences("popup_on_article", Context.MODE_PRIVATE);
        int lastShown = prefs.getInt("index-last-commercial", 0);

        return isCurrentIndex(commercialIx) || isDueByIndex(commercialIx, lastShown) || isDueByCount(commercialIx, lastShown);
    }

    private static boolean canShowPopup(Context context) {
        return shouldShowLicenseAgreement(context) || isOfferReady(context);
    }

    /**
     * Writes the next rotation index into the editor but does not commit; the caller commits. With
     * a queue of 3, the index goes 0, 1, 2 and then back to 0.
     */
    private static void advanceCommercialType(SharedPreferences prefs, Editor edit) {
        int ixQueue = prefs.getInt("index-commercial-type", 0) + 1;
        edit.putInt("index-commercial-type", ixQueue >= popupQueue.size() ? 0 : ixQueue);
    }

    /**
     * Needs both request flags, no popup displayed yet, an enabled DictionaryManager and storage
     * permission.
     */
    private static boolean isOfferReady(Context context) {
        return !popupDisplayed && offerRequested && interstitialRequested &&
                DictionaryManager.getInstance(context).isEnabled() && hasStoragePermission(context);
    }

    /**
     * Runtime permissions apply from API 23 (M); on earlier releases the install-time grant
     * counts, so this returns true.
     */
    public static boolean hasStoragePermission(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    public static void syncAdState(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("popup_on_article", Context.MODE_PRIVATE);
        Editor edit = prefs.edit();

        boolean adEnabled = AdUtils.areAdsEnabled(context);
        // The stored flag defaults to the current value, so the first run never counts as a
        // change.
        boolean lastAdEnabled = prefs.getBoolean("ad_state", adEnabled);

        if (lastAdEnabled != adEnabled) {
            // Rebuilding is needed because whether Interstitial belongs in the queue depends on
            // the ad state.
            rebuildQueue(context);
            // The next pick reloads the current popup from the new queue.
            currentPopup = null;
            advanceCommercialType(prefs, edit);
            edit.putBoolean("ad_state", adEnabled);
        }
        else {
            edit.putBoolean("ad_state", lastAdEnabled);
        }

        edit.commit();
    }

    public static void setDownloadPromptSuppressed(Context context, boolean suppressed) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("suppres-download-prompt", suppressed);
        editor.commit();
    }

    /**
     * A download is due only when none is pending, the prompt is not suppressed, an update is
     * pending, no dictionary is installed and no download is running. Once a dictionary is
     * installed, the prompt is suppressed for good.
     */
    public static boolean isDownloadDue(Context context) {
        boolean due = false;

        DictionaryManager dm = DictionaryManager.getInstance(context);
        if (!downloadPending && !isDownloadPromptSuppressed(context) &&
                dm.hasPendingUpdate() && !MainActivity.isDictionaryInstalled(context) && !DownloadService.isRunning()) {
            due = true;
        }
        else if (MainActivity.isDictionaryInstalled(context)) {
            setDownloadPromptSuppressed(context, true);
        }

        return due;
    }


    /**
     * The preference defaults to true, and each call reads the asset again. isOfferReady must also
     * hold, so the agreement appears only through the request path.
     */
    private static boolean shouldShowLicenseAgreement(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_license_agreement", true) &&
                readLicenseAgreement(context) != null && isOfferReady(context);
    }
}
