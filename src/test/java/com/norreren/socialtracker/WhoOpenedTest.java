/*
 * Tests tab 1, WhoOpenedProfileFragment, whose ranking comes from the find-friends page handed to
 * its "HtmlViewer" bridge. It covers how the list is stored, when it is reloaded, the details
 * dialog with its change arrows, the share gate, the daily broadcast alarm and notification, the
 * rate prompt, and the interstitials that "noAds" turns off. reopen builds a new Overview, and
 * setting "lastTimeHourOfDay" to -1 makes that Overview behave as if the hour had passed.
 */
package com.norreren.socialtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.ref.WeakReference;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WhoOpenedTest {
    private Overview overview;
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /** A find-friends page that ranks the given profile ids. */
    private static String page(int... ids) {
        StringBuilder page = new StringBuilder("<html><body><a href=\"/me\">Me</a>");
        for (int id : ids) {
            page.append("<div><a href=\"/profile.php?id=").append(id).append("&amp;ref=pymk\">Profile</a></div>");
        }
        return page.append("</body></html>").toString();
    }

    private WhoOpenedProfileFragment tab() {
        return (WhoOpenedProfileFragment) overview.getSupportFragmentManager().findFragmentByTag(overview.firstTabTag);
    }

    /** The app's start, with tab 1's page giving the ranking. */
    private WhoOpenedProfileFragment show(String page) throws Exception {
        overview = (Overview) Host.launch();
        Host.showFollowers(overview, page);
        return tab();
    }

    /** Overview opened again, an hour later when asked, else within the same hour. */
    private WhoOpenedProfileFragment reopen(boolean hourLater) throws Exception {
        if (hourLater) {
            // -1 is no hour of the day (0 to 23), so it cannot match the current hour.
            prefs.edit().putInt("lastTimeHourOfDay", -1).apply();
        }
        overview = Robolectric.buildActivity(Overview.class).setup().get();
        Host.settle();
        return tab();
    }

    /**
     * Returns the newest dialog; if the tap shows none, that is an earlier one.
     */
    private static Dialog tap(WhoOpenedProfileFragment tab, int position) {
        tab.listView.performItemClick(tab.listView.getAdapter().getView(position, null, tab.listView), position, position);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Counts "Ads" log entries that start with "interstitial".
     */
    private static int interstitials() {
        return (int) ShadowLog.getLogsForTag("Ads").stream().filter(log -> log.msg.startsWith("interstitial")).count();
    }

    @Test
    public void theRankedListShowsInThePagesOrderAndIsStored() throws Exception {
        Host.boot(Host.file("1|Ann"), Host.store());
        // The repeated 10 is dropped and the first order kept: 30, 10, 20, giving three rows, with
        // the third labelled "Follower 3". The same list is what is stored.
        WhoOpenedProfileFragment tab = show(page(30, 10, 20, 10));
        assertEquals(3, tab.listView.getAdapter().getCount());
        View row = tab.listView.getAdapter().getView(2, null, tab.listView);
        assertEquals("Follower 3", ((TextView) row.findViewById(R.id.textViewPosition)).getText().toString());
        assertEquals(Arrays.asList("30", "10", "20"), new DatabaseHelper(overview, null, null, 1).syncFollowers(null));

        // Within the same hour nothing is loaded, and the list comes from storage.
        tab = reopen(false);
        assertNull(shadowOf(tab.hiddenWebView).getLastLoadedUrl());
        assertEquals("20", tab.listView.getAdapter().getItem(2));

        // Offline, a reopen shows the no-connection dialog and then the load button; once back
        // online, the button loads the three rows.
        Host.offline(true);
        tab = reopen(false);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
        assertEquals(View.VISIBLE, tab.loadListButton.getVisibility());
        Host.offline(false);
        tab.loadListButton.performClick();
        Host.settle();
        assertEquals(3, tab.listView.getAdapter().getCount());
    }

    @Test
    public void leavingBeforeTheListLoadsLeavesTheStoredList() throws Exception {
        Host.boot(Host.file("1|Ann"), Host.store());
        show(page(10, 20));
        // The hour has passed, and the first Overview is destroyed before any page arrives.
        prefs.edit().putInt("lastTimeHourOfDay", -1).apply();
        ActivityController<Overview> left = Robolectric.buildActivity(Overview.class).setup();
        left.pause().stop().destroy();
        Host.settle();

        left = Robolectric.buildActivity(Overview.class).setup();
        Host.settle();
        // Page (30) is handed over, but its parse is still running when the activity is destroyed;
        // the stored 10, 20 must stay.
        Host.handFollowersPage(left.get(), page(30));
        left.pause().stop().destroy();
        Host.settle();
        assertEquals(Arrays.asList("10", "20"), new DatabaseHelper(overview, null, null, 1).syncFollowers(null));
    }

    @Test
    public void aPageThatCannotBeReadReachesAnalyticsAndClosesTheLoadingDialog() throws Exception {
        Host.boot(Host.file("1|Ann"), Host.store());
        overview = (Overview) Host.launch();
        // Null HTML makes the parse fail: the error reaches the FirebaseAnalytics log, the loading
        // dialog closes, and no list is set.
        Host.showFollowers(overview, null);
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.startsWith("exception message="));
        assertFalse(tab().dialog.isShowing());
        assertNull(tab().listView.getAdapter());
    }

    @Test
    public void detailsShowTheRankTheChangeAndTheName() throws Exception {
        Host.boot(Host.file("1|Ann"), Host.store());
        // From 10, 20, 30 to 40, 20, 10: 40 is new at the top (up arrow), 20 stays second (no
        // change), and 10 falls from first to third (down arrow).
        show(page(10, 20, 30));
        reopen(true);
        Host.showFollowers(overview, page(40, 20, 10));
        int[] icons = {R.drawable.ic_up_arrow, R.drawable.ic_no_change, R.drawable.ic_down_arrow};
        Dialog details = null;
        for (int position = 0; position < 3; position++) {
            details = tap(tab(), position);
            assertEquals("Follower " + (position + 1), text(details, R.id.textViewPosition));
            ImageView change = details.findViewById(R.id.imageViewChange);
            assertEquals(icons[position], shadowOf(change.getDrawable()).getCreatedFromResId());
        }
        // The last dialog is for id 10; its WebView loads that profile, and the page title passed
        // to its bridge becomes the name.
        WebView profile = details.findViewById(R.id.webView);
        assertEquals("https://facebook.com/10", shadowOf(profile).getLastLoadedUrl());
        ((WhoOpenedProfileFragment.TitleJsBridge) shadowOf(profile).getJavascriptInterface("HtmlViewer"))
                .showHTML("<html><head><title>Ann Lee</title></head></html>");
        Host.settle();
        assertEquals("Ann Lee", text(details, R.id.textViewName));
    }

    @Test
    public void theShareGateLoadsTheShareUrlAndACloseRecordsTheShare() throws Exception {
        Host.boot(Host.file("1|Ann"), Host.store());
        // Set after boot, which clears the property, and before launch, so Overview reads the
        // share settings.
        System.setProperty(FirebaseRemoteConfig.FILE_SETTING, Host.file("showShareDialog=true",
                "shareURL=https://www.facebook.com/dialog/share").getAbsolutePath());
        WhoOpenedProfileFragment tab = show(page(10, 20));
        WebView share = tap(tab, 1).findViewById(R.id.webView);
        assertEquals("https://www.facebook.com/dialog/share", shadowOf(share).getLastLoadedUrl());
        // Finishing on the close_window page counts as a share: "shared" gets a time, and the
        // details dialog for the tapped row follows.
        shadowOf(share).getWebViewClient().onPageFinished(share, "https://www.facebook.com/dialog/close_window");
        assertTrue(prefs.getLong("shared", 0) > 0);
        assertEquals("Follower 2", text(ShadowDialog.getLatestDialog(), R.id.textViewPosition));
    }

    @Test
    public void dailyStatisticsNotification() throws Exception {
        Host.boot(Host.file("1|Ann"), Host.store());
        overview = (Overview) Host.launch();
        reopen(false);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) overview.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm daily = alarms.getScheduledAlarms().stream()
                .filter(alarm -> shadowOf(alarm.operation).isBroadcastIntent()).reduce((a, b) -> null).get();
        assertEquals(AlarmManager.INTERVAL_DAY, daily.interval);
        // Firing the daily alarm broadcasts, and the receiver posts the statistics notification.
        alarms.fireAlarm(daily);
        Host.settle();
        Notification posted = shadowOf((NotificationManager) overview.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals("Followers statistics updated", shadowOf(posted).getContentTitle());
        assertEquals("Check who opened your profile recently", shadowOf(posted).getContentText());
    }

    @Test
    public void theRatePromptComesAfterFiveLaunchesAndAnHourUntilSubmitted() throws Exception {
        Host.boot(Host.file("1|Ann"), Host.store());
        // Four earlier launches and a first launch 3,700,000 ms back, just over the 3,600,000 ms
        // in an hour; this launch is the fifth, so the prompt shows.
        prefs.edit().putLong("launch_count", 4).putLong("date_firstLaunch", System.currentTimeMillis() - 3700000).apply();
        show(page(10));
        Dialog rate = ShadowDialog.getLatestDialog();
        // Five stars and submit open the store page with the AppRate referrer.
        rate.findViewById(R.id.imageButton5).performClick();
        rate.findViewById(R.id.buttonSubmit).performClick();
        assertEquals("market://details?id=com.norreren.socialtracker&referrer=utm_source%3DAppRate",
                shadowOf(overview).getNextStartedActivity().getDataString());

        AppRateDialog prompt = new AppRateDialog();
        // Shown directly: two stars, submit and then "sure" start a chooser, and "not now" on a
        // second showing closes it.
        prompt.showRateDialog(new WeakReference<>(overview));
        ShadowDialog.getLatestDialog().findViewById(R.id.imageButton2).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonSubmit).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonSure).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(overview).getNextStartedActivity().getAction());
        prompt.showRateDialog(new WeakReference<>(overview));
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonNotNow).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // An hour later, after submitting, the prompt does not come back: the newest dialog has no
        // star buttons.
        reopen(true);
        Host.showFollowers(overview, page(10));
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.imageButton1));
    }

    @Test
    public void anInterstitialOnEveryFifthTapUnlessAdsAreRemoved() throws Exception {
        Host.boot(Host.file("1|Ann"), Host.store());
        WhoOpenedProfileFragment tab = show(page(10, 20));
        // Six taps on the same row log two interstitials here.
        for (int taps = 0; taps < 6; taps++) {
            tap(tab, 0);
        }
        assertEquals(2, interstitials());

        ShadowLog.clear();
        // With "noAds" set, taps log no interstitial, and both the details dialog's ad and tab 2's
        // ad are GONE.
        overview.getSharedPreferences("system", 0).edit().putString("noAds", "yes").apply();
        tab = reopen(false);
        for (int taps = 0; taps < 6; taps++) {
            tap(tab, 0);
        }
        assertEquals(0, interstitials());
        assertEquals(View.GONE, tap(tab, 0).findViewById(R.id.adView2).getVisibility());
        UnfriendedFragment unfriended = (UnfriendedFragment) overview.getSupportFragmentManager().findFragmentByTag(overview.secondTabTag);
        assertEquals(View.GONE, unfriended.adView.getVisibility());
    }
}
