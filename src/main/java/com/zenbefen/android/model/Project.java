/*
 * Holds a project's id, its devices and its tiles, and finds a device by id with a linear search.
 */
package com.zenbefen.android.model;

import com.zenbefen.android.model.widget.interfaces.devicetiles.DeviceTiles;

import java.util.ArrayList;

public class Project {

    private final int id;
    private final ArrayList<Device> devices;
    private final DeviceTiles deviceTiles;

    public Project(int id, ArrayList<Device> devices, DeviceTiles deviceTiles) {
        this.id = id;
        this.devices = devices;
        this.deviceTiles = deviceTiles;
    }

    public int getId() {
        return id;
    }

    public ArrayList<Device> getDevices() {
        return devices;
    }

    public DeviceTiles getDeviceTiles() {
        return deviceTiles;
    }

    /**
     * Returns the first device with a matching id, or null when there is none; an empty list gives
     * null.
     */
    public Device getDevice(int deviceId) {
        for (Device device : devices) {
            if (device.getId() == deviceId) {
                return device;
            }
        }
        return null;
    }

    /**
     * True exactly when getDevice finds a match.
     */
    public boolean containsDevice(int deviceId) {
        return getDevice(deviceId) != null;
    }
}
