/*
 * Lets the user into the main screen only once two separate conditions hold: a mobile Facebook
 * page has finished loading while signed in, and the billing inventory has been resolved. onCreate
 * wipes cookies when the intent carries a "logout" extra, then runs a connectivity check. If
 * online, the check's callback loads the WebView and starts billing setup in parallel. If offline,
 * it shows a dialog and a retry button. Each side sets its flag (pageLoaded or billingReady) and
 * calls openOverviewIfReady, so whichever finishes second opens Overview.
 */
package com.norreren.socialtracker;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norreren.socialtracker.billing.BillingActivity;
import com.norreren.socialtracker.billing.BillingHelper;
import com.norreren.socialtracker.billing.Inventory;
import com.norreren.socialtracker.billing.Purchase;

public class Login extends BillingActivity implements ConnectivityCheckTask.ConnectionCallback {

    WebView webView;
    TextView textView;
    ImageView appImage;
    TextView appNameText;
    TextView loadingText;
    ProgressBar progressBar;
    Button loginButton;
    AlertDialog noInternetDialog;

    /**
     * Set in setupHelper and released in onDestroy; stays null when the device was offline and the
     * WebView never loaded.
     */
    BillingHelper iabHelper = null;
    boolean billingReady = false;
    boolean pageLoaded = false;

    /**
     * Builds a fresh task on every call, because an AsyncTask instance can be executed only once;
     * the result comes back through onResult.
     */
    private void runLoginCheck() {
        ConnectivityCheckTask task = new ConnectivityCheckTask();
        task.setCallback(this);
        task.execute("1");
    }

    /**
     * On API 22 and up, the asynchronous removal is followed by flush so the wipe reaches storage.
     * Older versions route the removal through CookieSyncManager, and sync pushes it out.
     */
    private void clearCookies() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {

            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();

        } else {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(this);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    /**
     * Switches between two mutually exclusive groups: the web content with its label, and the
     * splash made of the name, image, progress bar and loading text.
     */
    private void showWebView(boolean show) {
        if (show) {
            textView.setVisibility(View.VISIBLE);
            webView.setVisibility(View.VISIBLE);
            appNameText.setVisibility(View.GONE);
            appImage.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            loadingText.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.GONE);
            webView.setVisibility(View.GONE);
            appNameText.setVisibility(View.VISIBLE);
            appImage.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            loadingText.setVisibility(View.VISIBLE);
        }
    }

