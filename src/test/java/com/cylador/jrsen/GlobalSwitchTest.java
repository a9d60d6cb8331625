/*
 * Tests the global grayscale switch on the settings screen and on the quick-settings tile. With
 * the secure-settings permission, turning the switch on writes the daltonizer pair to secure
 * settings, and turning it off writes the off values. Without the permission, only the shared
 * preference changes, and the controller reports off. The tile shows the preference and flips it.
 * While it listens, it also redraws on changes made elsewhere.
 */
package com.cylador.jrsen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.service.quicksettings.Tile;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class GlobalSwitchTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = app.getContentResolver();
    private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Robolectric makes a new Application for each test but keeps static fields, so the controller
     * would still hold an earlier test's app: drop it and start this app again, as a new process.
     */
    static void startAppAfresh(Application app) throws ReflectiveOperationException {
        // Robolectric makes a new Application per test but keeps static fields, so the singleton
        // field is found by name and set to null.
        Field instance = EInkController.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
        app.onCreate();
    }

    @Before
    public void setUp() throws ReflectiveOperationException {
        startAppAfresh(app);
    }

    private boolean daltonizerOn() {
        // Enabled flag 1 together with mode 0 is the pair these tests count as grayscale; the
        // defaults make a missing key read as off.
        return Settings.Secure.getInt(cr, "accessibility_display_daltonizer_enabled", 0) == 1
                && Settings.Secure.getInt(cr, "accessibility_display_daltonizer", -1) == 0;
    }

    /** Opens the settings screen and returns its list, whose first row is the switch. */
    private static ListView openScreen() {
        return SettingsActivityTest.openScreen().getView().findViewById(android.R.id.list);
    }

    @Test
    public void switchTurnsGrayscaleOnAndOffWithThePermission() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS);
        ListView list = openScreen();

        shadowOf(list).performItemClick(0);
        assertTrue(((SwitchPreference) list.getItemAtPosition(0)).isChecked());
        assertTrue(daltonizerOn());
        assertTrue(EInkController.sharedController(app).isEnable());

        shadowOf(list).performItemClick(0);
        // A default of -2 fails the check if the key is missing, so turning the switch off must
        // write 0 and -1 explicitly rather than delete them.
        assertEquals(0, Settings.Secure.getInt(cr, "accessibility_display_daltonizer_enabled", -2));
        assertEquals(-1, Settings.Secure.getInt(cr, "accessibility_display_daltonizer", -2));
        assertFalse(EInkController.sharedController(app).isEnable());
    }

    @Test
    public void withoutThePermissionNothingIsWritten() {
        ListView list = openScreen();

        shadowOf(list).performItemClick(0);
        // The click still saves the preference, even though nothing reaches secure settings.
        assertTrue(sp.getBoolean(GeneralPreference.KEY_GLOBAL, false));
        assertNull(Settings.Secure.getString(cr, "accessibility_display_daltonizer_enabled"));
        assertFalse(EInkController.sharedController(app).isEnable());

        // Unreadable without the permission, even when the display is grayscale.
        Settings.Secure.putInt(cr, "accessibility_display_daltonizer_enabled", 1);
        Settings.Secure.putInt(cr, "accessibility_display_daltonizer", 0);
        // The controller still reports off, so without the permission it does not take the secure
        // values as its state.
        assertFalse(EInkController.sharedController(app).isEnable());
    }

    @Test
    public void tileShowsAndFlipsTheGlobalSwitch() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS);
        // Set before the service starts, so the first onStartListening shows the tile as active.
        sp.edit().putBoolean(GeneralPreference.KEY_GLOBAL, true).apply();
        EInkTileService service = Robolectric.setupService(EInkTileService.class);
        Tile tile = service.getQsTile();

        service.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, tile.getState());
        assertEquals(R.drawable.ic_elink_enable, tile.getIcon().getResId());

        service.onClick();
        assertFalse(sp.getBoolean(GeneralPreference.KEY_GLOBAL, true));
        assertEquals(Tile.STATE_INACTIVE, tile.getState());
        assertEquals(R.drawable.ic_elink_disable, tile.getIcon().getResId());
        assertFalse(daltonizerOn());

        service.onClick();
        assertEquals(Tile.STATE_ACTIVE, tile.getState());
        assertTrue(daltonizerOn());

        // A change made elsewhere redraws the tile only while it listens.
        sp.edit().putBoolean(GeneralPreference.KEY_GLOBAL, false).apply();
        // Written outside the tile, yet the tile follows at once while it listens.
        assertEquals(Tile.STATE_INACTIVE, tile.getState());
        service.onStopListening();
        sp.edit().putBoolean(GeneralPreference.KEY_GLOBAL, true).apply();
        // After onStopListening, the same kind of change leaves the tile inactive.
        assertEquals(Tile.STATE_INACTIVE, tile.getState());
    }
}
