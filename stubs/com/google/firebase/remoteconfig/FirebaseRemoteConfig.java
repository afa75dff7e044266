// Stand-in for Firebase Remote Config, which can't be had here. Defaults come from an XML
// resource; a fetch reads its values from the properties file that the system property
// "remoteconfig.file" names, and fails where there is none.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.xmlpull.v1.XmlPullParser;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class FirebaseRemoteConfig {
    public static final String FILE_SETTING = "remoteconfig.file";
    private static FirebaseRemoteConfig instance;

    private final Context context;
    private final Map<String, String> defaults = new HashMap<>();
    private Map<String, String> active = new HashMap<>();
    private Map<String, String> fetched;
    private long fetchTime;

    private FirebaseRemoteConfig(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        instance = new FirebaseRemoteConfig(context.getApplicationContext());
    }

    public static FirebaseRemoteConfig getInstance() {
        // Null until init has run, while the library's getInstance never returns null.
        return instance;
    }

    /** Reads the defaults from an XML resource of entry, key and value elements. */
    public void setDefaults(int xmlResource) {
        try {
            XmlResourceParser parser = context.getResources().getXml(xmlResource);
            String tag = null, key = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = parser.getText();
                } else if (event == XmlPullParser.TEXT && "value".equals(tag)) {
                    defaults.put(key, parser.getText());
                }
            }
            parser.close();
        } catch (Exception e) {
            throw new IllegalArgumentException("Bad defaults resource", e);
        }
    }

    /** Fetches the values, unless those fetched less than the given seconds ago are still there. */
    public Task<Void> fetch(long cacheSeconds) {
        final TaskCompletionSource<Void> completion = new TaskCompletionSource<>();
        if (fetched != null && System.currentTimeMillis() - fetchTime < cacheSeconds * 1000) {
            completion.setResult(null);
            return completion.getTask();
        }
        final FetchResultCallback callback = new FetchResultCallback(this, completion);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> values = null;
                Exception error = null;
                try {
                    values = read();
                } catch (Exception ex) {
                    error = ex;
                }
                callback.onResult(new FetchResult(values, error));
            }
        }).start();
        return completion.getTask();
    }

    private static Map<String, String> read() throws Exception {
        String path = System.getProperty(FILE_SETTING);
        if (path == null) {
            throw new FileNotFoundException("No fetched values");
        }
        Properties properties = new Properties();
        try (Reader reader = new FileReader(path)) {
            properties.load(reader);
        }
        Map<String, String> values = new HashMap<>();
        for (String key : properties.stringPropertyNames()) {
            values.put(key, properties.getProperty(key));
        }
        return values;
    }

    /** The end of a fetch: keeps its values and completes the task. */
    synchronized void onFetchFinished(TaskCompletionSource<Void> completion, FetchResult result) {
        if (result.getValues() == null) {
            completion.setException(result.getError());
            return;
        }
        fetched = result.getValues();
        fetchTime = System.currentTimeMillis();
        completion.setResult(null);
    }

    /** Activates the fetched values; false when there are none or they are already active. */
    public synchronized boolean activateFetched() {
        if (fetched == null || fetched == active) {
            return false;
        }
        active = fetched;
        return true;
    }

    public synchronized String getString(String key) {
        String value = active.get(key);
        if (value == null) {
            value = defaults.get(key);
        }
        return value == null ? "" : value;
    }

    public boolean getBoolean(String key) {
        // Only "true", in any case, is true here; the library also reads values such as "1", "yes"
        // and "on" as true.
        return Boolean.parseBoolean(getString(key));
    }
}
