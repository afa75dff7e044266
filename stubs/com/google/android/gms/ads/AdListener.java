// Stand-in for Google's mobile ads SDK, which can't be had here.
package com.google.android.gms.ads;

public abstract class AdListener {
    /**
     * Only closing is reported here; the SDK's listener also has load, failure and open callbacks.
     */
    public void onAdClosed() {
    }
}
