/*
 * The success step names the configured device and says whether it is new or known, adding a tiles
 * sentence in tiles mode; Done calls onFinish. The device is looked up by project and device id in
 * UserProfile.INSTANCE when the view is created, so the name reflects the profile at that moment.
 */
package com.zenbefen.android.setup.fragment.steps;

import android.os.Bundle;
import android.view.View;

import com.zenbefen.android.AuthTypes;
import com.zenbefen.android.model.Device;
import com.zenbefen.android.model.Project;
import com.zenbefen.android.model.UserProfile;
import com.zenbefen.android.setup.R;

public class SuccessFragment extends StepFragment {

    public static SuccessFragment newInstance(int projectId, int deviceId, boolean isNew, boolean tilesMode, AuthTypes.Type authType) {
        Bundle args = withAuthType(authType);
        args.putInt("projectId", projectId);
        args.putInt("deviceId", deviceId);
        args.putBoolean("isNew", isNew);
        args.putBoolean("tilesMode", tilesMode);
        SuccessFragment fragment = new SuccessFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Bundle args = requireArguments();
        Project project = UserProfile.INSTANCE.getProjectById(args.getInt("projectId"));
        // A missing project, or a device not in it, shows the unknown-device name instead of
        // failing.
        Device device = project == null ? null : project.getDevice(args.getInt("deviceId"));
        showText(R.id.step_title, getString(R.string.success_title,
                device == null ? getString(R.string.device_unknown) : device.getName()));
        String text = getString(args.getBoolean("isNew") ? R.string.success_new : R.string.success_known);
        if (args.getBoolean("tilesMode")) {
            // Appended after a space, as a second sentence after the new or known text.
            text += " " + getString(R.string.success_tiles);
        }
        showText(R.id.step_text, text);
        showAuthType();
        showButton(R.id.button_primary, R.string.button_done, v -> getListener().onFinish());
    }
}
