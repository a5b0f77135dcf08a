/*
 * Shows a world map where the user picks a VPN country, connects or disconnects, and, on a
 * free-traffic plan, sees a traffic usage bar. Startup has three independent asynchronous steps:
 * the country list is fetched from the API or reused, the map arrives through getMapAsync, and its
 * style loads later. Each step reports to loadCountriesToMap, which draws markers and name labels
 * only after all three have arrived. The spinner, the markers and the countries array share one
 * index. A marker's title holds that index, so a click or a spinner choice maps straight to a
 * Country that is stored in auth before connect uses it. Country and account data sit in static
 * fields, so new instances of the screen reuse them.
 */
package com.zalnoza.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mapbox.android.gestures.StandardScaleGestureDetector;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.zalnoza.ApiCallback;
import com.zalnoza.ApiMethod;
import com.zalnoza.Country;
import com.zalnoza.R;
import com.zalnoza.Vpn;
import com.zalnoza.VpnProfile;
import com.zalnoza.core.ProfileManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Counts created instances so each one logs a distinct id.
     */
    private static int nextId;
    private int id;

    /**
     * Time in milliseconds of the last account/get request; zero forces the next checkAccountInfo
     * to go to the server.
     */
    private static Long lastAccountUpdate = 0L;

    private Vpn vpn;
    private Marker selectedMarker;

    private MapView mapView;
    private MapboxMap mapboxMap;
    private Spinner spinner;
    private Switch connect;
    /**
     * Shared by every instance and filled once by loadCountries; its order defines the index used
     * by markers, spinner and marker titles.
     */
    private static Country[] countries;
    private SymbolLayer symbolLayer;

    private Icon selectedIcon;
    private Icon defaultMarkerIcon;

    /**
     * Readiness flags set by loadCountriesToMap; markers are built only when all three are true.
     */
    private boolean countriesReady = false;
    private boolean mapReady = false;
    private boolean styleReady = false;

    /**
     * Traffic figures from account/get, shown by updateFreetraffic only when freetraffic is true.
     */
    private static Integer trafficLimit;
    private static Integer trafficUsed;
    private static Boolean freetraffic = false;

    private ProgressBar trafficProgressBar;
    private View trafficBackground;
    private TextView trafficText;
    private TextView trafficUpgrade;
    private static String accountId = "";
    private static String email = "";

    /**
     * Zeroing the timestamp makes the next checkAccountInfo call bypass its 30 second throttle.
     */
    public static void resetAccountInfo(){
        lastAccountUpdate = 0L;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Post-increment gives this instance the current counter value; the next instance gets the
        // next value.
        id = nextId++;
        Log.i("com.zalnoza.app", "Activity: MAP " + id);
        IconFactory iconFactory = IconFactory.getInstance(this);

        selectedIcon = iconFactory.fromResource(R.drawable.ic_archive_white_24dp);
        defaultMarkerIcon = iconFactory.fromResource(R.drawable.ic_add_circle_outline_white_24dp);

        this.vpn = Vpn.getInstance();

        // Mapbox has to be initialised with the access token before the layout holding the MapView
        // is inflated.
        Mapbox.getInstance(this.getApplicationContext(), getString(R.string.access_token));

        setContentView(R.layout.zalnoza_menu);

        connect = findViewById(R.id.switch_connect);
        // Set before the listener is attached, so restoring the current VPN state does not fire
        // connect or disconnect.
        connect.setChecked(this.vpn.isConnected());
        connect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Connects to whichever country auth holds at that moment, which the marker
                    // click and spinner handlers keep up to date.
                    connect(auth.getCountry());
                }else{
                    disconnect(null);
                }
            }
        });

        spinner = findViewById(R.id.zalnoza_map_spinner);
        trafficProgressBar = findViewById(R.id.traffic_progress_bar);
        trafficBackground = findViewById(R.id.traffic_background);
        trafficText = findViewById(R.id.traffic_text);
        trafficUpgrade = findViewById(R.id.traffic_upgrade);

        mapView = findViewById(R.id.mapView);
        // MapView needs the activity lifecycle forwarded to it, starting here and continuing in
        // the onStart to onDestroy overrides below.
        mapView.onCreate(savedInstanceState);
        // Stays up until loadCountriesToMap finds countries, map and style all ready.
        this.showLoadingAlert();
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(@NonNull MapboxMap mapboxMap){
                configureMap(savedInstanceState, mapboxMap);
            }
        });


        Map<String, String> request = new HashMap<>();
        request.put("api_session", this.auth.getSession());

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, null, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);



        // The country list is fetched only once per process; later instances reuse the static
        // array and report countries ready at once.
        if(countries == null || countries.length == 0) {
            apiRequest(ApiMethod.GET, "account/countries", request, null, new ApiCallback() {
                @Override
                public void response(JSONObject response) throws Exception {
                    loadCountries(response);
                    configureSpinner();
                    loadCountriesToMap(true, false, false);
                }

                @Override
                public boolean error(JSONObject response) throws Exception {
                    // When checkApiResponseError handles the error, it returns true here;
                    // otherwise the sign-in screen is opened and false is returned.
                    if(checkApiResponseError(response)) {
                        return true;
                    }

                    startActivity(SigninActivity.class);
                    return false;
                }
            });
        }else{
            configureSpinner();
            loadCountriesToMap(true, false, false);
        }

        checkAccountInfo();
    }


    /**
     * Refreshes account, plan and traffic data from account/get and then updates the traffic
     * views. Calls within 30 seconds of the last request redraw from the cached static values
     * instead.
     */
    private void checkAccountInfo() {

        Map<String, String> request = new HashMap<>();
        request.put("api_session", this.auth.getSession());

        Log.i("com.zalnoza.app", "-------------------------------------- CHECK ACCOUNT INFO!");
        // Account info is refreshed from the server at most every 30 seconds
        if((System.currentTimeMillis() - lastAccountUpdate) < 1000 * 30){
            updateFreetraffic();
            return;
        }
        Log.i("com.zalnoza.app", "--------------------- !!!!!!!!!!!! UPDATE");

        // The timestamp is set before the request goes out, so a second call during the request is
        // throttled instead of sending a duplicate.
        lastAccountUpdate = System.currentTimeMillis();
        apiRequest(ApiMethod.GET, "account/get", request, null, new ApiCallback() {
            @Override
            public void response(JSONObject response) throws Exception {
                accountId = response.getString("id");
                email = response.getString("email");

                trafficUsed = response.getInt("vpn_traffic_used");
                trafficLimit = response.getInt("vpn_traffic_limit");

                // Only the plan value "freetraffic" turns on the traffic bar; any other plan hides
                // it.
                if(response.getString("plan").equals("freetraffic")) {
                    freetraffic = true;
                }else{
                    freetraffic = false;
                }

                // When the server says the VPN is on but the local VPN is not connected, a
                // disconnect request brings the server back in line.
                if(response.getBoolean("vpn_turned_on") && !vpn.isConnected()) {
                    disconnect(null);
                }

                updateFreetraffic();
            }

            @Override
            public boolean error(JSONObject response) throws Exception {
                return true;
            }
        });
    }
    /**
     * Shows or hides the traffic bar and its labels and moves the spinner's bottom margin to make
     * room: 46dp when the bar is visible, 6dp when it is hidden.
     */
    private void updateFreetraffic(){
        if(freetraffic) {
            // Usage at or over the limit shows 100 and skips the division; for example 250 used of
            // 1000 gives 100 * 250 / 1000 = 25.
            int percentTrafficUsed =
                    trafficUsed >= trafficLimit ? 100 : 100 * trafficUsed / trafficLimit;
            // The displayed used amount is capped at the limit, so 1200 used of 1000 reads "1000 /
            // 1000 MB".
            int trafficUsedProgressLimit = trafficUsed >= trafficLimit ? trafficLimit : trafficUsed;
            trafficProgressBar.setProgress(percentTrafficUsed);
            trafficProgressBar.setVisibility(View.VISIBLE);
            trafficText.setVisibility(View.VISIBLE);
            trafficText.setText(trafficUsedProgressLimit + " / " + trafficLimit + " MB");
            trafficUpgrade.setVisibility(View.VISIBLE);
            trafficBackground.setVisibility(View.VISIBLE);
            // Converts density-independent pixels to real pixels for the screen; 46dp is 92px at
            // density 2.
            int marginPX = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 46, getResources().getDisplayMetrics());
            Log.i("com.zalnoza.app", "MarginPX: " + marginPX);
            // The margin is changed only when the parent layout supplies margin params; other
            // layout params are left untouched.
            ViewGroup.LayoutParams spinnerParam = spinner.getLayoutParams();
            if(spinnerParam instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) spinnerParam).bottomMargin = marginPX;
            }
        }else{
            trafficProgressBar.setVisibility(View.GONE);
            trafficText.setVisibility(View.GONE);
            trafficUpgrade.setVisibility(View.GONE);
            trafficBackground.setVisibility(View.GONE);
            int marginPX = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
            Log.i("com.zalnoza.app", "MarginPX: " + marginPX);
            ViewGroup.LayoutParams spinnerParam = spinner.getLayoutParams();
            if(spinnerParam instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) spinnerParam).bottomMargin = marginPX;
            }
        }
    }

    public void onUpgradeClicked(View view) {
        startActivity(BuyActivity.class);
    }

    /**
     * Fills the spinner with countries in array order, restores the country saved in auth by
     * matching its code, or saves the first country when none is stored yet.
     */
    private void configureSpinner(){
        ArrayAdapter<Country> adapter = new ArrayAdapter<>(this,
                R.layout.zalnoza_spinner_item, countries);
        adapter.setDropDownViewResource(R.layout.zalnoza_spinner_item_dropdown);
        // The adapter comes first: setAdapter resets the selection, which would drop the saved one.
        spinner.setAdapter(adapter);

        if(auth.getCountry() != null){

            // Matching is by code rather than by object, because the saved Country may be a
            // different instance from those in the array.
            for(int i = 0; i < adapter.getCount(); i++) {
                if(adapter.getItem(i).getCode().equals(auth.getCountry().getCode())){
                    spinner.setSelection(i);
                    break;
                }
            }
        }else{
            // Throws if the countries array is empty.
            auth.setCountry(countries[0]);
        }

        // The listener is set before the spinner is laid out. Its own initial selection therefore
        // arrives as the first event, which is skipped so that opening the screen does not move
        // the camera.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            private int count = 0;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The counter is per listener, and a new listener is created each time
                // configureSpinner runs.
                count++;
                // The first selection event is ignored
                if(count == 1){
                    return;
                }
                if(mapboxMap != null) {
                    // The spinner position doubles as the countries index because the adapter was
                    // built from the same array.
                    Country country = countries[position];
                    auth.setCountry(country);

                    // Relies on the map returning markers in the order they were added in
                    // loadCountriesToMap, which is countries order.
                    Marker marker = mapboxMap.getMarkers().get(position);
                    openMarker(marker);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });
    }

    /**
     * Stores the map, starts loading the style asynchronously, limits zoom to 2..4, disables
     * rotation and quick zoom, centres the camera, and installs the scale, marker click, info
     * window close and info window adapter callbacks. It then reports the map as ready.
     */
    private void configureMap(Bundle savedInstanceState, MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;

        this.mapboxMap.setStyle(new Style.Builder().fromUrl(this.getString(R.string.map_style)),
                new Style.OnStyleLoaded() {
                    @Override
                    public void onStyleLoaded(@NonNull Style style) {
                        Log.i("com.zalnoza.app", "onStyleLoaded: style ready");
                        // Reports the style as ready; setupCountryNames needs the loaded style to
                        // add its source and layer.
                        loadCountriesToMap(false, false, true);
                    }
                });

        // These bounds also bound the label size computed in updateCountryNamesSize to 8..16.
        this.mapboxMap.setMaxZoomPreference(4);
        this.mapboxMap.setMinZoomPreference(2);

        this.mapboxMap.getUiSettings().setCompassEnabled(false);
        this.mapboxMap.getUiSettings().setLogoEnabled(false);
        this.mapboxMap.getUiSettings().setAttributionMargins(10,0,0,0);
        this.mapboxMap.getUiSettings().setRotateGesturesEnabled(false);
        this.mapboxMap.getUiSettings().setQuickZoomGesturesEnabled(false);
        this.mapboxMap.getUiSettings().setAttributionTintColor(this.getResources().getColor(R.color.mapbox_attribution));
        this.mapboxMap.getUiSettings().setIncreaseRotateThresholdWhenScaling(false);
        this.mapboxMap.getUiSettings().setIncreaseScaleThresholdWhenRotating(false);

        CameraPosition position = new CameraPosition.Builder()
                .zoom(3)
                .target(new LatLng(48.23803, 11.436368))
                .build();
        Log.i("com.zalnoza.app", "zoom: " + position.zoom);

        this.mapboxMap.setCameraPosition(position);
        this.mapboxMap.addOnScaleListener(new MapboxMap.OnScaleListener() {
            @Override
            public void onScaleBegin(@NonNull StandardScaleGestureDetector detector) {

            }

            @Override
            public void onScale(@NonNull StandardScaleGestureDetector detector) {
                Log.i("com.zalnoza.app", "SCALA.SCALA: " + detector.getScaleFactor());
                Log.i("com.zalnoza.app", "SCALA.ZOOM: " + mapboxMap.getCameraPosition().zoom);

                // Label size tracks zoom, so it is recalculated on every scale step of a pinch.
                updateCountryNamesSize();
            }

            @Override
            public void onScaleEnd(@NonNull StandardScaleGestureDetector detector) {

            }
        });

        this.mapboxMap.setOnMarkerClickListener(new MapboxMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(@NonNull Marker marker) {
                Log.println(Log.INFO, "com.zalnoza.app", marker.getTitle());

                // Marker titles hold the index into countries
                Country country = countries[Integer.valueOf(marker.getTitle())];
                auth.setCountry(country);

                openMarker(marker);

                // Returning true consumes the click, so the default selection is replaced by
                // openMarker's camera move followed by selectMarker.
                return true;
            }
        });

        this.mapboxMap.setOnInfoWindowCloseListener(new MapboxMap.OnInfoWindowCloseListener() {
            @Override
            public void onInfoWindowClose(@NonNull Marker marker) {
                // Uses selectedMarker, which the info window adapter set when the window opened.
                selectedMarker.setIcon(defaultMarkerIcon);
                mapboxMap.deselectMarker(marker);
            }
        });

        this.mapboxMap.setInfoWindowAdapter(new MapboxMap.InfoWindowAdapter() {
            @Nullable
            @Override
            public View getInfoWindow(@NonNull final Marker marker) {
                View layout = LayoutInflater.from(MapActivity.this)
                        .inflate(R.layout.zalnoza_map_info_window, null);

                TextView connectText = layout.findViewById(R.id.connect_text_view);
                connectText.setText(String.format(getString(R.string.zalnoza_connect_question),
                        auth.getCountry().getName()));

                if(selectedMarker != null) {
                    selectedMarker.setIcon(defaultMarkerIcon);
                    selectedMarker.hideInfoWindow();
                }
                marker.setIcon(selectedIcon);

                selectedMarker = marker;
                return layout;
            }
        });

        // Reports the map as ready. The style may load before or after this call; the synchronized
        // flag logic handles either order.
        loadCountriesToMap(false, true, false);
    }

    // Markers and labels are added once countries, map and style are all ready
    private synchronized void loadCountriesToMap(boolean loadCountries, boolean loadMap, boolean loadStyle) {

        if(loadCountries){
            this.countriesReady = true;
        }
        if(loadMap){
            this.mapReady = true;
        }
        if(loadStyle){
            this.styleReady = true;
        }

        if(this.mapReady && this.countriesReady && this.styleReady){
            this.hideLoadingAlert();

            List<MarkerOptions> markerList = new ArrayList<>();
            List<Feature> countriesList = new ArrayList<>();

            for(int i=0; i < countries.length; i++){
                JsonObject properties = new JsonObject();
                properties.addProperty("name", countries[i].getName());
                // GeoJSON points take longitude first, unlike LatLng below, which takes latitude
                // first.
                countriesList.add(Feature.fromGeometry(
                        Point.fromLngLat(countries[i].getLongitude(), countries[i].getLatitude()), properties));


                markerList.add(new MarkerOptions()
                        .position(new LatLng(countries[i].getLatitude(), countries[i].getLongitude()))
                        .title(String.valueOf(i))
                        .setIcon(defaultMarkerIcon));
            }

            mapboxMap.addMarkers(markerList);
            try {
                // Failures in adding the label source or layer are printed and swallowed, so
                // markers stay usable without names.
                setupCountryNames(countriesList);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Puts the country points into a GeoJSON source and draws each feature's name property with a
     * symbol layer, then sizes the labels for the current zoom.
     */
    private void setupCountryNames(List<Feature> countries){

        FeatureCollection collection = FeatureCollection.fromFeatures(countries);
        GeoJsonSource source = new GeoJsonSource("vpn-countries", collection);
        mapboxMap.getStyle().addSource(source);



        // The second argument links the layer to the source added above by its id.
        symbolLayer = new SymbolLayer("country-names","vpn-countries");

        symbolLayer.setProperties(
            PropertyFactory.textField("{name}"),
            PropertyFactory.textColor("#737373"),
            PropertyFactory.textAllowOverlap(true),
            PropertyFactory.textHaloWidth(1.25f),
            PropertyFactory.textHaloColor("#1a1a1a"),
            PropertyFactory.textFont(new String[]{"DIN Offc Pro Medium"})
        );

        mapboxMap.getStyle().addLayer(symbolLayer);
        updateCountryNamesSize();
    }

    private void updateCountryNamesSize(){
        // Scale events can arrive before the label layer exists; until then there is nothing to
        // resize.
        if(mapboxMap == null || symbolLayer == null) return;

        Float[] offset = new Float[2];
        offset[0] = 0f;
        offset[1] = 1.6f;

        symbolLayer.setProperties(
                PropertyFactory.textOffset(offset),
                PropertyFactory.textSize((float) mapboxMap.getCameraPosition().zoom / 3 * 12)
        );
    }

    /**
     * Builds the country array from the response's "countries" list, reading code, name, latitude
     * and longitude from each entry. Static and synchronized, so only the first successful call
     * fills the shared array.
     */
    private synchronized static void loadCountries(JSONObject response) throws JSONException {
        if(countries != null) return;

        JSONArray remoteCountries = response.getJSONArray("countries");
        Country[] countries = new Country[remoteCountries.length()];
        for(int i=0; i < remoteCountries.length(); i++){
            JSONObject country = remoteCountries.getJSONObject(i);

            countries[i] = new Country(country.getString("code"), country.getString("name"),
                    country.getDouble("latitude"), country.getDouble("longitude"));
        }

        // The static field is assigned only after the array is complete, so readers never see a
        // partly filled array.
        MapActivity.countries = countries;
        Log.d("com.zalnoza.app", "loadCountries: countries loaded");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i("com.zalnoza.app", "onStart");
        mapView.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i("com.zalnoza.app", "onStop");
        mapView.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.i("com.zalnoza.app", "onSaveInstanceState");
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.i("com.zalnoza.app", "onLowMemory");
        mapView.onLowMemory();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("com.zalnoza.app", "onDestroy");
        mapView.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        // Lets the Vpn singleton attach to this activity while it is in the foreground; onPause
        // detaches it.
        this.vpn.onResume(this);
        // Refreshes account data on every return to the screen, subject to the 30 second throttle.
        checkAccountInfo();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i("com.zalnoza.app", "onPause");
        mapView.onPause();
        this.vpn.onPause(this);
    }

    /**
     * Pans the camera to the marker and then selects it, which opens the info window through the
     * adapter. The pan takes longer the farther the marker is.
     */
    private void openMarker(final Marker marker){
        CameraPosition position = new CameraPosition.Builder()
                .target(new LatLng(marker.getPosition()))
                .build();

        // Straight-line distance in degrees between the marker and the current camera target.
        double distance =
                Math.hypot(marker.getPosition().getLatitude() - mapboxMap.getCameraPosition().target.getLatitude() ,
                        marker.getPosition().getLongitude() - mapboxMap.getCameraPosition().target.getLongitude());

        Log.i("com.zalnoza.app", "DIST: " + distance);
        // Animation duration grows with distance, clamped to 10..1000 ms
        int duration = (int)(distance / 3 * 100);
        if(duration >= 1000){
            duration = 1000;
        }else if(duration <= 10){
            duration = 10;
        }

        mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position), duration, new MapboxMap.CancelableCallback() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onFinish() {
                // Selection is deferred until the pan ends so the info window opens at the
                // marker's final screen position.
                mapboxMap.selectMarker(marker);
            }
        });
    }

    public void onClickCloseInfoWindow(View view) {
        Log.i("com.zalnoza.app", "infoWindowCancel: clicked");

        if(selectedMarker != null)
            selectedMarker.hideInfoWindow();

    }

    public void onClickConnect(View view) {
        // The selected marker's title is its countries index, which is also its spinner position.
        spinner.setSelection(Integer.valueOf(selectedMarker.getTitle()));
        // Unchecking first makes the next call always flip the switch, so the listener fires
        // connect even if the switch was already on. If it was on, this also sends a disconnect.
        connect.setChecked(false);
        connect.setChecked(true);
    }

    /**
     * Saves the country, marks account data stale, removes every stored VPN profile, and then asks
     * the API for an OpenVPN configuration for the country code, which it hands to Vpn.connect.
     */
    public void connect(final Country newCountry){
        this.auth.setCountry(newCountry);
        MapActivity.resetAccountInfo();
        ProfileManager manager = ProfileManager.getInstance(getApplicationContext());

        // The count is taken once and the first profile is removed on each pass, so the loop
        // empties the set no matter how the profiles are ordered.
        final int profiles = manager.getProfiles().size();
        Log.d("com.zalnoza.app", "profiles.size: " + profiles);

        Log.d("com.zalnoza.app", "connect: country" + new Gson().toJson(newCountry));

        for(int i=0; i < profiles ; i++){
            manager.removeProfile(getApplicationContext(),
                    manager.getProfiles().iterator().next());
        }

        Map<String, String> request = new HashMap<>();
        request.put("api_session", this.auth.getSession());

        this.showLoadingAlert();
        apiRequest(ApiMethod.GET, "account/server/" + newCountry.getCode() + "/openvpn",
                request, null, new ApiCallback() {
            @Override
            public void response(JSONObject response) throws Exception {

                // A single two-second countdown; only onFinish does anything, closing the info
                // window and the loading alert after the connection has started.
                new CountDownTimer(2000, 2000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        if(selectedMarker != null) {
                            selectedMarker.hideInfoWindow();
                        }
                        hideLoadingAlert();
                    }
                }.start();

                String file = response.getString("file");
                Log.d("com.zalnoza.app", "FILE received, length: " + file.length());
                vpn.connect(MapActivity.this, newCountry.getName(), file);
            }

            @Override
            public boolean error(JSONObject response) throws Exception {
                hideLoadingAlert();
                // Resets the switch so it does not stay on after a failed connection request. This
                // fires the listener and so also sends a disconnect request.
                connect.setChecked(false);

                if(checkApiResponseError(response)) {
                    return true;
                }

                return false;
            }
        });
    }

    /**
     * Tells the server to disconnect, then stops the local VPN and runs onSuccess whether the
     * request succeeds or fails. Logout therefore proceeds even when the server call fails.
     */
    public void disconnect(final Runnable onSuccess){
        MapActivity.resetAccountInfo();
        Map<String, String> request = new HashMap<>();
        request.put("api_session", this.auth.getSession());

        apiRequest(ApiMethod.GET, "account/disconnect", request, null, new ApiCallback() {
            @Override
            public void response(JSONObject response) throws Exception {
                vpn.disconnect(MapActivity.this);
                if(onSuccess != null)
                    onSuccess.run();
            }

            @Override
            public boolean error(JSONObject response) throws Exception {
                vpn.disconnect(MapActivity.this);
                if(onSuccess != null)
                    onSuccess.run();

                return true;
            }
        });
    }

    /**
     * Logout waits for disconnect's callback, so the VPN is stopped before the session is dropped
     * and the sign-in screen opens.
     */
    public void onLogoutClicked(View view) {
        disconnect(new Runnable() {
            @Override
            public void run() {
                auth.logout();
                startActivity(SigninActivity.class, true);
                finish();
            }
        });
    }

    public void openMenu(View view) {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.START);

        try {
            // accountId starts as an empty string and is filled by account/get, so until then the
            // label shows an empty id.
            if(MapActivity.accountId != null) {
                TextView label = findViewById(R.id.zalnoza_account_email);
                if (label != null) {
                    label.setText("Account ID: " + MapActivity.accountId + " (v0.201)");
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }

    }


    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Only the support item has an action; every item returns true and so is shown as
        // selected.
        if(item.getItemId() == R.id.zalnoza_nav_support) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://support-portal.example/support"));
            startActivity(browserIntent);
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back closes an open drawer first and leaves the screen only when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }
}
