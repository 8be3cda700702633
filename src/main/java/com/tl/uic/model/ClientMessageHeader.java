package com.tl.uic.model;

import android.os.SystemClock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of every queued message: its type, the offset taken when it is made and the count that
 * TLFCache stamps on it when it is sent.
 */
public abstract class ClientMessageHeader {
    private final MessageType messageType;
    /**
     * Uptime at construction, not wall-clock time. It excludes deep sleep and restarts from zero
     * at boot.
     */
    private final long offset = SystemClock.uptimeMillis();
    /**
     * Stays 0 until TLFCache stamps it when the message is sent.
     */
    private int count;

    protected ClientMessageHeader(MessageType messageType) {
        this.messageType = messageType;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    /**
     * Milliseconds of uptime when the message was made.
     */
    public long getOffset() {
        return offset;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * The header fields, then what addJSON adds.
     */
    public JSONObject getJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", messageType.getValue());
            json.put("offset", offset);
            json.put("count", count);
            // Native messages say false; JSBridgeData overrides this with true.
            json.put("fromWeb", false);
            // Runs last, so a subclass key with the same name replaces the header's.
            addJSON(json);
        } catch (JSONException e) {
            // On failure the partly filled JSON is returned rather than thrown.
            com.tl.uic.util.LogInternal.logException(e, "Unable to make message JSON.");
        }
        return json;
    }

    /**
     * Adds the message's own fields to its JSON.
     */
    protected void addJSON(JSONObject json) throws JSONException {
    }
}
