/*
 * Robolectric tests that drive the app's three screens (sharing this phone's location, adding a
 * device to track, and the track list) against a local stub backend. A fresh stub server is
 * started before each test and stopped after it. Every backend request finishes asynchronously, so
 * the tests wait on toasts before checking results. The shareLocation helper has to run first in
 * any test whose later PIN check or location lookup must succeed, because it registers this
 * phone's number and a fix with the stub backend.
 */
package com.taltatia.mobile.tracker;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;

import database.DeviceDatabase;
import stubserver.BackendStubServer;

import static com.taltatia.mobile.tracker.AppTestSupport.feedLocation;
import static com.taltatia.mobile.tracker.AppTestSupport.grantLocation;
import static com.taltatia.mobile.tracker.AppTestSupport.mapOf;
import static com.taltatia.mobile.tracker.AppTestSupport.startServer;
import static com.taltatia.mobile.tracker.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackerBackendTest {
    /**
     * The application context that the shared preferences and each DeviceDatabase below are opened
     * on.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private BackendStubServer server;

    @Before
    public void setUp() {
        server = startServer();
    }

    @After
    public void tearDown() {
        // @After runs even when a test fails, so a failing test still stops its server.
        server.stop();
    }

    /** This phone's account shares one GPS fix through This Device Location. */
    private ActivityController<LocationTrackerMobileLocation> shareLocation(String number, String pin,
                                                                            double lat, double lon) {
        // commit writes synchronously, so the activity built next already sees the number and PIN
        // under the "file" preferences.
        app.getSharedPreferences("file", Context.MODE_PRIVATE).edit()
                .putString("phoneNum", number).putString("password", pin).commit();
        // The permission is granted before the activity is built, so the activity already has it
        // when it starts.
        grantLocation();
        ActivityController<LocationTrackerMobileLocation> controller =
                Robolectric.buildActivity(LocationTrackerMobileLocation.class).setup();
        // The fix is what triggers the registration post. Waiting for its toast ensures the
        // backend holds this number before the caller goes on.
        feedLocation(lat, lon);
        waitUntil(() -> "New number registered".equals(ShadowToast.getTextOfLatestToast()));
        return controller;
    }

    private static void waitToast(String text) {
        // The check is text.equals(...), so while no toast has been shown (null) this keeps
        // waiting instead of throwing.
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** This Device Location: a fix is marked on the map and registered at updatedata.php; map-type buttons work. */
    @Test
    public void thisDeviceLocationMarksAndPostsFix() {
        ActivityController<LocationTrackerMobileLocation> controller = shareLocation("5551234", "4321", 12.5, 77.25);
        LocationTrackerMobileLocation activity = controller.get();
        GoogleMap map = mapOf(activity, R.id.map);
        assertEquals(1, map.getMarkers().size());
        Marker marker = map.getMarkers().get(0);
        assertEquals("Current Position", marker.getTitle());
        assertEquals(12.5, marker.getPosition().latitude, 1e-9);
        assertEquals(77.25, marker.getPosition().longitude, 1e-9);
        // Each row pairs a button id with the map type it must select. Normal comes last, so the
        // map ends in its usual type.
        int[][] buttons = {{R.id.hybridMapBtn, GoogleMap.MAP_TYPE_HYBRID},
                {R.id.satelliteMapBtn, GoogleMap.MAP_TYPE_SATELLITE},
                {R.id.terrainMapBtn, GoogleMap.MAP_TYPE_TERRAIN},
                {R.id.normalMapBtn, GoogleMap.MAP_TYPE_NORMAL}};
        for (int[] b : buttons) {
            activity.findViewById(b[0]).performClick();
            assertEquals(b[1], map.getMapType());
        }

        // after a pause the fixes are followed and posted again
        controller.pause().resume();
        feedLocation(13.5, 78.25);
        // The toast differs from "New number registered" because this number is already known
        // after the first fix.
        waitToast("Location updated");
        assertEquals(13.5, map.getMarkers().get(0).getPosition().latitude, 1e-9);
    }

    /**
     * This Device Location and Add Mobile Device: with no server listening, the loading dialog
     * closes and the error shows.
     */
    @Test
    public void failedRequestClosesLoadingDialog() throws Exception {
        // Port 0 asks for any free loopback port. Closing the socket at the end of the try block
        // leaves nothing listening there, so connections to it are refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Points the app's backend address at that closed port for the rest of this test.
            System.setProperty("tracker.server", "http://127.0.0.1:" + closed.getLocalPort());
        }
        LocationTrackerAddDevice add = Robolectric.buildActivity(LocationTrackerAddDevice.class).setup().get();
        ((EditText) add.findViewById(R.id.idEdtPhoneNumberTextView)).setText("5551234");
        ((EditText) add.findViewById(R.id.idEdtPinTextView)).setText("4321");
        add.findViewById(R.id.idBtnAdd).performClick();
        // The loading dialog must already be showing at the moment of the click, before the
        // request fails.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // String.valueOf turns a not-yet-shown (null) toast into "null", so startsWith cannot
        // throw.
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error Occurred"));
        assertFalse(loading.isShowing());

        // Without the reset, the first "Error Occurred" toast would satisfy the second wait at
        // once.
        ShadowToast.reset();
        app.getSharedPreferences("file", Context.MODE_PRIVATE).edit()
                .putString("phoneNum", "5551234").putString("password", "4321").commit();
        grantLocation();
        Robolectric.buildActivity(LocationTrackerMobileLocation.class).setup();
        feedLocation(12.5, 77.25);
        // The dialog is fetched after feedLocation, because on this screen the fix, not the setup,
        // starts the request that opens it.
        loading = ShadowDialog.getLatestDialog();
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error Occurred"));
        assertFalse(loading.isShowing());
    }

    /** Add Mobile Device: empty fields, wrong PIN, right PIN (stored) and a repeated add, against getdata.php. */
    @Test
    public void addDeviceChecksPinWithServer() {
        // Registers 5551234 with PIN 4321 at the stub backend, so a PIN of 4321 passes the server
        // check and 9999 fails it.
        shareLocation("5551234", "4321", 1, 2);
        LocationTrackerAddDevice activity = Robolectric.buildActivity(LocationTrackerAddDevice.class).setup().get();
        EditText phone = activity.findViewById(R.id.idEdtPhoneNumberTextView);
        EditText pin = activity.findViewById(R.id.idEdtPinTextView);
        View add = activity.findViewById(R.id.idBtnAdd);
        DeviceDatabase db = new DeviceDatabase(app);

        // With both fields empty, the toast appears without waiting, so the check happens before
        // any request.
        add.performClick();
        assertEquals("Enter mobile number and pin!", ShadowToast.getTextOfLatestToast());

        phone.setText("5551234");
        pin.setText("9999");
        add.performClick();
        waitToast("Enter Correct Mobile Number and Password or Try Again !");
        // A wrong PIN must store nothing locally.
        assertEquals(0, db.getAllDevices().getCount());

        pin.setText("4321");
        add.performClick();
        waitToast("Success! Device added to Track Device list!");
        Cursor c = db.getDevice("5551234");
        assertTrue(c.moveToFirst());
        assertEquals("4321", c.getString(c.getColumnIndex("PIN")));

        // The same number a second time is refused, and the row count stays 1.
        add.performClick();
        waitToast("Device already exists in Track Device list!!");
        assertEquals(1, db.getAllDevices().getCount());
    }

    /** Add Mobile Device: the clear button, the support mail link and the button to the track list. */
    @Test
    public void addDeviceClearMailAndTrackList() {
        // No shareLocation call is needed here: none of these actions depend on the backend.
        LocationTrackerAddDevice activity = Robolectric.buildActivity(LocationTrackerAddDevice.class).setup().get();
        EditText phone = activity.findViewById(R.id.idEdtPhoneNumberTextView);
        EditText pin = activity.findViewById(R.id.idEdtPinTextView);
        phone.setText("5551234");
        pin.setText("4321");
        activity.findViewById(R.id.idBtnClear).performClick();
        assertEquals("", phone.getText().toString());
        assertEquals("", pin.getText().toString());

        activity.findViewById(R.id.idTVEmail).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        // With checkActivities(true), startActivity throws ActivityNotFoundException when no
        // activity resolves the mail intent, and the app then shows the "No email app found"
        // toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.findViewById(R.id.idTVEmail).performClick();
        assertEquals("No email app found", ShadowToast.getTextOfLatestToast());
        // Restored so the next start is recorded without needing a resolving activity.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        activity.findViewById(R.id.floating_action_button).performClick();
        assertEquals(LocationTrackerTrackDevice.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Each row is built by the adapter's getView with no view to reuse, rather than taken from the
     * list's children. The tests click buttons on these fresh rows directly.
     */
    private static View row(ListView list, String number) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (number.equals(((TextView) row.findViewById(R.id.baseUserTitle)).getText().toString())) {
                return row;
            }
        }
        // An AssertionError makes a missing row fail the test like any assert.
        throw new AssertionError("no row for " + number);
    }

    /**
     * Track Mobile Device: empty list screen, then listing, tracking (getloc.php to
     * Device_Location), no location, delete.
     */
    @Test
    public void trackDeviceListsTracksAndDeletes() {
        // Before any device is stored, the screen shows no list but does show the banner
        // container, and raises no toast.
        LocationTrackerTrackDevice empty = Robolectric.buildActivity(LocationTrackerTrackDevice.class).setup().get();
        assertNull(empty.findViewById(R.id.list));
        assertNotNull(empty.findViewById(R.id.native_banner_ad_container));
        assertNull(ShadowToast.getTextOfLatestToast());

        // Only 5551234 shares a fix (12.5, 77.25). 5550000 is stored locally but never sends a
        // location.
        shareLocation("5551234", "4321", 12.5, 77.25);
        DeviceDatabase db = new DeviceDatabase(app);
        // The rows go in before the activity is built, because it reads them during setup.
        db.insertDevice("5551234", "4321");
        db.insertDevice("5550000", "1111");
        LocationTrackerTrackDevice activity = Robolectric.buildActivity(LocationTrackerTrackDevice.class).setup().get();
        ListView list = activity.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());

        row(list, "5551234").findViewById(R.id.trackButton).performClick();
        // A one-slot array lets the lambda below hand out the intent, since a lambda can only
        // capture effectively final locals.
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so it is kept here rather than
        // fetched again.
        waitUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Device_Location.class.getName(), started[0].getComponent().getClassName());
        assertEquals(12.5, started[0].getDoubleExtra("lat", 0), 1e-9);
        assertEquals(77.25, started[0].getDoubleExtra("lon", 0), 1e-9);
        Device_Location shown = Robolectric.buildActivity(Device_Location.class, started[0]).setup().get();
        // Filtered by title, since the map may hold other markers beside "Device Location".
        Marker device = mapOf(shown, R.id.map1).getMarkers().stream()
                .filter(m -> "Device Location".equals(m.getTitle())).findFirst().get();
        assertEquals(12.5, device.getPosition().latitude, 1e-9);
        assertEquals(77.25, device.getPosition().longitude, 1e-9);

        row(list, "5550000").findViewById(R.id.trackButton).performClick();
        waitToast("Location not available for this device! Try again!");
        assertNull(shadowOf(activity).getNextStartedActivity());

        row(list, "5550000").findViewById(R.id.delete_item).performClick();
        assertEquals("5550000 Deleted from list", ShadowToast.getTextOfLatestToast());
        assertEquals(0, db.getDevice("5550000").getCount());
        // The list is looked up again rather than reusing list, and its adapter must now hold only
        // the remaining row.
        ListView rebuilt = activity.findViewById(R.id.list);
        assertEquals(1, rebuilt.getAdapter().getCount());
    }
}
