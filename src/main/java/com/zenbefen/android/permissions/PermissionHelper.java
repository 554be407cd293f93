/*
 * Explains a refused permission by showing a named string resource in a message dialog.
 */
package com.zenbefen.android.permissions;

import androidx.fragment.app.FragmentActivity;

import com.zenbefen.android.fragment.MessageDialogFragment;

public final class PermissionHelper {

    private PermissionHelper() {
    }

    /**
     * Explains a refused permission with the string resource named key.
     */
    public static void showRationale(String key, FragmentActivity activity) {
        // The key must name an existing string resource. Otherwise getIdentifier returns 0, and
        // getString(0) throws.
        int messageId = activity.getResources().getIdentifier(key, "string", activity.getPackageName());
        MessageDialogFragment.newInstance(activity.getString(messageId))
                .show(activity.getSupportFragmentManager(), "Rationale");
    }
}
