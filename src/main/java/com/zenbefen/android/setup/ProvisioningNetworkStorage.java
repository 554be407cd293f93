/*
 * Lets the shared network storage switch between two preferences files, so networks entered during
 * provisioning are kept apart from the regular list.
 */
package com.zenbefen.android.setup;

import android.content.Context;

import com.zenbefen.android.NetworkStorage;

/**
 * In provisioning mode the networks entered during setup are kept apart from the app's own.
 */
public class ProvisioningNetworkStorage extends NetworkStorage {

    public ProvisioningNetworkStorage(Context context) {
        super(context);
    }

    public void setProvisioningMode(boolean provisioningMode) {
        // Affects only later calls. Networks already saved stay in the file they were written to.
        preferencesName = provisioningMode ? "provisioning_networks" : "networks";
    }
}
