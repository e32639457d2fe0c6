/*
 * Keeps a graph of cities joined by weighted edges in map and answers shortest-route queries.
 * addRoute and removeRoute edit the adjacency lists. show and getMinDistance clear routeMap, let
 * the recursive run fill it with one path string per total cost, then take the smallest key. run
 * keeps the current path in reachedWay, pushing on entry and popping before each later return, so
 * a run that finishes normally leaves the list empty. The static writeFile, Now and dateToString
 * helpers append timestamped lines to a daily log file.
 */
package com.wellazo.navigation.map;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Finds routes between cities by depth-first enumeration of every simple path, then picks the one
 * with the smallest summed cost. The graph stays between queries; the routes found do not.
 */
public class OptiRoute {

    /**
     * Adjacency lists keyed by starting city; each Way in a list has from equal to its key, and
     * addRoute keeps at most one Way per from/to pair.
     */
    Map<String, List<Way>> map = new HashMap<>();
    /**
     * 已走过的城市
     */
    List<String> reachedWay = new ArrayList<String>();
    /**
     * 路径映射
     */
    Map<Integer, String> routeMap = new HashMap<Integer, String>();
    /**
     * 最短时间
     */
    int shortestTime = 0;

    /**
     *
     * @param city1
     * 起点
     * @param city2
     * 终点
     * @param cost
     * 时间
     * @param lxlx
     * 联系类型 1：有向边 0：无向边
     */
    public void addRoute(String city1, String city2, int cost, int lxlx) {
        // The first Way stored for a from/to pair wins: adding the same pair again with another
        // cost is ignored, so changing a cost needs removeRoute first.
        List<Way> cityList1 = map.get(city1);
        if (cityList1 == null) {
            cityList1 = new ArrayList<Way>();
            map.put(city1, cityList1);
        }
        Way way1 = new Way();
        way1.from = city1;
        way1.to = city2;
        way1.cost = cost;
        if(!isContains(cityList1,way1)){
            cityList1.add(way1);
        }
        // Any lxlx other than 1 also adds the reverse edge, so every value besides 1 acts as
        // undirected.
        if (lxlx == 1) {
            // 有向边直接返回
            return;
        }

        List<Way> cityList2 = map.get(city2);
        if (cityList2 == null) {
            cityList2 = new ArrayList<Way>();
            map.put(city2, cityList2);
        }
        Way way2 = new Way();
        way2.from = city2;
        way2.to = city1;
        way2.cost = cost;
        if(!isContains(cityList2,way2)){
            cityList2.add(way2);
        }
    }

    /**
     * 判断列表中是否已有起点、终点相同的路径
     *
     * @param cityList
     * 路径列表
     * @param way
     * 待判断的路径
     */
    private boolean isContains(List<Way> cityList , Way way) {
        boolean res = false;
        for (Way temp : cityList) {
            if (temp.from.equals(way.from)&&temp.to.equals(way.to)) {
                res = true;
                break;
            }
        }
        return res;
    }

    /**
     * Matches edges in both directions in each city's list, so a directed edge added with lxlx 1
     * goes as well; the cities stay as keys, possibly with empty lists.
     */
    public void removeRoute(String city1,String city2){
        List<Way> cityList1 = map.get(city1);
        if(cityList1!=null){
            for (int i = 0; i < cityList1.size(); i++) {
                Way way1 = cityList1.get(i);
                if((way1.from.equals(city1)&&way1.to.equals(city2))||(way1.from.equals(city2)&&way1.to.equals(city1))){
                    cityList1.remove(way1);
                }
            }
            map.put(city1,cityList1);
        }
        List<Way> cityList2 = map.get(city2);
        if(cityList2!=null){
            for (int i = 0; i < cityList2.size(); i++) {
                Way way1 = cityList2.get(i);
                if((way1.from.equals(city1)&&way1.to.equals(city2))||(way1.from.equals(city2)&&way1.to.equals(city1))){
                    cityList2.remove(way1);
                }
            }
            map.put(city2,cityList2);
        }
    }

    /**
     * 递归查找路径
     *
     * @param from
     * 当前位置
     * @param to
     * 终点
     */
    public void run(String from, String to) {
        int tempTime = 0;
        // 如果该城市已走过，则结束这次方法
        if (reachedWay.contains(from)) {
            return;
        }
        // This push and the cycle check above make reachedWay the current simple path; every exit
        // after the push removes this element again.
        reachedWay.add(from);
        if (reachedWay.size() > 1) {
            // The whole path's cost is summed again on each call: the edge from path[0] to path[1]
            // here, then each edge from path[i] to path[i+1] in the loop below. With main's graph,
            // 京|沪|汉 costs 4 + 3 = 7, while the directed edge 京|汉 costs 10. path[0] always has a
            // list here, because the path only grew through its edges.
            List<Way> initList = map.get(reachedWay.get(0));
            int l = initList.size();
            for (int j = 0; j < l; j++) {
                Way w = initList.get(j);
                if (w.to.equals(reachedWay.get(1)))
                    tempTime += w.cost;
            }
            int size = reachedWay.size();
            for (int i = 1; i < size; i++) { // 依次路过的城市
                List<Way> toList = map.get(reachedWay.get(i));
                if(toList!=null){
                    int len = toList.size();
                    for (int j = 0; j < len; j++) { // 计算距离的城市
                        Way w = toList.get(j);
                        if ((i + 1) < size && w.to.equals(reachedWay.get(i + 1))) {
                            tempTime += w.cost;
                        }
                    }
                }
            }
        }
        // 如果当前城市等于终点，记录该条路径
        if (from.equals(to)) {
            // Cities are joined with '|', e.g. 京|沪|汉; if the first call already has from equal to
            // to, the route is that one city with cost 0.
            StringBuffer route = new StringBuffer(reachedWay.get(0));
            int size = reachedWay.size();
            for (int i = 1; i < size; i++) {
                String ways = reachedWay.get(i);
                route.append("|"+ways);
            }
            // Keyed by total time, so a later route with the same total replaces an earlier one.
            routeMap.put(tempTime, route.toString());
            // The target is popped and never expanded, so no recorded route passes through it.
            reachedWay.remove(reachedWay.size() - 1);
            return;
        }
        // 获取邻接城市
        List<Way> routeList = map.get(from);
        // Neighbours are tried in list order and ones already on the path return at once, so every
        // simple path is explored; the count can grow exponentially with graph size.
        if (routeList != null) {
            for (Way way : routeList) {
                String toCity = way.to;
                // 递归处理邻城
                run(toCity, to);
            }
        }
        reachedWay.remove(reachedWay.size() - 1);
    }

