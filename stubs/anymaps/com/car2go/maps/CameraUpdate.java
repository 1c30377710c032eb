// Stand-in for AnyMaps' camera update.
package com.car2go.maps;

import com.car2go.maps.model.LatLng;

public class CameraUpdate {
    final LatLng target;
    final float zoom;

    public CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
