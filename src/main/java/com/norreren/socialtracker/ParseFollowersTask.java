/*
 * Finds the profile ids in the HTML on a background thread. It reports progress to a progress bar
 * and hands the ids to the ParseListener on the main thread. setListener must be called before the
 * task finishes, because onPostExecute calls the listener without a null check.
 */
package com.norreren.socialtracker;

import android.os.AsyncTask;
import android.widget.ProgressBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the find-friends page's HTML that the hidden WebView hands to the HtmlViewer bridge. The
 * page ranks profiles through its profile links ("profile.php?id=" and the numeric id); the ids
 * are taken in the page's order, each once. The bar, at 200 of 500 after the page load, moves to
 * 500 as the page is read.
 */
public class ParseFollowersTask extends AsyncTask<Void, Integer, ArrayList<String>> {

    private static final Pattern PROFILE_LINK = Pattern.compile("profile\\.php\\?id=(\\d+)");

    /**
     * The bar is held weakly, so a bar that has gone away is skipped instead of updated.
     */
    private final WeakReference<ProgressBar> progressBarRef;
    private final String html;
    private ParseListener listener;
    private Exception error;

    public interface ParseListener {
        void onFollowersParsed(ArrayList<String> ids, Exception error);
    }

    public ParseFollowersTask(WeakReference<ProgressBar> progressBarRef, String html) {
        this.progressBarRef = progressBarRef;
        this.html = html;
    }

    public void setListener(ParseListener listener) {
        this.listener = listener;
    }

    @Override
    protected ArrayList<String> doInBackground(Void... params) {
        ArrayList<String> ids = new ArrayList<>();
        try {
            Matcher matcher = PROFILE_LINK.matcher(html);
            while (matcher.find()) {
                // contains keeps each id's first position. Later links to the same profile only
                // move the bar.
                if (!ids.contains(matcher.group(1))) {
                    ids.add(matcher.group(1));
                }
                // 300L keeps the product from overflowing int on long pages. For example, a match
                // ending at character 500 of a 1000-character page gives 200 + 150000 / 1000 =
                // 350.
                publishProgress((int) (200 + 300L * matcher.end() / html.length()));
            }
            publishProgress(500);
        } catch (Exception e) {
            // The ids found before the failure are still returned, together with the error.
            error = e;
        }
        return ids;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        ProgressBar bar = progressBarRef.get();
        if (bar != null) {
            bar.setProgress(values[0]);
        }
    }

    @Override
    protected void onPostExecute(ArrayList<String> ids) {
        listener.onFollowersParsed(ids, error);
    }
}
