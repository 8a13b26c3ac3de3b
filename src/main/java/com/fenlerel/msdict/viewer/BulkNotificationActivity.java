/*
 * A full-screen web page that offers the premium purchase, with a buy button whose label comes
 * from Billing. onCreate builds the views and sets up the WebView with an inner client that passes
 * page start, finish and error events back to the activity. It then either loads the first page or
 * restores the saved WebView state. The first page comes through PaymentLoader, which answers in
 * onPaymentUrlReady, or from inline HTML. Load errors show a tap-to-retry message only while the
 * device is offline. A finished page whose URL fragment names a colors host recolors the status
 * bar and toolbar, and after that no error message is shown. A completed purchase, a handled
 * billing result, Back and a toolbar tap all open MainActivity and finish this screen.
 */
package com.fenlerel.msdict.viewer;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.fenlerel.billing.Billing;
import com.fenlerel.config.AppConfig;
import com.fenlerel.msdict.licensing.DeviceUtils;
import com.fenlerel.msdict.util.Dimens;
import com.fenlerel.msdict.viewer.manager.DictionaryManager;
import com.fenlerel.msdict.viewer.theme.ThemeHelper;
import com.fenlerel.payment.web.PaymentLoader;

import java.net.URL;

/**
 * The activity listens for clicks only from the buy button; its own onClick ignores every other
 * view.
 */
