/*
 * Acts as the root node (id 0, depth 0) of the float quadtree and holds its index operations.
 * insert routes a feature down from a node until it reaches a leaf or a node whose midlines it
 * crosses. It splits a leaf that already holds 20 or more features while depth is below 8, and
 * reports the node it adds to or splits through NodeTracker.getInstance(). Queries gather
 * candidate nodes, either all nodes or only those overlapping a box, then scan their feature lists
 * for a matching OID. A feature's box is its shape's envelope, or the point's x and y repeated
 * when the envelope is null.
 */
package cn.braverex.gridgis.shapefile;

import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.geometry.Point;

import java.util.Vector;

/*四叉树的根节点（编号0，深度0）*/
final class QuadTree extends QuadNode {
    /**
     * Holds the position, within the returned node's feature list, of the feature last matched by
     * findNodeByOid. The other finders leave it untouched, and a failed search keeps the previous
     * value.
     */
    private int foundIndex;

    QuadTree(float[] bounds, byte[] intValues) {
        super(0, bounds, intValues, (byte) 0);
    }

    private void collectNodes(QuadNode currentNode, Vector result) {
        // Visits the lower-left and upper-left subtrees, then the node itself, then the
        // upper-right and lower-right subtrees, so the result is not ordered by level. A null
        // child ends that branch.
        if (currentNode != null) {
            this.collectNodes(currentNode.getLowerLeft(), result);
            this.collectNodes(currentNode.upperLeft, result);
            result.add(currentNode);
            this.collectNodes(currentNode.upperRight, result);
            this.collectNodes(currentNode.lowerRight, result);
        }

    }

    /*根据feature的ID（OID），查找包含此feature的节点*/
    public QuadNode findNodeByOid(int oid) {
        // Searches every node, not just those near the feature, and returns the first node in
        // collectNodes order whose list holds the OID, or null. getFoundIndex then gives the
        // feature's slot in that node.
        Vector nodes = new Vector();
        this.collectNodes(this, nodes);
        int nodesSize = nodes.size();
        QuadNode node = null;
        boolean foundFeature = false;
        for (int i = 0; i < nodesSize; ++i) {
            node = (QuadNode) nodes.elementAt(i);
            if (node.features != null && node.features.size() != 0) {
                int nodeFeatureSize = node.features.size();
                for (int j = 0; j < nodeFeatureSize; ++j) {
                    if (((IFeature) node.features.get(j)).getOid() == oid) {
                        this.foundIndex = j;
                        foundFeature = true;
                        break;
                    }
                }
                if (foundFeature) {
                    break;
                }
            }
        }
        if (foundFeature) {
            return node;
        } else {
            return null;
        }
    }

    public QuadNode findNodeOfFeature(IFeature feature) {
        double[] bounds = new double[4];
        // The shape's envelope supplies the search box; with a null envelope the shape must be an
        // IPoint, or the cast throws.
        IEnvelope envelope = feature.getShape().getEnvelope();
        IGeometry g;
        if (envelope != null) {
            bounds[0] = envelope.getXMin();
            bounds[1] = envelope.getYMin();
            bounds[2] = envelope.getXMax();
            bounds[3] = envelope.getYMax();
        } else {
            g = feature.getShape();
            bounds[0] = ((IPoint) g).getX();
            bounds[1] = ((IPoint) g).getY();
            bounds[2] = ((IPoint) g).getX();
            bounds[3] = ((IPoint) g).getY();
        }

        QuadNode node = null;
        Vector nodes = new Vector();
        // Only nodes overlapping the feature's box are scanned, in collectIntersecting's
        // pre-order. The match is by OID, so the stored feature object need not be the one passed
        // in.
        this.collectIntersecting(this, bounds, nodes);
        int nodesSize = nodes.size();
        boolean foundFeature = false;

        for (int i = 0; i < nodesSize; ++i) {
            node = (QuadNode) nodes.elementAt(i);
            if (node.features != null && node.features.size() != 0) {
                int nodeFeatureSize = node.features.size();

                for (int j = 0; j < nodeFeatureSize; ++j) {
                    if (((IFeature) node.features.get(j)).getOid() == feature.getOid()) {
                        foundFeature = true;
                        break;
                    }
                }

                if (foundFeature) {
                    break;
                }
            }
        }

        if (foundFeature) {
            return node;
        } else {
            return null;
        }
    }

