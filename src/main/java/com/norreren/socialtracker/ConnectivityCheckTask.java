/*
 * Checks network reach in the background by opening an HTTPS connection to the site's root, then
 * reports a boolean to the callback on the main thread. The result crosses threads as a string:
 * "1" when the response code is 200, and "2" for any other status or any exception.
 */
package com.norreren.socialtracker;

import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;

public class ConnectivityCheckTask extends AsyncTask<String, Integer, String> {
    // 1 = success; 2 = error
    ConnectionCallback callback;

    public interface ConnectionCallback {
        void onResult(boolean isConnected);
    }

    /**
     * Uses a 10-second connect timeout. Any failure is printed and falls through to "2".
     */
    protected String checkConnection(String... params) {
        HttpURLConnection urlc = null;
        try {
            URL url = new URL("https://facebook.com");
            urlc = (HttpURLConnection) url.openConnection();
            urlc.setConnectTimeout(10000);
            urlc.connect();
            if (urlc.getResponseCode() == 200)
                return "1";
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (urlc != null)
                urlc.disconnect();
        }
        return "2";
    }

    public void setCallback(ConnectionCallback callback) {
        this.callback = callback;
    }

    /**
     * Only "2" means disconnected. The callback must be set before execute, because it is called
     * without a null check.
     */
    protected void handleResult(String result) {
        if (result.matches("2"))
            callback.onResult(false);
        else
            callback.onResult(true);
    }

    @Override
    protected String doInBackground(String... params) {
        return checkConnection(params);
    }

    @Override
    protected void onPostExecute(String result) {
        handleResult(result);
    }
}
