/*
 * Main screen with two tabs, a TabHost strip and a ViewPager, each driving the other through
 * mirrored listeners keyed on "Tab 1" and "Tab 2". onCreate reads the ad status written by Login
 * and hands it to both tab fragments. It also runs a one-time database fix and starts a Remote
 * Config fetch whose callback fills the static share and game fields. The hourly unfriended-check
 * alarm is armed only when "NotFirstUse3" exists. The adapter records each fragment's tag as it is
 * created, so dismissDialogs can later find the fragments and close their dialogs on destroy.
 */
package com.norreren.socialtracker;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

public class Overview extends AppCompatActivity {

    MenuActionHandler menuHandler;
    TabHost tabHost;
    ViewPager pager;
    TabPagerAdapter pagerAdapter;
    SharedPreferences prefs;
    String adsStatus;
    String firstTabTag, secondTabTag;
    private FirebaseRemoteConfig remoteConfig;

    /**
     * Filled by the Remote Config callback; until it runs they keep their previous values, or
     * their defaults in a fresh process.
     */
    public static boolean showShareDialog;
    public static String shareUrl;
    public static String newAppPackage;
    public static String gamePackage;
    public static String gameVideo;

    String[] tabTitles;
    AlertDialog dialog;

    private static View createTabView(final Context context, final String text) {
        View view = LayoutInflater.from(context).inflate(R.layout.tab_custom, null);
        TextView tv = view.findViewById(R.id.tabsText);
        tv.setText(text);
        return view;
    }

    /**
     * TabHost requires content for every tab, while the pager shows the real pages, so each tab
     * gets an empty view with zero minimum size.
     */
    class EmptyTabContentFactory implements TabHost.TabContentFactory {

        private final Context context;

        private EmptyTabContentFactory(Context context) {
            this.context = context;
        }

        public View createTabContent(String tag) {
            View view = new View(context);
            view.setMinimumWidth(0);
            view.setMinimumHeight(0);
            return view;
        }
    }

    public class TabPagerAdapter extends FragmentPagerAdapter {

        private TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 maps to the profile-opens fragment and 1 to the unfriended fragment; the
            // null return is never reached because getCount is 2.
            switch (position) {
                case 0:
                    return WhoOpenedProfileFragment.newInstance(adsStatus);
                case 1:
                    return UnfriendedFragment.newInstance(adsStatus);
            }
            return null;
        }

        @Override
        public int getCount() {
            return 2;
        }

        /**
         * FragmentPagerAdapter assigns fragment tags itself, so they are captured here, including
         * for fragments it restores rather than creates, for lookup in dismissDialogs.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment createdFragment = (Fragment) super.instantiateItem(container, position);
            switch (position) {
                case 0:
                    firstTabTag = createdFragment.getTag();
                    break;
                case 1:
                    secondTabTag = createdFragment.getTag();
                    break;
            }
            return createdFragment;
        }
    }

    private void initRemoteConfig() {
        remoteConfig = FirebaseRemoteConfig.getInstance();

        // Set default Remote Config parameter values.
        remoteConfig.setDefaults(R.xml.default_remote_settings);

        // A cache expiration of 0 asks for a network fetch on every call. The values below are
        // read even when the fetch fails, in which case they come from earlier activated values or
        // the XML defaults.
        remoteConfig.fetch(0L)
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            remoteConfig.activateFetched();
                        }

                        showShareDialog = remoteConfig.getBoolean("showShareDialog");
                        shareUrl = remoteConfig.getString("shareURL");
                        // The exact value "-" acts as a marker that swaps in the built-in share
                        // link.
                        if (shareUrl.matches("-")) {
                            shareUrl = "http://www.facebook.com/sharer.php?u="
                                    + "https://play.google.com/store/apps/details?id=com.example.profilesecretstatsreader&referrer=utm_source%3Dshare%26utm_medium%3Dredirect";
                        }

                        newAppPackage = remoteConfig.getString("newAppPackage");

                        try {
                            String pkgsString = remoteConfig.getString("gamePackages");
                            String videosString = remoteConfig.getString("gameVideos");

                            if (pkgsString.contains(";")) {

                                // The loop runs one time fewer than the number of split parts. For
                                // "a;b;c" the split gives three parts, so two iterations take "a"
                                // and "b".
                                int stringsNum = (pkgsString.split(";").length - 1);

                                if (stringsNum != 0) {
                                    ArrayList<String> pkgs = new ArrayList<>();
                                    ArrayList<String> videos = new ArrayList<>();

                                    for (int i = 0; i < stringsNum; i++) {
                                        // Both strings are cut at their next ";" in step, so index
                                        // i pairs a package with its video; an iteration is
                                        // skipped when either string has no separator left.
                                        if (pkgsString.contains(";") && videosString.contains(";")) {
                                            pkgs.add(pkgsString.substring(0, pkgsString.indexOf(";")));
                                            videos.add(videosString.substring(0, videosString.indexOf(";")));

                                            pkgsString = pkgsString.substring((pkgsString.indexOf(";") + 1));
                                            videosString = videosString.substring((videosString.indexOf(";") + 1));
                                        }
                                    }

                                    // With an empty list, nextInt(0) throws; the catch below then
                                    // leaves gamePackage and gameVideo unchanged.
                                    int randomItem = new Random().nextInt(pkgs.size());
                                    gamePackage = pkgs.get(randomItem);
                                    gameVideo = videos.get(randomItem);
                                }
                            }

                        } catch (Exception ignored) {
                        }
                    }
                });
    }

    private void addTab(final String tag, final String title) {
        View tabview = createTabView(tabHost.getContext(), title);
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag).setIndicator(tabview).setContent(new EmptyTabContentFactory(this));
        tabHost.addTab(tabSpec);
    }

    /**
     * Targets five past the next hour; at 14:37 it adds one hour to get 15:37, then sets 15:05:01.
     * The same service intent and request code 0 as in UnfriendedService yield the same
     * PendingIntent, so set replaces any alarm armed earlier.
     */
    private void scheduleUnfriendedAlarm() {
        // Schedule alarm to detect unfriended people
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR_OF_DAY, 1);
        calendar.set(Calendar.MINUTE, 5);
        calendar.set(Calendar.SECOND, 1);

