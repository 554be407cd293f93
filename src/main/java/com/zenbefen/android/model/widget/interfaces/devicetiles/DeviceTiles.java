/*
 * Holds a project's tiles and tile templates and looks them up by linear search, returning the
 * first match or null. Templates can be found by their numeric id or by the string id that a board
 * reports.
 */
package com.zenbefen.android.model.widget.interfaces.devicetiles;

import android.text.TextUtils;

import java.util.List;

/**
 * A project's tiles (one a device) and the templates they are made from.
 */
public class DeviceTiles {

    private final List<Tile> tiles;
    private final List<TileTemplate> templates;

    public DeviceTiles(List<Tile> tiles, List<TileTemplate> templates) {
        this.tiles = tiles;
        this.templates = templates;
    }

    /**
     * A device counts as connected exactly when some tile carries its id.
     */
    public boolean isDeviceConnected(int deviceId) {
        return getTileByDeviceId(deviceId) != null;
    }

    public Tile getTileByDeviceId(int deviceId) {
        for (Tile tile : tiles) {
            if (tile.getDeviceId() == deviceId) {
                return tile;
            }
        }
        return null;
    }

    /**
     * By the template's numeric id.
     */
    public TileTemplate getTemplateById(int id) {
        for (TileTemplate template : templates) {
            if (template.getId() == id) {
                return template;
            }
        }
        return null;
    }

    /**
     * By the template id that the board reports.
     */
    public TileTemplate getTemplateByID(String templateId) {
        for (TileTemplate template : templates) {
            // TextUtils.equals treats two nulls as equal, so a null templateId matches a template
            // whose string id is null.
            if (TextUtils.equals(template.getTemplateId(), templateId)) {
                return template;
            }
        }
        return null;
    }
}
