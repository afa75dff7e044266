// Stand-in for Google Play services' Task, which can't be had here: it completes once and then
// calls its listeners on the main thread.
package com.google.android.gms.d;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class g<T> {
    private final List<c<T>> listeners = new ArrayList<>();
    private boolean complete;
    private boolean successful;

    /** Adds a listener, called on the main thread once the task is done. */
    public g<T> a(Activity activity, c<T> listener) {
        synchronized (this) {
            if (!complete) {
                listeners.add(listener);
                return this;
            }
        }
        post(listener);
        return this;
    }

    /** Whether the task succeeded. */
    public boolean b() {
        return successful;
    }

    void complete(boolean success) {
        List<c<T>> waiting;
        synchronized (this) {
            complete = true;
            successful = success;
            waiting = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (c<T> listener : waiting) {
            post(listener);
        }
    }

    private void post(final c<T> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.a(g.this);
            }
        });
    }
}
