// Stand-in for Google Play services' TaskCompletionSource, which can't be had here.
package com.google.android.gms.d;

public class h<T> {
    private final g<T> task = new g<>();

    public g<T> a() {
        return task;
    }

    /** Completes the task successfully. */
    public void a(T result) {
        task.complete(true);
    }

    /** Completes the task with a failure. */
    public void b(Exception error) {
        task.complete(false);
    }
}
