/*
 * Tests tab 2, UnfriendedFragment, whose friends come from the list file that FacebookServer
 * reads. start boots with a file the test keeps, launches, gives tab 1 a page and then opens tab
 * 2, which refreshes by itself. refresh rewrites that file and presses the refresh button, so each
 * fetch sees the new lines. The checks cover the counts, the stored change history, the session
 * cookie, leaving during a fetch, being offline, the hourly service with its notification, and the
 * two dialogs.
 */
package com.norreren.socialtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnfriendedTest {
    /**
     * The list file FacebookServer reads; refresh and some tests rewrite it between fetches.
     */
    private File friends;
    private Overview overview;
    private UnfriendedFragment tab;

    /** Twelve friends, two pages on the stand-in, one of them deactivated, one with a named profile. */
    private static List<String> friends() {
        // Lines are "id|name": ids 1 to 10, "ana.named", and an empty id for "Dee Gone", which the
        // first fetch counts as the one deactivated friend among 12.
        List<String> lines = new ArrayList<>();
        for (int id = 1; id <= 10; id++) {
            lines.add(id + "|Friend " + id);
        }
        lines.addAll(Arrays.asList("ana.named|Ana Named", "|Dee Gone"));
        return lines;
    }

    /** From the app's start: tab 1 shows its list, then tab 2 opens and refreshes by itself. */
    private void start(List<String> lines) throws Exception {
        friends = Host.file(lines.toArray(new String[0]));
        Host.boot(friends, Host.store());
        overview = (Overview) Host.launch();
        // Tab 1 gets its page and settles first, so tab 2's refresh runs with no other tab work
        // pending.
        Host.showFollowers(overview, "<a href=\"/profile.php?id=7\">7</a>");
        overview.tabHost.setCurrentTabByTag("Tab 2");
        Host.settle();
        tab = (UnfriendedFragment) overview.getSupportFragmentManager().findFragmentByTag(overview.secondTabTag);
    }

    private String pref(String key) {
        return PreferenceManager.getDefaultSharedPreferences(overview).getString(key, null);
    }

    private void refresh(List<String> lines) throws Exception {
        Files.write(friends.toPath(), lines);
        tab.refreshButton.performClick();
        Host.settle();
    }

    /**
     * Returns the list in the newest dialog; a dialog that shows a message instead has no such
     * list, and the result is null.
     */
    private ListView openDialog(int button) {
        tab.getView().findViewById(button).performClick();
        return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listViewDialog);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void firstFetchStoresTheBaselineAndLaterOnesRecordEachChange() throws Exception {
        start(friends());
        // The first fetch only sets the baseline: the counts and date show, but no change is
        // stored.
        assertEquals("12", tab.friendsView.getText().toString());
        assertEquals("1", tab.inactiveFriendsView.getText().toString());
        String firstDate = pref("lastDate");
        assertEquals(firstDate, tab.dateView.getText().toString());
        assertEquals(0, new DatabaseHelper(overview, null, null, 1).getFriendDiff().getDates().size());

        // Traced after the removal: index 1 is "3|Friend 3", which loses its id (deactivated), and
        // index 10 is "|Dee Gone", which gains id 14 (reactivated). Adding "13|New Friend" makes
        // one change of each kind, so each of the four counters reads 1.
        List<String> changed = friends();
        changed.remove("2|Friend 2");
        changed.set(1, "|Friend 3");
        changed.set(10, "14|Dee Gone");
        changed.add("13|New Friend");
        refresh(changed);

        FriendDiff diff = new DatabaseHelper(overview, null, null, 1).getFriendDiff();
        // Four records in the order lost, deactivated, reactivated and new, with their names in
        // the same order.
        assertEquals(Arrays.asList("1", "3", "4", "2"), diff.getDates());
        assertEquals(Arrays.asList("Friend 2", "Friend 3", "Dee Gone", "New Friend"), diff.getReactivated());
        // Each record spans from the previous fetch's date to this fetch's date.
        assertEquals(firstDate, diff.getAdded().get(0));
        assertEquals(pref("lastDate"), diff.getDeleted().get(3));
        for (TextView count : new TextView[]{tab.newFriendsView, tab.lostFriendsView, tab.newDeactivatedView, tab.newReactivatedView}) {
            assertEquals("1", count.getText().toString());
        }
    }

    @Test
    public void withoutTheSessionTheFetchFailsToAnalyticsAndTheStatsStay() throws Exception {
        start(friends());
        // Without cookies there is no session: the fetch error reaches the FirebaseAnalytics log,
        // the counts keep the old 12, and the loading dialog is closed.
        CookieManager.getInstance().removeAllCookies(null);
        refresh(Arrays.asList("1|Only One"));
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.startsWith("exception message="));
        assertEquals("12", tab.friendsView.getText().toString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void cookiesWithAnEmptyValueOrAnEqualsSignStillCarryTheSession() throws Exception {
        start(friends());
        // A cookie with an empty value and one whose value holds '=' must not break the cookie
        // parsing: the fetch still gets one friend, and the value after the first '=' stays whole.
        CookieManager.getInstance().setCookie("https://m.facebook.com", "locale=");
        CookieManager.getInstance().setCookie("https://m.facebook.com", "fr=0a=b");
        refresh(Arrays.asList("1|Only One"));
        assertEquals("1", tab.friendsView.getText().toString());
        assertTrue(new CookieCollector().collectCookies().containsValue("0a=b"));
    }

    /** Overview opened again, with tab 2 shown and refreshed. */
    private ActivityController<Overview> refreshAgain() throws Exception {
        // No settle after the click, so the fetch is still running when the caller pauses or
        // destroys the activity.
        ActivityController<Overview> again = Robolectric.buildActivity(Overview.class).setup();
        again.get().tabHost.setCurrentTabByTag("Tab 2");
        ((UnfriendedFragment) again.get().getSupportFragmentManager().findFragmentByTag(again.get().secondTabTag)).refreshButton.performClick();
        return again;
    }

    @Test
    public void leavingDuringARefreshKeepsTheFetchedList() throws Exception {
        start(friends());
        // The first Overview is destroyed before its refresh has run at all.
        refreshAgain().pause().stop().destroy();
        Host.settle();

        // The second fetch sees one friend. background lets it finish and idle delivers its
        // result, and only then is the activity destroyed; the stored dates show that the change
        // was recorded anyway.
        Files.write(friends.toPath(), Arrays.asList("1|Friend 1"));
        ActivityController<Overview> again = refreshAgain();
        Host.background();
        shadowOf(Looper.getMainLooper()).idle();
        again.pause().stop().destroy();
        Host.settle();
        assertFalse(new DatabaseHelper(overview, null, null, 1).getFriendDiff().getDates().isEmpty());
    }

    @Test
    public void offlineRefreshShowsTheNoInternetDialog() throws Exception {
        start(friends());
        Host.offline(true);
        tab.refreshButton.performClick();
        Host.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.buttonOk).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void hourlyCheckNotifiesOnlyWhenTheListChanged() throws Exception {
        start(friends());
        // The launch alone schedules no service alarm; the second Overview created here does, and
        // its saved intent is the one the test starts the service with.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) overview.getSystemService(Context.ALARM_SERVICE));
        assertEquals(0, serviceAlarms(alarms).size());
        Robolectric.buildActivity(Overview.class).setup();
        Intent check = shadowOf(serviceAlarms(alarms).get(0).operation).getSavedIntent();
        assertEquals(UnfriendedService.class.getName(), check.getComponent().getClassName());

        // With the list unchanged, the service stops itself and posts no notification under id 0.
        Robolectric.buildService(UnfriendedService.class, check).create().startCommand(0, 1);
        Host.settle();
        assertEquals(UnfriendedService.class.getName(), shadowOf(overview.getApplication()).getNextStoppedService().getComponent().getClassName());
        NotificationManager notifications = (NotificationManager) overview.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(0));

        // Cutting the list to one friend changes it, so the next run posts notification 0.
        Files.write(friends.toPath(), Arrays.asList("1|Friend 1"));
        Robolectric.buildService(UnfriendedService.class, check).create().startCommand(0, 2);
        Host.settle();
        assertEquals("Your friends list changed", shadowOf(shadowOf(notifications).getNotification(0)).getContentTitle());
    }

    /**
     * Keeps only the alarms whose PendingIntent starts a service, leaving out broadcast alarms
     * such as the daily one.
     */
    private static List<ShadowAlarmManager.ScheduledAlarm> serviceAlarms(ShadowAlarmManager alarms) {
        List<ShadowAlarmManager.ScheduledAlarm> found = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).isServiceIntent()) {
                found.add(alarm);
            }
        }
        return found;
    }

    @Test
    public void historyDialogShowsEachChangeWithItsDatesNameAndType() throws Exception {
        start(friends());
        openDialog(R.id.buttonChanges);
        // With no stored change, the history dialog shows the "nochanges" text instead of a list.
        assertEquals(overview.getString(R.string.nochanges), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.textViewHistory));

        List<String> changed = friends();
        changed.remove("1|Friend 1");
        String before = pref("lastDate");
        refresh(changed);
        ListView list = openDialog(R.id.buttonChanges);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // The date cell spans from the fetch before the change to the fetch that found it, on two
        // lines joined by "\r\n".
        assertEquals("Between " + before + "\r\nand " + pref("lastDate"), text(row, R.id.textViewDate));
        assertEquals("Friend 1", text(row, R.id.textViewName));
        assertEquals(overview.getString(R.string.lostfriend), text(row, R.id.textViewChange));
        // A lost friend is labelled with "lostfriend" and coloured red.
        assertEquals(Color.RED, ((TextView) row.findViewById(R.id.textViewChange)).getCurrentTextColor());
    }

    @Test
    public void deactivatedDialogListsTheDeactivatedFriends() throws Exception {
        start(friends());
        ListView list = openDialog(R.id.buttonDeactivated);
        assertEquals("Dee Gone", list.getAdapter().getItem(0));
        assertEquals(1, list.getAdapter().getCount());

        // With no empty-id line left, the dialog shows its message instead of the list.
        refresh(Arrays.asList("1|Friend 1"));
        openDialog(R.id.buttonDeactivated);
        assertEquals("None of your friends have deactivated profiles currently", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.textViewHistory));
    }
}
