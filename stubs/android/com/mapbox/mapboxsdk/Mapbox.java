/* Stand-in for the Mapbox Maps SDK 9: see maps/MapView. */
package com.mapbox.mapboxsdk;

import android.content.Context;

public final class Mapbox {

    private static Mapbox instance;
    private String accessToken;

    public static synchronized Mapbox getInstance(Context context, String accessToken) {
        if (instance == null) {
            instance = new Mapbox();
            // Never read here; the SDK authorizes its map requests with it.
            instance.accessToken = accessToken;
        }
        return instance;
    }
}
