/*
 * Manages the in-app purchase of a pro upgrade through IabHelper, as a lazily created singleton
 * tied to the current activity. onStart keeps the activity weakly, reads the billing public key
 * from the application metadata and, if that key is non-empty, creates the helper and starts
 * setup. The setup listener then checks ownership of either pro SKU and stores the answer in a
 * preference. purchaseInapp launches a purchase flow whose result must come back through
 * handleBillingActivityResult. A successful purchase sets the same preference, sends an event,
 * shuts ads down and reports analytics.
 */
package com.garlano.ituner.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.ad.AdManager;
import com.garlano.ituner.analytics.AnalyticsManager;
import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.utils.vending.IabException;
import com.garlano.ituner.utils.vending.IabHelper;
import com.garlano.ituner.utils.vending.IabResult;
import com.garlano.ituner.utils.vending.Inventory;
import com.garlano.ituner.utils.vending.Purchase;
import com.garlano.ituner.utils.vending.SkuDetails;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class BillingManager {

    private static final String TAG = BillingManager.class.getSimpleName();

    /**
     * Owning either SKU counts as owning the pro upgrade when setup checks the inventory.
     */
    public static final String PRO_UPGRADE_SKU = "pro_upgrade",
            PRO_UPGRADE_SALE_SKU = "pro_upgrade_sale";

    /**
     * Request code for launchPurchaseFlow; the matching activity result has to be passed to
     * handleBillingActivityResult.
     */
    public static final int IN_APP_PURCHASE_REQUEST = 10001;

    private static BillingManager sInstance;

    private IabHelper mBillingHelper;
    /**
     * Empty until onStart reads it; while it is empty no helper is created and shouldUseInApp
     * returns false.
     */
    private String mBase64PublicKey = "";

    /**
     * Held weakly so the long-lived singleton does not keep a finished activity alive; get() may
     * return null.
     */
    private WeakReference<Activity> mActivity;

    private IabHelper.OnIabPurchaseFinishedListener mOnIabPurchaseFinishedListener = new
            IabHelper.OnIabPurchaseFinishedListener() {
                @Override
                public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                    // A failed result or a null purchase changes nothing.
                    if (result.isSuccess() && purchase != null) {
                        Preferences.setBooleanSetting(R.string.pref_key_other_did_buy_inapp, true);
                        EventsHelper.sendEvent(mActivity.get(), "com.garlano.mytuner.events.IN_APP_SUCCESSFUL");

                        AdManager.getInstance().onDestroy();

                        try {
                            ArrayList<String> skus = new ArrayList<>();
                            skus.add(purchase.getSku());

                            // Inventory is queried again with details for just the bought SKU, to
                            // get its title, price and currency for analytics.
                            SkuDetails skuDetails = mBillingHelper.queryInventory(true, skus)
                                    .getSkuDetails(purchase.getSku());

                            if (skuDetails != null) {
                                // The price comes in micros, so dividing by one million gives
                                // currency units: 1990000 micros is reported as 1.99.
                                AnalyticsManager.getInstance().reportEcommerceTransaction(purchase.getOrderId(),
                                        purchase.getSku(), skuDetails.getTitle(),
                                        skuDetails.getMicrosPrice() / 1000000F,
                                        skuDetails.getCurrencyCode());
                            }
                        } catch (IabException e) {
                            // A failed details query only skips the transaction report; the
                            // purchase preference is already stored.
                            e.printStackTrace();
                        }

                        // Checkout step 3 is reported whether or not the transaction report was
                        // sent.
                        AnalyticsManager.getInstance().reportEcommerceCheckoutStep(3);
                    }
                }
            };
    private IabHelper.OnIabSetupFinishedListener mOnIabSetupFinishedListener = new
            IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    // The null check covers a helper that was never created.
                    if (result.isSuccess() && mBillingHelper != null) {
                        Log.d(TAG, "In-app Billing is set up OK");

                        try {
                            ArrayList<String> ownedItems = new ArrayList<>();
                            ownedItems.add(PRO_UPGRADE_SKU);
                            ownedItems.add(PRO_UPGRADE_SALE_SKU);

                            // Queries both pro SKUs; owning either marks the app as bought, and
                            // owning neither sets the preference to false, so the stored flag is
                            // refreshed on each successful setup.
                            Inventory inventory = mBillingHelper.queryInventory(true, ownedItems);
                            if (inventory.hasPurchase(PRO_UPGRADE_SKU) || inventory.hasPurchase(PRO_UPGRADE_SALE_SKU)) {
                                Log.d(TAG, "inventory.hasPurchase() == true");
                                Preferences.setBooleanSetting(R.string.pref_key_other_did_buy_inapp, true);
                                EventsHelper.sendEvent(mActivity.get(), "com.garlano.mytuner.events.IN_APP_SUCCESSFUL");

                                // Ads are torn down for owners, as they are after a fresh
                                // purchase.
                                AdManager.getInstance().onDestroy();
                            } else {
                                Log.d(TAG, "inventory.hasPurchase() == false");
                                Preferences.setBooleanSetting(R.string.pref_key_other_did_buy_inapp, false);
                            }
                        } catch (Exception e) {
                            // Any failure here leaves the stored preference unchanged.
                            Log.e(TAG, "onIabSetupFinished", e);
                        }
                    } else {
                        Log.e(TAG, "In-app Billing setup failed: " + result);
                    }
                }
            };

    private BillingManager() {
    }

    public static BillingManager getInstance() {
        if (sInstance == null) {
            sInstance = new BillingManager();
        }

        return sInstance;
    }

    public void onStart(Activity activity) {
        mActivity = new WeakReference<>(activity);

        MyApplication application = MyApplication.getInstance();
        Bundle metadata = application.getMetadataBundle();
        if (metadata == null) {
            // Missing metadata is fatal: an Error is thrown instead of carrying on without
            // billing.
            throw new Error("could not access metadata");
        }

        // A missing key entry falls back to an empty string, which leaves billing off.
        mBase64PublicKey = metadata.getString(application.getString(R.string
                .manifest_key_app_def_billing_public_key), "");

        setupBillingHelper(activity);
    }

    public void onStop() {
        if (mBillingHelper != null) {
            try {
                mBillingHelper.dispose();
            } catch (Exception e) {
                // Dispose failures are ignored
            }
        }
    }

    private void setupBillingHelper(Context context) {
        try {
            // With an empty or null key no helper is created here, and purchaseInapp,
            // handleBillingActivityResult and onStop each skip work through their null checks.
            if (mBase64PublicKey != null && !mBase64PublicKey.isEmpty()) {
                mBillingHelper = new IabHelper(context, mBase64PublicKey);
                mBillingHelper.startSetup(mOnIabSetupFinishedListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void purchaseInapp(String productId) {
        try {
            // If onStart never ran, mActivity is null and the resulting exception is caught and
            // logged below; the product id is passed both as the SKU and as the final extra
            // argument.
            if (mBillingHelper != null && mActivity.get() != null) {
                mBillingHelper.launchPurchaseFlow(mActivity.get(), productId, IN_APP_PURCHASE_REQUEST, mOnIabPurchaseFinishedListener, productId);
            }
        } catch (Exception e) {
            Log.e(TAG, "error when buying inapp", e);
        }
    }

    public void handleBillingActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e(TAG, "handleBillingActivityResult(" + requestCode + ", " + resultCode + ", data);");
        // Results arriving before a helper exists are only logged.
        if (mBillingHelper != null)
            mBillingHelper.handleActivityResult(requestCode, resultCode, data);
    }

    public String getAppPublicKey() {
        return mBase64PublicKey;
    }

    /**
     * True exactly when a non-empty public key was loaded, the same condition setupBillingHelper
     * uses before creating a helper.
     */
    public boolean shouldUseInApp() {
        return (mBase64PublicKey != null && !mBase64PublicKey.isEmpty());
    }
}
