/*
 * Defines a float-bounded quadtree node that stores a feature list, an optional array of ints
 * decoded from little-endian bytes, and an explicit depth. Ids follow the scheme where the
 * children of n are 4n+1 to 4n+4 and the parent is (n-1)/4. subdivide creates all four children
 * together one level deeper, which QuadTree relies on when it walks or fills the tree.
 */
package cn.braverex.gridgis.shapefile;

import cn.braverex.gridgis.util.Converter;

import java.util.Vector;

class QuadNode {
    QuadNode lowerLeft;
    QuadNode upperLeft;
    QuadNode upperRight;
    QuadNode lowerRight;
    int nodeId;
    float[] bounds;
    Vector features;
    private byte depth;
    /**
     * This stays null when no bytes are given, and subdivide gives every child null.
     */
    private int[] intValues;

    QuadNode(int nodeId, float[] bounds, byte[] intByteValues, byte depth) {
        this.nodeId = nodeId;
        this.bounds = bounds;
        this.setIntValuesFromBytes(intByteValues);
        this.features = new Vector();
        this.depth = depth;
    }

    public void setIntValuesFromBytes(byte[] intByteValues) {
        // Every four bytes become one int, and trailing bytes beyond a multiple of four are
        // ignored. For example, 10 bytes give 2 ints read from offsets 0 and 4, and null input
        // leaves intValues null.
        this.intValues = null;
        if (intByteValues != null) {
            int intValueCount = intByteValues.length / 4;
            this.intValues = new int[intValueCount];
            int overallIndex = 0;

            for (int i = 0; i < intValueCount; ++i) {
                this.intValues[i] = Converter.bytesToIntLittleEndian(intByteValues, overallIndex);
                overallIndex += 4;
            }
        }

    }

    public void setBounds(float[] bounds) {
        this.bounds = bounds;
    }

    public void setIntValues(int[] intValues) {
        this.intValues = intValues;
    }

    public int[] getIntValues() {
        return this.intValues;
    }

    public float[] getBounds() {
        return this.bounds;
    }

    public int getParentId() {
        // Integer division undoes the child formula, so ids 9 to 12 all map to 2. The root's id 0
        // maps to 0 because -1/4 truncates to 0 in Java.
        return (this.nodeId - 1) / 4;
    }

    public int getLowerLeftId() {
        return (this.nodeId << 2) + 1;
    }

    public int getUpperLeftId() {
        return (this.nodeId << 2) + 2;
    }

    public int getUpperRightId() {
        return (this.nodeId << 2) + 3;
    }

    public int getLowerRightId() {
        return (this.nodeId << 2) + 4;
    }

    public byte getDepth() {
        return this.depth;
    }

    public QuadNode getLowerLeft() {
        return this.lowerLeft;
    }

    public QuadNode getUpperLeft() {
        return this.upperLeft;
    }

    public QuadNode getUpperRight() {
        return this.upperRight;
    }

    public QuadNode getLowerRight() {
        return this.lowerRight;
    }

    void subdivide() {
        // Children are one level deeper than this node, their boxes are cut at the float
        // midpoints, and any earlier children are replaced.
        byte childDepth = (byte) (this.depth + 1);
        int lowerLeftId = this.getLowerLeftId();
        float[] lowerLeftBounds = new float[]{this.bounds[0], this.bounds[1], this.bounds[0] + (this.bounds[2] - this.bounds[0]) / 2.0F, this.bounds[1] + (this.bounds[3] - this.bounds[1]) / 2.0F};
        this.lowerLeft = new QuadNode(lowerLeftId, lowerLeftBounds, null, childDepth);
        int upperLeftId = this.getUpperLeftId();
        float[] upperLeftBounds = new float[]{this.bounds[0], this.bounds[1] + (this.bounds[3] - this.bounds[1]) / 2.0F, this.bounds[0] + (this.bounds[2] - this.bounds[0]) / 2.0F, this.bounds[3]};
        this.upperLeft = new QuadNode(upperLeftId, upperLeftBounds, null, childDepth);
        int upperRightId = this.getUpperRightId();
        float[] upperRightBounds = new float[]{this.bounds[0] + (this.bounds[2] - this.bounds[0]) / 2.0F, this.bounds[1] + (this.bounds[3] - this.bounds[1]) / 2.0F, this.bounds[2], this.bounds[3]};
        this.upperRight = new QuadNode(upperRightId, upperRightBounds, null, childDepth);
        int lowerRightId = this.getLowerRightId();
        float[] lowerRightBounds = new float[]{this.bounds[0] + (this.bounds[2] - this.bounds[0]) / 2.0F, this.bounds[1], this.bounds[2], this.bounds[1] + (this.bounds[3] - this.bounds[1]) / 2.0F};
        this.lowerRight = new QuadNode(lowerRightId, lowerRightBounds, null, childDepth);
    }

    public String toString() {
        return String.format("%d", this.nodeId);
    }
}
