/*
 * Lists the permission that provisioning needs and checks that all of them are granted.
 */
package com.zenbefen.android.provisioning.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public final class ProvisioningPermissions {

    /**
     * Android lists nearby WiFi networks only to apps with the fine location permission.
     */
    public static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION};

    private ProvisioningPermissions() {
    }

    /**
     * True only when every listed permission is granted; an empty list would give true.
     */
    public static boolean hasPermissions(Context context) {
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