public class BulkNotificationActivity extends BillingBaseActivity
        implements View.OnClickListener, PaymentLoader.PaymentCallback {

    protected boolean showErrorOnWarning;
    protected ProgressBar progressBar;
    protected TextView errorText;
    /**
     * URL of the last load that failed while offline. If that same URL later finishes loading,
     * onPageLoaded leaves the error text up, and then sets this field back to null.
     */
    protected String failedUrl;
    private WebView webView;
    private Button premiumButton;
    /**
     * Set in onCreate from AppConfig. retryLoad loads it straight into the WebView rather than
     * through PaymentLoader.
     */
    private String startUrl;
    private Toolbar toolbar;
    /**
     * Becomes true once a page sends the colors signal. From then on showNetworkError returns at
     * once for the rest of the activity's life.
     */
    private boolean colorsApplied;

    /**
     * A configured URL wins over the "html_to_load" extra. The URL is resolved through
     * PaymentLoader, which answers in onPaymentUrlReady. With neither, nothing loads.
     */
    protected void loadInitialPage() {
        String startUrl = getStartUrl();
        if (!TextUtils.isEmpty(startUrl))
            PaymentLoader.load(startUrl, this);
        else {
            String htmlToLoad = getIntent().getStringExtra("html_to_load");
            if (!TextUtils.isEmpty(htmlToLoad)) {
                webView.loadData(htmlToLoad, "text/html", "UTF-8");
            }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Phones are held to portrait (either way up, following the sensor); a multi-pane layout
        // keeps free rotation.
        if(!isMultiPane()){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        setContentView(R.layout.bulk_notification_activity);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        webView = (WebView)findViewById(R.id.webView);
        progressBar = (ProgressBar) findViewById(R.id.webview_progress_bar);
        errorText = (TextView) findViewById(R.id.webview_error_text);
        premiumButton = (Button) findViewById(R.id.buttonBuy);
        setupWebView();

        errorText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                retryLoad();

            }
        });

        showErrorOnWarning = getIntent().getBooleanExtra("show_error_on_warning", false);
        // A fresh start loads the first page. After recreation, the saved WebView history is
        // restored instead, so the payment URL is not requested again.
        if (savedInstanceState == null) {
            loadInitialPage();
        } else {
            webView.restoreState(savedInstanceState);
        }

        // The field is set only after the initial load, which reads the configured URL into its
        // own local variable.
        startUrl = getStartUrl();

        setupToolbar();
    }

    @Override
    protected void onResume() {
        webView.onResume();

        // Tapping the message is not the only way to retry: coming back to the screen while the
        // error is still showing also reloads the start URL.
        if (errorText.getVisibility() == View.VISIBLE)
            retryLoad();

        // Refreshes the button when billing is already set up; otherwise onInventoryLoaded does it
        // once inventory arrives.
        if (Billing.isReady())
            updatePremiumButton();
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }

    @Override
    public void onDestroy() {
        // Nulling the field lets onPaymentUrlReady, which may arrive after destroy, return early.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 4101 is handled by handlePurchaseResult. Every other code goes to Billing,
        // and the screen closes only when Billing reports it handled the result.
        if (requestCode == 4101) {
            handlePurchaseResult(resultCode, data);
        } else {
            // Exceptions from Billing are swallowed, so the screen stays open.
            try {
                if (Billing.handleActivityResult(this, requestCode, resultCode, data)) {
                    close();
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onBackPressed() {
        close();
    }

    @Override
    public void onInventoryLoaded(String sku) {
        super.onInventoryLoaded(sku);

        updatePremiumButton();
    }

    @Override
    public void onPurchaseCompleted(String sku) {
        super.onPurchaseCompleted(sku);

        close();
    }

    private void clearWebContent() {
        if (webView != null) {
            // Below API 18 the old clearView call blanks the page; later versions load
            // about:blank. The blank page's own start and finish events are ignored by
            // hideErrorText and onPageLoaded.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
                webView.clearView();
            else
                webView.loadUrl("about:blank");
        }
    }

    private String getStartUrl() {
        return AppConfig.getBulkNotificationUrl();
    }

    private void close() {
        openMainActivity(null);
    }

    private void openMainActivity(String action) {
        Intent intent = new Intent(this, MainActivity.class);
        if (action != null)
            intent.setAction(action);

        startActivity(intent);
        finish();
    }

    private boolean hideProgressBar() {
        boolean result = false;
        if (progressBar != null && progressBar.getVisibility() != View.GONE) {
            progressBar.setVisibility(View.GONE);
            result = true;
        }

        return result;
    }

    /**
     * Each value is hex without alpha and is forced fully opaque. For example, "336699" parses to
     * 0x336699; masking keeps the low 24 bits and OR adds 0xFF alpha, giving 0xFF336699. Text that
     * fails to parse, including eight-digit values above 7FFFFFFF that overflow int, stays at -1
     * and is skipped. The literal "-1" is skipped the same way.
     */
    private void applyColorParams(String bgColor, String textColor) {
        if (!TextUtils.isEmpty(bgColor)) {
            int color = -1;
            try {
                color = Integer.valueOf(bgColor, 16);
            } catch (Exception e) {
            }

            if (color != -1) {
                color &= 0x00FFFFFF;
                color |= 0xFF000000;
                setStatusBarColor(color);
            }
        }

        if (!TextUtils.isEmpty(textColor)) {
            int color = -1;
            try {
                color = Integer.valueOf(textColor, 16);
            } catch (Exception e) {
            }

            if (color != -1) {
                color &= 0x00FFFFFF;
                color |= 0xFF000000;

                setToolbarTextColor(color);
            }
        }
    }

    private void setupToolbar() {
        // Fixes the toolbar at 56 dp, converted to pixels.
        int height = (int)Dimens.dpToPx(56.0F);
        toolbar.setMinimumHeight(height);
        toolbar.getLayoutParams().height = height;
        toolbar.requestLayout();
        // The toolbar is made transparent. The following line clears the web view's BELOW rule, so
        // the web view is no longer placed under the toolbar.
        toolbar.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        ((RelativeLayout.LayoutParams) webView.getLayoutParams()).addRule(RelativeLayout.BELOW, 0);

        // A tap anywhere on the toolbar acts like Back and returns to MainActivity.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // Dark status and navigation bars are set only in multi-pane layouts on Lollipop and
        // later. A missing color resource is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            try {
                if(isMultiPane()) {
                    setStatusBarColor(getResources().getColor(R.color.color_grey_18));
                    setNavigationColor(getResources().getColor(android.R.color.black));
                }
            } catch (Exception e) {
            }
    }

    private void setupWebView() {
        WebSettings websettings = webView.getSettings();
        websettings.setJavaScriptEnabled(true);

        // Pinch zoom is on, but the on-screen zoom buttons stay hidden. Subclasses can turn zoom
        // off by overriding supportsZoom.
        if (supportsZoom()) {
            websettings.setSupportZoom(true);
            websettings.setBuiltInZoomControls(true);
            websettings.setDisplayZoomControls(false);
        }

        webView.setWebViewClient(new WebClient());

        // Wide viewport together with overview mode makes the page open zoomed out to fit the
        // screen width.
        websettings.setUseWideViewPort(true);
        websettings.setLoadWithOverviewMode(true);

        // Text autosizing exists only from KitKat; earlier versions use the normal layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            websettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        else
            websettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

        // The spinner is shown before any load starts, and only when the intent asked for it.
        if (shouldShowProgress()) {
            showProgressBar();
        }
    }

    private class WebClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // handleUrlOverride always returns false, so the WebViewClient default decides, and
            // navigation stays inside this WebView.
            boolean result = BulkNotificationActivity.this.handleUrlOverride(view, url);
            if (!result) {
                result = super.shouldOverrideUrlLoading(view, url);
            }
            return result;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // API 24 and later call this form, which takes a request; both forms share the same
            // logic.
            boolean result = BulkNotificationActivity.this.handleUrlOverride(view, request.getUrl().toString());
            if (!result) {
                result = super.shouldOverrideUrlLoading(view, request);
            }
            return result;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Runs for every finished load, including the about:blank used to clear content;
            // onPageLoaded filters that one out.
            BulkNotificationActivity.this.onPageLoaded(url);
            super.onPageFinished(view, url);

        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
            // onLoadStarted does nothing here and can be overridden. hideErrorText hides the error
            // for every real page but not for the blank one.
            BulkNotificationActivity.this.onLoadStarted();
            BulkNotificationActivity.this.hideErrorText(url);
            super.onPageStarted(webView, url, bitmap);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Pre-API-23 form; it passes its arguments straight through.
            BulkNotificationActivity.this.showNetworkError(errorCode, description, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            String failedUrl = null;
            if (request != null && request.getUrl() != null)
                failedUrl = request.getUrl().toString();
            // A missing error object becomes code -1 with no description.
            int code = error == null ? -1 : error.getErrorCode();
            String description = error != null ? error.getDescription().toString() : null;
            BulkNotificationActivity.this.showNetworkError(code, description, failedUrl);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            int statusCode = -1;
            String reason = null;
            // Status code and reason are read only on Lollipop and later and are otherwise left at
            // -1 and null. Because showNetworkError does nothing while online, an HTTP error shows
            // the message only when the device is also offline.
            if (errorResponse != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                statusCode = errorResponse.getStatusCode();
                reason = errorResponse.getReasonPhrase();
            }
            String url = null;
            // Failures while reading the request URL leave it null.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    url = request.getUrl().toString();
            } catch (Exception e) {
            }

            BulkNotificationActivity.this.showNetworkError(statusCode, reason, url);

            super.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // SSL failures are tagged as failed handshakes. The base handler is called afterwards.
            BulkNotificationActivity.this.showNetworkError(WebViewClient.ERROR_FAILED_SSL_HANDSHAKE, "SSL error", error.getUrl());
            super.onReceivedSslError(view, handler, error);
        }
    }

    public void showNetworkError(int errorCode, String description, String failedUrl) {
        // The message appears only when the device is offline and no colors signal has arrived.
        // Otherwise the page's own error content stays visible.
        if (colorsApplied || DeviceUtils.isNetworkConnected(this))
            return;

        String errorMsg = getResources().getString(R.string.msg_network_unavailable_title);

        if (errorText != null) {
            errorText.setText(errorMsg);
            errorText.setVisibility(View.VISIBLE);
        }
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);

        // Remembered so that onPageLoaded can tell a later finish of this same URL apart from a
        // successful new page.
        this.failedUrl = failedUrl;

        // Blanks the page so that a broken page does not show behind the message.
        clearWebContent();
    }

    public void hideErrorText(String url) {
        // The blank page that clears the content after an error keeps the message.
        if (errorText != null && !"about:blank".equals(url)) {
            errorText.setVisibility(View.GONE);
        }
    }

    public boolean handleUrlOverride(WebView view, String url) {
        // Every navigation makes the WebView visible and then lets the default handling load the
        // URL.
        webView.setVisibility(View.VISIBLE);
        return false;
    }

    public void onPageLoaded(String url) {
        // Skips loads that finish while the activity is finishing, the blank clearing page, and
        // finishes while offline; none of these change the spinner, the error text or the colors.
        if (isFinishing())
            return;

        if ("about:blank".equals(url))
            return;

        if (!DeviceUtils.isNetworkConnected(this)) {
            return;
        }

        if (progressBar != null)
            hideProgressBar();

        // The error text is hidden unless this finish is for the URL that just failed; the
        // remembered URL is cleared either way.
        if (failedUrl == null || !failedUrl.equals(url)) {
            if (errorText != null)
                errorText.setVisibility(View.GONE);
        }
        failedUrl = null;

        // The colors signal is carried in the URL fragment, which must itself parse to a URI whose
        // host is colors. For example, a fragment of
        // //colors?statusBar=336699&toolbarTextColor=ffffff gives host colors and the two hex
        // values. Any failure in either parse ends the method without changing colors.
        URL parsedUrl;
        try {
            parsedUrl = new URL(url);
        } catch (Throwable throwable) {
            return;
        }

        String ref = parsedUrl.getRef();

        Uri uri;
        try {
            uri = Uri.parse(ref);
        } catch (Throwable throwable) {
            return;
        }

        String host = uri.getHost();
        if ("colors".equals(host)) {
            colorsApplied = true;
            String statusBarColor = uri.getQueryParameter("statusBar");
            String toolbarTextColor = uri.getQueryParameter("toolbarTextColor");
            applyColorParams(statusBarColor, toolbarTextColor);
        }
    }

    /**
     * Does nothing until the buy button is inflated. Each call sets the listener, background and
     * visibility again, so it can be called repeatedly.
     */
    private void updatePremiumButton() {
        if (premiumButton == null)
            return;

        premiumButton.setOnClickListener(this);
        premiumButton.setBackground(ThemeHelper.getPremiumButtonBackground(this));
        premiumButton.setVisibility(View.VISIBLE);
        String text = getString(R.string.label_go_premium);

        String bonus = Billing.getBonusText();
        if (bonus != null) {
            String price = Billing.getPrice(DictionaryManager.getInstance(this).getPrimaryLanguage());
            if (price != null) {
                // For price "$4.99" and bonus "-50%", the HTML renders as $4.99, two non-breaking
                // spaces, then the bonus in bold yellow. The span below then strikes through
                // characters 0 to 5, the price. If a bonus exists but no price, the button text is
                // left as it was.
                String content = price + "&nbsp;&nbsp;" +
                        "<b><font color=\"#fee92c\">" + bonus + "</font></b>";

                Spanned spanned = Html.fromHtml(content);
                premiumButton.setText(spanned, TextView.BufferType.SPANNABLE);

                // setText with BufferType.SPANNABLE is what lets the stored text be cast to
                // Spannable and given a span afterwards.
                Spannable spannable = (Spannable) premiumButton.getText();
                spannable.setSpan(
                        new StrikethroughSpan(),
                        0,
                        price.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } else {
            premiumButton.setText(text);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == premiumButton) {
            startOneTimePurchase();
        }
    }

    protected void retryLoad() {
        errorText.setVisibility(View.GONE);
        showProgressBar();
        // Reloads the configured start URL even if the page that failed was a later one.
        webView.loadUrl(startUrl);
    }

    @Override
    public void onPaymentUrlReady(String url) {
        // Returns early when PaymentLoader answers after onDestroy has nulled the WebView or while
        // the activity is finishing. Load errors from the call are swallowed.
        if (this.webView == null || isFinishing()) {
            return;
        }

        try {
            webView.loadUrl(url);
        } catch (Throwable e) {

        }
    }


    /**
     * Both bar-color setters have no effect below Lollipop, where the window methods do not exist.
     */
    private void setNavigationColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            if (window != null)
                window.setNavigationBarColor(color);
        }
    }

    private void setStatusBarColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            if (window != null)
                window.setStatusBarColor(color);
        }
    }

    private void setToolbarTextColor(int color) {
        toolbar.setTitleTextColor(color);
        // The title and the navigation icon take the same color.
        tintNavigationIcon(color);
    }

    private void tintNavigationIcon(int color) {
        Drawable arrow = toolbar.getNavigationIcon();
        // MULTIPLY tints the icon with the color; for a white icon the result is exactly that
        // color.
        if (arrow != null)
            arrow.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    protected boolean supportsZoom() {
        return true;
    }

    protected boolean shouldShowProgress() {
        // Whether the spinner is used is read from the intent extra each time and defaults to
        // false.
        return getIntent().getBooleanExtra("show_progress_bar", false);
    }

    private boolean showProgressBar() {
        boolean result = false;
        // Shows the spinner only when the intent asked for one and it is not already visible. The
        // return value tells whether it changed.
        if (shouldShowProgress() && progressBar != null && progressBar.getVisibility() != View.VISIBLE) {
            progressBar.setVisibility(View.VISIBLE);
            result = true;
        }
        return result;
    }

    public void onLoadStarted() {
    }

    @Override
    protected boolean shouldCheckInventory() {
        return true;
    }

    @Override
    protected void clearPurchaseState() {
    }

    @Override
    protected void onSubscriptionActive() {
    }

    @Override
    protected void onPurchaseRestored() {
    }

    @Override
    protected void updateUi() {
    }

    @Override
    protected void onPremiumUnlocked() {
    }

    public boolean isMultiPane() {
        // Read from a boolean resource, so the value follows the resource qualifiers of the
        // current configuration.
        return getResources().getBoolean(R.bool.multi_pane_layout);
    }
}
