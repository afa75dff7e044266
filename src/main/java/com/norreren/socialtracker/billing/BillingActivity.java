/*
 * Base activity that ties a BillingHelper to its lifecycle and reports outcomes through hooks that
 * subclasses can override. setupBilling creates and stores the helper and starts setup; on success
 * it queries inventory asynchronously, and inventoryListener passes the result to
 * onInventoryReceived, which sets the promo, monthly and yearly owned flags. Purchases use request
 * code 10001, and onActivityResult hands results with that code to the helper, which was given
 * purchaseListener. Every listener quits once helper is null, which onDestroy sets after disposing
 * it, and the destroyed flag stops showAlert from building dialogs afterwards.
 */
package com.norreren.socialtracker.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.util.ArrayList;

public abstract class BillingActivity extends AppCompatActivity
{
    final String logTag = "Profile Detective IAB";
    /**
     * Cleared in onCreate and set at the end of onDestroy; showAlert checks it so no dialog is
     * built for a destroyed activity.
     */
    boolean destroyed = false;

    // Whether each product is owned
    protected boolean promoPurchased = false;
    /**
     * All three stay false until onInventoryReceived runs, and they go false again when a product
     * is missing or fails verifyDeveloperPayload.
     */
    protected boolean monthlyPurchased = false;
    protected boolean yearlyPurchased = false;

    // The helper object
    private BillingHelper helper;

    // Called when the inventory query finishes
    BillingHelper.InventoryListener inventoryListener = new BillingHelper.InventoryListener()
    {
        // The Inventory argument carries success or failure, and the Purchase argument is what
        // onInventoryReceived reads products from. A failure always shows an alert, regardless of
        // showErrors, and goes to onSetupFailed instead.
        public void onInventoryQueryFinished(Inventory result, Purchase inventory)
        {
            // if we were disposed of in the meantime, quit.
            if (helper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                logError("Failed to query inventory: " + result);

                onSetupFailed(helper);
                return;
            }

            onInventoryReceived(helper, result, inventory);
        }
    };

    BillingHelper.ConsumeListener consumeListener = new BillingHelper.ConsumeListener()
    {
    };

    // Called when a purchase flow completes
    BillingHelper.PurchaseListener purchaseListener = new BillingHelper.PurchaseListener()
    {
        public void onPurchaseFinished(Inventory result, Product product) {
            if (helper == null) return;
            if (result.isFailure()) {
                // onPurchaseError is empty here, so both codes are ignored unless a subclass
                // overrides it.
                onPurchaseError(helper, 101);  // purchase failed
                return;
            }

            if (!verifyDeveloperPayload(product)) {
                onPurchaseError(helper, 102); // purchase not verified
                return;
            } else {
                // Check which product was purchased and do what is necessary
                if (product.getSku().equals("monthly_subscription") ||
                        product.getSku().equals("yearly_subscription")) {
                    showAlert("Thank you for subscribing!");

                    // Only the two subscription SKUs turn ads off, by writing noAds = "yes" to the
                    // private "system" preferences; a "promo" purchase changes nothing here.
                    SharedPreferences prefs = getSharedPreferences("system", MODE_PRIVATE);

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("noAds", "yes");
                    editor.apply();

                }
            }
        }
    };

    protected BillingHelper getHelper()
    {
        return helper;
    }

    protected void launchSubscription(Activity activity, String sku)
    {
        // Subscriptions use the "subs" type.
        launchPurchaseFlow(activity, sku, "subs");
    }

    protected void launchPurchaseFlow(Activity activity, String productId, String inappType)
    {
        BillingHelper helper = getHelper();

        // Does nothing when setup has not stored a helper or onDestroy has cleared it. The request
        // code 10001 must match the one onActivityResult checks, or the result never reaches the
        // helper.
        if (helper != null)
            helper.launchPurchaseFlow(activity, productId, inappType, 10001, purchaseListener, "");
    }

    /**
     * Empty hooks for subclasses.
     */
    public void onSetupFailed(BillingHelper helper) {}

    void onPurchaseError(BillingHelper helper, int errorCode) {}

    public void onInventoryReceived(BillingHelper helper, Inventory result, Purchase inventory)
    {
        // A product counts as owned only if it is present and passes verifyDeveloperPayload; each
        // query overwrites all three flags.
        Product promoProduct = inventory.getProduct("promo");
        promoPurchased = (promoProduct != null && verifyDeveloperPayload(promoProduct));

        Product monthlyProduct = inventory.getProduct("monthly_subscription");
        monthlyPurchased = (monthlyProduct != null && verifyDeveloperPayload(monthlyProduct));

        Product yearlyProduct = inventory.getProduct("yearly_subscription");
        yearlyPurchased = (yearlyProduct != null && verifyDeveloperPayload(yearlyProduct));
    }

