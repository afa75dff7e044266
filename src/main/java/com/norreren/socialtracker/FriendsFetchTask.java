/*
 * Fetches the user's friends list pages with the WebView's cookies and pulls each friend's id and
 * name out of raw HTML by string offsets. It compares them with the list stored through
 * DatabaseHelper to record changes. onPreExecute builds the first connection, doInBackground walks
 * every page and updates preferences, and onPostExecute either calls the activity callback or, for
 * the other caller, shows a notification or stops UnfriendedService. The first run only saves a
 * baseline. Later runs write one change row per difference and add to per-day totals in default
 * shared preferences.
 */
package com.norreren.socialtracker;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.ProgressBar;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

/*
profile_id = 0 means the account is deactivated.
Statuses:
1 = unfriended;  2 = added;  3 = deactivated;  4 = reactivated
*/
public class FriendsFetchTask extends AsyncTask<Void, Integer, String> {
    /**
     * Any failure is kept here and in error, and handed to the callback for the activity caller.
     */
    private Exception exception;
    private Error error;
    private WeakReference<Context> contextRef;
    private Map<String, String> cookies;
    private Connection connection;
    private String pageHtml, currentDate, friendId, lastDate, callerType;
    /**
     * addedCount and deletedCount are reset only in the comparison branch; the others start at 0
     * and only grow during one run.
     */
    private int addedCount, deletedCount, reactivatedCount = 0, newlyDeactivatedCount = 0, deactivatedCount = 0, friendCount, progress = 0;
    private WeakReference<ProgressBar> progressBarRef;
    private ArrayList<String> friendIds, friendNames;
    private DatabaseHelper db;
    private FetchCallback callback;

    public interface FetchCallback {
        void onFetchError(Exception ex, Error err);
    }

    /**
     * Leaves progressBarRef null, so no progress is published and no progress bar is touched.
     */
    public FriendsFetchTask(Context context, String callerType) {
        this.contextRef = new WeakReference<Context>(context);
        this.callerType = callerType;
        db = new DatabaseHelper(contextRef.get(), null, null, 1);
    }

    /**
     * db is created only when a context reference is given.
     */
    public FriendsFetchTask(WeakReference<Context> context, WeakReference<ProgressBar> progressBarRef, String callerType) {
        this.contextRef = context;
        this.progressBarRef = progressBarRef;
        this.callerType = callerType;
        if (contextRef != null)
            db = new DatabaseHelper(contextRef.get(), null, null, 1);
        else
            db = null;
    }

