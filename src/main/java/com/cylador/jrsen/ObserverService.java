/*
 * An accessibility service that switches the grayscale mode per app. It keeps an in-memory copy of
 * the chosen package names and reloads it whenever KEY_CHOICE_APP changes. On each window change
 * that belongs to a real activity, it writes KEY_GLOBAL as true when that activity's package is
 * chosen and false otherwise. The listeners of that key then apply or display the new state.
 */
package com.cylador.jrsen;

import android.accessibilityservice.AccessibilityService;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.accessibility.AccessibilityEvent;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class ObserverService extends AccessibilityService
    implements SharedPreferences.OnSharedPreferenceChangeListener {
    private Set<String> pkgSet = new HashSet<>();

    @Override
    public void onCreate() {
        super.onCreate();
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
        queryPkgSet();
    }

    /**
     * Clears and refills the same set, so a choice removed from the preference does not linger.
     * With no stored value, the set ends up empty.
     */
    private void queryPkgSet() {
        pkgSet.clear();
        pkgSet.addAll(PreferenceManager.getDefaultSharedPreferences(this)
                .getStringSet(GeneralPreference.KEY_CHOICE_APP, Collections.<String>emptySet()));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PreferenceManager.getDefaultSharedPreferences(this)
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            ComponentName componentName = new ComponentName(
                    event.getPackageName().toString(),
                    event.getClassName().toString()
            );
            // Only window changes whose class resolves to an activity of that package count, so
            // windows that are not activities leave the mode as it is.
            ActivityInfo activityInfo = tryGetActivity(componentName);
            boolean isActivity = activityInfo != null;
            if (isActivity) {
                // For example, with the chosen set {a.b}, an activity of a.b writes true and an
                // activity of any other package writes false.
                boolean enable = pkgSet.contains(componentName.getPackageName());
                PreferenceManager.getDefaultSharedPreferences(this).edit()
                        .putBoolean(GeneralPreference.KEY_GLOBAL, enable)
                        .apply();
            }
        }
    }

    /**
     * Returns null instead of throwing when the package manager does not know the component.
     */
    private ActivityInfo tryGetActivity(ComponentName componentName) {
        ActivityInfo activityInfo = null;
        try {
            activityInfo = getPackageManager().getActivityInfo(componentName, 0);
        } catch (PackageManager.NameNotFoundException ignored) {

        }
        return activityInfo;
    }

    @Override
    public void onInterrupt() {

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (GeneralPreference.KEY_CHOICE_APP.equals(key)) {
            queryPkgSet();
        }
    }
}
