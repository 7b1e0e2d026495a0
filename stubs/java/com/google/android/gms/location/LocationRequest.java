// Stand-in for Google Play services' LocationRequest: accepts the settings; the FusedLocationProviderClient
// stand-in passes every GPS fix on, unthrottled.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    public LocationRequest() {}

    public static LocationRequest create() { return new LocationRequest(); }

    public LocationRequest setInterval(long millis) { return this; }

    public LocationRequest setFastestInterval(long millis) { return this; }

    public LocationRequest setPriority(int priority) { return this; }
}
