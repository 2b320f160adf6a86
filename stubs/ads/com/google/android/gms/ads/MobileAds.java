// Stand-in for the ad service, which never has an ad: only the members the app calls.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * Start-up of the ad service. There is nothing to start.
 */
public class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context) {
    }
}
