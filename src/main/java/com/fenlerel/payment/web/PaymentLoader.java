package com.fenlerel.payment.web;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

/** Resolves the address of a payment or offer page and hands it to the callback. */
public final class PaymentLoader {

    public interface PaymentCallback {
        void onPaymentUrlReady(String url);
    }

    private PaymentLoader() {
    }

    /**
     * Checks the address (an absolute http or https address) and answers on the main thread, so
     * the caller's WebView loads it; an address that is not one is dropped.
     */
    public static void load(final String url, final PaymentCallback callback) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        // Any other scheme, or none, ends here and the callback is never called.
        if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) {
            return;
        }
        if (uri.getHost() == null || uri.getHost().isEmpty()) {
            return;
        }
        // The callback is posted even when load runs on the main thread, so it always runs later
        // and never inside load.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onPaymentUrlReady(url);
            }
        });
    }
}
