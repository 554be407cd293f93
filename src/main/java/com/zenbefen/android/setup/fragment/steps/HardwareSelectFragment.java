/*
 * Lists the board networks from the latest WiFi scan and enables Connect only while the activity's
 * current board name is itself a board network. The adapter and refresh share one list, which
 * refresh rebuilds on every scan or network-state broadcast and once on each resume. The host
 * activity must be a BaseHardwareConfigurationActivity and a SetupStepListener, and also a
 * WifiStateListener for the change-WiFi button.
 */
package com.zenbefen.android.setup.fragment.steps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zenbefen.android.setup.BaseHardwareConfigurationActivity;
import com.zenbefen.android.setup.R;
import com.zenbefen.android.setup.fragment.wifi.WifiStateListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The boards in range (WiFi networks named after a vendor); Connect works while the phone is on
 * one of them.
 */
public class HardwareSelectFragment extends StepFragment {

    /**
     * The adapter wraps this same list, so refresh edits it in place and then only has to notify
     * the adapter.
     */
    private final ArrayList<String> boards = new ArrayList<>();
    private ArrayAdapter<String> boardsAdapter;

    /**
     * Calls refresh for each scan-results or network-state broadcast that arrives while the
     * fragment is resumed.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    public static HardwareSelectFragment newInstance(String title, String subtitle, boolean wifiRequired) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("subtitle", subtitle);
        args.putBoolean("wifiRequired", wifiRequired);
        HardwareSelectFragment fragment = new HardwareSelectFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.step_hardware_select, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        showText(R.id.step_title, requireArguments().getString("title"));
        showText(R.id.step_text, requireArguments().getString("subtitle"));
        // Created here and used by refresh, whose first run is in onResume, after the view exists.
        boardsAdapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, boards);
        ((ListView) view.findViewById(R.id.board_networks)).setAdapter(boardsAdapter);

        view.findViewById(R.id.button_connect).setOnClickListener(v -> getListener().onNetworkSelected(getActivityBase().getBoardName()));
        view.findViewById(R.id.button_refresh).setOnClickListener(v -> getListener().onRefresh());
        view.findViewById(R.id.button_manual).setOnClickListener(v -> getListener().checkSetupState());
        View changeWifi = view.findViewById(R.id.button_change_wifi);
        // Hidden unless the factory was given wifiRequired.
        changeWifi.setVisibility(requireArguments().getBoolean("wifiRequired") ? View.VISIBLE : View.GONE);
        changeWifi.setOnClickListener(v -> ((WifiStateListener) requireActivity()).onWifiSelected());
        view.findViewById(R.id.button_supported).setOnClickListener(v -> getListener().showInfo("hardware"));
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // The receiver is registered on resume and removed on pause, so refresh, which needs the
        // view, runs only while the view is shown. The direct call picks up scans that finished
        // while the fragment was paused.
        requireContext().registerReceiver(receiver, filter);
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        requireContext().unregisterReceiver(receiver);
    }

    private BaseHardwareConfigurationActivity getActivityBase() {
        return (BaseHardwareConfigurationActivity) requireActivity();
    }

    private void refresh() {
        // Cleared first so every pass starts from the current scan. With no WifiManager or no
        // results, the list ends empty.
        boards.clear();
        WifiManager wifiManager = getActivityBase().getProvisioner().getWifiManager();
        List<ScanResult> results = wifiManager == null ? null : wifiManager.getScanResults();
        if (results != null) {
            for (ScanResult result : results) {
                // Several access points can share one name, so each SSID is added only once. With
                // scan results Zenbefen-1234 and Neighbour, only the one the activity counts as a
                // board network is listed.
                if (getActivityBase().isBoardNetwork(result.SSID) && !boards.contains(result.SSID)) {
                    boards.add(result.SSID);
                }
            }
        }
        boardsAdapter.notifyDataSetChanged();
        // Connect depends on the network the phone is on right now, judged through the activity's
        // board name rather than through the list.
        requireView().findViewById(R.id.button_connect).setEnabled(getActivityBase().isBoardNetwork(getActivityBase().getBoardName()));
    }
}
