/*
 * Plans routes over a road network held in string maps: edge records give two node ids under
 * "beginpid" and "endpid", and node records, keyed by id text, give "longitude", "latitude",
 * "dcid" and "type". initAllRoutes or reInitAllRoutes must run before getNaviLine or getLine,
 * which query the static FloydWarShall those two fill; getPointNaviLine and getExitNaviLine build
 * an OptiRoute graph on every call instead. Each planner snaps the GPS fix, and any target
 * coordinate, onto the nearest segment, links it in and maps the returned "|"-separated id path
 * back to MyPoint objects. All planners but getLine pass that list to getZwxxPointList for turn
 * tags. Other helpers parse polygon vertices, test containment and find nearby speed limits.
 */
package com.wellazo.navigation.map;

import cn.braverex.gridgis.geometry.Arithmetic;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.LinearRing;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.geometry.Polygon;
import cn.braverex.gridgis.util.Azimuth;
import cn.braverex.so.SpatialOperator;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Mixes static routing helpers, which all share the single shall graph, with per-object state:
 * dcpg and zbpg belong to one Utils instance and are filled only by getQyzbxx.
 */
public class Utils {
	/**
	 * Holds the graph built by the latest initAllRoutes or reInitAllRoutes call, and each of those
	 * replaces it outright. getNaviLine and getLine dereference it without a null check, so
	 * calling them before either init throws NullPointerException.
	 */
	static FloydWarShall shall = null;

    /**
     * Assigned only by getQyzbxx from a record whose qylx is 1. It stays null until such a record
     * is seen, and a later record with the same qylx replaces it.
     */
    private Polygon dcpg; //堆场多边形

    /**
     * Assigned only by getQyzbxx from a record whose qylx is 2, with the same null-until-set and
     * last-record-wins behaviour as dcpg.
     */
    private Polygon zbpg; //占道区域多边形

    /**
     * 初始化全部道路
     * @param shallLength
     * @param pointIdList
     * @param LxxxMap
     * @param LkxxMap
     */
    public static void initAllRoutes(int shallLength,List<Integer> pointIdList,HashMap<String, HashMap<String, String>> LxxxMap,HashMap<String, HashMap<String, String>> LkxxMap) {
        // A fresh graph is made on each call, so edges from an earlier build never survive. Its
        // size is two more than shallLength, and every beginpid and endpid id passed to addEdge
        // below must fall within what that size allows.
        shall = new FloydWarShall(shallLength + 2);
        // Walks every edge record whatever its dcid, so this graph spans every area in LxxxMap.
        // HashMap order is unspecified, but that does not matter here because each edge is added
        // independently.
        for (String key : LxxxMap.keySet()) {
            HashMap<String, String> LxxxMapA = LxxxMap.get(key);
            // Integer.parseInt throws NumberFormatException for a missing key or for the literal
            // text "null", so every edge record must carry both node ids as digits.
            int fpoint = Integer.parseInt(LxxxMapA.get("beginpid"));
            int tpoint = Integer.parseInt(LxxxMapA.get("endpid"));
            // lxlx falls back to 0 only when the key is absent. A value that is present but not
            // numeric, including the text "null", still throws.
            int lxlx = Integer.parseInt(LxxxMapA.get("lxlx") == null ? "0" : LxxxMapA.get("lxlx"));

            // Node records are found by the decimal text of the id, e.g. node 17 under key "17".
            // If an edge names a node missing from LkxxMap, the lookup returns null and the next
            // line throws NullPointerException.
            HashMap<String, String> LkxxMapB = LkxxMap.get(fpoint + "");
            HashMap<String, String> LkxxMapC = LkxxMap.get(tpoint + "");
            double lon1 = Double.parseDouble(LkxxMapB.get("longitude"));
            double lat1 = Double.parseDouble(LkxxMapB.get("latitude"));
            double lon2 = Double.parseDouble(LkxxMapC.get("longitude"));
            double lat2 = Double.parseDouble(LkxxMapC.get("latitude"));
            // The "#" pattern rounds to a whole number with DecimalFormat's default half-even mode
            // and no grouping separator, so 37.6 becomes "38", 12.5 becomes "12" and 12345.2
            // becomes "12345", all of which Integer.parseInt accepts. A NaN distance would not
            // format as digits and would fail to parse, which is why later methods replace NaN
            // with 0 before this step.
            DecimalFormat df = new DecimalFormat("#");
            int distance = Integer.parseInt(df.format(Arithmetic.getDistance(lon1, lat1, lon2, lat2)));

            // The rounded distance becomes the edge weight, and lxlx is passed through unchanged.
            // How lxlx alters the edge is decided inside FloydWarShall.
            shall.addEdge(fpoint, tpoint, distance,lxlx);
        }
    }

    /**
     * 重新初始化全部道路
     * @param shallLength
     * @param pointIdList
     * @param LxxxMap
     * @param LkxxMap
     * @param pointList
     */
    public static void reInitAllRoutes(int shallLength,List<Integer> pointIdList,HashMap<String, HashMap<String, String>> LxxxMap,HashMap<String, HashMap<String, String>> LkxxMap,List<Integer> pointList) {
         // Builds the same graph as initAllRoutes and then removes the edges listed in pointList.
         // As there, the previous graph is discarded first.
         shall = new FloydWarShall(shallLength + 2);
        for (String key : LxxxMap.keySet()) {
            HashMap<String, String> LxxxMapA = LxxxMap.get(key);
            int fpoint = Integer.parseInt(LxxxMapA.get("beginpid"));
            int tpoint = Integer.parseInt(LxxxMapA.get("endpid"));
            int lxlx = Integer.parseInt(LxxxMapA.get("lxlx") == null ? "0" : LxxxMapA.get("lxlx"));

            HashMap<String, String> LkxxMapB = LkxxMap.get(fpoint + "");
            HashMap<String, String> LkxxMapC = LkxxMap.get(tpoint + "");
            double lon1 = Double.parseDouble(LkxxMapB.get("longitude"));
            double lat1 = Double.parseDouble(LkxxMapB.get("latitude"));
            double lon2 = Double.parseDouble(LkxxMapC.get("longitude"));
            double lat2 = Double.parseDouble(LkxxMapC.get("latitude"));
            DecimalFormat df = new DecimalFormat("#");
            int distance = Integer.parseInt(df.format(Arithmetic.getDistance(lon1, lat1, lon2, lat2)));

            shall.addEdge(fpoint, tpoint, distance,lxlx);
        }
        // pointList is read as consecutive pairs, and each removeEdge call passes the second
        // element before the first: [5, 9, 12, 3] removes (9, 5) and (3, 12). The bound size() - 1
        // drops an unpaired last element, so for [5, 9, 12] only (9, 5) is removed. An empty list
        // leaves the graph as built.
        if(pointList.size()>0){
        	for(int i = 0;i < pointList.size() - 1;i = i+2){
        		shall.removeEdge(pointList.get(i+1), pointList.get(i));
        	}
        }
    }
    
    /**
     * 获取堆场坐标信息
     * @param dcxxMap
     * @param dcdm
     * @return
     */
    public static List<DcxxPO> getAllDczbxx(HashMap<String, HashMap<String, String>> dcxxMap, String dcdm){
    	// The returned list always holds exactly one DcxxPO, built from the single record under
    	// dcdm. An unknown dcdm makes dcxxMap1 null, and the first get below throws
    	// NullPointerException.
    	List<DcxxPO> dcxxList = new ArrayList<DcxxPO>();
    	HashMap<String, String> dcxxMap1 = dcxxMap.get(dcdm);
    	// Pattern "#.000000" with Locale.US keeps '.' as the decimal separator whatever the
    	// default locale, so the formatted text always parses back. The format-then-parse round
    	// trip rounds each coordinate to six decimals: 121.4737016 becomes 121.473702, and 0.5
    	// formats as ".500000", which Double.parseDouble still reads as 0.5.
    	DecimalFormat df = new DecimalFormat("#.000000", new DecimalFormatSymbols(Locale.US));
    	
    	DcxxPO dcxxPO = new DcxxPO();
        // The identity fields treat the literal text "null" as missing and default to 0 or "". The
        // vertex fields below instead treat the empty string as missing, so a coordinate stored as
        // "null" throws NumberFormatException rather than defaulting.
        dcxxPO.setDcdm(Integer.parseInt(dcxxMap1.get("id").equals("null")?"0":dcxxMap1.get("id")));
        dcxxPO.setDcmc(dcxxMap1.get("dc_num").equals("null")?"":dcxxMap1.get("dc_num"));
        dcxxPO.setZbs(Integer.parseInt(dcxxMap1.get("vertex_count").equals("null")?"0":dcxxMap1.get("vertex_count")));

        // All six vertex pairs are read whatever vertex_count says, so each of the twelve keys
        // must be present even when the polygon has fewer corners.
        dcxxPO.setWd1(Double.parseDouble(df.format(Double.parseDouble(dcxxMap1.get("vertex1_latitude").equals("")?"0":dcxxMap1.get("vertex1_latitude")))));
        dcxxPO.setJd1(Double.parseDouble(df.format(Double.parseDouble(dcxxMap1.get("vertex1_long").equals("")?"0":dcxxMap1.get("vertex1_long")))));

        dcxxPO.setWd2(Double.parseDouble(df.format(Double.parseDouble(dcxxMap1.get("vertex2_latitude").equals("")?"0":dcxxMap1.get("vertex2_latitude")))));
        dcxxPO.setJd2(Double.parseDouble(df.format(Double.parseDouble(dcxxMap1.get("vertex2_long").equals("")?"0":dcxxMap1.get("vertex2_long")))));

        dcxxPO.setWd3(Double.parseDouble(df.format(Double.parseDouble(dcxxMap1.get("vertex3_latitude").equals("")?"0":dcxxMap1.get("vertex3_latitude")))));
        dcxxPO.setJd3(Double.parseDouble(df.format(Double.parseDouble(dcxxMap1.get("vertex3_long").equals("")?"0":dcxxMap1.get("vertex3_long")))));

        dcxxPO.setWd4(Double.parseDouble(df.format(Double.parseDouble(dcxxMap1.get("vertex4_latitude").equals("")?"0":dcxxMap1.get("vertex4_latitude")))));
        dcxxPO.setJd4(Double.parseDouble(df.format(Double.parseDouble(dcxxMap1.get("vertex4_long").equals("")?"0":dcxxMap1.get("vertex4_long")))));

        dcxxPO.setWd5(Double.parseDouble(df.format(Double.parseDouble(dcxxMap1.get("vertex5_latitude").equals("")?"0":dcxxMap1.get("vertex5_latitude")))));
        dcxxPO.setJd5(Double.parseDouble(df.format(Double.parseDouble(dcxxMap1.get("vertex5_long").equals("")?"0":dcxxMap1.get("vertex5_long")))));

        dcxxPO.setWd6(Double.parseDouble(df.format(Double.parseDouble(dcxxMap1.get("vertex6_latitude").equals("")?"0":dcxxMap1.get("vertex6_latitude")))));
        dcxxPO.setJd6(Double.parseDouble(df.format(Double.parseDouble(dcxxMap1.get("vertex6_long").equals("")?"0":dcxxMap1.get("vertex6_long")))));
        
        dcxxList.add(dcxxPO);
        return dcxxList;
    }
    
    /**
     * 获取所有舶位信息
     * @param dwxxMap
     * @param dwbh
     * @return
     */
    public static List<DwxxPO> getAllDwzbxx(HashMap<String, HashMap<String, String>> dwxxMap, String dwbh){
    	// Has the same shape as getAllDczbxx but reads dwxxMap: one DwxxPO inside a one-element
    	// list. vertex_count and the coordinates default to 0 when empty, and every coordinate is
    	// rounded to six decimals.
    	List<DwxxPO> dwxxList = new ArrayList<DwxxPO>();
    	HashMap<String, String> dwxxMap1 = dwxxMap.get(dwbh);
    	DecimalFormat df = new DecimalFormat("#.000000", new DecimalFormatSymbols(Locale.US));
    	
    	DwxxPO dwxxPO = new DwxxPO();
        dwxxPO.setDwbh(dwxxMap1.get("mass_num").equals("")?"":dwxxMap1.get("mass_num"));
        dwxxPO.setZbs(Integer.parseInt(dwxxMap1.get("vertex_count").equals("")?"0":dwxxMap1.get("vertex_count")));

        dwxxPO.setWd1(Double.parseDouble(df.format(Double.parseDouble(dwxxMap1.get("vertex1_latitude").equals("")?"0":dwxxMap1.get("vertex1_latitude")))));
        dwxxPO.setJd1(Double.parseDouble(df.format(Double.parseDouble((dwxxMap1.get("vertex1_long").equals("")?"0":dwxxMap1.get("vertex1_long"))))));

        dwxxPO.setWd2(Double.parseDouble(df.format(Double.parseDouble(dwxxMap1.get("vertex2_latitude").equals("")?"0":dwxxMap1.get("vertex2_latitude")))));
        dwxxPO.setJd2(Double.parseDouble(df.format(Double.parseDouble((dwxxMap1.get("vertex2_long").equals("")?"0":dwxxMap1.get("vertex2_long"))))));

        dwxxPO.setWd3(Double.parseDouble(df.format(Double.parseDouble(dwxxMap1.get("vertex3_latitude").equals("")?"0":dwxxMap1.get("vertex3_latitude")))));
        dwxxPO.setJd3(Double.parseDouble(df.format(Double.parseDouble((dwxxMap1.get("vertex3_long").equals("")?"0":dwxxMap1.get("vertex3_long"))))));

        dwxxPO.setWd4(Double.parseDouble(df.format(Double.parseDouble(dwxxMap1.get("vertex4_latitude").equals("")?"0":dwxxMap1.get("vertex4_latitude")))));
        dwxxPO.setJd4(Double.parseDouble(df.format(Double.parseDouble((dwxxMap1.get("vertex4_long").equals("")?"0":dwxxMap1.get("vertex4_long"))))));

        dwxxPO.setWd5(Double.parseDouble(df.format(Double.parseDouble(dwxxMap1.get("vertex5_latitude").equals("")?"0":dwxxMap1.get("vertex5_latitude")))));
        dwxxPO.setJd5(Double.parseDouble(df.format(Double.parseDouble((dwxxMap1.get("vertex5_long").equals("")?"0":dwxxMap1.get("vertex5_long"))))));

        dwxxPO.setWd6(Double.parseDouble(df.format(Double.parseDouble(dwxxMap1.get("vertex6_latitude").equals("")?"0":dwxxMap1.get("vertex6_latitude")))));
        dwxxPO.setJd6(Double.parseDouble(df.format(Double.parseDouble((dwxxMap1.get("vertex6_long").equals("")?"0":dwxxMap1.get("vertex6_long"))))));

        dwxxList.add(dwxxPO);
        return dwxxList;
    }
    
