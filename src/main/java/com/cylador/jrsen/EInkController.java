/*
 * Turns a grayscale display mode on and off through two secure accessibility settings, and reports
 * whether that mode is on. One shared instance holds the application context. Once
 * registerStateListener has been called, it follows the KEY_GLOBAL boolean in the default shared
 * preferences and passes each reported change to setEnable. Both writing and reading depend on the
 * WRITE_SECURE_SETTINGS permission having been granted.
 */
package com.cylador.jrsen;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

public final class EInkController implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static EInkController _instance = null;
    private final Context context;

    /**
     * Creates the instance on the first call under a class lock. Later calls return that instance
     * and ignore their context argument.
     */
    public static EInkController sharedController(Context context) {
        synchronized (EInkController.class) {
            if (_instance == null) {
                _instance = new EInkController(context);
            }
        }
        return _instance;
    }

    /**
     * Keeps only the application context, so the long-lived instance does not hold on to an
     * activity or service.
     */
    private EInkController(Context context) {
        if (!(context instanceof Application)) {
            context = context.getApplicationContext();
        }
        this.context = context;
    }

    public void registerStateListener() {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        if (GeneralPreference.KEY_GLOBAL.equals(key)) {
            boolean enable = sp.getBoolean(key, false);
            setEnable(enable);
        }
    }

    /**
     * Without WRITE_SECURE_SETTINGS the call does nothing and reports no error. True writes
     * enabled 1 and mode 0; false writes enabled 0 and mode -1.
     */
    public void setEnable(boolean enable) {
        if (context.checkCallingOrSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS)
                == PackageManager.PERMISSION_GRANTED) {
            final ContentResolver cr = context.getContentResolver();
            // Daltonizer mode 0 renders the screen in grayscale; -1 disables it
            Settings.Secure.putInt(cr, "accessibility_display_daltonizer_enabled", enable ? 1 : 0);
            Settings.Secure.putInt(cr, "accessibility_display_daltonizer", enable ? 0 : -1);
        }
    }

    /**
     * Returns true only when the enabled flag is 1 and the mode is 0. A missing mode reads as 0,
     * and without the permission the result is always false.
     */
    public boolean isEnable() {
        boolean ok = false;
        if (context.checkCallingOrSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS)
                == PackageManager.PERMISSION_GRANTED) {
            final ContentResolver cr = context.getContentResolver();
            ok = Settings.Secure.getInt(cr, "accessibility_display_daltonizer_enabled", 0) == 1
                    && Settings.Secure.getInt(cr, "accessibility_display_daltonizer", 0) == 0;
        }
        return ok;
    }
}
