/*
 * A lazily created singleton that hands connections to the tunnel: connect saves a new profile and
 * starts the tunnel with it, disconnect stops it, and onResume and onPause bind and unbind the
 * activity.
 */
package com.zalnoza;

import android.app.Activity;

import com.zalnoza.core.ProfileManager;
import com.zalnoza.core.Tunnel;

/** The app's side of the embedded VPN engine: a stored profile per connection, run as the tunnel. */
public class Vpn {

    private static Vpn instance;

    public static synchronized Vpn getInstance() {
        if (instance == null) {
            instance = new Vpn();
        }
        return instance;
    }

    public boolean isConnected() {
        // Reads the tunnel's own state; Vpn keeps no state of its own.
        return Tunnel.isUp();
    }

    public void connect(Activity activity, String name, String config) {
        VpnProfile profile = new VpnProfile(name, config);
        ProfileManager.getInstance(activity).addProfile(profile);
        Tunnel.start(profile);
    }

    public void disconnect(Activity activity) {
        Tunnel.stop();
    }

    public void onResume(Activity activity) {
        Tunnel.bind(activity);
    }

    public void onPause(Activity activity) {
        Tunnel.unbind(activity);
    }
}
