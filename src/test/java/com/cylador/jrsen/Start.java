/*
 * Starts the app through the package manager's launch intent, as a launcher would. It then prints
 * the preferences on the screen, the switch state, the number of apps in the chooser and the
 * latest toast. It runs as a test only so that it can use the Robolectric runtime. It asserts
 * nothing and only prints.
 */
package com.cylador.jrsen;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * Starts the app as a launcher would and prints what its screen holds:
 * mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The launch intent comes from the manifest's launcher entry, so the activity class is
        // found rather than named here.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs the activity through create, start, resume and visible, as for a real launch.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();

        // The permission request answers on the main looper once the shell has run.
        SettingsActivityTest.waitForToast();

        PreferenceFragment screen = (PreferenceFragment) controller.get().getFragmentManager()
                .findFragmentById(android.R.id.content);
        System.out.println("App: " + app.getClass().getSimpleName() + ", screen: " + launcher.getSimpleName());
        for (int i = 0; i < screen.getPreferenceScreen().getPreferenceCount(); i++) {
            Preference preference = screen.getPreferenceScreen().getPreference(i);
            System.out.println("Preference: " + preference.getTitle() + " - " + preference.getSummary());
        }
        SwitchPreference global = (SwitchPreference) screen.findPreference(GeneralPreference.KEY_GLOBAL);
        System.out.println("Switch on: " + global.isChecked());
        CharSequence[] apps = ((MultiSelectListPreference) screen.findPreference(GeneralPreference.KEY_CHOICE_APP))
                .getEntries();
        // Only the first three entries are printed; Math.min keeps subList in range when fewer
        // apps are installed.
        System.out.println("Apps to choose: " + apps.length + " "
                + Arrays.asList(apps).subList(0, Math.min(3, apps.length)));
        // Prints null when no toast has been shown.
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
    }
}
