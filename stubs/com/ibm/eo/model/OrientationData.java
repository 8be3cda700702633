// Stand-in for the core library's orientation data: the display rotation and page orientation at its making.
package com.ibm.eo.model;

public class OrientationData {
    private final int rotation;
    private final int orientation;

    public OrientationData(int rotation, int orientation) {
        this.rotation = rotation;
        this.orientation = orientation;
    }
}
