/*
 * Placeholder that reserves a layout message's slot for one session.
 */
package com.tl.uic.model;

public class LayoutPlaceHolder extends MessagePlaceHolder {
    public LayoutPlaceHolder(String sessionId) {
        super(MessageType.LAYOUT, sessionId);
    }
}