    public List<BlfwPO> getAllBlfw(){
    	return null;
    }
    
    /**
     * Returns vertex 1 of the record as a Point with X as longitude and Y as latitude, the order
     * every Point in this class uses. The text "null" becomes 0, and an empty string throws
     * NumberFormatException.
     */
    public static Point getPointByBwbh(HashMap<String,HashMap<String,String>> dwxxMap,String dwbh){
    	DecimalFormat df = new DecimalFormat("#.000000", new DecimalFormatSymbols(Locale.US));
    	HashMap<String, String> dwxxMap1 = dwxxMap.get(dwbh);
    	Point dwpointPO = new Point();
    	dwpointPO.setX(Double.parseDouble(df.format(Double.parseDouble(dwxxMap1.get("vertex1_long").equals("null")?"0":dwxxMap1.get("vertex1_long")))));
    	dwpointPO.setY(Double.parseDouble(df.format(Double.parseDouble(dwxxMap1.get("vertex1_latitude").equals("null")?"0":dwxxMap1.get("vertex1_latitude")))));
    	return dwpointPO;
    }
    
    public static Point getPointByBwbh(HashMap<String,HashMap<String,String>> dwxxMap,String dwbh,Point gpsPointPO) throws Exception{
    	DecimalFormat df = new DecimalFormat("#.000000", new DecimalFormatSymbols(Locale.US));
    	HashMap<String, String> dwxxMap1 = dwxxMap.get(dwbh);
    	Point dwpoint = null;
    	double minDistance = -1;
    	Point dwpointPO = new Point();
    	dwpointPO.setX(Double.parseDouble(df.format(Double.parseDouble(dwxxMap1.get("vertex1_long").equals("null")?"0":dwxxMap1.get("vertex1_long")))));
    	dwpointPO.setY(Double.parseDouble(df.format(Double.parseDouble(dwxxMap1.get("vertex1_latitude").equals("null")?"0":dwxxMap1.get("vertex1_latitude")))));
    	double distance = getDistance(dwpointPO, gpsPointPO);
    	// minDistance is still -1 here, so the first branch is taken and the result is vertex 1 of
    	// dwbh's record, exactly as in the two-argument overload. gpsPointPO only feeds the
    	// distance computed above.
    	if(minDistance == -1){
    		dwpoint = dwpointPO;
    	}else{
    		if(distance <= minDistance){
    			dwpoint = dwpointPO;
    		}
    	}
    	return dwpoint;
    }
    
    /**
     * 获取2点间度距离
     * @param startPoint
     * @param endPoint
     * @return
     */
    public static double getDistance(Point startPoint, Point endPoint) {
        // Converts Point order (X longitude, Y latitude) to the longitude-first argument order of
        // Arithmetic.getDistance. The unit is whatever that method returns, and callers round the
        // result to whole numbers.
        double startLat = startPoint.getY();
        double startLon = startPoint.getX();
        double endLat = endPoint.getY();
        double endLon = endPoint.getX();
        return Arithmetic.getDistance(startLon, startLat, endLon, endLat);
    }

    /**
     * 获取对应出入口坐标信息
     * @param LkxxMap
     * @param dcdm
     * @param kplx
     * @return
     * @throws Exception
     */
    public static Point getPointByDcdmKplx(HashMap<String, HashMap<String, String>> LkxxMap, int dcdm, int kplx) throws Exception {
        // Starts from a default-constructed Point, which is what the caller receives when no node
        // matches both dcid and type.
        Point point = new Point();
        DecimalFormat df = new DecimalFormat("#.000000", new DecimalFormatSymbols(Locale.US));
        // Scans every node record and stops at the first match. HashMap iteration order is
        // unspecified, so when several nodes share a dcid and type, which one is returned is not
        // fixed. dcid and type use the "null"-as-0 rule, so a node holding "null" in either field
        // matches only a query for 0.
        for (String key : LkxxMap.keySet()) {
            HashMap<String, String> dcxxMap1 = LkxxMap.get(key);
            int dcid = Integer.parseInt(dcxxMap1.get("dcid").equals("null")?"0":dcxxMap1.get("dcid"));
            int type = Integer.parseInt(dcxxMap1.get("type").equals("null")?"0":dcxxMap1.get("type"));

            if (dcid == dcdm && type == kplx) {
                double lon = Double.parseDouble(df.format(Double.parseDouble(dcxxMap1.get("longitude").equals("null")?"0":dcxxMap1.get("longitude"))));
                double lat = Double.parseDouble(df.format(Double.parseDouble(dcxxMap1.get("latitude").equals("null")?"0":dcxxMap1.get("latitude"))));
                point = new Point(lon, lat);
                break;
            }
        }
        return point;
    }

