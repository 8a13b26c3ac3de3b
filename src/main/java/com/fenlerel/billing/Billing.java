package com.fenlerel.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.fenlerel.msdict.licensing.LicenseManager;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.stubs.store.StoreStub;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The app's side of in-app purchases: the product catalogue and the owned products that the store
 * reports (owned ones are saved in SharedPreferences and replaced on every inventory query), the
 * purchase flow and its result. A purchase counts only when the store confirms it.
 */
public final class Billing {

    /** Told about the inventory and about completed purchases. */
    public interface Listener {
        /**
         * Once per owned product after an inventory query: its id for a known one-time product or
         * subscription, "INAPP_OTHER" for any other product, or "INAPP_NONE" when nothing is owned.
         */
        void onInventoryLoaded(String sku);

        /** A purchase the store confirmed; the type is PurchaseType.getType(). */
        void onPurchaseCompleted(String type);
    }

    /** What the app sells: one product for good, or a subscription with two or three periods. */
    public enum PurchaseType {
        OneTime("one-time", "INAPP_ID_NORMAL"),
        Subscription("subscription", "INAPP_ID_MONTHLY", "INAPP_ID_YEARLY"),
        SubscriptionTriple("subscription-triple", "INAPP_ID_MONTHLY", "INAPP_ID_QUARTERLY", "INAPP_ID_YEARLY");

        private final String type;
        private final List<String> products;

        PurchaseType(String type, String... products) {
            this.type = type;
            // Unmodifiable, so a caller cannot change what a type offers.
            this.products = Collections.unmodifiableList(Arrays.asList(products));
        }

        public String getType() {
            return type;
        }

        /** The products offered for this type; the first is the default one. */
        public List<String> getProducts() {
            return products;
        }

        public static PurchaseType fromType(String type) {
            for (PurchaseType t : values()) {
                if (t.type.equals(type)) {
                    return t;
                }
            }
            return null;
        }

        /**
         * OneTime matches its own list, promos included. Other types drop a trailing "_PROMO"
         * first, so Subscription sells "INAPP_ID_YEARLY_PROMO" but not "INAPP_ID_QUARTERLY_PROMO".
         */
        boolean sells(String productId) {
            if (this == OneTime) {
                return ONE_TIME_PRODUCTS.contains(productId);
            }
            String base = productId.endsWith(PROMO_SUFFIX)
                    ? productId.substring(0, productId.length() - PROMO_SUFFIX.length()) : productId;
            return products.contains(base);
        }
    }

    public static final String PRODUCT_NORMAL = "INAPP_ID_NORMAL";
    public static final String PRODUCT_PERSONAL_PROMO = "INAPP_ID_PERSONAL_PROMO";
    public static final String PRODUCT_BULK_PROMO = "INAPP_ID_BULK_PROMO";
    private static final String PROMO_SUFFIX = "_PROMO";

    /**
     * Owned ids outside these two lists are reported as "INAPP_OTHER" and open nothing.
     */
    static final List<String> ONE_TIME_PRODUCTS = Arrays.asList(
            PRODUCT_NORMAL, PRODUCT_PERSONAL_PROMO, PRODUCT_BULK_PROMO);
    static final List<String> SUBSCRIPTION_PRODUCTS = Arrays.asList(
            "INAPP_ID_MONTHLY", "INAPP_ID_QUARTERLY", "INAPP_ID_YEARLY",
            "INAPP_ID_MONTHLY_PROMO", "INAPP_ID_QUARTERLY_PROMO", "INAPP_ID_YEARLY_PROMO",
            "INAPP_ID_MONTHLY_YEARLY", "INAPP_ID_MONTHLY_YEARLY_PROMO",
            "INAPP_ID_MONTHLY_YEARLY_20", "INAPP_ID_MONTHLY_YEARLY_20_PROMO");

    /** The request code of the store's purchase screen. */
    public static final int REQUEST_PURCHASE = 10001;

    private static final String PREFS = "billing";
    private static final String KEY_OWNED = "owned";

    /**
     * Guarded by its own monitor: the inventory answer refills it and getProduct reads it.
     */
    private static final Map<String, ProductInfo> products = new HashMap<>();
    private static boolean ready;
    private static String selectedProductId;
    private static boolean licensed;
    private static boolean temporaryLicense;

    private static Listener pendingListener;
    private static PurchaseType pendingType;
    private static String pendingProductId;

    private Billing() {
    }

