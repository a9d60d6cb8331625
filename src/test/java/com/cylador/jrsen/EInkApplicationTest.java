/*
 * Checks that the test runtime starts the app's own application class and that every string,
 * drawable and XML resource the code reads is present. Each string must be non-empty. Each XML
 * file must open with the expected root tag.
 */
package com.cylador.jrsen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EInkApplicationTest {
    @Test
    public void appStartsWithEveryResourceTheCodeReads() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric builds the application class named in the manifest, so this also checks the
        // manifest entry.
        assertTrue(app instanceof EInkApplication);

        Resources res = app.getResources();
        int[] strings = {R.string.accessibility_service_description, R.string.accessibility_service_name,
                R.string.app_name, R.string.fail, R.string.grant_root_permission,
                R.string.pref_description_global, R.string.pref_description_single,
                R.string.pref_title_global, R.string.pref_title_single, R.string.toast_enable_accessibility};
        for (int id : strings) {
            assertFalse(res.getString(id).isEmpty());
        }
        assertNotNull(app.getDrawable(R.drawable.ic_elink_enable));
        assertNotNull(app.getDrawable(R.drawable.ic_elink_disable));
        assertEquals("PreferenceScreen", firstTag(res.getXml(R.xml.pref_general)));
        assertEquals("accessibility-service", firstTag(res.getXml(R.xml.accessibilityservice)));
    }

    /**
     * Skips the start-document event and anything else before the first element, then returns that
     * element's name.
     */
    private static String firstTag(XmlResourceParser parser) throws Exception {
        while (parser.next() != XmlResourceParser.START_TAG) {
        }
        return parser.getName();
    }
}