    /**
     * 获取导航线路
     * @param dcxxMap
     * @param dwxxMap
     * @param LxxxMap
     * @param LkxxMap
     * @param MarkMap
     * @param gpsPoint
     * @param dwbh
     * @param endType
     * @param endId
     * @param dcdm
     * @param fxj
     * @param shallLength
     * @param isInroad
     * @param gpsIndex
     * @return
     * @throws Exception
     */
    public static List<MyPoint> getNaviLine(HashMap<String, HashMap<String, String>> dcxxMap, HashMap<String, HashMap<String, String>> dwxxMap, HashMap<String, HashMap<String, String>> LxxxMap, HashMap<String, HashMap<String, String>> LkxxMap,HashMap<String, HashMap<String, String>> MarkMap, Point gpsPoint, String dwbh, String endType, int endId, int dcdm, int fxj, int shallLength,boolean isInroad,int gpsIndex) throws Exception {
        // Becomes true when the segment nearest the target touches rkxh1, the start node chosen
        // below. It allows a path of only one or two ids to be accepted at the end.
        boolean isSameRoad1 = false;
        List<LinePO> lineList = new ArrayList<LinePO>();
        // Maps node ids to MyPoint objects for the edges kept below, plus id 0 for the snapped
        // start and shallLength + 1 for the snapped target. It is used at the end to turn path ids
        // back into points.
        HashMap<Integer, MyPoint> pointMap = new HashMap<Integer, MyPoint>();
        DecimalFormat df = new DecimalFormat("#");
        double minDistance = -1;
        double lon = 0, lat = 0;
        int rkxh = 0;
        int rkgs = 0;
        // Collects the id of every node in LkxxMap, whatever its area, as the node list for
        // shall.findShortestPath. The id field must be numeric here, with no "null" fallback.
        List<Integer> pointIdList = new ArrayList<Integer>();
        for (String key : LkxxMap.keySet()) {
            HashMap<String, String> LkxxMapA = LkxxMap.get(key);
            
            pointIdList.add(Integer.parseInt(LkxxMapA.get("id")));
        }
        
        // Keeps an edge only when the edge's dcid and both endpoint nodes' dcid all equal dcdm.
        // Kept edges become LinePO segments for snapping, while the others are skipped here but
        // still sit in shall, because initAllRoutes added every edge.
        for (String key : LxxxMap.keySet()) {
            HashMap<String, String> LxxxMapA = LxxxMap.get(key);
            int fpoint = Integer.parseInt(LxxxMapA.get("beginpid"));
            int tpoint = Integer.parseInt(LxxxMapA.get("endpid"));
            int dcdmA = Integer.parseInt(LxxxMapA.get("dcid").equals("null")?"0":LxxxMapA.get("dcid"));
            
            String bz = LxxxMapA.get("name").equals("null")?"":LxxxMapA.get("name");
            int lxlx = Integer.parseInt(LxxxMapA.get("lxlx") == null ? "0" : LxxxMapA.get("lxlx"));

            HashMap<String, String> LkxxMapB = LkxxMap.get(fpoint + "");
            int b_dcdm = Integer.parseInt(LkxxMapB.get("dcid").equals("null")?"0":LkxxMapB.get("dcid"));
            int kplxB = Integer.parseInt(LkxxMapB.get("type").equals("null")?"0":LkxxMapB.get("type"));
            HashMap<String, String> LkxxMapC = LkxxMap.get(tpoint + "");
            int c_dcdm = Integer.parseInt(LkxxMapC.get("dcid").equals("null")?"0":LkxxMapC.get("dcid"));
            int kplxC = Integer.parseInt(LkxxMapC.get("type").equals("null")?"0":LkxxMapC.get("type"));

            if (dcdmA == b_dcdm && dcdmA == c_dcdm && dcdmA == dcdm) {
                // Counts type-1 nodes by comparing each one only with the last one recorded. A
                // single such node seen on several edges stays counted once, while two different
                // ones make rkgs at least 2. rkxh ends as the last type-1 node seen.
                if (kplxB == 1 && fpoint != rkxh) {
                    rkxh = fpoint;
                    rkgs++;
                }
                if (kplxC == 1 && tpoint != rkxh) {
                    rkxh = tpoint;
                    rkgs++;
                }
                // Coordinates here are parsed without the "null" fallback or the six-decimal
                // rounding used by the polygon helpers, so a missing or non-numeric value throws.
                double lon1 = Double.parseDouble(LkxxMapB.get("longitude"));
                double lat1 = Double.parseDouble(LkxxMapB.get("latitude"));
                String bz1 = LkxxMapB.get("name").equals("null")?"0":LkxxMapB.get("name");
                MyPoint point1 = new MyPoint();
                point1.setXh(fpoint);
                point1.setPoint(new Point(lon1, lat1));
                point1.setNodename(bz1);
                point1.setKplx(kplxB);
                
                double lon2 = Double.parseDouble(LkxxMapC.get("longitude"));
                double lat2 = Double.parseDouble(LkxxMapC.get("latitude"));
                String bz2 = LkxxMapC.get("name").equals("null")?"0":LkxxMapC.get("name");
                MyPoint point2 = new MyPoint();
                point2.setXh(tpoint);
                point2.setPoint(new Point(lon2, lat2));
                point2.setNodename(bz2);
                point2.setKplx(kplxC);
                // The segment length is rounded to a whole number, as in initAllRoutes, so 37.6 is
                // stored as 38.
                int distance = Integer.parseInt(df.format(Arithmetic.getDistance(lon1, lat1, lon2, lat2)));
                // A node shared by several kept edges is put once per edge. Each MyPoint comes
                // from the same node record, so whichever is stored last is equivalent to the
                // others.
                pointMap.put(fpoint, point1);
                pointMap.put(tpoint, point2);

                LinePO linePO = new LinePO();
                linePO.setBeginPoint(point1);
                linePO.setEndPoint(point2);
                linePO.setDistance(distance);
                linePO.setLxlx(lxlx);
                linePO.setBz(bz);
                lineList.add(linePO);
            }
        }
        // Exactly one type-1 node must exist among the kept edges. Zero or several abort before
        // any snapping or path search.
        if (rkgs != 1) {
            throw new Exception("当前堆场入口个数为" + rkgs + "!");
        }
        int enterXh = rkxh;
        
        boolean res = true;
        if (!"field".equals(endType)) {
            res = true;
        }
        int beginLineIndex = -1;
        int i = 0;
        // Finds the kept segment nearest the GPS fix by projecting the fix onto each two-point
        // LineString with GetNearestPoint. A minDistance of -1 marks that nothing has been found
        // yet, and the strict > keeps the first of equally near segments. (lon, lat) ends as the
        // projected point, i.e. the fix moved onto the road.
        for(LinePO linePO : lineList){
        	MyPoint beginPoint = linePO.getBeginPoint();
            MyPoint endPoint = linePO.getEndPoint();
            LineString ls = new LineString(2, null);
            ls.setPoint(0, beginPoint.getPoint());
            ls.setPoint(1, endPoint.getPoint());
            IPoint p3 = Arithmetic.GetNearestPoint(gpsPoint.getX(), gpsPoint.getY(), ls);
        	double tempDistance = Arithmetic.getDistance(gpsPoint.getX(), gpsPoint.getY(), p3.getX(), p3.getY());
            if (minDistance == -1) {
                minDistance = tempDistance;
                lon = p3.getX();
                lat = p3.getY();
                beginLineIndex = i;
                int lxlx = linePO.getLxlx();
            } else if (minDistance > tempDistance) {
                minDistance = tempDistance;
                lon = p3.getX();
                lat = p3.getY();
                beginLineIndex = i;
                int lxlx = linePO.getLxlx(); 
            }
            i++;
        }
        // A snapped longitude of exactly 0 is treated as having no nearest road. The single type-1
        // check above already ensures that lineList is not empty at this point.
        if(lon == 0){
        	throw new Exception("无法获取当前点的最短道路距离!");
        }
        
        //添加起点
        MyPoint beginMyPoint = new MyPoint();
        // The snapped start is stored under id 0 in pointMap only. It is not added to shall, so
        // the path below starts from a real node.
        beginMyPoint.setXh(0);
        beginMyPoint.setNodename("起点");
        beginMyPoint.setPoint(new Point(lon,lat));
        pointMap.put(0, beginMyPoint);
        
        LinePO beginLinePO = lineList.get(beginLineIndex);
        String measName = beginLinePO.getBz();
        int rkxh1;
        int otherXh;
        // Picks the start segment's endpoint nearer the snapped point as rkxh1 and the other
        // endpoint as otherXh, using distances rounded to whole numbers. With 40 to the begin node
        // and 15 to the end node, 40 > 15 makes the end node rkxh1; a tie favours the begin node.
        int distanceB1 = Integer.parseInt(df.format(Arithmetic.getDistance(lon, lat, beginLinePO.getBeginPoint().getPoint().getX(), beginLinePO.getBeginPoint().getPoint().getY())));
        int distanceB2 = Integer.parseInt(df.format(Arithmetic.getDistance(lon, lat, beginLinePO.getEndPoint().getPoint().getX(), beginLinePO.getEndPoint().getPoint().getY())));
        int fxjBegin = Utils.getFangxiangjiao(new Point(lon,lat),beginLinePO.getBeginPoint().getPoint());
        
    	if(distanceB1 > distanceB2){
    		rkxh1 = beginLinePO.getEndPoint().getXh();
    		otherXh = beginLinePO.getBeginPoint().getXh();
    	}else{
    		rkxh1 = beginLinePO.getBeginPoint().getXh();
    		otherXh = beginLinePO.getEndPoint().getXh();
    	}
    	// When the start segment has lxlx 1, its end node always becomes rkxh1 and its begin node
    	// otherXh, overriding the distance choice above.
    	if(beginLinePO.getLxlx() == 1){
    		rkxh1 = beginLinePO.getEndPoint().getXh();
    		otherXh = beginLinePO.getBeginPoint().getXh();
    	}
        
        // Recomputes shortest paths over every node id on each call, using the shared shall graph.
        // It must come after initAllRoutes and before getShortestPath below.
        shall.findShortestPath(pointIdList);

        int qdXh;
        if (!res) {
            qdXh = enterXh;
        }else{
            qdXh = rkxh1;
        }
        String shortestLine = null;
        int zbs = 1;
        // Runs once, with z = 0. The target coordinate depends on endType: "field" takes vertex z
        // of dwbh's record via getDwzbxxByDwbh, "point" takes node endId from LkxxMap, and "mark"
        // takes entry endId from MarkMap. Any other endType leaves the target at (0, 0).
        for (int z = 0; z < zbs; z++) {
            double x = 0, y = 0;
            if ("field".equals(endType)) {
                DwxxPO dwxxPO = Utils.getDwzbxxByDwbh(dwxxMap, dwbh);
                x = dwxxPO.getJd(z);
                y = dwxxPO.getWd(z);
            } else if ("point".equals(endType)) {
                HashMap<String, String> LkxxMapB = LkxxMap.get(endId + "");
                x = Double.parseDouble(LkxxMapB.get("longitude").equals("null")?"0":LkxxMapB.get("longitude"));
                y = Double.parseDouble(LkxxMapB.get("latitude").equals("null")?"0":LkxxMapB.get("latitude"));
            }
            if ("mark".equals(endType)) {
            	HashMap<String, String> MarkMapB = MarkMap.get(endId + "");
                x = Double.parseDouble(MarkMapB.get("longitude").equals("null")?"0":MarkMapB.get("longitude"));
                y = Double.parseDouble(MarkMapB.get("latitude").equals("null")?"0":MarkMapB.get("latitude"));
            }
            
            // Repeats the nearest-segment search, this time for the target. It reuses lon and lat,
            // so after this loop they hold the snapped target, and the snapped start survives only
            // in beginMyPoint.
            int lineIdx = 0;
            int endLineIndex = -1;
            minDistance = -1;
            for(LinePO linePO : lineList){
	        	MyPoint beginPoint1 = linePO.getBeginPoint();
	            MyPoint endPoint1 = linePO.getEndPoint();
	            LineString ls = new LineString(2, null);
	            ls.setPoint(0, beginPoint1.getPoint());
	            ls.setPoint(1, endPoint1.getPoint());
	            IPoint p3 = Arithmetic.GetNearestPoint(x,y, ls);
	        	double tempDistance = Arithmetic.getDistance(x, y, p3.getX(), p3.getY());
	            if (minDistance == -1) {
	                minDistance = tempDistance;
	                lon = p3.getX();
	                lat = p3.getY();
	                endLineIndex = lineIdx;
	            } else if (minDistance > tempDistance) {
	                minDistance = tempDistance;
	                lon = p3.getX();
	                lat = p3.getY();
	                endLineIndex = lineIdx;
	            }
	            lineIdx++;
            }
            if(lon == 0){
            	throw new Exception("无法获取当前点的最短道路距离!");
            }
            MyPoint endMyPoint = new MyPoint();
            // The snapped target is stored under id shallLength + 1, in pointMap only; the path
            // search below runs between real nodes.
            endMyPoint.setXh(shallLength + 1);
            endMyPoint.setNodename("终点附近");
            endMyPoint.setPoint(new Point(lon,lat));
            pointMap.put(shallLength + 1, endMyPoint);
            LinePO endLinePO = lineList.get(endLineIndex);
            // Chooses zdxh, the end segment's endpoint nearer the snapped target. A NaN distance
            // is replaced by 0 so that it can be rounded and parsed, and this makes that endpoint
            // count as nearest. For example, distance1 NaN becomes 0 and distance2 is 25; 0 > 25
            // is false, so the begin node is chosen.
            double _distance = Arithmetic.getDistance(lon, lat, endLinePO.getBeginPoint().getPoint().getX(), endLinePO.getBeginPoint().getPoint().getY());
            if(Double.isNaN(_distance)){
            	_distance = 0;
            }
            int distance1 = Integer.parseInt(df.format(_distance));
            _distance = Arithmetic.getDistance(lon, lat, endLinePO.getEndPoint().getPoint().getX(), endLinePO.getEndPoint().getPoint().getY());
            if(Double.isNaN(_distance)){
            	_distance = 0;
            }
            int distance2 = Integer.parseInt(df.format(_distance));
            int zdxh;
            if(distance1 > distance2){
            	zdxh = endLinePO.getEndPoint().getXh();
            }else{
            	zdxh = endLinePO.getBeginPoint().getXh();
            }
            if(endLinePO.getBz().equals(beginLinePO.getBz())){
            }
            // Sets the flag when either end of the target's segment is rkxh1, which later permits
            // a path of one or two ids.
            if(endLinePO.getBeginPoint().getXh() == rkxh1 || endLinePO.getEndPoint().getXh() == rkxh1){
            	isSameRoad1 = true;
            }
            // The result is the node path as ids joined by "|", such as "12|15|20", which is split
            // below.
            shortestLine = shall.getShortestPath(qdXh, zdxh);
        }
        List<MyPoint> naviPointList = new ArrayList<MyPoint>();
        String xhStr = shortestLine;
        // When isInroad is set and otherXh, the far end of the start segment, is not already in
        // the path, otherXh is put in front. Path "12|15|20" with otherXh 7 becomes "7|12|15|20";
        // with otherXh 15, the path is left as it is.
        String[] xhArray = xhStr.split("\\|");
		  int len = xhArray.length;
		  boolean iscontain = false;
		    for (int j = 0; j < len; j++){
		    	if(xhArray[j].equals(otherXh+"")){
		    		iscontain = true;
		    	}
		    }
		    if(iscontain==false && isInroad){
		    	xhStr = otherXh+"|"+xhStr;
		    }
        System.out.println("xhStr："+xhStr);
		    xhArray = xhStr.split("\\|");
		    // A path of more than two ids is always accepted, and a shorter one only when
		    // isSameRoad1 is set. Otherwise an unchecked RuntimeException is thrown, unlike the
		    // checked Exceptions used for the other failures.
		    if(xhArray.length>2||isSameRoad1){
			    for (int j = 0; j < xhArray.length; j++){
			        // Each id is mapped through pointMap. An id for a node on no kept edge,
			        // possible because shall holds edges from every area, maps to null, and
			        // getZwxxPointList then throws NullPointerException on it.
			        naviPointList.add(pointMap.get(new Integer(xhArray[j])));
			    }
			    return getZwxxPointList(naviPointList);
        }else{
        	throw new RuntimeException("没有可规划道路");
        }
    }
    
    
    /**
     * 获取导航线路
     * @param dcxxMap
     * @param dwxxMap
     * @param LxxxMap
     * @param LkxxMap
     * @param MarkMap
     * @param gpsPoint
     * @param dwbh
     * @param endType
     * @param endId
     * @param dcdm
     * @param shallLength
     * @return
     * @throws Exception
     */
    public static List<MyPoint> getLine(HashMap<String, HashMap<String, String>> dcxxMap, HashMap<String, HashMap<String, String>> dwxxMap, HashMap<String, HashMap<String, String>> LxxxMap, HashMap<String, HashMap<String, String>> LkxxMap,HashMap<String, HashMap<String, String>> MarkMap, Point gpsPoint, String dwbh, String endType, int endId, int dcdm, int shallLength) throws Exception {
        // Uses the same parsing, dcid filter, snapping and target choice as getNaviLine. It has no
        // type-1 count check, no lxlx override of the start node and no turn tagging of the
        // result.
        List<LinePO> lineList = new ArrayList<LinePO>();
        HashMap<Integer, MyPoint> pointMap = new HashMap<Integer, MyPoint>();
        DecimalFormat df = new DecimalFormat("#");
        double minDistance = -1;
        double lon = 0, lat = 0;
        int rkxh = 0;
        List<Integer> pointIdList = new ArrayList<Integer>();
        for (String key : LkxxMap.keySet()) {
            HashMap<String, String> LkxxMapA = LkxxMap.get(key);
            pointIdList.add(Integer.parseInt(LkxxMapA.get("id")));
        }
        
        for (String key : LxxxMap.keySet()) {
            HashMap<String, String> LxxxMapA = LxxxMap.get(key);
            int fpoint = Integer.parseInt(LxxxMapA.get("beginpid"));
            int tpoint = Integer.parseInt(LxxxMapA.get("endpid"));
            int dcdmA = Integer.parseInt(LxxxMapA.get("dcid").equals("null")?"0":LxxxMapA.get("dcid"));
            
            String bz = LxxxMapA.get("name").equals("null")?"":LxxxMapA.get("name");
            int lxlx = Integer.parseInt(LxxxMapA.get("lxlx") == null ? "0" : LxxxMapA.get("lxlx"));

            HashMap<String, String> LkxxMapB = LkxxMap.get(fpoint + "");
            int b_dcdm = Integer.parseInt(LkxxMapB.get("dcid").equals("null")?"0":LkxxMapB.get("dcid"));
            int kplxB = Integer.parseInt(LkxxMapB.get("type").equals("null")?"0":LkxxMapB.get("type"));
            HashMap<String, String> LkxxMapC = LkxxMap.get(tpoint + "");
            int c_dcdm = Integer.parseInt(LkxxMapC.get("dcid").equals("null")?"0":LkxxMapC.get("dcid"));
            int kplxC = Integer.parseInt(LkxxMapC.get("type").equals("null")?"0":LkxxMapC.get("type"));

            if (dcdmA == b_dcdm && dcdmA == c_dcdm && dcdmA == dcdm) {
                // rkxh ends as the last type-1 node seen, with no count kept. It stays 0 when
                // there is none.
                if (kplxB == 1 && fpoint != rkxh) {
                    rkxh = fpoint;
                }
                if (kplxC == 1 && tpoint != rkxh) {
                    rkxh = tpoint;
                }
                double lon1 = Double.parseDouble(LkxxMapB.get("longitude"));
                double lat1 = Double.parseDouble(LkxxMapB.get("latitude"));
                String bz1 = LkxxMapB.get("name").equals("null")?"0":LkxxMapB.get("name");
                MyPoint point1 = new MyPoint();
                point1.setXh(fpoint);
                point1.setPoint(new Point(lon1, lat1));
                point1.setNodename(bz1);
                point1.setKplx(kplxB);
                
                double lon2 = Double.parseDouble(LkxxMapC.get("longitude"));
                double lat2 = Double.parseDouble(LkxxMapC.get("latitude"));
                String bz2 = LkxxMapC.get("name").equals("null")?"0":LkxxMapC.get("name");
                MyPoint point2 = new MyPoint();
                point2.setXh(tpoint);
                point2.setPoint(new Point(lon2, lat2));
                point2.setNodename(bz2);
                point2.setKplx(kplxC);
                int distance = Integer.parseInt(df.format(Arithmetic.getDistance(lon1, lat1, lon2, lat2)));
                pointMap.put(fpoint, point1);
                pointMap.put(tpoint, point2);

                LinePO linePO = new LinePO();
                linePO.setBeginPoint(point1);
                linePO.setEndPoint(point2);
                linePO.setDistance(distance);
                linePO.setLxlx(lxlx);
                linePO.setBz(bz);
                lineList.add(linePO);
            }
        }
        boolean res = true;
        if (!"field".endsWith(endType)) {
            res = true;
        }
        int beginLineIndex = -1;
        int i = 0;
        for(LinePO linePO : lineList){
        	MyPoint beginPoint = linePO.getBeginPoint();
            MyPoint endPoint = linePO.getEndPoint();
            LineString ls = new LineString(2, null);
            ls.setPoint(0, beginPoint.getPoint());
            ls.setPoint(1, endPoint.getPoint());
            IPoint p3 = Arithmetic.GetNearestPoint(gpsPoint.getX(), gpsPoint.getY(), ls);
        	double tempDistance = Arithmetic.getDistance(gpsPoint.getX(), gpsPoint.getY(), p3.getX(), p3.getY());
            if (minDistance == -1) {
                minDistance = tempDistance;
                lon = p3.getX();
                lat = p3.getY();
                beginLineIndex = i;
                int lxlx = linePO.getLxlx();
            } else if (minDistance > tempDistance) {
                minDistance = tempDistance;
                lon = p3.getX();
                lat = p3.getY();
                beginLineIndex = i;
                int lxlx = linePO.getLxlx(); 
            }
            i++;
        }
        // With no kept segment, lon stays 0, so this check also stops the method before
        // lineList.get(-1) could run.
        if(lon == 0){
        	throw new Exception("无法获取当前点的最短道路距离!");
        }
        
        //添加起点
        MyPoint beginMyPoint = new MyPoint();
        beginMyPoint.setXh(0);
        beginMyPoint.setNodename("起点");
        beginMyPoint.setPoint(new Point(lon,lat));
        pointMap.put(0, beginMyPoint);
        
        LinePO beginLinePO = lineList.get(beginLineIndex);
        String qdroadName = beginLinePO.getBz();
        // rkxh1 is the start segment's endpoint nearer the snapped start, by rounded distance,
        // with ties going to the begin node. Unlike in getNaviLine, lxlx does not change this
        // choice.
        int distanceB1 = Integer.parseInt(df.format(Arithmetic.getDistance(lon, lat, beginLinePO.getBeginPoint().getPoint().getX(), beginLinePO.getBeginPoint().getPoint().getY())));
        double x = beginLinePO.getEndPoint().getPoint().getX();
        double y = beginLinePO.getEndPoint().getPoint().getY();
        int distanceB2 = Integer.parseInt(df.format(Arithmetic.getDistance(lon, lat, x, y)));
        int rkxh1;
        if(distanceB1 > distanceB2){
            rkxh1 = beginLinePO.getEndPoint().getXh();
        }else{
        	rkxh1 = beginLinePO.getBeginPoint().getXh();
        }
        String xhStr1 = "";
        if (!res) {
            xhStr1 = shall.getShortestPath(rkxh1, rkxh);
        }
        // Recomputes all pairs on the shared shall graph, which initAllRoutes or reInitAllRoutes
        // must already have filled.
        shall.findShortestPath(pointIdList);
        int rkxh2;
        // When res is set, the path search starts at rkxh1 rather than at the type-1 node held in
        // rkxh.
        if (res) {
            rkxh2 = rkxh1;
            rkxh = rkxh2;
        }
        String shortestLine = null;
        String zdroadName = null;
        int zbs = 1;
        for (int z = 0; z < zbs; z++) {
            double x1 = 0, y1 = 0;
            if ("field".endsWith(endType)) {
                DwxxPO dwxxPO = Utils.getDwzbxxByDwbh(dwxxMap, dwbh);
                x1 = dwxxPO.getJd(z);
                y1 = dwxxPO.getWd(z);
            } else if ("point".equals(endType)) {
                HashMap<String, String> LkxxMapB = LkxxMap.get(endId + "");
                x1 = Double.parseDouble(LkxxMapB.get("longitude").equals("null")?"0":LkxxMapB.get("longitude"));
                y1 = Double.parseDouble(LkxxMapB.get("latitude").equals("null")?"0":LkxxMapB.get("latitude"));
            }
            if ("mark".equals(endType)) {
            	HashMap<String, String> MarkMapB = MarkMap.get(endId + "");
                x1 = Double.parseDouble(MarkMapB.get("longitude").equals("null")?"0":MarkMapB.get("longitude"));
                y1 = Double.parseDouble(MarkMapB.get("latitude").equals("null")?"0":MarkMapB.get("latitude"));
            }
            
            int lineIdx = 0;
            int endLineIndex = -1;
            minDistance = -1;
            for(LinePO linePO : lineList){
	        	MyPoint beginPoint1 = linePO.getBeginPoint();
	            MyPoint endPoint = linePO.getEndPoint();
	            LineString ls = new LineString(2, null);
	            ls.setPoint(0, beginPoint1.getPoint());
	            ls.setPoint(1, endPoint.getPoint());
	            IPoint p3 = Arithmetic.GetNearestPoint(x1,y1, ls);
	        	double tempDistance = Arithmetic.getDistance(x1, y1, p3.getX(), p3.getY());
	            if (minDistance == -1) {
	                minDistance = tempDistance;
	                lon = p3.getX();
	                lat = p3.getY();
	                endLineIndex = lineIdx;
	                int lxlx = linePO.getLxlx();
	            } else if (minDistance > tempDistance) {
	                minDistance = tempDistance;
	                lon = p3.getX();
	                lat = p3.getY();
	                endLineIndex = lineIdx;
	                int lxlx = linePO.getLxlx(); 
	            }
	            lineIdx++;
            }
            if(lon == 0){
            	throw new Exception("无法获取当前点的最短道路距离!");
            }
            MyPoint endMyPoint = new MyPoint();
            endMyPoint.setXh(shallLength + 1);
            endMyPoint.setNodename("终点附近");
            endMyPoint.setPoint(new Point(lon,lat));
            pointMap.put(shallLength + 1, endMyPoint);
            LinePO endLinePO = lineList.get(endLineIndex);
            double _distance = Arithmetic.getDistance(lon, lat, endLinePO.getBeginPoint().getPoint().getX(), endLinePO.getBeginPoint().getPoint().getY());
            if(Double.isNaN(_distance)){
            	_distance = 0;
            }
            int distance1 = Integer.parseInt(df.format(_distance));
            _distance = Arithmetic.getDistance(lon, lat, endLinePO.getEndPoint().getPoint().getX(), endLinePO.getEndPoint().getPoint().getY());
            if(Double.isNaN(_distance)){
            	_distance = 0;
            }
            int distance2 = Integer.parseInt(df.format(_distance));
            // zdxh is chosen exactly as in getNaviLine: the nearer endpoint of the end segment,
            // with NaN distances counted as 0.
            int zdxh;
            if(distance1 > distance2){
            	zdxh = endLinePO.getEndPoint().getXh();
            }else{
            	zdxh = endLinePO.getBeginPoint().getXh();
            }
            // The path from rkxh to zdxh, as "|"-joined ids.
            shortestLine = shall.getShortestPath(rkxh, zdxh);
        }
       List<MyPoint> naviPointList = new ArrayList<MyPoint>();
        String xhStr;
        if (!res) {
            try {
                xhStr = xhStr1 + shortestLine.substring(shortestLine.indexOf("|"));
            } catch (Exception e) {
                if (e.getMessage() != null && e.getMessage().equals("noroad")) {
                    throw new Exception("当前没有道路!"+"（起点" + qdroadName + ",终点" + zdroadName + "）");
                } else
                    throw new Exception(e.getMessage());
            }
        }else{
        	xhStr = shortestLine;
        }
       // Every id is looked up in pointMap. Ids outside the kept edges give null entries, which
       // are returned as they are because no turn pass follows.
       String[] xhArray = xhStr.split("\\|");
       System.out.print("xhStr:"+xhStr);
       int len = xhArray.length;
       for (int j = 0; j < len; j++) {
           naviPointList.add(pointMap.get(new Integer(xhArray[j])));
       }
        return naviPointList;
    }
    
    
    /**
     * 获取导航线路
     * @param dcxxMap
     * @param dwxxMap
     * @param LxxxMap
     * @param LkxxMap
     * @param MarkMap
     * @param gpsPoint
     * @param endType
     * @param endId
     * @param dcdm
     * @param fxj
     * @return
     * @throws Exception
     */
    public static List<MyPoint> getPointNaviLine(HashMap<String, HashMap<String, String>> dcxxMap, HashMap<String, HashMap<String, String>> dwxxMap, HashMap<String, HashMap<String, String>> LxxxMap, HashMap<String, HashMap<String, String>> LkxxMap,HashMap<String, HashMap<String, String>> MarkMap, Point gpsPoint, String endType, int endId, int dcdm, int fxj) throws Exception {
        List<LinePO> lineList = new ArrayList<LinePO>();
        HashMap<Integer, MyPoint> pointMap = new HashMap<Integer, MyPoint>();
        DecimalFormat df = new DecimalFormat("#");
        double minDistance = -1;
        double lon = 0, lat = 0;
        int rkxh = 0;
        int rkgs = 0;
        // Both graphs receive the same kept edges. optiRoute later also gains the target links and
        // the segment removals and yields the main route. optiRoute1 gets only the start links and
        // serves the leg from the snapped start to the type-1 node when the fix lies outside the
        // area polygon.
        OptiRoute optiRoute = new OptiRoute();
        OptiRoute optiRoute1 = new OptiRoute();
        for (String key : LxxxMap.keySet()) {
            HashMap<String, String> LxxxMapA = LxxxMap.get(key);
            int fpoint = Integer.parseInt(LxxxMapA.get("beginpid"));
            int tpoint = Integer.parseInt(LxxxMapA.get("endpid"));
            int dcdmA = Integer.parseInt(LxxxMapA.get("dcid").equals("null")?"0":LxxxMapA.get("dcid"));
            String bz = LxxxMapA.get("name").equals("null")?"":LxxxMapA.get("name");
            int lxlx = Integer.parseInt(LxxxMapA.get("lxlx")==null?"0":LxxxMapA.get("lxlx"));
            HashMap<String, String> LkxxMapB = LkxxMap.get(fpoint + "");
            int b_dcdm = Integer.parseInt(LkxxMapB.get("dcid").equals("null")?"0":LkxxMapB.get("dcid"));
            int kplxB = Integer.parseInt(LkxxMapB.get("type").equals("null")?"0":LkxxMapB.get("type"));
            HashMap<String, String> LkxxMapC = LkxxMap.get(tpoint + "");
            int c_dcdm = Integer.parseInt(LkxxMapC.get("dcid").equals("null")?"0":LkxxMapC.get("dcid"));
            int kplxC = Integer.parseInt(LkxxMapC.get("type").equals("null")?"0":LkxxMapC.get("type"));

            // Unlike getNaviLine, there is no dcid == dcdm test. Any edge whose dcid matches both
            // endpoint nodes is kept, so nodes and type-1 counts come from every area in LxxxMap.
            if (dcdmA == b_dcdm && dcdmA == c_dcdm) {
                if (kplxB == 1 && fpoint != rkxh) {
                    rkxh = fpoint;
                    rkgs++;
                }
                if (kplxC == 1 && tpoint != rkxh) {
                    rkxh = tpoint;
                    rkgs++;
                }
                
                double lon1 = Double.parseDouble(LkxxMapB.get("longitude"));
                double lat1 = Double.parseDouble(LkxxMapB.get("latitude"));
                String bz1 = LkxxMapB.get("name").equals("null")?"0":LkxxMapB.get("name");

                MyPoint point1 = new MyPoint();
                point1.setXh(fpoint);
                point1.setPoint(new Point(lon1, lat1));
                point1.setNodename(bz1);
                point1.setKplx(kplxB);
                
                double lon2 = Double.parseDouble(LkxxMapC.get("longitude"));
                double lat2 = Double.parseDouble(LkxxMapC.get("latitude"));
                String bz2 = LkxxMapC.get("name").equals("null")?"0":LkxxMapC.get("name");

                MyPoint point2 = new MyPoint();
                point2.setXh(tpoint);
                point2.setPoint(new Point(lon2, lat2));
                point2.setNodename(bz2);
                point2.setKplx(kplxC);
                
                int distance = Integer.parseInt(df.format(Arithmetic.getDistance(lon1, lat1, lon2, lat2)));
                pointMap.put(fpoint, point1);
                pointMap.put(tpoint, point2);
                LinePO linePO = new LinePO();
                linePO.setBeginPoint(point1);
                linePO.setEndPoint(point2);
                linePO.setDistance(distance);
                linePO.setLxlx(lxlx);
                linePO.setBz(bz);
                lineList.add(linePO);
                optiRoute.addRoute(String.valueOf(fpoint), String.valueOf(tpoint), distance,lxlx);
                optiRoute1.addRoute(String.valueOf(fpoint), String.valueOf(tpoint), distance,lxlx);
            }
        }
        
        optiRoute.map.keySet();
        // The single-type-1 rule is checked across all kept edges, so a second area with its own
        // type-1 node makes this throw.
        if (rkgs != 1) {
            throw new Exception("当前堆场入口个数为" + rkgs + "!");
        }
        int enterXh = rkxh;
        
        // res is true when the GPS fix lies inside the polygon of area dcdm, as built by
        // isPointContains.
        boolean res = isPointContains(dcxxMap, gpsPoint, dcdm);
        int beginLineIndex = -1;
        int beginLineLxlx = 0;
        int i = 0;
        // Uses the same nearest-segment search as getNaviLine and also keeps the segment's lxlx
        // for the links added below.
        for(LinePO linePO : lineList){
        	MyPoint beginPoint = linePO.getBeginPoint();
            MyPoint endPoint = linePO.getEndPoint();
            LineString ls = new LineString(2, null);
            ls.setPoint(0, beginPoint.getPoint());
            ls.setPoint(1, endPoint.getPoint());
            IPoint p3 = Arithmetic.GetNearestPoint(gpsPoint.getX(), gpsPoint.getY(), ls);
        	double tempDistance = Arithmetic.getDistance(gpsPoint.getX(), gpsPoint.getY(), p3.getX(), p3.getY());
            if (minDistance == -1) {
                minDistance = tempDistance;
                lon = p3.getX();
                lat = p3.getY();
                beginLineIndex = i;
                beginLineLxlx = linePO.getLxlx();
            } else if (minDistance > tempDistance) {
                minDistance = tempDistance;
                lon = p3.getX();
                lat = p3.getY();
                beginLineIndex = i;
                beginLineLxlx = linePO.getLxlx(); 
            }
            i++;
        }
        if(lon == 0){
        	
        	throw new Exception("无法获取当前点的最短道路距离!");
        }
        //添加起点
        MyPoint beginMyPoint = new MyPoint();
        // The snapped start uses id -1, and the snapped target later uses -2. These ids serve as
        // text keys in both graphs and as Integer keys in pointMap, so a path id of -1 or -2 maps
        // back to the snapped points.
        beginMyPoint.setXh(-1);
        beginMyPoint.setNodename("起点");
        beginMyPoint.setPoint(new Point(lon,lat));
        pointMap.put(-1, beginMyPoint);
        LinePO beginLinePO = lineList.get(beginLineIndex);
        String qdroadName = beginLinePO.getBz();
        // Heading filter: fxj is compared with the compass sector from the snapped start to each
        // endpoint of its segment, and a link is added only on a match or when fxj is 0. For
        // example, fxj 3 with the end node at bearing 90° (sector 3) and the begin node at 270°
        // (sector 7) adds only the "-1" to end-node link.
        int distance = Integer.parseInt(df.format(Arithmetic.getDistance(lon, lat, beginLinePO.getBeginPoint().getPoint().getX(), beginLinePO.getBeginPoint().getPoint().getY())));
        int fxjBegin = Utils.getFangxiangjiao(new Point(lon,lat),beginLinePO.getBeginPoint().getPoint());
        if(fxj == fxjBegin || fxj == 0){
        	// The begin-side link is added from the begin node to "-1", while the end-side link
        	// below goes from "-1" to the end node, in that argument order.
        	optiRoute.addRoute(String.valueOf(beginLinePO.getBeginPoint().getXh()), "-1", distance,beginLineLxlx);
        	optiRoute1.addRoute(String.valueOf(beginLinePO.getBeginPoint().getXh()), "-1", distance,beginLineLxlx);
        }
        
        // NaN becomes 0 before rounding, because DecimalFormat's NaN text would make
        // Integer.parseInt throw.
        double s = Arithmetic.getDistance(lon, lat, beginLinePO.getEndPoint().getPoint().getX(), beginLinePO.getEndPoint().getPoint().getY());
        if(Double.isNaN(s)){
        	s = 0;
        }
        distance = Integer.parseInt(df.format(s));
        int fxjEnd = Utils.getFangxiangjiao(new Point(lon,lat),beginLinePO.getEndPoint().getPoint());
        if(fxj == fxjEnd || fxj == 0 ){
        	optiRoute.addRoute("-1",String.valueOf(beginLinePO.getEndPoint().getXh()), distance,beginLineLxlx);
        	optiRoute1.addRoute("-1", String.valueOf(beginLinePO.getEndPoint().getXh()), distance,beginLineLxlx);
        }
        
        //判断缓冲区是否再同向
        if(fxj > 0){
        	// With a heading given, the whole start segment is removed from optiRoute, so routes
        	// from the start must pass through "-1" and whichever links survived the heading
        	// filter. optiRoute1 keeps the segment.
        	optiRoute.removeRoute(String.valueOf(beginLinePO.getBeginPoint().getXh()), String.valueOf(beginLinePO.getEndPoint().getXh()));
        }
        
        // rkxh1 is fixed at -1, the snapped start. Outside the polygon, the main search starts
        // instead at enterXh, the single type-1 node, and the leg from -1 to enterXh comes from
        // optiRoute1.show.
        int rkxh1 = -1;
        String xhStr1 = "";
        if (!res) {
        	xhStr1 = optiRoute1.show(String.valueOf(rkxh1), String.valueOf(enterXh));
        }
        int qdXh;
        if (!res) {
            qdXh = enterXh;
        }else{
        	qdXh = rkxh1;
        }
        String shortestLine = null;
        String zdroadName = null;
        // initDistance and initIndex track the best target candidate. An initIndex still at -1
        // after the loop means no candidate had a route.
        double initDistance = Double.MAX_VALUE;
        int initIndex = -1;
        int zbs = 4;
        OptiRoute[] optiRouteArray = new OptiRoute[zbs];
        
        int zbs1 = 1;
        for (int z = 0; z < zbs1; z++) {
            double x = 0, y = 0;
            // The target comes from node endId for "point" or from MarkMap entry endId for "mark".
            // Any other endType leaves it at (0, 0).
            if ("point".equals(endType)) {
            	HashMap<String, String> LkxxMapB = LkxxMap.get(endId + "");
                x = Double.parseDouble(LkxxMapB.get("longitude").equals("null")?"0":LkxxMapB.get("longitude"));
                y = Double.parseDouble(LkxxMapB.get("latitude").equals("null")?"0":LkxxMapB.get("latitude"));
            }else if ("mark".equals(endType)) {
            	HashMap<String, String> MarkMapB = MarkMap.get(endId + "");
                x = Double.parseDouble(MarkMapB.get("longitude").equals("null")?"0":MarkMapB.get("longitude"));
                y = Double.parseDouble(MarkMapB.get("latitude").equals("null")?"0":MarkMapB.get("latitude"));
            }
            
            // Slot z ends up referring to optiRoute itself, so the target links and the removal
            // below change optiRoute directly.
            optiRouteArray[z] = new OptiRoute();
            optiRouteArray[z] = optiRoute;
            int lineIdx = 0;
            int endLineIndex = -1;
            int endLineLxlx = 0;
            minDistance = -1;
            for(LinePO linePO : lineList){
	        	MyPoint beginPoint = linePO.getBeginPoint();
	            MyPoint endPoint = linePO.getEndPoint();
	            LineString ls = new LineString(2, null);
	            ls.setPoint(0, beginPoint.getPoint());
	            ls.setPoint(1, endPoint.getPoint());
	            IPoint p3 = Arithmetic.GetNearestPoint(x,y, ls);
	        	double tempDistance = Arithmetic.getDistance(x, y, p3.getX(), p3.getY());
	            if (minDistance == -1) {
	                minDistance = tempDistance;
	                lon = p3.getX();
	                lat = p3.getY();
	                endLineIndex = lineIdx;
	                endLineLxlx = linePO.getLxlx();
	            } else if (minDistance > tempDistance) {
	                minDistance = tempDistance;
	                lon = p3.getX();
	                lat = p3.getY();
	                endLineIndex = lineIdx;
	                endLineLxlx = linePO.getLxlx();
	            }
	            lineIdx++;
            }
            
            if(lon == 0){
            	throw new Exception("无法获取当前点的最短道路距离!");
            }
            MyPoint endMyPoint = new MyPoint();
            endMyPoint.setXh(-2);
            endMyPoint.setNodename("终点附近");
            endMyPoint.setPoint(new Point(lon,lat));
            pointMap.put(-2, endMyPoint);
            LinePO endLinePO = lineList.get(endLineIndex);
            double _distance = Arithmetic.getDistance(lon, lat, endLinePO.getBeginPoint().getPoint().getX(), endLinePO.getBeginPoint().getPoint().getY());
            if(Double.isNaN(_distance)){
            	_distance = 0;
            }
            distance = Integer.parseInt(df.format(_distance));
            // The snapped target, id -2, is linked from the end segment's begin node and toward
            // its end node, using rounded lengths with NaN counted as 0. The end segment itself is
            // then removed with no heading check, so the target is reached only through "-2".
            optiRouteArray[z].addRoute(String.valueOf(endLinePO.getBeginPoint().getXh()), "-2", distance,endLineLxlx);
            _distance = Arithmetic.getDistance(lon, lat, endLinePO.getEndPoint().getPoint().getX(), endLinePO.getEndPoint().getPoint().getY());
            if(Double.isNaN(_distance)){
            	_distance = 0;
            }
            distance = Integer.parseInt(df.format(_distance));
            optiRouteArray[z].addRoute("-2", String.valueOf(endLinePO.getEndPoint().getXh()), distance,endLineLxlx);
            
            //判断缓冲区是否再同向
            optiRouteArray[z].removeRoute(String.valueOf(endLinePO.getBeginPoint().getXh()),String.valueOf(endLinePO.getEndPoint().getXh()));
            
            //起点和终点再同一边(-1)
            if(rkxh1 == -1 && (endLineIndex == beginLineIndex)){
            	// When start and target snap onto the same segment, that segment has been removed
            	// above. A direct "-1" to "-2" link is therefore added, using the straight-line
            	// length between the two snapped points and lxlx 1.
            	distance = Integer.parseInt(df.format(Arithmetic.getDistance(beginMyPoint.getPoint().getX(), beginMyPoint.getPoint().getY(), endMyPoint.getPoint().getX(), endMyPoint.getPoint().getY())));
            	optiRouteArray[z].addRoute("-1", "-2", distance,1);
            }
            
            // getMinDistance returns -1 when "-2" cannot be reached from qdXh. Otherwise the
            // candidate is kept when it is no longer than the best so far, and getShortestLine is
            // then read on the same graph to get its "|"-joined path.
            double minDisance = optiRouteArray[z].getMinDistance(String.valueOf(qdXh), "-2");
            
            if(minDisance != -1){
            	if(minDisance <= initDistance){
                	initDistance = minDisance;
                	initIndex = z;
                	pointMap.put(-2, endMyPoint);
                	
                	zdroadName = endLinePO.getBz();
                    
            		shortestLine = optiRouteArray[z].getShortestLine();
            	}
            }
        }
        // An unreachable target aborts with both road names. zdroadName is still null in this
        // message, because it is set only on success.
        if(initIndex == -1){
        	throw new Exception("当前没有道路!"+"（起点" + qdroadName + ",终点" + zdroadName + "）");
        }
        List<MyPoint> naviPointList = new ArrayList<MyPoint>();
        String xhStr;
        // Outside the polygon, the leg from -1 to enterXh from optiRoute1 is joined to the main
        // path minus its first id, which repeats enterXh: "-1|4|9" plus "9|11|-2" gives
        // "-1|4|9|11|-2". A main path with no "|" makes substring(-1) throw, and that exception is
        // rethrown with its own message. Only a message equal to "noroad" is turned into the
        // road-name message.
        if (!res) {
            try {
            	xhStr = xhStr1 + shortestLine.substring(shortestLine.indexOf("|"));
            } catch (Exception e) {
                if (e.getMessage() != null && e.getMessage().equals("noroad")) {
                    throw new Exception("当前没有道路!"+"（起点" + qdroadName + ",终点" + zdroadName + "）");
                } else
                    throw new Exception(e.getMessage());
            }
        }else{
        	xhStr = shortestLine;
        }
        System.out.println("最短路线："+xhStr);
        String[] xhArray = xhStr.split("\\|");
		  int len = xhArray.length;
		    for (int j = 0; j < len; j++){
		        // -1 and -2 map back to the snapped start and target, and other ids map to nodes
		        // of the kept edges.
		        naviPointList.add(pointMap.get(new Integer(xhArray[j])));
		    }
		return getZwxxPointList(naviPointList);
        
    }
    
