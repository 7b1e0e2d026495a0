// Stand-in for Google Maps' Marker: a marker that GoogleMap.addMarker placed; remove() takes it off the map.
package com.google.android.gms.maps.model;

import android.util.Log;
import java.util.Collection;

public final class Marker {
    private final LatLng position;
    private final String title;
    private final String snippet;
    private final Collection<Marker> map;

    // Made by the GoogleMap stand-in, which passes its marker list.
    public Marker(MarkerOptions options, Collection<Marker> map) {
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
        this.map = map;
    }

    public void remove() {
        if (map.remove(this)) Log.i("GoogleMap", "remove title=" + title);
    }

    public LatLng getPosition() { return position; }

    public String getTitle() { return title; }

    public String getSnippet() { return snippet; }
}