    /**
     * Runs the same search as findNodeOfFeature with the box and OID given directly; a null
     * envelope returns null before any walk.
     */
    public QuadNode findNodeByEnvelope(IEnvelope envelope, int oid) {
        double[] bounds = new double[4];
        if (envelope != null) {
            bounds[0] = envelope.getXMin();
            bounds[1] = envelope.getYMin();
            bounds[2] = envelope.getXMax();
            bounds[3] = envelope.getYMax();
        } else {
            return null;
        }

        QuadNode node = null;
        Vector nodes = new Vector();
        this.collectIntersecting(this, bounds, nodes);
        int nodesSize = nodes.size();
        boolean foundFeature = false;

        for (int i = 0; i < nodesSize; ++i) {
            node = (QuadNode) nodes.elementAt(i);
            if (node.features != null && node.features.size() != 0) {
                int nodeFeatureSize = node.features.size();
                for (int j = 0; j < nodeFeatureSize; ++j) {
                    if (((IFeature) node.features.get(j)).getOid() == oid) {
                        foundFeature = true;
                        break;
                    }
                }
                if (foundFeature) {
                    break;
                }
            }
        }

        if (foundFeature) {
            return node;
        } else {
            return null;
        }

    }

    /*以第一个参数currentNode为根节点，queryBounds为查询范围，result为返回的结果列表*/
    public void collectIntersecting(QuadNode currentNode, double[] queryBounds, Vector result) {
        // Overlap uses closed intervals on both axes, so boxes that only touch count: query
        // [10,0,12,5] overlaps node [0,0,10,10] because 10 >= 10. A node is added before its
        // children, giving pre-order, and queryBounds must be in xmin, ymin, xmax, ymax order.
        if (queryBounds[2] >= currentNode.bounds[0] && queryBounds[0] <= currentNode.bounds[2] && queryBounds[3] >= currentNode.bounds[1] && queryBounds[1] <= currentNode.bounds[3]) {
            result.addElement(currentNode);
            // A non-null lower-left child means subdivide has set all four children, so the other
            // three are read without null checks. Each child is tested here and again on entry to
            // the call.
            if (currentNode.lowerLeft != null) {
                if (queryBounds[2] >= currentNode.lowerLeft.bounds[0] && queryBounds[0] <= currentNode.lowerLeft.bounds[2] && queryBounds[3] >= currentNode.lowerLeft.bounds[1] && queryBounds[1] <= currentNode.lowerLeft.bounds[3]) {
                    this.collectIntersecting(currentNode.lowerLeft, queryBounds, result);
                }

                if (queryBounds[2] >= currentNode.upperLeft.bounds[0] && queryBounds[0] <= currentNode.upperLeft.bounds[2] && queryBounds[3] >= currentNode.upperLeft.bounds[1] && queryBounds[1] <= currentNode.upperLeft.bounds[3]) {
                    this.collectIntersecting(currentNode.upperLeft, queryBounds, result);
                }

                if (queryBounds[2] >= currentNode.upperRight.bounds[0] && queryBounds[0] <= currentNode.upperRight.bounds[2] && queryBounds[3] >= currentNode.upperRight.bounds[1] && queryBounds[1] <= currentNode.upperRight.bounds[3]) {
                    this.collectIntersecting(currentNode.upperRight, queryBounds, result);
                }

                if (queryBounds[2] >= currentNode.lowerRight.bounds[0] && queryBounds[0] <= currentNode.lowerRight.bounds[2] && queryBounds[3] >= currentNode.lowerRight.bounds[1] && queryBounds[1] <= currentNode.lowerRight.bounds[3]) {
                    this.collectIntersecting(currentNode.lowerRight, queryBounds, result);

                }
            }
        }

    }