        Intent unfriendedIntent = new Intent(this, UnfriendedService.class);
        PendingIntent alarmIntent = PendingIntent.getService(this, 0, unfriendedIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (manager != null) {
            manager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
        }
    }

    /**
     * The casts rely on the adapter's order: the first tag belongs to the profile-opens fragment
     * and the second to the unfriended fragment.
     */
    private void dismissDialogs() {
        Fragment whoOpened = getSupportFragmentManager().findFragmentByTag(firstTabTag);
        if (whoOpened != null) {
            dialog = ((WhoOpenedProfileFragment) whoOpened).dialog;
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        Fragment unfriended = getSupportFragmentManager().findFragmentByTag(secondTabTag);
        if (unfriended != null) {
            dialog = ((UnfriendedFragment) unfriended).dialog;
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FontHelper.setDefaultFont(this, "MONOSPACE", "fonts/PatuaOne_Regular.ttf");
        setContentView(R.layout.activity_overview);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        SharedPreferences appPrefs = getSharedPreferences("system", MODE_PRIVATE);
        adsStatus = appPrefs.getString("noAds", "-");
        menuHandler = new MenuActionHandler();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Only the presence of the marker key is checked, so the fix runs once per install of the
        // default preferences.
        if (!prefs.contains("databaseFixed")) {
            new DatabaseHelper(this, null, null, 1).fixDatabase();
            prefs.edit().putString("databaseFixed", "1").apply();

        }

        tabTitles = new String[]{getString(R.string.title_activity_who_opened_your_profile),
                getString(R.string.title_activity_who_unfriended_you)};

        pager = findViewById(R.id.viewPager);
        tabHost = findViewById(R.id.tabHost);
        tabHost.setup();

        // These tags must match the strings used in both listeners below.
        addTab("Tab 1", tabTitles[0]);
        addTab("Tab 2", tabTitles[1]);

        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int page) {
                switch (page) {
                    case 0:
                        tabHost.setCurrentTabByTag("Tab 1");
                        break;
                    case 1:
                        tabHost.setCurrentTabByTag("Tab 2");
                        break;
                }
            }
        });

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                switch (tabId) {
                    case "Tab 1":
                        pager.setCurrentItem(0);
                        break;
                    case "Tab 2":
                        pager.setCurrentItem(1);
                        break;
                }
            }
        });

        initRemoteConfig();

        // The alarm is armed only after the first-use flag has been written; UnfriendedService
        // re-arms it from then on.
        if (prefs.contains("NotFirstUse3")) {
            scheduleUnfriendedAlarm();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        dismissDialogs();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        // The handler is recreated if missing, and every item reports as handled.
        if (menuHandler == null) {
            menuHandler = new MenuActionHandler();
        }

        menuHandler.handleItem(id, this);
        return true;
    }
}
