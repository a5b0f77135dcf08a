/*
 * Persists the sign-in session and one chosen Country in a private preferences file; the country
 * is kept as Gson JSON and rebuilt on every read.
 */
package com.zalnoza;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

/** The session and the chosen country, kept in SharedPreferences. */
public class Auth {

    private final SharedPreferences preferences;

    public Auth(Context context) {
        preferences = context.getSharedPreferences("com.zalnoza.auth", Context.MODE_PRIVATE);
    }

    public String getSession() {
        // Null until setSession runs, and null again after logout.
        return preferences.getString("session", null);
    }

    public void setSession(String session) {
        preferences.edit().putString("session", session).apply();
    }

    public Country getCountry() {
        // With no stored country, fromJson gets a null string and returns null.
        return new Gson().fromJson(preferences.getString("country", null), Country.class);
    }

    public void setCountry(Country country) {
        preferences.edit().putString("country", new Gson().toJson(country)).apply();
    }

    public void logout() {
        // Only the session is removed; the chosen country stays saved.
        preferences.edit().remove("session").apply();
    }
}
