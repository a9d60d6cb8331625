package com.cylador.jrsen;

import android.app.Application;

/**
 * Application subclass; runs once per process before any activity starts.
 */
public final class EInkApplication extends Application {
    @Override
    public void onCreate() {
        // Must come first so the framework finishes its own setup.
        super.onCreate();

        // Set up the app-wide manager once the application starts
        EInkController.sharedController(this).registerStateListener();
    }
}
