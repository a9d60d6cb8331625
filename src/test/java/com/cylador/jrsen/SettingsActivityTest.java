/*
 * Tests the settings screen the launcher activity shows. The chooser lists installed apps by
 * label, and the switch follows the global preference. The root hint depends on the
 * secure-settings permission. That hint comes from a shell whose answer is posted to the main
 * looper, so its tests poll the looper until a toast appears.
 */
package com.cylador.jrsen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Opens the settings screen as the app starts it. */
    static PreferenceFragment openScreen() {
        // setupActivity runs the activity through create, start and resume, so the fragment it put
        // in the content view is attached.
        return (PreferenceFragment) Robolectric.setupActivity(SettingsActivity.class).getFragmentManager()
                .findFragmentById(android.R.id.content);
    }

    /** Runs the main looper until a toast shows or a few seconds pass. */
    static void waitForToast() throws InterruptedException {
        // Polls at most 60 times at 50 ms each, about 3 s, and stops early only when a toast
        // exists; when none is expected, the full wait runs.
        for (int i = 0; i < 60 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void screenListsEveryInstalledAppInTheChooser() {
        PackageInfo reader = new PackageInfo();
        reader.packageName = "org.example.reader";
        reader.applicationInfo = new ApplicationInfo();
        reader.applicationInfo.packageName = reader.packageName;
        // nonLocalizedLabel gives the package a fixed label, "Reader", that the chooser's entries
        // should show.
        reader.applicationInfo.nonLocalizedLabel = "Reader";
        shadowOf(app.getPackageManager()).installPackage(reader);

        PreferenceFragment screen = openScreen();

        assertTrue(screen.findPreference(GeneralPreference.KEY_GLOBAL) instanceof SwitchPreference);
        MultiSelectListPreference chooser =
                (MultiSelectListPreference) screen.findPreference(GeneralPreference.KEY_CHOICE_APP);
        int index = Arrays.asList(chooser.getEntryValues()).indexOf("org.example.reader");
        assertTrue(index >= 0);
        assertEquals("Reader", chooser.getEntries()[index].toString());
    }

    @Test
    public void missingPermissionShowsTheRootHintOnceTheShellAnswers() throws Exception {
        openScreen();
        waitForToast();
        assertEquals(app.getString(R.string.grant_root_permission), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shellAnsweringAfterTheScreenIsGoneStillShowsTheHint() throws Exception {
        // The activity is stopped and destroyed before the looper runs, so the shell's answer
        // arrives with no screen left.
        Robolectric.buildActivity(SettingsActivity.class).create().start().stop().destroy();
        waitForToast();
        assertEquals(app.getString(R.string.grant_root_permission), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void grantedPermissionShowsNoHint() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS);
        openScreen();
        waitForToast();
        // The whole three-second wait passes with no toast at all.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void switchFollowsTheGlobalPreference() {
        SwitchPreference global = (SwitchPreference) openScreen().findPreference(GeneralPreference.KEY_GLOBAL);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);

        sp.edit().putBoolean(GeneralPreference.KEY_GLOBAL, true).apply();
        // A change written straight to the preferences shows on the switch without reopening the
        // screen.
        assertTrue(global.isChecked());
        sp.edit().putBoolean(GeneralPreference.KEY_GLOBAL, false).apply();
        assertFalse(global.isChecked());
    }
}
