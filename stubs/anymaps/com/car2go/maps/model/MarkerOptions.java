// Stand-in for AnyMaps' marker options.
package com.car2go.maps.model;

public class MarkerOptions {
    LatLng position;
    BitmapDescriptor icon;
    // The anchor defaults to the bottom centre of the icon
    float anchorU = 0.5f;
    float anchorV = 1f;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        return this;
    }
}
