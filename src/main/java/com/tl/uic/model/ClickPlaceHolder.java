/*
 * Placeholder that reserves a control message's slot for one session.
 */
package com.tl.uic.model;

public class ClickPlaceHolder extends MessagePlaceHolder {
    public ClickPlaceHolder(String sessionId) {
        super(MessageType.CONTROL, sessionId);
    }
}