    /**
     * Asks the store for the catalogue and the owned products. The answer comes later on the main
     * thread: the owned products are saved and reported to the listener. Nothing happens when the
     * store is not available.
     */
    public static void queryInventory(final Activity activity, final Listener listener) {
        // When the store is unavailable, the listener never hears back.
        if (!isAvailable(activity)) {
            return;
        }
        // The answer may arrive after the activity is gone, so the application context is kept for
        // saving.
        final Context context = activity.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<String> ids = new ArrayList<>(ONE_TIME_PRODUCTS);
                ids.addAll(SUBSCRIPTION_PRODUCTS);
                synchronized (products) {
                    // Cleared first, so a product the store no longer sells disappears from the
                    // catalogue.
                    products.clear();
                    for (StoreStub.Product p : StoreStub.queryProducts(ids)) {
                        products.put(p.productId, new ProductInfo(p.productId, p.title, p.priceMicros, p.currencyCode));
                    }
                }

                List<String> owned = StoreStub.queryPurchases();
                // The saved set is replaced as a whole, so a purchase the store no longer reports
                // is forgotten. It is saved even when the activity is finishing.
                saveOwned(context, new HashSet<>(owned));
                ready = true;
                // A temporary licence holds only until the store has answered.
                if (temporaryLicense) {
                    temporaryLicense = false;
                    licensed = false;
                }

                if (activity.isFinishing()) {
                    return;
                }
                // "INAPP_NONE" comes once, and only for an empty list; otherwise there is one call
                // per owned id.
                if (owned.isEmpty()) {
                    listener.onInventoryLoaded("INAPP_NONE");
                }
                for (String id : owned) {
                    if (ONE_TIME_PRODUCTS.contains(id) || SUBSCRIPTION_PRODUCTS.contains(id)) {
                        listener.onInventoryLoaded(id);
                    } else {
                        listener.onInventoryLoaded("INAPP_OTHER");
                    }
                }
            }
        });
    }

    /**
     * Opens the store's purchase screen for the product of the type: the one selected by a
     * purchase dialog when the type sells it, else the type's default; its promotional variant
     * when promo is set and the store sells one. Throws IllegalStateException, with a message for
     * the user, while the inventory is not loaded or another purchase is under way.
     */
    public static void startPurchase(final Activity activity, boolean promo, Listener listener, PurchaseType type) {
        if (!ready) {
            throw new IllegalStateException(activity.getString(R.string.billing_not_ready));
        }
        if (pendingListener != null) {
            throw new IllegalStateException(activity.getString(R.string.billing_purchase_in_progress));
        }

        // The selected product wins only when the type sells it. With "INAPP_ID_YEARLY" selected,
        // Subscription buys it, but OneTime still buys "INAPP_ID_NORMAL".
        String productId = type.getProducts().get(0);
        if (selectedProductId != null && type.sells(selectedProductId)) {
            productId = selectedProductId;
        }
        // The promo variant is used only when it is in the catalogue: "INAPP_ID_MONTHLY" becomes
        // "INAPP_ID_MONTHLY_PROMO".
        if (promo && getProduct(productId + PROMO_SUFFIX) != null) {
            productId = productId + PROMO_SUFFIX;
        }

        // Set before the flow is launched, since its result handler reads them. A non-null
        // pendingListener marks a purchase under way.
        pendingListener = listener;
        pendingType = type;
        pendingProductId = productId;
        StoreStub.launchPurchaseFlow(activity, productId, REQUEST_PURCHASE, new StoreStub.PurchaseFlowListener() {
            @Override
            public void onPurchaseFlowResult(int requestCode, int resultCode, Intent data) {
                handleActivityResult(activity, requestCode, resultCode, data);
            }
        });
    }

    /**
     * Handles the result of the store's purchase screen; false for any other request. A purchase
     * counts only when the store confirms it owns the product: then it is saved and the listener
     * hears onPurchaseCompleted.
     */
    public static boolean handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_PURCHASE || pendingListener == null) {
            return false;
        }
        // The pending purchase is taken and cleared before any check, so a cancel or a failed
        // check also ends it and frees startPurchase. A second delivery of the same result then
        // finds nothing pending and returns false.
        Listener listener = pendingListener;
        PurchaseType type = pendingType;
        String expected = pendingProductId;
        pendingListener = null;
        pendingType = null;
        pendingProductId = null;

        // A result without RESPONSE_CODE counts as cancelled.
        if (resultCode != Activity.RESULT_OK || data == null
                || data.getIntExtra("RESPONSE_CODE", StoreStub.RESPONSE_USER_CANCELED) != StoreStub.RESPONSE_OK) {
            return true;
        }

        String productId;
        // Purchase data that cannot be read, or has no productId, counts as no purchase.
        try {
            productId = new JSONObject(data.getStringExtra("INAPP_PURCHASE_DATA")).getString("productId");
        } catch (JSONException | NullPointerException e) {
            return true;
        }
        // The product must be the one this flow was launched for, and the store must report it as
        // owned.
        if (!productId.equals(expected) || !StoreStub.isOwned(productId)) {
            return true;
        }

        // A copy is needed because the set SharedPreferences returns is not to be changed in
        // place.
        Set<String> owned = new HashSet<>(getOwned(activity));
        owned.add(productId);
        saveOwned(activity, owned);
        listener.onPurchaseCompleted(type.getType());
        return true;
    }

    /** Whether the store's inventory has been loaded. */
    public static boolean isReady() {
        return ready;
    }

    /** Whether the store can be used on this device. */
    public static boolean isAvailable(Context context) {
        return StoreStub.isBillingSupported(context);
    }

    /** A premium product or subscription is owned, or a licence that still holds was restored. */
    public static boolean isPurchased(Context context) {
        // Any saved subscription id also counts, whatever its period.
        if (hasPurchase(context) || hasLicense()) {
            return true;
        }
        for (String id : getOwned(context)) {
            if (SUBSCRIPTION_PRODUCTS.contains(id)) {
                return true;
            }
        }
        return false;
    }

    /** Premium content is open: something was bought, or the licence manager holds a licence. */
    public static boolean isPremium(Context context) {
        LicenseManager lm = LicenseManager.getInstance();
        // A licence from the licence manager opens premium even without setLicensed.
        return isPurchased(context) || (lm != null && lm.isLicensed() && !lm.isExpired());
    }

    /** The store reported a one-time premium product as owned. */
    public static boolean hasPurchase(Context context) {
        for (String id : getOwned(context)) {
            if (ONE_TIME_PRODUCTS.contains(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Purchases count as restored from the licence. That holds only while the licence manager
     * still holds a licence that has not expired; it is checked again on every question.
     */
    public static void setLicensed(boolean value) {
        licensed = value;
    }

    /** The restored licence is temporary: the next inventory answer of the store replaces it. */
    public static void setTemporaryLicense(boolean value) {
        temporaryLicense = value;
    }

    private static boolean hasLicense() {
        LicenseManager lm = LicenseManager.getInstance();
        return licensed && lm != null && lm.isLicensed() && !lm.isExpired();
    }

    /** The product a purchase dialog chose for the next purchase (see startPurchase). */
    public static void selectProduct(String productId) {
        selectedProductId = productId;
    }

    /** The catalogue entry of the product, or null before the inventory or if not sold. */
    public static ProductInfo getProduct(String productId) {
        synchronized (products) {
            return products.get(productId);
        }
    }

    /** The product that is about to be bought: the selected one, else the normal premium product. */
    public static ProductInfo getCurrentProduct() {
        return getProduct(selectedProductId != null ? selectedProductId : PRODUCT_NORMAL);
    }

    /** The normal premium price written for the language, or null before the inventory. */
    public static String getPrice(String language) {
        ProductInfo normal = getProduct(PRODUCT_NORMAL);
        if (normal == null) {
            return null;
        }
        // A null or empty language means the device locale; the currency still comes from the
        // product.
        Locale locale = language == null || language.isEmpty() ? Locale.getDefault() : new Locale(language);
        return normal.getFormattedPrice(locale);
    }

    /**
     * The offer price when a cheaper one-time offer than the normal product is selected, else
     * null.
     */
    public static String getBonusText() {
        // Only a one-time offer other than the normal product that costs less gives a text: an
        // offer of 4990000 micros against 9990000 gives the offer's price.
        if (selectedProductId == null || PRODUCT_NORMAL.equals(selectedProductId)
                || !ONE_TIME_PRODUCTS.contains(selectedProductId)) {
            return null;
        }
        ProductInfo offer = getProduct(selectedProductId);
        ProductInfo normal = getProduct(PRODUCT_NORMAL);
        if (offer == null || normal == null || offer.getPriceMicros() >= normal.getPriceMicros()) {
            return null;
        }
        return offer.getFormattedPrice(Locale.getDefault());
    }

    private static Set<String> getOwned(Context context) {
        return prefs(context).getStringSet(KEY_OWNED, Collections.<String>emptySet());
    }

    private static void saveOwned(Context context, Set<String> owned) {
        // apply writes in the background, but later reads in this process see the new set at once.
        prefs(context).edit().putStringSet(KEY_OWNED, owned).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
