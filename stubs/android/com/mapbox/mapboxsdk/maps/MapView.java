/*
 * Stand-in for the Mapbox Maps SDK 9 MapView: its map is drawn by a native GL renderer that cannot
 * run on the JVM. This one draws no map: it shows each marker's icon at a plain equirectangular
 * projection of the camera, a tap on it going to the marker click listener, and the open info
 * window over its marker; a two-finger pinch zooms through mapbox-android-gestures.
 */
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mapbox.android.gestures.AndroidGesturesManager;
import com.mapbox.android.gestures.StandardScaleGestureDetector;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.camera.CameraPosition;

public class MapView extends FrameLayout {

    private final MapboxMap map = new MapboxMap(this);
    private final AndroidGesturesManager gestures;
    // The last lifecycle call passed on, all that a map without a renderer keeps of it
    private String lifecycle;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestures = new AndroidGesturesManager(context);
        gestures.setStandardScaleGestureListener(new StandardScaleGestureDetector.SimpleStandardOnScaleGestureListener() {
            @Override
            public boolean onScale(StandardScaleGestureDetector detector) {
                map.scale(detector);
                return true;
            }
        });
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestures.onTouchEvent(event);
        return true;
    }

    void render() {
        removeAllViews();
        CameraPosition camera = map.getCameraPosition();
        double pixelsPerDegree = 256 * Math.pow(2, camera.zoom) / 360;
        for (final Marker marker : map.getMarkers()) {
            Bitmap bitmap = marker.getIcon().getBitmap();
            float x = (float) (getWidth() / 2
                    + (marker.getPosition().getLongitude() - camera.target.getLongitude()) * pixelsPerDegree);
            float y = (float) (getHeight() / 2
                    - (marker.getPosition().getLatitude() - camera.target.getLatitude()) * pixelsPerDegree);
            ImageView icon = new ImageView(getContext());
            icon.setImageBitmap(bitmap);
            icon.setX(x - bitmap.getWidth() / 2f);
            icon.setY(y - bitmap.getHeight() / 2f);
            icon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    map.clickMarker(marker);
                }
            });
            addView(icon, bitmap.getWidth(), bitmap.getHeight());
        }
        // Windows go after all markers, so they show over them
        for (int i = 0; i < map.getMarkers().size(); i++) {
            View window = map.getMarkers().get(i).getInfoWindow();
            if (window != null) {
                window.setX(getChildAt(i).getX());
                window.setY(getChildAt(i).getY());
                addView(window, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            }
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        lifecycle = "create";
    }

    public void onStart() {
        lifecycle = "start";
    }

    public void onResume() {
        lifecycle = "resume";
    }

    public void onPause() {
        lifecycle = "pause";
    }

    public void onStop() {
        lifecycle = "stop";
    }

    public void onSaveInstanceState(Bundle outState) {
        lifecycle = "save";
    }

    public void onLowMemory() {
        lifecycle = "lowMemory";
    }

    public void onDestroy() {
        lifecycle = "destroy";
    }
}
