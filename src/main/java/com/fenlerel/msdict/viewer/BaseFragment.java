package com.fenlerel.msdict.viewer;

import androidx.fragment.app.Fragment;

/**
 * The screens shown in MainActivity's details pane. The host refreshes them through these hooks:
 * content after a configuration or dictionary change, ads and the purchase state, and the
 * toolbar when the screen comes to front.
 */
public class BaseFragment extends Fragment {

    private boolean nativeAdVisible;
    private boolean nativeAdsEnabled;

    /** True while the fragment is attached and has a view that can be changed. */
    public boolean canUpdateViews() {
        // isAdded alone is not enough, because the view is null before onCreateView and after
        // onDestroyView.
        return isAdded() && getView() != null && getActivity() != null
                && !getActivity().isFinishing();
    }

    /** Refreshes the screen after a state change; subclasses add their own refresh and call super. */
    public void refreshContent() {
        // Only the resumed screen sets the toolbar, so a screen behind the front one leaves it
        // alone.
        if (canUpdateViews() && isResumed()) {
            updateActionBar();
        }
    }

    /** Reloads the screen's ads; subclasses that show ads add their own reload. */
    public void refreshAds() {
        if (canUpdateViews()) {
            getActivity().invalidateOptionsMenu();
        }
    }

    /** Sets the host's toolbar for an inner screen: back arrow, search bar shown. */
    protected void updateActionBar() {
        if (getActivity() instanceof MainActivity) {
            MainActivity activity = (MainActivity) getActivity();
            activity.resetToolbar();
            activity.setHomeMode(false);
            activity.refreshToolbar();
        }
    }

    /** The premium or subscription state changed (onLoad: found while starting up). */
    public void onPurchaseStateChanged(boolean onLoad) {
        refreshAds();
    }

    /**
     * Told by the host whether a native ad is showing in the pane and whether native ads are on;
     * the ads are reloaded when either changes.
     */
    public void setAdState(boolean nativeAdVisible, boolean nativeAdsEnabled) {
        // The values are compared before they are stored. The first call with (false, false)
        // counts as no change.
        boolean changed = this.nativeAdVisible != nativeAdVisible
                || this.nativeAdsEnabled != nativeAdsEnabled;
        this.nativeAdVisible = nativeAdVisible;
        this.nativeAdsEnabled = nativeAdsEnabled;
        if (changed && canUpdateViews()) {
            refreshAds();
        }
    }
}
