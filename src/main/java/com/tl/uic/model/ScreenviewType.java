/*
 * The two screenview kinds, written into the JSON by their names.
 */
package com.tl.uic.model;

public enum ScreenviewType {
    LOAD,
    UNLOAD
}
