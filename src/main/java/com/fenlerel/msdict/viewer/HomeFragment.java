/*
 * Builds and runs the home screen as a stack of cards: word of the day, recent words, lookup,
 * translator, Hindi, ad, no-ads, rate and invite. onCreateView creates the cards and keeps their
 * key child views in fields. Most cards are either found directly in the inflated home layout or
 * inflated into a placeholder frame when the layout has one. The shown day lives in dateMillis,
 * which is saved and restored with the sound and word URLs. showWotd loads the word through
 * WotdProvider and then queues a dictionary lookup whose WotdCallback fills the subtitle and the
 * sound button. refreshCards packs the optional cards into frames 4 to 8, and a single onClick
 * handles every card tap by comparing the clicked view against those fields.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.fenlerel.PopupManager;
import com.fenlerel.article.ArticleNode;
import com.fenlerel.config.AppConfig;
import com.fenlerel.monetization.AdCardHelper;
import com.fenlerel.monetization.AdManager;
import com.fenlerel.monetization.AnalyticsTracker;
import com.fenlerel.msdict.AudioPlayback;
import com.fenlerel.msdict.AudioSupport;
import com.fenlerel.msdict.data.audio.url.AudioUrl;
import com.fenlerel.msdict.licensing.DeviceUtils;
import com.fenlerel.msdict.licensing.OfferChecker;
import com.fenlerel.msdict.util.Dimens;
import com.fenlerel.msdict.util.FeatureChecker;
import com.fenlerel.msdict.util.FeatureChecks;
import com.fenlerel.msdict.viewer.manager.DictionaryCallback;
import com.fenlerel.msdict.viewer.manager.DictionaryManager;
import com.fenlerel.msdict.viewer.dialogs.ShareDialog;
import com.fenlerel.msdict.viewer.text.TextSizeHelper;
import com.fenlerel.msdict.viewer.theme.ThemeHelper;
import com.fenlerel.msdict.viewer.views.SearchView;
import com.fenlerel.msdict.viewer.wotd.WordOfTheDay;
import com.fenlerel.msdict.viewer.wotd.WotdListener;
import com.fenlerel.msdict.viewer.wotd.WotdPreferences;
import com.fenlerel.msdict.viewer.wotd.WotdProvider;
import com.fenlerel.msdict.viewer.wotd.WotdState;

import java.io.InputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.StringTokenizer;

/**
 * Implements View.OnClickListener so one onClick serves every card. OxfordBannerListener supplies
 * the more-dictionaries action, and DictionaryManager.Callback covers the case where the
 * dictionary is not ready when the view is created.
 */
public class HomeFragment extends BaseFragment implements View.OnClickListener, OxfordBannerController.OxfordBannerListener, DictionaryManager.Callback {
    /**
     * Implemented by the host activity to handle remove-ads requests from both the toolbar item
     * and the no-ads card. onCreate only picks it up when the activity implements it, so it can be
     * null and every caller checks for that.
     */
    public interface HomeListener {
        void onRemoveAdsRequested();
    }

