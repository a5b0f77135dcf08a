package com.zalnoza.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.zalnoza.Auth;
import com.zalnoza.Country;
import com.zalnoza.R;
import com.zalnoza.Vpn;
import server.ApiServer;

import java.time.Duration;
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
import org.robolectric.util.ReflectionHelpers;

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

    @Before
    public void reset() {
        MapActivity.resetAccountInfo();
        Vpn.getInstance().disconnect(null);
        ApiServer.vpnTurnedOn.clear();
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
        boolean done = condition.getAsBoolean();
        for (int i = 0; i < 250 && !done; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            done = condition.getAsBoolean();
        }
        assertTrue(what, done);
    }

    void open(String email) throws InterruptedException {
        signIn(email);
        controller = Robolectric.buildActivity(MapActivity.class).setup();
        activity = controller.get();
        ((MapView) activity.findViewById(R.id.mapView)).getMapAsync(m -> map = m);
        shadowOf(Looper.getMainLooper()).idle();
        await("markers", () -> map.getMarkers().size() == 4);
    }

    View window(int marker) {
        return map.getMarkers().get(marker).getInfoWindow();
    }

    int iconOf(int marker) {
        return shadowOf(map.getMarkers().get(marker).getIcon().getBitmap()).getCreatedFromResId();
    }

    Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void opensTheMapWithTheServersCountriesAndTheSavedOneSelected() throws Exception {
        new Auth(RuntimeEnvironment.getApplication()).setCountry(new Country("us", "United States", 0, 0));
        open("pro@example.com");
        Spinner spinner = activity.findViewById(R.id.zalnoza_map_spinner);
        assertEquals(4, spinner.getAdapter().getCount());
        assertEquals("United States", spinner.getSelectedItem().toString());
        assertEquals("3", map.getMarkers().get(3).getTitle());
        assertEquals(3 / 3f * 12, map.getStyle().getLayer("country-names").getTextSize().value, 0.01);
        assertNotNull(map.getStyle().getSource("vpn-countries"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void withoutAnAcceptedSessionSignInOpens() throws Exception {
        for (String session : new String[] {null, "refused"}) {
            ReflectionHelpers.setStaticField(MapActivity.class, "countries", null);
            new Auth(RuntimeEnvironment.getApplication()).setSession(session);
            activity = Robolectric.buildActivity(MapActivity.class).setup().get();
            await("sign-in started", () -> {
                Intent next = nextStarted();
                return next != null && next.getComponent().getClassName().equals(SigninActivity.class.getName());
            });
        }
    }

    @Test
    public void trafficMeterShowsForFreeTrafficAndIsAskedAtMostEvery30Seconds() throws Exception {
        open("free@example.com");
        TextView text = activity.findViewById(R.id.traffic_text);
        Spinner spinner = activity.findViewById(R.id.zalnoza_map_spinner);
        await("meter", () -> text.getVisibility() == View.VISIBLE);
        assertEquals("1000 / 250 MB", text.getText().toString());
        assertEquals(25, ((ProgressBar) activity.findViewById(R.id.traffic_progress_bar)).getProgress());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.traffic_upgrade).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.traffic_background).getVisibility());
        int dp = (int) activity.getResources().getDisplayMetrics().density;
        assertEquals(46 * dp, ((MarginLayoutParams) spinner.getLayoutParams()).bottomMargin);

        signIn("pro@example.com");
        controller.pause().resume();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, text.getVisibility());
        MapActivity.resetAccountInfo();
        controller.pause().resume();
        await("meter hidden", () -> text.getVisibility() == View.GONE);
        assertEquals(View.GONE, activity.findViewById(R.id.traffic_upgrade).getVisibility());
        assertEquals(6 * dp, ((MarginLayoutParams) spinner.getLayoutParams()).bottomMargin);

        // The server says the VPN is on, this device is not connected: the server side is closed
        ApiServer.vpnTurnedOn.add("1002");
        MapActivity.resetAccountInfo();
        controller.pause().resume();
        await("server's VPN off", () -> !ApiServer.vpnTurnedOn.contains("1002"));
    }

    @Test
    public void spinnerPickMovesToTheCountryAndOpensItsWindow() throws Exception {
        open("pro@example.com");
        ((Spinner) activity.findViewById(R.id.zalnoza_map_spinner)).setSelection(2);
        await("window", () -> window(2) != null);
        assertEquals("us", activity.auth.getCountry().getCode());
        assertEquals(-95.7129, map.getCameraPosition().target.getLongitude(), 0.001);
    }

    @Test
    public void markerTapOpensItsWindowAndCloseRestoresTheIcon() throws Exception {
        open("pro@example.com");
        MapView mapView = activity.findViewById(R.id.mapView);
        mapView.getChildAt(1).performClick();
        await("window", () -> window(1) != null);
        assertEquals("Connect to Netherlands?",
                ((TextView) window(1).findViewById(R.id.connect_text_view)).getText().toString());
        assertEquals("nl", activity.auth.getCountry().getCode());
        assertEquals(R.drawable.ic_archive_white_24dp, iconOf(1));

        mapView.getChildAt(3).performClick();
        await("second window", () -> window(3) != null);
        assertNull(window(1));
        assertEquals(R.drawable.ic_add_circle_outline_white_24dp, iconOf(1));

        ((ViewGroup) window(3)).getChildAt(2).performClick();
        assertNull(window(3));
        assertEquals(R.drawable.ic_add_circle_outline_white_24dp, iconOf(3));
    }
}