    /**
     * Returns "success" only when the friend count parses to a value above 0 and every page is
     * handled. A count of 0 falls through to "error" with no exception recorded.
     */
    protected String fetchFriends(Void... params) {
        if (connection != null) {
            try {
                org.jsoup.nodes.Document docResult = connection.get();
                pageHtml = docResult.toString();
                // The total is read after the first findfriends/browser marker. The code skips 13
                // characters past the next "class", cuts one character before the next "/", and
                // keeps only digits, so "1,234" becomes 1234. A missing marker makes indexOf
                // return -1 and substring throw, which ends in "error".
                pageHtml = pageHtml.substring(pageHtml.indexOf("findfriends/browser"));
                pageHtml = pageHtml.substring(pageHtml.indexOf("class") + 13);
                pageHtml = pageHtml.substring(0, pageHtml.indexOf("/") - 1);
                pageHtml = pageHtml.replaceAll("\\D+", ""); // removes anything that is not a number

                try {
                    // Text with no digits left, or too many, fails to parse and returns "error"
                    // before any list or preference is touched.
                    friendCount = Integer.parseInt(pageHtml);
                } catch (Error e) {
                    error = e;
                    return "error";
                } catch (Exception e) {
                    exception = e;
                    return "error";
                }
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(contextRef.get());
                // lastDate marks the start of the interval recorded with each change; it is ""
                // before any run has stored one.
                lastDate = sharedPreferences.getString("lastDate", "");

                friendIds = new ArrayList<>();
                friendNames = new ArrayList<>();

                SimpleDateFormat sdf =
                        new SimpleDateFormat("HH:mm 'on' dd/MM/yyyy", Locale.US);
                // Formatted as hour:minute, then the word "on" and day/month/year, and stored as
                // the next run's lastDate.
                currentDate = sdf.format(new Date());
                friendId = "";
                // "na" means no further page and "" ends the loop; starting with "na" just enters
                // it. The first pass calls get() again on the same first-page connection.
                String nextUrlPageToLoad = "na";
                if (this.progressBarRef != null)
                    this.progressBarRef.get().setMax(friendCount + (friendCount / 10));
                if (friendCount > 0) {
                    while (!nextUrlPageToLoad.matches("")) {
                        docResult = connection.get();
                        pageHtml = docResult.toString();

                        // When a more-friends link exists, the next URL is the href text from 6
                        // characters past "href" up to 2 characters before the next "<". That
                        // page's entries end at the marker; otherwise they end at language.php.
                        // Entries always start at /privacyx/selector/.
                        if (pageHtml.contains("m_more_friends")) {
                            String nextUrlLink = pageHtml.substring(pageHtml.indexOf("m_more_friends"));
                            nextUrlLink = nextUrlLink.substring(nextUrlLink.indexOf("href") + 6);
                            nextUrlPageToLoad = "https://mbasic.facebook.com" + nextUrlLink.substring(0, nextUrlLink.indexOf("<") - 2);
                            pageHtml = pageHtml.substring(pageHtml.indexOf("/privacyx/selector/"), pageHtml.indexOf("m_more_friends"));
                        } else {
                            nextUrlPageToLoad = "na";
                            pageHtml = pageHtml.substring(pageHtml.indexOf("/privacyx/selector/"), pageHtml.indexOf("language.php"));
                        }
                        // The first and last pieces of the split are skipped, leaving one piece
                        // per friend entry.
                        String[] linksArray = pageHtml.split("</a>");

                        for (int fCount = 1; fCount < linksArray.length - 1; fCount++) {
                            String profLink = linksArray[fCount];
                            if (profLink.contains("href")) {
                                // Skips 7 characters past "href" to the start of the path.
                                // profile.php links drop 15 characters, the length of
                                // "profile.php?id=", and take the id up to "&"; other links take
                                // the path up to "?".
                                profLink = profLink.substring(profLink.indexOf("href") + 7);
                                if (profLink.startsWith("profile.php"))
                                    friendId = profLink.substring(15, profLink.indexOf("&"));
                                else
                                    friendId = profLink.substring(0, profLink.indexOf("?"));

                                // A non-zero id is added once, so a repeated link on a later page
                                // does not duplicate a friend.
                                if (!friendIds.contains(friendId)) {
                                    friendIds.add(friendId);
                                    friendNames.add(profLink.substring(profLink.lastIndexOf(">") + 1));
                                }
                            } else {
                                // An entry without a link counts as deactivated and is stored with
                                // id "0"; several such entries may coexist.
                                friendIds.add("0");
                                friendNames.add(profLink.substring(profLink.lastIndexOf(">") + 1));
                                deactivatedCount++;
                            }
                            if (this.progressBarRef != null) {
                                progress++;
                                publishProgress(progress);
                            }
                        }

                        // After the last page "na" becomes "" to stop. Otherwise a new connection
                        // to the next URL is built with the same headers and cookies.
                        if (nextUrlPageToLoad.matches("na"))
                            nextUrlPageToLoad = "";
                        else {
                            connection = Jsoup.connect(nextUrlPageToLoad)
                                    .timeout(30 * 1000)
                                    .userAgent("Mozilla/5.0 (Windows; U; Windows NT 6.1; rv:2.2) Gecko/20110201")
                                    .referrer("http://www.facebook.com").maxBodySize(0)
                                    .header("Accept-Language", "pt-BR,pt;q=0.8").header("Accept-Encoding", "gzip, deflate")
                                    .cookies(cookies);
                        }
                    }

                    // On the first run the parsed lists become the baseline and no change rows are
                    // written, so every counter stays 0 for this run.
                    if (!sharedPreferences.contains("NotFirstUse3")) // first time
                    {
                        FriendDiff baseline = new FriendDiff();
                        baseline.setProfileIds(friendIds);
                        baseline.setFriendIds(friendIds);
                        baseline.setNames(friendNames);
                        db.saveFriends(baseline);
                    } else {
                        deletedCount = 0;
                        addedCount = 0;

                        // The stored ids and names are read from the returned FriendDiff and
                        // consumed below.
                        FriendDiff diff = db.loadStoredFriends(friendIds, friendNames);
                        ArrayList<String> existingDBIds = diff.getFriendIds();
                        ArrayList<String> existingDBNames = diff.getNames();

                        String existingId, currentName;
                        int existingSize = existingDBIds.size();
                        // Stored entries are taken from the front one at a time, and each matching
                        // current entry is removed. Whatever remains in friendIds afterwards is
                        // new. Example: stored [A, B] and current [B, C] give a "1" row for A, and
                        // C is left to become a "2" row.
                        for (int existingIdx = 0; existingIdx < existingSize; existingIdx++) {
                            if (this.progressBarRef != null) {
                                progress++;
                                publishProgress(progress);
                            }
                            existingId = String.valueOf(existingDBIds.get(0));
                            currentName = String.valueOf(existingDBNames.get(0));
                            existingDBIds.remove(0);
                            existingDBNames.remove(0);

                            if (!existingId.matches("0") && friendIds.contains(existingId)) {
                                int existingIndex = friendIds.indexOf(existingId);
                                friendIds.remove(existingIndex);
                                friendNames.remove(existingIndex);
                            } else if (friendNames.contains(currentName)) {
                                int existingIndex = friendNames.indexOf(currentName);
                                String newProfileId = friendIds.get(existingIndex);
                                if (existingId.matches("0") && !newProfileId.matches("0")) {
                                    reactivatedCount++;
                                    // Each change row passes the stored id in both id arguments,
                                    // with lastDate and currentDate as the interval; for a "4" row
                                    // that id is "0".
                                    db.addChange(existingId, existingId, currentName, lastDate, currentDate, "4");
                                } else if (!existingId.matches("0") && newProfileId.matches("0")) {
                                    newlyDeactivatedCount++;
                                    db.addChange(existingId, existingId, currentName, lastDate, currentDate, "3");
                                }
                                friendIds.remove(existingIndex);
                                friendNames.remove(existingIndex);
                            } else {
                                deletedCount++;
                                db.addChange(existingId, existingId, currentName, lastDate, currentDate, "1");
                            }
                        }
                        // Every current entry left unmatched is recorded as added.
                        if (friendIds.size() > 0) {
                            for (int newFriendIdx = 0; newFriendIdx < friendIds.size(); newFriendIdx++) {
                                existingId = String.valueOf(friendIds.get(newFriendIdx));
                                currentName = String.valueOf(friendNames.get(newFriendIdx));
                                addedCount++;
                                db.addChange(existingId, existingId, currentName, lastDate, currentDate, "2");
                            }
                        }
                    }
                    int recently_deleted = 0, recently_added = 0, recently_deactivated = 0, recently_reactivated = 0;
                    int mday_of_year = sharedPreferences.getInt("lastTimeDayOfYear", 0);
                    // the stored daily counts are only added to when they belong to today
                    if (mday_of_year == Calendar.getInstance().get(Calendar.DAY_OF_YEAR)) {
                        recently_added = Integer.parseInt(sharedPreferences.getString("recently_added", "0"));
                        recently_deleted = Integer.parseInt(sharedPreferences.getString("recently_deleted", "0"));
                        recently_deactivated = Integer.parseInt(sharedPreferences.getString("recently_deactivated", "0"));
                        recently_reactivated = Integer.parseInt(sharedPreferences.getString("recently_reactivated", "0"));
                    }
                    // Each daily total is the day's stored value plus this run's count: a stored
                    // "3" plus 2 added becomes "5", or just "2" on a different day.
                    // deactivatedCount counts the "0" entries seen in this run.
                    sharedPreferences.edit().putString("NotFirstUse3", "1").putString("lastDate", currentDate).putString("recently_added", String.valueOf(recently_added + addedCount)).putString("recently_deleted", String.valueOf(recently_deleted + deletedCount)).putString("recently_deactivated", String.valueOf(recently_deactivated + newlyDeactivatedCount)).putString("recently_reactivated", String.valueOf(recently_reactivated + reactivatedCount)).putString("numberOfFriends", String.valueOf(friendCount)).putString("deactivatedFriends", String.valueOf(deactivatedCount)).apply();
                    return "success";
                }
            } catch (Error e) {
                error = e;
                return "error";
            } catch (Exception e) {
                exception = e;
                return "error";
            }
        }
        // Reached when onPreExecute left connection null, or when the friend count is 0.
        return "error";
    }