    /**
     * Gates only the setup-failure message in setupBilling; logError itself always shows an alert.
     */
    private boolean showErrors;

    protected void showAlert(String message)
    {
        if (destroyed) {
            Log.d(logTag, "NOTE: IabActivity.alert called after onDestroy. Message: " + message);

            return;
        }
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(logTag, "Showing alert dialog: " + message);
        bld.create().show();

    }

    protected void setupBilling(final boolean queryInventory, boolean showErrors)
    {
        // queryInventory adds the three known SKUs to the inventory query; without it
        // additionalSkus stays null.
        setShowErrors(showErrors);
        try
        {
            String base64EncodedPublicKey =  "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAuV01k3q1cOxbfJMLnq7Jutr9voCBJDoirHArAvq4PlvHxeHapW2CeQiaseFOTB6NY4HqWAOzML5MF/SI9iRVByVUzo1rqVl2FdFVGayp1PIgLZRI1telUrlxzTUVai302j/z7j1LsVHoomBGVOyXMdrKQx8KOC+zVdjnx/TqW1GXxuXtPmLm2wyjT76sVdPR+WQ/Q6cHKY2zwqffHlYpNKSSNYQy9nPxZXJGNt9m4h+vtiZw0tfY7ZMJHDNp0u2y6KHtlVdL+INy/L0tdsDwhZdxVNK9Ztm/0HBC1+nbpwhZa7s0LLFm4aymWBYT86Avnz9vpNvRPD69CLh6XP+b1wIDAQAB";

            BillingHelper helper = new BillingHelper(this, base64EncodedPublicKey);
            // Stored before startSetup so the setup callback and the catch block can reach it
            // through the field.
            setHelper(helper);

            helper.enableDebugLogging(false, logTag);

            helper.startSetup(new BillingHelper.SetupListener()
            {
                public void onSetupFinished(Inventory result)
                {
                    if (!result.isSuccess())
                    {
                        if (BillingActivity.this.showErrors)
                            logError("Problem setting up in-app billing: " + result);

                        // Receives whatever helper is stored, which is null if onDestroy has
                        // already run.
                        onSetupFailed(getHelper());
                        return;
                    }

                    // Setup can finish after onDestroy has cleared the helper; in that case no
                    // query is made.
                    if (BillingActivity.this.helper == null) return;

                    // Hooray, IAB is fully set up. Now, let's get an inventory of stuff we own.
                    // gets a list of your already purchased items, promotional available item & subscriptions.
                    ArrayList<String> additionalSkus = null;

                    if (queryInventory)
                    {
                        ArrayList<String> additionalSkuList = new ArrayList<>();
                        additionalSkuList.add("promo");
                        additionalSkuList.add("monthly_subscription");
                        additionalSkuList.add("yearly_subscription");
                        additionalSkus = additionalSkuList;
                    }

                    BillingActivity.this.helper.queryInventoryAsync(true, additionalSkus, inventoryListener);
                }
            });
        }
        catch (Throwable t)
        {
            logError("Exception while setting up in-app billing: " + t.toString());

            // onSetupFailed is called only if the helper was stored before the throw.
            BillingHelper helper = getHelper();

            if (helper != null)
                onSetupFailed(helper);
        }
    }

    /**
     * Its result decides error 102 for each purchase and the three owned flags for each inventory
     * product.
     */
    public boolean verifyDeveloperPayload(Product product)
    {
        String payload = product.getDeveloperPayload();

        return true; // The payload is not checked; every purchase is accepted.
    }

    protected void setHelper(BillingHelper helper)
    {
        this.helper = helper;
    }

    protected void logError(String msg)
    {
        Log.e(logTag, "**** In-App Billing Error: " + msg);
        // Every error is both logged and shown, though showAlert skips the dialog after onDestroy.
        showAlert("Error: " + msg);
    }

    public void setShowErrors(boolean showErrors)
    {
        this.showErrors = showErrors;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // For 10001, the superclass is called only when a helper exists and does not handle the
        // result; with no helper the result reaches neither. Any other code goes straight to the
        // superclass.
        if (requestCode == 10001)
        {
            BillingHelper helper = this.helper;

            if (helper != null && !helper.handleActivityResult(requestCode, resultCode, data))
                super.onActivityResult(requestCode, resultCode, data);
        }
        else
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        destroyed = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Copied to a local before disposal; nulling the field makes any pending listener return
        // early.
        BillingHelper helper = this.helper;

        if (helper != null)
        {
            helper.dispose();

            this.helper = null;
        }

        // Set last, after both the superclass and the helper have been torn down.
        destroyed = true;
    }
}
