// Stand-in for AnyMaps' map-ready callback.
package com.car2go.maps;

public interface OnMapReadyCallback {
    void onMapReady(AnyMap map);
}
