package com.cylador.jrsen;

import android.app.Application;

public final class EIinkApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Registers the listener that mirrors the global switch into secure settings, so it works
        // without any screen open.
        EInkController.sharedController(this).registerStateListener();
    }
}
