package com.tl.uic.model;

/**
 * Message types and the numbers that a message's JSON carries under "type".
 */
public enum MessageType {
    /**
     * These numbers go out under "type" and are matched by fromValue when reading web messages, so
     * changing one changes both.
     */
    CLIENT_STATE(1),
    SCREENVIEW(2),
    CONTROL(4),
    LAYOUT(10),
    GESTURE(11),
    GEOLOCATION(13);

    private final int value;

    MessageType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The type with that number, or null for a number with no type here.
     */
    public static MessageType fromValue(int value) {
        // Unknown numbers, including -1 for an unreadable web message, fall through to null.
        for (MessageType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
