/* Stand-in for the Mapbox Maps SDK 9: see maps/MapView. */
package com.mapbox.mapboxsdk.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.mapbox.android.gestures.StandardScaleGestureDetector;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class MapboxMap {

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<OnScaleListener> scaleListeners = new ArrayList<>();
    private final List<Marker> markers = new ArrayList<>();
    private Style style;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0);
    private double minZoom = 0;
    private double maxZoom = 22;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowCloseListener infoWindowCloseListener;
    private InfoWindowAdapter infoWindowAdapter;

    MapboxMap(MapView view) {
        this.view = view;
    }

    /**
     * The builder's URL is ignored and an empty Style reaches the callback on the main looper,
     * whereas Mapbox first fetches and parses the style.
     */
    public void setStyle(final Style.Builder builder, final Style.OnStyleLoaded callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                style = new Style();
                callback.onStyleLoaded(style);
            }
        });
    }

    public Style getStyle() {
        return style;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMinZoomPreference(double minZoom) {
        this.minZoom = minZoom;
    }

    public void setMaxZoomPreference(double maxZoom) {
        this.maxZoom = maxZoom;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void setCameraPosition(CameraPosition position) {
        double zoom = position.zoom < 0 ? camera.zoom : position.zoom;
        camera = new CameraPosition(position.target != null ? position.target : camera.target,
                Math.max(minZoom, Math.min(maxZoom, zoom)));
        render();
    }

    /**
     * The camera jumps to its final position once the delay ends instead of moving gradually as in
     * Mapbox, and onCancel is never called.
     */
    public void animateCamera(final CameraUpdate update, int durationMs, final CancelableCallback callback) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                setCameraPosition(update.getCameraPosition(MapboxMap.this));
                if (callback != null) {
                    callback.onFinish();
                }
            }
        }, durationMs);
    }

    public void addOnScaleListener(OnScaleListener listener) {
        scaleListeners.add(listener);
    }

    void scale(StandardScaleGestureDetector detector) {
        setCameraPosition(new CameraPosition(null, camera.zoom + Math.log(detector.getScaleFactor()) / Math.log(2)));
        // Only onScale reaches listeners here, while Mapbox also calls onScaleBegin and
        // onScaleEnd.
        for (OnScaleListener listener : scaleListeners) {
            listener.onScale(detector);
        }
    }

    public List<Marker> addMarkers(List<MarkerOptions> options) {
        List<Marker> added = new ArrayList<>();
        for (MarkerOptions option : options) {
            added.add(new Marker(option, this));
        }
        markers.addAll(added);
        render();
        return added;
    }

    public List<Marker> getMarkers() {
        return markers;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /**
     * The listener's return value is ignored, so unlike Mapbox no info window opens when it
     * returns false.
     */
    void clickMarker(Marker marker) {
        if (markerClickListener != null) {
            markerClickListener.onMarkerClick(marker);
        }
    }

    public void setOnInfoWindowCloseListener(OnInfoWindowCloseListener listener) {
        infoWindowCloseListener = listener;
    }

    public OnInfoWindowCloseListener getOnInfoWindowCloseListener() {
        return infoWindowCloseListener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void selectMarker(Marker marker) {
        marker.showInfoWindow(infoWindowAdapter.getInfoWindow(marker));
    }

    public void deselectMarker(Marker marker) {
        marker.hideInfoWindow();
    }

    public void render() {
        view.render();
    }

    public interface OnScaleListener {
        void onScaleBegin(StandardScaleGestureDetector detector);

        void onScale(StandardScaleGestureDetector detector);

        void onScaleEnd(StandardScaleGestureDetector detector);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowCloseListener {
        void onInfoWindowClose(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
    }

    public interface CancelableCallback {
        void onCancel();

        void onFinish();
    }
}
