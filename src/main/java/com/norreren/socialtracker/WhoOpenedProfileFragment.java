/*
 * Shows a ranked list of account ids scraped from the user's Facebook friend-finder page, fetched
 * at most once per clock hour and otherwise read back through DatabaseHelper. On creation it shows
 * a loading dialog and runs ConnectivityCheckTask. onResult then either lists the stored ids or
 * loads the page in an off-screen WebView. That WebView's injected script hands the HTML to
 * FollowersJsBridge, which runs ParseFollowersTask, and the result ends in showFollowers. Tapping
 * a row opens either a share dialog or a profile dialog with a rank-change icon, picture and page
 * title; the single dialog field always holds the dialog currently shown, and dismissDialog closes
 * it. Banner and interstitial ads are turned off when the "msg" argument is "yes".
 */
package com.norreren.socialtracker;

import android.app.AlarmManager;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.norreren.socialtracker.notifications.Controller;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

/**
 * Implements ConnectionCallback so ConnectivityCheckTask can report back through onResult.
 */
public class WhoOpenedProfileFragment extends Fragment implements ConnectivityCheckTask.ConnectionCallback {

    DatabaseHelper db;
    ProgressBar loadingProgress;
    WebView hiddenWebView;
    SharedPreferences prefs;
    String profileUrl;
    AdView bannerAd;
    AdRequest adRequest;
    String removeAdsFlag;
    FollowerAdapter followerAdapter;
    String interstitialAdId;
    InterstitialAd interstitialAd;
    Button loadListButton;
    private boolean fetchStarted = false;
    /**
     * Set once the first page HTML reaches FollowersJsBridge; nothing shown resets it, so later
     * page-finished events on the off-screen WebView never start a second parse.
     */
    private boolean profileScraped = false;
    WebSettings hiddenWebSettings;
    /**
     * Holds whichever dialog is on screen (loading, no-internet, share or profile) so
     * dismissDialog always closes the latest one; each new builder.show() overwrites it.
     */
    public AlertDialog dialog;
    /**
     * Starts at 5 so the very first row tap raises it to 6 and can show an interstitial; see the
     * item click listener.
     */
    int itemClickCount = 5;
    /**
     * True when a share was recorded within the last seven days; while true the share dialog is
     * skipped on row taps.
     */
    private boolean sharedRecently = false;
    private int changeIconRes;
    String followerId;
    String followerLabel;
    /**
     * Lets only the first HTML delivery per profile dialog set the name; reset to false each time
     * a profile dialog opens.
     */
    private boolean titleLoaded = false;
    ListView listView;

    /**
     * The current values are captured in onResult and written to preferences by showFollowers; the
     * stored values are read back to choose between the database and a fresh fetch.
     */
    private int currentDayOfYear, currentHourOfDay, storedDayOfYear, storedHourOfDay;
    private FirebaseAnalytics analytics;


    ArrayList<String> followersList;
    ArrayList<String> previousFollowers;
    ArrayList<String> changedFollowers;
    ArrayList<String> unfollowers;

    private TextView nameView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view=inflater.inflate(R.layout.content_who_opened_your_profile, container, false);

        // Must be non-null, since every later check calls matches("yes") on it, which requires the
        // whole string to equal yes; newInstance stores it under "msg".
        removeAdsFlag = this.getArguments().getString("msg");

        analytics = FirebaseAnalytics.getInstance(this.getActivity());


        followersList = new ArrayList<>();
        previousFollowers = new ArrayList<>();
        changedFollowers = new ArrayList<>();
        unfollowers = new ArrayList<>();
        db = new DatabaseHelper(getActivity(), null, null, 1);
        hiddenWebView = view.findViewById(R.id.webView);
        listView = view.findViewById(R.id.listView);
        loadListButton = view.findViewById(R.id.buttonLoadList);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Example: 7 × 86,400,000 ms = 604,800,000 ms, so a share recorded six days ago gives a
        // smaller difference and the share prompt stays off. A missing "shared" value reads 0, so
        // the difference is the full current time and the prompt is allowed.
        long lastShared = prefs.getLong("shared", 0);
        long currentTime = System.currentTimeMillis();

