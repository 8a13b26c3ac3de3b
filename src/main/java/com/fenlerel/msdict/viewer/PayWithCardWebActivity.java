/*
 * Hosts a card-payment web page in a WebView and turns what the page reports into an activity
 * result. onCreate builds a payment URL from the current product, license serial, stored nonce and
 * dictionary source, hands it to PaymentLoader, and loads the URL that comes back through
 * onPaymentUrlReady. The page talks back through URL fragments seen in onPageLoaded, with commands
 * that recolor the bars, flag a CVV dialog, store a nonce for later URLs or deliver the result.
 * Each result set here uses RESULT_OK and carries the outcome in RESPONSE_CODE: 0 with
 * PurchaseData on success, 1 on back-out, 6 for a result without a transaction id and 50 for a
 * load failure. A background watchdog thread reports a page timeout through the same onLoadError
 * path as WebView errors.
 */
package com.fenlerel.msdict.viewer;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.fenlerel.billing.Billing;
import com.fenlerel.billing.ProductInfo;
import com.fenlerel.config.AppConfig;
import com.fenlerel.monetization.AnalyticsUtils;
import com.fenlerel.msdict.licensing.DeviceUtils;
import com.fenlerel.msdict.licensing.LicenseManager;
import com.fenlerel.msdict.util.Dimens;
import com.fenlerel.msdict.viewer.manager.DictionaryManager;
import com.fenlerel.payment.web.PaymentLoader;

