package com.norvotia.letspeakenglish;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app's Application. It holds the one Volley queue that network requests go through.
 */
public class MyApplication extends Application {
    private static MyApplication instance;
    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static MyApplication getInstance() {
        return instance;
    }

    /**
     * The queue is made on the first request.
     */
    public <T> void addToRequestQueue(Request<T> req, String tag) {
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        req.setTag(tag);
        requestQueue.add(req);
    }
}
