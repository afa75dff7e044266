/*
 * Shows the user's friend statistics from default shared preferences, plus dialogs listing
 * recorded changes and deactivated friends read from DatabaseHelper, with banner and interstitial
 * ads unless the "msg" argument is "yes". A refresh opens a non-cancelable loading dialog and runs
 * ConnectivityCheckTask. Its onResult callback either starts FriendsFetchTask, passing weak
 * references to the activity and the progress bar, or swaps in a no-internet dialog. Task
 * callbacks are moved onto the UI thread before they touch views. One dialog field holds whichever
 * dialog was shown last, so dismissDialog always closes the latest one, and views, prefs and the
 * database must be set in onCreateView before anything else uses them.
 */
package com.norreren.socialtracker;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;

public class UnfriendedFragment extends Fragment implements FriendsFetchTask.FetchCallback,
        ConnectivityCheckTask.ConnectionCallback
{
    TextView friendsView;
    TextView newFriendsView;
    TextView lostFriendsView;
    TextView newDeactivatedView;
    TextView newReactivatedView;
    TextView dateView;
    TextView inactiveFriendsView;

    Button refreshButton;
    Button changesButton;
    Button deactivatedButton;

    SharedPreferences prefs;
    DatabaseHelper db;
    /**
     * Holds the most recently shown dialog of any kind; each new dialog overwrites it, so an
     * earlier one can no longer be closed through dismissDialog.
     */
    AlertDialog dialog;

    /**
     * Progress bar inside the current loading dialog, handed to FriendsFetchTask only as a weak
     * reference so the running task does not keep the view alive.
     */
    ProgressBar loadingBar;

    AdView adView;
    AdRequest adRequest;
    InterstitialAd interstitialAd;

    ChangesAdapter changesAdapter;
    FriendDiff friendDiff;
    /**
     * Shared by the changes and deactivated dialogs; it must point at the freshly inflated
     * dialog's list before loadChanges or loadDeactivated runs, since both attach their adapter to
     * it.
     */
    ListView listView;

    DeactivatedAdapter deactivatedAdapter;
    ArrayList<String> deactivatedNames;

    private FirebaseAnalytics analytics;

    /**
     * Copied from the "msg" argument; the exact value "yes" turns off all ads, and any other
     * string keeps them on.
     */
    String noAds;
    String interstitialAdId;

    /**
     * Starts at 5 so the first counted click reaches 6 and shows an interstitial; after the reset
     * to 1 it takes five more clicks (2, 3, 4, 5, 6) before the next one.
     */
    int interstitialCounter = 5;

    /**
     * Puts msg into the arguments bundle so onCreateView can read it back into noAds, including
     * after the system recreates the fragment.
     */
    public static UnfriendedFragment newInstance(String msg)
    {
        UnfriendedFragment fragment = new UnfriendedFragment();

        Bundle args = new Bundle();
        args.putString("msg", msg);
        fragment.setArguments(args);
        return fragment;
    }

    private void setupAds()
    {
        // matches treats "yes" as a regular expression that must cover the whole string, so only
        // exactly "yes" skips ad setup.
        if (!noAds.matches("yes"))
        {
            MobileAds.initialize(getActivity(), getString(R.string.app_ad_id));
            interstitialAdId = getString(R.string.secret_who_unfriended_inter);

            adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);

            interstitialAd = new InterstitialAd(getActivity());
            interstitialAd.setAdUnitId(interstitialAdId);

            // Requests a new interstitial every time one is closed, so one is usually ready for
            // the next showInterstitial call.
            interstitialAd.setAdListener(new AdListener()
            {
                @Override
                public void onAdClosed()
                {
                    loadAdRequest();
                }
            });

            loadAdRequest();
        }
        else
        {
            // With ads off, interstitialAd stays null; showInterstitial checks noAds before
            // touching it, so it is never used.
            adView.setVisibility(View.GONE);
        }
    }

    private void countClick()
    {
        interstitialCounter++;

        // The counter resets whether or not the ad was loaded, so an ad that is still loading
        // simply misses that turn.
        if (interstitialCounter == 6) {
            showInterstitial();
            interstitialCounter = 1;
        }
    }

    /**
     * Builds a fresh request for each interstitial load instead of reusing the adRequest field
     * used for the banner.
     */
    private void loadAdRequest()
    {
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * The four recent counts are shown only when lastTimeDayOfYear equals today's day of year;
     * otherwise each reads "0". A stored day 120 read on day 121 gives four zeros, while the date
     * and totals fall back to "N.A." only when their keys are absent.
     */
    private void loadStats()
    {
        int lastTimeDay = prefs.getInt("lastTimeDayOfYear", 0);

        String added = "0", deleted = "0", deactivated = "0", reactivated = "0";

        if (lastTimeDay == Calendar.getInstance().get(Calendar.DAY_OF_YEAR)) {
            added = prefs.getString("recently_added", "0");
            deleted = prefs.getString("recently_deleted", "0");
            deactivated = prefs.getString("recently_deactivated", "0");
            reactivated = prefs.getString("recently_reactivated", "0");
        }

        String date = prefs.getString("lastDate", "N.A.");

        dateView.setText(date);

        String num = prefs.getString("numberOfFriends", "N.A.");

        friendsView.setText(num);

        String numDeactivated = prefs.getString("deactivatedFriends", "N.A.");

        inactiveFriendsView.setText(numDeactivated);

        newFriendsView.setText(added);
        lostFriendsView.setText(deleted);
        newDeactivatedView.setText(deactivated);
        newReactivatedView.setText(reactivated);
    }

    private void showInterstitial()
    {
        if (!noAds.matches("yes"))
        {
            // If the ad has not finished loading, nothing is shown and the chance is skipped.
            if (interstitialAd.isLoaded())
                interstitialAd.show();
        }
    }

    private void dismissDialog()
    {
        // Does nothing when the activity is finishing, no dialog was ever shown, or it is already
        // closed, so every path may call it without checks of its own.
        if (!getActivity().isFinishing() && dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    public void loadChanges()
    {
        // Builds the adapter from the four diff lists and their dates but attaches it only when
        // the added list is non-null; callers read changesAdapter afterwards in either case.
        friendDiff = db.getFriendDiff();

        changesAdapter = new ChangesAdapter(getActivity(), friendDiff.getAdded(), friendDiff.getDeleted(),
                friendDiff.getDeactivated(), friendDiff.getReactivated(), friendDiff.getDates());

        if (friendDiff.getAdded() != null)
        {
            listView.setAdapter(changesAdapter);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.content_who_unfriended_you, container, false);

        // Requires arguments set through newInstance.
        noAds = getArguments().getString("msg");

        analytics = FirebaseAnalytics.getInstance(getActivity());

        // saved data in app
        friendsView = rootView.findViewById(R.id.textViewNumberOfFriends);
        newFriendsView = rootView.findViewById(R.id.textViewNewFriends);
        lostFriendsView = rootView.findViewById(R.id.textViewLostFriends);
        inactiveFriendsView = rootView.findViewById(R.id.textViewInactiveFriends);
        newDeactivatedView = rootView.findViewById(R.id.textViewNewDeactivated);
        newReactivatedView = rootView.findViewById(R.id.textViewNewReactivated);
        dateView = rootView.findViewById(R.id.textViewDate);

        refreshButton = rootView.findViewById(R.id.buttonRefresh);
        changesButton = rootView.findViewById(R.id.buttonChanges);
        deactivatedButton = rootView.findViewById(R.id.buttonDeactivated);


        // The same default preferences hold the stats read by loadStats and the NotFirstUse3 key
        // checked in setUserVisibleHint.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        db = new DatabaseHelper(getActivity(), null, null, 1);


        adView = rootView.findViewById(R.id.adView2);

        // Runs only after adView has been found, because setupAds either loads into it or hides
        // it.
        setupAds();

        refreshButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyDialogTheme);
                View dialogView = getLayoutInflater().inflate(R.layout.dialog_loading, null);
                builder.setView(dialogView);

                loadingBar = dialogView.findViewById(R.id.progressBar);

                // Non-cancelable, so the loading dialog closes only through dismissDialog, called
                // from onFetchError or from the not-connected branch of onResult.
                builder.setCancelable(false);

                dialog = builder.show();

                ConnectivityCheckTask connectivityCheckTask = new ConnectivityCheckTask();
                // The check reports back through onResult on this fragment; the "1" argument is
                // passed as given.
                connectivityCheckTask.setCallback(UnfriendedFragment.this);
                connectivityCheckTask.execute("1");
            }
        });

        changesButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Each list dialog opened counts toward the interstitial cycle.
                countClick();

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyDialogTheme);
                View dialogView = getLayoutInflater().inflate(R.layout.dialog_listview, null);
                builder.setView(dialogView);

                // Must be assigned before loadChanges, which attaches its adapter to this list.
                listView = dialogView.findViewById(R.id.listViewDialog);

                loadChanges();

                TextView textViewHistory = dialogView.findViewById(R.id.textViewHistory);
                TextView textViewLabel = dialogView.findViewById(R.id.textViewLabel);
                textViewLabel.setVisibility(View.GONE);

                // Only the empty case replaces the heading; otherwise the layout's own text stays.
                if (changesAdapter.getCount() == 0) {
                    textViewHistory.setText(getString(R.string.nochanges));
                }

                // Cancelable, so a back press closes it without going through dismissDialog.
                builder.setCancelable(true)
                        .setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dismissDialog();
                            }
                        })
                        .setIcon(R.mipmap.ic_launcher);

                // Stored so the Close button's dismissDialog targets this dialog.
                dialog = builder.show();
            }
        });

        deactivatedButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                countClick();

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyDialogTheme);
                View dialogView = getLayoutInflater().inflate(R.layout.dialog_listview, null);
                builder.setView(dialogView);

                listView = dialogView.findViewById(R.id.listViewDialog);

                loadDeactivated();

                TextView textViewHistory = dialogView.findViewById(R.id.textViewHistory);
                TextView textLabel = dialogView.findViewById(R.id.textViewLabel);
                textLabel.setVisibility(View.GONE);

                // Heading tells the user whether any currently deactivated friends were found.
                if (deactivatedAdapter.getCount() == 0)
                    textViewHistory.setText("None of your friends have deactivated profiles currently");
                else
                    textViewHistory.setText("Currently Deactivated Profiles:");

                builder.setCancelable(true)
                        .setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dismissDialog();
                            }
                        })
                        .setIcon(R.mipmap.ic_launcher);

                dialog = builder.show();
            }
        });

        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        // Acts only when the tab turns visible while resumed, by which point onCreateView has set
        // prefs and refreshButton. Until NotFirstUse3 exists every visit starts a refresh; after
        // that it shows stored stats and tries an interstitial.
        if (isVisibleToUser && isResumed())
        {
            if (!prefs.contains("NotFirstUse3"))
            {
                refreshButton.callOnClick();
            }
            else
            {
                loadStats();
                showInterstitial();
            }
        }
    }

    @Override
    public void onFetchError(Exception e, Error error)
    {
        // Returns early when the fragment is no longer attached, since everything below needs the
        // activity.
        if (getActivity() == null)
            return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!getActivity().isFinishing())
                {
                    try
                    {
                        // Logs the top stack frame as "class/method:line", for example
                        // "Foo/bar:42". An Exception goes to the "exception" event and wins if
                        // both are given; an Error goes to "catcherror".
                        if (e != null) {
                            Bundle params = new Bundle();

                            // An empty stack trace makes stackTrace[0] throw, and the catch below
                            // absorbs that too.
                            StackTraceElement[] stackTrace = e.getStackTrace();

                            params.putString("message", stackTrace[0].getClassName() + "/"+
                                    stackTrace[0].getMethodName() + ":" + stackTrace[0].getLineNumber());
                            analytics.logEvent("exception", params);
                        } else if (error != null) {
                            Bundle params = new Bundle();

                            StackTraceElement[] stackTrace = error.getStackTrace();
                            params.putString("message", stackTrace[0].getClassName() + "/"+
                                    stackTrace[0].getMethodName() + ":" + stackTrace[0].getLineNumber());
                            analytics.logEvent("catcherror", params);
                        }
                    } catch (Exception exc) {
                        // Failures while reporting to analytics are ignored
                    }


                    // After any failure the loading dialog closes and the last stored stats are
                    // shown again.
                    dismissDialog();
                    loadStats();
                    showInterstitial();
                }
            }
        });
    }

    @Override
    public void onResult(final boolean connected)
    {
        // Results that arrive after the fragment detaches are dropped; the rest run on the UI
        // thread because they build tasks and dialogs.
        if (getActivity() == null)
            return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!getActivity().isFinishing())
                {
                    if (connected)
                    {
                        // Only weak references are passed, so the task cannot keep the activity or
                        // loading bar from being collected; the "activity" string is passed as
                        // given.
                        FriendsFetchTask friendsFetchTask = new FriendsFetchTask(new WeakReference<Context>(getActivity()),
                                new WeakReference<>(loadingBar), "activity");
                        friendsFetchTask.setCallback(UnfriendedFragment.this);
                        friendsFetchTask.execute();
                    }
                    else
                    {
                        // The loading dialog is closed first, because the no-internet dialog then
                        // takes its place in the dialog field.
                        dismissDialog();

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyDialogTheme);
                        View dialogView = getLayoutInflater().inflate(R.layout.dialog_no_internet, null);
                        builder.setView(dialogView);

                        Button buttonOk = dialogView.findViewById(R.id.buttonOk);
                        buttonOk.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dismissDialog();
                            }
                        });

                        builder.setCancelable(true);

                        dialog = builder.show();
                    }
                }
            }
        });
    }

    public void loadDeactivated()
    {
        // Like loadChanges, needs listView set first; the adapter is built even when the database
        // returns null but is attached only for a real list.
        deactivatedNames = db.getDeactivatedFriends();

        deactivatedAdapter = new DeactivatedAdapter(getActivity(), deactivatedNames);

        if (deactivatedNames != null)
        {
            listView.setAdapter(deactivatedAdapter);
        }
    }
}