    /**
     * Copies each point, sharing its Point object. For index j, it stores in zwIndex the first
     * middle index k + 1, with k ≥ j, where points k, k + 1 and k + 2 form a turn, and stores that
     * turn's label in zwStr; -1 and null mean no turn ahead. With A, B, C, D turning at C, A and B
     * get zwIndex 2, while C and D get -1.
     */
    public static List<MyPoint> getZwxxPointList(List<MyPoint> naviPointList){
    	List<MyPoint> naviPointNewList = new ArrayList<MyPoint>();
    	int len = naviPointList.size();
		for(int j=0;j<len;j++){
			MyPoint myPoint = new MyPoint();
			myPoint.setKplx(naviPointList.get(j).getKplx());
			myPoint.setNodename(naviPointList.get(j).getNodename());
			myPoint.setPoint(naviPointList.get(j).getPoint());
			myPoint.setXh(naviPointList.get(j).getXh());
			int zwIndex = -1;
			String zwStr = null;
			// The condition k + 2 < len stops the scan before the last two points, so the final
			// two entries always get zwIndex -1. Rescanning from each j makes the work quadratic
			// in the path length.
			for(int k=j;k<len&&k+2<len;k++){
				zwStr = getTurnDirection(naviPointList.get(k), naviPointList.get(k+1), naviPointList.get(k+2));
				if(zwStr != null){
					zwIndex = k+1;
					break;
				}
			}
			myPoint.setZwIndex(zwIndex);
			myPoint.setZwStr(zwStr);
			naviPointNewList.add(myPoint);
		}
		return naviPointNewList;
    }
    