    private void loadWebView() {

        // Billing setup starts before the page request, so the inventory and the page load run at
        // the same time.
        setupHelper();

        webView.loadUrl("https://m.facebook.com/find-friends/browser/");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {

                // Login and checkpoint pages need the user to act, so only these make the WebView
                // visible.
                if (url.contains("facebook.com/login") || url.contains("facebook.com/checkpoint")) {
                    showWebView(true);
                } else if (url.contains("facebook.com/logout") || url.contains("facebook.com/?stype")) {
                    view.loadUrl("https://m.facebook.com/find-friends/browser/");
                } else {
                    // Only the first signed-in page finish counts; later finishes from redirects
                    // do nothing, so Overview cannot be started twice from this side.
                    if (!pageLoaded) {
                        pageLoaded = true;
                        openOverviewIfReady();
                    }
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Every navigation hides the WebView again, so a login page becomes visible only
                // after it has finished loading.
                showWebView(false);
            }
        });
    }

    private void setupHelper() {
        setupBilling(true, false);

        iabHelper = getHelper();
        iabHelper.setDebugLogging(false);
    }

    /**
     * Called from both the page callback and the billing callbacks; whichever call finds both
     * flags true starts Overview. finish drops Login from the back stack.
     */
    private void openOverviewIfReady() {
        if (pageLoaded && billingReady) {
            startActivity(new Intent(Login.this, Overview.class));
            Login.this.finish();
        }
    }

    /**
     * The dialog exists only after an offline result, hence the null check.
     */
    private void dismissDialog() {
        if (noInternetDialog != null && noInternetDialog.isShowing()) {
            noInternetDialog.dismiss();
        }
    }

    @Override
    public void onSetupFailed(BillingHelper iabHelper) {
        super.onSetupFailed(iabHelper);
        // A failed setup is treated as no purchase ("-"), but billingReady is still set so the
        // user is not held on this screen.
        SharedPreferences.Editor prefs = getSharedPreferences("system", MODE_PRIVATE).edit();
        prefs.putString("noAds", "-");
        prefs.apply();
        billingReady = true;
        openOverviewIfReady();
    }

    @Override
    public void onInventoryReceived(BillingHelper iabHelper, Inventory inventory, Purchase premiumPurchase) {
        super.onInventoryReceived(iabHelper, inventory, premiumPurchase);
        SharedPreferences appPrefs = getSharedPreferences("system", 0);
        SharedPreferences.Editor prefs = appPrefs.edit();
        String adsStatus;

        // An active monthly or yearly purchase always gives "yes"; the promo counter is only
        // consulted without one.
        if (!monthlyPurchased && !yearlyPurchased) {

            // The first time a promo purchase is seen, the counter is stored as 1 and ads are off.
            if (!appPrefs.contains("promoCode")) {
                if (promoPurchased) {
                    prefs.putInt("promoCode", 1);
                    adsStatus = "yes";
                } else {
                    adsStatus = "-";
                }

            } else {
                // The counter rises on each inventory result while below 14. Trace: stored 1 gives
                // 2 and "yes", and stored 13 gives 14 and "yes". Stored 14 gives "-", so a promo
                // yields fourteen ad-free results including the first.
                int currentPromoVal = appPrefs.getInt("promoCode", 10);
                if (currentPromoVal < 14) {
                    prefs.putInt("promoCode", (currentPromoVal + 1));
                    adsStatus = "yes";
                } else {
                    adsStatus = "-";
                }
            }

        } else {
            adsStatus = "yes";
        }

        // Overview reads "noAds" from the same "system" file in its onCreate, so it is written
        // before openOverviewIfReady can start it.
        prefs.putString("noAds", adsStatus);
        prefs.apply();
        billingReady = true;
        openOverviewIfReady();
    }

    @Override
    public void onResult(final boolean isOnline) {

        // The callback may arrive off the UI thread, so view work is posted; a finishing activity
        // is skipped to avoid touching torn-down views.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (isFinishing()) {
                    return;
                }

                if (isOnline) {
                    loadWebView();
                } else {

                    // The spinner is replaced by the login button, whose click reruns the
                    // connectivity check.
                    progressBar.setVisibility(View.GONE);
                    loadingText.setVisibility(View.GONE);
                    loginButton.setVisibility(View.VISIBLE);

                    // create a dialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(Login.this, R.style.MyDialogTheme);
                    LayoutInflater inflater = Login.this.getLayoutInflater();
                    View dialogLayout = inflater.inflate(R.layout.dialog_no_internet, null);
                    builder.setView(dialogLayout);

                    // dialog button listener
                    Button okButton = dialogLayout.findViewById(R.id.buttonOk);
                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!isFinishing()) {
                                dismissDialog();
                            }
                        }
                    });

                    builder.setCancelable(true);
                    // Kept in a field so dismissDialog, here and in onDestroy, can close it before
                    // the window goes away.
                    noInternetDialog = builder.show();
                }

            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        textView = findViewById(R.id.textView);
        appNameText = findViewById(R.id.appName);
        appImage = findViewById(R.id.appImage);
        loadingText = findViewById(R.id.textViewLoading);
        progressBar = findViewById(R.id.progressBar);

        webView = findViewById(R.id.webView);
        webView.setVisibility(View.GONE);

        loginButton = findViewById(R.id.buttonLogin);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginButton.setVisibility(View.GONE);
                runLoginCheck();
            }
        });

        boolean clearLoginData = false;
        // Only the presence of the "logout" key matters, not its value.
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("logout")) {
                clearLoginData = true;
            }
        }

        if (clearLoginData) {
            clearCookies();
        }
        runLoginCheck();
    }

    @Override
    public void onDestroy() {
        // The dialog is closed before super.onDestroy so it does not outlive the activity's
        // window.
        dismissDialog();
        super.onDestroy();

        // Destroy the helper
        if (iabHelper != null) {
            iabHelper.dispose();
            iabHelper = null;
        }
    }
}
