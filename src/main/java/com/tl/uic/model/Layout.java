/*
 * A layout message for one screen: a random id, the captured controls, and the device size and
 * orientation, which are set after capture. Web view controls wait in webViewDCIDs until each DCID
 * arrives, and getCanUpdate turns true only when that map is empty. The session id and placeholder
 * link the layout to the queue slot reserved for it.
 */
package com.tl.uic.model;

import com.tl.uic.util.LayoutUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A screen's layout: its controls and the device's size and orientation. It can be queued once no
 * web view waits for its DCID.
 */
public class Layout extends ClientMessageHeader {
    /**
     * A new id for each instance. LayoutCaptureTest passes it to TLFCache.setDCID as the parent
     * layout id, which ties each DCID to this layout.
     */
    private final String id = UUID.randomUUID().toString();
    private final String name;
    private final List<BaseTarget> controls = new ArrayList<BaseTarget>();
    /**
     * Keyed by control id, which is a resource name or a place path under root. It shares the
     * BaseTarget objects in controls, so state put on an entry also shows in the controls list.
     */
    private final Map<String, BaseTarget> webViewDCIDs = new HashMap<String, BaseTarget>();
    private String sessionId;
    private LayoutPlaceHolder layoutPlaceHolder;
    private int deviceHeight;
    private int deviceWidth;
    private int orientation;

    public Layout(String name) {
        super(MessageType.LAYOUT);
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public List<BaseTarget> getControls() {
        return controls;
    }

    /**
     * Web view controls by id, each until its DCID is set.
     */
    public Map<String, BaseTarget> getWebViewDCIDs() {
        return webViewDCIDs;
    }

    public Boolean getCanUpdate() {
        // An empty map means no DCID is pending, and that includes a layout with no web view at
        // all.
        return webViewDCIDs.isEmpty();
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public LayoutPlaceHolder getLayoutPlaceHolder() {
        return layoutPlaceHolder;
    }

    public void setLayoutPlaceHolder(LayoutPlaceHolder layoutPlaceHolder) {
        this.layoutPlaceHolder = layoutPlaceHolder;
    }

    public void setDeviceHeight(int deviceHeight) {
        this.deviceHeight = deviceHeight;
    }

    public void setDeviceWidth(int deviceWidth) {
        this.deviceWidth = deviceWidth;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    @Override
    protected void addJSON(JSONObject json) throws JSONException {
        json.put("name", name);
        // LayoutUtil builds the controls array from this layout's controls.
        json.put("controls", LayoutUtil.getControlsJsonArray(this));
        // The device fields stay zero until they are set. LayoutCaptureTest expects them to equal
        // the client state sent before the layout.
        json.put("deviceHeight", deviceHeight);
        json.put("deviceWidth", deviceWidth);
        json.put("orientation", orientation);
    }
}
