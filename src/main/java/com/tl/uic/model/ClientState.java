/*
 * A client-state message that carries a snapshot of the device and an event tag. Equality ignores
 * the event and the header, so two snapshots can be compared to detect a change.
 */
package com.tl.uic.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device's state; equal to another when their mobile states are equal, whatever the event.
 */
public class ClientState extends ClientMessageHeader {
    private MobileState mobileState;
    private String event;

    public ClientState() {
        super(MessageType.CLIENT_STATE);
    }

    public MobileState getMobileState() {
        return mobileState;
    }

    public void setMobileState(MobileState mobileState) {
        this.mobileState = mobileState;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    @Override
    protected void addJSON(JSONObject json) throws JSONException {
        // The snapshot's own JSON is nested here; with no snapshot set, put with null drops the
        // key.
        json.put("mobileState", mobileState == null ? null : mobileState.getJSON());
        json.put("event", event);
    }

    @Override
    public boolean equals(Object other) {
        // Offset, count and event are not compared, so snapshots taken at different times with the
        // same readings are equal; ClientStateTest expects an unchanged state to give null.
        return other instanceof ClientState && java.util.Objects.equals(mobileState, ((ClientState) other).mobileState);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(mobileState);
    }
}
