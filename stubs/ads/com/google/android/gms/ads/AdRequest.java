// Stand-in for the ad service, which never has an ad: only the members the app calls.
package com.google.android.gms.ads;

/**
 * A request for an ad. It carries nothing, since no ad is ever served.
 */
public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
