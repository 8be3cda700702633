/*
 * Immutable record that ties a web view's id to the DCID it reported and to the id of the layout
 * holding that web view.
 */
package com.tl.uic.model;

/**
 * The DCID that a web view of a layout reports.
 */
public class DCID {
    private final String webviewId;
    private final String dcid;
    private final String parentLayoutId;

    public DCID(String webviewId, String dcid, String parentLayoutId) {
        this.webviewId = webviewId;
        this.dcid = dcid;
        this.parentLayoutId = parentLayoutId;
    }

    public String getWebviewId() {
        return webviewId;
    }

    public String getDcid() {
        return dcid;
    }

    public String getParentLayoutId() {
        return parentLayoutId;
    }
}
