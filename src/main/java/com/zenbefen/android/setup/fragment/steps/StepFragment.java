/*
 * The base of every setup step. It inflates the shared message layout unless a step overrides
 * onCreateView, and its helpers fill a view and make it visible in one call, so views no step
 * fills stay hidden. Factories start their arguments with withAuthType, and showAuthType reads the
 * value back.
 */
package com.zenbefen.android.setup.fragment.steps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zenbefen.android.AuthTypes;
import com.zenbefen.android.setup.R;

import java.util.Locale;

/**
 * A setup step. By default it shows the shared message layout, whose views start hidden and are
 * shown as a step fills them.
 */
abstract class StepFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.step_message, container, false);
    }

    protected SetupStepListener getListener() {
        // The host activity must implement SetupStepListener, or this cast throws.
        return (SetupStepListener) requireActivity();
    }

    protected static Bundle withAuthType(AuthTypes.Type authType) {
        Bundle args = new Bundle();
        args.putSerializable("authType", authType);
        return args;
    }

    protected void showText(int viewId, CharSequence text) {
        TextView view = requireView().findViewById(viewId);
        view.setText(text);
        view.setVisibility(View.VISIBLE);
    }

    protected void showButton(int viewId, int labelId, View.OnClickListener onClick) {
        showText(viewId, getString(labelId));
        // The label goes through showText, so the button becomes visible as well.
        requireView().findViewById(viewId).setOnClickListener(onClick);
    }

    /**
     * The auth type kept in the arguments, as one line.
     */
    protected void showAuthType() {
        AuthTypes.Type authType = (AuthTypes.Type) requireArguments().getSerializable("authType");
        // The arguments must hold an auth type, or name() throws on null. Locale.ROOT lowercases
        // the same way on every device, so NONE always reads "none".
        showText(R.id.step_auth_type, getString(R.string.auth_type, authType.name().toLowerCase(Locale.ROOT)));
    }
}
