package com.norvotia.letspeakenglish;

import android.content.Context;

import com.google.android.gms.ads.MobileAds;

/**
 * One-time set-up at start. MainActivity calls it at the end of every onCreate, but the ads SDK is
 * started only on the first call.
 */
public class AppInitializer {
    private static boolean initialized = false;

    public static void initialize(Context context) {
        if (initialized)
            return;
        initialized = true;
        MobileAds.initialize(context);
    }
}
