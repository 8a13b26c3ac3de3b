/*
 * Base activity that keeps the stored subscription, premium and registration flags in step with
 * the Billing library and LicenseManager. Purchases start in startPurchaseFlow, which either goes
 * straight to a store or shows a picker. Results come back through onActivityResult into Billing,
 * or through handlePurchaseResult for the card flow, and then reach the Billing.Listener callbacks
 * onInventoryLoaded and onPurchaseCompleted. Those callbacks write the flags and then call the
 * abstract hooks so subclasses can refresh their screens. Inventory is queried on a fresh onCreate
 * and again on the first resume after a stop while the subscribed flag is set.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.fenlerel.billing.Billing;
import com.fenlerel.monetization.Analytics;
import com.fenlerel.msdict.licensing.DeviceUtils;
import com.fenlerel.msdict.licensing.LicenseManager;
import com.fenlerel.msdict.licensing.RedeemDialog;
import com.fenlerel.msdict.viewer.dialogs.NotificationDialog;
import com.fenlerel.msdict.viewer.manager.DictionaryManager;
import com.fenlerel.msdict.viewer.manager.SessionStats;
import com.fenlerel.store.StoreConfig;

import java.io.Serializable;
import java.util.ArrayList;

public abstract class BillingBaseActivity extends BaseActivity implements Billing.Listener, RedeemDialog.Listener {
    /**
     * Set in onStop and cleared on every onResume, so a recheck happens only on the first resume
     * after the activity was stopped, not after a plain pause.
     */
    private boolean pendingRecheck = false;
    protected abstract void clearPurchaseState();

    protected abstract void onSubscriptionActive();
    protected abstract void onPurchaseRestored();
    protected abstract void updateUi();
    protected abstract void onPremiumUnlocked();

    protected abstract boolean shouldCheckInventory();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreation carries a saved state bundle and skips the query; only a fresh start
        // queries inventory.
        if (savedInstanceState == null) {
            if (shouldCheckInventory()) {
                queryInventory();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // recheck the subscription after returning from a stopped state
        if (pendingRecheck && MSDictApp.isSubscribed(this)) {
            queryInventory();
        }
        pendingRecheck = false;
    }

    @Override
    protected void onStop() {
        pendingRecheck = true;
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Billing sees the result before the superclass and fragments do, so its own purchase flow
        // can finish first.
        Billing.handleActivityResult(this, requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void startPurchase(Billing.PurchaseType purchaseType) {
        try {
            // The second argument is true only when SessionStats reports a session count of 0 or
            // below.
            Billing.startPurchase(this, SessionStats.getInstance(this).getSessionCount() <= 0, this, purchaseType);
        } catch (IllegalStateException ex) {
            // Billing refusing to start is shown as a long toast with the exception message
            // instead of crashing the activity.
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * Any result other than RESULT_OK, such as the user backing out, returns without feedback.
     */
    protected void handlePurchaseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (data == null) {
            showPaymentError("No response data");
            return;
        }

        // A missing RESPONSE_CODE reads as -1, which matches no case, so nothing happens.
        int alipayResponseCode = data.getIntExtra("RESPONSE_CODE", -1);
        switch (alipayResponseCode)
        {
            case 0: {
                if (!data.hasExtra("INAPP_PURCHASE_DATA")) {
                    showPaymentError("No purchase data.");
                    return;
                }
                Serializable serializable = data.getSerializableExtra("INAPP_PURCHASE_DATA");
                // The extra must be a PayWithCardWebActivity.PurchaseData with a non-empty
                // transactionId; every other shape ends in an error dialog.
                if (serializable != null && serializable instanceof PayWithCardWebActivity.PurchaseData) {
                    PayWithCardWebActivity.PurchaseData purchaseData = (PayWithCardWebActivity.PurchaseData)serializable;
                    if (!TextUtils.isEmpty(purchaseData.transactionId)) {
                        LicenseManager.getInstance().setExtraId(purchaseData.transactionId);
                        // The transaction id is stored before the purchase flow starts, and the
                        // subscription and restored hooks fire right away, even if the flow only
                        // posts the picker dialog.
                        startPurchaseFlow(StoreConfig.getPurchaseType(this));
                        onSubscriptionActive();
                        onPurchaseRestored();
                    } else {
                        showPaymentError("No transaction id");
                    }
                } else {
                    showPaymentError("Cannot cast serializable");
                }
                break;
            }
            // Code 6 shows an error; codes other than 0 and 6 leave the switch with no feedback.
            case 6: {
                showPaymentError("Billing error.");
                break;
            }
        }
    }

    public void refreshPurchaseState() {
        // Without storage permission the license is not checked and nothing changes. After the
        // check, an extended license without the premium flag turns premium on and calls
        // onPremiumUnlocked; the premium flag without an extended license grants the bonus rather
        // than clearing premium. When both agree, nothing happens.
        if (DeviceUtils.hasStoragePermission(this)) {
            LicenseManager.checkLicense(this, new LicenseManager.ReadyListener() {
                @Override
                public void onReady() {
                    if (LicenseManager.getInstance().isExtended() && !MSDictApp.isPremium(BillingBaseActivity.this)) {
                        MSDictApp.setPremium(true, BillingBaseActivity.this);
                        onPremiumUnlocked();
                    } else if (!LicenseManager.getInstance().isExtended() && MSDictApp.isPremium(BillingBaseActivity.this)) {
                        LicenseManager.getInstance().grantBonus();
                    }
                }
            });
        }
    }

    public void startCardPayment() {
        // start payment activity
        Intent intent = new Intent(this, PayWithCardWebActivity.class);
        intent.putExtra("show_progress_bar", true);
        intent.putExtra("show_error_on_warning", false);
        startActivityForResult(intent, 4101);
    }

    public void startOneTimePurchase() {
        startPurchaseFlow(Billing.PurchaseType.OneTime);
    }

    public void startPurchaseFlow(Billing.PurchaseType billingType) {
        ArrayList<String> names = NotificationDialog.getPaymentMethods();
        // Exactly one method starts that store directly; an empty list or several methods both
        // open the picker.
        if (names.size() == 1) {
            startPurchaseWithStore(names.get(0), billingType);
        } else {
            showPaymentMethodPicker(names);
        }
    }

    public void startPurchaseWithStore(String storeId, Billing.PurchaseType billingType) {
        // Null ids and ids outside the three cases are ignored without feedback; the card case
        // opens the web payment activity and does not use billingType.
        if (storeId == null) {
            return;
        }

        switch (storeId) {
            case "google":
            case "huawei": {
                startPurchase(billingType);
                break;
            }
            case "card": {
                startCardPayment();
                break;
            }

        }
    }

    protected void queryInventory() {
        Billing.queryInventory(this, this);
    }

    protected void showPaymentError(String message) {
        // For example, with a resource text of "Error" and message "No data", the text is "Error:
        // No data"; spaces become underscores ("Error:_No_data"), then the colon does too, logging
        // "Error__No_data".
        String errorMessage = getString(R.string.alipay_payment_error_msg) + ": " + message;

        Analytics.logEvent(
                this,
                errorMessage.replace(" ", "_").replace(":", "_")
        );

        final String msg = errorMessage;
        // runOnUiThread lets callers on any thread show the dialog; it is not cancelable, so only
        // OK closes it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(BillingBaseActivity.this)
                        .setMessage(msg)
                        .setPositiveButton(R.string.btn_ok, null)
                        .setCancelable(false)
                        .show();
            }
        });
    }

    public void showPaymentMethodPicker(final ArrayList<String> paymentMethods) {
        // Posting defers the add to a later message on the calling thread's looper, and
        // commitAllowingStateLoss lets it go through after state is saved, though the dialog may
        // then be missing after a restore.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.add(NotificationDialog.newInstance(paymentMethods), NotificationDialog.TAG);
                ft.commitAllowingStateLoss();
            }
        });
    }

    public void showRedeemDialog(boolean closeOnExit) {
        LicenseManager licenseManager = LicenseManager.getInstance();
        // The first transaction removes any earlier RedeemDialog before a new one is shown under
        // the same tag.
        if (licenseManager != null && !licenseManager.isLicensed()) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment prev = getSupportFragmentManager().findFragmentByTag("RedeemDialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);
            ft.commit();

            RedeemDialog dialog = new RedeemDialog();
            Bundle args = new Bundle();
            // Passing closeOnExit through arguments keeps it across fragment recreation.
            args.putBoolean("closeOnExit", closeOnExit);
            dialog.setArguments(args);
            dialog.show(getSupportFragmentManager(), "RedeemDialog");
        }
    }

    @Override
    public void onInventoryLoaded(String sku) {
        // isGot is only read in the one-time-purchase branch below.
        boolean isGot = true;
        switch (sku) {
            case "INAPP_NONE": {
                // A previously subscribed user loses the flag; subclass state is cleared,
                // dictionary state reset, and the first dictionary opened if none is available.
                if (MSDictApp.isSubscribed(this)) {
                    MSDictApp.setSubscribed(false, this);
                    clearPurchaseState();
                    DictionaryManager.getInstance(this).resetState();
                    if (!DictionaryManager.getInstance(this).isAvailable()) {
                        DictionaryManager.getInstance(this).openFirst();
                    }
                }
                break;
            }

            case "INAPP_ID_MONTHLY":
            case "INAPP_ID_QUARTERLY":
            case "INAPP_ID_YEARLY":
            case "INAPP_ID_MONTHLY_PROMO":
            case "INAPP_ID_QUARTERLY_PROMO":
            case "INAPP_ID_YEARLY_PROMO":
            case "INAPP_ID_MONTHLY_YEARLY":
            case "INAPP_ID_MONTHLY_YEARLY_PROMO":
            case "INAPP_ID_MONTHLY_YEARLY_20":
            case "INAPP_ID_MONTHLY_YEARLY_20_PROMO": {
                // Any subscription id only sets the flag; the subscription hooks are not called
                // here.
                if (!MSDictApp.isSubscribed(this)) {
                    MSDictApp.setSubscribed(true, this);
                }
                break;
            }

            case "INAPP_ID_PERSONAL_PROMO":
            case "INAPP_ID_BULK_PROMO":
            case "INAPP_ID_NORMAL":
            case "INAPP_OTHER":
            {
                // For these ids the outcome depends on Billing.hasPurchase, not on the id; on a
                // purchase the license state is refreshed and the key set to "inapp", with any
                // exception from setLicenseKey swallowed.
                if (Billing.hasPurchase(this)) {
                    isGot = true;
                    refreshPurchaseState();
                    try {
                        LicenseManager.getInstance().setLicenseKey("inapp");
                    }
                    catch (Exception e) {
                    }
                } else {
                    isGot = false;
                }
                // save the registration status to the preferences
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor edit = prefs.edit();
                // Written each time this branch runs, true or false according to hasPurchase.
                edit.putBoolean("registered", isGot);
                edit.apply();
                break;
            }
        }

        // Runs for every sku, including ids that match no case and change no state.
        updateUi();
    }

    @Override
    public void onPurchaseCompleted(String type) {
        // "one-time" sets premium and the license key; both subscription types set the flag, then
        // call updateUi, onSubscriptionActive and onPurchaseRestored in that order. Other types
        // are ignored.
        switch (type) {
            case "one-time": {
                MSDictApp.setPremium(true, this);
                LicenseManager.getInstance().setLicenseKey("inapp");
                updateUi();
                break;
            }

            case "subscription":
            case "subscription-triple": {
                MSDictApp.setSubscribed(true, this);
                updateUi();
                onSubscriptionActive();
                onPurchaseRestored();
                break;
            }
        }
    }

    @Override
    public void onRedeemDialogDismissed(RedeemDialog dialog) {
        // The activity finishes only when the license has expired and the dialog closed without a
        // redemption.
        if (LicenseManager.getInstance().isExpired()) {
            if (!dialog.isRedeemed()) {
                finish();
            }
        }
    }
}
