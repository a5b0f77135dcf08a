/* Stand-in for the embedded OpenVPN engine's profile, which is not to be had: a name and its config. */
package com.zalnoza;

public class VpnProfile {

    public final String name;
    public final String config;

    public VpnProfile(String name, String config) {
        this.name = name;
        this.config = config;
    }
}