    public static String getTurnDirection(MyPoint point1,MyPoint point2,MyPoint point3){
    	// degrees is the angle at point2 as measured by getAngle: from 0 up to under 360, or -1
    	// when point2 coincides with a neighbour.
    	double degrees = Utils.getAngle(point1.getPoint(), point2.getPoint(), point3.getPoint());
    	// When point1 and point3 are the same position, the angle is set to 360, which falls in
    	// the last band.
    	if(point1.getPoint().getX() == point3.getPoint().getX()&&point1.getPoint().getY() == point3.getPoint().getY()){
			degrees = 360;
		}
    	String zwStr = null;
		// Bands are open intervals, so the exact values 20, 120, 240 and 320, and everything from
		// 160 to 200, return null, meaning no instruction; a straight line gives 180. Under
		// getAngle's sign convention, a right-angle turn to the right gives 90 and one to the left
		// gives 270. A -1 from getAngle falls below 20 and takes the last band's label.
		if(degrees<120&&degrees>20){
			zwStr = "右转";
		}else if(degrees>120&&degrees<160){
			zwStr = "靠右行驶";
		}else if(degrees>240&&degrees<320){
			zwStr = "左转";
		}else if(degrees>200&&degrees<240){
			zwStr = "靠左行驶";
		}else if(degrees>320||degrees<20){
			zwStr = "掉头";
		}
    	return zwStr; 
    }