    public void setCallback(FetchCallback callback) {
        this.callback = callback;
    }

    /**
     * For the "activity" caller the callback runs on every result, with null exception and error
     * on success, so it must be set. For any other caller a notification is shown only after a
     * successful run with at least one change; otherwise UnfriendedService is stopped.
     */
    protected void handleResult(String result) {
        super.onPostExecute(result);
        if (this.callerType.matches("activity"))
            callback.onFetchError(exception, error);
        else {
            if (!result.matches("error") && (deletedCount > 0 || addedCount > 0 || reactivatedCount > 0 || newlyDeactivatedCount > 0)) {//if there are differences, the service is kept running and a notification is created
                UnfriendedService service = new UnfriendedService();
                service.showNotification(contextRef.get());
            } else {
                Intent stopIntent = new Intent(contextRef.get(), UnfriendedService.class);
                contextRef.get().stopService(stopIntent);
            }
        }
    }

    /**
     * Sets the bar to the progress field rather than the published value. It runs only when
     * publishProgress was called, which happens only when progressBarRef is set.
     */
    protected void updateProgress(Integer... progressTaken) {
        super.onProgressUpdate(progressTaken);
        progressBarRef.get().setProgress(progress);
    }

    @Override
    protected String doInBackground(Void... params) {
        return fetchFriends(params);
    }

    @Override
    protected void onPostExecute(String result) {
        handleResult(result);
    }

    /**
     * Runs before doInBackground. It collects cookies and builds the first-page connection, and
     * any failure leaves connection null so fetchFriends returns "error".
     */
    @Override
    protected void onPreExecute() {
        try {
            CookieCollector cookieGetter = new CookieCollector();
            cookies = cookieGetter.collectCookies();

            connection = Jsoup.connect("https://mbasic.facebook.com/me/friends")
                    .timeout(30 * 1000)
                    .userAgent("Mozilla/5.0 (Windows; U; Windows NT 6.1; rv:2.2) Gecko/20110201")
                    .referrer("http://www.facebook.com").maxBodySize(0)
                    .header("Accept-Language", "pt-BR,pt;q=0.8").header("Accept-Encoding", "gzip, deflate")
                    .cookies(cookies);
        } catch (Error e) {
            connection = null;
            error = e;
        } catch (Exception e) {
            connection = null;
            exception = e;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        updateProgress(values);
    }
}
