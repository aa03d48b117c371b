// Stand-in for the Google Mobile Ads SDK (not served here): there is no ad network, so nothing ever loads.
package com.google.android.gms.ads;

public class AdRequest {
    /** Error code for a request that got no ad. */
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }

    /** Reports the failed load to the listener on the main looper, as the SDK calls back. */
    static void fail(final AdListener listener) {
        if (listener == null) {
            return;
        }
        new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
            }
        });
    }
}