	//计算两个向量之间的夹角
    public static double getAngle(Point first,Point cen,Point second){
        double dx1,dx2,dy1,dy2;
       // A missing first or second point is replaced by the unit vector (1, 0) from cen. cen
       // itself must not be null.
       if(first!=null){
            dx1=first.getX()-cen.getX();
        }
       else{
            dx1=1;
        }
       if(second!=null){
            dx2=second.getX()-cen.getX();
        }
        else {
            dx2=1;
        }
       if(first!=null){
            dy1=first.getY()-cen.getY();
        }
       else{
            dy1=0;
        }
       if(second!=null){
            dy2=second.getY()-cen.getY();
        }
       else{
            dy2=0;
        }
       // mlti is the dot product and mod is the product of the two vector lengths, so mlti / mod
       // is the cosine of the angle between the vectors.
       double mlti=dx1*dx2+dy1*dy2;
       double mod=Math.sqrt(dx1*dx1+dy1*dy1)*Math.sqrt(dx2*dx2+dy2*dy2);
        // A zero-length vector, i.e. a point equal to cen, leaves the angle undefined, so -1 is
        // returned instead of dividing by zero.
        if(mod==0){
            return -1;
        }
        // acos gives 0 to 180 degrees. If rounding pushes mlti / mod just past ±1, Math.acos
        // returns NaN, and no band in getTurnDirection matches it.
        double rad = Math.acos(mlti/mod);
         
         double PI2 =2.0*Math.PI;
    	 // The sign of cross shows which side second lies on, and a positive cross maps the angle
    	 // to 360 minus it, giving a full 0–360 range. With cen (1,0) and first (0,0), second
    	 // (1,-1) gives cross -1 and 90°, second (1,1) gives cross 1 and 270°, and second (2,0)
    	 // gives 180°. The float cast lowers precision only on this branch.
    	 double cross = dx2 * dy1 - dy2 * dx1;
         if (cross > 0) {
             rad = (float)(PI2 - rad);
         }
         return rad*(180.0/Math.PI);
        
    }
    
    /**
     * 坐标是否在堆场区域内
     * @param dcxxMap
     * @param gpsPoint
     * @param dcdm
     * @return
     */
    public static boolean isPointContains(HashMap<String, HashMap<String, String>> dcxxMap, Point gpsPoint, int dcdm) {
        // An unknown dcdm makes dcxxMap1 null, and the next get throws NullPointerException.
        HashMap<String, String> dcxxMap1 = dcxxMap.get(dcdm + "");
        DecimalFormat df = new DecimalFormat("#.000000", new DecimalFormatSymbols(Locale.US));
        DcxxPO dcxxPO = new DcxxPO();
        dcxxPO.setDcdm(Integer.parseInt(dcxxMap1.get("id").equals("null") ? "0" : dcxxMap1.get("id")));
        dcxxPO.setDcmc(dcxxMap1.get("dc_num").equals("null") ? "" : dcxxMap1.get("dc_num"));
        dcxxPO.setZbs(Integer.parseInt(dcxxMap1.get("vertex_count").equals("null") ? "0" : dcxxMap1.get("vertex_count")));

        // Coordinates follow the empty-string-as-0.0 rule and the six-decimal rounding of
        // getAllDczbxx, and all twelve vertex keys must exist.
        dcxxPO.setWd1(Double.parseDouble(df.format(Double.parseDouble(dcxxMap1.get("vertex1_latitude").equals("") ? "0.0" : dcxxMap1.get("vertex1_latitude")))));
        dcxxPO.setJd1(Double.parseDouble(df.format(Double.parseDouble(dcxxMap1.get("vertex1_long").equals("") ? "0.0" : dcxxMap1.get("vertex1_long")))));

        dcxxPO.setWd2(Double.parseDouble(df.format(Double.parseDouble(dcxxMap1.get("vertex2_latitude").equals("") ? "0.0" : dcxxMap1.get("vertex2_latitude")))));
        dcxxPO.setJd2(Double.parseDouble(df.format(Double.parseDouble(dcxxMap1.get("vertex2_long").equals("") ? "0.0" : dcxxMap1.get("vertex2_long")))));

        dcxxPO.setWd3(Double.parseDouble(df.format(Double.parseDouble(dcxxMap1.get("vertex3_latitude").equals("") ? "0.0" : dcxxMap1.get("vertex3_latitude")))));
        dcxxPO.setJd3(Double.parseDouble(df.format(Double.parseDouble(dcxxMap1.get("vertex3_long").equals("") ? "0.0" : dcxxMap1.get("vertex3_long")))));

        dcxxPO.setWd4(Double.parseDouble(df.format(Double.parseDouble(dcxxMap1.get("vertex4_latitude").equals("") ? "0.0" : dcxxMap1.get("vertex4_latitude")))));
        dcxxPO.setJd4(Double.parseDouble(df.format(Double.parseDouble(dcxxMap1.get("vertex4_long").equals("") ? "0.0" : dcxxMap1.get("vertex4_long")))));

        dcxxPO.setWd5(Double.parseDouble(df.format(Double.parseDouble(dcxxMap1.get("vertex5_latitude").equals("") ? "0.0" : dcxxMap1.get("vertex5_latitude")))));
        dcxxPO.setJd5(Double.parseDouble(df.format(Double.parseDouble(dcxxMap1.get("vertex5_long").equals("") ? "0.0" : dcxxMap1.get("vertex5_long")))));

        dcxxPO.setWd6(Double.parseDouble(df.format(Double.parseDouble(dcxxMap1.get("vertex6_latitude").equals("") ? "0.0" : dcxxMap1.get("vertex6_latitude")))));
        dcxxPO.setJd6(Double.parseDouble(df.format(Double.parseDouble(dcxxMap1.get("vertex6_long").equals("") ? "0.0" : dcxxMap1.get("vertex6_long")))));
        SpatialOperator so = new SpatialOperator();
        int zbs = dcxxPO.getZbs();
        // The ring has vertex_count + 1 positions: the first vertex_count hold the corners in
        // order, and the last repeats vertex 1 to close it. With vertex_count 4, positions 0–3 get
        // vertices 1–4 and position 4 gets vertex 1.
        LineString line = new LineString(zbs + 1, null);
        line.setPoint(0, new Point(dcxxPO.getJd1(), dcxxPO.getWd1()));
        if (zbs > 1) {
            line.setPoint(1, new Point(dcxxPO.getJd2(), dcxxPO.getWd2()));
        }
        if (zbs > 2) {
            line.setPoint(2, new Point(dcxxPO.getJd3(), dcxxPO.getWd3()));
        }
        if (zbs > 3) {
            line.setPoint(3, new Point(dcxxPO.getJd4(), dcxxPO.getWd4()));
        }
        if (zbs > 4) {
            line.setPoint(4, new Point(dcxxPO.getJd5(), dcxxPO.getWd5()));
        }
        if (zbs > 5) {
            line.setPoint(5, new Point(dcxxPO.getJd6(), dcxxPO.getWd6()));
        }
        if (zbs > 6) {
            line.setPoint(6, new Point(dcxxPO.getJd7(), dcxxPO.getWd7()));
        }
        if (zbs > 7) {
            line.setPoint(7, new Point(dcxxPO.getJd8(), dcxxPO.getWd8()));
        }
        line.setPoint(zbs, new Point(dcxxPO.getJd1(), dcxxPO.getWd1()));
        LinearRing ring = line.toLinearRing();
        Polygon pg = new Polygon(ring);
        // The point is tested with X as longitude and Y as latitude, matching the ring. How
        // boundary points count is decided by SpatialOperator.contains.
        return so.contains(pg, gpsPoint);
    }

    /**
     * 获取点方向角　
     * @param first 初始点
     * @param cen　中心点
     * @return
     */
    public static int getFangxiangjiao(Point first,Point cen){
    	//1-8分别表 北　东北　东　东南　南　西南　西　西北 
    	double direFloat = Azimuth.calc(first.getX(), first.getY(), cen.getX(), cen.getY());
    	// Azimuth.calc gives the bearing from first to cen. Each 45° sector is centred on a
    	// compass point, so sector 1 wraps around 0°: 100° falls in (67.5, 112.5] and gives 3,
    	// while 340° gives 1. Negative bearings also give 1 through the ≤ 22.5 test; only NaN
    	// escapes every band and leaves 0, which in the heading checks matches only fxj 0.
    	int indexDire = 0;
    	if(direFloat > 337.5 || direFloat <= 22.5){
    		indexDire = 1;
    	}else if(direFloat > 22.5 && direFloat <= 67.5){
    		indexDire = 2;
    	}else if(direFloat > 67.5 && direFloat <= 112.5){
    		indexDire = 3;
    	}else if(direFloat > 112.5 && direFloat <= 157.5){
    		indexDire = 4;
    	}else if(direFloat > 157.5 && direFloat <= 202.5){
    		indexDire = 5;
    	}else if(direFloat > 202.5 && direFloat <= 247.5){
    		indexDire = 6;
    	}else if(direFloat > 247.5 && direFloat <= 292.5){
    		indexDire = 7;
    	}else if(direFloat > 292.5 && direFloat <= 337.5){
    		indexDire = 8;
    	}
    	return indexDire;
    }

    /**
     * 根据舶位编号获取水上 泊位坐标
     * @param dwxxMap
     * @param dwbh
     * @return
     */
    public static DwxxPO getDwzbxxByDwbh(HashMap<String, HashMap<String, String>> dwxxMap, String dwbh) {
        
        // An unknown dwbh throws NullPointerException on the next get. mass_num treats the text
        // "null" as missing, whereas vertex_count and the coordinates treat the empty string as
        // missing. All six vertex pairs are read and rounded to six decimals, and getNaviLine
        // reads target coordinates from this object for the "field" end type.
        HashMap<String, String> dwxxMap1 = dwxxMap.get(dwbh);
        DecimalFormat df = new DecimalFormat("#.000000", new DecimalFormatSymbols(Locale.US));
        DwxxPO dwxxPO = new DwxxPO();
        dwxxPO.setDwbh(dwxxMap1.get("mass_num").equals("null")?"":dwxxMap1.get("mass_num"));
        dwxxPO.setZbs(Integer.parseInt(dwxxMap1.get("vertex_count").equals("")?"0":dwxxMap1.get("vertex_count")));
        dwxxPO.setWd1(Double.parseDouble(df.format(Double.parseDouble(dwxxMap1.get("vertex1_latitude").equals("")?"0.0":dwxxMap1.get("vertex1_latitude")))));
        dwxxPO.setJd1(Double.parseDouble(df.format(Double.parseDouble(dwxxMap1.get("vertex1_long").equals("")?"0.0":dwxxMap1.get("vertex1_long")))));

        dwxxPO.setWd2(Double.parseDouble(df.format(Double.parseDouble(dwxxMap1.get("vertex2_latitude").equals("")?"0.0":dwxxMap1.get("vertex2_latitude")))));
        dwxxPO.setJd2(Double.parseDouble(df.format(Double.parseDouble(dwxxMap1.get("vertex2_long").equals("")?"0.0":dwxxMap1.get("vertex2_long")))));

        dwxxPO.setWd3(Double.parseDouble(df.format(Double.parseDouble(dwxxMap1.get("vertex3_latitude").equals("")?"0.0":dwxxMap1.get("vertex3_latitude")))));
        dwxxPO.setJd3(Double.parseDouble(df.format(Double.parseDouble(dwxxMap1.get("vertex3_long").equals("")?"0.0":dwxxMap1.get("vertex3_long")))));

        dwxxPO.setWd4(Double.parseDouble(df.format(Double.parseDouble(dwxxMap1.get("vertex4_latitude").equals("")?"0.0":dwxxMap1.get("vertex4_latitude")))));
        dwxxPO.setJd4(Double.parseDouble(df.format(Double.parseDouble(dwxxMap1.get("vertex4_long").equals("")?"0.0":dwxxMap1.get("vertex4_long")))));

        dwxxPO.setWd5(Double.parseDouble(df.format(Double.parseDouble(dwxxMap1.get("vertex5_latitude").equals("")?"0.0":dwxxMap1.get("vertex5_latitude")))));
        dwxxPO.setJd5(Double.parseDouble(df.format(Double.parseDouble(dwxxMap1.get("vertex5_long").equals("")?"0.0":dwxxMap1.get("vertex5_long")))));

        dwxxPO.setWd6(Double.parseDouble(df.format(Double.parseDouble(dwxxMap1.get("vertex6_latitude").equals("")?"0.0":dwxxMap1.get("vertex6_latitude")))));
        dwxxPO.setJd6(Double.parseDouble(df.format(Double.parseDouble(dwxxMap1.get("vertex6_long").equals("")?"0.0":dwxxMap1.get("vertex6_long")))));
        
        return dwxxPO;
    }
    
