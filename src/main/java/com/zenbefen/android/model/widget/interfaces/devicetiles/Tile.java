/*
 * Links a device id to an int template id; both are read-only.
 */
package com.zenbefen.android.model.widget.interfaces.devicetiles;

public class Tile {

    private final int deviceId;
    private final int templateId;

    public Tile(int deviceId, int templateId) {
        this.deviceId = deviceId;
        this.templateId = templateId;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public int getTemplateId() {
        return templateId;
    }
}
