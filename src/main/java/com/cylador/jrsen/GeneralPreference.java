/*
 * Shows the settings screen: a switch bound to KEY_GLOBAL and a multi-select list of installed
 * apps, stored as package names under KEY_CHOICE_APP. On creation it fills the app list and
 * listens for preference changes, so the switch follows writes made elsewhere. If
 * WRITE_SECURE_SETTINGS is missing, it tries to grant it through a root shell. Clicking the app
 * list first sends the user to the accessibility settings when ObserverService is not enabled.
 */
package com.cylador.jrsen;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This fragment shows the general preferences.
 */
public final class GeneralPreference extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {
    /**
     * Boolean that switches the grayscale mode. The tile and ObserverService write it, while
     * EInkController and this screen react to its changes.
     */
    public static final String KEY_GLOBAL = "key_global";
    public static final String KEY_CHOICE_APP = "key_choice_app";

    private SwitchPreference mPrefGlobal;
    private MultiSelectListPreference mPrefChoiceApp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_general);

        mPrefGlobal = (SwitchPreference) findPreference(KEY_GLOBAL);
        mPrefChoiceApp = (MultiSelectListPreference) findPreference(KEY_CHOICE_APP);

        // The entries are read only here, so apps installed later appear only after the screen is
        // created again.
        fillChoiceApp();
        mPrefChoiceApp.setOnPreferenceClickListener(this);

        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        sp.registerOnSharedPreferenceChangeListener(this);
        checkPermission();
    }

    /**
     * Builds two index-aligned arrays, with app labels as entries and package names as entry
     * values, so the saved selection is a set of package names.
     */
    private void fillChoiceApp() {
        PackageManager pm = getActivity().getPackageManager();
        List<ApplicationInfo> installedApplications = pm.getInstalledApplications(0);
        ArrayList<CharSequence> names = new ArrayList<>();
        ArrayList<CharSequence> values = new ArrayList<>();
        for (ApplicationInfo aInfo : installedApplications) {
            names.add(aInfo.loadLabel(pm));
            values.add(aInfo.packageName);
        }

        mPrefChoiceApp.setEntries(names.toArray(new CharSequence[names.size()]));
        mPrefChoiceApp.setEntryValues(values.toArray(new CharSequence[values.size()]));
    }

    private void checkPermission() {
        if (getActivity().checkCallingOrSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS)
                != PackageManager.PERMISSION_GRANTED) {
            // The result may arrive after this fragment has left its activity, so it is shown
            // through the application.
            final Context context = getActivity().getApplicationContext();
            try {
                // The callback runs on the main thread once for each line the shell prints. A line
                // that is not a number, a nonzero exit code, or a permission still missing after
                // the grant each shows the hint to grant root.
                Terminal terminal = Terminal.newSession(new Terminal.Callback() {
                    @Override
                    public void print(Terminal terminal, String result) {
                        try {
                            int code = Integer.parseInt(result);
                            if (code != 0 ||
                                    context.checkCallingOrSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS)
                                            != PackageManager.PERMISSION_GRANTED) {
                                Toast.makeText(context, R.string.grant_root_permission, Toast.LENGTH_LONG).show();
                            }
                        } catch (NumberFormatException e) {
                            Toast.makeText(context, R.string.grant_root_permission, Toast.LENGTH_LONG).show();
                        }
                    }
                });
                // The three lines go to one shell in order. su starts a root shell that reads the
                // following lines, pm grant gives the permission, and echo $? prints that
                // command's exit status for the callback.
                terminal.runCommand("su",
                        "pm grant com.cylador.jrsen android.permission.WRITE_SECURE_SETTINGS",
                        "echo $?");
            } catch (IOException e) {
                // Only a failure to start the shell lands here; results of the commands themselves
                // arrive through the callback.
                Toast.makeText(getActivity(), R.string.fail, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (KEY_GLOBAL.equals(key)) {
            updatePreference();
        }
    }

    /**
     * Syncs the switch with the stored value, so a change made by the tile or the observer service
     * shows up while this screen is open.
     */
    private void updatePreference() {
        mPrefGlobal.setChecked(isGlobalEnable());
    }

    public boolean isGlobalEnable() {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        return sp.getBoolean(KEY_GLOBAL, false);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        boolean handled = false;

        if (preference == mPrefChoiceApp) {
            if (!isAccessibilitySettingsOn(getActivity())) {
                Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                startActivity(intent);
                Toast.makeText(preference.getContext(), R.string.toast_enable_accessibility,
                        Toast.LENGTH_LONG).show();
                handled = true;
            }
        }

        return handled;
    }

    /**
     * Requires accessibility to be on globally and this app's ObserverService to appear in the
     * colon-separated list of enabled services. For example, a value of a/B:c/D is split into a/B
     * and c/D, and each part is compared, ignoring case, with the package name, a slash and the
     * class name.
     */
    private boolean isAccessibilitySettingsOn(Context context) {
        int accessibilityEnabled = 0;
        final String service = context.getPackageName() + "/" + ObserverService.class.getCanonicalName();
        try {
            // A missing setting leaves the flag at 0, which reports the service as off.
            accessibilityEnabled = Settings.Secure.getInt(
                    context.getApplicationContext().getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_ENABLED);
        } catch (Settings.SettingNotFoundException ignored) {
        }
        TextUtils.SimpleStringSplitter colonSplitter = new TextUtils.SimpleStringSplitter(':');
        if (accessibilityEnabled == 1) {
            String settingValue = Settings.Secure.getString(
                    context.getApplicationContext().getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (settingValue != null) {
                colonSplitter.setString(settingValue);
                while (colonSplitter.hasNext()) {
                    String accessibilityService = colonSplitter.next();

                    if (accessibilityService.equalsIgnoreCase(service)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