import java.io.Serializable;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PayWithCardWebActivity extends BaseActivity implements PaymentLoader.PaymentCallback
{
    /**
     * Serializable so the whole object can travel in the result Intent as the INAPP_PURCHASE_DATA
     * extra.
     */
    public static class PurchaseData implements Serializable
    {
        /**
         * Required: a result fragment without it yields RESPONSE_CODE 6 instead of a PurchaseData.
         */
        public String transactionId;
        /**
         * Parsed from the fragment's createTime; null when absent, and the current time when it
         * does not match the pattern.
         */
        public Date createTime;
        /**
         * Taken from the page URL's own query parameter inapp, not from the fragment; null when
         * absent.
         */
        public String inAppPurchaseData;
    }

    private WebView webView;
    private Toolbar toolbar;
    /**
     * Built once in onCreate and reused by reloadPage, so a reload does not carry a nonce stored
     * after that.
     */
    private String paymentUrl;
    protected ProgressBar progressBar;
    protected TextView errorText;
    /**
     * URL whose load failed while offline; if that same URL later loads, onPageLoaded keeps the
     * error text visible once, then clears this.
     */
    protected String failedUrl;
    /**
     * Shared by the Page_Loaded and Time_Out_Page events: whichever happens first sets it, so at
     * most one of the two is logged per onCreate.
     */
    private boolean timeoutReported;
    /**
     * Keeps the Error event to a single log, whether it comes from isErrorResult or from a result
     * without a transactionId.
     */
    private boolean errorReported;
    /**
     * Limits Time_Out_Payment to one log.
     */
    private boolean timeoutLogged;
    protected boolean showErrorOnWarning;
    /**
     * Set once the page sends the colors command; after that onLoadError neither shows the offline
     * message nor finishes the activity, it only stops the watchdog.
     */
    private boolean colorsApplied;
    /**
     * True while the page reports a CVV dialog; makes back navigate inside the WebView instead of
     * cancelling. Cleared by every page load that passes onPageLoaded's early checks.
     */
    private boolean cvvDialogShown;

    private TimeoutWatchdog timeoutWatchdog;

    /**
     * Polls every two seconds and fires onTimeout once the time since the thread started exceeds
     * the configured limit. lastActivityTime is written only at start and by resetActivity, so
     * page activity does not push the deadline back; with a limit of, say, 30000 ms the timeout
     * fires between 30 and 32 seconds after start.
     */
    private class TimeoutWatchdog extends Thread
    {
        /**
         * Zero means disarmed: the check in run skips it, so resetActivity stops further timeouts
         * without ending the thread. Volatile because the UI thread writes it.
         */
        private volatile long lastActivityTime;
        /**
         * Written on the UI thread by stopWatching and read by this thread, hence volatile.
         */
        private volatile boolean stopped = false;
        private int timeoutMillis = AppConfig.getCardPaymentTimeoutMillis();

        @Override
        public void run()
        {
            lastActivityTime = System.currentTimeMillis();

            // An interrupt that lands during sleep is swallowed and clears the interrupt flag, so
            // the loop then ends only through stopped.
            while (!stopped && !isInterrupted())
            {
                try
                {
                    if (lastActivityTime != 0 && System.currentTimeMillis() - lastActivityTime > timeoutMillis)
                        onTimeout();
                    // The sleep also bounds detection delay: a timeout is noticed up to two
                    // seconds after the limit passes.
                    Thread.sleep(2000);
                }
                catch (InterruptedException e)
                {
                }
            }
        }

        private void onTimeout()
        {
            // No timeout is reported once the activity is finishing.
            if (isFinishing())
                return;

            // The error path touches views and may finish the activity, so it runs on the UI
            // thread.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Disarms the watchdog before reporting, so the next poll does not report the
                    // same timeout again.
                    resetActivity();
                    // -100 marks a watchdog timeout; onLoadError logs Time_Out_Page for this code
                    // only.
                    onLoadError(-100, null,  null);
                }
            });
        }

        private void resetActivity()
        {
            lastActivityTime = 0;
        }

        private void stopWatching()
        {
            stopped = true;
        }

        /**
         * Throwables from the interrupt are swallowed so teardown in onDestroy carries on.
         */
        @Override
        public void interrupt()
        {
            try
            {
                super.interrupt();
            }
            catch (Throwable e)
            {
                //ignore
            }
        }
    }

    /**
     * Routes WebView navigation, page and error callbacks into the activity's hooks; network, HTTP
     * and SSL errors all end in onLoadError.
     */
    private class PaymentWebViewClient extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // onNewUrl returning false falls through to the default, which lets the WebView load
            // the URL itself.
            boolean result = onNewUrl(view, url);
            if (!result)
                result = super.shouldOverrideUrlLoading(view, url);
            return result;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            // API 24 and later variant; same path as the string version.
            boolean result = onNewUrl(view, request.getUrl().toString());
            if (!result)
                result = super.shouldOverrideUrlLoading(view, request);
            return result;
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            onPageLoaded(url);
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // onPageStarting runs before the error text is hidden, for subclasses that hook the
            // start of a load.
            onPageStarting();
            hideErrorText(url);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            onLoadError(errorCode, description, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
        {
            // Request, its URL and the error may be null; missing values become -1 and null, the
            // same defaults onReceivedHttpError uses.
            String failingUrl = null;
            if (request != null)
            if (request.getUrl() != null)
                failingUrl = request.getUrl().toString();

            int errorCode = error == null ? -1 : error.getErrorCode();
            String description = error == null ? null : error.getDescription().toString();
            onLoadError(errorCode, description,  failingUrl);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
        {
            int statusCode = -1;
            String reasonPhrase = null;
            String failingUrl = null;

            if (errorResponse != null)
            {
                // Status code and reason are read only on Lollipop and later; earlier releases
                // report -1 and null.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    statusCode = errorResponse.getStatusCode();
                    reasonPhrase = errorResponse.getReasonPhrase();
                }
            }

            // The request may be null, so reading its URL is guarded.
            try
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    failingUrl = request.getUrl().toString();
            }
            catch (Exception e)
            {
                //ignore
            }

            // Any HTTP error status the WebView reports reaches onLoadError before the default
            // handling runs.
            onLoadError(statusCode, reasonPhrase, failingUrl);
            super.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
        {
            // Reported as a handshake failure; the default handler called next cancels the load.
            onLoadError(WebViewClient.ERROR_FAILED_SSL_HANDSHAKE, "SSL error", error.getUrl());

            super.onReceivedSslError(view, handler, error);
        }
    }

    /**
     * Installed only when the progress bar is enabled by intent extra. Progress below 100 shows
     * the bar; reaching 100 hides it and stops the watchdog, so without this client the watchdog
     * is stopped only by a load error, a timeout or onDestroy.
     */
    private class ProgressChromeClient extends WebChromeClient
    {
         @Override
        public void onProgressChanged(WebView view, int newProgress)
        {
            if(newProgress < 100)
            {
                showProgressBar();
                onPageLoading();
            }
            else
            {
                hideProgressBar();
                stopTimeoutWatchdog();
            }
        }

        //Console messages are consumed here and not logged.
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage)
        {
            return true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Runs before super.onCreate, so the window flags are set before any content view exists.
        makeStatusBarTransparent();
        super.onCreate(savedInstanceState);
        // Phones are held in portrait; multi-pane layouts keep the default orientation.
        if (!isMultiPaneLayout())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        setContentView(R.layout.activity_pay_with_card);
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        webView = (WebView)findViewById(R.id.webView);
        progressBar = (ProgressBar)findViewById(R.id.webview_progress_bar);
        errorText = (TextView)findViewById(R.id.webview_error_text);
        // setupWebView needs webView and progressBar already looked up, since it may show the bar.
        setupWebView();

        // Tapping the error message retries with the stored payment URL.
        errorText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                reloadPage();
            }
        });

        showErrorOnWarning = getIntent().getBooleanExtra("show_error_on_warning", false);

        // A fresh start goes through PaymentLoader; after recreation the WebView's saved history
        // is restored instead and nothing new is requested.
        if (savedInstanceState == null)
            loadPaymentPage();
        else
            webView.restoreState(savedInstanceState);

        // buildPaymentUrl also runs inside loadPaymentPage; this copy is kept for reloadPage.
        paymentUrl = buildPaymentUrl();
        // Reporting flags start cleared for every new instance, including one recreated from saved
        // state.
        timeoutReported = false;
        errorReported = false;
        timeoutLogged = false;

        setupToolbar();

        // Started after the first load is requested, so the timeout clock begins roughly with that
        // load.
        timeoutWatchdog = new TimeoutWatchdog();
        timeoutWatchdog.start();
    }

    @Override
    protected void onResume()
    {
        webView.onResume();
        // A screen left with the error text visible retries the payment URL when it comes back.
        if (errorText.getVisibility() == View.VISIBLE)
            reloadPage();
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        webView.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saves the WebView's history into the bundle that onCreate later passes to restoreState.
        webView.saveState(outState);
    }

    @Override
    public void onDestroy()
    {
        // Nulling the field lets onPaymentUrlReady and onBackPressed see that the WebView is gone
        // if a callback arrives late.
        if (webView != null)
        {
            webView.destroy();
            webView = null;
        }

        if (timeoutWatchdog != null)
        {
            // stopped must be set before the interrupt: an interrupted sleep clears the interrupt
            // flag, and only stopped then ends the loop.
            timeoutWatchdog.stopWatching();
            timeoutWatchdog.interrupt();
            timeoutWatchdog = null;
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        // While the page shows a CVV dialog, back steps back in the WebView and does nothing
        // without history; otherwise it logs Cancelled and finishes with RESPONSE_CODE 1.
        if (cvvDialogShown)
        {
            if (webView == null)
                return;

            if (webView.canGoBack())
                webView.goBack();
        }
        else
        {
            AnalyticsUtils.logPayWithCardEvent(PayWithCardWebActivity.this,
                "Cancelled");

            Intent intent = new Intent();
            intent.putExtra("RESPONSE_CODE", 1);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Blanks the page after an offline failure; onPageLoaded ignores the about:blank load this
     * causes.
     */
    private void clearWebView()
    {
        if (webView != null)
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
                webView.clearView();
            else
                webView.loadUrl("about:blank");
        }
    }

    /**
     * uri is the parsed fragment and url the full page URL: transactionId and createTime come from
     * the fragment, inapp from the page URL's query, so for ...pay?inapp=X#result?transactionId=T
     * inapp is X. Returns null without a transactionId, which the caller turns into RESPONSE_CODE
     * 6.
     */
    private PurchaseData parsePurchaseResult(Uri uri, String url)
    {
        if (uri == null)
            return null;

        String transactionId = uri.getQueryParameter("transactionId");
        String createTimeStr = uri.getQueryParameter("createTime");

        if (transactionId == null)
            return null;

        PurchaseData purchaseData = new PurchaseData();
        purchaseData.createTime = parseDate(createTimeStr);
        purchaseData.transactionId = transactionId;

        Uri uriForInApp = null;
        try
        {
            uriForInApp = Uri.parse(url);
        }
        catch (Throwable e)
        {
            //ignore
        }

        purchaseData.inAppPurchaseData = uriForInApp != null ? uriForInApp.getQueryParameter("inapp") : null;
        return purchaseData;
    }

    /**
     * On Lollipop and later the status bar color applies only with translucency off and
     * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS on; both are set here so setStatusBarColor has an effect.
     */
    private void makeStatusBarTransparent()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Window window = getWindow();

            if (window != null)
            {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            }
        }
    }

    /**
     * Used for online load failures before the colors command arrives: RESULT_OK with
     * RESPONSE_CODE 50.
     */
    private void finishWithDeveloperError()
    {
        Intent intent = new Intent();
        intent.putExtra("RESPONSE_CODE",
                50);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Returns &nonce= plus the URL-encoded stored nonce, or an empty string when none is stored or
     * encoding throws. The nonce is saved by the page's request command, so only URLs built after
     * that carry it.
     */
    private String getNonceParam()
    {
        String nonce = PreferenceManager.getDefaultSharedPreferences(this).getString("nonce", "");

        if (!TextUtils.isEmpty(nonce))
        {
            try
            {
                nonce = URLEncoder.encode(nonce, "UTF-8");
            }
            catch (Throwable e)
            {
                //ignore
                nonce = "";
            }
        }

        String nonceParam = TextUtils.isEmpty(nonce) ? nonce : "&nonce=" + nonce;
        return nonceParam;
    }

    /**
     * Appends parameters to the card payment base string in a fixed order, the first one with a
     * question mark. Price is micros over one million as a float, so 4990000 gives amount=4.99;
     * with no current product the amount, currency and inapp keys are still present with empty
     * values.
     */
    private String buildPaymentUrl()
    {
        String url = getString(R.string.payment_url_card);

        ProductInfo productInfo = Billing.getCurrentProduct();
        String amountPart = "?amount=";
        String currencyPart = "&currency=";
        if (productInfo != null)
        {
            amountPart = "?amount=" + productInfo.getPriceMicros() / 1000000.0f;
            currencyPart = "&currency=" + productInfo.getCurrencyCode();
        }

        // Runs the license check before the serial is read for the id parameter.
        LicenseManager.checkLicense(this);
        String licPart = "&id=" + LicenseManager.getInstance().getSerial();
        String nonceParam = getNonceParam();

        String productId = "&inapp=" + (productInfo != null ? productInfo.getProductId() : "");
        // Spaces are removed from the dictionary source; no other encoding is applied to it.
        String dictionaryName = DictionaryManager.getInstance(this).getSourceUrl().replace(" ", "");
        String dictionaryNamePart = "&name=" + dictionaryName;

        return url + amountPart + currencyPart + "&lang=en" + licPart + nonceParam + productId + dictionaryNamePart;
    }

    /**
     * Returns true only when visibility actually changed; callers here ignore the result.
     */
    private boolean hideProgressBar()
    {
        boolean result = false;
        if (progressBar != null)
        {
            if (progressBar.getVisibility() != View.GONE)
            {
                progressBar.setVisibility(View.GONE);
                result = true;
            }
        }
        return result;
    }

    /**
     * Each value is hex RGB without a prefix; the low 24 bits are kept and alpha forced opaque, so
     * 1a2b3c becomes 0xff1a2b3c. Values that fail to parse, such as eight digits above 7fffffff,
     * keep the -1 sentinel and leave that color unchanged.
     */
    private void applyColors(String statusBarRGB, String textRGB)
    {
        if (!TextUtils.isEmpty(statusBarRGB))
        {
            int color = -1;
            try
            {
                color = Integer.valueOf(statusBarRGB, 16);
            }
            catch (Exception e)
            {
                //ignore
            }

            if (color != -1)
                setStatusBarColor(0xff000000 | (color & 0xffffff));
        }

        if (!TextUtils.isEmpty(textRGB))
        {
            int color = -1;
            try
            {
                color = Integer.valueOf(textRGB, 16);
            }
            catch (Exception e)
            {
                //ignore
            }

            if (color != -1)
                applyTextColor(0xff000000 | (color & 0xffffff));
        }
    }

    /**
     * Read from the show_progress_bar extra, false when absent; subclasses may override.
     */
    protected boolean shouldShowProgressBar()
    {
        return getIntent().getBooleanExtra("show_progress_bar", false);
    }

    /**
     * Does nothing unless the extra enables the bar; returns whether visibility changed.
     */
    private boolean showProgressBar()
    {
        boolean result = false;
        if (shouldShowProgressBar() && progressBar != null)
        {
            if (progressBar.getVisibility() != View.VISIBLE)
            {
                progressBar.setVisibility(View.VISIBLE);
                result = true;
            }
        }
        return result;
    }

    private void setupToolbar()
    {
        // Fixed 56 dp height, converted to pixels and used for both the minimum and the layout
        // height.
        int toolbarHeight = (int)Dimens.dpToPx(56.0f);
        toolbar.setMinimumHeight(toolbarHeight);
        ViewGroup.LayoutParams layoutParams = toolbar.getLayoutParams();
        layoutParams.height = toolbarHeight;
        toolbar.requestLayout();

        toolbar.setBackgroundColor(getResources().getColor(android.R.color.transparent));

        RelativeLayout.LayoutParams webviewLayoutParams = (RelativeLayout.LayoutParams) webView.getLayoutParams();
        // Clears the BELOW rule so the web view is no longer positioned under the now transparent
        // toolbar.
        webviewLayoutParams.addRule(RelativeLayout.BELOW, 0);

        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        // The back arrow starts grey; the colors and dialog commands retint it later.
        toolbar.getNavigationIcon().setColorFilter(getResources().getColor(R.color.color_grey_17), PorterDuff.Mode.MULTIPLY);

        // A tap anywhere on the toolbar acts as back, including the CVV rule in onBackPressed.
        toolbar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onBackPressed();
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            try
            {
                // Only multi-pane layouts get fixed bar colors here; failures while reading the
                // colors are ignored.
                if (isMultiPaneLayout())
                {
                    setStatusBarColor(getResources().getColor(R.color.color_grey_18));
                    setNavigationBarColor(getResources().getColor(android.R.color.black));
                }
            }
            catch (Exception e)
            {
                //ignore
            }
        }
    }

    private void setupWebView()
    {
        WebSettings webSettings = webView.getSettings();
        // JavaScript is enabled for the payment page; zoom stays pinch-only because the on-screen
        // controls are hidden.
        webSettings.setJavaScriptEnabled(true);
        if (isZoomEnabled())
        {
            webSettings.setSupportZoom(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDisplayZoomControls(false);
        }

        webView.setWebViewClient(new PaymentWebViewClient());
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // TEXT_AUTOSIZING exists only from KitKat on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        else
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

        // The chrome client, and with it the progress-driven stop of the watchdog, is installed
        // only when the progress bar is enabled.
        if (shouldShowProgressBar())
        {
            showProgressBar();
            webView.setWebChromeClient(new ProgressChromeClient());
        }
    }

    private void setNavigationBarColor(int color)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Window window = getWindow();
            if (window != null)
            {
                window.setNavigationBarColor(color);
            }
        }
    }

    private void setStatusBarColor(int color)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Window window = getWindow();
            if (window != null)
            {
                window.setStatusBarColor(color);
            }
        }
    }

    /**
     * Title text and back arrow share the color sent by the page.
     */
    private void applyTextColor(int color)
    {
        toolbar.setTitleTextColor(color);
        tintNavigationIcon(color);
    }

    private void tintNavigationIcon(int color)
    {
        Drawable backIcon = toolbar.getNavigationIcon();
        if (backIcon != null)
            backIcon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    public boolean isMultiPaneLayout()
    {
        return getResources().getBoolean(R.bool.multi_pane_layout);
    }

    /**
     * A fragment counts as an error when its error parameter is present and non-empty. payment and
     * client log Error, timeout logs Time_Out_Payment, each at most once; any other value is an
     * error without logging. The caller then returns without setting a result, so the activity
     * stays open on the page.
     */
    private boolean isErrorResult(Uri uri)
    {
        if (uri == null)
            return false;

        String error = uri.getQueryParameter("error");

        if ("payment".equals(error) || "client".equals(error))
        {
            if (!errorReported)
            {
                AnalyticsUtils.logPayWithCardEvent(PayWithCardWebActivity.this,
                    "Error");

                errorReported = true;
            }

            return true;
        }

        if ("timeout".equals(error))
        {
            if (!timeoutLogged)
            {
                AnalyticsUtils.logPayWithCardEvent(PayWithCardWebActivity.this,
                        "Time_Out_Payment");

                timeoutLogged = true;
            }

            return true;
        }
        else
            return error != null && !error.isEmpty();
    }

    /**
     * Passes the built URL to PaymentLoader, which answers through onPaymentUrlReady; the
     * html_to_load extra is loaded only when the built URL is empty.
     */
    protected void loadPaymentPage()
    {
        String url = buildPaymentUrl();
        if (!TextUtils.isEmpty(url))
        {
            PaymentLoader.load(url, this);
        }
        else
        {
            String htmlToLoad = getIntent().getStringExtra("html_to_load");
            if (!TextUtils.isEmpty(htmlToLoad))
                webView.loadData(htmlToLoad, "text/html", "UTF-8");
        }
    }

    /**
     * Always true here; a subclass can override it to keep zoom off in setupWebView.
     */
    protected boolean isZoomEnabled()
    {
        return true;
    }

    /**
     * Hook called from onPageStarted; empty here.
     */
    public void onPageStarting()
    {
        //do nothing
    }

    /**
     * Hook called on each progress update below 100 when the progress client is installed; empty
     * here.
     */
    protected void onPageLoading()
    {
        //do nothing
    }

    /**
     * Shows the WebView on each navigation and returns false so the WebView loads the URL itself.
     */
    public boolean onNewUrl(WebView view, String url)
    {
        webView.setVisibility(View.VISIBLE);
        return false;
    }

    /**
     * Stops the watchdog first, so any error also ends timeout detection. Before the colors
     * command: offline shows the network message, remembers the failing URL and blanks the page,
     * leaving the activity open for a retry; online finishes with code 50, logging Time_Out_Page
     * first for a -100 if no page-loaded event was logged. After colors nothing else happens.
     */
    public void onLoadError(int errorCode, String description, String failingUrl)
    {
        if (timeoutWatchdog != null)
            timeoutWatchdog.stopWatching();

        if (!colorsApplied && !DeviceUtils.isNetworkConnected(this))
        {
            String message = getResources().getString(R.string.msg_network_unavailable_title);
            if (errorText != null)
            {
                errorText.setText(message);
                errorText.setVisibility(View.VISIBLE);
            }

            if (progressBar != null)
                progressBar.setVisibility(View.GONE);

            failedUrl = failingUrl;

            clearWebView();
        }
        else
        {
            if (!colorsApplied)
            {
                if (errorCode == -100)
                {
                    if (!timeoutReported)
                    {
                        AnalyticsUtils.logPayWithCardEvent(PayWithCardWebActivity.this,
                                "Time_Out_Page");

                        timeoutReported = true;
                    }
                }

                finishWithDeveloperError();
            }
        }
    }

    protected void stopTimeoutWatchdog()
    {
        if (timeoutWatchdog != null)
            timeoutWatchdog.stopWatching();
    }

    public void hideErrorText(String url)
    {
        if (errorText != null)
            errorText.setVisibility(View.GONE);
    }

    /**
     * Runs on each page finish and is where the page's commands arrive: after the checks, the
     * fragment of the loaded URL is parsed as a small URI whose host or path names the command and
     * whose query holds its arguments, for example #colors?statusBar=1a2b3c.
     */
    public void onPageLoaded(String url)
    {
        if (isFinishing())
            return;

        // Skips the placeholder that clearWebView loads.
        if ("about:blank".equals(url))
            return;

        // While offline the load is ignored, so the message set by onLoadError stays visible.
        if (!DeviceUtils.isNetworkConnected(this))
            return;

        if (progressBar != null)
            hideProgressBar();

        // Error text stays up only when the URL that failed offline has now loaded.
        if (failedUrl == null || !failedUrl.equals(url))
        {
            if (errorText != null)
                errorText.setVisibility(View.GONE);
        }
        failedUrl = null;

        cvvDialogShown = false;

        // Shares timeoutReported with Time_Out_Page, so a page that loaded is not later logged as
        // timed out, and the reverse.
        if (!timeoutReported)
        {
            AnalyticsUtils.logPayWithCardEvent(PayWithCardWebActivity.this,
                "Page_Loaded");

            timeoutReported = true;
        }

        URL urlO = null;
        try
        {
            urlO = new URL(url);
        }
        catch (Throwable e)
        {
            //ignore
        }

        if (urlO == null)
            return;

        String refString = urlO.getRef();
        Uri ref = null;
        try
        {
            ref = Uri.parse(refString);
        }
        catch (Throwable e)
        {
            //ignore
        }

        // A URL without a fragment also stops here, since parsing its null ref leaves ref null.
        if (ref == null)
            return;

        // "#result?..." parses as a path, "#//result?..." as a host: either names the command.
        String command = ref.getHost() != null ? ref.getHost() : ref.getPath();

        if ("colors".equals(command))
        {
            // Set before applying, so even values that fail to parse mark the page as in control
            // and silence later load errors in onLoadError.
            colorsApplied = true;
            applyColors(ref.getQueryParameter("statusBar"), ref.getQueryParameter("toolbarTextColor"));
        }
        else if ("dialog".equals(command))
        {
            String type = ref.getQueryParameter("type");
            if ("cvv".equals(type))
            {
                // Fixed opaque grey for the back arrow while the CVV dialog is up.
                int primaryDarkColor = 0xff808080;
                tintNavigationIcon(primaryDarkColor);
                cvvDialogShown = true;
            }
        }
        else if ("request".equals(command))
        {
            // The stored nonce is appended by getNonceParam to URLs built later; an empty value
            // leaves the old one in place.
            String nonce = ref.getQueryParameter("nonce");

            if (nonce != null && !nonce.isEmpty())
            {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("nonce", nonce);
                editor.apply();
            }
        }
        else if ("result".equals(command))
        {
            // Error results return without finishing, leaving the page open.
            if (isErrorResult(ref))
                return;

            PurchaseData purchaseData = parsePurchaseResult(ref, url);
            if (purchaseData != null)
            {
                AnalyticsUtils.logPayWithCardEvent(PayWithCardWebActivity.this,
                        "Successful");

                Intent carryData = new Intent();
                // 0 marks success; the purchase details travel as the INAPP_PURCHASE_DATA extra.
                carryData.putExtra("RESPONSE_CODE", 0);
                carryData.putExtra("INAPP_PURCHASE_DATA", purchaseData);
                setResult(RESULT_OK, carryData);
                finish();
            }
            else
            {
                if (!errorReported)
                {
                    AnalyticsUtils.logPayWithCardEvent(PayWithCardWebActivity.this,
                            "Error");

                    errorReported = true;
                }

                Intent carryData = new Intent();
                // 6 marks a result fragment with no error but no transactionId.
                carryData.putExtra("RESPONSE_CODE", 6);
                setResult(RESULT_OK, carryData);
                finish();
            }
        }
    }

    @Override
    public void onPaymentUrlReady(String url)
    {
        // The loader may answer after onDestroy or finish; a null WebView or a finishing activity
        // drops the URL.
        if (webView == null || isFinishing())
            return;

        try
        {
            webView.loadUrl(url);
        }
        catch (Throwable e)
        {
            //ignore
        }
    }

    /**
     * Pattern for createTime, applied in the device's default time zone and locale.
     */
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Null gives null; text that does not match the pattern gives the current time, so a bad
     * createTime still produces a PurchaseData.
     */
    private Date parseDate(String value)
    {
        if (value == null)
            return null;

        Date result = null;
        try
        {
            result = dateFormat.parse(value);
        }
        catch (Throwable e)
        {
            result = new Date();
        }
        return result;
    }

    /**
     * Reloads the URL built in onCreate directly, without going through PaymentLoader; the
     * progress bar appears only when the extra enables it.
     */
    protected void reloadPage()
    {
        errorText.setVisibility(View.GONE);
        showProgressBar();
        webView.loadUrl(paymentUrl);
    }
}
