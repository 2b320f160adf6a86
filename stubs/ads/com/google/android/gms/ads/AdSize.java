// Stand-in for the ad service, which never has an ad: only the members the app calls.
package com.google.android.gms.ads;

/**
 * Size of a banner. Only the standard banner is used.
 */
public class AdSize {
    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
