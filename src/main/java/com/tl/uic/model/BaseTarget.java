/*
 * Describes one captured control. Its id, kind, position and size are fixed when it is built, and
 * a mutable map holds what it currently shows; getJSON nests the position and the state as
 * objects.
 */
package com.tl.uic.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One control of a screen: its id, its kind, its place and size, and what it shows now.
 */
public class BaseTarget {
    private final String id;
    private final String tlType;
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    /**
     * Insertion-ordered, so state keys appear in the JSON in the order callers put them.
     * getCurrentState hands out this live map, and callers add text or dcid to it after
     * construction.
     */
    private final Map<String, Object> currentState = new LinkedHashMap<String, Object>();

    public BaseTarget(String id, String tlType, int x, int y, int width, int height) {
        this.id = id;
        this.tlType = tlType;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public String getTlType() {
        return tlType;
    }

    public Map<String, Object> getCurrentState() {
        return currentState;
    }

    public JSONObject getJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("tlType", tlType);
            json.put("position", new JSONObject().put("x", x).put("y", y).put("width", width).put("height", height));
            // The JSON object is built from the map on each call, so state added later shows in
            // the next getJSON.
            json.put("currentState", new JSONObject(currentState));
        } catch (JSONException e) {
            com.tl.uic.util.LogInternal.logException(e, "Unable to make control JSON.");
        }
        return json;
    }
}