    private HomeListener homeListener;
    /**
     * Timestamp of the day whose word is shown. It starts at the current time on a fresh create,
     * moves in whole days with the arrow buttons, and is persisted under "date-millis".
     */
    private long dateMillis;
    /**
     * Read from DictionaryManager only on a fresh create and otherwise restored from the saved
     * bundle, so it keeps its value across re-creation.
     */
    private String adUnitId;
    private CardView wotdCard;
    private ImageView wotdIcon;
    private ImageView wotdSoundButton;
    private ProgressBar wotdSoundProgress;
    private TextView wotdLabel;
    private TextView wotdTitle;
    private TextView wotdSubtitle;
    private ImageView wotdInfoButton;
    private TextView wotdDate;
    private ImageView wotdPrevButton;
    private ImageView wotdNextButton;
    private CardView recentCard;
    private ImageView recentIcon;
    private ProgressBar recentProgress;
    private TextView recentLabel;
    private TextView recentSeeAll;
    private LinearLayout recentWordsLayout;
    private CardView lookupCard;
    private CardView translatorCard;
    private CardView hindiCard;
    private CardView noAdsCard;
    private TextView noAdsSubtitle;
    private CardView rateCard;
    private CardView inviteCard;
    /**
     * Query passed to the dictionary lookup for the current word. showWotd clears it at the start
     * of every load, and lookupWotd sets it again. playSound parses it as the base against which a
     * relative sound source is resolved.
     */
    private String wotdUrl;
    /**
     * Sound link that WotdCallback found in the current word's article. When it is empty the sound
     * button is hidden; otherwise a tap on the button passes it to playSound. It is persisted
     * under "sound-url".
     */
    private String soundUrl;
    private AdManager adManager;
    /**
     * The audio request this fragment last queued. playSound dequeues it before enqueueing a new
     * one, so a fresh tap replaces a request that is still waiting.
     */
    private DictionaryCallback audioCallback;
    private AdCardHelper adCardHelper;
    /**
     * Limits impression logging to the first onAdShown after each onResume, because onResume
     * resets it to false before calling loadAd.
     */
    private boolean adShown;
    private OxfordBannerController oxfordBannerController;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null bundle means a fresh creation, so the fragment starts on today and fetches the ad
        // unit. Otherwise each key is restored only if present, and a missing one leaves the
        // field's default of 0 or null.
        if (savedInstanceState == null) {
            dateMillis = Calendar.getInstance().getTimeInMillis();
            adUnitId = DictionaryManager.getInstance(getActivity()).getAdUnitId();
        } else {
            if (savedInstanceState.containsKey("date-millis"))
                dateMillis = savedInstanceState.getLong("date-millis");
            if (savedInstanceState.containsKey("ad-unit-id"))
                adUnitId = savedInstanceState.getString("ad-unit-id");
            if (savedInstanceState.containsKey("sound-url"))
                soundUrl = savedInstanceState.getString("sound-url");
            if (savedInstanceState.containsKey("wotd-url"))
                wotdUrl = savedInstanceState.getString("wotd-url");
        }
        // A new AdManager is created on every onCreate, including after a restore; only onFinished
        // resets it later.
        adManager = new AdManager();
        if (getActivity() instanceof HomeListener) {
            homeListener = (HomeListener) getActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The word-of-the-day and recent cards are built first because their child views are
        // cached in fields that bindClickListeners registers at the end of this method.
        View view = inflater.inflate(R.layout.home, container, false);
        wotdCard = createWotdCard(view, inflater);
        wotdIcon = (ImageView) wotdCard.findViewById(R.id.imageWotdIcon);
        wotdInfoButton = (ImageView) wotdCard.findViewById(R.id.imageWotdInfo);
        wotdSoundButton = (ImageView) wotdCard.findViewById(R.id.imageWotdSound);
        wotdSoundProgress = (ProgressBar) wotdCard.findViewById(R.id.imageWotdSoundProgress);
        wotdLabel = (TextView) wotdCard.findViewById(R.id.textWotdLabel);
        wotdTitle = (TextView) wotdCard.findViewById(R.id.textWotdTitle);
        wotdSubtitle = (TextView) wotdCard.findViewById(R.id.textWotdSubtitle);
        wotdDate = (TextView) wotdCard.findViewById(R.id.textWotdDate);
        wotdPrevButton = (ImageView) wotdCard.findViewById(R.id.imageWotdLeft);
        wotdNextButton = (ImageView) wotdCard.findViewById(R.id.imageWotdRight);

        //Setup
        wotdPrevButton.setImageDrawable(ThemeHelper.getLeftArrowDrawable(getActivity()));
        wotdNextButton.setImageDrawable(ThemeHelper.getRightArrowDrawable(getActivity()));
        wotdIcon.setBackground(ThemeHelper.getBackground(getActivity(), R.attr.color_background_wotd));
        wotdInfoButton.setBackground(ThemeHelper.getBackground(getActivity(), R.attr.color_background_wotd));
        wotdSoundButton.setBackground(ThemeHelper.getBackground(getActivity(), R.attr.color_background_wotd));
        wotdLabel.setBackground(ThemeHelper.getBackground(getActivity(), R.attr.color_background_wotd));
        wotdTitle.setBackground(ThemeHelper.getBackground(getActivity(), R.attr.color_background_wotd));
        wotdSubtitle.setBackground(ThemeHelper.getBackground(getActivity(), R.attr.color_background_wotd));
        wotdDate.setBackground(ThemeHelper.getBackground(getActivity(), R.attr.color_background_wotd));
        wotdPrevButton.setBackground(ThemeHelper.getBackground(getActivity(), R.attr.color_background_wotd));
        wotdNextButton.setBackground(ThemeHelper.getBackground(getActivity(), R.attr.color_background_wotd));

        recentCard = createRecentCard(view, inflater);
        recentProgress = (ProgressBar) recentCard.findViewById(R.id.progressRecent);
        recentIcon = (ImageView) recentCard.findViewById(R.id.imageRecentIcon);
        recentLabel = (TextView) recentCard.findViewById(R.id.textRecentLabel);
        recentSeeAll = (TextView) recentCard.findViewById(R.id.textRecentSeeAll);
        recentWordsLayout = (LinearLayout) recentCard.findViewById(R.id.linearRecentWords);

        // Setup
        recentIcon.setBackground(ThemeHelper.getBackground(getActivity(), R.attr.color_background_wotd));
        recentLabel.setBackground(ThemeHelper.getBackground(getActivity(), R.attr.color_background_wotd));
        recentSeeAll.setBackground(ThemeHelper.getBackground(getActivity(), R.attr.color_background_wotd));
        recentWordsLayout.setBackground(ThemeHelper.getBackground(getActivity(), R.attr.color_background_wotd));

        lookupCard = createLookupCard(view, inflater);
        translatorCard = createTranslatorCard(view, inflater);
        hindiCard = createHindiCard(view, inflater);
        // Created before bindClickListeners runs, which calls adCardHelper.setOnClickListener
        // without a null check.
        adCardHelper = new AdCardHelper(getActivity(), view, true);
        inviteCard = createInviteCard(view, inflater);
        rateCard = createRateCard(view, inflater);
        noAdsCard = createNoAdsCard(view, inflater);
        noAdsSubtitle = (TextView) noAdsCard.findViewById(R.id.textNoAdsSubtitle);

        // The integer from AppConfig.getNoAdsSavings is substituted into the card_no_ads_subtitle
        // format string.
        int savings = AppConfig.getNoAdsSavings();
        String subtitle = String.format(getString(R.string.card_no_ads_subtitle), savings);
        noAdsSubtitle.setText(subtitle);

        // Make the whole card clickable
        noAdsCard.setOnClickListener(this);

        // Extra setup
        if (!AppConfig.isRateCardEnabled()) {
            rateCard.setVisibility(View.GONE);
        }

        // Passes this fragment as the banner listener, which is why onOptionsItemSelected can
        // reach onMoreDictsClick through getListener.
        oxfordBannerController = new OxfordBannerController(this, view);

        setHasOptionsMenu(true);

        ((MainActivity) getActivity()).onHomeViewCreated();

        // Must run after every card field above is assigned, since it registers exactly those
        // fields with this fragment's onClick.
        bindClickListeners();

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // When the dictionary isn't available or storage permission is missing, the word is not
        // loaded yet. Instead this fragment is registered as the activity's dictionary callback;
        // its onFinished shows the word and reloads the ad once the fragment is added.
        DictionaryManager manager = DictionaryManager.getInstance(getActivity());
        if (manager.isAvailable() && DeviceUtils.hasStoragePermission(getActivity())) {
            showWotd(dateMillis);
        } else {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).setDictCallback(this);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the toolbar, the recent list, the banner and the ad all reflect
        // changes made on other screens.
        updateActionBar();
        loadRecentWords();
        oxfordBannerController.updateViews();
        // Cleared before loadAd so the ad shown after this resume logs exactly one impression.
        adShown = false;
        loadAd();

        // Lookup visibility is re-evaluated on every resume because the feature check can change
        // while the user is on other screens.
        lookupCard.setVisibility(FeatureChecks.isLookupEnabled(getActivity()) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // These keys must match the ones onCreate reads back; a key missing from the bundle is
        // simply skipped on restore.
        bundle.putLong("date-millis", dateMillis);
        bundle.putString("ad-unit-id", adUnitId);
        bundle.putString("sound-url", soundUrl);
        bundle.putString("wotd-url", wotdUrl);
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void refreshContent() {
        super.refreshContent();
        // Re-packs the optional cards whenever the base class refreshes content.
        refreshCards();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // With the home menu disabled no items are inflated; updateActionBar then uses a wider
        // content margin instead.
        if (AppConfig.isHomeMenuEnabled()) {
            menuInflater.inflate(R.menu.toolbar_home, menu);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Removes the no-ads item when the offer is unavailable. refreshAds and
        // onPurchaseStateChanged call invalidateOptionsMenu, so this runs again after an ad or
        // purchase change.
        if (!OfferChecker.isNoAdsOfferAvailable(getActivity())) {
            menu.removeItem(R.id.menuNoAds);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts true, so a more-dictionaries tap counts as handled even when no banner listener
        // exists. A no-ads tap with a null homeListener falls through to the superclass.
        boolean rc = true;
        if (item.getItemId() == R.id.menuMoreDictionaries) {
            if (oxfordBannerController != null && oxfordBannerController.getListener() != null) {
                oxfordBannerController.getListener().onMoreDictsClick();
                AnalyticsTracker.logEvent(getActivity(), "Home_Icon_More_Dicts");
            }
        } else if (item.getItemId() == R.id.menuNoAds && homeListener != null) {
            homeListener.onRemoveAdsRequested();
            AnalyticsTracker.logEvent(getActivity(), "Home_Icon_No_Ads");
        } else {
            rc = super.onOptionsItemSelected(item);
        }
        return rc;
    }

    @Override
    public void refreshAds() {
        super.refreshAds();
        // getActivity returns null while the fragment is not added, so the reload and menu refresh
        // only run when it is attached.
        if (isAdded()) {
            loadAd();
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Puts the shared toolbar into home mode: it resets and refreshes the toolbar, sets the app
     * title, enables search and shows both bars. On screens that are not large it also sets the
     * content margin, 16dp when the home menu exists and 64dp when it doesn't.
     */
    @Override
    protected void updateActionBar() {
        ((MainActivity) getActivity()).resetToolbar();
        ((MainActivity) getActivity()).setHomeMode(true);

        ((MainActivity) getActivity()).refreshToolbar();
        ((MainActivity) getActivity()).setSearchEnabled(true);

        getActivity().setTitle(MSDictApp.getAppTitle(getActivity()));

        SearchView searchView = ((MainActivity) getActivity()).getSearchView();
        ((MainActivity) getActivity()).setSearchView(searchView);

        ((MainActivity) getActivity()).getToolbar().setVisibility(View.VISIBLE);
        ((MainActivity) getActivity()).getSearchBar().setVisibility(View.VISIBLE);

        if (!Dimens.isLargeScreen(getActivity())) {
            if (AppConfig.isHomeMenuEnabled()) {
                ((MainActivity) getActivity()).setContentMargin((int) Dimens.dpToPx(16F));
            } else {
                ((MainActivity) getActivity()).setContentMargin((int) Dimens.dpToPx(64F));
            }
        }
    }


    //region Cards behaviour

    private boolean isTranslatorCardVisible() {
        // Shown only when the card is enabled in AppConfig and the device either supports the
        // translator or has a translator offer.
        return AppConfig.isTranslatorCardEnabled() && (MSDictApp.hasTranslatorSupport(getActivity()) || MSDictApp.hasTranslatorOffer(getActivity()));
    }

    private boolean isHindiCardVisible() {
        // "hindi_closed" is written by the card's close button, so once dismissed the card stays
        // hidden across launches. Support, the AppConfig flag and the disabled check must all pass
        // as well.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean hindiSolved = sp.getBoolean("hindi_closed", false);
        return MSDictApp.hasHindiSupport(getActivity()) && !hindiSolved && AppConfig.isHindiCardEnabled() && !MSDictApp.hasHindiDisabled(getActivity());
    }

    //endregion

    //region Card views creation

    /**
     * Creates the Invite Friends card view.
     *
     * @param inflater The {@link LayoutInflater}
     * @param rootView The root {@link View} for the Home View
     * @return The Card Instance
     */
    private CardView createInviteCard(View rootView, LayoutInflater inflater) {
        // Looks the card up directly in the home layout first. If the layout has the placeholder
        // frame instead, a fresh card is inflated into that frame and the inflated card is
        // returned. The other create methods follow the same pattern with their own frame.
        CardView card = (CardView) rootView.findViewById(R.id.cardInviteFriends);
        FrameLayout frame = (FrameLayout) rootView.findViewById(R.id.frameCard8);
        if (frame != null) {
            card = (CardView) inflater.inflate(R.layout.card_invite_friends, frame, false);
            frame.addView(card);
        }

        // linear inviteFriendMain background
        LinearLayout linearInvite = (LinearLayout) rootView.findViewById(R.id.linearInviteFriendsMain);
        linearInvite.setBackground(ThemeHelper.getBackground(getActivity(), R.attr.color_background_wotd));

        return card;
    }

    /**
     * Creates the Lookup card view.
     *
     * @param inflater The {@link LayoutInflater}
     * @param rootView The root {@link View} for the Home View
     * @return The Card Instance
     */
    private CardView createLookupCard(View rootView, LayoutInflater inflater) {
        // Uses frameCard5; onResume later decides whether the card is visible.
        CardView card = (CardView) rootView.findViewById(R.id.cardLookup);
        FrameLayout frame = (FrameLayout) rootView.findViewById(R.id.frameCard5);
        if (frame != null) {
            card = (CardView) inflater.inflate(R.layout.card_lookup, frame, false);
            frame.addView(card);
        }

        // linear lookup main background
        LinearLayout linearLookup = (LinearLayout) rootView.findViewById(R.id.linearLookupMain);
        linearLookup.setBackground(ThemeHelper.getBackground(getActivity(), R.attr.color_background_wotd));

        return card;
    }

    /**
     * Creates the No Ads card view.
     *
     * @param inflater The {@link LayoutInflater}
     * @param rootView The root {@link View} for the Home View
     * @return The Card Instance
     */
    private CardView createNoAdsCard(View rootView, LayoutInflater inflater) {
        // Uses frameCard6. Its subtitle and click listener are set by onCreateView after this
        // returns.
        CardView card = (CardView) rootView.findViewById(R.id.cardNoAds);
        FrameLayout frame = (FrameLayout) rootView.findViewById(R.id.frameCard6);
        if (frame != null) {
            card = (CardView) inflater.inflate(R.layout.card_no_ads, frame, false);
            frame.addView(card);
        }

        // noads main background
        LinearLayout linearNoAds = (LinearLayout) rootView.findViewById(R.id.linearNoAdsMain);
        linearNoAds.setBackground(ThemeHelper.getBackground(getActivity(), R.attr.color_background_wotd));

        return card;
    }

    /**
     * Creates the Rate card view.
     *
     * @param inflater The {@link LayoutInflater}
     * @param rootView The root {@link View} for the Home View
     * @return The Card Instance
     */
    private CardView createRateCard(View rootView, LayoutInflater inflater) {
        // Uses frameCard7.
        CardView card = (CardView) rootView.findViewById(R.id.cardRate);
        FrameLayout frame = (FrameLayout) rootView.findViewById(R.id.frameCard7);
        if (frame != null) {
            card = (CardView) inflater.inflate(R.layout.card_rate, frame, false);
            frame.addView(card);
        }

        LinearLayout linearRate = (LinearLayout) rootView.findViewById(R.id.linearRateMain);
        linearRate.setBackground(ThemeHelper.getBackground(getActivity(), R.attr.color_background_wotd));

        return card;
    }

    /**
     * Creates the Recent card view.
     *
     * @param inflater The {@link LayoutInflater}
     * @param rootView The root {@link View} for the Home View
     * @return The Card Instance
     */
    private CardView createRecentCard(View rootView, LayoutInflater inflater) {
        // Uses frameCard2. The card's children are themed by onCreateView, not here.
        CardView card = (CardView) rootView.findViewById(R.id.cardRecent);
        FrameLayout frame = (FrameLayout) rootView.findViewById(R.id.frameCard2);
        if (frame != null) {
            card = (CardView) inflater.inflate(R.layout.card_recent, frame, false);
            frame.addView(card);
        }
        return card;
    }

    /**
     * Creates the Translator card view.
     *
     * @param inflater The {@link LayoutInflater}
     * @param rootView The root {@link View} for the Home View
     * @return The Card Instance
     */
    private CardView createTranslatorCard(View rootView, LayoutInflater inflater) {
        CardView card = (CardView) rootView.findViewById(R.id.cardTranslator);
        FrameLayout frame = (FrameLayout) rootView.findViewById(R.id.frameCard4);
        if (frame != null) {
            card = (CardView) inflater.inflate(R.layout.card_translator, frame, false);
            frame.addView(card);
        }
        // This only turns the card on. When the card should be hidden, it keeps the layout's own
        // visibility until refreshCards sets GONE.
        if (isTranslatorCardVisible()) {
            card.setVisibility(View.VISIBLE);
        }
        return card;
    }

    /**
     * Creates the Hindi card view.
     *
     * @param inflater The {@link LayoutInflater}
     * @param root     The root {@link View} for the Home View
     * @return The Card Instance
     */
    private CardView createHindiCard(View root, LayoutInflater inflater) {
        CardView card = (CardView) root.findViewById(R.id.cardHindi);
        // Uses frameCard4, the same frame as the translator card, so both can sit in it after
        // creation until refreshCards re-packs the frames.
        FrameLayout frame = (FrameLayout) root.findViewById(R.id.frameCard4);
        if (frame != null) {
            card = (CardView) inflater.inflate(R.layout.card_hindi, frame, false);
            frame.addView(card);
        }
        if (isHindiCardVisible()) {
            card.setVisibility(View.VISIBLE);
        }

        // Close (x)
        ImageView imageClose = (ImageView) root.findViewById(R.id.imageClose);
        if (imageClose != null)
            imageClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    sp.edit().putBoolean("hindi_closed", true).apply();
                    CardView cardHindi = (CardView) root.findViewById(R.id.cardHindi);
                    cardHindi.setVisibility(View.GONE);
                    refreshCards();
                }
            });

        RelativeLayout rel = (RelativeLayout) root.findViewById(R.id.relativeHindi);
        rel.setBackground(ThemeHelper.getBackground(getActivity(), R.attr.color_background_wotd));

        return card;
    }

    /**
     * Creates the Word of the Day card view.
     *
     * @param inflater The {@link LayoutInflater}
     * @param rootView The root {@link View} for the Home View
     * @return The Card Instance
     */
    private CardView createWotdCard(View rootView, LayoutInflater inflater) {
        // Uses frameCard1; onCreateView then caches and themes the card's children.
        CardView card = (CardView) rootView.findViewById(R.id.cardWotd);
        FrameLayout frame = (FrameLayout) rootView.findViewById(R.id.frameCard1);
        if (frame != null) {
            card = (CardView) inflater.inflate(R.layout.card_wotd, frame, false);
            frame.addView(card);
        }
        return card;
    }

    //region Utils & Flow

    /**
     * Go to Google Play, to the specific package
     *
     * @param packageName The package name to look for
     */
    private void openMarketListing(String packageName) {
        Uri uri;
        String utmSource = MSDictApp.getUtmSource(getActivity());
        try {
            utmSource = URLEncoder.encode(getString(R.string.app_name), "utf-8");
        } catch (Exception e) {
        }

        uri = Uri.parse("market://details?id=" + packageName +
                "&referrer=utm_source%3D" + utmSource + "%26utm_medium%3D" + "DictInstallApps" +
                "%26utm_campaign%3DHomeScreenCard");

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);

        // A failure to start the activity, for example when no app handles the market scheme, is
        // caught and printed rather than crashing the home screen.
        try {
            startActivity(intent);
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Loads the {@link com.fenlerel.msdict.viewer.DownloadTracker} records and displays them.
     */
    private void loadRecentWords() {
        // Lists recent words from DownloadTracker as clickable, comma-separated, single-line
        // views. It stops once the combined text passes 35 characters, and the progress bar is
        // shown and hidden within this same call.
        recentProgress.setVisibility(View.VISIBLE);

        DownloadTracker dl = DownloadTracker.getInstance(getActivity());
        int total = dl.getCount();
        // At most 10 entries are considered, however many the tracker holds.
        int count = Math.min(total, 10);
        // Cleared first because this runs on every onResume and would otherwise add duplicate
        // views.
        recentWordsLayout.removeAllViews();

        if (total > 0) {
            String allText = "";
            for (int i = 0; i < count; i++) {
                String text = dl.getItem(i).getText();
                TextView textView = new TextView(getActivity());
                textView.setBackground(ThemeHelper.getBackground(getActivity(), R.attr.color_background_wotd));
                textView.setTextSize(22);
                textView.setTextColor(ThemeHelper.getTextColor(getActivity()));
                textView.setTypeface(null, Typeface.BOLD);
                textView.setMaxLines(1);

                // Every word except the last considered one gets a trailing ", ", and allText
                // keeps the running total used for the length cutoff.
                if (i < count - 1) {
                    text += ", ";
                }
                allText += text;
                TextSizeHelper.setText(textView, text, TextSizeHelper.Size.Smaller);
                // The index is stored in the tag because the listener can't use the loop variable;
                // showRecent opens that position in the recent list.
                textView.setTag(i);
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int index = (Integer) view.getTag();
                        ((MainActivity) getActivity()).showRecent(null, index);
                    }
                });

                recentWordsLayout.addView(textView);

                // Trims the last word so the visible total lands on 35 characters. Example:
                // allText is 40 characters and the last text is "dictionary, " (12), so diff = 40
                // - 35 + 3 = 8 and the view shows "dict...". When the word is shorter than diff it
                // stays whole, but the loop still stops.
                if (allText.length() > 35) {
                    int diff = allText.length() - 35 + "...".length();
                    if (text.length() - diff >= 0) {
                        String res = text.substring(0, text.length() - diff) + "...";
                        TextSizeHelper.setText(textView, res, TextSizeHelper.Size.Smaller);
                    }
                    break;
                }
            }
        } else {
            // Shown when the tracker is empty, with the same themed background as the word views.
            TextView textView = new TextView(getActivity());
            textView.setText("No recent words.");
            textView.setBackground(ThemeHelper.getBackground(getActivity(), R.attr.color_background_wotd));
            recentWordsLayout.addView(textView);
        }
        recentProgress.setVisibility(View.GONE);
    }

    /**
     * Make sure that the cards are always visible after a change / addition.
     */
    private void refreshCards() {
        // Re-packs the optional cards into frames 4 to 8 in a fixed order: translator, Hindi,
        // lookup, no-ads, rate, invite. Each card that should show takes the next frame. Example:
        // with the translator and no-ads cards off, Hindi goes to frame 4, lookup to 5, rate to 6
        // and invite to 7.
        if (canUpdateViews()) {
            View rootView = getView();
            // A layout without the placeholder frames keeps its cards where they are.
            if (rootView != null && rootView.findViewById(R.id.frameCard4) != null) {
                FrameLayout frame4 = (FrameLayout) rootView.findViewById(R.id.frameCard4);
                FrameLayout frame5 = (FrameLayout) rootView.findViewById(R.id.frameCard5);
                FrameLayout frame6 = (FrameLayout) rootView.findViewById(R.id.frameCard6);
                FrameLayout frame7 = (FrameLayout) rootView.findViewById(R.id.frameCard7);
                FrameLayout frame8 = (FrameLayout) rootView.findViewById(R.id.frameCard8);
                FrameLayout current = frame4;

                // Every frame is emptied first because a view can have only one parent; adding a
                // card still attached to its old frame would throw.
                if (frame4 != null) {
                    frame4.removeAllViews();
                }
                if (frame5 != null) {
                    frame5.removeAllViews();
                }
                if (frame6 != null) {
                    frame6.removeAllViews();
                }
                if (frame7 != null) {
                    frame7.removeAllViews();
                }
                if (frame8 != null) {
                    frame8.removeAllViews();
                }

                // Order: translator, hindi, lookup, no ads, rate, invite

                if (isTranslatorCardVisible()) {
                    current.addView(translatorCard);
                    // nextFrame stops advancing at frame 8, so if more than five cards qualified
                    // the extra ones would stack in frame 8.
                    current = nextFrame(current, frame4, frame5, frame6, frame7, frame8);
                }
                if (isHindiCardVisible()) {
                    current.addView(hindiCard);
                    current = nextFrame(current, frame4, frame5, frame6, frame7, frame8);
                }
                if (FeatureChecks.isLookupEnabled(getActivity())) {
                    current.addView(lookupCard);
                    current = nextFrame(current, frame4, frame5, frame6, frame7, frame8);
                }
                if (OfferChecker.isNoAdsOfferAvailable(getActivity())) {
                    current.addView(noAdsCard);
                    current = nextFrame(current, frame4, frame5, frame6, frame7, frame8);
                }
                if (AppConfig.isRateCardEnabled()) {
                    current.addView(rateCard);
                    current = nextFrame(current, frame4, frame5, frame6, frame7, frame8);
                }
                // The invite card is last, so the frame does not need to advance afterwards.
                if (AppConfig.getInviteFriends() != null) {
                    current.addView(inviteCard);
                }
            }
        }

        // Visibility is applied whether or not frames exist. The no-ads and lookup cards are not
        // touched here; onPurchaseStateChanged and onResume handle them.
        translatorCard.setVisibility(isTranslatorCardVisible() ? View.VISIBLE : View.GONE);
        hindiCard.setVisibility(isHindiCardVisible() ? View.VISIBLE : View.GONE);
        rateCard.setVisibility(AppConfig.isRateCardEnabled() ? View.VISIBLE : View.GONE);
        inviteCard.setVisibility(AppConfig.getInviteFriends() != null ? View.VISIBLE : View.GONE);
    }

    /**
     * Bind the click listeners to each {@link android.view.View}
     */
    private void bindClickListeners() {
        // Each view is checked for null before registering, in case a layout lacks it.
        if (wotdIcon != null)
            wotdIcon.setOnClickListener(this);
        if (wotdInfoButton != null)
            wotdInfoButton.setOnClickListener(this);
        if (wotdSoundButton != null)
            wotdSoundButton.setOnClickListener(this);
        if (wotdLabel != null)
            wotdLabel.setOnClickListener(this);
        if (wotdTitle != null)
            wotdTitle.setOnClickListener(this);
        if (wotdSubtitle != null)
            wotdSubtitle.setOnClickListener(this);
        if (wotdPrevButton != null)
            wotdPrevButton.setOnClickListener(this);
        if (wotdNextButton != null)
            wotdNextButton.setOnClickListener(this);
        if (recentIcon != null)
            recentIcon.setOnClickListener(this);
        if (recentLabel != null)
            recentLabel.setOnClickListener(this);
        if (recentSeeAll != null)
            recentSeeAll.setOnClickListener(this);
        if (lookupCard != null)
            lookupCard.setOnClickListener(this);
        if (translatorCard != null)
            translatorCard.setOnClickListener(this);
        if (hindiCard != null)
            hindiCard.setOnClickListener(this);
        // No null check is needed here, since onCreateView always creates adCardHelper before
        // calling this method.
        adCardHelper.setOnClickListener(this);
        if (inviteCard != null)
            inviteCard.setOnClickListener(this);
        if (rateCard != null)
            rateCard.setOnClickListener(this);
    }

    //region Ad

    /**
     * Loads/reloads the ad
     */
    private void loadAd() {
        // The listener can fire more than once; the adShown flag turns all but the first call
        // after a resume into no-ops.
        adManager.load(getActivity(), adCardHelper, new AdManager.Listener() {
            @Override
            public void onAdShown(String providerKey) {
                if (!adShown) {
                    AnalyticsTracker.logAdImpression(getActivity(), providerKey);
                    adShown = true;
                }
            }
        });
    }

    //endregion

    /**
     * Shows a modal dialog, displaying the explanation about
     * "What does the Word of the Day mean?".
     */
    private void showWotdNoteDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.word_day_note_dialog_title)
                .setMessage(R.string.word_day_note_dialog_text)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Shifts the Word of the Day card to {@code days} days from
     * the current date.
     *
     * @param days The amount of days to shift the date from current date
     */
    private void shiftWotdDate(int days) {
        // The next-button state set here comes from the date before the shift. showWotd then calls
        // updateNavButtons with the shifted date, which sets the final state.
        Calendar now = Calendar.getInstance();
        Calendar tempTodayCal = Calendar.getInstance();
        tempTodayCal.setTimeInMillis(dateMillis);
        tempTodayCal.add(Calendar.DAY_OF_MONTH, 1);

        if (tempTodayCal.after(now))
            wotdNextButton.setEnabled(false);
        else
            wotdNextButton.setEnabled(true);

        // Resets the shared WotdState counter before a different day is loaded.
        WotdState.counter = 0;

        // Moves by whole days in milliseconds; for days = -1 that subtracts 86,400,000.
        dateMillis += days * 86400000; // 1 day in millis
        showWotd(dateMillis);
    }

