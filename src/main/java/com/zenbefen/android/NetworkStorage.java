/*
 * Keeps saved WiFi networks as SSID-to-password pairs in a private SharedPreferences file. Every
 * call reopens the file named by preferencesName, so a subclass can switch files between calls.
 */
package com.zenbefen.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * WiFi networks the user chose to keep: SSID to password, in SharedPreferences.
 */
public class NetworkStorage {

    private final Context context;
    /**
     * Read on every call, not only at construction. Changing it moves all later reads and writes
     * to another preferences file, and the data in the old file stays where it is.
     */
    protected String preferencesName = "networks";

    public NetworkStorage(Context context) {
        this.context = context.getApplicationContext();
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
    }

    public HashMap<String, String> getNetworks() {
        HashMap<String, String> networks = new HashMap<>();
        for (Map.Entry<String, ?> entry : preferences().getAll().entrySet()) {
            // String.valueOf turns non-string values into their text, so the map holds only
            // strings.
            networks.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return networks;
    }

    public void put(String ssid, String password) {
        preferences().edit().putString(ssid, password).apply();
    }

    public void remove(String ssid) {
        preferences().edit().remove(ssid).apply();
    }
}
