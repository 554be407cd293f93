/*
 * Holds one device's id, name, vendor, token and connect time as read-only values.
 */
package com.zenbefen.android.model;

public class Device {

    private final int id;
    private final String name;
    private final String vendor;
    private final String token;
    private final long connectTime;

    public Device(int id, String name, String vendor, String token, long connectTime) {
        this.id = id;
        this.name = name;
        this.vendor = vendor;
        this.token = token;
        this.connectTime = connectTime;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getVendor() {
        return vendor;
    }

    public String getToken() {
        return token;
    }

    public long getConnectTime() {
        return connectTime;
    }
}
