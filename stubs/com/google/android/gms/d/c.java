// Stand-in for Google Play services' task completion listener, which can't be had here.
package com.google.android.gms.d;

import android.support.annotation.NonNull;

public interface c<T> {
    void a(@NonNull g<T> task);
}
