package com.norreren.socialtracker.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.StoreBillingStandIn;
import com.norreren.socialtracker.Host;
import com.norreren.socialtracker.Login;
import com.norreren.socialtracker.R;
import com.norreren.socialtracker.RemoveAds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * Purchase data naming the yearly subscription. Every test that uses it pairs it with the
     * signature "c2lnbmVk" and expects the app not to count it as owned.
     */
    private static final String DATA = "{\"productId\":\"yearly_subscription\"}";

    /**
     * Gives null until the app writes the key. The tests only ever expect "yes" (ads off) or "-"
     * (ads on).
     */
    private static String noAds() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("system", 0).getString("noAds", null);
    }

    private static Purchase owned(String sku) throws Exception {
        Purchase owned = new Purchase();
        owned.add(new Product("{\"productId\":\"" + sku + "\"}", "unsigned"));
        return owned;
    }

    /** The store's stand-in, with its answer to the purchases query changed as the test says. */
    private static StoreBillingStandIn store(final Consumer<Bundle> purchases) {
        return new StoreBillingStandIn(RuntimeEnvironment.getApplication()) {
            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
                Bundle answer = super.getPurchases(apiVersion, packageName, type, token);
                purchases.accept(answer);
                return answer;
            }
        };
    }

    private static RemoveAds removeAds() throws Exception {
        Activity overview = Host.launch();
        shadowOf(overview).clickMenuItem(R.id.action_remove_ads);
        return (RemoveAds) Host.next(overview);
    }

    @Test
    public void adsRuleGivesAPromoFourteenRunsAndASubscriptionAlways() throws Exception {
        Host.boot(Host.file("1|Ann"), Host.store());
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        Host.settle();
        // Each of the first fourteen promo results keeps "yes", and the fifteenth call after the
        // loop turns it to "-", so the app counts these calls. A monthly subscription then gives
        // "yes" again even past that count.
        for (int run = 1; run <= 14; run++) {
            login.onInventoryReceived(login.getHelper(), new Inventory(0, "ok"), owned("promo"));
            assertEquals("yes", noAds());
        }
        login.onInventoryReceived(login.getHelper(), new Inventory(0, "ok"), owned("promo"));
        assertEquals("-", noAds());
        login.onInventoryReceived(login.getHelper(), new Inventory(0, "ok"), owned("monthly_subscription"));
        assertEquals("yes", noAds());
    }

    @Test
    public void anOwnedPurchaseWhoseSignatureDoesNotVerifyIsNotOwned() throws Exception {
        Host.boot(Host.file("1|Ann"), store(answer -> {
            // Only the data and signature lists get an entry; the item list stays empty.
            answer.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add(DATA);
            answer.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").add("c2lnbmVk");
        }));
        Host.launch();
        assertEquals("-", noAds());
    }

    @Test
    public void aFailedInventoryQueryLeavesTheAdsOn() throws Exception {
        Host.boot(Host.file("1|Ann"), store(answer -> answer.putInt("RESPONSE_CODE", 6)));
        Host.launch();
        assertEquals("-", noAds());
    }

    @Test
    public void subscriptionsGoThroughTheStoreAndEndUnpaid() throws Exception {
        // Records each buy request as sku/type, so the order and type of both button presses can
        // be checked.
        final List<String> asked = new ArrayList<>();
        Host.boot(Host.file("1|Ann"), new StoreBillingStandIn(RuntimeEnvironment.getApplication()) {
            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
                asked.add(sku + "/" + type);
                return super.getBuyIntent(apiVersion, packageName, sku, type, payload);
            }
        });
        RemoveAds removeAds = removeAds();
        removeAds.findViewById(R.id.buttonMonthly).performClick();
        // The buy screen must have been started for a result with code 10001. The next line
        // answers that code as cancelled, with no data.
        assertEquals(10001, shadowOf(removeAds).getLastIntentSenderRequest().requestCode);
        ((BillingActivity) removeAds).onActivityResult(10001, Activity.RESULT_CANCELED, null);

        removeAds.findViewById(R.id.buttonYearly).performClick();
        // An OK result whose data names the yearly subscription but whose signature the app must
        // reject.
        Intent signedBySomeoneElse = new Intent().putExtra("INAPP_PURCHASE_DATA", DATA)
                .putExtra("INAPP_DATA_SIGNATURE", "c2lnbmVk");
        ((BillingActivity) removeAds).onActivityResult(10001, Activity.RESULT_OK, signedBySomeoneElse);

        assertEquals(Arrays.asList("monthly_subscription/subs", "yearly_subscription/subs"), asked);
        // Neither the cancel nor the rejected purchase may show a dialog or set "yes".
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("-", noAds());
    }

    @Test
    public void withoutABillingServiceSubscriptionsAreNotSupported() throws Exception {
        // With a null service, the yearly button must show the dialog below and start no buy
        // screen.
        Host.boot(Host.file("1|Ann"), null);
        RemoveAds removeAds = removeAds();
        removeAds.findViewById(R.id.buttonYearly).performClick();
        assertEquals("Subsciptions not supported on your device!",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(removeAds).getLastIntentSenderRequest());
    }
}
