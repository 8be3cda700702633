package com.tl.uic.model;

/**
 * Keeps a message's slot in its session's queue until the real message replaces it; a flush stops
 * at it.
 */
public abstract class MessagePlaceHolder extends ClientMessageHeader {
    /**
     * Lets the placeholder be matched to its own session's queue.
     */
    private final String sessionId;

    protected MessagePlaceHolder(MessageType messageType, String sessionId) {
        super(messageType);
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }
}
