/*
 * A screenview message that names a page that loads or unloads. Its JSON nests the kind's name and
 * the page name under screenview.
 */
package com.tl.uic.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A screen that loads or unloads, under its logical page name.
 */
public class Screenview extends ClientMessageHeader {
    private final ScreenviewType screenviewType;
    private final String logicalPageName;

    public Screenview(ScreenviewType screenviewType, String logicalPageName) {
        super(MessageType.SCREENVIEW);
        this.screenviewType = screenviewType;
        this.logicalPageName = logicalPageName;
    }

    public ScreenviewType getScreenviewType() {
        return screenviewType;
    }

    public String getLogicalPageName() {
        return logicalPageName;
    }

    @Override
    protected void addJSON(JSONObject json) throws JSONException {
        // name() writes the kind as LOAD or UNLOAD, so screenviewType must be set.
        json.put("screenview", new JSONObject().put("type", screenviewType.name()).put("name", logicalPageName));
    }
}
