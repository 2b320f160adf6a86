// Stand-in for the ad service, which never has an ad: only the members the app calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/**
 * A banner that never gets an ad: loadAd reports a failed load to its listener on the main
 * thread, as the real service does when it has nothing to show.
 */
public class AdView extends View {
    /**
     * Error code the service gives when it has no ad to fill the request.
     */
    private static final int ERROR_CODE_NO_FILL = 3;

    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        post(new Runnable() {
            @Override
            public void run() {
                adListener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
            }
        });
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
