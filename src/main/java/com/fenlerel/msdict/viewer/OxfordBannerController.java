/*
 * Wires a banner inside a given root view: one box opens an external dictionary website, the other
 * forwards to the listener, and each click is logged to Analytics. The constructor looks up the
 * three views, applies theme backgrounds and visibility through updateViews, then attaches
 * listeners. updateViews can be called again later to reapply theme and visibility.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.fenlerel.config.AppConfig;
import com.fenlerel.monetization.Analytics;
import com.fenlerel.msdict.licensing.DeviceUtils;
import com.fenlerel.msdict.viewer.theme.ThemeHelper;

public class OxfordBannerController {
    public interface OxfordBannerListener {
        void onMoreDictsClick();
    }

    private OxfordBannerListener listener;
    private View oxfordSiteBox;
    private View moreDictsBox;
    private View bannerView;
    private View rootView;

    public OxfordBannerController(OxfordBannerListener listener, View rootView) {
        this.listener = listener;
        this.rootView = rootView;
        // Any of these may be absent from the layout; click setup checks each box for null
        // separately.
        bannerView = rootView.findViewById(R.id.oxford_banner);
        oxfordSiteBox = rootView.findViewById(R.id.oxford_site_box);
        moreDictsBox = rootView.findViewById(R.id.more_dicts_box);

        updateViews();
        setClickListeners();
    }

    public OxfordBannerListener getListener() {
        return listener;
    }

    private void setClickListeners() {
        if (oxfordSiteBox != null) {
            oxfordSiteBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v != null && v.getContext() != null) {
                        // When no app can open a website, a toast is shown and no event is logged.
                        if (DeviceUtils.canOpenWebsite(v.getContext())) {
                            rootView.getContext()
                                    .startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.oxforddictionaries.com")));
                            Analytics.logEvent(
                                    rootView.getContext(),
                                    "Oxford_Banner_Oxford_Dictionaries");
                        } else {
                            Toast.makeText(v.getContext(), R.string.no_browser_installed, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
        }

        if (moreDictsBox != null) {
            moreDictsBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click is logged even when no listener is set.
                    if (listener != null) {
                        listener.onMoreDictsClick();
                    }
                    Analytics.logEvent(
                            rootView.getContext(),
                            "Oxford_Banner_More_Dictionaries"
                    );
                }
            });
        }
    }

    public void updateViews() {
        if (bannerView != null) {
            // The cast requires rootView to belong to an Activity.
            Activity activity = (Activity)rootView.getContext();
            oxfordSiteBox.setBackground(ThemeHelper.getOxfordSiteBackground(activity));
            if (AppConfig.isMoreDictsEnabled()) {
                moreDictsBox.setBackground(ThemeHelper.getMoreDictsBackground(activity));
                moreDictsBox.setVisibility(View.VISIBLE);
            } else {
                moreDictsBox.setVisibility(View.GONE);
            }

            // The banner shows only when enabled in settings and UrlList.instance is set;
            // otherwise GONE removes it from layout.
            if (MSDictApp.isOxfordBannerEnabled(rootView.getContext()) && UrlList.instance != null) {
                bannerView.setVisibility(View.VISIBLE);
            } else {
                bannerView.setVisibility(View.GONE);
            }
        }
    }
}
