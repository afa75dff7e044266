// Stand-in for the remote config fetch result, which can't be had here: the fetched values, or
// the error that stopped the fetch.
package com.google.firebase.remoteconfig;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.Map;

public final class FetchResult implements Result {
    private final Map<String, String> values;
    private final Exception error;

    public FetchResult(Map<String, String> values, Exception error) {
        this.values = values;
        this.error = error;
    }

    public Map<String, String> getValues() {
        return values;
    }

    public Exception getError() {
        return error;
    }

    @Override
    public Status getStatus() {
        return error == null ? Status.RESULT_SUCCESS : Status.RESULT_INTERNAL_ERROR;
    }
}
