/*
 * Sets up the Robolectric environment that every test class and Start share, and drives it the way
 * a user and the system would. boot must run first in each test: it resets the proxy and
 * remote-config properties, starts FacebookServer, and sends every AsyncTask through one
 * background thread counted in running. It can also register a billing binder, and it creates the
 * two content providers. settle and background poll that counter. launch, next and showFollowers
 * chain activity creation and WebView callbacks with settle, so each step sees the background work
 * of the one before it finished and posted back.
 */
package com.norreren.socialtracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.StoreBillingStandIn;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.provider.FirebaseInitProvider;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import facebook.FacebookServer;

/**
 * The host's part under Robolectric, for the start and the tests: the stand-ins and providers that
 * a phone would have, the main looper run until background work is done, and the WebView steps
 * that Robolectric's WebView doesn't take.
 */
public class Host {
    /**
     * Counts AsyncTask commands handed to the executor that have not yet returned; settle and
     * background read it.
     */
    private static final AtomicInteger running = new AtomicInteger();

    /** Facebook's stand-in with the given friends list file, the providers and, if asked, the store's billing. */
    public static void boot(File friends, IInAppBillingService.Stub billing) throws Exception {
        // System properties live for the whole JVM, so boot clears the proxy and remote-config
        // file that an earlier test may have set; remote config then gives its defaults until a
        // test sets the file again.
        offline(false);
        System.clearProperty(FirebaseRemoteConfig.FILE_SETTING);
        System.setProperty(FacebookServer.FRIENDS_SETTING, friends.getAbsolutePath());
        FacebookServer.start();
        // One thread runs the tasks one at a time, in the order they were submitted.
        final ExecutorService serial = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(command -> {
            // The count goes up before the command is queued, so no poll can see 0 while a command
            // waits to start; the finally block lowers it even when the task throws.
            running.incrementAndGet();
            serial.execute(() -> {
                try {
                    command.run();
                } finally {
                    running.decrementAndGet();
                }
            });
        });
        // With null billing nothing is registered, so the bind to the store's service finds
        // nothing; LoginTest's no-billing case depends on this. The resolve info makes the intent
        // resolve, and the second call hands back the given binder on bind.
        if (billing != null) {
            Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
            ComponentName store = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
            ResolveInfo info = new ResolveInfo();
            info.serviceInfo = new ServiceInfo();
            info.serviceInfo.packageName = store.getPackageName();
            info.serviceInfo.name = store.getClassName();
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(bind, info);
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, store, billing);
        }
        Robolectric.setupContentProvider(PicassoProvider.class);
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
    }

    /** Offline: every HTTP connection goes through a proxy that refuses it. */
    public static void offline(boolean offline) {
        if (offline) {
            // Both properties stay set for every later connection in the JVM until offline(false)
            // or the next boot clears them.
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", "9");
        } else {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }

    public static StoreBillingStandIn store() {
        return new StoreBillingStandIn(RuntimeEnvironment.getApplication());
    }

    /**
     * Writes each argument as one line of a temporary file that is deleted when the JVM exits; the
     * tests use it for friends lists and remote-config settings.
     */
    public static File file(String... lines) throws Exception {
        File file = File.createTempFile("host", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), Arrays.asList(lines));
        return file;
    }

    /** Runs the main looper until no background task is left and nothing has happened for a while. */
    public static void settle() throws InterruptedException {
        // The 60-second limit covers the whole settle, not each poll.
        long end = System.currentTimeMillis() + 60000;
        // quiet counts polls in a row that find no task running and an idle main looper; any busy
        // poll resets it to 0. Ten quiet polls 20 ms apart, about 200 ms, end the wait, so a task
        // queued by work the looper just ran is still caught.
        for (int quiet = 0; quiet < 10; ) {
            // Running the posted main-looper work first lets results from finished tasks, and any
            // new tasks they start, happen before the check.
            shadowOf(Looper.getMainLooper()).idle();
            quiet = running.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Background work didn't finish");
            }
            Thread.sleep(20);
        }
    }

    /** Waits until no background task is left, leaving what they posted for the main looper. */
    public static void background() throws InterruptedException {
        // Unlike settle, this never runs the main looper, so results that tasks posted stay queued
        // until the caller idles it.
        while (running.get() > 0) {
            Thread.sleep(20);
        }
    }

    /** The person's step: signs in, which leaves the session cookie, and the page finishes loading. */
    public static void signIn(Login login) {
        CookieManager.getInstance().setCookie("https://m.facebook.com", "c_user=100009");
        finishPage(login.webView);
    }

    /**
     * Robolectric's WebView records loadUrl but never calls its client; this replays onPageStarted
     * and then onPageFinished for the last loaded URL. It needs a WebViewClient to be set, and
     * without an earlier load the URL passed is null.
     */
    public static void finishPage(WebView webView) {
        ShadowWebView page = shadowOf(webView);
        String url = page.getLastLoadedUrl();
        page.getWebViewClient().onPageStarted(webView, url, null);
        page.getWebViewClient().onPageFinished(webView, url);
    }

    /** Launches the app from the launcher, signs in and returns the activity that Login started. */
    public static Activity launch() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.norreren.socialtracker");
        // setup takes Login through create, start and resume; the settle after it lets the work
        // these start finish before the sign-in.
        Login login = Robolectric.buildActivity(Login.class, launcher).setup().get();
        settle();
        signIn(login);
        settle();
        // The activity Login started after the sign-in, which is Overview in these tests.
        return next(login);
    }

    /** Tab 1's hidden WebView finishes the find-friends page, whose HTML reaches the HtmlViewer bridge, and the list shows. */
    public static void showFollowers(Overview overview, String html) throws Exception {
        handFollowersPage(overview, html);
        settle();
    }

    /** As showFollowers, but the page's parse is left running in the background. */
    public static void handFollowersPage(Overview overview, String html) {
        WhoOpenedProfileFragment tab = (WhoOpenedProfileFragment) overview.getSupportFragmentManager()
                .findFragmentByTag(overview.firstTabTag);
        // The page must finish before its HTML is handed over, as on a device where the page's
        // script calls the bridge after loading.
        finishPage(tab.hiddenWebView);
        ((WhoOpenedProfileFragment.FollowersJsBridge) shadowOf(tab.hiddenWebView).getJavascriptInterface("HtmlViewer")).showHTML(html);
    }

    /** Creates and shows the activity that the given one started last. */
    public static Activity next(Activity from) throws Exception {
        // Robolectric removes the intent it returns, so a second next without a new start gets
        // null and fails.
        Intent intent = shadowOf(from).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** The visible texts under a view, one a line. */
    public static String texts(View view) {
        // GONE and INVISIBLE views add nothing, and neither do their children.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        StringBuilder texts = new StringBuilder();
        // Texts are gathered depth-first in child order, and empty TextViews are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }
}
