// Stand-in for the remote config fetch result, which can't be had here: the fetched values, or
// the error that stopped the fetch.
package com.google.android.gms.internal.b;

import com.google.android.gms.common.api.j;

import java.util.Map;

public final class au implements j {
    private final Map<String, String> values;
    private final Exception error;

    public au(Map<String, String> values, Exception error) {
        this.values = values;
        this.error = error;
    }

    public Map<String, String> a() {
        return values;
    }

    public Exception b() {
        return error;
    }
}
