/*
 * Robolectric tests of the map screen against a local ApiServer. Each test signs an account in,
 * builds MapActivity, and waits until the map holds its four markers; it then drives the spinner,
 * the marker views, the switch and the drawer. Much of the state is static and shared between
 * tests: the server's sessions and vpnTurnedOn set, MapActivity's cached account info and
 * countries, and the Vpn singleton. reset clears that state before each test. API answers come
 * from background threads, so checks go through await, which polls while it runs the main looper.
 */
package com.zalnoza.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.*;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.*;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.zalnoza.Auth;
import com.zalnoza.Country;
import com.zalnoza.R;
import com.zalnoza.Vpn;
import com.zalnoza.VpnProfile;
import com.zalnoza.core.ProfileManager;
import com.zalnoza.core.Tunnel;
import server.ApiServer;

import java.time.Duration;
import java.util.concurrent.locks.LockSupport;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

    /**
     * Set by open; tests use it later to pause, resume or destroy the activity.
     */
    private ActivityController<MapActivity> controller;
    private MapActivity activity;
    /**
     * Filled by the getMapAsync callback, which runs only once the main looper is idled.
     */
    private MapboxMap map;
    private MapView mapView;

    @BeforeClass
    public static void startServer() throws Exception {
        // Starts the server only if no earlier test in this JVM has started one.
        if (ApiServer.server == null) {
            ApiServer.main(new String[0]);
        }
    }

    @Before
    public void reset() {
        // Without these resets, the cached account info, a running tunnel and the server's VPN
        // flags would leak from one test into the next.
        MapActivity.resetAccountInfo();
        // Vpn.disconnect does not read its activity, so null is enough.
        Vpn.getInstance().disconnect(null);
        ApiServer.vpnTurnedOn.clear();
    }

    /**
     * Makes the email itself the session: the server maps it to the account whose email (index 1)
     * matches, and the app stores it, so the sign-in screen is skipped.
     */
    static void signIn(String email) {
        for (String[] account : ApiServer.accounts) {
            if (account[1].equals(email)) {
                ApiServer.sessions.put(email, account);
            }
        }
        new Auth(RuntimeEnvironment.getApplication()).setSession(email);
    }

    /**
     * Polls up to 250 times; each round sleeps 20 ms and runs 20 ms of main-looper time, so it
     * allows about 5 s before it fails.
     */
    static void await(BooleanSupplier condition) {
        boolean done = condition.getAsBoolean();
        for (int i = 0; i < 250 && !done; i++) {
            // The real sleep lets the background API threads finish; the idle step then runs the
            // callbacks they posted.
            LockSupport.parkNanos(20_000_000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            done = condition.getAsBoolean();
        }
        assertTrue(done);
    }

    void open(String email) {
        signIn(email);
        controller = Robolectric.buildActivity(MapActivity.class).setup();
        activity = controller.get();
        mapView = view(R.id.mapView);
        mapView.getMapAsync(m -> map = m);
        // Runs the posted getMapAsync callback, so map is set before await reads it.
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> map.getMarkers().size() == 4);
    }

    View window(int marker) {
        return map.getMarkers().get(marker).getInfoWindow();
    }

    int iconOf(int marker) {
        // The stub IconFactory decodes a resource, so Robolectric's shadow bitmap records which
        // drawable it came from.
        return shadowOf(map.getMarkers().get(marker).getIcon().getBitmap()).getCreatedFromResId();
    }

    <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void opensTheMapWithTheServersCountriesAndTheSavedOneSelected() {
        // Saved before open so that the screen finds it while it loads.
        new Auth(RuntimeEnvironment.getApplication()).setCountry(new Country("us", "United States", 0, 0));
        open("pro@example.com");
        Spinner spinner = view(R.id.zalnoza_map_spinner);
        assertEquals(4, spinner.getAdapter().getCount());
        assertEquals("United States", spinner.getSelectedItem().toString());
        assertEquals("3", map.getMarkers().get(3).getTitle());
        // The label size is zoom / 3 × 12, so at the starting zoom of 3 it is 12.
        assertEquals(3 / 3f * 12, map.getStyle().getLayer("country-names").getTextSize().value, 0.01);
        assertNotNull(map.getStyle().getSource("vpn-countries"));
        // No dialog is left showing once the map has loaded.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void withoutAnAcceptedSessionSignInOpens() {
        // Covers both a missing session and one that the server does not know.
        for (String session : new String[] {null, "refused"}) {
            // Clears the static country list so that each pass asks the server again.
            ReflectionHelpers.setStaticField(MapActivity.class, "countries", null);
            new Auth(RuntimeEnvironment.getApplication()).setSession(session);
            activity = Robolectric.buildActivity(MapActivity.class).setup().get();
            await(() -> shadowOf(activity).peekNextStartedActivity() != null);
            assertEquals(SigninActivity.class.getName(), nextStarted().getComponent().getClassName());
        }
    }

    @Test
    public void trafficMeterShowsForFreeTrafficAndIsAskedAtMostEvery30Seconds() {
        open("free@example.com");
        TextView text = view(R.id.traffic_text);
        Spinner spinner = view(R.id.zalnoza_map_spinner);
        await(() -> text.getVisibility() == View.VISIBLE);
        // 250 of 1000 MB is 25 %, the progress value checked on the next line.
        assertEquals("250 / 1000 MB", text.getText().toString());
        assertEquals(25, ((ProgressBar) view(R.id.traffic_progress_bar)).getProgress());
        assertEquals(View.VISIBLE, view(R.id.traffic_upgrade).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.traffic_background).getVisibility());
        // The density is taken as a whole number so the margins compare in pixels: 46 dp with the
        // meter shown, 6 dp without it.
        int dp = (int) activity.getResources().getDisplayMetrics().density;
        assertEquals(46 * dp, ((MarginLayoutParams) spinner.getLayoutParams()).bottomMargin);

        signIn("pro@example.com");
        // The account is now pro, but a resume within 30 s reuses the cached info, so the meter
        // stays visible.
        controller.pause().resume();
        LockSupport.parkNanos(300_000_000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, text.getVisibility());
        // Clearing the cache forces a fresh request on the next resume, and that request hides the
        // meter.
        MapActivity.resetAccountInfo();
        controller.pause().resume();
        await(() -> text.getVisibility() == View.GONE);
        assertEquals(View.GONE, view(R.id.traffic_upgrade).getVisibility());
        assertEquals(6 * dp, ((MarginLayoutParams) spinner.getLayoutParams()).bottomMargin);

        // The server says the VPN is on, this device is not connected: the server side is closed
        ApiServer.vpnTurnedOn.add("1002");
        // Cleared so that the resume asks the server again, which now reports the VPN as on.
        MapActivity.resetAccountInfo();
        controller.pause().resume();
        await(() -> !ApiServer.vpnTurnedOn.contains("1002"));
    }

    @Test
    public void spinnerPickMovesToTheCountryAndOpensItsWindow() {
        open("pro@example.com");
        ((Spinner) view(R.id.zalnoza_map_spinner)).setSelection(2);
        // Index 2 is the United States: picking it saves that country and moves the camera to its
        // longitude.
        await(() -> window(2) != null);
        assertEquals("us", activity.auth.getCountry().getCode());
        assertEquals(-95.7129, map.getCameraPosition().target.getLongitude(), 0.001);
    }

    @Test
    public void markerTapOpensItsWindowAndCloseRestoresTheIcon() {
        open("pro@example.com");
        // Child i of the stub MapView is marker i's icon view, so this taps marker 1.
        mapView.getChildAt(1).performClick();
        await(() -> window(1) != null);
        assertEquals("Connect to Netherlands?",
                ((TextView) window(1).findViewById(R.id.connect_text_view)).getText().toString());
        assertEquals("nl", activity.auth.getCountry().getCode());
        assertEquals(R.drawable.ic_archive_white_24dp, iconOf(1));

        mapView.getChildAt(3).performClick();
        await(() -> window(3) != null);
        // Opening a second window closed the first one and gave marker 1 back its add-circle icon.
        assertNull(window(1));
        assertEquals(R.drawable.ic_add_circle_outline_white_24dp, iconOf(1));

        ((ViewGroup) window(3)).getChildAt(2).performClick();
        // Child 2 of an info window closes it; child 1, used in the connect test, connects.
        assertNull(window(3));
        assertEquals(R.drawable.ic_add_circle_outline_white_24dp, iconOf(3));
    }

    @Test
    public void signInKeepsTheSessionOrShowsTheServersError() {
        SigninActivity signin = Robolectric.buildActivity(SigninActivity.class).setup().get();
        ((EditText) signin.findViewById(R.id.email)).setText("pro@example.com");
        // No password has been typed, so the server refuses; error returns false, the message
        // shows as a toast and no session is stored.
        signin.onSigninClicked(null);
        await(() -> "Wrong email or password".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(signin.auth.getSession());
        ((EditText) signin.findViewById(R.id.password)).setText("secret");
        signin.onSigninClicked(null);
        // With the right password, a session is stored and the map opens.
        await(() -> shadowOf(signin).peekNextStartedActivity() != null);
        assertEquals(MapActivity.class.getName(), shadowOf(signin).getNextStartedActivity().getComponent().getClassName());
        assertNotNull(signin.auth.getSession());
    }

    @Test
    public void connectReplacesTheProfilesAndStartsTheTunnelOrTurnsTheSwitchOff() {
        open("pro@example.com");
        ProfileManager profiles = ProfileManager.getInstance(activity);
        // A leftover profile; the size check of 1 below shows that connecting replaced it.
        profiles.addProfile(new VpnProfile("old", ""));
        mapView.getChildAt(0).performClick();
        await(() -> window(0) != null);
        ((ViewGroup) window(0)).getChildAt(1).performClick();
        await(() -> Vpn.getInstance().isConnected());
        assertEquals(1, profiles.getProfiles().size());
        // The one profile left holds the config the server sent for that marker's country.
        assertTrue(profiles.getProfiles().iterator().next().config.contains("remote de.vpn.example"));
        Switch connect = view(R.id.switch_connect);
        assertTrue(connect.isChecked());
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertNull(window(0));

        // The server has no config for this country code, so switching on ends with the switch off
        // again.
        activity.auth.setCountry(new Country("xx", "Nowhere", 0, 0));
        connect.setChecked(false);
        connect.setChecked(true);
        await(() -> !connect.isChecked());
    }

    @Test
    public void switchOffDisconnectsAlsoWhenTheServerIsDown() throws Exception {
        // Pass 0 keeps the server up, so its VPN flag is cleared; pass 1 stops the server first,
        // so the flag stays but the tunnel still goes down.
        for (int i = 0; i < 2; i++) {
            Vpn.getInstance().connect(null, "Germany", "");
            ApiServer.vpnTurnedOn.add("1002");
            open("pro@example.com");
            if (i == 1) {
                ApiServer.server.stop(0);
            }
            ((Switch) view(R.id.switch_connect)).setChecked(false);
            await(() -> !Vpn.getInstance().isConnected());
            assertEquals(i == 1, ApiServer.vpnTurnedOn.contains("1002"));
        }
        // Starts the server again for later tests, since stop(0) left it down.
        ApiServer.main(new String[0]);
    }

    @Test
    public void upgradeOpensTheBuyScreen() {
        open("free@example.com");
        view(R.id.traffic_upgrade).performClick();
        assertEquals(BuyActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void menuOpensTheDrawerWithTheAccountId() {
        open("pro@example.com");
        DrawerLayout drawer = view(R.id.drawer_layout);
        View button = ((ViewGroup) mapView.getParent()).getChildAt(1);
        TextView label = view(R.id.zalnoza_account_email);
        // Clicks on every poll, because the account label may be filled only after the first
        // click.
        await(() -> button.performClick() && label.getText().toString().equals("Account ID: 1002 (v0.201)"));
        await(() -> {
            // computeScroll moves the drawer's slide animation forward by hand, since nothing else
            // drives it here.
            drawer.computeScroll();
            return drawer.isDrawerOpen(Gravity.START);
        });
    }

    @Test
    public void supportOpensTheBrowser() {
        open("pro@example.com");
        ((NavigationView) view(R.id.nav_view)).getMenu().performIdentifierAction(R.id.zalnoza_nav_support, 0);
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://support-portal.example/support", intent.getDataString());
    }

    @Test
    public void backClosesTheDrawerFirst() {
        open("pro@example.com");
        DrawerLayout drawer = view(R.id.drawer_layout);
        // Opened without animation, so it is open at once.
        drawer.openDrawer(Gravity.START, false);
        // The first back press closes the drawer; only the second one finishes the activity.
        activity.onBackPressed();
        await(() -> {
            drawer.computeScroll();
            return !drawer.isDrawerOpen(Gravity.START);
        });
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void logOutDisconnectsAndOpensSignIn() {
        // Starts connected, with the server's flag set, so logging out has both to undo.
        Vpn.getInstance().connect(null, "Germany", "");
        ApiServer.vpnTurnedOn.add("1002");
        open("pro@example.com");
        NavigationView nav = view(R.id.nav_view);
        ((ViewGroup) nav.getHeaderView(0)).getChildAt(1).performClick();
        await(() -> activity.isFinishing());
        assertFalse(ApiServer.vpnTurnedOn.contains("1002") || Vpn.getInstance().isConnected());
        assertNull(activity.auth.getSession());
        Intent intent = nextStarted();
        assertEquals(SigninActivity.class.getName(), intent.getComponent().getClassName());
        // Sign-in opens as a new task, which clears the map's task.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void pinchZoomsWithinTwoToFourAndResizesTheLabels() {
        open("pro@example.com");
        // The two fingers start at x 140 and 180 and move 5 px apart each per step, so by step 19
        // they are at 45 and 275, 230 px apart.
        PointerProperties[] properties = {new PointerProperties(), new PointerProperties()};
        properties[0].id = 0;
        properties[1].id = 1;
        PointerCoords[] coords = {new PointerCoords(), new PointerCoords()};
        coords[0].pressure = coords[1].pressure = 1;
        long start = SystemClock.uptimeMillis();
        for (int step = 0; step < 20; step++) {
            coords[0].x = 140 - step * 5;
            coords[1].x = 180 + step * 5;
            coords[0].y = coords[1].y = 60;
            // Step 0 puts the first finger down, step 1 the second (pointer index 1), and every
            // later step moves both.
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 1 ? MotionEvent.ACTION_POINTER_DOWN
                    | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            mapView.dispatchTouchEvent(MotionEvent.obtain(start, start + step * 20, action, step == 0 ? 1 : 2,
                    properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // The pinch ends at zoom 4, and the labels scale with it to 4 / 3 × 12 = 16.
        assertEquals(4, map.getCameraPosition().zoom, 0.001);
        assertEquals(4 / 3f * 12, map.getStyle().getLayer("country-names").getTextSize().value, 0.01);
    }

    @Test
    public void lifecycleReachesTheMapViewAndTheVpn() {
        open("pro@example.com");
        controller.pause();
        // The stub MapView keeps the last lifecycle call in a private field, which is read here by
        // reflection.
        assertEquals("pause", ReflectionHelpers.getField(mapView, "lifecycle"));
        // Pausing unbinds the activity, which leaves Tunnel's static bound field null.
        assertNull(ReflectionHelpers.getStaticField(Tunnel.class, "bound"));
        controller.resume();
        assertEquals("resume", ReflectionHelpers.getField(mapView, "lifecycle"));
        assertSame(activity, ReflectionHelpers.getStaticField(Tunnel.class, "bound"));
        controller.pause().stop().destroy();
        assertEquals("destroy", ReflectionHelpers.getField(mapView, "lifecycle"));
    }
}
