// Stand-in for AnyMaps' OpenStreetMap set-up, over osmdroid's Configuration.
package com.car2go.maps.osm;

import android.content.Context;

import org.osmdroid.config.Configuration;
import org.osmdroid.config.IConfigurationProvider;

public class MapsConfiguration {
    public static MapsConfiguration getInstance() {
        return new MapsConfiguration();
    }

    /**
     * Keeps osmdroid's files in the cache directory. Returns the context.
     */
    public Context initialize(Context context) {
        IConfigurationProvider c = Configuration.getInstance();
        c.setUserAgentValue(context.getPackageName());
        c.setOsmdroidBasePath(context.getCacheDir());
        c.setOsmdroidTileCache(context.getCacheDir());
        return context;
    }
}
