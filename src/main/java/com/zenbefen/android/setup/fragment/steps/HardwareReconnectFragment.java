/*
 * A step asking the user to reconnect, whose text is built from the token and the SSID of the
 * given WiFi, with a Retry button that calls onRetry. Its arguments carry no auth type, so it
 * doesn't call showAuthType, which reads one.
 */
package com.zenbefen.android.setup.fragment.steps;

import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.view.View;

import com.zenbefen.android.setup.R;

public class HardwareReconnectFragment extends StepFragment {

    public static HardwareReconnectFragment newInstance(String token, WifiInfo wifiInfo) {
        Bundle args = new Bundle();
        args.putString("token", token);
        args.putParcelable("wifiInfo", wifiInfo);
        HardwareReconnectFragment fragment = new HardwareReconnectFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // With no WifiInfo, the SSID part of the text is an empty string.
        WifiInfo wifiInfo = requireArguments().getParcelable("wifiInfo");
        showText(R.id.step_text, getString(R.string.reconnect_text, requireArguments().getString("token"),
                wifiInfo == null ? "" : wifiInfo.getSSID()));
        showButton(R.id.button_primary, R.string.button_retry, v -> getListener().onRetry());
    }
}
