/*
 * Starts a YardServer on port 0 over stubs/yard/yard.json, reads back the port it got and fetches
 * one yard's getAllForAndroid reply through ConnectServer. The server is stopped in finally, even
 * when the fetch or the parsing fails. Each JSON array becomes a map from a record's key field to
 * all of that record's fields as strings.
 */
package com.wellazo.navigation.map;

import com.wellazo.navigation.business.ConnectServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

import yard.YardServer;

/**
 * A yard's data as the app holds it: fetched from a started stand-in server (getAllForAndroid) and
 * parsed into the maps the start screen's sync fills, each record's fields as text.
 */
class YardData {
	/**
	 * Each map is keyed by id, except dwxxMap (keyed by mass_num) and MarkMap (keyed by markid).
	 */
	HashMap<String, HashMap<String, String>> dcxxMap, dwxxMap, LkxxMap, LxxxMap, MarkMap;

	YardData(String yardid) throws Exception {
		YardServer server = new YardServer(0, new File("stubs/yard/yard.json"));
		server.start();
		try {
			JSONObject json = new JSONObject(new ConnectServer().getContent("http://127.0.0.1:" + server.getPort()
					+ "/DHGL/getAllForAndroid?cph=&yardid=" + yardid));
			dcxxMap = records(json.getJSONArray("dcArray"), "id");
			dwxxMap = records(json.getJSONArray("massArray"), "mass_num");
			LkxxMap = records(json.getJSONArray("keypointArray"), "id");
			LxxxMap = records(json.getJSONArray("routeArray"), "id");
			MarkMap = records(json.getJSONArray("markArray"), "markid");
		} finally {
			server.stop();
		}
	}

	private static HashMap<String, HashMap<String, String>> records(JSONArray array, String key) throws Exception {
		HashMap<String, HashMap<String, String>> map = new HashMap<String, HashMap<String, String>>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject record = array.getJSONObject(i);
			HashMap<String, String> fields = new HashMap<String, String>();
			Iterator<String> names = record.keys();
			while (names.hasNext()) {
				String name = names.next();
				// Values go through toString, so numbers are stored in Java's text form.
				fields.put(name, record.get(name).toString());
			}
			// A repeated key replaces the earlier record.
			map.put(record.get(key).toString(), fields);
		}
		return map;
	}

	/** The key point's position, longitude as x. */
	cn.braverex.gridgis.geometry.Point node(int id) {
		HashMap<String, String> n = LkxxMap.get(String.valueOf(id));
		// An id absent from the key points gives a NullPointerException.
		return new cn.braverex.gridgis.geometry.Point(Double.parseDouble(n.get("longitude")), Double.parseDouble(n.get("latitude")));
	}
}
