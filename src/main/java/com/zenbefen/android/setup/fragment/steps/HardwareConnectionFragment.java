/*
 * A progress step shown while the phone talks to the board. The current mode number is kept in the
 * arguments and picks one line from a string array that subclasses can replace. onViewCreated
 * shows that line with the auth type and a Back button, and setMode can move it on later.
 */
package com.zenbefen.android.setup.fragment.steps;

import android.os.Bundle;
import android.view.View;

import com.zenbefen.android.AuthTypes;
import com.zenbefen.android.setup.R;

/**
 * Talking to the board: one line a mode (0 connecting, 1 reading, 2 found).
 */
public class HardwareConnectionFragment extends StepFragment {

    public static HardwareConnectionFragment newInstance(AuthTypes.Type authType) {
        return newInstance(authType, 0);
    }

    public static HardwareConnectionFragment newInstance(AuthTypes.Type authType, int mode) {
        return withMode(new HardwareConnectionFragment(), authType, mode);
    }

    /**
     * Generic so that a subclass factory gets its own type back from this shared argument setup.
     */
    static <F extends HardwareConnectionFragment> F withMode(F fragment, AuthTypes.Type authType, int mode) {
        Bundle args = withAuthType(authType);
        args.putInt("mode", mode);
        fragment.setArguments(args);
        return fragment;
    }

    protected int getModeTexts() {
        return R.array.connection_modes;
    }

    public void setMode(int mode) {
        // The mode is written into the arguments rather than a field, so a view created later
        // shows the latest mode.
        requireArguments().putInt("mode", mode);
        // showText calls requireView, which throws before the view exists; until then the stored
        // mode waits for onViewCreated.
        if (getView() != null) {
            showMode();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        showMode();
        showAuthType();
        showButton(R.id.button_primary, R.string.button_back, v -> getListener().handleHardwareBack());
    }

    private void showMode() {
        // The mode must be a valid index into the chosen array, or this lookup throws.
        showText(R.id.step_text, getResources().getStringArray(getModeTexts())[requireArguments().getInt("mode")]);
    }
}