    /*与collectIntersecting相同，但完全位于clipBounds内的节点放入innerResult，其余放入result*/
    public void collectIntersectingSplit(QuadNode currentNode, double[] queryBounds, Vector result, double[] clipBounds, Vector innerResult) {
        if (queryBounds[2] >= currentNode.bounds[0] && queryBounds[0] <= currentNode.bounds[2] && queryBounds[3] >= currentNode.bounds[1] && queryBounds[1] <= currentNode.bounds[3]) {
            // The node goes to innerResult when its whole box lies within clipBounds, edges
            // included, and to result otherwise. Each overlapping node lands in exactly one list,
            // and its children are visited either way.
            if (currentNode.bounds[0] >= clipBounds[0] && currentNode.bounds[1] >= clipBounds[1] && currentNode.bounds[2] <= clipBounds[2] && currentNode.bounds[3] <= clipBounds[3]) {
                innerResult.addElement(currentNode);
            } else {
                result.addElement(currentNode);
            }

            if (currentNode.lowerLeft != null) {
                if (queryBounds[2] >= currentNode.lowerLeft.bounds[0] && queryBounds[0] <= currentNode.lowerLeft.bounds[2] && queryBounds[3] >= currentNode.lowerLeft.bounds[1] && queryBounds[1] <= currentNode.lowerLeft.bounds[3]) {
                    this.collectIntersectingSplit(currentNode.lowerLeft, queryBounds, result, clipBounds, innerResult);
                }

                if (queryBounds[2] >= currentNode.upperLeft.bounds[0] && queryBounds[0] <= currentNode.upperLeft.bounds[2] && queryBounds[3] >= currentNode.upperLeft.bounds[1] && queryBounds[1] <= currentNode.upperLeft.bounds[3]) {
                    this.collectIntersectingSplit(currentNode.upperLeft, queryBounds, result, clipBounds, innerResult);
                }

                if (queryBounds[2] >= currentNode.upperRight.bounds[0] && queryBounds[0] <= currentNode.upperRight.bounds[2] && queryBounds[3] >= currentNode.upperRight.bounds[1] && queryBounds[1] <= currentNode.upperRight.bounds[3]) {
                    this.collectIntersectingSplit(currentNode.upperRight, queryBounds, result, clipBounds, innerResult);
                }

                if (queryBounds[2] >= currentNode.lowerRight.bounds[0] && queryBounds[0] <= currentNode.lowerRight.bounds[2] && queryBounds[3] >= currentNode.lowerRight.bounds[1] && queryBounds[1] <= currentNode.lowerRight.bounds[3]) {
                    this.collectIntersectingSplit(currentNode.lowerRight, queryBounds, result, clipBounds, innerResult);

                }
            }
        }

    }

