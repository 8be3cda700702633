/*
 * A gesture message. The event kind goes under event.tlEvent, and each touched control's JSON goes
 * into a touches array in list order.
 */
package com.tl.uic.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * A gesture and the controls it touched.
 */
public class Gesture extends ClientMessageHeader {
    private final EventInfo eventInfo;
    private final List<BaseTarget> touches;

    public Gesture(EventInfo eventInfo, List<BaseTarget> touches) {
        super(MessageType.GESTURE);
        this.eventInfo = eventInfo;
        // The list is kept as given, not copied, so later changes to it show in the JSON.
        this.touches = touches;
    }

    public EventInfo getEventInfo() {
        return eventInfo;
    }

    public List<BaseTarget> getTouches() {
        return touches;
    }

    @Override
    protected void addJSON(JSONObject json) throws JSONException {
        // Either part may be null, and then its key is left out.
        if (eventInfo != null) {
            json.put("event", new JSONObject().put("tlEvent", eventInfo.getTlEvent()));
        }
        if (touches != null) {
            JSONArray array = new JSONArray();
            for (BaseTarget touch : touches) {
                array.put(touch.getJSON());
            }
            json.put("touches", array);
        }
    }
}
