/*
 * Tests Overview after a full launch through Host: the tab host and pager following each other,
 * and remote-config values reaching Overview's static fields. It also covers the menu actions,
 * with the hourly check turned off and on and logout, and the one-time database fix that
 * "databaseFixed" guards.
 */
package com.norreren.socialtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.CookieManager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class OverviewTest {
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void tabsAndPagerMoveTogether() throws Exception {
        Host.boot(Host.file("1|Ann"), Host.store());
        Overview overview = (Overview) Host.launch();
        // Choosing a tab moves the pager, and moving the pager selects the tab; the second change
        // is checked without a settle.
        overview.tabHost.setCurrentTabByTag("Tab 2");
        Host.settle();
        assertEquals(1, overview.pager.getCurrentItem());
        overview.pager.setCurrentItem(0);
        assertEquals("Tab 1", overview.tabHost.getCurrentTabTag());
    }

    @Test
    public void remoteSettingsFallBackToTheDefaultsAndTakeTheFetchedValues() throws Exception {
        Host.boot(Host.file("1|Ann"), Host.store());
        Host.launch();
        // Before any settings file is set, Overview's static fields hold the remote-config
        // defaults.
        assertFalse(Overview.showShareDialog);
        assertTrue(Overview.shareUrl.startsWith("http://www.facebook.com/sharer.php?u="));

        // Only a new Overview picks up the file's values. Both game lists have three entries, so
        // the chosen package and video can be compared by position.
        System.setProperty(FirebaseRemoteConfig.FILE_SETTING, Host.file("showShareDialog=true", "shareURL=https://share.example/app",
                "newAppPackage=com.example.next", "gamePackages=g1;g2;g3", "gameVideos=v1;v2;v3").getAbsolutePath());
        Robolectric.buildActivity(Overview.class).setup();
        Host.settle();
        assertTrue(Overview.showShareDialog);
        assertEquals("https://share.example/app", Overview.shareUrl);
        assertEquals("com.example.next", Overview.newAppPackage);
        // The package and the video share their digit, so both come from the same position. With
        // "g3" excluded, the pick here is g1 or g2.
        assertEquals(Overview.gamePackage.substring(1), Overview.gameVideo.substring(1));
        assertNotEquals("g3", Overview.gamePackage);
    }

    @Test
    public void menuOpensRemoveAdsTurnsTheHourlyCheckOffAndOnAndLogsOut() throws Exception {
        Host.boot(Host.file("1|Ann"), Host.store());
        Overview overview = (Overview) Host.launch();
        shadowOf(overview).clickMenuItem(R.id.action_remove_ads);
        assertEquals(RemoveAds.class.getName(), shadowOf(overview).getNextStartedActivity().getComponent().getClassName());

        // The first click turns the hourly check off, so a service start leaves no "restart" key.
        // The second click turns it back on, and the next start writes the key once its work
        // settles.
        shadowOf(overview).clickMenuItem(R.id.action_notifications);
        Robolectric.buildService(UnfriendedService.class).create().startCommand(0, 1);
        assertFalse(prefs.contains("restart"));
        shadowOf(overview).clickMenuItem(R.id.action_notifications);
        Robolectric.buildService(UnfriendedService.class).create().startCommand(0, 2);
        Host.settle();
        assertTrue(prefs.contains("restart"));

        shadowOf(overview).clickMenuItem(R.id.action_logout);
        // Logout starts Login with the cookie already gone, and Login shows the login page again.
        Login login = (Login) Host.next(overview);
        assertNull(CookieManager.getInstance().getCookie("https://m.facebook.com"));
        shadowOf(login.webView).getWebViewClient().onPageFinished(login.webView, "https://m.facebook.com/login.php");
        assertEquals(View.VISIBLE, login.webView.getVisibility());
    }

    @Test
    public void theDatabaseFixRunsOnce() throws Exception {
        Host.boot(Host.file("1|Ann"), Host.store());
        // Two pairs of repeated ids, "1" and "0", saved under names equal to the ids, for a fix to
        // act on.
        ArrayList<String> ids = new ArrayList<>(Arrays.asList("1", "1", "0", "0", "2"));
        FriendDiff repeated = new FriendDiff();
        repeated.setFriendIds(ids);
        repeated.setNames(ids);
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication(), null, null, 1);
        db.saveFriends(repeated);

        Host.launch();
        // After the launch, the repeated "1" is gone and the repeated "0" is kept: five ids become
        // four, and "databaseFixed" is "1".
        assertEquals(Arrays.asList("1", "0", "0", "2"), db.loadStoredFriends(ids, ids).getFriendIds());
        assertEquals("1", prefs.getString("databaseFixed", null));
        // With the flag set, a second Overview does not run the fix again, and the load then
        // returns the five ids as passed.
        Robolectric.buildActivity(Overview.class).setup();
        Host.settle();
        assertEquals(ids, db.loadStoredFriends(ids, ids).getFriendIds());
    }
}
