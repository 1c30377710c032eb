// Stand-in for AnyMaps' icon factory.
package com.car2go.maps.osm;

import com.car2go.maps.model.BitmapDescriptor;

public class BitmapDescriptorFactory {
    public static BitmapDescriptorFactory getInstance() {
        return new BitmapDescriptorFactory();
    }

    public BitmapDescriptor fromResource(int resId) {
        return new BitmapDescriptor(resId);
    }
}
