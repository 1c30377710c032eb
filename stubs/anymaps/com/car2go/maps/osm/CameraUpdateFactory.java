// Stand-in for AnyMaps' camera update factory.
package com.car2go.maps.osm;

import com.car2go.maps.CameraUpdate;
import com.car2go.maps.model.LatLng;

public class CameraUpdateFactory {
    public static CameraUpdateFactory getInstance() {
        return new CameraUpdateFactory();
    }

    public CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate(target, zoom);
    }
}
