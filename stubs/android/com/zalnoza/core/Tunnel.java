/*
 * Stand-in for the embedded OpenVPN engine's tunnel service, which is not to be had: it opens no
 * tunnel, it only keeps which profile is up and which screen is bound to it.
 */
package com.zalnoza.core;

import android.content.Context;

import com.zalnoza.VpnProfile;

public class Tunnel {

    private static VpnProfile running;
    private static Context bound;

    public static void start(VpnProfile profile) {
        running = profile;
    }

    public static void stop() {
        running = null;
    }

    public static boolean isUp() {
        return running != null;
    }

    public static void bind(Context context) {
        bound = context;
    }

    public static void unbind(Context context) {
        bound = null;
    }
}
