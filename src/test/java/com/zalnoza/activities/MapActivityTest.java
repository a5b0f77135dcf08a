package com.zalnoza.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Spinner;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.zalnoza.Auth;
import com.zalnoza.R;
import server.ApiServer;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

    private ActivityController<MapActivity> controller;
    private MapActivity activity;
    private MapboxMap map;

    @BeforeClass
    public static void startServer() throws Exception {
        if (ApiServer.server == null) {
            ApiServer.main(new String[0]);
        }
    }

    static void signIn(String email) {
        for (String[] account : ApiServer.accounts) {
            if (account[1].equals(email)) {
                ApiServer.sessions.put(email, account);
            }
        }
        new Auth(RuntimeEnvironment.getApplication()).setSession(email);
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(what, condition.getAsBoolean());
    }

    void open(String email) throws InterruptedException {
        signIn(email);
        controller = Robolectric.buildActivity(MapActivity.class).setup();
        activity = controller.get();
        ((MapView) activity.findViewById(R.id.mapView)).getMapAsync(m -> map = m);
        shadowOf(Looper.getMainLooper()).idle();
        await("markers", () -> map.getMarkers().size() == 4);
    }

    @Test
    public void opensTheMapWithTheServersCountries() throws Exception {
        open("pro@example.com");
        Spinner spinner = activity.findViewById(R.id.zalnoza_map_spinner);
        assertEquals(4, spinner.getAdapter().getCount());
        assertEquals("Japan", spinner.getAdapter().getItem(3).toString());
        assertEquals("de", activity.auth.getCountry().getCode());
        assertEquals("3", map.getMarkers().get(3).getTitle());
        assertEquals(3 / 3f * 12, map.getStyle().getLayer("country-names").getTextSize().value, 0.01);
        assertTrue(map.getStyle().getSource("vpn-countries") != null);
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }
}
