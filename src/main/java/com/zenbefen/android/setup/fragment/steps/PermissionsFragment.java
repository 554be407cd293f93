/*
 * The permission step: Allow requests ProvisioningPermissions.PERMISSIONS with request code 1, and
 * Not now calls onCancel.
 */
package com.zenbefen.android.setup.fragment.steps;

import android.os.Bundle;
import android.view.View;

import com.zenbefen.android.provisioning.utils.ProvisioningPermissions;
import com.zenbefen.android.setup.R;

public class PermissionsFragment extends StepFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        showText(R.id.step_text, getString(R.string.permissions_text));
        showButton(R.id.button_primary, R.string.button_allow,
                v -> requestPermissions(ProvisioningPermissions.PERMISSIONS, 1));
        showButton(R.id.button_secondary, R.string.button_not_now, v -> getListener().onCancel());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The grant results are ignored and the actual permission state is checked instead; while
        // hasPermissions is false, the activity is asked to show its rationale.
        if (!ProvisioningPermissions.hasPermissions(requireContext())) {
            getListener().onLocationRationale();
        }
    }
}
