// Stand-in for the ad service, which never has an ad: only the members the app calls.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * A full-screen ad that is never loaded, so callers always take their no-ad path.
 */
public class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
    }

    public void loadAd(AdRequest adRequest) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
