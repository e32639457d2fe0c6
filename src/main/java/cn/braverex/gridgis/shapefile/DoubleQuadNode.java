/*
 * Builds a region quadtree over double-precision boxes in xmin, ymin, xmax, ymax order. Each node
 * holds a box, a feature list and four child links, which stay null until subdivide fills all four
 * at once. Node ids follow a heap-style scheme where the children of id n are 4n+1 to 4n+4, so a
 * node's level can be derived from its id alone.
 */
package cn.braverex.gridgis.shapefile;

import java.util.Vector;

class DoubleQuadNode {
    DoubleQuadNode lowerLeft;
    DoubleQuadNode upperLeft;
    DoubleQuadNode upperRight;
    DoubleQuadNode lowerRight;
    int nodeId;
    /**
     * The constructor replaces this array with the caller's, keeping that reference rather than a
     * copy.
     */
    double[] bounds = new double[4];
    Vector features;
    private byte depth;

    DoubleQuadNode(int nodeId, double[] bounds) {
        // Level L starts at id (4^L-1)/3, so 3*id+1 lies in [4^L, 4^(L+1)) and its base-4 log
        // floors to L. For example, id 1 gives log4(4)=1, id 4 gives log4(13)≈1.85, so both have
        // depth 1, and id 0 gives depth 0.
        this.nodeId = nodeId;
        this.bounds = bounds;
        this.features = new Vector();
        // 由节点编号推算所在层级
        this.depth = (byte) ((int) Math.floor(Math.log(this.nodeId * 3 + 1) / Math.log(4.0)));
    }

    public double[] getBounds() {
        return this.bounds;
    }

    public Vector getFeatures() {
        return this.features;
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

    public DoubleQuadNode getLowerLeft() {
        return this.lowerLeft;
    }

    public DoubleQuadNode getUpperLeft() {
        return this.upperLeft;
    }

    public DoubleQuadNode getUpperRight() {
        return this.upperRight;
    }

    public DoubleQuadNode getLowerRight() {
        return this.lowerRight;
    }

    void subdivide() {
        int lowerLeftId = this.getLowerLeftId();
        // Each child gets a fresh array cut at the midpoints and shares edges with its siblings. A
        // parent [0,0,10,20] yields lower-left [0,0,5,10], upper-left [0,10,5,20], upper-right
        // [5,10,10,20] and lower-right [5,0,10,10]. Calling this again replaces all four children
        // and drops their subtrees.
        double[] lowerLeftBounds = new double[]{this.bounds[0], this.bounds[1], this.bounds[0] + (this.bounds[2] - this.bounds[0]) / 2.0, this.bounds[1] + (this.bounds[3] - this.bounds[1]) / 2.0};
        this.lowerLeft = new DoubleQuadNode(lowerLeftId, lowerLeftBounds);
        int upperLeftId = this.getUpperLeftId();
        double[] upperLeftBounds = new double[]{this.bounds[0], this.bounds[1] + (this.bounds[3] - this.bounds[1]) / 2.0, this.bounds[0] + (this.bounds[2] - this.bounds[0]) / 2.0, this.bounds[3]};
        this.upperLeft = new DoubleQuadNode(upperLeftId, upperLeftBounds);
        int upperRightId = this.getUpperRightId();
        double[] upperRightBounds = new double[]{this.bounds[0] + (this.bounds[2] - this.bounds[0]) / 2.0, this.bounds[1] + (this.bounds[3] - this.bounds[1]) / 2.0, this.bounds[2], this.bounds[3]};
        this.upperRight = new DoubleQuadNode(upperRightId, upperRightBounds);
        int lowerRightId = this.getLowerRightId();
        double[] lowerRightBounds = new double[]{this.bounds[0] + (this.bounds[2] - this.bounds[0]) / 2.0, this.bounds[1], this.bounds[2], this.bounds[1] + (this.bounds[3] - this.bounds[1]) / 2.0};
        this.lowerRight = new DoubleQuadNode(lowerRightId, lowerRightBounds);
    }

    public String toString() {
        return String.format("%d", this.nodeId);
    }
}
