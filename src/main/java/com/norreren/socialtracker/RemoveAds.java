/*
 * Subscription purchase screen. onCreate sets up the billing helper, and two buttons start the
 * monthly or yearly subscription flow through launchSubscription. onActivityResult offers each
 * result to the helper first and passes it to super only when the helper does not consume it. The
 * helper is disposed in onDestroy.
 */
package com.norreren.socialtracker;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.norreren.socialtracker.billing.BillingActivity;
import com.norreren.socialtracker.billing.BillingHelper;

public class RemoveAds extends BillingActivity {
    BillingHelper iabHelper = null;

    Button monthlyButton;
    Button yearlyButton;

    DatabaseHelper databaseUpgrader;
    private MenuActionHandler menuHandler;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d("Profile Detective IAB", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Once the helper has been disposed or was never set, results are not passed on anywhere,
        // including to super.
        if (iabHelper == null) {
            return;
        }

        // Pass on the activity result to the helper for handling
        if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {// not handled, so handle it ourselves (here's where you'd perform any handling of
            // activity results not related to in-app billing...
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d("Profile Detective IAB", "onActivityResult handled by IABUtil.");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FontHelper.setDefaultFont(this, "MONOSPACE", "fonts/PatuaOne_Regular.ttf");
        setContentView(R.layout.activity_remove_ads);

        Toolbar toolbar = findViewById(R.id.toolbar);
        menuHandler = new MenuActionHandler();

        setSupportActionBar(toolbar);

        // The helper is read after setupBilling has run.
        setupBilling(true, false);

        // Setup IAB
        iabHelper = getHelper();
        iabHelper.setDebugLogging(false);

        databaseUpgrader = new DatabaseHelper(this, null, null, 1);


        monthlyButton = findViewById(R.id.buttonMonthly);
        yearlyButton = findViewById(R.id.buttonYearly);

        // Both buttons run the same checks and differ only in the product id passed to
        // launchSubscription.
        monthlyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!iabHelper.subscriptionsSupported()) {
                    showAlert("Subsciptions not supported on your device!");
                    return;
                }
                if (iabHelper != null) {
                    iabHelper.flagEndAsync();
                }
                launchSubscription(RemoveAds.this, "monthly_subscription");
            }
        });

        yearlyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!iabHelper.subscriptionsSupported()) {
                    showAlert("Subsciptions not supported on your device!");
                    return;
                }
                if (iabHelper != null) {
                    iabHelper.flagEndAsync();
                }
                launchSubscription(RemoveAds.this, "yearly_subscription");
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        if (menuHandler == null) {
            menuHandler = new MenuActionHandler();
        }

        menuHandler.handleItem(id, this);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();


        // very important:
        Log.d("Profile Detective IAB", "Destroying helper.");
        // Disposing releases the helper's billing connection, and nulling it makes a later result
        // return early in onActivityResult.
        if (iabHelper != null) {
            iabHelper.dispose();
            iabHelper = null;
        }
    }
}