    /*插入一个要素到四叉树对应的格网中，需要收集具体空间范围*/
    /*
    要素不完全在本节点内时返回false
    与四等分线相交的要素只能留在本节点
    其余要素插入完全包含它的子节点
    当不断细分已经到头的时候，只能直接加入该节点中
    */
    public boolean insert(QuadNode currentNode, IFeature feature) {
        // Call this with the root, or a node containing the feature; false means nothing was
        // stored. The branches test, in order, whether the node is a leaf (no lower-left child),
        // its feature count against 20, and its depth against 8.
        float[] nodeBounds = currentNode.getBounds();
        double[] featureBounds = new double[4];
        IEnvelope envelope = feature.getShape().getEnvelope();
        IGeometry g;
        if (envelope != null) {
            featureBounds[0] = envelope.getXMin();
            featureBounds[1] = envelope.getYMin();
            featureBounds[2] = envelope.getXMax();
            featureBounds[3] = envelope.getYMax();
        } else {
            g = feature.getShape();
            featureBounds[0] = ((IPoint) g).getX();
            featureBounds[1] = ((IPoint) g).getY();
            featureBounds[2] = ((IPoint) g).getX();
            featureBounds[3] = ((IPoint) g).getY();
        }

        // Containment is inclusive, so a feature whose xmax equals bounds[2] still fits.
        if (nodeBounds[0] > featureBounds[0] || featureBounds[2] > nodeBounds[2] || nodeBounds[1] > featureBounds[1] || featureBounds[3] > nodeBounds[3]) {
            return false;
        } else if (currentNode.getLowerLeft() == null && currentNode.features.size() < 20) {
            /*如果格网中的要素少于20个，则添加，并返回*/
        	currentNode.features.add(feature);
        	NodeTracker tracker = NodeTracker.getInstance();
        	tracker.recordInsert(currentNode);
            return true;
        } else if (currentNode.getLowerLeft() == null && currentNode.features.size() >= 20 && currentNode.getDepth() < 8) {
            /*如果还没有进行细分，并且其拥有的要素数量不少于20，并且深度小于8，则需要进行四等分*/
        	/*与四等分线相交的要素留在本节点，其余放入完全包含它的子格网*/
        	currentNode.features.add(feature);
        	// The count includes the new feature, so a full leaf of 20 redistributes 21 features.
        	int count = currentNode.features.size();
        	// Children are created before the loop so each feature can be tested against their
        	// boxes. Features go straight into child lists, with no 20-limit check and no
        	// per-child tracker call.
        	currentNode.subdivide();
        	Vector splitElements = new Vector();
        	for(int i=0; i<count; ++i) {
        		IFeature ft = (IFeature) currentNode.features.elementAt(i);
        		double[] fbds = new double[4];
        		g = ft.getShape();
        		IEnvelope evl = g.getEnvelope();
        		if (evl != null) {
                    fbds[0] = evl.getXMin();
                    fbds[1] = evl.getYMin();
                    fbds[2] = evl.getXMax();
                    fbds[3] = evl.getYMax();
                } else {
                    fbds[0] = ((IPoint) g).getX();
                    fbds[1] = ((IPoint) g).getY();
                    fbds[2] = ((IPoint) g).getX();
                    fbds[3] = ((IPoint) g).getY();
                }
        		// Midline tests are inclusive. In node [0,0,8,8] with midlines x=4 and y=4,
        		// feature [3,3,5,5] and point [4,1,4,1] both stay here. Feature [1,1,2,2] goes to
        		// lower-left, and [5,1,6,2] fails the first three child tests and lands in
        		// lower-right.
        		boolean onXMidline = fbds[0] <= nodeBounds[0] + (nodeBounds[2]-nodeBounds[0])/2 && nodeBounds[0] + (nodeBounds[2]-nodeBounds[0])/2 <= fbds[2];
        		boolean onYMidline = fbds[1] <= nodeBounds[1] + (nodeBounds[3]-nodeBounds[1])/2 && nodeBounds[1] + (nodeBounds[3]-nodeBounds[1])/2 <= fbds[3];
        		if(onXMidline || onYMidline) {
        			/*与四等分线相交，保留在本节点*/
            	    splitElements.add(ft);
        		} else {
        			/*分别进行要素包含测试*/
        			QuadNode childNode = null;
        			// Children are tried in lower-left, upper-left, upper-right order, and
        			// lower-right is taken untested. For a box inside the node that crosses
        			// neither midline, that is the only quarter left.
        			if(currentNode.getLowerLeft().getBounds()[0] <= fbds[0] && fbds[2] <= currentNode.getLowerLeft().getBounds()[2] &&
        					currentNode.getLowerLeft().getBounds()[1] <= fbds[1] && fbds[3] <= currentNode.getLowerLeft().getBounds()[3]) {
        				childNode = currentNode.getLowerLeft();
        			} else if(currentNode.getUpperLeft().getBounds()[0] <= fbds[0] && fbds[2] <= currentNode.getUpperLeft().getBounds()[2] &&
        					currentNode.getUpperLeft().getBounds()[1] <= fbds[1] && fbds[3] <= currentNode.getUpperLeft().getBounds()[3]) {
        				childNode = currentNode.getUpperLeft();
        			} else if(currentNode.getUpperRight().getBounds()[0] <= fbds[0] && fbds[2] <= currentNode.getUpperRight().getBounds()[2] &&
        					currentNode.getUpperRight().getBounds()[1] <= fbds[1] && fbds[3] <= currentNode.getUpperRight().getBounds()[3]) {
        				childNode = currentNode.getUpperRight();
        			} else {
        				childNode = currentNode.getLowerRight();
        			}
        			childNode.features.add(ft);
        		}
        	}
        	// The list now holds only midline-crossing features, so a node that split may keep
        	// fewer than 20 features or none.
        	currentNode.features = null;
        	currentNode.features = splitElements;  //把没有完全覆盖的要素收集至此节点上
        	NodeTracker tracker = NodeTracker.getInstance();
        	tracker.recordSplit(currentNode);  /*在设置要素之后进行记录*/
            return true;
        } else if (currentNode.getLowerLeft() == null && currentNode.features.size() >= 20 && currentNode.getDepth() >= 8) {
            /*已达到最大深度，不再细分，直接加入本节点*/
            currentNode.features.add(feature);
        	// Depth-8 leaves grow without limit because they never subdivide; nodes reach depth 8
        	// as children of depth-7 nodes.
        	NodeTracker tracker = NodeTracker.getInstance();
        	tracker.recordInsert(currentNode);
            return true;
        } else if ((featureBounds[0] <= nodeBounds[0] + (nodeBounds[2] - nodeBounds[0]) / 2 && nodeBounds[0] + (nodeBounds[2] - nodeBounds[0]) / 2 <= featureBounds[2]) ||
        		(featureBounds[1] <= nodeBounds[1] + (nodeBounds[3] - nodeBounds[1]) / 2 && nodeBounds[1] + (nodeBounds[3] - nodeBounds[1]) / 2 <= featureBounds[3])) {
            /*要素无论是在水平方向还是垂直方向上与四等分的线有交集，就只能存在此节点上，不用再继续往下插入了*/ 
        	currentNode.features.add(feature);
        	NodeTracker tracker = NodeTracker.getInstance();
        	tracker.recordInsert(currentNode);
        	return true;
        } else {
            /*测试完全覆盖，根据覆盖情况继续插入节点中*/
            /*前三个子节点都不完全包含时，选择右下子节点*/
        	QuadNode child = null;
            // This branch is reached only for an already split node whose midlines the feature
            // does not cross. It uses the same child order and lower-right fallback as the
            // redistribution loop.
            if (currentNode.getLowerLeft().getBounds()[0] <= featureBounds[0] && featureBounds[2] <= currentNode.getLowerLeft().getBounds()[2] &&
                    currentNode.getLowerLeft().getBounds()[1] <= featureBounds[1] && featureBounds[3] <= currentNode.getLowerLeft().getBounds()[3]) {
                child = currentNode.getLowerLeft();
            } else if (currentNode.getUpperLeft().getBounds()[0] <= featureBounds[0] && featureBounds[2] <= currentNode.getUpperLeft().getBounds()[2] &&
                    currentNode.getUpperLeft().getBounds()[1] <= featureBounds[1] && featureBounds[3] <= currentNode.getUpperLeft().getBounds()[3]) {
            	child = currentNode.getUpperLeft();
            } else if (currentNode.getUpperRight().getBounds()[0] <= featureBounds[0] && featureBounds[2] <= currentNode.getUpperRight().getBounds()[2] &&
                    currentNode.getUpperRight().getBounds()[1] <= featureBounds[1] && featureBounds[3] <= currentNode.getUpperRight().getBounds()[3]) {
            	child = currentNode.getUpperRight();
            } else {
                child = currentNode.getLowerRight();
            }
            /*递归，再在子树中插入要素*/
            this.insert(child, feature);
            // The child's result is not checked, so true is returned once the descent starts.
            return true;
        }
    }
    /*判断一个要素是否完全包含在本节点中*/
    public boolean contains(IFeature feature) {
        // Tests the feature's box against the root's own bounds with inclusive edges. Here a shape
        // with a null envelope must be a Point instance, not merely an IPoint.
        double[] featureBounds = new double[4];
        IEnvelope envelope = feature.getShape().getEnvelope();
        if (envelope != null) {
            featureBounds[0] = envelope.getXMin();
            featureBounds[1] = envelope.getYMin();
            featureBounds[2] = envelope.getXMax();
            featureBounds[3] = envelope.getYMax();
        } else {
            Point p = (Point)feature.getShape();
            featureBounds[0] = p.getX();
            featureBounds[1] = p.getY();
            featureBounds[2] = p.getX();
            featureBounds[3] = p.getY();
        }

        return featureBounds[0] >= this.bounds[0] && featureBounds[1] >= this.bounds[1] && featureBounds[2] <= this.bounds[2] && featureBounds[3] <= this.bounds[3];
    }

    public int getFoundIndex() {
        return this.foundIndex;
    }
}
