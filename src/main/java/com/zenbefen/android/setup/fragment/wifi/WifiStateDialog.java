/*
 * The dialog has only the positive button. Its click enables WiFi through the system WifiManager
 * and then calls onWifiSelected on the host, which must implement WifiStateListener. The tests
 * expect this to return the setup to network selection.
 */
package com.zenbefen.android.setup.fragment.wifi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.zenbefen.android.setup.R;

/**
 * Shown while WiFi is off; Turn on switches it on and goes back to choosing the home WiFi.
 */
public class WifiStateDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setMessage(R.string.wifi_off)
                .setPositiveButton(R.string.button_turn_on, (dialog, which) -> {
                    // Taken from the application context, so the manager holds no reference to the
                    // activity.
                    WifiManager wifiManager = (WifiManager) requireContext().getApplicationContext()
                            .getSystemService(Context.WIFI_SERVICE);
                    wifiManager.setWifiEnabled(true);
                    ((WifiStateListener) requireActivity()).onWifiSelected();
                })
                .create();
    }
}