        if ((currentTime - lastShared) < AlarmManager.INTERVAL_DAY*7) {
            sharedRecently = true;
        }

        // Must run before any row tap, because the click listener uses interstitialAd when ads are
        // on.
        setupAds();
        scheduleStatsNotification();

        loadListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry path after the no-internet dialog: hides the button and repeats the
                // loading dialog and connectivity check.
                loadListButton.setVisibility(View.GONE);
                showLoadingDialog();
            }
        });

        // Starts the first fetch, because showLoadingDialog calls startFetch after showing the
        // dialog.
        showLoadingDialog();

        return view;
    }

    private void scheduleStatsNotification() {
        //alarm for daily notification

        Random rand = new Random();
        // nextInt(50000) gives 0–49999, so the id falls in 20000–69999; a new id is drawn each
        // time the view is created.
        int notId = rand.nextInt(50000) + 20000;
        Controller controller = new Controller(getActivity());

        // reset runs before scheduleNotification each time the view is created; the notification
        // is scheduled with a one-day delay and a one-day repeat.
        controller.reset();
        controller.scheduleNotification(notId, AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY,"Followers statistics updated","Check who opened your profile recently", "Ticker", 0, 0, 0, R.drawable.icon, R.mipmap.ic_launcher, -1, "");
    }

    /**
     * Reports only the top stack frame, as class/method:line, to analytics and to logcat. The
     * empty catch swallows any failure, including an exception whose stack trace is empty.
     */
    private void logException(Exception error) {
        if (error != null) {
            try {
                Bundle loadParams = new Bundle();
                StackTraceElement[] stackElements = error.getStackTrace();
                loadParams.putString("message", stackElements[0].getClassName() + "/" + stackElements[0].getMethodName() + ":" + stackElements[0].getLineNumber());
                Log.d("baba", stackElements[0].getClassName() + "/" + stackElements[0].getMethodName() + ":" + stackElements[0].getLineNumber());
                analytics.logEvent("exception", loadParams);
            } catch (Exception e) {
            }

        }
    }

    /**
     * Registered under "HtmlViewer" on the off-screen WebView; showHTML is called on a WebView
     * thread, not the UI thread, so results are posted back with runOnUiThread.
     */
    class FollowersJsBridge implements ParseFollowersTask.ParseListener {
        // Receives the friends page HTML from the injected script
        @JavascriptInterface
        public void showHTML(String html) {
            // onPageFinished injects the script after every load, including redirects, so this
            // flag limits parsing to the first page delivered.
            if (!profileScraped) {
                profileScraped = true;
                // The progress bar is passed weakly so the task does not keep the loading dialog
                // alive.
                ParseFollowersTask myTask = new ParseFollowersTask(new WeakReference<>(loadingProgress), html);
                myTask.setListener(this);
                myTask.execute();
            }
        }
        @Override
        public void onFollowersParsed(final ArrayList<String> followers, final Exception error) {
            // The task may finish after the fragment is detached; getActivity is then null and the
            // result is dropped.
            if (getActivity() == null)
                return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!getActivity().isFinishing()) {
                        logException(error);
                        // A null or empty list, including a parse failure, just closes the loading
                        // dialog and leaves the list view empty.
                        if (followers == null || followers.size() <= 0){
                            dismissDialog();
                        } else {
                            showFollowers(false, followers);
                        }
                    }
                }
            });
        }
    }

    /**
     * Receives the HTML from the profile dialog's WebView; like FollowersJsBridge it is called off
     * the UI thread, so the view update is posted.
     */
    class TitleJsBridge {
        // Receives the profile page HTML and shows its title as the name
        @JavascriptInterface
        public void showHTML(String html) {
            if (!titleLoaded) {
                titleLoaded = true;
                String title;
                if (html.contains("<title>")) {
                    // The +7 skips the length of "<title>", so for "<title>Profile</title>" the
                    // substring is "Profile". Pages without the opening tag leave the name hidden.
                    title = html.substring(html.indexOf("<title>") + 7, html.indexOf("</title>"));

                    if (getActivity() == null)
                        return;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again because the profile dialog may be gone or the fragment
                            // removed by the time this runs.
                            if (isAdded() && !getActivity().isFinishing()) {
                                nameView.setText(title);
                                nameView.setVisibility(View.VISIBLE);
                            }
                        }
                    });


                }

            }
        }
    }

    /**
     * With fromDB true, followerIds is null and the list comes only from db.syncFollowers. With
     * false, the fresh ids are also passed to syncFollowers, and its returned list serves as the
     * earlier ranking for the change arrows.
     */
    private void showFollowers(boolean fromDB, ArrayList<String> followerIds) {
        ArrayList<String> followers = db.syncFollowers(followerIds);

        SharedPreferences.Editor editor = prefs.edit();

        // Records the hour and day of this fetch; onResult reuses the database list while both
        // still match.
        editor.putInt("lastTimeHourOfDay", currentHourOfDay);
        editor.putInt("lastTimeDayOfYear", currentDayOfYear);
        editor.apply();

        // The adapter shows the database list when cached, otherwise the freshly parsed order.
        if (fromDB) {
            followerAdapter = new FollowerAdapter(getActivity(), followers);
        } else {
            followerAdapter = new FollowerAdapter(getActivity(), followerIds);
        }

        // Closes the loading dialog before the list appears.
        dismissDialog();
        listView.setAdapter(followerAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                if (!removeAdsFlag.matches("yes")) {
                    itemClickCount++;

                    // show an interstitial on every fifth click
                    if(itemClickCount == 6) {
                        if (interstitialAd.isLoaded()) {
                            interstitialAd.show();
                        }
                        // Trace: the first tap turns 5 into 6, shows the ad if loaded and resets
                        // to 1; later taps count 2, 3, 4, 5, 6, so later ads come every fifth tap.
                        // An unloaded ad is skipped, but the counter still resets.
                        itemClickCount = 1;
                    }

                }

                // The share gate applies only to positions 0–9, only while no share was recorded
                // in the last week, and only when ads are on.
                if (Overview.showShareDialog && position < 10 && !sharedRecently && !removeAdsFlag.matches("yes")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    LayoutInflater inflater = getLayoutInflater();
                    View dialogView = inflater.inflate(R.layout.dialog_share, null);
                    builder.setView(dialogView);

                    // Reassigns the hiddenWebView field to the dialog's WebView, so the field no
                    // longer points at the layout's page-loading WebView.
                    hiddenWebView = dialogView.findViewById(R.id.webView);
                    WebSettings webSettings = hiddenWebView.getSettings();
                    webSettings.setLoadsImagesAutomatically(true);
                    webSettings.setJavaScriptEnabled(true);
                    webSettings.setUserAgentString("Mozilla/5.0 (Linux; Android 5.1.1; Nexus 5 Build/LMY48B; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/43.0.2357.65 Mobile Safari/537.36");
                    hiddenWebView.setVisibility(View.GONE);
                    hiddenWebView.loadUrl("http://www.facebook.com/");

                    hiddenWebView.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageStarted(WebView view, String url, Bitmap favicon) {

                            super.onPageStarted(view, url, favicon);

                        }

                        @Override
                        public void onPageFinished(WebView view, String url) {
                            hiddenWebView.setVisibility(View.VISIBLE);

                            // A finished URL containing "close" counts as a completed share: the
                            // time is stored, the dialog is closed and the same row is clicked
                            // again in code. With sharedRecently now true, that second click takes
                            // the profile branch, and it also passes through the interstitial
                            // counter.
                            if (url.contains("close")) {
                                sharedRecently = true;
                                prefs.edit().putLong("shared", System.currentTimeMillis()).apply();
                                dismissDialog();
                                listView.performItemClick(followerAdapter.getView(position, null, null), position, followerAdapter.getItemId(position));

                            }

                        }
                    });

                    hiddenWebView.loadUrl(Overview.shareUrl);

                    dialog = builder.show();

                    // A dialog without a window cannot be resized, so the listener stops before
                    // the full-screen layout at the end.
                    if (dialog.getWindow() == null) {
                        return;
                    }
                } else {
                    // The label is 1-based: position 0 shows "Follower 1".
                    followerLabel = "Follower " + (position + 1);

                    int idIndex;
                    // From the database the list is its own ranking, so idIndex always equals
                    // position + 1 and the icon is always no-change.
                    if (fromDB) {
                        followerId = String.valueOf(followers.get(position));
                        idIndex = position + 1;
                    } else {
                        // Example: the id at position 2 compares against position + 1 = 3. Found
                        // at index 4 in the synced list, it gives idIndex 5 and an up arrow; found
                        // at index 0, it gives 1 and a down arrow; not found, it gives -1 + 1 = 0
                        // and an up arrow.
                        idIndex = followers.indexOf(followerIds.get(position)) + 1;
                        followerId = String.valueOf(followerIds.get(position));
                    }

                    profileUrl = "https://facebook.com/" + followerId;

                    if (idIndex == position + 1) {
                        changeIconRes = R.drawable.ic_no_change;
                    } else if (idIndex == 0 || idIndex > position + 1) {
                        changeIconRes = R.drawable.ic_up_arrow;
                    } else {
                        changeIconRes = R.drawable.ic_down_arrow;
                    }

                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    LayoutInflater inflater = getLayoutInflater();
                    final View dialogView = inflater.inflate(R.layout.dialog_webview, null);
                    builder.setView(dialogView);

                    bannerAd = dialogView.findViewById(R.id.adView2);

                    // The banner loads only when ads are on; otherwise it is hidden.
                    if (!removeAdsFlag.matches("yes")) {
                        adRequest = new AdRequest.Builder().build();
                        bannerAd.loadAd(adRequest);
                    } else {
                        bannerAd.setVisibility(View.GONE);
                    }

                    final ProgressBar progressBar = dialogView.findViewById(R.id.progressBarWebView);
                    final WebView webView = dialogView.findViewById(R.id.webView);
                    final TextView positionView = dialogView.findViewById(R.id.textViewPosition);
                    final ImageView changeIcon = dialogView.findViewById(R.id.imageViewChange);
                    final ImageView profilePic = dialogView.findViewById(R.id.imageViewProfilePic);
                    changeIcon.setImageResource(changeIconRes);
                    changeIcon.setVisibility(View.VISIBLE);
                    profilePic.setVisibility(View.VISIBLE);
                    // The picture request is built from followerId with a 250×250 size; Picasso
                    // loads it asynchronously into the dialog.
                    String imageUrl = "https://graph.facebook.com/" + followerId + "/picture?width=250&height=250";
                    Picasso.get().load(imageUrl).into(profilePic);

                    positionView.setVisibility(View.VISIBLE);
                    positionView.setText(followerLabel);
                    // The WebView stays invisible; it only fetches the page whose title becomes
                    // the name.
                    webView.setVisibility(View.GONE);

                    WebSettings webSettings = webView.getSettings();
                    webSettings.setLoadsImagesAutomatically(true);
                    webSettings.setJavaScriptEnabled(true);
                    webSettings.setUserAgentString("Mozilla/5.0 (Linux; Android 5.1.1; Nexus 5 Build/LMY48B; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/43.0.2357.65 Mobile Safari/537.36");

                    // Reset so TitleJsBridge accepts this dialog's page; nameView is switched to
                    // this dialog's TextView before the bridge can write to it.
                    titleLoaded = false;
                    nameView = dialogView.findViewById(R.id.textViewName);

                    webView.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageStarted(WebView view, String url, Bitmap favicon) {

                            super.onPageStarted(view, url, favicon);
                            webView.setVisibility(View.GONE);

                        }

                        @Override
                        public void onPageFinished(WebView view, String url) {
                            progressBar.setVisibility(View.GONE);
                            String sub;

                            if (url.contains("facebook.com")) {
                                // The +13 skips "facebook.com" and the following slash, so for a
                                // URL ending in facebook.com/12345 sub is "12345". If sub still
                                // starts with followerId, textView is shown and no title is read;
                                // any other Facebook URL goes on to the script below.
                                sub = url.substring(url.indexOf("facebook.com") + 13);
                                if (sub.startsWith(followerId)) {
                                    dialogView.findViewById(R.id.textView).setVisibility(View.VISIBLE);
                                    return;
                                }
                            } else if (!url.contains("m.facebook.com")) {
                                dialogView.findViewById(R.id.textView).setVisibility(View.VISIBLE);
                                return;
                            }

                            // pass the page HTML to the HtmlViewer bridge
                            webView.loadUrl("javascript:window.HtmlViewer.showHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
                        }
                    });

                    // Registered before loadUrl so the "HtmlViewer" name exists when the injected
                    // script runs.
                    webView.addJavascriptInterface(new TitleJsBridge(), "HtmlViewer");
                    webView.loadUrl(profileUrl);

                    // The dialog is not cancelable, so only the OK button closes it, through
                    // dismissDialog.
                    builder.setIcon(R.mipmap.ic_launcher).setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dismissDialog();
                        }
                    });

                    dialog = builder.show();

                    if (dialog.getWindow() == null) {
                        return;
                    }
                }

                // Both branches reach here with dialog set to the one just shown, and this
                // stretches it to full screen.
                dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

            }
        });

        // The rate prompt check runs each time the list is shown.
        showRateDialog();
    }

    /**
     * Skipped entirely when the flag is "yes", which leaves interstitialAd null; every shown use
     * of it sits behind the same check.
     */
    private void setupAds() {

        if (!removeAdsFlag.matches("yes")) {

            MobileAds.initialize(getActivity(), getString(R.string.app_ad_id));

            interstitialAdId = getString(R.string.secret_who_opened_inter);
            interstitialAd = new InterstitialAd(getActivity());
            interstitialAd.setAdUnitId(interstitialAdId);

            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {

                    // Reloads after each close so the next fifth tap finds a fresh ad ready.
                    loadInterstitialAd();
                }
            });

            loadInterstitialAd();

        }
    }

    private void loadInterstitialAd() {

        AdRequest interstitialAdRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(interstitialAdRequest);
    }

    /**
     * Stores the new dialog and its progress bar for loadFriendsPage, then starts the connectivity
     * check; it needs an attached fragment for getActivity and getLayoutInflater.
     */
    private void showLoadingDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyDialogTheme);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_loading, null);
        builder.setView(dialogView);
        loadingProgress = dialogView.findViewById(R.id.progressBar);
        builder.setCancelable(false);
        dialog = builder.show();
        startFetch();
    }

    private void startFetch() {
        // The check runs asynchronously, and its answer arrives in onResult, which posts its work
        // to the UI thread.
        ConnectivityCheckTask connTask = new ConnectivityCheckTask();
        connTask.setCallback(this);
        connTask.execute("1");
    }

    private void loadFriendsPage() {
        // Progress runs on a 0–500 scale: 100 when the page starts and 200 when it finishes before
        // parsing; loadingProgress is also handed to ParseFollowersTask.
        loadingProgress.setMax(500);
        hiddenWebSettings = hiddenWebView.getSettings();
        // Uses a different user agent from the dialog WebViews; images are off since only the HTML
        // is read.
        hiddenWebSettings.setUserAgentString("Mozilla/5.0 (Windows; U; Windows NT 6.1; rv:2.2) Gecko/20110201");
        hiddenWebSettings.setBuiltInZoomControls(false);
        hiddenWebSettings.setLoadsImagesAutomatically(false);
        hiddenWebSettings.setJavaScriptEnabled(true);
        hiddenWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        hiddenWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                loadingProgress.setProgress(100);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (!profileScraped) {
                    loadingProgress.setProgress(200);
                }
                // The injected script wraps the document's html element in html tags and passes it
                // as one string to FollowersJsBridge.showHTML. It runs after every finished load,
                // but only the first result is parsed.
                hiddenWebView.loadUrl("javascript:window.HtmlViewer.showHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");

            }
        });
        // The interface is added before loadUrl so the name is available to the page's script.
        hiddenWebView.addJavascriptInterface(new FollowersJsBridge(), "HtmlViewer");
        hiddenWebView.loadUrl("https://www.facebook.com/find-friends/browser/");

    }

    /**
     * Does nothing when dialog is null or already closed; getActivity is dereferenced, so the
     * fragment must be attached.
     */
    private void dismissDialog() {
        if (!getActivity().isFinishing() && dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    private void showRateDialog() {

        //if user opted out, do not show
        if(prefs.getBoolean("doNotShowAgain", false))
            return;

        AppRateDialog myRateDialog = new AppRateDialog();
        // Runs on every list display, before the counters below are read from the same default
        // preferences.
        myRateDialog.recordLaunch(new WeakReference<>(getActivity()));

        long date_firstLaunch = prefs.getLong("date_firstLaunch", 0);

        // Example: with launch_count 5 and a first launch stored two hours ago, both tests pass
        // and the prompt shows. With a stored first launch of 0, the time test always passes.
        if (prefs.getLong("launch_count", 0) >= 5 && System.currentTimeMillis() >= date_firstLaunch + AlarmManager.INTERVAL_HOUR) {

            myRateDialog.showRateDialog(new WeakReference<>(getActivity()));
        }
    }

    @Override
    public void onResult(final boolean connected) {
        if (getActivity() == null)
            return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (!getActivity().isFinishing()) {

                    if (connected) {

                        Calendar cal = Calendar.getInstance();
                        currentHourOfDay = cal.get(Calendar.HOUR_OF_DAY);
                        currentDayOfYear = cal.get(Calendar.DAY_OF_YEAR);

                        storedHourOfDay = prefs.getInt("lastTimeHourOfDay", 0);
                        storedDayOfYear = prefs.getInt("lastTimeDayOfYear", 0);

                        // Example: with a stored fetch at day 120, hour 14, a run at day 120, hour
                        // 14 reads the database, while hour 15 or day 121 loads the page again.
                        // The first run reads 0 and 0, which never matches because DAY_OF_YEAR
                        // starts at 1.
                        if (currentHourOfDay == storedHourOfDay && currentDayOfYear == storedDayOfYear) {
                            showFollowers(true, null);
                        } else {
                            loadFriendsPage();
                        }
                    } else {

                        dismissDialog();

                        loadListButton.setVisibility(View.VISIBLE);

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyDialogTheme);
                        LayoutInflater inflater = getLayoutInflater();
                        View dialogView = inflater.inflate(R.layout.dialog_no_internet, null);
                        builder.setView(dialogView);

                        dialogView.findViewById(R.id.buttonOk).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dismissDialog();
                            }
                        });

                        builder.setCancelable(true);
                        // Replaces the dialog field, so this dialog's OK button, through
                        // dismissDialog, closes this dialog.
                        dialog = builder.show();

                    }

                }
            }
        });


    }


    /**
     * Stores msg under "msg" for onCreateView to read back; creating the fragment without this
     * factory leaves getArguments null.
     */
    public static WhoOpenedProfileFragment newInstance(String msg) {
        WhoOpenedProfileFragment f = new WhoOpenedProfileFragment();
        Bundle b = new Bundle();
        b.putString("msg", msg);
        f.setArguments(b);
        return f;
    }



}
