/*
 * Collects the home WiFi credentials. The SSID field starts with the given name and hint, and
 * tapping a saved network fills both the SSID and the password. Next hands the SSID, the password
 * and the save box to onCredentialsEntered. The SSID field is held in a field so the activity can
 * change it later through updateNetwork.
 */
package com.zenbefen.android.setup.fragment.steps;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.zenbefen.android.setup.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * The home WiFi: its name, its password, whether to keep it, and the networks kept before.
 */
public class NetworkSelectFragment extends StepFragment {

    /**
     * Null until the view is created, which is why updateNetwork checks it.
     */
    private EditText ssidField;

    public static NetworkSelectFragment newInstance(HashMap<String, String> networks, String ssid, String hint) {
        Bundle args = new Bundle();
        args.putSerializable("networks", networks);
        args.putString("ssid", ssid);
        args.putString("hint", hint);
        NetworkSelectFragment fragment = new NetworkSelectFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.step_network_select, container, false);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Bundle args = requireArguments();
        // The networks map must not be null, because keySet below throws on null; it is empty when
        // nothing is saved.
        HashMap<String, String> networks = (HashMap<String, String>) args.getSerializable("networks");
        ssidField = view.findViewById(R.id.ssid);
        EditText passwordField = view.findViewById(R.id.password);
        CheckBox saveBox = view.findViewById(R.id.save_network);

        String hint = args.getString("hint");
        // A null hint falls back to the default SSID hint string.
        ssidField.setHint(hint != null ? hint : getString(R.string.hint_ssid));
        ssidField.setText(args.getString("ssid"));

        ArrayList<String> saved = new ArrayList<>(networks.keySet());
        // Sorted by name so the order is stable; click positions index this sorted list, not the
        // map.
        Collections.sort(saved);
        ListView savedList = view.findViewById(R.id.saved_networks);
        savedList.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, saved));
        savedList.setOnItemClickListener((parent, item, position, id) -> {
            ssidField.setText(saved.get(position));
            // The password stored for that name fills the password field as it is.
            passwordField.setText(networks.get(saved.get(position)));
        });

        view.findViewById(R.id.button_next).setOnClickListener(v -> {
            String ssid = ssidField.getText().toString();
            // Only the SSID must be non-empty; an empty password is passed on unchanged.
            if (TextUtils.isEmpty(ssid)) {
                ssidField.setError(getString(R.string.error_empty_ssid));
                return;
            }
            getListener().onCredentialsEntered(ssid, passwordField.getText().toString(), saveBox.isChecked());
        });
        view.findViewById(R.id.button_tips).setOnClickListener(v -> getListener().showInfo("network"));
    }

    /**
     * Puts the SSID in its field when asked to reload, or when the field is still empty.
     */
    public void updateNetwork(String ssid, boolean reload) {
        // Example: with "Home" in the field, updateNetwork("Guest", false) keeps "Home", while
        // updateNetwork("Guest", true) replaces it; an empty field takes "Guest" either way.
        if (ssidField != null && (reload || ssidField.getText().length() == 0)) {
            ssidField.setText(ssid);
        }
    }
}
