/*
 * Creates the application's shared NetworkStorage when the process starts; it is a
 * ProvisioningNetworkStorage, so it can switch its preferences file.
 */
package com.zenbefen.android;

import android.app.Application;

import com.zenbefen.android.setup.ProvisioningNetworkStorage;

public class ZenbefenApp extends Application {

    public NetworkStorage networkStorage;

    @Override
    public void onCreate() {
        super.onCreate();
        networkStorage = new ProvisioningNetworkStorage(this);
    }
}
