/*
 * The connection step reused for configuring the board: it inherits the factory, the mode handling
 * and the Back button, and only swaps the array of texts that the mode number indexes.
 */
package com.zenbefen.android.setup.fragment.steps;

import com.zenbefen.android.AuthTypes;
import com.zenbefen.android.setup.R;

/**
 * Configuring the board: one line a mode (0 sending the WiFi, 1 board joining, 2 phone returning).
 */
public class HardwareConfigurationFragment extends HardwareConnectionFragment {

    /**
     * Starts at mode 0, the first line of that array.
     */
    public static HardwareConfigurationFragment newInstance(AuthTypes.Type authType) {
        return newInstance(authType, 0);
    }

    public static HardwareConfigurationFragment newInstance(AuthTypes.Type authType, int mode) {
        return withMode(new HardwareConfigurationFragment(), authType, mode);
    }

    @Override
    protected int getModeTexts() {
        return R.array.configuration_modes;
    }
}
