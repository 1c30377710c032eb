// Stand-in for AnyMaps' OpenStreetMap view: an osmdroid MapView.
package com.car2go.maps.osm;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

import com.car2go.maps.AnyMap;
import com.car2go.maps.OnMapReadyCallback;

import org.osmdroid.config.Configuration;

public class MapView extends org.osmdroid.views.MapView {
    private final AnyMap map;

    public MapView(Context context, AttributeSet attrs) {
        // osmdroid reads its cache path while it is built, so it is configured first
        super(MapsConfiguration.getInstance().initialize(context), attrs);
        setMultiTouchControls(true);
        map = new AnyMap(this);
    }

    public void setUserAgent(String userAgent) {
        Configuration.getInstance().setUserAgentValue(userAgent);
    }

    // The caller keeps the camera state: nothing to restore or save
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
    }

    /**
     * Posted: the callback runs after the view's first layout, so the visible region is real.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
