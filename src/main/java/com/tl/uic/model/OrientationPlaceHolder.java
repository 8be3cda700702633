/*
 * Placeholder that reserves a client-state slot, of type 1, for one session.
 */
package com.tl.uic.model;

public class OrientationPlaceHolder extends MessagePlaceHolder {
    public OrientationPlaceHolder(String sessionId) {
        super(MessageType.CLIENT_STATE, sessionId);
    }
}
