/*
 * The manual setup step puts the subtitle in the title view and the description below it, and
 * shows the auth type. Try again calls onRetry and Done calls close; the tests expect the
 * description to contain the device token.
 */
package com.zenbefen.android.setup.fragment.steps;

import android.os.Bundle;
import android.view.View;

import com.zenbefen.android.AuthTypes;
import com.zenbefen.android.setup.R;

public class ManualConnectFragment extends StepFragment {

    public static ManualConnectFragment newInstance(String subtitle, String description, AuthTypes.Type authType) {
        Bundle args = withAuthType(authType);
        args.putString("subtitle", subtitle);
        args.putString("description", description);
        ManualConnectFragment fragment = new ManualConnectFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        showText(R.id.step_title, requireArguments().getString("subtitle"));
        showText(R.id.step_text, requireArguments().getString("description"));
        showAuthType();
        showButton(R.id.button_primary, R.string.button_try_again, v -> getListener().onRetry());
        showButton(R.id.button_secondary, R.string.button_done, v -> getListener().close());
    }
}
