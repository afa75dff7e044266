/*
 * Wraps the billing service's binder calls so the app has one place to set up billing, check what
 * it owns, and start a purchase. startSetup must finish before the other calls work: until the
 * service connects, service is null and they fail at once. asyncOperation, set by flagStartAsync
 * and cleared by flagEndAsync, lets only one inventory query or purchase run at a time. dispose
 * sets a flag that stops callbacks still on their way.
 */
package com.norreren.socialtracker.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the store's in-app billing service (API 3) through its binder interface: setup, the
 * owned purchases, and the purchase flow, whose answer comes back through handleActivityResult.
 * A purchase whose signature doesn't verify against the app's public key is not owned. One
 * asynchronous operation runs at a time; listeners are called on the main thread.
 */
public class BillingHelper
{
    /**
     * Positive codes come from the billing service. Negative codes are the helper's own, so the
     * two sets can't collide inside an Inventory.
     */
    static final int OK = 0;
    static final int BILLING_UNAVAILABLE = 3;
    static final int ERROR = 6;
    static final int REMOTE_EXCEPTION = -1001;
    static final int BAD_RESPONSE = -1002;
    static final int VERIFICATION_FAILED = -1003;
    static final int SEND_INTENT_FAILED = -1004;
    static final int USER_CANCELLED = -1005;
    static final int NOT_AVAILABLE = -1009;
    static final int BUSY = -1010;

    public interface SetupListener
    {
        void onSetupFinished(Inventory result);
    }

    public interface InventoryListener
    {
        void onInventoryQueryFinished(Inventory result, Purchase inventory);
    }

    public interface PurchaseListener
    {
        void onPurchaseFinished(Inventory result, Product product);
    }

    /** Nothing consumable is sold, so no consumption is ever reported. */
    public interface ConsumeListener
    {
    }

    private final Context context;
    private final String publicKey;
    /**
     * Posts the inventory results back to the main thread from the worker thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean debugLog;
    private String debugTag = "BillingHelper";

    private IInAppBillingService service;
    private ServiceConnection connection;
    private boolean subscriptions;
    /**
     * Set only by dispose and never cleared, so the helper can't be set up again after that.
     */
    private boolean disposed;
    /**
     * Holds the name of the running operation, or null when none is running. It is read and
     * written only in synchronized methods, because the worker thread clears it.
     */
    private String asyncOperation;

    /**
     * These are remembered across the purchase screen, so handleActivityResult can match the
     * answer to the request and call the right listener.
     */
    private int requestCode;
    private PurchaseListener purchaseListener;

    public BillingHelper(Context context, String base64PublicKey)
    {
        this.context = context.getApplicationContext();
        this.publicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable, String tag)
    {
        debugLog = enable;
        debugTag = tag;
    }

    public void setDebugLogging(boolean enable)
    {
        debugLog = enable;
    }

    private void log(String msg)
    {
        if (debugLog)
            Log.d(debugTag, msg);
    }

    /**
     * Binds to the store's billing service. Where none resolves, the listener gets a failure at
     * once; otherwise once the service has said whether it supports in-app items and
     * subscriptions.
     */
    public void startSetup(final SetupListener listener)
    {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services == null || services.isEmpty()) {
            listener.onSetupFinished(new Inventory(BILLING_UNAVAILABLE, "Billing service unavailable on device."));
            return;
        }

