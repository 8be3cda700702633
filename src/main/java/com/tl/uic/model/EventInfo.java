package com.tl.uic.model;

/**
 * What a gesture was, such as tap, swipe or pinch.
 */
public class EventInfo {
    private final String tlEvent;

    /**
     * Written under event.tlEvent in a gesture's JSON.
     */
    public EventInfo(String tlEvent) {
        this.tlEvent = tlEvent;
    }

    public String getTlEvent() {
        return tlEvent;
    }
}
