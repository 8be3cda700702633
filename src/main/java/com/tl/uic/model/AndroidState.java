/*
 * Holds the keyboard's state for a mobile state. Its JSON has a single keyboardState key, and two
 * instances are equal when they hold the same constant, which lets MobileState compare whole
 * snapshots.
 */
package com.tl.uic.model;

import com.ibm.eo.model.KeyboardStateType;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Objects;

/**
 * Android's part of the device state: whether the keyboard is hidden or shown.
 */
public class AndroidState {
    private KeyboardStateType keyboardStateType;

    public void setKeyboardStateType(KeyboardStateType keyboardStateType) {
        this.keyboardStateType = keyboardStateType;
    }

    public JSONObject getJSON() {
        JSONObject json = new JSONObject();
        try {
            // With no state set, put with a null value leaves keyboardState out of the JSON rather
            // than writing it.
            json.put("keyboardState", keyboardStateType == null ? null : keyboardStateType.name());
        } catch (JSONException e) {
            com.tl.uic.util.LogInternal.logException(e, "Unable to make android state JSON.");
        }
        return json;
    }

    @Override
    public boolean equals(Object other) {
        // Enum constants are compared by identity, and two unset states count as equal.
        return other instanceof AndroidState && keyboardStateType == ((AndroidState) other).keyboardStateType;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(keyboardStateType);
    }
}
