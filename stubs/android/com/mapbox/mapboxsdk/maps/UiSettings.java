/* Stand-in for the Mapbox Maps SDK 9: see maps/MapView. */
package com.mapbox.mapboxsdk.maps;

/** Nothing is drawn, so these settings have nothing to act on. */
public final class UiSettings {

    public void setCompassEnabled(boolean enabled) {
    }

    public void setLogoEnabled(boolean enabled) {
    }

    public void setAttributionMargins(int left, int top, int right, int bottom) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }

    public void setQuickZoomGesturesEnabled(boolean enabled) {
    }

    public void setAttributionTintColor(int tintColor) {
    }

    public void setIncreaseRotateThresholdWhenScaling(boolean increase) {
    }

    public void setIncreaseScaleThresholdWhenRotating(boolean increase) {
    }
}
