// Stand-in for the ad service, which never has an ad: only the members the app calls.
package com.google.android.gms.ads;

/**
 * Callbacks of a banner or an interstitial. Every one does nothing unless overridden.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
