/*
 * Holds the board name, vendor and template id read from the board, any of which may be null.
 */
package com.zenbefen.android.provisioning.utils.model;

/**
 * What a board says of itself on GET /board.
 */
public class BoardInfo {

    private final String board;
    private final String vendor;
    private final String templateId;

    public BoardInfo(String board, String vendor, String templateId) {
        this.board = board;
        this.vendor = vendor;
        this.templateId = templateId;
    }

    public String getBoard() {
        return board;
    }

    public String getVendor() {
        return vendor;
    }

    public String getTemplateId() {
        return templateId;
    }
}
