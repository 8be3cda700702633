/*
 * Placeholder that reserves a gesture message's slot for one session.
 */
package com.tl.uic.model;

public class GesturePlaceHolder extends MessagePlaceHolder {
    public GesturePlaceHolder(String sessionId) {
        super(MessageType.GESTURE, sessionId);
    }
}
