/*
 * Builds help dialogs whose title and text live in the fragment arguments, so the dialog can be
 * rebuilt after re-creation. The hardware text lists vendors with their auth types, and the
 * network text adds optional suggestions after a message.
 */
package com.zenbefen.android.setup.fragment.info;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.HashMap;

/**
 * Help shown over a step: the supported hardware, or tips for the home WiFi.
 */
public class InfoFragment extends DialogFragment {

    /**
     * Private, so callers must go through the hardware or network factories.
     */
    private static InfoFragment newInstance(String name, String title, String message) {
        Bundle args = new Bundle();
        args.putString("name", name);
        args.putString("title", title);
        args.putString("message", message);
        InfoFragment fragment = new InfoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Lists each vendor with its auth type, as "vendor: type".
     */
    public static InfoFragment newHardwareInstance(String name, String title, String[] vendors, HashMap<String, String> vendorAuthTypes) {
        // A vendor missing from the map prints as null. For example, vendors [a, b] with only a
        // mapped to TOKEN gives "a: TOKEN\nb: null".
        StringBuilder message = new StringBuilder();
        for (String vendor : vendors) {
            // The newline goes only between entries, so there is none at the end, and no vendors
            // gives empty text.
            if (message.length() > 0) {
                message.append('\n');
            }
            message.append(vendor).append(": ").append(vendorAuthTypes.get(vendor));
        }
        return newInstance(name, title, message.toString());
    }

    public static InfoFragment newNetworkInstance(String name, String title, String message) {
        return newInstance(name, title, message);
    }

    public static InfoFragment newNetworkInstance(String name, String title, String message, String[] suggestions) {
        // Each suggestion follows a blank line. For example, message "M" with suggestions [s1, s2]
        // gives "M\n\ns1\n\ns2".
        StringBuilder text = new StringBuilder(message);
        for (String suggestion : suggestions) {
            text.append("\n\n").append(suggestion);
        }
        return newInstance(name, title, text.toString());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The title and message are read again from the arguments each time the dialog is created.
        return new AlertDialog.Builder(requireContext())
                .setTitle(requireArguments().getString("title"))
                .setMessage(requireArguments().getString("message"))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