    public static HashMap<String, Double> getDcxxRange(HashMap<String, HashMap<String, String>> dwxxMap, String dwbh){
    	
    	HashMap<String, Double> retResultmap = new HashMap<String, Double>();
    	
        // Reads from dwxxMap under dwbh; an unknown key throws NullPointerException on the next
        // get.
        HashMap<String, String> dwxxMap1 = dwxxMap.get(dwbh);
        DecimalFormat df = new DecimalFormat("#.000000", new DecimalFormatSymbols(Locale.US));
        
        // Only the first vertex_count vertices, up to six, are read. Each block runs only while
        // iNum1 is below that count, so keys for later vertices are never touched and may be
        // absent.
        int iNum = Integer.parseInt(dwxxMap1.get("vertex_count").equals("")?"0":dwxxMap1.get("vertex_count"));
        int iNum1 = 0;
        
        Double minLat = 0.0;
        Double maxLat = 0.0;
        Double tempLat = 0.0;
        Double minLon = 0.0;
        Double maxLon = 0.0;
        Double tempLon = 0.0;
        
        // The first vertex seeds all four bounds, so later comparisons start from a real corner
        // rather than from 0. With vertex_count 2, vertex 1 at (120.5, 30.1) and vertex 2 at
        // (120.2, 30.3), the result is minLon 120.2, maxLon 120.5, minLat 30.1 and maxLat 30.3.
        if(iNum1 < iNum){
            tempLat = Double.parseDouble(df.format(Double.parseDouble(dwxxMap1.get("vertex1_latitude").equals("")?"0.0":dwxxMap1.get("vertex1_latitude"))));
            tempLon = Double.parseDouble(df.format(Double.parseDouble(dwxxMap1.get("vertex1_long").equals("")?"0.0":dwxxMap1.get("vertex1_long"))));
            minLat = tempLat;
            maxLat = tempLat;
            minLon = tempLon;
            maxLon = tempLon;
            iNum1++;
        }
        
        if(iNum1 < iNum){
            tempLat = Double.parseDouble(df.format(Double.parseDouble(dwxxMap1.get("vertex2_latitude").equals("")?"0.0":dwxxMap1.get("vertex2_latitude"))));
            tempLon = Double.parseDouble(df.format(Double.parseDouble(dwxxMap1.get("vertex2_long").equals("")?"0.0":dwxxMap1.get("vertex2_long"))));
            if(tempLat < minLat)
                minLat = tempLat;
            if(tempLat > maxLat)
                maxLat = tempLat;
            if(tempLon < minLon)
                minLon = tempLon;
            if(tempLon > maxLon)
                maxLon = tempLon;
            iNum1++;
        }
        
        if(iNum1 < iNum){
            tempLat = Double.parseDouble(df.format(Double.parseDouble(dwxxMap1.get("vertex3_latitude").equals("")?"0.0":dwxxMap1.get("vertex3_latitude"))));
            tempLon = Double.parseDouble(df.format(Double.parseDouble(dwxxMap1.get("vertex3_long").equals("")?"0.0":dwxxMap1.get("vertex3_long"))));
            if(tempLat < minLat)
                minLat = tempLat;
            if(tempLat > maxLat)
                maxLat = tempLat;
            if(tempLon < minLon)
                minLon = tempLon;
            if(tempLon > maxLon)
                maxLon = tempLon;
            iNum1++;
        }
        
        if(iNum1 < iNum){
            tempLat = Double.parseDouble(df.format(Double.parseDouble(dwxxMap1.get("vertex4_latitude").equals("")?"0.0":dwxxMap1.get("vertex4_latitude"))));
            tempLon = Double.parseDouble(df.format(Double.parseDouble(dwxxMap1.get("vertex4_long").equals("")?"0.0":dwxxMap1.get("vertex4_long"))));
            if(tempLat < minLat)
                minLat = tempLat;
            if(tempLat > maxLat)
                maxLat = tempLat;
            if(tempLon < minLon)
                minLon = tempLon;
            if(tempLon > maxLon)
                maxLon = tempLon;
            iNum1++;
        }
        
        if(iNum1 < iNum){
            tempLat = Double.parseDouble(df.format(Double.parseDouble(dwxxMap1.get("vertex5_latitude").equals("")?"0.0":dwxxMap1.get("vertex5_latitude"))));
            tempLon = Double.parseDouble(df.format(Double.parseDouble(dwxxMap1.get("vertex5_long").equals("")?"0.0":dwxxMap1.get("vertex5_long"))));
            if(tempLat < minLat)
                minLat = tempLat;
            if(tempLat > maxLat)
                maxLat = tempLat;
            if(tempLon < minLon)
                minLon = tempLon;
            if(tempLon > maxLon)
                maxLon = tempLon;
            iNum1++;
        }
        
        if(iNum1 < iNum){
            tempLat = Double.parseDouble(df.format(Double.parseDouble(dwxxMap1.get("vertex6_latitude").equals("")?"0.0":dwxxMap1.get("vertex6_latitude"))));
            tempLon = Double.parseDouble(df.format(Double.parseDouble(dwxxMap1.get("vertex6_long").equals("")?"0.0":dwxxMap1.get("vertex6_long"))));
            if(tempLat < minLat)
                minLat = tempLat;
            if(tempLat > maxLat)
                maxLat = tempLat;
            if(tempLon < minLon)
                minLon = tempLon;
            if(tempLon > maxLon)
                maxLon = tempLon;
            iNum1++;
        }
        
        // A vertex_count of 0 or less returns an empty map, so callers must expect missing keys.
        // Counts above six still use only six vertices.
        if(iNum > 0){
            retResultmap.put("minLat", minLat);
            retResultmap.put("maxLat", maxLat);
            retResultmap.put("minLon", minLon);
            retResultmap.put("maxLon", maxLon);
        }
        
    	return retResultmap;
    }

    public static List<MyPoint> getExitNaviLine(HashMap<String, HashMap<String, String>> dcxxMap, HashMap<String, HashMap<String, String>> LxxxMap, HashMap<String, HashMap<String, String>> LkxxMap, Point gpsPoint, int dcdm, int fxj) throws Exception {
        List<LinePO> lineList = new ArrayList<LinePO>();
        HashMap<Integer, MyPoint> pointMap = new HashMap<Integer, MyPoint>();
        DecimalFormat df = new DecimalFormat("#");
        double minDistance = -1;
        double lon = 0, lat = 0;
        int exitXh = -1;
        // One OptiRoute graph holds the kept edges of area dcdm. No second graph or target
        // snapping is needed, because the route ends at a fixed node.
        OptiRoute optiRoute = new OptiRoute();
        for (String key : LxxxMap.keySet()) {
            HashMap<String, String> LxxxMapA = LxxxMap.get(key);
            int fpoint = Integer.parseInt(LxxxMapA.get("beginpid").equals("null") ? "0" : LxxxMapA.get("beginpid"));
            int tpoint = Integer.parseInt(LxxxMapA.get("endpid").equals("null") ? "0" : LxxxMapA.get("endpid"));
            int dcdmA = Integer.parseInt(LxxxMapA.get("dcid").equals("null") ? "0" : LxxxMapA.get("dcid"));
            // lxlx here uses the "null"-as-0 rule, so the key must exist; in the other planners an
            // absent lxlx defaults to 0 instead.
            int lxlx = Integer.parseInt(LxxxMapA.get("lxlx").equals("null") ? "0" : LxxxMapA.get("lxlx"));

            HashMap<String, String> LkxxMapB = LkxxMap.get(fpoint + "");
            int b_dcdm = Integer.parseInt(LkxxMapB.get("dcid").equals("null") ? "0" : LkxxMapB.get("dcid"));
            int kplxB = Integer.parseInt(LkxxMapB.get("type").equals("null") ? "0" : LkxxMapB.get("type"));
            HashMap<String, String> LkxxMapC = LkxxMap.get(tpoint + "");
            int c_dcdm = Integer.parseInt(LkxxMapC.get("dcid").equals("null") ? "0" : LkxxMapC.get("dcid"));
            int kplxC = Integer.parseInt(LkxxMapC.get("type").equals("null") ? "0" : LkxxMapC.get("type"));

            if (dcdmA == b_dcdm && dcdmA == c_dcdm && dcdmA == dcdm) {
                // exitXh becomes the last type-4 node seen among the kept edges. Several type-4
                // nodes are not rejected, and which one wins depends on HashMap order.
                if (kplxB == 4) {
                    exitXh = fpoint;
                }
                if (kplxC == 4) {
                    exitXh = tpoint;
                }
                String bz = LxxxMapA.get("name").equals("null")?"":LxxxMapA.get("name");
                double lon1 = Double.parseDouble(LkxxMapB.get("longitude").equals("null") ? "0" : LkxxMapB.get("longitude"));
                double lat1 = Double.parseDouble(LkxxMapB.get("latitude").equals("null") ? "0" : LkxxMapB.get("latitude"));
                String bz1 = LkxxMapB.get("name").equals("null")?"0":LkxxMapB.get("name");
                
                MyPoint point1 = new MyPoint();
                point1.setXh(fpoint);
                point1.setPoint(new Point(lon1, lat1));
                point1.setNodename(bz1);
                point1.setKplx(kplxB);

                double lon2 = Double.parseDouble(LkxxMapC.get("longitude").equals("null") ? "0" : LkxxMapC.get("longitude"));
                double lat2 = Double.parseDouble(LkxxMapC.get("latitude").equals("null") ? "0" : LkxxMapC.get("latitude"));
                String bz2 = LkxxMapC.get("name").equals("null")?"0":LkxxMapC.get("name");

                MyPoint point2 = new MyPoint();
                point2.setXh(tpoint);
                point2.setPoint(new Point(lon2, lat2));
                point2.setNodename(bz2);
                point2.setKplx(kplxC);

                int distance = Integer.parseInt(df.format(Arithmetic.getDistance(lon1, lat1, lon2, lat2)));
                pointMap.put(fpoint, point1);
                pointMap.put(tpoint, point2);

                LinePO linePO = new LinePO();
                linePO.setBeginPoint(point1);
                linePO.setEndPoint(point2);
                linePO.setDistance(distance);
                linePO.setLxlx(lxlx);
                linePO.setBz(bz);
                lineList.add(linePO);
                optiRoute.addRoute(String.valueOf(fpoint), String.valueOf(tpoint), distance,lxlx);
            }
        }
        // Without any type-4 node there is nothing to route to, so the method stops.
        if (exitXh == -1) {
            throw new Exception("当前堆场没有出口关键点信息(堆场" + dcdm + ")!");
        }

        boolean res = isPointContains(dcxxMap, gpsPoint, dcdm);
        int beginLineIndex = -1;
        int beginLineLxlx = 0;
        // A fix outside the area polygon ends navigation with an exception rather than a route.
        // Snapping and path search run only inside the polygon.
        if (!res) {
        	throw new Exception("您现在已经离开堆场出口，导航结束!");
        }else{
        	int i = 0;
            for(LinePO linePO : lineList){
            	MyPoint beginPoint = linePO.getBeginPoint();
                MyPoint endPoint = linePO.getEndPoint();
                LineString ls = new LineString(2, null);
                ls.setPoint(0, beginPoint.getPoint());
                ls.setPoint(1, endPoint.getPoint());
                IPoint p3 = Arithmetic.GetNearestPoint(gpsPoint.getX(), gpsPoint.getY(), ls);
            	double tempDistance = Arithmetic.getDistance(gpsPoint.getX(), gpsPoint.getY(), p3.getX(), p3.getY());
                if (minDistance == -1) {
                    minDistance = tempDistance;
                    lon = p3.getX();
                    lat = p3.getY();
                    beginLineIndex = i;
                    beginLineLxlx = linePO.getLxlx();
                } else if (minDistance > tempDistance) {
                    minDistance = tempDistance;
                    lon = p3.getX();
                    lat = p3.getY();
                    beginLineIndex = i;
                    beginLineLxlx = linePO.getLxlx(); 
                }
                i++;
            }
            
            if(lon == 0){
            	throw new Exception("无法获取当前点的最短道路距离!");
            }
            //添加起点
            MyPoint beginMyPoint = new MyPoint();
            beginMyPoint.setXh(-1);
            beginMyPoint.setNodename("起点");
            beginMyPoint.setPoint(new Point(lon,lat));
            pointMap.put(-1, beginMyPoint);
            LinePO beginLinePO = lineList.get(beginLineIndex);
            String qdroadName = beginLinePO.getBz();
            // Start links use the same heading filter as getPointNaviLine: a link toward an
            // endpoint is added only when fxj is 0 or equals the sector from the snapped start to
            // that endpoint. With fxj above 0, the start segment itself is removed.
            int distance = Integer.parseInt(df.format(Arithmetic.getDistance(lon, lat, beginLinePO.getBeginPoint().getPoint().getX(), beginLinePO.getBeginPoint().getPoint().getY())));
            int fxjBegin = Utils.getFangxiangjiao(new Point(lon,lat),beginLinePO.getBeginPoint().getPoint());
            if(fxj == fxjBegin || fxj == 0){
            	optiRoute.addRoute(String.valueOf(beginLinePO.getBeginPoint().getXh()), "-1", distance,beginLineLxlx);
            }
            double s = Arithmetic.getDistance(lon, lat, beginLinePO.getEndPoint().getPoint().getX(), beginLinePO.getEndPoint().getPoint().getY());
            if(Double.isNaN(s)){
            	s = 0;
            }
            distance = Integer.parseInt(df.format(s));
            int fxjEnd = Utils.getFangxiangjiao(new Point(lon,lat),beginLinePO.getEndPoint().getPoint());
            if(fxj == fxjEnd || fxj == 0){
            	optiRoute.addRoute("-1", String.valueOf(beginLinePO.getEndPoint().getXh()), distance,beginLineLxlx);
            }
            
            //判断缓冲区是否再同向
            if(fxj > 0){
            	optiRoute.removeRoute(String.valueOf(beginLinePO.getBeginPoint().getXh()), String.valueOf(beginLinePO.getEndPoint().getXh()));
            }
            
            
            List<MyPoint> naviPointList = new ArrayList<MyPoint>();
            String xhStr;
            try {
            	// show returns the "|"-joined ids from "-1" to exitXh. An exception whose message
            	// is exactly "noroad" becomes a message naming the start road, and any other is
            	// rethrown with its own message.
            	xhStr = optiRoute.show("-1", String.valueOf(exitXh));
               
            } catch (Exception e) {
                if (e.getMessage() != null && e.getMessage().equals("noroad")) {
                    throw new Exception("当前没有道路!"+"（起点" + qdroadName + "）");
                } else
                    throw new Exception(e.getMessage());
            }
            String[] xhArray = xhStr.split("\\|");
  		    int len = xhArray.length;
  		    for (int j = 0; j < len; j++){
  		        // -1 maps back to the snapped start, and the finished list is then tagged with
  		        // turns.
  		        naviPointList.add(pointMap.get(new Integer(xhArray[j])));
  		    }
  		 return getZwxxPointList(naviPointList);
        }
    }

