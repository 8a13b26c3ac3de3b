/*
 * Stand-in for the app store's in-app billing service (product catalogue, owned purchases and the
 * store's purchase screen). The real service needs the store app on a device. This one answers
 * "not purchased" and cancels every purchase flow, as a user leaving the store screen would.
 * Only a test's own call to markPurchased may make a product owned; the app never calls it.
 */
package com.fenlerel.stubs.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class StoreStub {
    /** Store response codes, as the store puts them in the "RESPONSE_CODE" extra. */
    public static final int RESPONSE_OK = 0;
    public static final int RESPONSE_USER_CANCELED = 1;

    /** Receives the result of the store's purchase screen. */
    public interface PurchaseFlowListener {
        void onPurchaseFlowResult(int requestCode, int resultCode, Intent data);
    }

    /** One entry of the store's catalogue. */
    public static final class Product {
        public final String productId;
        public final String title;
        public final long priceMicros;
        public final String currencyCode;

        Product(String productId, String title, long priceMicros, String currencyCode) {
            this.productId = productId;
            this.title = title;
            this.priceMicros = priceMicros;
            this.currencyCode = currencyCode;
        }
    }

    private static final Map<String, Product> CATALOGUE = new LinkedHashMap<>();
    private static final Set<String> owned = new LinkedHashSet<>();

    static {
        add("INAPP_ID_NORMAL", "Premium", 9990000L);
        add("INAPP_ID_PERSONAL_PROMO", "Premium (personal offer)", 4990000L);
        add("INAPP_ID_BULK_PROMO", "Premium (special offer)", 5990000L);
        add("INAPP_ID_MONTHLY", "Premium, monthly", 1990000L);
        add("INAPP_ID_MONTHLY_PROMO", "Premium, monthly (offer)", 990000L);
        add("INAPP_ID_QUARTERLY", "Premium, quarterly", 4990000L);
        add("INAPP_ID_QUARTERLY_PROMO", "Premium, quarterly (offer)", 2990000L);
        add("INAPP_ID_YEARLY", "Premium, yearly", 14990000L);
        add("INAPP_ID_YEARLY_PROMO", "Premium, yearly (offer)", 9990000L);
    }

    private StoreStub() {
    }

    private static void add(String id, String title, long micros) {
        // Every price is in USD here, whereas the real store quotes the user's own currency.
        CATALOGUE.put(id, new Product(id, title, micros, "USD"));
    }

    /** The stand-in store is always reachable. */
    public static boolean isBillingSupported(Context context) {
        return context != null;
    }

    /** The catalogue entries of the asked products that the store sells. */
    public static List<Product> queryProducts(List<String> productIds) {
        List<Product> result = new ArrayList<>();
        for (String id : productIds) {
            Product p = CATALOGUE.get(id);
            if (p != null) {
                result.add(p);
            }
        }
        return result;
    }

    /** The products the user owns: none, unless a test marked one. */
    public static synchronized List<String> queryPurchases() {
        return new ArrayList<>(owned);
    }

    /** Whether the store confirms that the user owns the product. */
    public static synchronized boolean isOwned(String productId) {
        return owned.contains(productId);
    }

    /**
     * The store's purchase screen. The stand-in never charges: the flow ends as cancelled by the
     * user, answered later on the main thread as the real screen's result would be.
     */
    public static void launchPurchaseFlow(Activity activity, String productId, final int requestCode,
                                          final PurchaseFlowListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Intent data = new Intent();
                data.putExtra("RESPONSE_CODE", RESPONSE_USER_CANCELED);
                listener.onPurchaseFlowResult(requestCode, Activity.RESULT_CANCELED, data);
            }
        });
    }

    /** Test only: the user owns the product from now on. The app never calls this. */
    public static synchronized void markPurchased(String productId) {
        owned.add(productId);
    }

    /** Test only: the user owns nothing again. */
    public static synchronized void clearPurchases() {
        owned.clear();
    }
}
