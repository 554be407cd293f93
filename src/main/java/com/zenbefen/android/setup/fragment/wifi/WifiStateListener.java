/*
 * Lets a step or dialog ask the host activity to go back to choosing the home WiFi.
 */
package com.zenbefen.android.setup.fragment.wifi;

public interface WifiStateListener {

    void onWifiSelected();
}
