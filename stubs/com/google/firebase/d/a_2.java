// Stand-in for Firebase Remote Config, which can't be had here. Defaults come from an XML
// resource; a fetch reads its values from the properties file that the system property
// "remoteconfig.file" names, and fails where there is none.
package com.google.firebase.d;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.d.g;
import com.google.android.gms.d.h;
import com.google.android.gms.internal.b.au;

import org.xmlpull.v1.XmlPullParser;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class a_2 {
    public static final String FILE_SETTING = "remoteconfig.file";
    private static a_2 instance;

    private final Context context;
    private final Map<String, String> defaults = new HashMap<>();
    private Map<String, String> active = new HashMap<>();
    private Map<String, String> fetched;
    private long fetchTime;

    private a_2(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        instance = new a_2(context.getApplicationContext());
    }

    public static a_2 a() {
        return instance;
    }

    /** Reads the defaults from an XML resource of entry, key and value elements. */
    public void a(int xmlResource) {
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
    public g<Void> a(long cacheSeconds) {
        final h<Void> completion = new h<>();
        if (fetched != null && System.currentTimeMillis() - fetchTime < cacheSeconds * 1000) {
            completion.a(null);
            return completion.a();
        }
        final e callback = new e(this, completion);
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
                callback.a(new au(values, error));
            }
        }).start();
        return completion.a();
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
    synchronized void a(h completion, au result) {
        if (result.a() == null) {
            completion.b(result.b());
            return;
        }
        fetched = result.a();
        fetchTime = System.currentTimeMillis();
        completion.a(null);
    }

    /** Activates the fetched values; false when there are none or they are already active. */
    public synchronized boolean b() {
        if (fetched == null || fetched == active) {
            return false;
        }
        active = fetched;
        return true;
    }

    public synchronized String a(String key) {
        String value = active.get(key);
        if (value == null) {
            value = defaults.get(key);
        }
        return value == null ? "" : value;
    }

    public boolean b(String key) {
        return Boolean.parseBoolean(a(key));
    }
}
