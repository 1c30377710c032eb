// Stand-in for AnyMaps' marker icon.
package com.car2go.maps.model;

public class BitmapDescriptor {
    final int resId;

    public BitmapDescriptor(int resId) {
        this.resId = resId;
    }
}
