/*
 * Works with map areas given as string maps of vertex coordinates. getDcdm finds which area
 * polygon contains a point. getBwPosition turns a space code into a coordinate interpolated inside
 * an area's bounding box, and getDireShow buckets a heading into one of eight direction indexes.
 * Vertex values are read by key names such as vertex_count, vertexN_long and vertexN_latitude and
 * parsed from strings on each call, so malformed numbers raise NumberFormatException to the
 * caller. writeFile, Now and dateToString append timestamped lines to the same daily log path that
 * OptiRoute uses.
 */
package com.wellazo.navigation.map;

import android.os.Environment;

import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.LinearRing;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.geometry.Polygon;
import cn.braverex.so.SpatialOperator;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UcmapBusiness {
    //计算所在定位面区
    public String getDcdm(HashMap<String, HashMap<String, String>> dcxxMap, cn.braverex.gridgis.geometry.Point point)
    {
        // Stays "0" when no area contains the point.
        String dcdm="0";
        SpatialOperator so = new SpatialOperator();
        Set<String> keySet = dcxxMap.keySet();
        Iterator<String> ite = keySet.iterator();
        while(ite.hasNext()){
            HashMap<String, String> temp = dcxxMap.get(ite.next());
            int zbs = Integer.parseInt(temp.get("vertex_count"));
            // The line gets zbs + 1 slots so the last one can repeat the first vertex and close
            // the ring; vertices are read from vertex1 up to vertex8.
            LineString line = new LineString(zbs + 1, null);
            line.setPoint(0, new Point(Double.parseDouble(temp.get("vertex1_long")), Double.parseDouble(temp.get("vertex1_latitude"))));
            if(zbs > 1){
                line.setPoint(1, new Point(Double.parseDouble(temp.get("vertex2_long")), Double.parseDouble(temp.get("vertex2_latitude"))));
            }if(zbs > 2){
                line.setPoint(2, new Point(Double.parseDouble(temp.get("vertex3_long")), Double.parseDouble(temp.get("vertex3_latitude"))));
            }if(zbs > 3){
                line.setPoint(3, new Point(Double.parseDouble(temp.get("vertex4_long")), Double.parseDouble(temp.get("vertex4_latitude"))));
            }if(zbs > 4){
                line.setPoint(4, new Point(Double.parseDouble(temp.get("vertex5_long")), Double.parseDouble(temp.get("vertex5_latitude"))));
            }if(zbs > 5){
                line.setPoint(5, new Point(Double.parseDouble(temp.get("vertex6_long")), Double.parseDouble(temp.get("vertex6_latitude"))));
            }if(zbs > 6){
                line.setPoint(6, new Point(Double.parseDouble(temp.get("vertex7_long")), Double.parseDouble(temp.get("vertex7_latitude"))));
            }if(zbs > 7){
                line.setPoint(7, new Point(Double.parseDouble(temp.get("vertex8_long")), Double.parseDouble(temp.get("vertex8_latitude"))));
            }
            // 首尾相连闭合成环
            line.setPoint(zbs, new Point(Double.parseDouble(temp.get("vertex1_long")), Double.parseDouble(temp.get("vertex1_latitude"))));
            LinearRing ring = line.toLinearRing();
            Polygon pg = new Polygon(ring);
            // The first containing area found wins; HashMap iteration order is unspecified, so
            // with overlapping areas which id is returned is not predictable.
            boolean res = so.contains(pg, point);
            if(res){
                dcdm=temp.get("id");
                break;
            }
        }
        return dcdm;
    }

    //定位贝位
    public String getBwPosition(HashMap<String, HashMap<String, String>> dwxxMap, String cw)
    {
        // Results are formatted as 'lon','lat' with single quotes. This fixed pair is returned
        // when cw is shorter than five characters, the area code is unknown, the two bay
        // characters are not digits, or the area has fewer than four vertices.
        String strReturn = "\'120.214048\',\'35.993889\'";
        //运行车到达后  木材cw=— cw.length() = 1  也有cw=--- cw.length() = 3
        if (cw.length() >= 5) {
            //贝位代码   001彭州
            String AreaNo = cw.substring(0, 3);
            //贝位号     01 08(0 6)
            String BayNo = cw.substring(3, 5);

            //AreaNo  (东西)排   BayNo (南北)贝位号
            HashMap<String, String> dwxxMap1 = dwxxMap.get(AreaNo);
            if (dwxxMap1 != null) {
                int zbs = Integer.parseInt(dwxxMap1.get("vertex_count"));
                String reg="[0-9]*";
                Pattern pattern = Pattern.compile(reg);
                Matcher isNum = pattern.matcher(BayNo);
                // 判断贝位是否为数字 且 经纬度有4个点以上
                if (isNum.matches() && zbs > 3) {

                    // Only the first four vertices are used, and only through their bounding box,
                    // not the exact polygon.
                    double lon1 = Double.parseDouble(dwxxMap1.get("vertex1_long"));
                    double lon2 = Double.parseDouble(dwxxMap1.get("vertex2_long"));
                    double lon3 = Double.parseDouble(dwxxMap1.get("vertex3_long"));
                    double lon4 = Double.parseDouble(dwxxMap1.get("vertex4_long"));
                    double lat1 = Double.parseDouble(dwxxMap1.get("vertex1_latitude"));
                    double lat2 = Double.parseDouble(dwxxMap1.get("vertex2_latitude"));
                    double lat3 = Double.parseDouble(dwxxMap1.get("vertex3_latitude"));
                    double lat4 = Double.parseDouble(dwxxMap1.get("vertex4_latitude"));
                    // 默认车位起始点
                    strReturn = "\'" + Double.toString(lon1) + "\',\'" + Double.toString(lat1) + "\'";

                    // 货位  1,2,3……  /2就是贝位代码 因为一个贝位两边都是车位
                    int iBay = Integer.parseInt(BayNo) / 2;
                    // If baynum is empty or not all digits, the result stays at the first vertex.
                    String strBayNum = dwxxMap1.get("baynum");
                    // 判断货位最大值
                    if (strBayNum.isEmpty() == false) {
                        Pattern pattern1 = Pattern.compile(reg);
                        Matcher isNum1 = pattern1.matcher(strBayNum);

                        if (isNum1.matches()) {
                            double minlon = Math.min(Math.min(Math.min(lon1, lon2), lon3), lon4);
                            double minlat = Math.min(Math.min(Math.min(lat1, lat2), lat3), lat4);
                            double maxlon = Math.max(Math.max(Math.max(lon1, lon2), lon3), lon4);
                            double maxlat = Math.max(Math.max(Math.max(lat1, lat2), lat3), lat4);
                            int iBayNum = Integer.parseInt(strBayNum);
                            // Moves from the maximum corner toward the minimum corner by fraction
                            // (iBayNum - iBay) / iBayNum, working in coordinates scaled by 1e6;
                            // lon and lat share the fraction, so the point lies on the box
                            // diagonal. Example: cw 00106 gives bay 06, iBay 3; with baynum 10 the
                            // fraction is 0.7, so minlon 120.00 and maxlon 120.01 give 120.007.
                            double lon = ((minlon * 1e6) + ((maxlon * 1e6 - minlon * 1e6) * (iBayNum - iBay) / iBayNum)) / 1e6;
                            double lat = ((minlat * 1e6) + ((maxlat * 1e6 - minlat * 1e6) * (iBayNum - iBay) / iBayNum)) / 1e6;
                            strReturn = "\'" + Double.toString(lon) + "\',\'" + Double.toString(lat) + "\'";
                        }
                    }

                }
            }
        }

        return strReturn;
    }

    //设置车头方向
    public static int getDireShow(Float direFloat)
    {
        // Eight 45-degree sectors centred on 0, 45, up to 315 degrees are numbered 1 to 8 in
        // increasing order of angle. Each upper bound belongs to the lower sector: 22.5 gives 1,
        // 22.6 gives 2, 100 gives 3. Anything above 337.5 and anything at or below 22.5, negatives
        // included, gives 1. Null gives 0, and so does NaN, since every comparison with it is
        // false.
        int indexDire = 0;
        if (direFloat != null) {
            if (direFloat > 337.5 || direFloat <= 22.5) {
                indexDire = 1;
            } else if (direFloat > 22.5 && direFloat <= 67.5) {
                indexDire = 2;
            } else if (direFloat > 67.5 && direFloat <= 112.5) {
                indexDire = 3;
            } else if (direFloat > 112.5 && direFloat <= 157.5) {
                indexDire = 4;
            } else if (direFloat > 157.5 && direFloat <= 202.5) {
                indexDire = 5;
            } else if (direFloat > 202.5 && direFloat <= 247.5) {
                indexDire = 6;
            } else if (direFloat > 247.5 && direFloat <= 292.5) {
                indexDire = 7;
            } else if (direFloat > 292.5 && direFloat <= 337.5) {
                indexDire = 8;
            }
        }
        else
            indexDire = 0;
        return indexDire;
    }
    /**
     * Appends one line, prefixed with the current time, to yyyy-MM-dd.txt under AreaNavi/log on
     * external storage, creating folder and file as needed. IOExceptions are printed and not
     * rethrown.
     */
    public static void writeFile(String text){
        try {
            String DATABASE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/AreaNavi/log";
            File om = new File (DATABASE_PATH);
            if(!om.exists()){
                om.mkdirs();
            }
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String gbsj = sdf.format(new Date(System.currentTimeMillis()));
            File saveFile = new File(DATABASE_PATH, gbsj+".txt");
            if (!saveFile.exists()) {
                saveFile.createNewFile();
            }
            Writer newFile = new BufferedWriter(new FileWriter(saveFile,true));
            newFile.write(Now() + "  " + text);
            newFile.write("\r\n");
            newFile.flush();
            newFile.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Local time with second precision, as used for each log line prefix.
     */
    public static String Now() {
        return dateToString (new Date(), "yyyy-MM-dd HH:mm:ss");
    }

    public static String dateToString (Date time, String format) {

        SimpleDateFormat formatter = new SimpleDateFormat(format);          // 如 "yyyy-MM-dd HH:mm:ss"

        return formatter.format(time);
    }

}
