/*
 * Checks the app's rules that need no backend: the DeviceDatabase keeps one row per number, the
 * split of a "<lat>Hello<lon>" reply, and the form-encoding shared by three screens.
 */
package com.taltatia.mobile.tracker;

import android.database.Cursor;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import database.DeviceDatabase;

import static com.taltatia.mobile.tracker.LocationTrackerTrackDevice.substringAfter;
import static com.taltatia.mobile.tracker.LocationTrackerTrackDevice.substringBefore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TrackerRulesTest {

    /** DeviceDatabase keeps one row per number: duplicates refused, PIN read back, delete once. */
    @Test
    public void deviceDatabaseInsertGetDelete() {
        DeviceDatabase db = new DeviceDatabase(RuntimeEnvironment.getApplication());
        assertTrue(db.insertDevice("5551234", "4321"));
        assertFalse(db.insertDevice("5551234", "9999"));
        Cursor c = db.getDevice("5551234");
        assertTrue(c.moveToFirst());
        assertEquals("4321", c.getString(c.getColumnIndex("PIN")));
        assertTrue(db.deleteDevice("5551234"));
        assertFalse(db.deleteDevice("5551234"));
        assertEquals(0, db.getAllDevices().getCount());
    }

    /** The getloc.php reply "<lat>Hello<lon>" split, and the edge cases that must yield no location. */
    @Test
    public void helloSplit() {
        assertEquals("12.5", substringBefore("12.5Hello77.1", "Hello"));
        assertEquals("77.1", substringAfter("12.5Hello77.1", "Hello"));
        // Without the separator, the before part is the whole string and the after part is empty,
        // so such a reply yields no longitude.
        assertEquals("No location stored yet", substringBefore("No location stored yet", "Hello"));
        assertEquals("", substringAfter("No location stored yet", "Hello"));
        assertNull(substringBefore(null, "Hello"));
        assertNull(substringAfter(null, "Hello"));
        assertEquals("", substringBefore("", "Hello"));
        assertEquals("", substringAfter("", "Hello"));
        // An empty separator gives an empty before part and the whole string after it.
        assertEquals("", substringBefore("12Hello34", ""));
        assertEquals("12Hello34", substringAfter("12Hello34", ""));
    }

    /**
     * A functional type whose method may throw a checked exception, so all three method references
     * fit in one array.
     */
    private interface Query {
        String build(JSONObject params) throws Exception;
    }

    /** The form bodies of the three backend posts: pairs URL-encoded and joined by "&". */
    @Test
    public void queryEncoding() throws Exception {
        Query[] queries = {new LocationTrackerTrackDevice()::buildQueryString,
                new LocationTrackerAddDevice()::buildQuery, new LocationTrackerMobileLocation()::buildQuery};
        for (Query q : queries) {
            // Worked example: "+" becomes %2B, the space becomes "+", and "&" becomes %26. The
            // pairs appear in the order they were put.
            assertEquals("number=%2B1+555&pin=1%262",
                    q.build(new JSONObject().put("number", "+1 555").put("pin", "1&2")));
            // An empty object must give an empty body, with no stray "&".
            assertEquals("", q.build(new JSONObject()));
        }
    }
}
