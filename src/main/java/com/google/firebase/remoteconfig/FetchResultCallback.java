/*
 * Hands a fetch result on to FirebaseRemoteConfig.onFetchFinished together with the
 * TaskCompletionSource given at construction, so the callback-style fetch API can feed a Task.
 */
package com.google.firebase.remoteconfig;

import android.support.annotation.NonNull;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tasks.TaskCompletionSource;

final class FetchResultCallback implements ResultCallback<FetchResult> {

    private final FirebaseRemoteConfig config;
    private final TaskCompletionSource<Void> completion;

    /**
     * One instance serves one fetch, because the completion source is fixed at construction and
     * every result goes to it.
     */
    FetchResultCallback(FirebaseRemoteConfig config, TaskCompletionSource<Void> completion) {
        this.config = config;
        this.completion = completion;
    }

    /**
     * Passes the result to config.onFetchFinished together with the stored completion.
     */
    @Override
    public final void onResult(@NonNull FetchResult result) {
        this.config.onFetchFinished(this.completion, result);
    }
}
