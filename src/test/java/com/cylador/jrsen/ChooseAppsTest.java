/*
 * Tests the app chooser and the observer service that acts on its choice. The chooser row is
 * blocked until the observer is turned on in the secure accessibility settings: it opens the
 * accessibility settings and shows a toast instead of its dialog. Once the observer is on, the
 * dialog saves the picked packages under the chooser's preference key. The observer then reads
 * that set on each window event and sets the global switch and the controller to match. Each test
 * starts from a freshly started app with the secure-settings permission granted and two known
 * activities registered.
 */
package com.cylador.jrsen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ChooseAppsTest {
    /**
     * Flattened component name of the observer, the package/class form that the enabled-services
     * setting lists.
     */
    private static final String OBSERVER = "com.cylador.jrsen/com.cylador.jrsen.ObserverService";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = app.getContentResolver();
    private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void setUp() throws ReflectiveOperationException {
        // With the permission no root hint comes between the toasts these tests look for.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS);
        // Clears the controller singleton left over from an earlier test and reruns the
        // application's start-up.
        GlobalSwitchTest.startAppAfresh(app);
        // Registers the two activities the window events name, so the package manager knows them;
        // the dialog class used below is not registered.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(
                new ComponentName("org.example.reader", "org.example.reader.ReaderActivity"));
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(
                new ComponentName("org.example.mail", "org.example.mail.MailActivity"));
    }

    /** Opens the settings screen and clicks the chooser, its second row. */
    private PreferenceFragment clickChooser() {
        PreferenceFragment screen = SettingsActivityTest.openScreen();
        ListView list = screen.getView().findViewById(android.R.id.list);
        // Row 1 is the chooser; row 0 is the global switch.
        shadowOf(list).performItemClick(1);
        return screen;
    }

    private static MultiSelectListPreference chooser(PreferenceFragment screen) {
        return (MultiSelectListPreference) screen.findPreference(GeneralPreference.KEY_CHOICE_APP);
    }

    private void assertChooserBlocked() {
        // The toast count is taken before the click, so each call checks for exactly one new toast
        // even though earlier calls in the same test left toasts behind.
        int toasts = ShadowToast.shownToastCount();
        PreferenceFragment screen = clickChooser();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS,
                shadowOf(screen.getActivity()).getNextStartedActivity().getAction());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.toast_enable_accessibility), ShadowToast.getTextOfLatestToast());
        assertNull(chooser(screen).getDialog());
    }

    @Test
    public void chooserAsksForTheObserverUntilItIsOn() {
        // Neither setting written: the chooser is blocked.
        assertChooserBlocked();

        Settings.Secure.putString(cr, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, OBSERVER);
        // Observer listed but the accessibility flag never set to 1: still blocked.
        assertChooserBlocked();

        Settings.Secure.putInt(cr, Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(cr, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "org.example.talk/.Talk");
        // Flag on but only another service listed: still blocked, so both conditions are needed.
        assertChooserBlocked();
    }

    @Test
    public void chosenAppIsSavedOnceTheObserverIsOn() {
        Settings.Secure.putInt(cr, Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        // The observer is second in a colon-separated list, so it has to be found among several
        // services and not only as the whole value.
        Settings.Secure.putString(cr, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "org.example.talk/.Talk:" + OBSERVER);

        MultiSelectListPreference chooser = chooser(clickChooser());
        AlertDialog dialog = (AlertDialog) chooser.getDialog();
        assertTrue(dialog.isShowing());
        // The index is looked up rather than assumed, because the entries list every app the
        // package manager reports.
        int reader = Arrays.asList(chooser.getEntryValues()).indexOf("org.example.reader");
        shadowOf(dialog.getListView()).performItemClick(reader);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the positive click queued on the main looper before the saved set is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Collections.singleton("org.example.reader"),
                sp.getStringSet(GeneralPreference.KEY_CHOICE_APP, null));
    }

    private static AccessibilityEvent window(String packageName, String className) {
        AccessibilityEvent event = new AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        event.setClassName(className);
        return event;
    }

    private boolean global() {
        return sp.getBoolean(GeneralPreference.KEY_GLOBAL, false);
    }

    @Test
    public void observerTurnsGrayscaleOnInChosenAppsOnly() {
        Set<String> chosen = Collections.singleton("org.example.reader");
        sp.edit().putStringSet(GeneralPreference.KEY_CHOICE_APP, chosen).apply();
        ObserverService service = Robolectric.setupService(ObserverService.class);

        // An activity of the chosen package turns both the preference and the controller on.
        service.onAccessibilityEvent(window("org.example.reader", "org.example.reader.ReaderActivity"));
        assertTrue(global());
        assertTrue(EInkController.sharedController(app).isEnable());

        // A dialog's window is no activity and leaves the switch as it is.
        service.onAccessibilityEvent(window("org.example.mail", "android.app.AlertDialog"));
        assertTrue(global());

        // An activity of a package that is not chosen turns them off again.
        service.onAccessibilityEvent(window("org.example.mail", "org.example.mail.MailActivity"));
        assertFalse(global());
        assertFalse(EInkController.sharedController(app).isEnable());

        // A new choice counts from the next event on, without restarting the service.
        sp.edit().putStringSet(GeneralPreference.KEY_CHOICE_APP, Collections.singleton("org.example.mail")).apply();
        service.onAccessibilityEvent(window("org.example.mail", "org.example.mail.MailActivity"));
        assertTrue(global());
    }
}