        connection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder)
            {
                // The binding may complete after dispose. Returning here keeps a disposed helper
                // from storing a service or calling the listener.
                if (disposed) return;
                service = IInAppBillingService.Stub.asInterface(binder);
                String packageName = context.getPackageName();
                try {
                    int response = service.isBillingSupported(3, packageName, "inapp");
                    // Subscriptions are checked only when in-app billing is supported, because of
                    // the short-circuit; otherwise subscriptions stays false.
                    subscriptions = response == OK && service.isBillingSupported(3, packageName, "subs") == OK;
                    log("Setup finished, response " + response + ", subscriptions " + subscriptions);
                    listener.onSetupFinished(new Inventory(response,
                            response == OK ? "Setup successful." : "Billing v3 not supported."));
                } catch (Exception e) {
                    listener.onSetupFinished(new Inventory(REMOTE_EXCEPTION, "Error while setting up in-app billing."));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                service = null;
            }
        };
        // bindService can return false even when the service resolved. connection is cleared so
        // that dispose does not unbind a connection that never bound.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            connection = null;
            listener.onSetupFinished(new Inventory(BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    public boolean subscriptionsSupported()
    {
        return subscriptions;
    }

    private synchronized boolean flagStartAsync(String operation)
    {
        // The first caller wins. A second caller gets false and reports BUSY, or the purchase-flow
        // equivalent, to its listener instead of waiting.
        if (asyncOperation != null) {
            log("Can't start " + operation + ": " + asyncOperation + " is in progress.");
            return false;
        }
        asyncOperation = operation;
        return true;
    }

    /** Ends the operation in progress, so that a new one can start. */
    public synchronized void flagEndAsync()
    {
        asyncOperation = null;
    }

    /**
     * Reads the owned in-app items and, where supported, subscriptions off the main thread. The
     * SKU details aren't asked for: nothing reads them.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final InventoryListener listener)
    {
        // A missing service is reported as BUSY too, so a caller before setup or after dispose
        // gets a failure and not an exception.
        if (service == null || !flagStartAsync("refresh inventory")) {
            listener.onInventoryQueryFinished(new Inventory(BUSY, "Can't refresh the inventory now."), null);
            return;
        }
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                Purchase owned = new Purchase();
                Inventory result = new Inventory(OK, "Inventory refresh successful.");
                try {
                    queryPurchases(owned, "inapp");
                    if (subscriptions)
                        queryPurchases(owned, "subs");
                } catch (BillingResultException e) {
                    result = e.getResult();
                }
                // The flag is cleared on the worker thread before the result is posted, so a
                // listener can start another operation right away.
                flagEndAsync();
                final Inventory finalResult = result;
                // The listener gets the owned items only on success. On any failure it gets null.
                final Purchase finalOwned = result.isSuccess() ? owned : null;
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // A result that arrives after dispose is dropped.
                        if (!disposed)
                            listener.onInventoryQueryFinished(finalResult, finalOwned);
                    }
                });
            }
        }).start();
    }

    private void queryPurchases(Purchase owned, String itemType) throws BillingResultException
    {
        String token = null;
        // The service returns owned items in pages. A non-empty continuation token means another
        // page follows, and it is passed back to get that page.
        do {
            Bundle answer;
            try {
                answer = service.getPurchases(3, context.getPackageName(), itemType, token);
            } catch (Exception e) {
                throw new BillingResultException(REMOTE_EXCEPTION, "Error refreshing inventory.", e);
            }
            int response = answer.getInt("RESPONSE_CODE");
            ArrayList<String> data = answer.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = answer.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The data and signature lists pair up by index, so unequal sizes make the whole
            // answer unusable. An OK code with bad lists becomes BAD_RESPONSE.
            if (response != OK || data == null || signatures == null || data.size() != signatures.size())
                throw new BillingResultException(response == OK ? BAD_RESPONSE : response, "Error refreshing inventory.");

            for (int i = 0; i < data.size(); i++) {
                try {
                    Product product = new Product(data.get(i), signatures.get(i));
                    // A purchase whose signature doesn't verify is skipped and the query still
                    // succeeds. Data that doesn't parse fails the whole query.
                    if (product.isSignedBy(publicKey))
                        owned.add(product);
                    else
                        log("Purchase signature doesn't verify: " + data.get(i));
                } catch (Exception e) {
                    throw new BillingResultException(BAD_RESPONSE, "Bad purchase data.", e);
                }
            }
            token = answer.getString("INAPP_CONTINUATION_TOKEN");
        } while (token != null && !token.isEmpty());
    }

    /**
     * Asks the service for the store's purchase screen and opens it; the screen's answer arrives
     * through handleActivityResult with the same request code.
     */
    public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
                                   PurchaseListener listener, String payload)
    {
        // Subscriptions can only be bought when setup found them supported.
        if (service == null || ("subs".equals(itemType) && !subscriptions)) {
            listener.onPurchaseFinished(new Inventory(NOT_AVAILABLE, "Purchases of " + itemType + " are not available."), null);
            return;
        }
        if (!flagStartAsync("launchPurchaseFlow")) {
            listener.onPurchaseFinished(new Inventory(BUSY, "Another billing operation is in progress."), null);
            return;
        }
        try {
            Bundle answer = service.getBuyIntent(3, context.getPackageName(), sku, itemType, payload);
            int response = answer.getInt("RESPONSE_CODE");
            if (response != OK) {
                // Every exit before the purchase screen opens clears the flag. Once the screen is
                // open, the flag stays set until handleActivityResult.
                flagEndAsync();
                listener.onPurchaseFinished(new Inventory(response, "Unable to buy " + sku + "."), null);
                return;
            }
            PendingIntent buyIntent = answer.getParcelable("BUY_INTENT");
            this.requestCode = requestCode;
            this.purchaseListener = listener;
            // The flag values of 0 add nothing to the new Intent.
            activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            flagEndAsync();
            purchaseListener = null;
            listener.onPurchaseFinished(new Inventory(SEND_INTENT_FAILED, "Failed to open the purchase screen."), null);
        }
    }

    /**
     * Takes the purchase screen's answer. Returns false for results of other requests. Only a
     * completed purchase whose signature verifies reaches the listener as a success.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Once purchaseListener is cleared, a second delivery of the same answer is refused, so
        // the listener hears about each purchase only once.
        if (requestCode != this.requestCode || purchaseListener == null)
            return false;

        PurchaseListener listener = purchaseListener;
        purchaseListener = null;
        flagEndAsync();

        // A missing RESPONSE_CODE counts as OK, and missing data counts as ERROR.
        int response = data == null ? ERROR : data.getIntExtra("RESPONSE_CODE", OK);
        if (resultCode != Activity.RESULT_OK || response != OK) {
            // A cancelled screen reports USER_CANCELLED whatever its code. For example, RESULT_OK
            // with RESPONSE_CODE 1 reports 1.
            listener.onPurchaseFinished(new Inventory(resultCode == Activity.RESULT_CANCELED ? USER_CANCELLED : response,
                    "Purchase not completed."), null);
            return true;
        }

        Product product;
        try {
            product = new Product(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
        } catch (Exception e) {
            listener.onPurchaseFinished(new Inventory(BAD_RESPONSE, "Bad purchase data."), null);
            return true;
        }
        if (!product.isSignedBy(publicKey)) {
            listener.onPurchaseFinished(new Inventory(VERIFICATION_FAILED, "Signature verification failed for " + product.getSku() + "."), null);
            return true;
        }
        listener.onPurchaseFinished(new Inventory(OK, "Purchase successful."), product);
        return true;
    }

    /** Unbinds from the service. Later calls do nothing. */
    public void dispose()
    {
        // disposed is set first, so callbacks that run afterwards see it and stop.
        disposed = true;
        purchaseListener = null;
        if (connection != null) {
            context.unbindService(connection);
            connection = null;
        }
        service = null;
    }
}
