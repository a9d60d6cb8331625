/*
 * Registers the shared controller's state listener once, when the application process starts.
 */
package com.cylador.jrsen;

import android.app.Application;

public final class EInkApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        // Runs after the base setup, so the controller receives an initialized context.
        EInkController.sharedController(this).registerStateListener();
    }
}
