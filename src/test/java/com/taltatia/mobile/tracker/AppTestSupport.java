package com.taltatia.mobile.tracker;

import android.Manifest;
import android.app.Application;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubserver.BackendStubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the screen tests share: the backend stand-in, waiting, locations and the map. */
final class AppTestSupport {

    private AppTestSupport() {
    }

    /**
     * Every Geocoder answers with {@link #addresses}: the screens make a new Geocoder per lookup, and
     * Robolectric keeps its results per Geocoder and leaves lookups by name to a missing service.
     */
    @Implements(Geocoder.class)
    public static class SharedGeocoder {
        static List<Address> addresses = Collections.emptyList();
        /** While set, a lookup by coordinates waits for it (up to 5 s), as a slow network would. */
        static CountDownLatch gate;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max)
                throws IOException {
            try {
                if (gate != null) {
                    gate.await(5, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            return addresses;
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            return addresses;
        }
    }

    /** Starts the backend stand-in on a free loopback port and points both server settings at it. */
    static BackendStubServer startServer() {
        BackendStubServer server = BackendStubServer.start(0);
        System.setProperty("tracker.server", server.url());
        System.setProperty("numberingplans.server", server.url());
        return server;
    }

    /** Runs the main looper until the condition holds, so background requests can finish. */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not reached in 15 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void grantLocation() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Feeds a GPS fix to Android's LocationManager, as the device would. */
    static void feedLocation(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(manager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The map that the activity's map fragment hands out. */
    static GoogleMap mapOf(FragmentActivity activity, int fragmentId) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(fragmentId))
                .getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }
}
