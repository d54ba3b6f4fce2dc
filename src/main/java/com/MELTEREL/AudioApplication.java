package com.MELTEREL;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the helpers that are called without one: the network and
 * storage checks and the cache maps, which are built in field initializers.
 */
public class AudioApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set once per process here; getContext returns null until this has run.
        context = getApplicationContext();
    }

    static Context getContext() {
        return context;
    }
}
