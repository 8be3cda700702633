package com.tl.uic.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A web view's raw JSON message. Its JSON is that message, and its type is the "type" in it; the
 * web view's id is not part of it.
 */
public class JSBridgeData extends ClientMessageHeader {
    private final String message;

    public JSBridgeData(String message, String webviewId) {
        // Unreadable JSON, or a missing or unknown type, reads as -1, which gives a null message
        // type.
        super(MessageType.fromValue(readType(message)));
        // The web view's id is not kept.
        this.message = message;
    }

    private static int readType(String message) {
        try {
            return new JSONObject(message).optInt("type", -1);
        } catch (JSONException e) {
            return -1;
        }
    }

    /**
     * The message with the count stamped on it and fromWeb true; its own offset is kept.
     */
    @Override
    public JSONObject getJSON() {
        try {
            JSONObject json = new JSONObject(message);
            // The web message's own offset wins; the native offset is used only when it has none.
            if (!json.has("offset")) {
                json.put("offset", getOffset());
            }
            // The count and fromWeb always overwrite whatever the web message carried.
            return json.put("count", getCount()).put("fromWeb", true);
        } catch (JSONException e) {
            com.tl.uic.util.LogInternal.logException(e, "Unable to read JS bridge message.");
            // An unreadable message is sent as an empty object.
            return new JSONObject();
        }
    }
}
