/*
 * Pairs a template's numeric id with the string template id; both are read-only.
 */
package com.zenbefen.android.model.widget.interfaces.devicetiles;

public class TileTemplate {

    private final int id;
    private final String templateId;

    public TileTemplate(int id, String templateId) {
        this.id = id;
        this.templateId = templateId;
    }

    public int getId() {
        return id;
    }

    public String getTemplateId() {
        return templateId;
    }
}
