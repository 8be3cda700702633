/*
 * Gathers one snapshot of the device's readings for a client state. NAMES and values() are
 * parallel arrays: getJSON writes each reading under the name at the same index, and equals and
 * hashCode compare the whole values array. Any reading, including the nested AndroidState,
 * therefore decides whether two snapshots are equal.
 */
package com.tl.uic.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

/**
 * The device's readings that make up a client state.
 */
public class MobileState {
    /**
     * Must match values() entry for entry. A new reading has to be added to both arrays at the
     * same index, or getJSON pairs names with the wrong values; if NAMES grows longer than
     * values(), getJSON indexes past the end of values.
     */
    private static final String[] NAMES = {"freeStorage", "freeMemory", "battery", "ip", "ipv6", "carrier",
            "orientation", "pageOrientation", "deviceHeight", "deviceWidth", "connectionType",
            "networkReachability", "androidState"};
    private long freeStorage;
    private long freeMemory;
    private int battery;
    private String ip;
    private String ipv6;
    private String carrier;
    private int orientation;
    private int pageOrientation;
    private int deviceHeight;
    private int deviceWidth;
    private String connectionType;
    private String networkReachability;
    private AndroidState androidState;

    /**
     * The readings in the order of NAMES.
     */
    private Object[] values() {
        // Primitives are boxed, so Arrays.equals compares them by value; the strings and
        // androidState use their own equals, and null equals only null.
        return new Object[]{freeStorage, freeMemory, battery, ip, ipv6, carrier, orientation, pageOrientation,
                deviceHeight, deviceWidth, connectionType, networkReachability, androidState};
    }

    public void setFreeStorage(long freeStorage) {
        this.freeStorage = freeStorage;
    }

    public void setFreeMemory(long freeMemory) {
        this.freeMemory = freeMemory;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setIpv6(String ipv6) {
        this.ipv6 = ipv6;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    /**
     * The display's rotation.
     */
    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public int getPageOrientation() {
        return pageOrientation;
    }

    public void setPageOrientation(int pageOrientation) {
        this.pageOrientation = pageOrientation;
    }

    public int getDeviceHeight() {
        return deviceHeight;
    }

    public void setDeviceHeight(int deviceHeight) {
        this.deviceHeight = deviceHeight;
    }

    public int getDeviceWidth() {
        return deviceWidth;
    }

    public void setDeviceWidth(int deviceWidth) {
        this.deviceWidth = deviceWidth;
    }

    public void setConnectionType(String connectionType) {
        this.connectionType = connectionType;
    }

    public void setNetworkReachability(String networkReachability) {
        this.networkReachability = networkReachability;
    }

    public void setAndroidState(AndroidState androidState) {
        this.androidState = androidState;
    }

    public JSONObject getJSON() {
        JSONObject json = new JSONObject();
        Object[] values = values();
        try {
            for (int i = 0; i < NAMES.length; i++) {
                // AndroidState is expanded to its JSON. A null string or a null androidState drops
                // its key, because put with null removes it.
                json.put(NAMES[i], values[i] instanceof AndroidState ? ((AndroidState) values[i]).getJSON() : values[i]);
            }
        } catch (JSONException e) {
            com.tl.uic.util.LogInternal.logException(e, "Unable to make mobile state JSON.");
        }
        return json;
    }

    @Override
    public boolean equals(Object other) {
        // Example: two snapshots that differ only in battery, 80 against 79, are unequal.
        return other instanceof MobileState && Arrays.equals(values(), ((MobileState) other).values());
    }

    @Override
    public int hashCode() {
        // Hashes the same array that equals compares, so equal snapshots hash alike.
        return Arrays.hashCode(values());
    }
}
