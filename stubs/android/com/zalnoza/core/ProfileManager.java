/* Stand-in for the embedded OpenVPN engine's profile store, which is not to be had: keeps them in memory. */
package com.zalnoza.core;

import android.content.Context;

import com.zalnoza.VpnProfile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ProfileManager {

    private static ProfileManager instance;
    private final List<VpnProfile> profiles = new ArrayList<>();

    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager();
        }
        return instance;
    }

    public Collection<VpnProfile> getProfiles() {
        return profiles;
    }

    public void addProfile(VpnProfile profile) {
        profiles.add(profile);
    }

    public void removeProfile(Context context, VpnProfile profile) {
        profiles.remove(profile);
    }
}
