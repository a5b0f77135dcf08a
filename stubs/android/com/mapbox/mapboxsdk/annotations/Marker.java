/* Stand-in for the Mapbox Maps SDK 9: see maps/MapView. */
package com.mapbox.mapboxsdk.annotations;

import android.view.View;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;

public class Marker {

    private final MapboxMap map;
    private final LatLng position;
    private final String title;
    private Icon icon;
    private View infoWindow;

    public Marker(MarkerOptions options, MapboxMap map) {
        this.map = map;
        position = options.position;
        title = options.title;
        icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public Icon getIcon() {
        return icon;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
        map.render();
    }

    /**
     * Returns the plain View here; the SDK's Marker returns an InfoWindow object instead.
     */
    public View getInfoWindow() {
        return infoWindow;
    }

    public void showInfoWindow(View infoWindow) {
        this.infoWindow = infoWindow;
        map.render();
    }

    /** Hides the open window and tells the map's close listener. */
    public void hideInfoWindow() {
        if (infoWindow == null) {
            return;
        }
        infoWindow = null;
        map.render();
        if (map.getOnInfoWindowCloseListener() != null) {
            map.getOnInfoWindowCloseListener().onInfoWindowClose(this);
        }
    }
}
