/*
 * Robolectric tests for the map and address screens. SharedGeocoder replaces every Geocoder here,
 * and the @Before method resets its static addresses and gate because those statics outlive each
 * test. Fixes are pushed through the shadow LocationManager with feedLocation. Maps are taken from
 * their fragment with mapOf, or from a MapView directly. The looper is idled, or polled with
 * waitUntil, so background lookups can post their results before views and markers are checked.
 */
package com.taltatia.mobile.tracker;

import android.content.ClipboardManager;
import android.content.Intent;
import android.location.Address;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import static com.taltatia.mobile.tracker.AppTestSupport.feedLocation;
import static com.taltatia.mobile.tracker.AppTestSupport.grantLocation;
import static com.taltatia.mobile.tracker.AppTestSupport.mapOf;
import static com.taltatia.mobile.tracker.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestSupport.SharedGeocoder.class)
public class MapScreensTest {

    private static final String LINES = "line0\nline1\n";

    @Before
    public void twoLineAddress() {
        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, "line0");
        address.setAddressLine(1, "line1");
        AppTestSupport.SharedGeocoder.addresses = Collections.singletonList(address);
        // Clearing the gate keeps lookups from blocking unless a test sets a new latch.
        AppTestSupport.SharedGeocoder.gate = null;
    }

    private static String clip(android.app.Activity activity) {
        // Returns the first item of the primary clip, and throws if nothing was copied.
        return activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
    }

    private static String chooserAction(android.app.Activity activity) {
        // Consumes the next started intent, and throws NullPointerException if nothing was
        // started.
        return shadowOf(activity).getNextStartedActivity().getAction();
    }

    @Test
    public void currentLocationMapMarksEachFix() {
        grantLocation();
        CurrentLocationMap activity = Robolectric.buildActivity(CurrentLocationMap.class).setup().get();
        // The map is fetched before the fix is fed, so the marker must come from the location
        // update rather than from setup.
        GoogleMap map = mapOf(activity, R.id.map);
        feedLocation(12.5, 77.25);
        assertEquals(1, map.getMarkers().size());
        assertEquals("Current Position", map.getMarkers().get(0).getTitle());
        assertEquals(12.5, map.getCameraPosition().target.latitude, 1e-9);
        // Besides the marker list, the log under the tag GoogleMap must hold the addMarker line
        // with the title and the fed coordinates.
        assertTrue(ShadowLog.getLogsForTag("GoogleMap").stream()
                .anyMatch(l -> l.msg.equals("addMarker title=Current Position position=12.5,77.25")));
    }

    /**
     * Current location address: the last fix shows its address and a marker; share button and menu
     * share it; Exit finishes.
     */
    @Test
    public void currentLocationAddressShowsAndSharesAddress() {
        grantLocation();
        // The fix is fed before the screen starts, so it is available as the last known location;
        // idling afterwards lets the address lookup post its text.
        feedLocation(12.5, 77.25);
        AddressTrackerCurrentLocationAddress activity =
                Robolectric.buildActivity(AddressTrackerCurrentLocationAddress.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LINES, ((TextView) activity.findViewById(0x7f0801b6)).getText().toString());
        Marker marker = mapOf(activity, 0x7f080176).getMarkers().get(0);
        assertEquals("You are here", marker.getTitle());
        assertEquals(77.25, marker.getPosition().longitude, 1e-9);

        // The share button copies the address with the My Location prefix and then starts a
        // chooser.
        activity.findViewById(0x7f080226).performClick();
        assertEquals("My Location: " + LINES, clip(activity));
        assertEquals(Intent.ACTION_CHOOSER, chooserAction(activity));
        // Menu item 1 must also share through a chooser, and menu item 3 must finish the screen.
        shadowOf(activity).clickMenuItem(1);
        assertEquals(Intent.ACTION_CHOOSER, chooserAction(activity));
        shadowOf(activity).clickMenuItem(3);
        assertTrue(activity.isFinishing());
    }

    /**
     * Current location address: map-type buttons set their own types, settings button opens location
     * settings, no address text.
     */
    @Test
    public void currentLocationAddressButtonsAndNoAddress() {
        // Here an empty list, not null, is the no-match answer, which the screen shows as No
        // address found!
        AppTestSupport.SharedGeocoder.addresses = new ArrayList<>();
        grantLocation();
        feedLocation(1, 2);
        AddressTrackerCurrentLocationAddress activity =
                Robolectric.buildActivity(AddressTrackerCurrentLocationAddress.class).setup().get();
        GoogleMap map = mapOf(activity, 0x7f080176);
        assertEquals("No address found!", ((TextView) activity.findViewById(0x7f0801b6)).getText().toString());
        // Each row pairs a button id with the map type it must set, and each click is checked
        // against its own row, so a button that sets the wrong type fails at that row.
        int[][] buttons = {{0x7f08020c, GoogleMap.MAP_TYPE_HYBRID}, {0x7f080148, GoogleMap.MAP_TYPE_TERRAIN},
                {0x7f080261, GoogleMap.MAP_TYPE_SATELLITE}, {0x7f080179, GoogleMap.MAP_TYPE_NORMAL}};
        for (int[] b : buttons) {
            activity.findViewById(b[0]).performClick();
            assertEquals(b[1], map.getMapType());
        }
        // The settings button must start the system's location source settings screen.
        activity.findViewById(0x7f080172).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /**
     * Fills in the latitude and longitude fields of a new screen and clicks the lookup button. It
     * returns without idling, so callers can check the state right after the click.
     */
    private static AddressTrackerFindAddressLatLon findLatLon(String lat, String lon) {
        AddressTrackerFindAddressLatLon activity =
                Robolectric.buildActivity(AddressTrackerFindAddressLatLon.class).setup().get();
        ((EditText) activity.findViewById(2131231074)).setText(lat);
        ((EditText) activity.findViewById(2131231091)).setText(lon);
        activity.findViewById(2131231031).performClick();
        return activity;
    }

    /**
     * Address for latitude/longitude: valid coordinates show the address and a "Location" marker on
     * the MapView's map; the click returns while the geocoder still waits, so the lookup is off the
     * UI thread.
     */
    @Test
    public void findAddressLatLonShowsAddressAndMarker() {
        // With a latch count of one, the geocoder's lookup by coordinates blocks until countDown
        // is called or 5 s pass.
        AppTestSupport.SharedGeocoder.gate = new CountDownLatch(1);
        AddressTrackerFindAddressLatLon activity = findLatLon("12.5", "77.25");
        TextView address = activity.findViewById(2131230865);
        // This is checked while the lookup is still blocked. Had the click run the lookup on the
        // main thread, it would only return after the wait, with the address already set.
        assertFalse(address.getText().toString().startsWith("Address:"));
        AppTestSupport.SharedGeocoder.gate.countDown();
        // waitUntil idles the main looper between polls so the posted result can reach the view,
        // and it fails after 15 s.
        waitUntil(() -> ("Address: " + LINES).equals(address.getText().toString()));
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) activity.findViewById(2131231096)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        Marker marker = map[0].getMarkers().get(0);
        assertEquals("Location", marker.getTitle());
        assertEquals(12.5, marker.getPosition().latitude, 1e-9);
        assertEquals(77.25, marker.getPosition().longitude, 1e-9);
    }

    /** Address for latitude/longitude: a missing field and a non-number each give their toast. */
    @Test
    public void findAddressLatLonRejectsEmptyAndBadInput() {
        // An empty longitude gives the missing-field toast.
        findLatLon("12.5", "");
        assertEquals("Please enter the latitude and longitude", ShadowToast.getTextOfLatestToast());
        Address_Tracker_Find_Address_LatLon older =
                Robolectric.buildActivity(Address_Tracker_Find_Address_LatLon.class).setup().get();
        ((EditText) older.findViewById(R.id.lat)).setText("-");
        ((EditText) older.findViewById(R.id.lon)).setText(".");
        older.findViewById(R.id.get_address).performClick();
        assertEquals("Invalid latitude or longitude", ShadowToast.getTextOfLatestToast());
        findLatLon("abc", "77.25");
        assertEquals("Invalid latitude or longitude", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Address of a tapped map point: a map tap marks the point and opens the display screen, which
     * shows, shares and closes.
     */
    @Test
    public void mapTapOpensAddressDisplay() {
        grantLocation();
        Address_Tracker_Find_Location_Address activity =
                Robolectric.buildActivity(Address_Tracker_Find_Location_Address.class).setup().get();
        GoogleMap map = mapOf(activity, R.id.map);
        feedLocation(12.5, 77.25);
        // A click on the map fragment's view serves as the tap here; the marker title must carry
        // the fed fix as latitude : longitude.
        View mapView = activity.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        mapView.performClick();
        assertEquals("12.5 : 77.25", map.getMarkers().get(0).getTitle());
        Intent[] next = new Intent[1];
        // Each poll stores what getNextStartedActivity returns, because that call removes the
        // intent; the first non-null intent is kept.
        waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        Intent started = next[0];
        assertEquals(AddressTrackerDisplayAddress.class.getName(), started.getComponent().getClassName());
        // The key extra holds the address lines, then the latitude and the longitude, each after a
        // blank line.
        String text = LINES + "\nLatitude:12.5\n\nLongitude:77.25";
        assertEquals(text, started.getStringExtra("key"));

        AddressTrackerDisplayAddress display =
                Robolectric.buildActivity(AddressTrackerDisplayAddress.class, started).setup().get();
        assertEquals(text, ((TextView) display.findViewById(R.id.loc_address)).getText().toString());
        display.findViewById(R.id.shareAddress).performClick();
        // The display screen copies the same text with a Find Address: prefix before starting the
        // chooser.
        assertEquals("Find Address:" + text, clip(display));
        assertEquals(Intent.ACTION_CHOOSER, chooserAction(display));
        display.findViewById(R.id.back_map).performClick();
        assertTrue(display.isFinishing());
    }

    /** The older address screen: Back goes to the map under it and closes, so the stack stays flat. */
    @Test
    public void olderAddressDisplayBackClosesIt() {
        Display_Address_Activity display = Robolectric.buildActivity(Display_Address_Activity.class,
                new Intent().putExtra("key", "Some Street")).setup().get();
        display.onBackPressed();
        Intent map = shadowOf(display).getNextStartedActivity();
        assertEquals(Map_location.class.getName(), map.getComponent().getClassName());
        // CLEAR_TOP must be among the flags, so the map below is brought back instead of a new one
        // being stacked on top.
        assertTrue((map.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(display.isFinishing());
    }

    /** Every map that follows this device starts its location updates again after a pause. */
    @Test
    @SuppressWarnings("unchecked")
    public void mapsFollowFixesAgainAfterResume() {
        grantLocation();
        // These screens follow this device's fixes; Device_Location keeps its map fragment under
        // map1, and the others keep theirs under map.
        Class<?>[] screens = {CurrentLocationMap.class, Current_Location_Map.class, Map_location.class,
                Address_Tracker_Find_Location_Address.class, Device_Location.class};
        for (Class<?> screen : screens) {
            ActivityController<FragmentActivity> controller = Robolectric.buildActivity(
                    (Class<FragmentActivity>) screen, new Intent().putExtra("lat", 1.0).putExtra("lon", 2.0)).setup();
            GoogleMap map = mapOf(controller.get(), screen == Device_Location.class ? R.id.map1 : R.id.map);
            feedLocation(12.5, 77.25);
            // After a pause and a resume, the second fix at latitude 30.5 must reach the map,
            // which shows that updates were started again on resume.
            controller.pause().resume();
            feedLocation(30.5, 40.25);
            // The first marker titled Current Position is the one checked; get() fails the test if
            // the screen made none.
            Marker current = map.getMarkers().stream()
                    .filter(m -> "Current Position".equals(m.getTitle())).findFirst().get();
            assertEquals(screen.getName(), 30.5, current.getPosition().latitude, 1e-9);
        }
    }
}