    /**
     * 获取当前坐标区域的限速
     * @param LxxxMap
     * @param LkxxMap
     * @param dcdm
     * @param gpsPoint
     * @param minRange
     * @return
     */
    public static int getLimitSpeed(HashMap<String, HashMap<String, String>> LxxxMap, HashMap<String, HashMap<String, String>> LkxxMap, int dcdm, Point gpsPoint, int minRange) {
        // Returns -1 when no kept segment of area dcdm lies within minRange of the fix.
        int limitSpeed = -1;
        DecimalFormat df = new DecimalFormat("#.000000", new DecimalFormatSymbols(Locale.US));
        // Takes the first kept segment, in unspecified HashMap order, whose nearest point is
        // closer than minRange, not the closest one. With minRange 10 and segments at 6 and 3,
        // either speed may be returned.
        for (String key : LxxxMap.keySet()) {
            HashMap<String, String> LxxxMapA = LxxxMap.get(key);
            int fpoint = Integer.parseInt(LxxxMapA.get("beginpid").equals("null") ? "0" : LxxxMapA.get("beginpid"));
            int tpoint = Integer.parseInt(LxxxMapA.get("endpid").equals("null") ? "0" : LxxxMapA.get("endpid"));
            int dcdmA = Integer.parseInt(LxxxMapA.get("dcid").equals("null") ? "0" : LxxxMapA.get("dcid"));
            
            String bz = LxxxMapA.get("name").equals("null")?"":LxxxMapA.get("name");
            int lxlx = Integer.parseInt(LxxxMapA.get("lxlx").equals("null") ? "0" : LxxxMapA.get("lxlx"));
            // speed uses the "null"-as-0 rule, so a segment with no speed yields 0, which differs
            // from the -1 returned when no segment is in range.
            int speed = Integer.parseInt(LxxxMapA.get("speed").equals("null") ? "0" : LxxxMapA.get("speed"));
            HashMap<String, String> LkxxMapB = LkxxMap.get(fpoint + "");
            int b_dcdm = Integer.parseInt(LkxxMapB.get("dcid").equals("null") ? "0" : LkxxMapB.get("dcid"));
            int kplxB = Integer.parseInt(LkxxMapB.get("type").equals("null") ? "0" : LkxxMapB.get("type"));
            HashMap<String, String> LkxxMapC = LkxxMap.get(tpoint + "");
            int c_dcdm = Integer.parseInt(LkxxMapC.get("dcid").equals("null") ? "0" : LkxxMapC.get("dcid"));
            int kplxC = Integer.parseInt(LkxxMapC.get("type").equals("null") ? "0" : LkxxMapC.get("type"));

            if (dcdmA == b_dcdm && dcdmA == c_dcdm && dcdmA == dcdm) {
                // Here the coordinates use the empty-string-as-0 rule and six-decimal rounding,
                // unlike the planners, which parse them raw.
                double lon1 = Double.parseDouble(df.format(Double.parseDouble(LkxxMapB.get("longitude").equals("")?"0":LkxxMapB.get("longitude"))));
                double lat1 = Double.parseDouble(df.format(Double.parseDouble(LkxxMapB.get("latitude").equals("")?"0":LkxxMapB.get("latitude"))));
                Point tempPoint1 = new Point(lon1, lat1);

                double lon2 = Double.parseDouble(df.format(Double.parseDouble(LkxxMapC.get("longitude").equals("")?"0":LkxxMapC.get("longitude"))));
                double lat2 = Double.parseDouble(df.format(Double.parseDouble(LkxxMapC.get("latitude").equals("")?"0":LkxxMapC.get("latitude"))));
                Point tempPoint2 = new Point(lon2, lat2);

                LineString ls = new LineString(2, null);
                ls.setPoint(0, tempPoint1);
                ls.setPoint(1, tempPoint2);

                IPoint p3 = Arithmetic.GetNearestPoint(gpsPoint.getX(), gpsPoint.getY(), ls);
                // A segment for which GetNearestPoint yields null is skipped rather than ending
                // the scan.
                if (p3 == null) {
                    continue;
                }

                double distance = Arithmetic.getDistance(gpsPoint.getX(), gpsPoint.getY(), p3.getX(), p3.getY());
                // The comparison is strict, so a distance exactly equal to minRange does not
                // count.
                if (distance < minRange) {
                    limitSpeed = speed;
                    break;
                }

            }
        }
        return limitSpeed;
    }

    public static boolean isContaintLine(HashMap<String, HashMap<String, String>> LxxxMap, HashMap<String, HashMap<String, String>> LkxxMap, int dcdm, Point gpsPoint, int minRange) {
        // Uses the same scan and parsing rules as getLimitSpeed but answers only whether any kept
        // segment of area dcdm lies closer than minRange to the fix.
        boolean res = false;
        DecimalFormat df = new DecimalFormat("#.000000", new DecimalFormatSymbols(Locale.US));
        for (String key : LxxxMap.keySet()) {
            HashMap<String, String> LxxxMapA = LxxxMap.get(key);
            int fpoint = Integer.parseInt(LxxxMapA.get("beginpid").equals("null") ? "0" : LxxxMapA.get("beginpid"));
            int tpoint = Integer.parseInt(LxxxMapA.get("endpid").equals("null") ? "0" : LxxxMapA.get("endpid"));
            int dcdmA = Integer.parseInt(LxxxMapA.get("dcid").equals("null") ? "0" : LxxxMapA.get("dcid"));
            
            String bz = LxxxMapA.get("name").equals("null")?"":LxxxMapA.get("name");
            int lxlx = Integer.parseInt(LxxxMapA.get("lxlx").equals("null") ? "0" : LxxxMapA.get("lxlx"));
            HashMap<String, String> LkxxMapB = LkxxMap.get(fpoint + "");
            int b_dcdm = Integer.parseInt(LkxxMapB.get("dcid").equals("null") ? "0" : LkxxMapB.get("dcid"));
            int kplxB = Integer.parseInt(LkxxMapB.get("type").equals("null") ? "0" : LkxxMapB.get("type"));
            HashMap<String, String> LkxxMapC = LkxxMap.get(tpoint + "");
            int c_dcdm = Integer.parseInt(LkxxMapC.get("dcid").equals("null") ? "0" : LkxxMapC.get("dcid"));
            int kplxC = Integer.parseInt(LkxxMapC.get("type").equals("null") ? "0" : LkxxMapC.get("type"));

            if (dcdmA == b_dcdm && dcdmA == c_dcdm && dcdmA == dcdm) {
                double lon1 = Double.parseDouble(df.format(Double.parseDouble(LkxxMapB.get("longitude").equals("")?"0":LkxxMapB.get("longitude"))));
                double lat1 = Double.parseDouble(df.format(Double.parseDouble(LkxxMapB.get("latitude").equals("")?"0":LkxxMapB.get("latitude"))));
                Point tempPoint1 = new Point(lon1, lat1);
                
                double lon2 = Double.parseDouble(df.format(Double.parseDouble(LkxxMapC.get("longitude").equals("")?"0":LkxxMapC.get("longitude"))));
                double lat2 = Double.parseDouble(df.format(Double.parseDouble(LkxxMapC.get("latitude").equals("")?"0":LkxxMapC.get("latitude"))));
                Point tempPoint2 = new Point(lon2, lat2);
                
                LineString ls = new LineString(2, null);
                ls.setPoint(0, tempPoint1);
                ls.setPoint(1, tempPoint2);

                IPoint p3 = Arithmetic.GetNearestPoint(gpsPoint.getX(), gpsPoint.getY(), ls);
                if (p3 == null) {
                    continue;
                }
                
                double distance = Arithmetic.getDistance(gpsPoint.getX(), gpsPoint.getY(), p3.getX(), p3.getY());
                if (distance < minRange) {
                    res = true;
                    break;
                }

            }
        }
        return res;
    }
    
    public static String getXtcs(HashMap<String,String> xtcsMap, String csdm){
    	// Scans every key and keeps the value of the one equal to csdm, returning null when no key
    	// matches.
    	String csz = null;
    	for(String key : xtcsMap.keySet()){
    		if(key.equals(csdm)){
    			csz = xtcsMap.get(key);
    		}
    	}
    	return csz;
    }
    
    public void getQyzbxx(HashMap<String,HashMap<String,String>> QyfwMap){
    	// One DcxxPO is reused for every record, so values from a previous record remain in any
    	// fields this loop does not set.
    	DecimalFormat df = new DecimalFormat("#.000000", new DecimalFormatSymbols(Locale.US));
    	DcxxPO dcxxPO = new DcxxPO();
    	for(String key : QyfwMap.keySet()){
    		HashMap<String, String> QyfwMap1 = QyfwMap.get(key);
    		// qylx decides which polygon the record builds: 1 sets dcpg, 2 sets zbpg, and any
    		// other value builds a ring that is discarded. When several records share a qylx, the
    		// last one in HashMap order wins.
    		int qylx = Integer.parseInt(QyfwMap1.get("qylx").equals("null")?"0":QyfwMap1.get("qylx"));
    		dcxxPO.setDcdm(qylx);
    		dcxxPO.setDcmc(QyfwMap1.get("qymc").equals("null")?"":QyfwMap1.get("qymc"));
    		int zbs = Integer.parseInt(QyfwMap1.get("zbs").equals("null")?"0":QyfwMap1.get("zbs"));
    		dcxxPO.setZbs(zbs);

            // Keys here are "wd1" to "wd6" and "jd1" to "jd6", with empty text read as 0.0 and
            // each value rounded to six decimals.
            dcxxPO.setWd1(Double.parseDouble(df.format(Double.parseDouble(QyfwMap1.get("wd1").equals("")?"0.0":QyfwMap1.get("wd1")))));
            dcxxPO.setJd1(Double.parseDouble(df.format(Double.parseDouble(QyfwMap1.get("jd1").equals("")?"0.0":QyfwMap1.get("jd1")))));

            dcxxPO.setWd2(Double.parseDouble(df.format(Double.parseDouble(QyfwMap1.get("wd2").equals("")?"0.0":QyfwMap1.get("wd2")))));
            dcxxPO.setJd2(Double.parseDouble(df.format(Double.parseDouble(QyfwMap1.get("jd2").equals("")?"0.0":QyfwMap1.get("jd2")))));

            dcxxPO.setWd3(Double.parseDouble(df.format(Double.parseDouble(QyfwMap1.get("wd3").equals("")?"0.0":QyfwMap1.get("wd3")))));
            dcxxPO.setJd3(Double.parseDouble(df.format(Double.parseDouble(QyfwMap1.get("jd3").equals("")?"0.0":QyfwMap1.get("jd3")))));

            dcxxPO.setWd4(Double.parseDouble(df.format(Double.parseDouble(QyfwMap1.get("wd4").equals("")?"0.0":QyfwMap1.get("wd4")))));
            dcxxPO.setJd4(Double.parseDouble(df.format(Double.parseDouble(QyfwMap1.get("jd4").equals("")?"0.0":QyfwMap1.get("jd4")))));

            dcxxPO.setWd5(Double.parseDouble(df.format(Double.parseDouble(QyfwMap1.get("wd5").equals("")?"0.0":QyfwMap1.get("wd5")))));
            dcxxPO.setJd5(Double.parseDouble(df.format(Double.parseDouble(QyfwMap1.get("jd5").equals("")?"0.0":QyfwMap1.get("jd5")))));

            dcxxPO.setWd6(Double.parseDouble(df.format(Double.parseDouble(QyfwMap1.get("wd6").equals("")?"0.0":QyfwMap1.get("wd6")))));
            dcxxPO.setJd6(Double.parseDouble(df.format(Double.parseDouble(QyfwMap1.get("jd6").equals("")?"0.0":QyfwMap1.get("jd6")))));
            
            // The ring is closed the same way as in isPointContains: zbs corners, followed by
            // vertex 1 again at position zbs.
            LineString line = new LineString(zbs + 1, null);
            line.setPoint(0, new Point(dcxxPO.getJd1(), dcxxPO.getWd1()));
            if (zbs > 1) {
                line.setPoint(1, new Point(dcxxPO.getJd2(), dcxxPO.getWd2()));
            }
            if (zbs > 2) {
                line.setPoint(2, new Point(dcxxPO.getJd3(), dcxxPO.getWd3()));
            }
            if (zbs > 3) {
                line.setPoint(3, new Point(dcxxPO.getJd4(), dcxxPO.getWd4()));
            }
            if (zbs > 4) {
                line.setPoint(4, new Point(dcxxPO.getJd5(), dcxxPO.getWd5()));
            }
            if (zbs > 5) {
                line.setPoint(5, new Point(dcxxPO.getJd6(), dcxxPO.getWd6()));
            }
            if (zbs > 6) {
                line.setPoint(6, new Point(dcxxPO.getJd7(), dcxxPO.getWd7()));
            }
            if (zbs > 7) {
                line.setPoint(7, new Point(dcxxPO.getJd8(), dcxxPO.getWd8()));
            }
            line.setPoint(zbs, new Point(dcxxPO.getJd1(), dcxxPO.getWd1()));
            LinearRing ring = line.toLinearRing();
            if(qylx == 1){
            	this.dcpg = new Polygon(ring);
            }
            if(qylx == 2){
            	this.zbpg = new Polygon(ring);
            }
    	}
    }
    
    /**
     * Null until getQyzbxx has processed a record with qylx 1 on this same object.
     */
    public Polygon getDcpg(){
    	return dcpg;
    }
    
    /**
     * Null until getQyzbxx has processed a record with qylx 2 on this same object.
     */
    public Polygon getZbpg(){
    	return zbpg;
    }
}