    /**
     * Appends one timestamped line to a per-day file named yyyy-MM-dd.txt under AreaNavi/log on
     * external storage. mkdirs creates the missing folders. IOExceptions are printed and
     * swallowed, so logging never throws.
     */
    public static void writeFile(String text) {
        try {
            String DATABASE_PATH = Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + "/AreaNavi/log";
            File om = new File(DATABASE_PATH);
            if (!om.exists()) {
                om.mkdirs();
            }
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String gbsj = sdf.format(new Date(System.currentTimeMillis()));
            File saveFile = new File(DATABASE_PATH, gbsj + ".txt");
            if (!saveFile.exists()) {
                saveFile.createNewFile();
            }
            Writer newFile = new BufferedWriter(new FileWriter(saveFile, true));
            newFile.write(Now() + "  " + text);
            newFile.write("\r\n");
            newFile.flush();
            newFile.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String Now() {
        return dateToString(new Date(), "yyyy-MM-dd HH:mm:ss");
    }

    public static String dateToString(Date time, String format) {

        // A new formatter on each call means no SimpleDateFormat instance is shared between
        // callers.
        SimpleDateFormat formatter = new SimpleDateFormat(format); // 如 "yyyy-MM-dd HH:mm:ss"

        return formatter.format(time);
    }
    /**
     * Returns the cheapest path string and logs it to the daily file and logcat. An exception
     * inside run is only logged, and routes collected before it are still used; with no route at
     * all it throws an Exception with message noroad.
     */
    public String show(String city1,String city2) throws Exception{
        routeMap.clear();
        try {
            run(city1, city2);
        } catch (Exception e) {
            writeFile(city1 + "--" + city2 + ":" + e.getMessage());
        }
        Set<Integer> routeKeys= routeMap.keySet();
        if(routeKeys.size()==0){
            throw new Exception("noroad");
        }else{
            Object[] times = routeKeys.toArray();
            // Key order in a HashMap is arbitrary, so the minimum comes from a linear scan.
            int shortestTime=(int)times[0];
            for (int i = 0; i < times.length; i++) {
                if((int)times[i]<shortestTime){
                    shortestTime=(int)times[i];
                }
            }
            writeFile(city1+"到"+city2+"的最短路径为：\n"+routeMap.get(shortestTime)+"距离："+shortestTime);
            Log.i("最短路径","\n最短路径为：\n"+routeMap.get(shortestTime)+"\t用时："+shortestTime);
            return routeMap.get(shortestTime);
        }
    }

    private String shortestLine;
    /**
     * Same search as show, but returns -1 instead of throwing when no route exists, and stores the
     * winning path in shortestLine instead of logging it.
     */
    public double getMinDistance(String city1,String city2) throws Exception{
        routeMap.clear();

        try {
            long sysDate1 = System.currentTimeMillis();// 开始时间
            run(city1, city2);
            long sysDate2 = System.currentTimeMillis();// 结束时间
            // The millisecond difference is integer-divided by 1000, so any search under one
            // second prints 0.
            System.out.print(((sysDate2-sysDate1)/1000)+"******************************");
        } catch (Exception e) {
            writeFile(city1 + "--" + city2 + ":" + e.getMessage());
        }
        Set<Integer> routeKeys= routeMap.keySet();
        if(routeKeys.size()==0){
            return -1;
        }else{
            Object[] times = routeKeys.toArray();
            int shortestTime=(int)times[0];
            for (int i = 0; i < times.length; i++) {
                if((int)times[i]<shortestTime){
                    shortestTime=(int)times[i];
                }
            }
            shortestLine= routeMap.get(shortestTime);
            return shortestTime;
        }
    }

    /**
     * Null until getMinDistance has found a route; a later call that finds none returns -1 and
     * leaves the previous path here.
     */
    public String getShortestLine(){
        return shortestLine;
    }
    /***
     * 城市节点建立
     */
    public class Way {
        /**
         * 起点
         */
        String from;
        /**
         * 终点
         */
        String to;
        /**
         * 耗费时间
         */
        int cost;
    }

    /**
     * Builds a sample graph, with 京 to 汉 as the only directed edge, and runs no query.
     */
    public static void main(String[] args) {

        OptiRoute map = new OptiRoute();
        map.addRoute("京", "汉", 10,1);
        map.addRoute("京", "沪", 4,0);
        map.addRoute("京", "乌", 36,0);
        map.addRoute("汉", "沪", 3,0);
        map.addRoute("汉", "乌", 18,0);
        map.addRoute("汉", "渝", 7,0);
        map.addRoute("圳", "汉", 3,0);
        map.addRoute("圳", "沪", 4,0);
        map.addRoute("圳", "乌", 45,0);
        map.addRoute("圳", "渝", 16,0);
    }
}