    /**
     * Disables "next" when the shown day plus one day is after now. Example: shown today at 10:00
     * and now 12:00 gives tomorrow 10:00, which is after now, so the button is disabled. Shown
     * yesterday at 10:00 gives today 10:00, not after 12:00, so it is enabled. The parameter
     * shadows the field.
     */
    private void updateNavButtons(long dateMillis) {
        Calendar now = Calendar.getInstance();
        Calendar tempTodayCal = Calendar.getInstance();
        tempTodayCal.setTimeInMillis(dateMillis);
        tempTodayCal.add(Calendar.DAY_OF_MONTH, 1);

        if (tempTodayCal.after(now))
            wotdNextButton.setEnabled(false);
        else
            wotdNextButton.setEnabled(true);
    }

    /**
     * Shows the Word of the Day for a given {@code dateMillis} millis since
     * January 1, 1970 GMT.
     *
     * @param dateMillis The time of the Word of the Day
     */
    private void showWotd(final long dateMillis) {
        // Cleared so playSound doesn't resolve sounds against the previous day's query; lookupWotd
        // sets it again once the provider returns the new query.
        wotdUrl = null;
        // displayDate also empties the title, which WotdCallback relies on when deciding whether
        // to fill it with the query.
        displayDate(dateMillis);
        updateNavButtons(dateMillis);
        final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(dateMillis);
        // Two callbacks arrive from the provider. onWordLoaded fills the title and a subtitle of
        // "label description". onUrlLoaded replaces the title with the dictionary name, when the
        // query carries an index, and then starts the dictionary lookup.
        WotdProvider.load(new WotdListener() {
            @Override
            public void onWordLoaded(WordOfTheDay wotd) {
                wotdTitle.setText(wotd.title);
                wotdSubtitle.setText(wotd.label + " " + wotd.description);
            }

            @Override
            public void onUrlLoaded(String value) {
                String dictName;
                DictionaryManager dm = DictionaryManager.getInstance(getActivity());
                int dictIndex = DictionaryManager.parseIndex(value);
                // parseIndex returns -1 when the value names no dictionary, and in that case the
                // title is left alone.
                if (dictIndex != -1) {
                    dictName = dm.getName(dictIndex);
                } else dictName = null;

                if (dictName != null) {
                    // Posting through a main-looper Handler runs the title update on the UI
                    // thread, whatever thread delivers onUrlLoaded.
                    Handler h = new Handler(Looper.getMainLooper());
                    final String finalDictName = dictName;
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            if (finalDictName != null)
                                wotdTitle.setText(finalDictName);
                        }
                    });
                }

                lookupWotd(value);
            }
        }, getActivity(), cal);
    }

    private void lookupWotd(String query) {
        // Recorded before enqueueing so that playSound can resolve relative sound sources against
        // this query.
        wotdUrl = query;
        DictionaryManager dm = DictionaryManager.getInstance(getActivity());
        dm.enqueue(new WotdCallback(query));
    }

    private void openWotdInMain() {
        // Opens the word for the currently shown date, so navigating days with the arrows changes
        // what opens here.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showWordOfDay(dateMillis);
        }
    }

    private void displayDate(long dateMillis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(dateMillis);
        // Uses the default locale's date format, then clears title and subtitle so no text from
        // the previous day stays visible during the load.
        String dstr = SimpleDateFormat.getDateInstance().format(cal.getTime());
        wotdDate.setText(dstr);
        wotdTitle.setText("");
        wotdSubtitle.setText("");
    }

    /**
     * Returns early on an empty source. Otherwise it resolves the source against the parsed
     * wotdUrl, using a null base when no lookup has run. If the dictionary needs an upgrade and
     * the user has neither premium nor a subscription, it shows the premium screen. Otherwise it
     * replaces any pending audio request with a new AudioCallback.
     */
    public void playSound(String source, AudioPlayback.Player ap) {
        if (TextUtils.isEmpty(source)) {
            return;
        }
        AudioUrl sound = AudioUrl.resolve(wotdUrl != null ? AudioUrl.parse(wotdUrl) : null, source);
        DictionaryManager dm = DictionaryManager.getInstance(getActivity());
        // The "locked" flag holds the result of isPremium.
        boolean locked = MSDictApp.isPremium(getActivity());
        boolean subscription = MSDictApp.hasSubscription(getActivity());
        if (dm.needsUpgrade() && !locked && !subscription) {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).showGoPremium("Article_Audio");
            }
        } else {
            dm.dequeue(audioCallback);
            audioCallback = new AudioCallback(sound.toString(), ap);
            dm.enqueue(audioCallback);
        }
    }

    @Override
    public void onClick(View view) {

        if (view == null) return;

        // Title, subtitle, icon and label all open the full word-of-the-day view.
        if (view == wotdTitle || view == wotdSubtitle || view == wotdIcon || view == wotdLabel) {
            openWotdInMain();
            AnalyticsTracker.logEvent(getActivity(), "Home_Card_WOTD_Open");
        } else if (view == wotdInfoButton) {
            showWotdNoteDialog();
        } else if (view == wotdSoundButton) {
            // Plays when there is a network, offline sound is available, or the host is not
            // MainActivity. The third condition guarantees the else branch's cast to MainActivity
            // only runs on a MainActivity.
            if (FeatureChecker.isNetworkAvailable(getActivity()) || MainActivity.hasOfflineSound(getActivity()) || !(getActivity() instanceof MainActivity)) {
                playSound(soundUrl, AudioPlayback.create(getActivity(), view, wotdSoundProgress));
                AnalyticsTracker.logEvent(getActivity(), "Home_Card_WOTD_Audio");
            } else {
                PopupManager.PopupType type = PopupManager.getNetworkPopup(getActivity());
                ((MainActivity) getActivity()).handlePopup(type, "Article_Audio");
            }
        } else if (view == wotdPrevButton) {
            shiftWotdDate(-1);
            AnalyticsTracker.logEvent(getActivity(), "Home_Card_WOTD_Go_Back");
        } else if (view == wotdNextButton) {
            shiftWotdDate(1);
            AnalyticsTracker.logEvent(getActivity(), "Home_Card_WOTD_Go_Forward");
        } else if (view == recentIcon || view == recentLabel || view == recentSeeAll) {
            ((MainActivity) getActivity()).showRecent(this);
            AnalyticsTracker.logEvent(getActivity(), "Home_Card_Recent_Word");
        } else if (adCardHelper.isAdView(view)) {
            AnalyticsTracker.logAdClick(getActivity());
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).showGoPremium("Home_Card");
            }
        } else if (view == lookupCard) {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).showLookupHelpDefault();
            }
            AnalyticsTracker.logEvent(getActivity(), "Home_Card_Lookup");
        } else if (view == translatorCard) {

            // TODO refactor! magic strings!
            if (DeviceUtils.isPackageInstalled(getActivity(), "com.fenlerel.msdict.embedded.wireless.svcon.tlen.full")) {

                PackageManager pkMgr = getActivity().getPackageManager();
                Intent intent = pkMgr.getLaunchIntentForPackage("com.fenlerel.msdict.embedded.wireless.svcon.tlen.full");
                if (intent != null)
                    startActivity(intent);

            } else openMarketListing("com.fenlerel.msdict.embedded.wireless.svcon.tlen.full");
            AnalyticsTracker.logEvent(getActivity(), "Home_Card_Translator");
        } else if (view == hindiCard) {

            // TODO refactor! magic strings!
            if (DeviceUtils.isPackageInstalled(getActivity(), "com.fenlerel.msdict.embedded.wireless.oxford.hindi")) {

                PackageManager pkMgr = getActivity().getPackageManager();
                Intent intent = pkMgr.getLaunchIntentForPackage("com.fenlerel.msdict.embedded.wireless.oxford.hindi");
                if (intent != null)
                    startActivity(intent);

            } else openMarketListing("com.fenlerel.msdict.embedded.wireless.oxford.hindi");
            AnalyticsTracker.logEvent(getActivity(), "Home_Card_Hindi");
        } else if (view == noAdsCard) {
            // The click is logged only when a listener exists to handle it.
            if (homeListener != null) {
                homeListener.onRemoveAdsRequested();
                AnalyticsTracker.logEvent(getActivity(), "Home_Card_No_Ads");
            }
        } else if (view == rateCard) {
            ((MainActivity) getActivity()).showRateDialog();
            AnalyticsTracker.logEvent(getActivity(), "Home_Card_Rate");
        } else if (view == inviteCard) {
            ShareDialog.share(getActivity());
            AnalyticsTracker.logEvent(getActivity(), "Home_Card_Invite_Friends");
        }
    }

    @Override
    public void onPurchaseStateChanged(boolean onLoad) {
        // Only acts while the fragment is attached. It refreshes the menu, shows or hides the
        // no-ads card according to the current offer, and then repacks the cards.
        if (isAdded()) {
            super.onPurchaseStateChanged(onLoad);
            getActivity().invalidateOptionsMenu();
            boolean showNoAds = OfferChecker.isNoAdsOfferAvailable(getActivity());
            if (noAdsCard != null) {
                if (showNoAds) {
                    noAdsCard.setVisibility(View.VISIBLE);
                } else {
                    noAdsCard.setVisibility(View.GONE);
                }
            }
            refreshCards();
        }
    }

    @Override
    public void onMoreDictsClick() {
        // Does nothing when the host is not MainActivity.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).openUrlList();
        }
    }

    @Override
    public void onFinished() {
        // Called once dictionary setup finishes. It resets the ad manager, then shows the word for
        // the stored date and reloads the ad, covering the load that onViewCreated skipped.
        if (isAdded()) {
            adManager.reset();
            showWotd(dateMillis);
            loadAd();
        }
    }

    //region Private classes

    private FrameLayout nextFrame(FrameLayout target,
                                  FrameLayout frame4, FrameLayout frame5,
                                  FrameLayout frame6, FrameLayout frame7, FrameLayout frame8) {
        // Advances frame 4 through frame 8 in order. For frame 8, or a frame not among the five,
        // it returns the same frame.
        if (target == frame4)
            return frame5;
        else if (target == frame5)
            return frame6;
        else if (target == frame6)
            return frame7;
        else if (target == frame7)
            return frame8;
        return target;
    }

    /**
     * Carries the player for one sound request. When the sound stream arrives it is played through
     * AudioSupport; if that reports failure, an unsupported-format message is shown.
     */
    private class AudioCallback extends DictionaryCallback {

        private AudioPlayback.Player player;

        AudioCallback(String word, AudioPlayback.Player p) {
            // The resolved sound URL string is passed to the superclass as the request text.
            super(word);
            this.player = p;
        }

        @Override
        public void onSound(String soundSource, int soundType, InputStream soundStream) {
            if (AudioSupport.play(getContext(), soundType, soundStream, player)) {
                // success
            } else {
                String msg = getContext().getString(R.string.msg_unsupported_file_format);
                MessageDialog.show(HomeFragment.this.getActivity(), msg, null);
            }
        }

        @Override
        protected Context getContext() {
            // Returns the host activity, which is null once the fragment is detached.
            return HomeFragment.this.getActivity();
        }
    }

    /**
     * Handles the dictionary result for the word of the day. It fills the title when it is still
     * empty, sets the subtitle from the article's first definition node, finds the sound link and
     * rearranges the info and sound buttons to match.
     */
    private class WotdCallback extends DictionaryCallback {

        /**
         * Stores whatever setSource receives.
         */
        String soundSource;

        public WotdCallback(String query) {
            super(query);
        }

        @Override
        public void onResult(String query, ArticleNode paragraph, String dictionary) {
            // Falls back to the query only when neither onWordLoaded nor the dictionary name has
            // set a title. A query over 20 characters keeps its first 18 and gains "...", so a
            // 25-character query shows as 21 characters.
            if (TextUtils.isEmpty(wotdTitle.getText())) {
                if (query.length() > 20) {
                    query = query.substring(0, 18) + "...";
                }
                wotdTitle.setText(query);
            }

            // The subtitle comes from the HTML of the definition's first child with empty img tags
            // removed. It is skipped when subtitles are disabled in WotdPreferences or when the
            // text begins with "Table of contents:".
            ArticleNode definition = paragraph.getContent();

            if (definition != null && !WotdPreferences.getInstance(HomeFragment.this.getActivity()).isSubtitleDisabled()) {
                ArticleNode etymology = definition.getFirstChild();

                String str = "";
                if (etymology != null) {
                    String html = etymology.toString();
                    html = html.replace("<img></img>", "");
                    str = html;
                }

                if (!Html.fromHtml(str).toString().startsWith("Table of contents:")) {
                    wotdSubtitle.setText(Html.fromHtml(str));
                }
            }

            // if the dictionary contains sound, populate the button
            soundUrl = extractSoundUrl(paragraph);

            // With a sound, the button shows and the info button drops its right-parent alignment
            // (a value of 0 removes the rule) and gets a 4dp right margin. Without one, the info
            // button aligns to the right edge with no margin.
            if (!TextUtils.isEmpty(soundUrl)) {
                wotdSoundButton.setVisibility(View.VISIBLE);
                ((RelativeLayout.LayoutParams) wotdInfoButton.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                ((RelativeLayout.LayoutParams) wotdInfoButton.getLayoutParams()).rightMargin = (int) Dimens.dpToPx(4F);
            } else {
                wotdSoundButton.setVisibility(View.GONE);
                ((RelativeLayout.LayoutParams) wotdInfoButton.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
                ((RelativeLayout.LayoutParams) wotdInfoButton.getLayoutParams()).rightMargin = (int) Dimens.dpToPx(0F);
            }
        }

        /**
         * Walks the node and its siblings through getNext, without descending into children. It
         * returns the href of the first sound node that matches the dictionary and has a query
         * token equal to "data", ignoring case. Example: "x?id=3&data" gives the tokens "id=3" and
         * "data", so the href is returned. "x?data=1" has no exact match, so the search moves on.
         * A matching href with no "?" ends the search with null.
         */
        private String extractSoundUrl(ArticleNode article) {
            ArticleNode paragraph = article;
            String soundUrl = null;
            while (paragraph != null) {

                int type = paragraph.getType();
                switch (type) {
                    case ArticleNode.TYPE_SOUND:
                        boolean matching = isDictionaryMatch(paragraph);
                        soundUrl = paragraph.getAttribute(ArticleNode.ATTR_HREF);
                        if (soundUrl != null && matching) {
                            int q = soundUrl.indexOf("?");
                            if (q < 0)
                                return null;
                            String params = soundUrl.substring(q + 1);
                            StringTokenizer st = new StringTokenizer(params, "&");
                            while (st.hasMoreTokens()) {
                                String tok = st.nextToken();
                                if ("data".equalsIgnoreCase(tok))
                                    return soundUrl;
                            }
                        }
                        break;
                }
                paragraph = paragraph.getNext();
            }
            return null;
        }

        // Confirms that the sound data matches the current dictionary.

        private boolean isDictionaryMatch(ArticleNode para) {
            // get embedded dictionary tag from elt
            String dictId = para.getStringAttribute(ArticleNode.ATTR_DICT);
            String currentId = DictionaryManager.getInstance(getContext()).getCurrentKey();

            Dictionary[] dicts = DictionaryManager.getInstance(getContext()).getDictionaries();
            String embeddedDictId = "";
            for (Dictionary d : dicts) {
                if (d.getId().equals(currentId)) {
                    embeddedDictId = d.embeddedId;
                    break;
                }
            }

            return TextUtils.isEmpty(dictId) ? true : dictId.equalsIgnoreCase(embeddedDictId);
        }

        @Override
        public void onNotFound(String query) {
        }

        @Override
        public void onError(Throwable e) {
            super.onError(e);
        }

        @Override
        public void setSource(String query) {
            this.soundSource = query;
        }

        @Override
        protected Context getContext() {
            // Returns the host activity, which is null once the fragment is detached.
            return HomeFragment.this.getActivity();
        }
    }

    //endregion

    //endregion
}
