/*
 * Tests Login through Host: the page it loads, when it starts Overview and finishes, the "noAds"
 * value it leaves in the "system" preferences, the offline dialog with its retry, and logout. Each
 * test boots Host itself with a one-friend list, with or without the billing binder.
 */
package com.norreren.socialtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * A null intent is a plain start; settling lets the page load and the billing check run before
     * the test looks.
     */
    private Login login(Intent intent) throws Exception {
        Login login = Robolectric.buildActivity(Login.class, intent).setup().get();
        Host.settle();
        return login;
    }

    /**
     * Reads what Login stored after the billing check; the tests expect "-" both with the store's
     * binder and without it.
     */
    private String noAds(Login login) {
        return login.getSharedPreferences("system", 0).getString("noAds", null);
    }

    @Test
    public void overviewOpensOnceThePageAndBillingHaveAnswered() throws Exception {
        Host.boot(Host.file("1|Ann"), Host.store());
        Login login = login(null);
        assertEquals("https://m.facebook.com/find-friends/browser/", shadowOf(login.webView).getLastLoadedUrl());
        // A finished login page keeps the WebView shown and starts nothing, because the user still
        // has to sign in.
        shadowOf(login.webView).getWebViewClient().onPageFinished(login.webView, "https://m.facebook.com/login.php");
        assertEquals(View.VISIBLE, login.webView.getVisibility());
        assertNull(shadowOf(login).getNextStartedActivity());

        Host.signIn(login);
        Host.settle();
        assertEquals(Overview.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // Login finishes itself once it has started Overview.
        assertTrue(login.isFinishing());
        assertEquals("-", noAds(login));
    }

    @Test
    public void withoutABillingServiceTheAppGoesOnWithAds() throws Exception {
        Host.boot(Host.file("1|Ann"), null);
        Login login = login(null);
        Host.signIn(login);
        Host.settle();
        assertEquals(Overview.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("-", noAds(login));
    }

    @Test
    public void offlineShowsTheDialogAndTheButtonChecksAgain() throws Exception {
        Host.boot(Host.file("1|Ann"), Host.store());
        // Offline before Login is created, so its first connection check fails and shows the
        // dialog.
        Host.offline(true);
        Login login = login(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.buttonOk).performClick();
        assertFalse(dialog.isShowing());
        // Nothing is loaded while offline, even after the dialog closes.
        assertNull(shadowOf(login.webView).getLastLoadedUrl());

        Host.offline(false);
        // The login button checks the connection again, and the settle lets the page load go
        // ahead.
        login.loginButton.performClick();
        Host.settle();
        assertEquals("https://m.facebook.com/find-friends/browser/", shadowOf(login.webView).getLastLoadedUrl());
    }

    @Test
    public void logoutClearsTheCookies() throws Exception {
        Host.boot(Host.file("1|Ann"), Host.store());
        // The cookie is set before Login exists, so the cleared cookie shows that the "logout"
        // extra took effect during creation.
        CookieManager.getInstance().setCookie("https://m.facebook.com", "c_user=100009");
        login(new Intent(Intent.ACTION_MAIN).putExtra("logout", true));
        assertNull(CookieManager.getInstance().getCookie("https://m.facebook.com"));
    }
}
