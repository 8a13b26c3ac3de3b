/*
 * Runs the main screen of a dictionary viewer: a toolbar with a search field and language bar, a
 * navigation drawer, an ad banner and one details pane (R.id.details_pane) whose fragment is
 * swapped as the user moves between home, search, articles, word lists, favourites, settings and
 * other screens. Most decisions, such as the drawer highlight, banner visibility and back
 * handling, are made by testing the class of the fragment currently in that pane. Intents arrive
 * in onNewIntent. When the activity is not resumed or the dictionaries are not ready, they are
 * kept with setIntent and the intentPending flag, then replayed through handlePendingIntent from
 * onResume or onAppConfigured. Purchase, offer, download, rate and licence prompts all go through
 * handlePopup, and dialog fragments are added under fixed tags so later tag lookups can tell
 * whether one is already showing. The resumed flag, searchFragment, nativeAdVisible and the
 * "offline_switch" preference are the state these paths share.
 */
package com.fenlerel.msdict.viewer;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.fenlerel.PopupManager;
import com.fenlerel.billing.Billing;
import com.fenlerel.config.AppConfig;
import com.fenlerel.dialog.OneTimeDialog;
import com.fenlerel.dialog.PurchaseType;
import com.fenlerel.dialog.SubscriptionDialog;
import com.fenlerel.dialog.SubscriptionTripleDialog;
import com.fenlerel.monetization.AdManager;
import com.fenlerel.monetization.EventLogger;
import com.fenlerel.monetization.SmartNativeAd;
import com.fenlerel.msdict.engine.reader.link.ParsedUri;
import com.fenlerel.msdict.engine.reader.link.ParsedUriInfo;
import com.fenlerel.msdict.licensing.DeviceUtils;
import com.fenlerel.msdict.licensing.KeyActivator;
import com.fenlerel.msdict.licensing.LicenseManager;
import com.fenlerel.msdict.licensing.OfferChecker;
import com.fenlerel.msdict.util.AdUtils;
import com.fenlerel.msdict.util.Dimens;
import com.fenlerel.msdict.util.FeatureChecker;
import com.fenlerel.msdict.util.HelpUrls;
import com.fenlerel.msdict.util.NetworkUtils;
import com.fenlerel.msdict.viewer.dialogs.AdsPurchased;
import com.fenlerel.msdict.viewer.dialogs.CacheIndexDialog;
import com.fenlerel.msdict.viewer.dialogs.NotificationDialog;
import com.fenlerel.msdict.viewer.dialogs.OfferAppDialog;
import com.fenlerel.msdict.viewer.dialogs.PremiumDialog;
import com.fenlerel.msdict.viewer.dialogs.PromoDialog;
import com.fenlerel.msdict.viewer.dialogs.ShareDialog;
import com.fenlerel.msdict.viewer.manager.DictionaryManager;
import com.fenlerel.msdict.viewer.manager.SessionStats;
import com.fenlerel.msdict.viewer.taptotranslate.TapToTranslateLauncher;
import com.fenlerel.msdict.viewer.taptotranslate.TapToTranslateSettings;
import com.fenlerel.msdict.viewer.text.UriDecoder;
import com.fenlerel.msdict.viewer.theme.ThemeHelper;
import com.fenlerel.msdict.viewer.views.SearchView;
import com.fenlerel.msdict.viewer.views.SmartAdBanner;
import com.fenlerel.util.timing.Debouncer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MainActivity extends PermissionAwareActivity implements
    AdapterView.OnItemClickListener,
    CompoundButton.OnCheckedChangeListener,
    SmartNativeAd.SmartNativeAdListener,
    KeyActivator.ActivationListener,
    MSDictApp.StateListener,
    AboutDictionaryFragment.Listener,
    RecentFragment.Listener,
    ArticleFragment.Listener,
    SearchResultsFragment.Listener,
    FragmentListener.Host,
    FavoritesFragment.Listener,
    SmartAdBanner.BannerSizeListener,
    SmartAdBanner.GoPremiumListener,
    HomeFragment.HomeListener
{
  /**
   * onStop posts this to a main-thread Handler and clears it, so the action runs once, after the
   * stop callback returns. Being static, it is shared by every instance of this activity.
   */
  public static Runnable pendingStopAction;

  protected MenuItem searchMenuItem = null;
  protected SearchView searchView;
  protected DrawerLayout drawerLayout;
  protected ActionBarDrawerToggle drawerToggle;
  protected ListView drawerList = null;
  protected FloatingActionButton shareFab;

  /**
   * Language passed to the search view. configureSearchView fills it from the first dictionary
   * when it is null, the language bar and initFirstRun change it through setSearchLanguage, and it
   * survives recreation under the key "MainActivity.SearchLanguage".
   */
  protected String searchLanguage;

  private CacheIndexDialog cacheIndexDialog;
  private PromoDialog promoDialog;

  /**
   * True while the results screen may show the banner: onAdHidden sets it and onAdLoaded clears
   * it. showsAdBanner reads it and updateAds passes it to every BaseFragment in the pane. A fresh
   * start resets it to false.
   */
  private boolean nativeAdVisible;

  private SmartAdBanner adBanner;
  private AdManager adManager;
  private Toolbar toolbar;

  /**
   * The SearchFragment last opened or found in the pane. closeSearchFragment and onDestroy set it
   * to null; openSearchFragment and showSearchResults take it back from the pane when the pane
   * holds a SearchFragment.
   */
  private SearchFragment searchFragment;

  private FragmentManager.OnBackStackChangedListener backStackListener =
      new FragmentManager.OnBackStackChangedListener() {
    @Override
    public void onBackStackChanged() {
      // Every push or pop re-runs the tablet About check, which also refreshes the drawer
      // highlight, and rebuilds the ad setup for the new screen.
      closeAboutOnTablet();
      updateAds();
      // An empty stack means the root screen is back, so the search field loses its focus and
      // text; the keyboard is hidden on a later main-thread turn, after this callback returns.
      if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
        SearchView view = getSearchView();
        if (view != null) {
          view.clearFocus();
          view.clearText();
          new Handler().post(new Runnable() {
            @Override
            public void run() {
              hideKeyboard();
            }
          });
        }
      }
    }
  };

  @Override
  public void onAttachFragment(Fragment fragment) {
    if (fragment instanceof SearchResultsFragment) {
      ((SearchResultsFragment) fragment).setListener(this);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // StrictMode.enableDefaults turns on the platform's default thread and VM checks with logging,
    // only when the application flag is set.
    if (MSDictApp.strictMode) {
      StrictMode.enableDefaults();
    }

    // The layout must be inflated and the view fields set before anything below touches the
    // toolbar, drawer or search view.
    setupViews();

    FragmentManager fragmentManager = getSupportFragmentManager();
    fragmentManager.addOnBackStackChangedListener(backStackListener);

    // Volume keys adjust the media stream while this screen is shown, even when nothing is
    // playing.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Wrapped in runOnUiThread so that, whatever thread the debouncer fires on, updateUi touches
    // views on the main thread.
    debouncer = new Debouncer(new Runnable() {
      @Override
      public void run() {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            updateUi();
          }
        });
      }
    });

    // Fresh start only: phones are locked to portrait, the home screen goes into the details pane,
    // and executePendingTransactions makes it present at once rather than on a later main-thread
    // turn, so the code that follows finds HomeFragment in the pane.
    if (savedInstanceState == null) {
      nativeAdVisible = false;

      if (!Dimens.isTablet(this))
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

      FragmentTransaction transaction = fragmentManager.beginTransaction();
      replaceFragment(transaction, R.id.details_pane, new HomeFragment());
      transaction.commit();

      fragmentManager.executePendingTransactions();

      initFirstRun();

      TapToTranslateSettings.initialize(this);
    } else {
      // Clearing the flag keeps handlePendingIntent from passing getIntent() to onNewIntent again
      // after a recreation; the fragment manager restores the pane by itself.
      intentPending = false;
    }

    // Runs on both paths, after the home fragment and first-run settings of a fresh start are in
    // place.
    initActivity();
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);

    // Sync the toggle state after onRestoreInstanceState has occurred.
    drawerToggle.syncState();
  }

  @Override
  public void onStart() {
    super.onStart();
    closeAboutOnTablet();
    // onStop removed the query listener; configuring the search view again here puts it back each
    // time the screen becomes visible.
    configureSearchView(getSearchView());
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);

    // onNewIntent sets this flag only for ACTION_TTT_CLIPBOARD, so the lookup waits for the next
    // window focus change. The back stack is cleared so the result opens over the root screen, and
    // the flag is reset so the lookup runs once.
    if (clipboardCheckPending) {
      clearBackStack();
      clipboardCheckPending = false;
      DictionaryManager manager = DictionaryManager.getInstance(this);
      manager.lookup(this, "com.fenlerel.msdict.intent.action.ACTION_TTT_CLIPBOARD");
    }
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // Set before anything below: handlePendingIntent calls onNewIntent, which checks
    // isActivityResumed and would otherwise only store the intent as pending again.
    resumed = true;
    MSDictApp.onActivityResumed();

    if (drawerList != null)
    {
      // A new adapter on every resume, so the drawer is rebuilt from current state each time the
      // screen comes back.
      drawerList.setAdapter(new DrawerAdapter(this));
    }

    int versionCode = DeviceUtils.getVersionCode(this);
    // Values of 0 or less skip the rate helper's version check.
    if (versionCode > 0) {
      SharedPreferences sharedPreferences =
          PreferenceManager.getDefaultSharedPreferences(this);

      RateHelper.checkVersion(sharedPreferences, versionCode);
    }

    DictionaryManager manager = DictionaryManager.getInstance(this);

    // If the offered app has been installed meanwhile, its offer dialog is closed and PopupManager
    // syncs the ad state.
    if (OfferChecker.isOfferAppInstalled(this)) {
      dismissOfferApp();
      PopupManager.syncAdState(this);
    }

    updateAds();

    // A pending intent is replayed here only when the dictionaries are ready, except the cache
    // index dialog action, which goes ahead regardless; otherwise onAppConfigured replays it
    // later.
    if (manager.isReady() ||
        "com.fenlerel.msdict.intent.action.CACHE_INDEX_DIALOG".equals(getIntent().getAction())) {
      handlePendingIntent();
    }

    updateDrawerSelection();

    // Runs even when the dictionaries are not ready; in that case the query of an ACTION_SEARCH
    // launch is put into the search field.
    handleSearchIntentOnStart();

    // Paired with unregisterDownloadReceiver in onPause, so the local broadcasts reach this screen
    // only while it is resumed.
    registerDownloadReceiver();
  }

  @Override
  public void onConfigurationChanged(Configuration config) {
    super.onConfigurationChanged(config);
    // ActionBarDrawerToggle needs configuration changes forwarded to keep its indicator in step
    // with the new configuration.
    drawerToggle.onConfigurationChanged(config);
  }

  @Override
  public void onAppConfigured() {
    super.onAppConfigured();

    {
      // The pane's fragment is told first if it listens for configuration, then the pending intent
      // is replayed, then PopupManager chooses the startup popup for the launch action.
      Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.details_pane);
      if (fragment instanceof MSDictApp.ConfigListener) {
        ((MSDictApp.ConfigListener) fragment).onAppConfigured();
      }
    }

    handlePendingIntent();

    if (!isFinishing()) {
      PopupManager.PopupType type = PopupManager.requestPopup(this,
          getIntent().getAction());
      handlePopup(type, "On_Startup");
    }

    // When DeviceUtils.needsRefresh holds, the callback set through setDictCallback is told the
    // work finished and the ads are rebuilt; with no callback set, only the ads are rebuilt.
    if (DeviceUtils.needsRefresh(this)) {
      if (dictCallback != null) {
        dictCallback.onFinished();
      }
      updateAds();
    }
  }

  @Override
  public void onPause()
  {
    // Cleared first, so intents arriving during or after the pause are stored as pending by
    // onNewIntent instead of being handled on a hidden screen.
    MSDictApp.onActivityPaused();
    resumed = false;

    // The download prompt is cancelled, which still runs its dismiss listener and records the
    // checkbox, and any open search screen is popped.
    dismissDownloadDialog();
    closeSearchFragment();

    if (adBanner != null) {
      adBanner.resetBanner();
    }

    unregisterDownloadReceiver();

    super.onPause();
  }

  @Override
  public void onStop() {
    if (searchView != null) {
      // The query runnable and listener are removed so nothing searches while stopped; onStart
      // restores the listener.
      searchView.removeCallbacks(searchQueryRunnable);
      searchView.setOnQueryTextListener(null);
    }

    // Posted rather than run directly, so the action runs after onStop has finished; the field is
    // cleared so it runs once.
    if (pendingStopAction != null) {
      new Handler().post(pendingStopAction);
      pendingStopAction = null;
    }

    super.onStop();
  }

  @Override
  public void onDestroy() {
    // Native ad objects kept in the static SmartNativeAd.ads list are destroyed here; null entries
    // are skipped.
    for (com.facebook.ads.Ad ad : SmartNativeAd.ads) {
      if (ad != null) {
        ad.destroy();
      }
    }

    destroyAds();

    super.onDestroy();

    getSupportFragmentManager().removeOnBackStackChangedListener(
        backStackListener);
    // References to the search menu item and search fragment are dropped so they do not outlive
    // the activity.
    searchMenuItem = null;
    searchFragment = null;

    // Walks the whole view tree from main_view, cutting drawable callbacks, dropping bitmaps and
    // detaching children (see recycleViews).
    recycleViews(findViewById(R.id.main_view));

    if (adBanner != null) {
      adBanner.destroyAds();
    }

    System.gc();
  }

  private void animateLanguageSwap() {
    LinearLayout languageBar = (LinearLayout)
        findViewById(R.id.linearLanguageBar);
    languageBar.setVisibility(View.VISIBLE);

    final TextView textLangFirst = (TextView)
        languageBar.findViewById(R.id.textLanguageFirst);
    final TextView textLangSecond = (TextView)
        languageBar.findViewById(R.id.textLanguageSecond);

    // The layout positions are captured only on the first swap, while secondLangStartX is still 0;
    // capturing them on a later tap could record positions from an animation still running.
    if (secondLangStartX == 0) {
      firstLangStartX = textLangFirst.getX();
      firstLangStartY = textLangFirst.getY();
      secondLangStartX = textLangSecond.getX();
      secondLangStartY = textLangSecond.getY();
    }

    // Each label is animated to the other's on-screen x, and the set runs both together for 500 ms
    // with ease-in and ease-out.
    final int[] firstLocation = new int[]{0, 0};
    int[] secondLocation = new int[]{0, 0};
    textLangFirst.getLocationOnScreen(firstLocation);
    textLangSecond.getLocationOnScreen(secondLocation);

    ObjectAnimator animator1 = ObjectAnimator.ofFloat(
        textLangFirst, "x", secondLocation[0]);
    ObjectAnimator animator2 = ObjectAnimator.ofFloat(
        textLangSecond, "x", firstLocation[0]);

    AnimatorSet animatorSet = new AnimatorSet();
    animatorSet.play(animator1).with(animator2);
    animatorSet.setDuration(500);
    animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
    animatorSet.start();
    animatorSet.addListener(new Animator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animator) {
      }

      @Override
      public void onAnimationCancel(Animator animator) {
      }

      @Override
      public void onAnimationEnd(Animator animator) {
        // At the end both labels jump back to their recorded places and, if the screen is still
        // resumed, setupLanguageBar rewrites their texts in the new order, so the swap stays
        // visible without the views staying moved.
        textLangFirst.setX(MainActivity.this.firstLangStartX);
        textLangSecond.setX(MainActivity.this.secondLangStartX);
        if (MainActivity.this.isActivityResumed()) {
          setupLanguageBar();
        }
      }

      @Override
      public void onAnimationRepeat(Animator animator) {
      }
    });
  }

  /**
   * Layout positions of the two labels, recorded by the first animateLanguageSwap and restored at
   * the end of each animation.
   */
  private float firstLangStartX, firstLangStartY,
      secondLangStartX, secondLangStartY;

  public void dismissDownloadDialog() {
    // cancel also runs the dismiss listener set in showDownloadPrompt, which saves the checkbox
    // state and clears downloadDialog.
    if (downloadDialog != null) {
      downloadDialog.cancel();
    }
  }

  /**
   * The AdManager is made once and reused; load runs on every call, and updateAds calls this each
   * time it runs.
   */
  public void initAds(Context context) {
    if (adManager == null) {
      adManager = new AdManager(context);
    }

    adManager.load(context);
  }

  public void destroyAds() {
    if (adManager != null) {
      adManager.destroy();
    }
  }

  /**
   * Returns 1 when the dictionary in use is not the first one, else 0; with fewer than two
   * dictionaries it is always 0. Example: dictionaries [A, B] with B in use give 1, so
   * setupLanguageBar shows B's name first.
   */
  public int getSwapIndex() {
    final DictionaryManager manager = DictionaryManager.getInstance(this);

    final Dictionary[] dictionaries = manager.getDictionaries();
    if (dictionaries.length <= 1 ||
        MSDictApp.getCurrentDictionary(this).equals(dictionaries[0].getId()))
      return 0;
    return 1;
  }

  /**
   * The action mode onActionModeStarted last saw; pushFragment finishes it before a new screen
   * replaces the pane.
   */
  ActionMode actionMode;

  private void setupViews() {
    setContentView(R.layout.main_activity_material);

    // Views are looked up once here and cached in fields; the getters further down look views up
    // again on each call.
    toolbar = (Toolbar) findViewById(R.id.toolbar);
    searchView = (SearchView) findViewById(R.id.search_view);
    drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
    drawerList = (ListView) findViewById(R.id.left_drawer);
    shareFab = (FloatingActionButton) findViewById(R.id.fabShare);
    adBanner = (SmartAdBanner) findViewById(R.id.smartAdBanner);

    drawerList.setOnItemClickListener(this);

    // The toggle ties the toolbar's navigation button to the drawer. Opening or sliding the drawer
    // hides the keyboard, and a fully open drawer re-highlights the entry for the current screen.
    drawerToggle = new ActionBarDrawerToggle(
        this,
        drawerLayout,
        toolbar,
        R.string.side_menu_open,
        R.string.side_menu_close
    ) {

      /** Called when a drawer has settled in a completely open state. */
      @Override
      public void onDrawerOpened(View view) {
        super.onDrawerOpened(view);
        hideKeyboard();
        updateDrawerSelection();
      }

      /** Called when a drawer is slid */
      @Override
      public void onDrawerSlide(View drawerView, float slideOffset) {
        super.onDrawerSlide(drawerView, slideOffset);
        hideKeyboard();
      }
    };

    // Needs the toolbar layout from setContentView above, since it looks up the offline switch
    // inside it.
    setupOfflineSwitch();

    // setSupportActionBar must come before the getSupportActionBar calls below, which would
    // otherwise return null.
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayShowTitleEnabled(false);

    getSupportActionBar().setDisplayShowHomeEnabled(true);
    getSupportActionBar().setDisplayShowCustomEnabled(true);
    drawerToggle.setDrawerIndicatorEnabled(true);
    // When the drawer indicator is turned off, this arrow is shown in its place.
    drawerToggle.setHomeAsUpIndicator(R.drawable.redesign_back);

    // The toggle also listens to the drawer itself so its icon follows the slide.
    drawerLayout.setDrawerListener(drawerToggle);
    drawerLayout.setStatusBarBackgroundColor(
        ThemeHelper.getStatusBarColor(this));
  }

  private void hideKeyboard() {
    // Does nothing when no view has focus, since the window token is taken from the focused view.
    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

    //Find the currently focused view, so we can grab the correct window token from it.
    View view = getCurrentFocus();

    if (view != null) {
      imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
  }

  /**
   * Created on first registration and kept, so every resume registers the same object and onPause
   * can remove it.
   */
  private BroadcastReceiver downloadReceiver;

  private void registerDownloadReceiver() {
    if (downloadReceiver == null) {
      // Receives two local broadcasts: a finished download shows a dialog and turns the stored
      // offline switch on; a database size report is passed to NetworkUtils together with the
      // pane's fragment.
      downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          String action = intent.getAction();
          switch(action) {
            case "com.fenlerel.msdict.intent.action.DOWNLOAD_COMPLETED":
              showDownloadReadyDialog();
              SharedPreferences sp =
                  PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
              SharedPreferences.Editor editor = sp.edit();
              editor.putBoolean("offline_switch", true);
              // commit writes synchronously, so setupOfflineSwitch just below reads the new value.
              editor.commit();
              setupOfflineSwitch();
              break;
            case "com.fenlerel.msdict.intent.action.DB_SIZE":
              // A missing extra gives a size of 0.
              long size = intent.getLongExtra("extra-db-size", 0L);
              NetworkUtils.showDatabaseSize(MainActivity.this,
                  getDetailsFragment(),
                  size);
              break;
          }
        }
      };
    }
    IntentFilter filter = new IntentFilter("com.fenlerel.msdict.intent.action.DOWNLOAD_COMPLETED");
    IntentFilter filter2 = new IntentFilter("com.fenlerel.msdict.intent.action.DB_SIZE");

    // Registered twice with one filter each; a single unregisterReceiver call removes it from
    // both.
    LocalBroadcastManager.getInstance(this).registerReceiver(downloadReceiver, filter);
    LocalBroadcastManager.getInstance(this).registerReceiver(downloadReceiver, filter2);
  }

  public void setDrawerIndicator(boolean show) {
    drawerToggle.setDrawerIndicatorEnabled(show);
  }

  private void setupOfflineSwitch() {
    View layout = findViewById(R.id.layoutToolbar);
    RelativeLayout offlineLayout = (RelativeLayout) layout.findViewById(R.id.offlineMode);
    Switch offlineSwitch = (Switch) offlineLayout.findViewById(R.id.switchOfflineMode);
    // The listener is attached before setChecked below, so every state change made here also
    // reaches onCheckedChanged.
    offlineSwitch.setOnCheckedChangeListener(this);

    // The stored preference is used only when downloading is allowed and no dictionary is active.
    // With a download running, a dictionary active, or downloading not allowed, the switch is
    // forced off.
    DictionaryManager manager = DictionaryManager.getInstance(this);

    // if currently downloading
    if (DownloadService.isDownloading()) {
      offlineSwitch.setChecked(false);
    } else if (manager.isDownloadAllowed(this) && !noDictionaryActive(this)) {
      offlineSwitch.setChecked(false);
    } else if (!manager.isDownloadAllowed(this)) {
      offlineSwitch.setChecked(false);
    } else {
      SharedPreferences sp =
          PreferenceManager.getDefaultSharedPreferences(this);
      offlineSwitch.setChecked(
          sp.getBoolean("offline_switch", false));
    }
  }

  public void setupLanguageBar() {
    LinearLayout languageBar = (LinearLayout)
        findViewById(R.id.linearLanguageBar);

    DictionaryManager manager = DictionaryManager.getInstance(this);
    final Dictionary[] dictionaries = manager.getDictionaries();
    // The bar is shown only with two or more dictionaries, and only the first two take part in the
    // swap.
    if (dictionaries.length > 1) {
      languageBar.setVisibility(View.VISIBLE);

      TextView textLangFirst = (TextView)
          languageBar.findViewById(R.id.textLanguageFirst);
      TextView textLangSecond = (TextView)
          languageBar.findViewById(R.id.textLanguageSecond);

      // The dictionary in use is named on the left.
      if (getSwapIndex() == 0) {
        textLangFirst.setText(dictionaries[0].name);
        textLangSecond.setText(dictionaries[1].name);
      } else {
        textLangFirst.setText(dictionaries[1].name);
        textLangSecond.setText(dictionaries[0].name);
      }

      ImageButton button = (ImageButton) languageBar
          .findViewById(R.id.buttonSwitchlanguage);
      button.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The target is the dictionary not in use: swap index 1 picks index 0, and 0 picks 1.
          // The index is read again at click time, so it follows earlier swaps.
          int toUse = 0;
          if (getSwapIndex() == 1) {
            toUse = 0;
          } else {
            toUse = 1;
          }

          final Dictionary dictionary =
              DictionaryManager.getInstance(MainActivity.this).getDictionaries()[toUse];
          // A paid dictionary without premium opens the purchase dialog, and the swap stops here.
          if (checkPremiumDictionaries(dictionary.getId(), "Lang_Switch")) {
            return;
          }

          SharedPreferences sharedPreferences = PreferenceManager
              .getDefaultSharedPreferences(MainActivity.this);
          SharedPreferences.Editor editor = sharedPreferences.edit();
          // apply updates the in-memory preferences at once, so readers in this process see the
          // new dictionary right away while the disk write happens later.
          editor.putString("LastOpenDict", dictionary.getId());
          editor.apply();

          MainActivity.this.searchLanguage = dictionary.getLanguage();

          setSearchLanguage(searchLanguage);
          animateLanguageSwap();

          Fragment fragment = getSupportFragmentManager()
              .findFragmentById(R.id.details_pane);
          if (fragment instanceof SearchFragment) {
            SearchFragment searchFragment = (SearchFragment) fragment;
            searchFragment.switchDictionary(dictionary.getId());
          }
        }
      });
    } else {
      languageBar.setVisibility(View.GONE);
    }
  }

  protected void showSearch() {
    configureSearchView(searchView);
  }

  protected void configureSearchView(final SearchView searchView) {
    if (searchView != null) {
      // Called from onStart, showSearch and setSearchView, so each call re-applies every setting
      // and replaces the listeners.
      searchView.setVisibility(View.VISIBLE);

      searchView.setSearchActivity(this);
      searchView.setImeOptions(EditorInfo.IME_ACTION_NONE);
      searchView.setQueryHint(getString(R.string.search_field_hint));

      // Falls back to the first dictionary's language when none has been chosen; with no
      // dictionaries the view gets null.
      if (searchLanguage == null) {
        DictionaryManager manager = DictionaryManager.getInstance(this);
        final Dictionary[] dictionaries = manager.getDictionaries();
        if (dictionaries != null && dictionaries.length > 0) {
          searchLanguage = dictionaries[0].getLanguage();
        }
      }
      searchView.setLanguage(searchLanguage);

      searchView.setOnCloseListener(new SearchView.OnCloseListener() {
        @Override
        public boolean onClose() {
          return false;
        }
      });

      searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String query) {
          // Searches as the user types only when the network is up or no dictionary is active.
          // Text triggers a search only on the search screen, or on home once it is non-empty, and
          // only if it differs from the previous text; lastQuery is updated on every call.
          // Example: typing "a" on home opens the search screen with "a", and a repeated event
          // with "a" is ignored.
          if (FeatureChecker.isNetworkAvailable(MainActivity.this) ||
              noDictionaryActive(MainActivity.this)) {
            boolean handled = false;
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.details_pane);

            boolean searchDisplayed = fragment instanceof SearchFragment;
            boolean detailsEmpty = false;
            if (fragment instanceof HomeFragment && query.length() > 0) {
              detailsEmpty = true;
            }
            boolean textChanged = !TextUtils.equals(lastQuery, query);

            lastQuery = query;
            if (searchDisplayed || detailsEmpty) {
              if (textChanged) {
                search(query);
                pendingQuery = query;
                handled = true;
              }
            }
            return handled;
          }

          // Offline with a dictionary active, non-empty text asks PopupManager for a download
          // popup instead, and the change is reported as not handled.
          if (!TextUtils.isEmpty(query) && !noDictionaryActive(MainActivity.this)) {
            PopupManager.PopupType t = PopupManager.getDownloadPopup(MainActivity.this, true);
            handlePopup(t, null);
          }

          return false;
        }
      });

      searchView.setOnCameraClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The camera screen class comes from AppConfig and receives the screen width as "width".
          Point point = Dimens.getScreenSize(MainActivity.this);
          Intent intent = new Intent(MainActivity.this, AppConfig.getCameraActivityClass());
          intent.putExtra("width", point.x);
          startActivity(intent);
        }
      });
    }
  }

  public void clearSearchQuery() {
    if (searchView != null) {
      searchView.setQuery("", false);
    }
  }

  void startDownload() {
    // Storage status 1 shows the no-SD-card dialog. Otherwise nothing happens until the
    // dictionaries are ready; then the action popup appears if downloading is not allowed, the
    // download popup if offline, and only when both checks pass is DownloadService started.
    DictionaryManager manager = DictionaryManager.getInstance(this);

    int status = manager.getStorageLocation(this);

    if (status == 1) {
      AlertDialog.Builder builder = new AlertDialog.Builder(
          MSDictApp.getThemedContext(this));
      builder.setTitle(R.string.title_no_sd_card);
      builder.setMessage(R.string.message_no_sd_card);
      builder.setNeutralButton(android.R.string.ok, null);

      builder.show();
    } else if (manager.isReady()) {
      if (!manager.isDownloadAllowed(this)) {
        handlePopup(PopupManager.getActionType(this), "Settings_Download");
      } else if (!FeatureChecker.isNetworkAvailable(this)) {
        handlePopup(PopupManager.getDownloadPopup(this, false), "Settings_Download");
      } else {
        // start downloading
        Intent intent = new Intent("com.fenlerel.msdict.START", null, this, DownloadService.class);
        startService(intent);
      }
    }
  }

  private Fragment getDetailsFragment() {
    return getSupportFragmentManager().findFragmentById(R.id.details_pane);
  }

  /**
   * Returns null when no fragment has the tag.
   */
  private Fragment findByTag(String tag) {
    Fragment fragment = null;

    FragmentManager manager = getSupportFragmentManager();
    if (manager != null) {
      fragment = manager.findFragmentByTag(tag);
    }

    return fragment;
  }

  /**
   * The tag to look for depends on the purchase type. PremiumDialog.TAG is used for both
   * PremiumDialog and OneTimeDialog (see showGoPremium), so both classes are accepted under it.
   * The other tags are cast straight to their one dialog class, and a missing fragment gives null.
   */
  private DialogFragment getActiveDialogFragment() {
    DialogFragment fragment = null;

    String tag = PurchaseType.getDialogTag(this);
    if (tag.equals(PremiumDialog.TAG)) {
      Fragment dialog = findByTag(tag);
      if (dialog instanceof PremiumDialog) {
        fragment = (PremiumDialog) dialog;
      } else if (dialog instanceof OneTimeDialog) {
        fragment = (OneTimeDialog) dialog;
      }
    } else if (tag.equals(SubscriptionTripleDialog.TAG)) {
      fragment = (SubscriptionTripleDialog) findByTag(tag);
    } else if (tag.equals(SubscriptionDialog.TAG)) {
      fragment = (SubscriptionDialog) findByTag(tag);
    }

    return fragment;
  }

  private LookupHelpFragment getLookupHelpFragment() {
    return (LookupHelpFragment) findByTag(LookupHelpFragment.TAG);
  }

  private OfferAppDialog getOfferAppDialog() {
    return (OfferAppDialog) findByTag(OfferAppDialog.TAG);
  }

  private NotificationDialog getNotificationDialog() {
    return (NotificationDialog) findByTag(NotificationDialog.TAG);
  }

  private AdsPurchased getAdsPurchasedDialog() {
    return (AdsPurchased) findByTag(AdsPurchased.TAG);
  }

  public View getLanguageBar() {
    return findViewById(R.id.languageBar);
  }
  public SearchView getSearchView() {
    return (SearchView) findViewById(R.id.search_view);
  }
  public View getToolbarLayout() {
    return findViewById(R.id.layoutToolbar);
  }
  public ImageView getAudioImage() {
    return (ImageView) findViewById(R.id.imageAudio);
  }
  public ProgressBar getAudioProgress() {
    return (ProgressBar) findViewById(R.id.imageAudioProgress);
  }
  public TextView getWordText() {
    return (TextView) findViewById(R.id.textWord);
  }
  public ImageView getTitleImage() {
    return (ImageView) findViewById(R.id.imageTitle);
  }
  public ImageView getTitleRightImage() {
    return (ImageView) findViewById(R.id.imageTitleRight);
  }
  public View getToolbarShadow()
  {
    return findViewById(R.id.viewToolbarShadow);
  }

  private void handleViewIntent(Intent intent) {
    Uri data = intent.getData();

    // Nothing happens for an intent without data.
    if (data != null)
    {
      // Remove all live dialogs.
      List<Fragment> fragments = getSupportFragmentManager().getFragments();
      for (Fragment fragment : fragments)
      {
        if (fragment instanceof DialogFragment)
          dismissDialog((DialogFragment) fragment);
      }

      // An "msdict:?" link keeps its "?" and gets the current dictionary id in front:
      // "msdict:?q=x" loses its first 7 characters and becomes "?q=x", then "<id>?q=x". Without a
      // current dictionary it stays "?q=x".
      String uri = data.toString();
      if (uri != null && uri.startsWith("msdict:?")) {
        uri = uri.substring("msdict:?".length() - 1);
        String currentDict = MSDictApp.getCurrentDictionary(this);
        if (currentDict != null) {
          uri = currentDict.concat(uri);
        }
      }
      // The search list is reset, unselected and unfiltered before the link opens.
      if (searchFragment != null) {
        EntryAdapter adapter = searchFragment.getEntryAdapter();
        if (adapter != null) {
          adapter.reset();
          adapter.setSelection(-1);
          adapter.setFilter("");
        }
      }
      // The lookup help replaces the link only when the intent asks for it and
      // LookupHelpFragment.shouldShow agrees; it gets the link and the "define" flow.
      boolean lookupHelp = intent.getBooleanExtra(
          "com.fenlerel.msdict.preview.extra.LOOKUP_HELP_IF_NEVER_SHOWN",
          false);
      lookupHelp = LookupHelpFragment.shouldShow(this) && lookupHelp;

      if (lookupHelp) {
        showLookupHelp(uri, "define");
      } else {
        openUri(null, uri);
      }
    }
  }
  private void handleLocateIntent(Intent intent) {
    // Before the search menu item exists, the intent is stored as pending. Afterwards it is
    // rewritten to ACTION_VIEW and stored, and the search action view is expanded.
    if (searchMenuItem == null) {
      intentPending = true;
      setIntent(intent);
    } else {
      intent.setAction(Intent.ACTION_VIEW);
      setIntent(intent);

      searchMenuItem.expandActionView();
    }
  }

  private void handleSearchAction(Intent intent) {
    String query = intent.getStringExtra("query");

    // The query extra may be the clipboard action string itself, in which case the clipboard text
    // is searched instead.
    if ("com.fenlerel.msdict.intent.action.ACTION_TTT_CLIPBOARD".equals(query)) {
      query = DeviceUtils.getClipboardText(this);
    }

    boolean lookupHelp = intent.getBooleanExtra(
        "com.fenlerel.msdict.preview.extra.LOOKUP_HELP_IF_NEVER_SHOWN",
        false);
    lookupHelp = LookupHelpFragment.shouldShow(this) && lookupHelp;

    // LOOKUP_SEARCH decides whether setSearchQuery first returns to the root screen and shows the
    // search view.
    boolean search = intent.getBooleanExtra(
        "com.fenlerel.msdict.preview.extra.LOOKUP_SEARCH", false);

    if (lookupHelp) {
      showLookupHelp(query, "search");
    } else {
      setSearchQuery(query, search);
    }
  }

  private void handleWotd(String action) {
    // An open share dialog is closed before the word of the day replaces the pane.
    if (shareDialog != null && shareDialog.isAdded()) {
      shareDialog.dismissAllowingStateLoss();
    }

    EventLogger.logNotification(this, action);

    long millis = Calendar.getInstance().getTimeInMillis();

    showWordOfDay(millis);

    // Replacing the intent's action keeps a later handlePendingIntent from showing the word again.
    clearIntentAction();
  }

  private void dismissDialog(DialogFragment df) {
    // Only a dialog that is added is dismissed. dismissAllowingStateLoss still works after the
    // state is saved, and an IllegalStateException is logged rather than thrown.
    if (df != null && df.isAdded()) {
      try {
        df.dismissAllowingStateLoss();
      } catch (IllegalStateException e) {
        Log.e("MSDict", "Unable to hide dialogFragment " + df.toString() +
            " Error message: " + e.getMessage());
      }
    }
  }

  private void dismissActiveDialog() {
    dismissDialog(getActiveDialogFragment());
  }

  private void dismissLookupHelp() {
    dismissDialog(getLookupHelpFragment());
  }

  private void dismissOfferApp() {
    dismissDialog(getOfferAppDialog());
  }

  private void dismissNotification() {
    dismissDialog(getNotificationDialog());
  }

  @Override
  protected void onPurchaseRestored() {
    // A restored purchase closes the remove-ads dialog.
    dismissDialog(getAdsPurchasedDialog());
  }

  public void hideOfflineBar() {
    View layout = findViewById(R.id.layoutToolbar);
    RelativeLayout offlineLayout = (RelativeLayout) layout.findViewById(R.id.offlineMode);
    offlineLayout.setVisibility(View.GONE);
  }

  private boolean isMultiPane() {
    // Read from a boolean resource, so the answer follows the layout variant chosen for the
    // device.
    return getResources().getBoolean(R.bool.multi_pane_layout);
  }

  private boolean hasFragment(String tag) {
    boolean has = false;

    // True only for a fragment found by tag that is still added.
    Fragment fragment = findByTag(tag);
    if (fragment != null && fragment.isAdded()) {
      has = true;
    }

    return has;
  }

  private boolean hasPromoDialog() {
    // Looks for the purchase dialog chosen by PurchaseType, not for PromoDialog.
    String tag = PurchaseType.getDialogTag(this);
    return hasFragment(tag);
  }

  private boolean hasOfferAppDialog() {
    return hasFragment(OfferAppDialog.TAG);
  }

  private boolean hasAdsPurchasedDialog() {
    return hasFragment(AdsPurchased.TAG);
  }

  @Override
  protected void finishStartup(boolean firstTime) {
    // Unless the activity is finishing, the offer popup for the launch action is shown before the
    // base class finishes startup.
    if (!isFinishing()) {
      PopupManager.PopupType type = PopupManager.requestOfferPopup(this, getIntent().getAction());
      handlePopup(type, "On_Startup");
    }

    super.finishStartup(firstTime);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The drawer toggle handles the navigation button while the drawer indicator is on; with it
    // off, home acts as back.
    if (drawerToggle.onOptionsItemSelected(item)) {
      return true;
    } else if (item.getItemId() == android.R.id.home) {
      onBackPressed();
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode,
      @NonNull String[] permissions,
      @NonNull int[] grantResults)
  {
    // For request code 1 the startup popup is requested once the answer is in; every result still
    // goes to the base class.
    if (requestCode == 1) {
      PopupManager.PopupType type = PopupManager.getPopup(this, getIntent().getAction());
      handlePopup(type, "On_Startup");
    }

    super.onRequestPermissionsResult(requestCode, permissions,
        grantResults);
  }

  @Override
  public void onStartupEvent(String parameter) {
    super.onStartupEvent(parameter);
    // Each startup event from the base class may bring up the offer popup for the launch action.
    if (!isFinishing()) {
      PopupManager.PopupType type = PopupManager.getOfferPopup(this, getIntent().getAction());
      handlePopup(type, "On_Startup");
    }
  }

  /**
   * intentPending is true at construction, so the launch intent is handled once the screen is
   * ready; onNewIntent clears it when it handles an intent and sets it when it has to wait.
   * resumed mirrors onResume and onPause.
   */
  boolean intentPending = true;
  boolean resumed = false;

  @Override
  protected void onNewIntent(Intent intent)
  {
    String action = intent.getAction();

    // The drawer is closed first so the screen the intent opens is visible.
    if (drawerLayout != null) {
      drawerLayout.closeDrawer(Gravity.LEFT);
    }

    // Purchase notifications. An unlicensed user's open purchase dialog is closed so a fresh one
    // can open. The activity's intent is replaced by a bare one with just this action and the
    // target screen extra, so it can be replayed later.
    if ("com.fenlerel.msdict.intent.action.BUY".equals(action) ||
        "com.fenlerel.msdict.intent.action.BULK_PROMO".equals(action) ||
        "com.fenlerel.msdict.intent.action.PERSONAL_PROMO".equals(action)) {
      LicenseManager.init(this);
      LicenseManager lm = LicenseManager.getInstance();
      if (lm != null && !lm.isLicensed()) {
        dismissActiveDialog();
      }
      EventLogger.logNotification(this, action);
      replaceIntentWithAction(action);

      // Handled now only when resumed, clearing the action afterwards; otherwise left pending for
      // handlePendingIntent.
      if (isActivityResumed()) {
        if ("com.fenlerel.msdict.intent.action.BULK_PROMO".equals(action)) {
          handleBulkPromo(intent);
          clearIntentAction();
        } else {
          // comesFrom is the source passed to the purchase dialog: a trial notification gives
          // Notification_Trial and a personal promo gives Notification_Personal, both accepted by
          // isNoPromptType.
          String comesFrom = null;
          if ("com.fenlerel.msdict.intent.action.BUY".equals(action)) {
            comesFrom = "Notification_Trial";
          } else if ("com.fenlerel.msdict.intent.action.PERSONAL_PROMO".equals(action)) {
            comesFrom = "Notification_Personal";
          }
          showGoPremium(comesFrom);
          clearIntentAction();
        }
        intentPending = false;
      } else {
        intentPending = true;
      }
      // These actions skip the generic handling below.
      return;
    } else if ("com.fenlerel.msdict.intent.action.WOTD".equals(action)) {
      LicenseManager.init(this);
      LicenseManager lm = LicenseManager.getInstance();
      if (lm != null && !lm.isLicensed()) {
        dismissActiveDialog();
      }

      dismissOfferApp();
      handleWotd(action);
      return;
    } else if ("com.fenlerel.msdict.intent.action.TTT".equals(action)) {
      intentPending = false;
      openTttSettings();
      return;
    } else if ("com.fenlerel.msdict.intent.action.TTT_TRANSLATE".equals(action)) {
      intentPending = false;
      showDictionaryHome();
      return;
    }

    // Every other action waits for resume: it is stored with setIntent and replayed from
    // handlePendingIntent.
    if (!isActivityResumed()) {
      intentPending = true;
      setIntent(intent);
      return;
    }
    intentPending = false;

    // FLAG_ACTIVITY_CLEAR_TOP pops everything down to and including the first back stack entry,
    // leaving the root screen. A failure, such as a pop after the state is saved, is printed and
    // ignored.
    if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP)
        != 0)
    {
      FragmentManager fragmentManager = getSupportFragmentManager();
      try {
        if (fragmentManager.getBackStackEntryCount() > 0) {
          fragmentManager.popBackStackImmediate(
              fragmentManager.getBackStackEntryAt(0).getId(),
              FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    // A null action ends here with nothing done.
    if (action != null)
    {
      if (action.equals(Intent.ACTION_SEARCH)) {
        handleSearchAction(intent);

      } else if (action.equals(Intent.ACTION_VIEW) ||
          action.equals("com.fenlerel.msdict.intent.action.DICTIONARY_SEARCH")) {
        handleViewIntent(intent);

      } else if (action.equals("com.fenlerel.msdict.intent.action.LOCATE")) {
        handleLocateIntent(intent);

      } else if (action.equals("com.fenlerel.msdict.intent.action.CLIPBOARD_SETTINGS")) {
        openTttSettings();

      } else if (action.equals("com.fenlerel.msdict.intent.action.CACHE_INDEX_DIALOG")) {
        // Show the Promotion dialog after Copy Index dialog is dismissed.
        showCacheIndexDialog(new DialogInterface.OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface dialogInterface) {
            showPromoDialog();
          }
        });

      } else if (action.equals("com.fenlerel.msdict.intent.action.SHOW_LOOKUP")) {
        showLookupHelpDefault();

      } else if (action.equals("com.fenlerel.msdict.intent.action.ACTION_TTT_CLIPBOARD")) {
        // The clipboard lookup runs later, in onWindowFocusChanged.
        clipboardCheckPending = true;
      }
    }
  }
  /**
   * Set by onNewIntent for ACTION_TTT_CLIPBOARD and consumed at the next window focus change.
   */
  private boolean clipboardCheckPending = false;

  public void setSearchQuery(String query, boolean show) {
    // With show true, the method returns to the root screen and shows the search view before the
    // text is set and focused.
    if (show) {
      clearBackStack();
      showSearch();
    }

    getSearchView().setQuery(query, false);
    getSearchView().requestFocus();
  }

  private void setFabBottomMargin(int bottomMargin) {
    if (shareFab != null) {
      // The share button's existing FrameLayout parameters are changed in place; only the bottom
      // margin changes.
      FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)
          shareFab.getLayoutParams();
      params.setMargins(params.leftMargin, params.topMargin, params.rightMargin,
          bottomMargin);
    }
  }

  private void replaceIntentWithAction(String action) {
    // The target screen extra is copied from the activity's current intent, not from an intent
    // passed in.
    Intent intent = new Intent();
    intent.setAction(action);
    intent.putExtra("bulk_notification_target_screen",
        getIntent().getStringExtra("bulk_notification_target_screen"));
    setIntent(intent);
  }

  private void clearIntentAction() {
    // No branch of onNewIntent matches this action, so replaying this intent does nothing.
    Intent intent = new Intent();
    intent.setAction("com.fenlerel.msdict.intent.action.NOTHING");
    setIntent(intent);
  }

  @Override
  public boolean onSearchRequested() {
    // Returning false tells the platform not to launch its own search UI; the search view is
    // expanded instead when the menu item exists.
    if (searchMenuItem != null)
    {
      searchMenuItem.expandActionView();
    }
    return false;
  }

  public boolean showInterstitial(Context context) {
    // Returns whether the ad manager showed an interstitial, and false when no manager exists yet.
    // A shown interstitial also launches tap-to-translate.
    boolean shown = false;

    if (this.adManager != null)
      shown = this.adManager.showInterstitial(context);

    if (shown)
      TapToTranslateLauncher.launch(this);

    return shown;
  }

  /**
   * Searches whatever the search view holds when it runs; onStop removes it from the view's queue.
   */
  private Runnable searchQueryRunnable = new Runnable() {
    @Override
    public void run() {
      searchCurrentQuery();
    }
  };

  public void searchCurrentQuery() {
    search(searchView.getQuery().toString());
  }

  public void showSearchWithEmpty(boolean sync) {
    openSearchFragment("", sync);
  }

  public void search(String word) {
    openSearchFragment(word, false);
  }

  public void openSearchFragment(String word, boolean sync) {
    // Reuses the SearchFragment in the pane if there is one. Otherwise it creates one with the
    // search view's left edge as offset and puts it in the pane with tag "msdict_search_fragment"
    // and a back stack entry named after the class. Either way the fragment is shown, activated
    // and given the word.
    FragmentManager fragmentManager = getSupportFragmentManager();

    int offset = searchView.getLeft();
    Fragment fragment = fragmentManager.findFragmentById(R.id.details_pane);
    if (fragment instanceof SearchFragment) {
      searchFragment = (SearchFragment) fragment;
    } else {
      searchFragment = SearchFragment.newInstance(word, offset);

      FragmentTransaction transaction = fragmentManager.beginTransaction();
      replaceFragment(transaction, R.id.details_pane, searchFragment,
          "msdict_search_fragment");
      transaction.addToBackStack(
          SearchFragment.class.getCanonicalName());
      transaction.commitAllowingStateLoss();
    }

    fragmentManager
        .beginTransaction()
        .show(searchFragment)
        .commitAllowingStateLoss();
    searchFragment.setActive(true);
    searchFragment.search(word);

    // With sync, focus and the keyboard are handled on a later main-thread turn, after this method
    // returns.
    if (sync) {
      new Handler().post(new Runnable() {
        @Override
        public void run() {
          getSearchView().requestFocus();
          toggleKeyboard();
        }
      });
    }
  }

  private void toggleKeyboard() {
    InputMethodManager inputMethodManager = (InputMethodManager)
        getSystemService(Context.INPUT_METHOD_SERVICE);
    // toggleSoftInput flips the keyboard: it shows the keyboard when hidden, but would hide one
    // already shown.
    inputMethodManager.toggleSoftInput(
        InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_IMPLICIT);
  }

  private void unregisterDownloadReceiver() {
    // Does nothing before the first registration; the same receiver is removed from both filters.
    if (downloadReceiver != null) {
      LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadReceiver);
    }
  }

  void closeSearchFragment() {
    if (searchFragment == null) {
      return;
    }

    // The search screen is marked inactive and forgotten, then back stack entries are popped by
    // the name "msdict_search_fragment", inclusive; with an empty stack only the tablet About
    // check runs.
    searchFragment.setActive(false);
    searchFragment = null;

    FragmentManager fragmentManager = getSupportFragmentManager();

    if (fragmentManager.getBackStackEntryCount() == 0) {
      closeAboutOnTablet();
    } else {
      fragmentManager.popBackStackImmediate("msdict_search_fragment",
          FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
  }

  @Override
  protected void onSubscriptionActive() {
    dismissActiveDialog();
  }

  @Override
  public void onBackPressed() {
    try {
      // Order matters: an open drawer closes first, then an article with its own history steps
      // back, and only then does the back stack pop.
      if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
        drawerLayout.closeDrawers();
        return;
      }

      FragmentManager fragmentManager = getSupportFragmentManager();

      Fragment f = fragmentManager.findFragmentById(R.id.details_pane);
      if (f instanceof ArticleFragment) {
        ArticleFragment frag = (ArticleFragment) f;
        if (frag.canGoBack()) {
          frag.goBack();
          return;
        }
      }

      // On phones, popping the last entry returns to home, so the search text is cleared first.
      if (fragmentManager.getBackStackEntryCount() == 1 &&
          !Dimens.isTablet(this)) {
        clearSearchQuery();
      }
      super.onBackPressed();
    } catch (IllegalStateException e) {
      // An IllegalStateException, such as one from popping after the state is saved, is printed
      // and the press is dropped.
      e.printStackTrace();
    }
  }

  @Override
  protected void onPremiumUnlocked() {
    // Assumes the adapter set in onResume is a DrawerAdapter, which is refreshed once premium
    // unlocks.
    DrawerAdapter drawerAdapter = (DrawerAdapter) drawerList.getAdapter();
    drawerAdapter.refresh();
  }

  private void replaceDetails(Fragment fragment) {
    pushFragment(fragment);
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private void pushFragment(Fragment fragment) {
    // An open action mode is finished so it does not stay over the new screen.
    if (actionMode != null) {
      actionMode.finish();
    }
    actionMode = null;

    final FragmentManager fragmentManager =
        getSupportFragmentManager();

    // On Android 7.0 and later the stack is capped: at 15 entries or more it is first popped down
    // to 2. Example: with 15 entries, 13 are popped and this push makes 3.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
        fragmentManager.getBackStackEntryCount() >= 15) {
      while (fragmentManager.getBackStackEntryCount() > 2) {
        fragmentManager.popBackStackImmediate();
      }
    }

    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

    replaceFragment(fragmentTransaction, R.id.details_pane, fragment, null);

    fragmentTransaction.addToBackStack(null);

    fragmentTransaction.commitAllowingStateLoss();

    // The commit is pushed through on a later main-thread turn; an IllegalStateException there is
    // ignored.
    new Handler().post(new Runnable() {
      @Override
      public void run() {
        try {
          fragmentManager.executePendingTransactions();
        } catch (IllegalStateException e) {
        }
      }
    });
  }

  public boolean isActivityResumed() {
    return resumed;
  }

  private void handlePendingIntent() {
    // The language bar and pane contents are refreshed on every call, whether or not an intent is
    // pending.
    refreshCards();

    if (intentPending) {
      onNewIntent(getIntent());
    }
  }

  private void handleSearchIntentOnStart() {
    // Only while the dictionaries are not ready: an ACTION_SEARCH launch puts its query in the
    // search field, and when offline with a dictionary active the connection dialog appears.
    DictionaryManager manager = DictionaryManager.getInstance(this);
    if (!manager.isReady()) {
      Intent intent = getIntent();
      if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
        SearchView sv = getSearchView();
        if (sv != null) {
          String query = intent.getStringExtra("query");
          sv.setQuery(query, true);

          if (!DeviceUtils.isOnline(this) && !noDictionaryActive(this)) {
            ConnectionDialog.show(this, null);
          }
        }
      }
    }
  }

  private Debouncer debouncer;
  /**
   * Set through setDictCallback; onAppConfigured calls onFinished on it when
   * DeviceUtils.needsRefresh holds.
   */
  private DictionaryManager.Callback dictCallback;
  /**
   * The text seen by the last onQueryTextChange, so repeated events with the same text do not
   * search again.
   */
  private String lastQuery = null;

  /**
   * The open download prompt; its dismiss listener sets this back to null.
   */
  private AlertDialog downloadDialog = null;

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {

    // A touch that starts outside the focused EditText clears its focus and hides the keyboard;
    // the event is still dispatched as usual.
    if (ev.getAction() == MotionEvent.ACTION_DOWN) {
      View v = getCurrentFocus();
      if (v instanceof EditText) {
        Rect outRect = new Rect();
        v.getGlobalVisibleRect(outRect);
        if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
          v.clearFocus();
          InputMethodManager inputMethodManager = (InputMethodManager)
              getSystemService(Activity.INPUT_METHOD_SERVICE);
          inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
      }
    }

    return super.dispatchTouchEvent(ev);
  }

  /**
   * The word to put in the search field: onArticleLoaded sets it from the article uri, and
   * search-as-you-type sets it to the text searched.
   */
  String pendingQuery = null;
  /**
   * Writes pendingQuery into the search view; onArticleLoaded posts it to the main view when asked
   * to scroll.
   */
  Runnable setQueryRunnable = new Runnable() {
    @Override
    public void run() {
      if (searchView != null) {
        searchView.setQuery(pendingQuery, false);
      }
    }
  };

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    // A missing key gives null, which configureSearchView later replaces with the first
    // dictionary's language.
    searchLanguage = savedInstanceState.getString("MainActivity.SearchLanguage");
    // The query text is put back only if it was saved and the search view exists.
    if (savedInstanceState.containsKey("search-term") && searchView != null) {
      searchView.setQuery(savedInstanceState.getString("search-term"), true);
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    outState.putString("MainActivity.SearchLanguage", this.searchLanguage);
    if (searchView != null) {
      outState.putString("search-term", searchView.getQuery().toString());
    }
    // Adds an entry so the saved bundle is never empty.
    outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onArticleLoaded(String uri, String dictionaryName, boolean scroll) {
    // Null or empty uris are ignored. A loaded article is recorded in DownloadTracker and its word
    // becomes pendingQuery; with scroll set, the word is written into the search field on a later
    // turn.
    if (uri != null && uri.length() > 0) {
      DownloadTracker.getInstance(this).addWord(this, uri);
      pendingQuery = UriDecoder.getWord(uri);
      if (scroll) {
        View v = findViewById(R.id.main_view);
        if (v != null) {
          v.post(setQueryRunnable);
        }
      }
    }
  }

  @Override
  public void onArticlePopup(String uri) {
    // Offline with a dictionary active, the word is opened if available, with a runnable that
    // shows the download popup; otherwise PopupManager picks the popup.
    if (!FeatureChecker.isNetworkAvailable(this) && !noDictionaryActive(this)) {
      DictionaryManager.openWordIfAvailable(this, uri, new Runnable() {
        @Override
        public void run() {
          PopupManager.PopupType t = PopupManager.getDownloadPopup(MainActivity.this, true);
          MainActivity.this.handlePopup(t, "Article_Popup");
        }
      });
    } else {
      PopupManager.PopupType t = PopupManager.getPopupToShow(this);
      handlePopup(t, "Article_Popup");
    }
  }

  private boolean showArticle(String uri) {
    // Reuses the article screen in the pane or pushes a new one, then loads the uri; always
    // returns true.
    Fragment f = getSupportFragmentManager().
        findFragmentById(R.id.details_pane);
    ArticleFragment frag;
    if (f instanceof ArticleFragment) {
      frag = (ArticleFragment) f;
    } else {
      frag = new ArticleFragment();
      pushFragment(frag);
    }
    frag.loadUri(uri);
    return true;
  }

  private boolean showSearchResults(Fragment fragment, String uri) {
    // Uses the search screen's list when one exists, or else a new list on the current dictionary.
    if (searchFragment == null) {
      Fragment f = getSupportFragmentManager().
          findFragmentById(R.id.details_pane);
      if (f instanceof SearchFragment) {
        searchFragment = (SearchFragment) f;
      }
    }

    EntryAdapter searchFragmentEntryAdapter;
    if (searchFragment != null) {
      searchFragmentEntryAdapter = searchFragment.getEntryAdapter();
    } else {
      searchFragmentEntryAdapter = new EntryAdapter();
      searchFragmentEntryAdapter.setDictionary(
          MSDictApp.getCurrentDictionary(this));
    }

    // Collects the words around the uri; when the uri is not among them, the list is just the uri
    // at index 0. Returns true in every case.
    ArrayList<String> resultWords = new ArrayList<>();
    int currentIndex = indexOfWord(
        searchFragmentEntryAdapter, uri, resultWords);
    if (currentIndex == -1) {
      resultWords.clear();
      resultWords.add(uri);
      currentIndex = 0;
    }

    pushFragment(SearchResultsFragment.newInstance(fragment,
        resultWords, currentIndex));

    return true;
  }

  public int indexOfWord(EntryAdapter searchFragmentEntryAdapter,
                         String uri,
                         ArrayList<String> resultWords)
  {
    // Finds the uri's position by its idx value, then copies the word rows within 35 positions on
    // each side into resultWords, and returns the uri's place in that list or -1. Example: idx
    // found at position 10 scans positions 0 to 45; a search result of -1 scans 0 to 34.
    int currentIndex = -1;
    int period = 35;

    if (searchFragmentEntryAdapter == null ||
        uri == null)
      return currentIndex;

    int searchIndex = parseIndex(uri);
    searchIndex = binarySearchIndex(
        searchIndex,
        searchFragmentEntryAdapter,
        0,
        searchFragmentEntryAdapter.getIndexCount() - 1);

    int start = Math.max(0, searchIndex - period);
    int end = Math.min(searchFragmentEntryAdapter.getCount() - 1,
        searchIndex + period);

    for (int i = start; i <= end; ++i) {
      if (searchFragmentEntryAdapter.getItemViewType(i) == EntryAdapter.TYPE_WORD) {
        String word = (String) searchFragmentEntryAdapter.getItem(i);
        resultWords.add(word);
        // Matching uses equals on the full uri string, so the idx part must match too.
        if (word.equals(uri)) {
          currentIndex = resultWords.size() - 1;
        }
      }
    }

    return currentIndex;
  }

  private int parseIndex(String index) {
    // Parses everything after the first "idx=" as an int. "w?idx=42" gives 42; "w?idx=42&x=1"
    // fails to parse and gives -1, as do null and a uri without "idx=".
    if (index != null) {
      int i = index.indexOf("idx=");

      if (i != -1) {
        String substring = index.substring(i + "idx=".length());

        try {
          return Integer.parseInt(substring);
        } catch (NumberFormatException e) {
          return -1;
        }
      }
    }

    return -1;
  }

  private int binarySearchIndex(int searchIndex,
                                EntryAdapter entryAdapter,
                                int start,
                                int end)
  {
    // Recursive binary search over positions start..end, assuming idx values rise with position;
    // returns the position whose idx equals searchIndex, or -1. Items with no idx count as -1.
    // Example: in range 0..9, middle 4 holds idx 40 and the target is 42, so the search continues
    // in 5..9.
    int result = -1;

    if (start <= end) {
      int middle = (start + end) / 2;
      String uri = (String) entryAdapter.getItem(middle);
      int ind = parseIndex(uri);

      if (searchIndex < ind)
        result = binarySearchIndex(searchIndex, entryAdapter, start, middle - 1);
      else if (searchIndex > ind)
        result = binarySearchIndex(searchIndex, entryAdapter, middle + 1, end);
      else
        result = middle;
    }

    return result;
  }

  private int binarySearchByWord(String search, EntryAdapter.EntryIndex entryIndex, int start, int end) {
    // Binary search by word over start..end. search is compared case-insensitively with the
    // URI-encoded word, so it must be passed in encoded form. A null word at the middle is
    // replaced by the nearest non-null one; if there is none, the result is -1.
    int result = -1;

    if (search == null || entryIndex == null || start > end ) {
      return result;
    }

    int middle = (start + end) / 2;

    String word = entryIndex.getWord(middle);
    if (word == null) {
      word = findNearestWord(entryIndex, start, end, middle);
    }

    if (word != null) {
      int c = search.compareToIgnoreCase(Uri.encode(word));
      if (c < 0) {
        result = binarySearchByWord(search, entryIndex, start, middle - 1);
      } else if (c > 0) {
        result = binarySearchByWord(search, entryIndex, middle + 1, end);
      } else {
        result = middle;
      }
    }

    return result;
  }

  private String findNearestWord(EntryAdapter.EntryIndex entryIndex,
                                 int start, int end, int searchIndex)
  {
    // Steps outward from searchIndex, trying the forward position and then the backward one each
    // round: for 5 within 0..10 it tries 5, 5, 6, 4, 7, 3 and so on. Forward positions stay below
    // end and backward ones above start, so neither bound is read. Returns the first non-null
    // word, or null.
    int forward = 0;
    int backward = 0;
    int current;

    String word = entryIndex.getWord(searchIndex);
    while (word == null && ((searchIndex + forward < end) || (searchIndex + backward > start))) {
      current = searchIndex + forward;
      if (current < end) {
        word = entryIndex.getWord(current);
        if (word != null) {
          break;
        }
      }

      current = searchIndex + backward;
      if (current > start) {
        word = entryIndex.getWord(current);
        if (word != null) {
          break;
        }
      }

      ++forward;
      --backward;
    }

    return word;
  }

  private boolean checkPremiumDictionaries(String uri, String notificationType) {
    // For each paid dictionary whose id starts the uri, a non-premium user gets the purchase
    // dialog with the given source. Returns true if any dialog was requested, which callers take
    // as the signal to stop.
    boolean popup = false;
    final DictionaryManager manager = DictionaryManager.getInstance(this);
    final Dictionary[] dictionaries = manager.getDictionaries();
    for (int i = 0; i < dictionaries.length; ++i) {
      Dictionary d = dictionaries[i];
      // if the current dictionary is not free
      if (d.isPaid()) {
        if (uri.startsWith(d.getId())) {
          if (!Billing.isPremium(this)) {
            showGoPremium(notificationType);
            popup = true;
          }
        }
      }
    }
    return popup;
  }

  private boolean handleBookmark(String uri) {
    // Uris starting with "//bookmarks/" open the favourites at the position parsed from the uri,
    // pushed on the back stack.
    boolean bookmarksRequested = false;

    if (uri != null && uri.startsWith("//bookmarks/")) {
      bookmarksRequested = true;

      int pos = FavoritesFragment.parsePosition(uri);
      Fragment fragment = FavoritesFragment.newInstance(pos);
      replaceDetails(fragment);
    }

    return bookmarksRequested;
  }

  private boolean handleRedirect(String uri, ParsedUri u) {
    // A path that parses as special topics in mode 0 opens the topics screen; any other path, or
    // none, is not redirected.
    boolean redirected = false;

    if (u.getPath() != null) {
      ParsedUriInfo pu = ParsedUriInfo.parse(u.getPath());
      if (pu != null) {
        if (pu.getType() == ParsedUriInfo.TYPE_TOPICS && pu.getMode() == 0) {
          replaceDetails(SpecialTopicsFragment.newInstance(uri));
          redirected = true;
        }
      }
    }

    return redirected;
  }

  boolean maybeStartKeyActivation(DictionaryManager dm) {
    // Runs only once the dictionaries are ready and no key is stored, and checks the predefined
    // key once. Without one, the check is marked done; with one and a connection, activation
    // starts and its result arrives in onActivated. Offline, nothing is marked, so the check
    // repeats next time. Returns true only when activation started.
    if (dm != null && dm.isReady()) {
      refreshCards();
      LicenseManager lm = LicenseManager.getInstance();
      if (!lm.hasKey()) {
        SharedPreferences sp =
            PreferenceManager.getDefaultSharedPreferences(this);
        if (!sp.getBoolean("predefined-key-checked", false)) {
          String predefinedKey = lm.getPredefinedKey();
          if (predefinedKey == null) {
            // Mark that we checked it.
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("predefined-key-checked", true);
            editor.commit();
          } else if (DeviceUtils.isOnline(this)) {
            KeyActivator kact = new KeyActivator(
                this);
            kact.activate(predefinedKey);
            return true;
          }
        }
      }
    }
    return false;
  }

  public void openWordAt(final int index, final String key) {
    // When the key's dictionary needs downloading, the word list opens from openWord's callback;
    // otherwise it opens at once.
    DictionaryManager manager = DictionaryManager.getInstance(this);

    if (manager.needsDownload(key)) {
      DictionaryManager.getInstance(this).openWord(
          this,
          key,
          new Runnable() {
            @Override
            public void run() {
              openIndex(index, key);
            }
          });
    } else {
      openIndex(index, key);
    }
  }

  public void openIndex(int index, String key) {
    // Builds a word list from up to 35 rows on each side of index in dictionary key; the current
    // word is the row whose item id equals index, or the first word if none does. Example: index
    // 100 scans rows 65 to 135.
    EntryAdapter entries = new EntryAdapter();
    entries.setDictionary(key);
    entries.setFilter("");

    int period = 35;

    ArrayList<String> resultWords = new ArrayList<>();
    int currentIndex = 0;

    int start = Math.max(0, index - period);
    int end = Math.min(entries.getCount() - 1, index + period);

    for (int i = start; i <= end; ++i) {
      if (entries.getItemViewType(i) == EntryAdapter.TYPE_WORD) {
        String word = (String) entries.getItem(i);
        resultWords.add(word);
        if (entries.getItemId(i) == index) {
          currentIndex = resultWords.size() - 1;
        }
      }
    }

    pushFragment(SearchResultsFragment.newInstance(
        resultWords, currentIndex));
  }

  public void openFromIndex(String uri, String index, String articleFragmentUri) {
    // Finds uri by word in the index named by index, then builds a list from 35 rows on each side,
    // as openIndex does.
    EntryAdapter entries = new EntryAdapter();
    entries.setDictionary(index);
    entries.setFilter("");

    ArrayList<String> resultWords = new ArrayList<>();
    int currentIndex = 0;

    EntryAdapter.EntryIndex entryIndex = entries.getIndex();
    int searchIndex = binarySearchByWord(uri, entryIndex, 0, entries.getCount() - 1);
    if (searchIndex != -1) {
      int start = Math.max(0, searchIndex - 35);
      int end = Math.min(entries.getCount() - 1, searchIndex + 35);

      for (int i = start; i <= end; ++i) {
        if (entries.getItemViewType(i) == EntryAdapter.TYPE_WORD) {
          String word = (String) entries.getItem(i);
          resultWords.add(word);
          if (entries.getItemId(i) == searchIndex) {
            currentIndex = resultWords.size() - 1;
          }
        }
      }
    } else {
      // The word is not in the index: show the article uri alone.
      resultWords.add(articleFragmentUri);
    }

    pushFragment(SearchResultsFragment.newInstance(resultWords, currentIndex));
  }

  public void openSingleWord(String uri) {
    // A one-word list whose current word is that uri.
    ArrayList<String> resultWords = new ArrayList<>();
    resultWords.add(uri);
    pushFragment(SearchResultsFragment.newInstance(resultWords, 0));
  }

  private void updateAds() {
    // Rebuilds the ad state for the screen in the pane; it runs on back stack changes, resume, ad
    // callbacks and more. The banner is wired up and loaded, or unwired and reset, per
    // showsAdBanner, and the results screen and every BaseFragment get the native ad state.
    Fragment fragment = getDetailsFragment();

    if (adBanner != null) {
      if (showsAdBanner(fragment)) {
        adBanner.setOnGoPremiumListener(this);
        adBanner.setBannerSizeChangedListener(this);
        adBanner.load(this);
      } else {
        adBanner.setOnGoPremiumListener(null);
        adBanner.setBannerSizeChangedListener(null);
        adBanner.resetBanner();
      }
    }

    if (fragment instanceof SearchResultsFragment) {
      SearchResultsFragment resultsFragment =
          (SearchResultsFragment) fragment;
      resultsFragment.setNativeAdListener(this);
    }

    if (fragment instanceof BaseFragment) {
      ((BaseFragment) fragment).setAdState(nativeAdVisible,
          AdUtils.nativeAdsEnabled(this));
    }

    // The native list ads flag is static, shared by every EntryAdapter: it is on only when enabled
    // and not on a tablet, and off whenever the dictionary manager has no name.
    EntryAdapter.showNativeAds = AdUtils.nativeAdsEnabled(this) &&
        !Dimens.isTablet(this);

    if (DictionaryManager.getInstance(this).getName() != null) {
      if (fragment instanceof SearchFragment) {
        SearchFragment searchFragment = (SearchFragment) fragment;
        searchFragment.refreshAds();
      }
    } else {
      EntryAdapter.showNativeAds = false;
    }

    // Runs on every call; initAds creates the manager once and reloads it each time.
    initAds(this);
  }

  void closeAboutOnTablet() {
    // The drawer highlight is refreshed on every device. On tablets About belongs in a dialog, so
    // when it sits in the pane it is popped and shown again as a dialog.
    updateDrawerSelection();

    if (Dimens.isTablet(this)) {
      Fragment detailsFragment = getSupportFragmentManager().findFragmentById(
          R.id.details_pane);
      if (detailsFragment instanceof AboutDictionaryFragment) {
        onBackPressed();
        showAboutDialog();
      }
    }
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  @Override
  public void onActionModeStarted(ActionMode mode) {
    // Kept so pushFragment can finish it before changing screens.
    actionMode = mode;
    super.onActionModeStarted(mode);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // After the base class, a printable key pressed outside the search field opens search with
    // that character as the query. Tab, keys without a character (getUnicodeChar 0), and every key
    // before the search menu item exists pass through.
    if (super.onKeyDown(keyCode, event))
      return true;

    if (getCurrentFocus() == searchView || event.getUnicodeChar() == 0)
      return false;

    if (keyCode == KeyEvent.KEYCODE_TAB) {
      return false;
    }

    if (searchMenuItem == null) {
      return false;
    }

    searchMenuItem.expandActionView();

    String query = "" + (char) event.getUnicodeChar();
    searchView.setQuery(query, false);
    searchView.requestFocus();

    return true;
  }

  private void showLicenseAgreement() {
    // Startup counts as done as soon as the agreement is shown. Accepting starts predefined-key
    // activation or, if none starts, rebuilds the ads, and stores that the agreement need not show
    // again; declining or cancelling ends the process with System.exit.
    PopupManager.startupDone = true;
    AlertDialog.Builder build = new AlertDialog.Builder(this);
    build.setTitle(R.string.license_agreement_title);

    String licText = PopupManager.licenseText;
    build.setMessage(licText);
    build.setPositiveButton(R.string.btn_accept, new DialogInterface
        .OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {

        final DictionaryManager dm =
            DictionaryManager.getInstance(MainActivity.this);
        if (!MainActivity.this.maybeStartKeyActivation(dm)) {
          updateAds();
        }

        SharedPreferences defaultPrefences =
            PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        SharedPreferences.Editor editor = defaultPrefences.edit();
        editor.putBoolean("show_license_agreement", false);
        editor.commit();
        dialog.dismiss();
      }
    });
    build.setNegativeButton(R.string.btn_decline, new DialogInterface
        .OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        System.exit(0);
      }
    });
    build.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        System.exit(0);
      }
    });
    build.show();
  }

  public static boolean noDictionaryActive(Context context) {
    // True when none of the listed dictionaries is present per hasDictionary; also true for a null
    // or empty list.
    DictionaryManager manager = DictionaryManager.getInstance(context);
    Dictionary[] dictionaries = manager.getDictionaries();
    boolean noneActive = true;
    for (int i = 0; dictionaries != null && i < dictionaries.length; ++i) {
      if (manager.hasDictionary(dictionaries[i].getId())) {
        noneActive = false;
        break;
      }
    }
    return noneActive;
  }

  public void setSearchLanguage(String language) {
    this.searchLanguage = language;
    if (searchView != null) {
      searchView.setLanguage(language);
    }
  }

  @Override
  public void onStoragePathChanged(String path) {
    super.onStoragePathChanged(path);
    // Reloads only when the manager is dirty and needs an upgrade.
    if (DictionaryManager.getInstance(this).isDirty() &&
        DictionaryManager.getInstance(this).needsUpgrade()) {
      reloadDictionaries();
    }
  }

  @Override
  public void onDictionariesChanged() {
    updateAds();
    setupOfflineSwitch();
  }

  @Override
  public void onActivityResult(int request, int response, Intent data) {
    // Request 4101 comes from payWithCard and goes to handlePurchaseResult; 4201 comes from the
    // bulk notification screen and needs nothing. Any other result first closes the purchase
    // dialog, then Billing may take it; exceptions are dropped, and unhandled results go to the
    // base class.
    boolean processed = false;

    switch (request) {
      case 4101:
        handlePurchaseResult(response, data);
        break;

      case 4201:
        break;

      default:
        try {
          dismissActiveDialog();
          processed = Billing.handleActivityResult(this, request, response, data);
        } catch (Exception e) {
          // do nothing
        }

        if (!processed) {
          super.onActivityResult(request, response, data);
        }
        break;
    }
  }

  public void reloadDictionaries() {
    // Drops dictionary data, empties and saves the download tracker and clears the cache, then
    // recreates the activity so everything loads again.
    DictionaryManager.clearData(this);

    DownloadTracker tracker = DownloadTracker.getInstance(this);
    tracker.clear();
    tracker.save(this);

    CacheManager cacheManager = CacheManager.getInstance(this);
    cacheManager.clear();

    CacheManager.reset(this);

    restartActivity();
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public void restartActivity() {
    // recreate goes through the usual save and restore of state; before API 11 the activity
    // finishes and starts again with the same intent.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      recreate();
    } else {
      finish();
      startActivity(getIntent());
    }
  }

  public void showDownloadReadyDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.message_download_ready_title);
    builder.setMessage(R.string.message_download_ready_text);
    builder.setNeutralButton(android.R.string.ok, null);
    AlertDialog dialog = builder.create();
    dialog.show();
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    // The checks are the same as in setupOfflineSwitch, made only when the switch is turned on:
    // setupOfflineSwitch's setChecked(false) on a checked switch fires this listener with false,
    // which only stores the state. The preference stores whatever state the switch ends in.
    DictionaryManager manager = DictionaryManager.getInstance(this);

    // Example: turning the switch on during a download calls setChecked(false), which re-enters
    // this method with false and stores false; the outer call then stores isChecked(), which is
    // also false.
    if (isChecked) {
      // if currently downloading
      if (DownloadService.isDownloading()) {
        buttonView.setChecked(false);
        Toast.makeText(this, "The database is currently downloading!",
            Toast.LENGTH_LONG).show();
      } else if (manager.isDownloadAllowed(this) && !noDictionaryActive(this)) {
        // Downloading is allowed and a dictionary is active: the switch goes off and the download
        // prompt appears.
        buttonView.setChecked(false);
        handlePopup(PopupManager.PopupType.Download, null);
      } else if (!manager.isDownloadAllowed(this)) {
        // Downloading is not allowed: the purchase dialog opens with the source Offline_Mode.
        buttonView.setChecked(false);
        showGoPremium("Offline_Mode");
      }
    }
    SharedPreferences sp =
        PreferenceManager.getDefaultSharedPreferences(this);
    SharedPreferences.Editor editor = sp.edit();
    editor.putBoolean("offline_switch", buttonView.isChecked());
    editor.commit();
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // The row id is compared with DrawerItem constants, and label names the Navigation_Drawer_
    // event logged at the end. The drawer closes unless the id is 0.
    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.details_pane);
    String label = "NONE";

    if (id == DrawerItem.ABOUT) {
      label = "ABOUT";
      showAboutDialog();
    } else if (id == DrawerItem.HELP) {
      label = "HELP";
      // Help opens in a browser only with a network; offline, PopupManager picks the popup.
      if (FeatureChecker.isNetworkAvailable(this)) {
        try
        {
          String helpUri = HelpUrls.getHelpUrl(this);
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(helpUri)));
        }
        catch(ActivityNotFoundException e)
        {
          Toast.makeText(this, "No application can handle this request." +
              " Please install a webbrowser", Toast.LENGTH_LONG).show();
          e.printStackTrace();
        }
      } else {
        PopupManager.PopupType t = PopupManager.getDownloadPopup(this, false);
        handlePopup(t, null);
      }
    } else if (id == DrawerItem.GO_PREMIUM) {
      label = "GO_PREMIUM";
      showGoPremium("Drawer_Menu");
    } else if (id == DrawerItem.WORD_OF_DAY) {
      label = "WORD_DAY";
      showWordOfDay(Calendar.getInstance().getTimeInMillis());
    } else if (id == DrawerItem.SPECIAL_TOPICS) {
      label = "SPECIAL_TOPICS";
      FragmentTransaction transaction = getSupportFragmentManager()
          .beginTransaction();
      SpecialTopicsFragment specialTopics = new SpecialTopicsFragment();
      replaceFragment(transaction, R.id.details_pane, specialTopics);
      transaction.addToBackStack(specialTopics.getClass().getCanonicalName());
      transaction.commit();
    } else if (id == DrawerItem.RECENT) {
      label = "RECENT";
      showRecent(fragment);
    } else if (id == DrawerItem.FAVORITES) {
      label = "FAVORITES";
      showFavorites(fragment);
    } else if (id == DrawerItem.HOME) {
      // Home empties the back stack and puts a new home screen in the pane without a back stack
      // entry, then shows and empties the search field.
      clearBackStack();
      label = "HOME";
      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      HomeFragment home = new HomeFragment();
      replaceFragment(transaction, R.id.details_pane, home);
      transaction.commit();

      showSearch();
      clearSearchQuery();
    } else if (id == DrawerItem.DICTIONARY) {
      label = "DICTIONARY";
      showDictionaryHome();
    } else if (id == DrawerItem.SETTINGS) {
      label = "SETTINGS";
      FragmentTransaction transaction = getSupportFragmentManager()
          .beginTransaction();
      SettingsFragment settings = new SettingsFragment();
      replaceFragment(transaction, R.id.details_pane, settings);
      transaction.addToBackStack("Settings");
      transaction.commit();
    } else if (id == DrawerItem.RATE) {
      label = "RATE";
      openRate();
    } else if (id == DrawerItem.SHARE) {
      label = "SHARE";
      ShareDialog.share(this);
    }

    EventLogger.logEvent(
        this,
        "Navigation_Drawer_" + label);

    if (id != 0L) {
      drawerLayout.closeDrawers();
    }
  }

  private void showAboutDialog() {
    // About shows the dictionary for the current key, or the first dictionary when there is none.
    // Tablets get a dialog; phones get it embedded in the pane with the back stack entry "About".
    FragmentManager fragmentManager =
        getSupportFragmentManager();
    String about = DictionaryManager.getInstance(this).getCurrentKey();
    if (about == null) {
      about = DictionaryManager.getInstance(this).getDictionaries()[0].getId();
    }

    AboutDictionaryFragment aboutDictionaryFragment =
        AboutDictionaryFragment.newInstance(about, false);
    if (Dimens.isTablet(this)) {
      aboutDictionaryFragment.show(
          fragmentManager, "AboutDictionaryFragment");
    } else {
      FragmentTransaction transaction =
          getSupportFragmentManager().beginTransaction();
      aboutDictionaryFragment.setShowsDialog(false);
      replaceFragment(transaction, R.id.details_pane, aboutDictionaryFragment);
      transaction.addToBackStack("About");
      transaction.commit();
    }
  }

  public void openTttSettings() {
    pushFragment(TTTSettingsFragment.newInstance());
  }

  private void showDictionaryHome() {
    // Always a new, empty search screen at offset 0, put on the back stack and remembered in
    // searchFragment.
    FragmentTransaction transaction =
        getSupportFragmentManager().beginTransaction();
    searchFragment = SearchFragment.newInstance("", 0);
    replaceFragment(transaction, R.id.details_pane, searchFragment);
    transaction.addToBackStack(
        SearchFragment.class.getCanonicalName());
    transaction.commitAllowingStateLoss();
  }

  private void showFavorites(Fragment fragment) {
    FragmentTransaction transaction = getSupportFragmentManager()
        .beginTransaction();
    FavoritesFragment favorites = new FavoritesFragment();
    replaceFragment(transaction, R.id.details_pane, favorites);
    transaction.addToBackStack("Favorites");
    transaction.commit();
  }

  public void showRecent(Fragment fragment) {
    showRecent(fragment, -1);
  }

  public void showRecent(Fragment fragment, int curPos) {
    // curPos reaches the fragment as "position"; the one-argument form passes -1.
    FragmentTransaction transaction = getSupportFragmentManager()
        .beginTransaction();
    RecentFragment recent = new RecentFragment();
    Bundle args = new Bundle();
    args.putInt("position", curPos);
    recent.setArguments(args);
    replaceFragment(transaction, R.id.details_pane, recent);
    transaction.addToBackStack("Recent");
    transaction.commit();
  }

  private boolean isNoPromptType(String message) {
    // Sources accepted here make a one-time purchase type show OneTimeDialog instead of
    // PremiumDialog.
    switch (message) {
      case "Notification_Personal":
      case "Notification_Bulk":
      case "Notification_Trial":
      case "Article_Popup":
      case "On_Startup":
        return true;

      default:
        return false;
    }
  }

  public void showGoPremium(final String comesFromNotification) {
    // Nothing opens while an offer dialog or a purchase dialog is showing. Otherwise any active
    // purchase dialog is dismissed, and the new one is added on a later main-thread turn, where
    // both checks run again because the state may have changed meanwhile; a destroyed activity,
    // checked on API 17 and up, gets nothing.
    if (hasOfferAppDialog()) {
      return;
    }

    if (hasPromoDialog()) {
      return;
    }

    dismissActiveDialog();

    Handler handler = new Handler();
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (hasOfferAppDialog()) {
          return;
        }

        if (hasPromoDialog()) {
          return;
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
          if (isDestroyed()) {
            return;
          }
        }

        // The dialog class follows the purchase type, and each is added under its own tag except
        // OneTimeDialog, which shares PremiumDialog.TAG. Unknown types are logged and fall back to
        // PremiumDialog.
        String purchaseType = PurchaseType.getType(MainActivity.this);

        switch (purchaseType) {
          case "one-time":
            if (isNoPromptType(comesFromNotification)) {
              addDialogFragment(new OneTimeDialog(), PremiumDialog.TAG,
                  comesFromNotification);
            } else {
              addDialogFragment(new PremiumDialog(), PremiumDialog.TAG,
                  comesFromNotification);
            }
            break;
          case "subscription":
            addDialogFragment(new SubscriptionDialog(), SubscriptionDialog.TAG,
                comesFromNotification);
            break;
          case "subscription-triple":
            addDialogFragment(new SubscriptionTripleDialog(), SubscriptionTripleDialog.TAG,
                comesFromNotification);
            break;
          case "not-initialized":
            addDialogFragment(new PremiumDialog(), PremiumDialog.TAG,
                comesFromNotification);
            break;
          default:
            Log.e("MSDict:", "Unknown inapp type: " + purchaseType);
            addDialogFragment(new PremiumDialog(), PremiumDialog.TAG,
                comesFromNotification);
            break;
        }
      }
    });

  }

  @Override
  protected void updateUi() {
    // Runs only while resumed: rebuilds the drawer and ads and tells a pane fragment that listens
    // for session updates.
    if (isActivityResumed()) {
      drawerList.setAdapter(new DrawerAdapter(this));

      updateAds();

      Fragment fr = getSupportFragmentManager().findFragmentById(R.id.details_pane);
      if (fr instanceof SessionStats.UpdateListener) {
        ((SessionStats.UpdateListener) fr).onUpdate();
      }

      // notPurchased is true only when a purchase is required and the user is not premium.
      boolean notPurchased = MSDictApp.requiresPurchase(this);
      if (notPurchased) {
        notPurchased = !Billing.isPremium(this);
      }

      // A due download prompt is shown for full or bundled installs that need no purchase and have
      // not skipped the download; any purchase dialog is then closed.
      if ((MSDictApp.isFullVersion(this) || MSDictApp.isBundled(this)) &&
          !notPurchased &&
          !MSDictApp.isDownloadSkipped(this) &&
          PopupManager.isDownloadDue(this)) {
        handlePopup(PopupManager.PopupType.Download, null);
        dismissActiveDialog();
      }
    }
  }

  private void addDialogFragment(Fragment fragment, String tag, String notificationType) {
    // Added without a container, under the given tag so later tag lookups find it; the source goes
    // in as "comes-from".
    FragmentTransaction ta =
        getSupportFragmentManager().beginTransaction();

    Bundle fragmentBundle = new Bundle();
    fragmentBundle.putString("comes-from", notificationType);
    fragment.setArguments(fragmentBundle);

    ta.add(fragment, tag);
    ta.commitAllowingStateLoss();
  }

  void openUrlList() {
    // Tries the urls in order and stops at the first one that starts an activity; failures are
    // printed.
    if (UrlList.urls == null)
      return;

    for (String url : UrlList.urls) {
      try {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        break;
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public void payWithCard() {
    // Request code 4101 routes the result to handlePurchaseResult in onActivityResult.
    Intent paymentWebIntent = new Intent(this, PayWithCardWebActivity.class);
    paymentWebIntent.putExtra("show_progress_bar", true);
    paymentWebIntent.putExtra("show_error_on_warning", false);
    startActivityForResult(paymentWebIntent, 4101);
  }

  /**
   * Settings screens never show the banner, and About shows it only in multi-pane layouts. On the
   * results screen it shows only while nativeAdVisible is true, which onAdHidden sets and
   * onAdLoaded clears.
   */
  private boolean showsAdBanner(Fragment fragment) {
    if (fragment instanceof SettingsFragment) {
      return false;
    }

    if (fragment instanceof TTTSettingsFragment) {
      return false;
    }

    if (fragment instanceof AboutDictionaryFragment) {
      return isMultiPane();
    }

    if (fragment instanceof SearchResultsFragment) {
      return nativeAdVisible;
    }

    return true;
  }

  private void handleBulkPromo(Intent intent) {
    // With a target screen, the bulk notification screen opens (its result, 4201, is ignored) and
    // the intent action is cleared; without one, the purchase dialog opens as Notification_Bulk.
    String screen = intent.getStringExtra("bulk_notification_target_screen");
    if (!TextUtils.isEmpty(screen)) {
      Intent bulkPromoIntent = new Intent(this, BulkNotificationActivity.class);
      bulkPromoIntent.putExtra("bulk_notification_target_screen", screen);
      startActivityForResult(bulkPromoIntent, 4201);
      clearIntentAction();
    } else {
      showGoPremium("Notification_Bulk");
    }
  }

  /**
   * Checked by handleWotd and updateDrawerSelection; while its dialog shows, the drawer highlights
   * Share.
   */
  private ShareDialog shareDialog;

  public void showCacheIndexDialog(DialogInterface.OnDismissListener listener) {
    // Any previous cache index dialog is removed in the same transaction, so at most one is added
    // under the class-name tag. Nothing is added while finishing, and an IllegalStateException
    // from the commit is ignored.
    FragmentTransaction transaction =
        getSupportFragmentManager().beginTransaction();

    Fragment prev = getSupportFragmentManager().
        findFragmentByTag(CacheIndexDialog.class.getCanonicalName());
    if (prev != null) {
      transaction.remove(prev);
    }

    cacheIndexDialog = new CacheIndexDialog();
    if (listener != null) {
      cacheIndexDialog.setDismissListener(listener);
    }

    if (!isFinishing()) {
      try {
        transaction.add(cacheIndexDialog, CacheIndexDialog.class.getCanonicalName());
        transaction.commitAllowingStateLoss();
      } catch (IllegalStateException e) {
      }
    }
  }

  public void showPromoDialog() {
    // Same pattern as showCacheIndexDialog, applied only when the dictionary manager says the
    // promo should show.
    if (DictionaryManager.getInstance(this).shouldShowPromo(this)) {
      FragmentTransaction transaction =
          getSupportFragmentManager().beginTransaction();

      Fragment prev = getSupportFragmentManager().
          findFragmentByTag(PromoDialog.class.getCanonicalName());
      if (prev != null) {
        transaction.remove(prev);
      }

      promoDialog = new PromoDialog();

      if (!isFinishing()) {
        try {
          transaction.add(promoDialog, PromoDialog.class.getCanonicalName());
          transaction.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
        }
      }
    }
  }

  public void showLookupHelpDefault() {
    showLookupHelp(null);
  }

  public void showLookupHelp(String query) {
    showLookupHelp(query, "search");
  }

  public void showLookupHelp(String query, String flow) {
    // The old help dialog is dismissed first and the new one added on a later main-thread turn;
    // firstTime is the negation of shouldShow at that moment.
    dismissLookupHelp();

    Handler handler = new Handler();
    handler.post(new Runnable() {
      @Override
      public void run() {
        FragmentTransaction ft =
            getSupportFragmentManager().beginTransaction();
        boolean firstTime = !LookupHelpFragment.shouldShow(MainActivity.this);
        LookupHelpFragment frag =
            LookupHelpFragment.newInstance(query, flow, firstTime);
        ft.add(frag, LookupHelpFragment.TAG);
        ft.commitAllowingStateLoss();
      }
    });
  }

  public void showOfferApp(final String offerId) {
    // Skipped while a purchase dialog shows. The old offer dialog is closed and the new one added
    // on a later turn after checking again; the Offer_App_ event is logged even when that later
    // check skips it.
    if (hasPromoDialog()) {
      return;
    }

    dismissOfferApp();

    Handler handler = new Handler();
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (hasPromoDialog()) {
          return;
        }

        FragmentTransaction ft =
            getSupportFragmentManager().beginTransaction();
        OfferAppDialog frag =
            OfferAppDialog.newInstance(offerId);
        ft.add(frag, OfferAppDialog.TAG);
        ft.commitAllowingStateLoss();
      }
    });

    EventLogger.logEvent(this, "Offer_App_" + offerId);
  }

  public boolean showDownloadPrompt() {
    // On the results screen the prompt is marked as shown in PopupManager. The positive button
    // starts the download and refreshes an open settings screen. Always returns true.
    Fragment f = getDetailsFragment();
    if (f instanceof SearchResultsFragment) {
      PopupManager.downloadPrompShown = true;
    }

    DialogInterface.OnClickListener listener = new
        DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
              startDownload();

              Fragment detailsFragment = getDetailsFragment();
              if (detailsFragment instanceof SettingsFragment) {
                SettingsFragment fragment =
                    (SettingsFragment) detailsFragment;
                fragment.refresh();
              }
            }
          }
        };

    Context context = MSDictApp.getThemedContext(this);

    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(R.string.title_download_whole_dict);

    View downloadPromptView = View.inflate(context,
        R.layout.download_prompt, null);
    builder.setView(downloadPromptView);
    builder.setNegativeButton(R.string.btn_do_not_download,
        listener);
    builder.setPositiveButton(R.string.btn_download,
        listener);
    downloadDialog = builder.create();

    // On any dismissal, including the cancel from onPause, a ticked checkbox suppresses future
    // prompts and the field is cleared; the null check covers a second dismissal.
    downloadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        if (downloadDialog == null) {
          return;
        }

        CheckBox checkBox = (CheckBox) downloadDialog.findViewById(
            R.id.check_box);
        if (checkBox.isChecked()) {
          PopupManager.setDownloadPromptSuppressed(MainActivity.this, true);
        }

        downloadDialog = null;
      }
    });

    downloadDialog.show();

    return true;
  }

  private void openOfferAppListing() {
    // Shows the pending offer, if any, and marks it shown.
    String offerId = OfferChecker.getPendingOffer(this);
    if (offerId != null) {
      showOfferApp(offerId);
      OfferChecker.getInstance().setOfferShown(offerId, true, this);
    }
  }

  public void handlePopup(PopupManager.PopupType popupType, final String comesFromNotification)
  {
    // Every popup request ends here. Rate also tells RateHelper the prompt was shown; types not
    // listed do nothing.
    switch (popupType) {
      case GoPremium:
        showGoPremium(comesFromNotification);
        break;
      case RemoveAds:
        showNoAdsDialog();
        break;
      case OfferApp :
        openOfferAppListing();
        break;
      case LicenseAgreement:
        showLicenseAgreement();
        break;
      case Interstitial:
        showInterstitial(this);
        break;
      case Rate:
        showRateDialog();
        RateHelper.onRatePromptShown();
        break;
      case Download :
        showDownloadPrompt();
        break;
      case NoInternetConnection:
        NetworkUtils.showNoConnection(this);
        break;
      default:
        break;
    }
  }

  public boolean openRate() {
    // Online: the rate dialog when enabled, else the store listing. Offline: the download popup,
    // and false is returned. Any exception is printed and gives false.
    try {
      if (FeatureChecker.isNetworkAvailable(this)) {
        if (AppConfig.isRateDialogEnabled()) {
          return showRateDialog();
        } else {
          return openMarketListing();
        }
      } else {
        PopupManager.PopupType t = PopupManager.getDownloadPopup(this, false);
        handlePopup(t, null);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    return false;
  }

  private boolean openMarketListing() {
    // Opens the store page for this package; returns false when no app handles market links.
    Intent intent = new Intent(Intent.ACTION_VIEW);
    String url = "market://details?id=" +
        getPackageName();
    intent.setData(Uri.parse(url));
    try
    {
      startActivity(intent);
      return true;
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  public void showOfflineBar() {
    View layout = findViewById(R.id.layoutToolbar);
    RelativeLayout offlineLayout = (RelativeLayout) layout.findViewById(R.id.offlineMode);
    offlineLayout.setVisibility(View.VISIBLE);
  }

  public boolean showRateDialog() {
    // Returns false and shows nothing when the rate dialog is disabled.
    boolean rateDialogShown = false;

    if (AppConfig.isRateDialogEnabled()) {
      FragmentManager fm = getSupportFragmentManager();
      RateDialog dialog = new RateDialog();
      dialog.show(fm, "Rate Dialog Fragment");

      rateDialogShown = true;
    }

    return rateDialogShown;
  }

  @Override
  public void showNotifications(ArrayList<String> notifications) {
    // An open notification dialog is closed before the base class shows new ones.
    dismissNotification();
    super.showNotifications(notifications);
  }

  public void showNoAdsDialog() {
    // Same double check as showGoPremium, here against the purchase dialog and an already open
    // remove-ads dialog.
    if (hasPromoDialog()) {
      return;
    }

    if (hasAdsPurchasedDialog()) {
      return;
    }

    Handler handler = new Handler();
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (hasPromoDialog()) {
          return;
        }

        if (hasAdsPurchasedDialog()) {
          return;
        }

        try
        {
          FragmentTransaction ft =
              getSupportFragmentManager().beginTransaction();

          ft.add(new AdsPurchased(), AdsPurchased.TAG);

          ft.commitAllowingStateLoss();
        }
        catch(IllegalStateException e){
        }
      }
    });
  }

  public void setDictCallback(DictionaryManager.Callback callback) {
    this.dictCallback = callback;
  }

  @Override
  public void setTitle(int titleId) {
    // Both setTitle forms mirror the title into the custom toolbar_title view, when present, as
    // well as setting the activity title.
    TextView toolbarTitle =
        (TextView) findViewById(R.id.toolbar_title);
    if (toolbarTitle != null) {
      toolbarTitle.setText(titleId);
    }
    super.setTitle(titleId);
  }

  @Override
  public void setTitle(CharSequence title) {
    TextView toolbarTitle =
        (TextView) findViewById(R.id.toolbar_title);
    if (toolbarTitle != null) {
      toolbarTitle.setText(title);
    }
    super.setTitle(title);
  }

  public void setToolbarRightMargin(int margin) {
    // The parameters are changed in place; setContentMargin requests the layout afterwards.
    LinearLayout linearToolbarHorizontal =
        (LinearLayout) findViewById(R.id.linearToolbarHorizontal);
    Toolbar.LayoutParams params = (Toolbar.LayoutParams)
        linearToolbarHorizontal.getLayoutParams();
    params.setMargins(params.leftMargin, params.topMargin, margin,
        params.bottomMargin);
  }

  public void setToolbarTitleVisible(boolean show) {
    TextView toolbarTitle =
        (TextView) findViewById(R.id.toolbar_title);
    if (toolbarTitle == null) {
      return;
    }

    if (show) {
      toolbarTitle.setVisibility(View.VISIBLE);
    } else {
      toolbarTitle.setVisibility(View.GONE);
    }
  }

  private void clearBackStack() {
    // Pops one entry at a time, immediately, until the stack is empty; an IllegalStateException,
    // such as after the state is saved, stops the loop silently.
    try {
      FragmentManager fragmentManager = getSupportFragmentManager();
      while (fragmentManager.getBackStackEntryCount() > 0) {
        fragmentManager.popBackStackImmediate();
      }
    } catch (IllegalStateException e) {

    }
  }

  public void clearMenu() {
    if (toolbar != null)
      toolbar.getMenu().clear();
  }

  public void showWordOfDay(long milliseconds) {
    if (!FeatureChecker.isNetworkAvailable(this) && !noDictionaryActive(this)) {
      PopupManager.PopupType t = PopupManager.getDownloadPopup(this, true);
      handlePopup(t, null);
      return;
    }

    FragmentTransaction transaction =
        getSupportFragmentManager().beginTransaction();
    WordOfDayFragment wordOfDay = WordOfDayFragment.newInstance(milliseconds);
    replaceFragment(transaction, R.id.details_pane, wordOfDay);
    transaction.addToBackStack(WordOfDayFragment.class.getCanonicalName());
    transaction.commitAllowingStateLoss();
  }

  public void replaceFragment(FragmentTransaction fragmentTransaction,
                              int paneId, Fragment fragment) {
    replaceFragment(fragmentTransaction, paneId, fragment, null);
  }

  public void replaceFragment(FragmentTransaction fragmentTransaction,
                              int paneId, Fragment fragment, String tag) {
    Fragment current = getSupportFragmentManager().findFragmentById(paneId);
    if (current != null) {
      fragmentTransaction.remove(current);
    }

    if (tag == null) {
      fragmentTransaction.replace(paneId, fragment);
    } else {
      fragmentTransaction.replace(paneId, fragment, tag);
    }

    updateDrawerSelection();
  }

  private void recycleViews(View view) {
    // Depth first: drawable callbacks are cut, image bitmaps dropped and children removed.
    // AdapterView is left out of removeAllViews, which it does not support.
    if (view.getBackground() != null) {
      view.getBackground().setCallback(null);
    }

    if (view instanceof ImageView) {
      ImageView imageView = (ImageView) view;
      imageView.setImageBitmap(null);
    }

    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
        recycleViews(((ViewGroup) view).getChildAt(i));
      }

      if (!(view instanceof AdapterView)) {
        ((ViewGroup) view).removeAllViews();
      }
    }
  }

  private void updateDrawerSelection() {
    // Maps the pane's fragment class to a DrawerItem id, with an open share dialog taking
    // precedence over all; no match gives -1.
    Fragment detailsFragment = getSupportFragmentManager().
        findFragmentById(R.id.details_pane);
    int position = -1;

    if (shareDialog != null &&
        shareDialog.getDialog() != null &&
        shareDialog.getDialog().isShowing()) {
      position = DrawerItem.SHARE;
    } else if (detailsFragment instanceof HomeFragment) {
      position = DrawerItem.HOME;
    } else if (detailsFragment instanceof WordOfDayFragment) {
      position = DrawerItem.WORD_OF_DAY;
    } else if ((detailsFragment instanceof SearchFragment) ||
        (detailsFragment instanceof ArticleFragment) ||
        (detailsFragment instanceof SearchResultsFragment)) {
      position = DrawerItem.DICTIONARY;
    } else if (detailsFragment instanceof SpecialTopicsFragment) {
      position = DrawerItem.SPECIAL_TOPICS;
    } else if ((detailsFragment instanceof PremiumDialog) ||
        (detailsFragment instanceof SubscriptionDialog) ||
        (detailsFragment instanceof SubscriptionTripleDialog)) {
      position = DrawerItem.GO_PREMIUM;
    } else if (detailsFragment instanceof RecentFragment) {
      position = DrawerItem.RECENT;
    } else if (detailsFragment instanceof FavoritesFragment) {
      position = DrawerItem.FAVORITES;
    } else if (detailsFragment instanceof SettingsFragment) {
      position = DrawerItem.SETTINGS;
    } else if (detailsFragment instanceof AboutDictionaryFragment) {
      position = DrawerItem.ABOUT;
    }

    setDrawerSelection(position);
  }

  private void setDrawerSelection(int position) {
    // position is a DrawerItem id, not a list index: the rows are scanned for the item with that
    // id, which is checked and marked selected. -1 unchecks whichever row was checked.
    if (drawerList != null) {
      if (position != -1) {
        for (int i = 0; i < drawerList.getCount(); i++) {
          DrawerItem item = (DrawerItem) drawerList.getItemAtPosition(i);
          if (item.getId() == position) {
            drawerList.setItemChecked(i, true);
            DrawerAdapter adapter = (DrawerAdapter) drawerList.getAdapter();
            adapter.setSelected(i);
            break;
          }
        }
      } else {
        int previousItemSelected = drawerList.getCheckedItemPosition();
        drawerList.setItemChecked(previousItemSelected, false);
      }
    }
  }

  @Override
  public void onActivated(boolean success) {
    // The predefined key counts as checked whatever the result. Success makes the user premium,
    // reloads dictionaries if they need an upgrade and recreates the activity; failure with no
    // sessions yet disables popups and finishes. updateUi runs either way.
    SharedPreferences sp =
        PreferenceManager.getDefaultSharedPreferences(this);
    SharedPreferences.Editor editor = sp.edit();
    editor.putBoolean("predefined-key-checked", true);
    editor.commit();

    updateAds();

    if (success) {
      MSDictApp.setPremium(true, this);

      if (DictionaryManager.getInstance(this).needsUpgrade())
        reloadDictionaries();

      restartActivity();
      dismissActiveDialog();
    } else if (SessionStats.getInstance(this).getSessionCount() <= 0) {
      PopupManager.popupAllowed = false;
      finish();
    }
    updateUi();
  }

  @Override
  public void openUri(Fragment fragment, String uri) {
    // Links with a scheme other than msdict open in another app, with a toast when none can handle
    // them.
    ParsedUri u = ParsedUri.parse(uri);

    if (u.getScheme() != null && !u.getScheme().equalsIgnoreCase("msdict")) {
      Intent intent = new Intent(Intent.ACTION_VIEW,
          Uri.parse(u.toString()));
      try {
        startActivity(intent);
      } catch (ActivityNotFoundException e) {
        Toast.makeText(this, "No application can handle this request.", Toast.LENGTH_LONG).show();
      }
      return;
    }

    // An msdict link loses its first 7 characters, "msdict:", and is parsed again:
    // "msdict:en/word" becomes "en/word". Then the paid-dictionary check, topics redirect,
    // bookmarks and the word list are tried in order, and each one that acts ends the method.
    if (u.getScheme() != null) {
      uri = uri.substring(7);
      u = ParsedUri.parse(uri);
    }

    if (checkPremiumDictionaries(uri, "Article_Popup")) {
      return;
    }

    if (handleRedirect(uri, u)) {
      return;
    }

    if (handleBookmark(uri)) {
      return;
    }

    if (showSearchResults(fragment, uri)) {
      return;
    }

    showArticle(uri);
  }

  @Override
  public void showWordList(ArrayList<String> resultWords, int currentIndex) {
    // Both entry points push the same word list screen.
    pushFragment(SearchResultsFragment.newInstance(resultWords, currentIndex));
  }

  @Override
  public void openWordList(ArrayList<String> resultWords, int currentIndex) {
    pushFragment(SearchResultsFragment.newInstance(resultWords, currentIndex));
  }

  @Override
  public void onGoPremiumClicked() {
    showGoPremium("Ad_Banner_Premium");
  }

  @Override
  public void onAdLoaded(Object ad, String adType) {
    // A loaded native ad hides the banner on the results screen and lifts the share button above
    // the ad by the ad height plus 8 dp.
    nativeAdVisible = false;
    updateAds();

    float size = getResources().getDimension(R.dimen.article_native_ad_height);
    int height = (int) size + (int) Dimens.dpToPx(8.0F);
    setFabBottomMargin(height);
  }

  @Override
  public void onAdHidden() {
    // With the native ad hidden, the banner may show on the results screen.
    nativeAdVisible = true;
    updateAds();
  }

  @Override
  public void onRemoveAdsRequested() {
    openOfferAppListing();
  }

  @Override
  public void onBannerSizeChanged() {
    // The share button sits 8 dp above the banner, or 80 dp up when there is no banner view.
    int height = (int) Dimens.dpToPx(80.0F);

    if (adBanner != null) {
      height = adBanner.getHeight() + (int) Dimens.dpToPx(8.0F);
    }

    setFabBottomMargin(height);
  }

  @Override
  public boolean onFragmentAction(FragmentListener fragmentListener) {
    // No fragment action is handled here.
    return false;
  }

  @Override
  public Activity getHostActivity() {
    return this;
  }

  // region Startup, toolbar and state helpers

  private boolean homeMode = true;
  /**
   * 0 means not recorded yet; setToolbarHeight records the layout height on its first call, and
   * resetToolbar restores it.
   */
  private int defaultToolbarHeight = 0;

  /**
   * Runs at the end of every onCreate: the language bar, then the dictionaries are loaded (which
   * goes on to the licence check and the configuration). Without storage permission the startup
   * is marked pending and the permission is asked for.
   */
  public void initActivity() {
    setupLanguageBar();

    if (DeviceUtils.hasStoragePermission(this)) {
      initDictionary();
    } else {
      // Without the permission, the base startup still finishes before the permission is
      // requested.
      finishStartup(true);
      checkStoragePermission();
    }
  }

  /**
   * A fresh start: on the very first run the first dictionary becomes the one in use; every
   * fresh start searches in the language of the dictionary in use.
   */
  public void initFirstRun() {
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
    Dictionary[] dictionaries = DictionaryManager.getInstance(this).getDictionaries();

    if (sp.getBoolean("first_run", true)) {
      SharedPreferences.Editor editor = sp.edit();
      editor.putBoolean("first_run", false);
      // A LastOpenDict already stored is kept.
      if (dictionaries != null && dictionaries.length > 0 && !sp.contains("LastOpenDict")) {
        editor.putString("LastOpenDict", dictionaries[0].getId());
      }
      editor.apply();
    }

    String current = MSDictApp.getCurrentDictionary(this);
    if (dictionaries != null && current != null) {
      for (Dictionary d : dictionaries) {
        if (current.equals(d.getId())) {
          setSearchLanguage(d.getLanguage());
          break;
        }
      }
    }
  }

  /** Refreshes the language bar and the screen in the details pane. */
  public void refreshCards() {
    setupLanguageBar();

    Fragment fragment = getDetailsFragment();
    // Only a BaseFragment whose views can be updated is refreshed.
    if (fragment instanceof BaseFragment && ((BaseFragment) fragment).canUpdateViews()) {
      ((BaseFragment) fragment).refreshContent();
    }
  }

  /** The toolbar as every screen starts from: search bar and bottom bar shown, no title. */
  public void resetToolbar() {
    if (toolbar == null) {
      return;
    }
    toolbar.setVisibility(View.VISIBLE);
    getSearchBar().setVisibility(View.VISIBLE);
    getBottomBar().setVisibility(View.VISIBLE);
    setToolbarTitleVisible(false);
    setContentMargin(0);
    // Restored only if a screen changed the height earlier.
    if (defaultToolbarHeight != 0) {
      setToolbarHeight(defaultToolbarHeight);
    }
    // Outside home mode the back arrow replaces the drawer button.
    setHomeAsUpEnabled(!homeMode);
  }

  /** Applies the home mode to the navigation button and rebuilds the menu. */
  public void refreshToolbar() {
    setNavigationDrawerIndicator(homeMode);
    // syncState redraws the indicator for the new mode, and invalidateOptionsMenu rebuilds the
    // menu.
    drawerToggle.syncState();
    invalidateOptionsMenu();
  }

  /** Home shows the drawer button; other screens show a back arrow. */
  public void setHomeMode(boolean home) {
    homeMode = home;
    setNavigationDrawerIndicator(home);
  }

  public void setSearchEnabled(boolean enabled) {
    if (searchView != null) {
      searchView.setEnabled(enabled);
    }
  }

  public void setSearchView(SearchView view) {
    // Replaces the cached view and applies the full search setup to it.
    searchView = view;
    configureSearchView(view);
  }

  /** Space kept at the right of the toolbar's content, in pixels. */
  public void setContentMargin(int margin) {
    setToolbarRightMargin(margin);
    findViewById(R.id.linearToolbarHorizontal).requestLayout();
  }

  public void setToolbarHeight(int height) {
    ViewGroup.LayoutParams params = toolbar.getLayoutParams();
    // The first call records the original height for resetToolbar.
    if (defaultToolbarHeight == 0) {
      defaultToolbarHeight = params.height;
    }
    params.height = height;
    toolbar.setLayoutParams(params);
  }

  /** True shows the back arrow in place of the drawer button. */
  public void setHomeAsUpEnabled(boolean enabled) {
    setNavigationDrawerIndicator(!enabled);
  }

  private void setNavigationDrawerIndicator(boolean drawerIndicator) {
    if (getSupportActionBar() != null) {
      // Home-as-up stays on so the toolbar always has a navigation button; the listener is set
      // again on every call.
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    drawerToggle.setDrawerIndicatorEnabled(drawerIndicator);
    // With the drawer button off, the toolbar's navigation button goes back.
    drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onBackPressed();
      }
    });
  }

  public Toolbar getToolbar() {
    return toolbar;
  }

  public View getSearchBar() {
    return findViewById(R.id.searchBar);
  }

  public View getBottomBar() {
    return findViewById(R.id.bottomBar);
  }

  public TextView getToolbarTitleView() {
    return (TextView) findViewById(R.id.toolbar_title);
  }

  /** Before a screen other than home builds its view: keyboard and drawer closed, back arrow. */
  public void prepareForFragment() {
    hideKeyboard();
    drawerLayout.closeDrawers();
    setHomeMode(false);
  }

  /** The home screen's view exists: the language bar and the drawer follow it. */
  public void onHomeViewCreated() {
    setupLanguageBar();
    updateDrawerSelection();
  }

  public void showMarketNotFound() {
    Toast.makeText(this, R.string.market_not_found, Toast.LENGTH_LONG).show();
  }

  /**
   * The subscription has lapsed: offline mode is turned off and the drawer and the current
   * screen show the free state again.
   */
  @Override
  protected void clearPurchaseState() {
    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
    editor.putBoolean("offline_switch", false);
    editor.apply();

    // setupOfflineSwitch dereferences the toolbar layout, so it runs only when the layout exists.
    if (findViewById(R.id.layoutToolbar) != null) {
      setupOfflineSwitch();
    }
    if (drawerList != null && drawerList.getAdapter() instanceof DrawerAdapter) {
      ((DrawerAdapter) drawerList.getAdapter()).refresh();
    }
    Fragment fragment = getDetailsFragment();
    if (fragment instanceof BaseFragment && ((BaseFragment) fragment).canUpdateViews()) {
      ((BaseFragment) fragment).onPurchaseStateChanged(false);
    }
  }

  /**
   * On a fresh start only a subscription is checked with the store here; the other users are
   * checked after the licence in finishStartup.
   */
  @Override
  protected boolean shouldCheckInventory() {
    return MSDictApp.isSubscribed(this);
  }

  /** Started by another app or the system to look something up, not from the launcher. */
  public static boolean isExternalLaunch(Activity activity) {
    // A missing intent counts as a start from the launcher.
    String action = activity.getIntent() != null ? activity.getIntent().getAction() : null;
    return Intent.ACTION_SEARCH.equals(action)
        || Intent.ACTION_VIEW.equals(action)
        || "com.fenlerel.msdict.intent.action.DICTIONARY_SEARCH".equals(action)
        || "com.fenlerel.msdict.intent.action.ACTION_TTT_CLIPBOARD".equals(action)
        || "com.fenlerel.msdict.intent.action.SHOW_LOOKUP".equals(action);
  }

  /**
   * The whole dictionary is on the device: a download has completed (the receiver turns the
   * offline switch on) and none is running.
   */
  public static boolean isDictionaryInstalled(Context context) {
    return PreferenceManager.getDefaultSharedPreferences(context)
        .getBoolean("offline_switch", false) && !DownloadService.isDownloading();
  }

  /** Sounds come with the whole-dictionary download. */
  public static boolean hasOfflineSound(Context context) {
    return isDictionaryInstalled(context);
  }

  // endregion
}
