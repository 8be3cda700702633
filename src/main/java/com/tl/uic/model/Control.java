/*
 * A control-event message that adds its target's JSON under target. A null target leaves that key
 * out.
 */
package com.tl.uic.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user event on a control.
 */
public class Control extends ClientMessageHeader {
    private final BaseTarget target;

    public Control(BaseTarget target) {
        super(MessageType.CONTROL);
        this.target = target;
    }

    public BaseTarget getTarget() {
        return target;
    }

    @Override
    protected void addJSON(JSONObject json) throws JSONException {
        if (target != null) {
            json.put("target", target.getJSON());
        }
    }
}
