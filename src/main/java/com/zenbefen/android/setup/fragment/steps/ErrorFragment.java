/*
 * An error step that shows a title, a subtitle and the auth type, with Retry calling onRetry and
 * Start over calling resetSetup on the host activity. A third button, Manual setup, which calls
 * checkSetupState, appears only when the factory was given buttonVisible.
 */
package com.zenbefen.android.setup.fragment.steps;

import android.os.Bundle;
import android.view.View;

import com.zenbefen.android.AuthTypes;
import com.zenbefen.android.setup.R;

public class ErrorFragment extends StepFragment {

    public static ErrorFragment newInstance(String title, String subtitle, AuthTypes.Type authType, boolean buttonVisible) {
        Bundle args = withAuthType(authType);
        args.putString("title", title);
        args.putString("subtitle", subtitle);
        args.putBoolean("buttonVisible", buttonVisible);
        ErrorFragment fragment = new ErrorFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        showText(R.id.step_title, requireArguments().getString("title"));
        showText(R.id.step_text, requireArguments().getString("subtitle"));
        showAuthType();
        showButton(R.id.button_primary, R.string.button_retry, v -> getListener().onRetry());
        showButton(R.id.button_secondary, R.string.button_start_over, v -> getListener().resetSetup());
        // Otherwise the tertiary button stays hidden, because the shared layout's views start
        // hidden and only showButton makes one visible. The connection error in the tests leaves
        // it GONE.
        if (requireArguments().getBoolean("buttonVisible")) {
            showButton(R.id.button_tertiary, R.string.button_manual_setup, v -> getListener().checkSetupState());
        }
    }
}
