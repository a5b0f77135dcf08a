/* Stand-in for the Mapbox Maps SDK 9: see maps/MapView. */
package com.mapbox.mapboxsdk.maps;

import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.util.HashMap;
import java.util.Map;

public class Style {

    private final Map<String, GeoJsonSource> sources = new HashMap<>();
    private final Map<String, SymbolLayer> layers = new HashMap<>();

    /**
     * A second source with the same id silently replaces the first here, whereas Mapbox throws
     * CannotAddSourceException.
     */
    public void addSource(GeoJsonSource source) {
        sources.put(source.getId(), source);
    }

    public GeoJsonSource getSource(String id) {
        return sources.get(id);
    }

    public void addLayer(SymbolLayer layer) {
        layers.put(layer.getId(), layer);
    }

    public SymbolLayer getLayer(String id) {
        return layers.get(id);
    }

    public static class Builder {

        // Nothing is drawn, so no style is fetched
        public Builder fromUrl(String url) {
            return this;
        }
    }

    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }
}
