// Stand-in for the yard navigation app's own server (outside code that cannot be had): serves the yard data, takes GPS reports, notices and bill updates, and the version and help pages, under /DHGL/ on loopback.
package yard;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's server on a loopback port. Its world comes from one JSON data file (yard.json): yards,
 * berths, key points, roads, areas, marks, gate prompts, bills, settings and the offered version.
 * GPS reports, notices and bill send states live in memory for the server's lifetime. HTTP is read
 * off a plain socket because the app puts the car number unencoded into its URLs (raw UTF-8 in the
 * request line), which the JDK's built-in HTTP server refuses.
 */
public class YardServer {
	public static final String PROJECT = "DHGL";

	private final int port;
	private final Map<String, Object> data;
	private final List<Map<String, Object>> gpsReports = new ArrayList<>();
	private final List<Map<String, Object>> notices = new ArrayList<>();
	/** Each request served: "path {params} -> answer", the answer cut to 160 characters. */
	public final List<String> requests = java.util.Collections.synchronizedList(new ArrayList<>());
	private ServerSocket server;

	@SuppressWarnings("unchecked")
	public YardServer(int port, File dataFile) {
		this.port = port;
		try {
			this.data = (Map<String, Object>) new Json(Files.readString(dataFile.toPath(), StandardCharsets.UTF_8)).value();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void start() {
		try {
			server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		ServerSocket listening = server;
		Thread acceptor = new Thread(() -> {
			while (!listening.isClosed()) {
				try {
					Socket s = listening.accept();
					Thread t = new Thread(() -> serve(s), "yard-request");
					t.setDaemon(true);
					t.start();
				} catch (IOException closed) {
					// stop() closed the socket
				}
			}
		}, "yard-server");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public void stop() {
		try {
			if (server != null) server.close();
		} catch (IOException ignored) {
		}
		server = null;
	}

	public int getPort() {
		return server != null ? server.getLocalPort() : port;
	}

	public static void main(String[] args) throws InterruptedException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		File file = new File(args.length > 1 ? args[1] : "stubs/yard/yard.json");
		YardServer s = new YardServer(port, file);
		s.start();
		Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
		System.out.println("YardServer on http://127.0.0.1:" + s.getPort() + "/" + PROJECT + "/ with " + file);
		Thread.currentThread().join(); // serve until the process is stopped
	}

	// ---- dispatch ----

	/** One request per connection: read it, answer it, close. */
	private void serve(Socket s) {
		try (s; InputStream in = new BufferedInputStream(s.getInputStream()); OutputStream out = s.getOutputStream()) {
			s.setSoTimeout(10000);
			String[] head = readHead(in).split("\r\n");
			String[] line = head[0].split(" ");
			String method = line[0], target = line[1];
			int len = 0;
			boolean chunked = false;
			for (int i = 1; i < head.length; i++) {
				String h = head[i].toLowerCase();
				if (h.startsWith("content-length:")) len = Integer.parseInt(h.substring(15).trim());
				if (h.startsWith("transfer-encoding:") && h.contains("chunked")) chunked = true;
			}
			byte[] body = chunked ? readChunked(in) : in.readNBytes(len);
			Map<String, String> p = new LinkedHashMap<>();
			int q = target.indexOf('?');
			parseForm(q < 0 ? null : target.substring(q + 1), p);
			if ("POST".equals(method)) parseForm(new String(body, StandardCharsets.UTF_8), p);
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			handle(q < 0 ? target : target.substring(0, q), p, answer);
			String text = answer.toString(StandardCharsets.UTF_8);
			String shown = text.contains("\r\nContent-Type: application/vnd") ? "(the update file)" : text.substring(text.indexOf("\r\n\r\n") + 4);
			requests.add((q < 0 ? target : target.substring(0, q)) + " " + p + " -> " + (shown.length() > 160 ? shown.substring(0, 160) + "…" : shown));
			answer.writeTo(out);
		} catch (IOException | RuntimeException e) {
			// a broken or malformed request gets no answer; the connection is closed
		}
	}

	private synchronized void handle(String fullPath, Map<String, String> p, OutputStream out) throws IOException {
		String prefix = "/" + PROJECT + "/";
		if (!fullPath.startsWith(prefix)) {
			send(out, 404, "text/plain;charset=UTF-8", ("no such path: " + fullPath).getBytes(StandardCharsets.UTF_8));
			return;
		}
		try {
			String path = fullPath.substring(prefix.length());
			Map<String, Object> version = map(data.get("version"));
			switch (path) {
				case "getAllForAndroid": json(out, getAll(p)); break;
				case "saveGps": json(out, saveGps(p)); break;
				case "getGps": json(out, ok("gpsArray", select(gpsReports, "cph", p.get("cph")))); break;
				case "msgForAndroid.do": json(out, msg(p)); break;
				case "getUnSendBill": json(out, bills(p, false)); break;
				case "updateBillSendStatus": json(out, bills(p, true)); break;
				case "version/versioninfo.xml":
					send(out, 200, "text/xml;charset=UTF-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<update>\n"
							+ "  <version>" + str(version.get("code")) + "</version>\n"
							+ "  <name>" + str(version.get("name")) + "</name>\n"
							+ "  <url>" + str(version.get("url")) + "</url>\n</update>\n").getBytes(StandardCharsets.UTF_8));
					break;
				case "version/help.html": send(out, 200, "text/html;charset=UTF-8", helpPage()); break;
				case "version/statement.html": send(out, 200, "text/html;charset=UTF-8", statementPage()); break;
				default:
					if (path.equals(str(version.get("url")))) {
						// The offered update file: a generated payload of the size the data names.
						byte[] file = new byte[Integer.parseInt(str(version.get("size")))];
						for (int i = 0; i < file.length; i++) file[i] = (byte) (i * 31 + 7);
						send(out, 200, "application/vnd.android.package-archive", file);
					} else {
						send(out, 404, "text/plain;charset=UTF-8", ("no such path: " + path).getBytes(StandardCharsets.UTF_8));
					}
			}
		} catch (RuntimeException e) {
			json(out, fail("服务器处理异常:" + e));
		}
	}

	// ---- endpoints ----

	/** The yard's world for yardid: all yard outlines, and this yard's berths, graph, areas, marks, prompts, the car's bills, settings. */
	private Map<String, Object> getAll(Map<String, String> p) {
		String yardid = p.get("yardid");
		if (yard(yardid) == null) return fail("堆场(" + yardid + ")不存在，无法获取堆场数据");
		Map<String, Object> r = ok();
		List<Object> dcs = new ArrayList<>();
		for (Object y : list("dcArray")) dcs.add(withVertices(map(y), "vertex_count", "vertex%d_long", "vertex%d_latitude"));
		r.put("dcArray", dcs);
		List<Object> berths = new ArrayList<>();
		for (Map<String, Object> b : select(list("massArray"), "dcid", yardid)) berths.add(withVertices(b, "vertex_count", "vertex%d_long", "vertex%d_latitude"));
		r.put("massArray", berths);
		// Roads of the yard and those that leave it (their far nodes come along so every road has both ends).
		List<Map<String, Object>> nodes = select(list("keypointArray"), "dcid", yardid);
		List<String> yardNodes = new ArrayList<>(), nodeIds = new ArrayList<>();
		for (Map<String, Object> n : nodes) yardNodes.add(str(n.get("id")));
		nodeIds.addAll(yardNodes);
		List<Object> roads = new ArrayList<>();
		for (Object o : list("routeArray")) {
			Map<String, Object> road = map(o);
			String from = str(road.get("beginpid")), to = str(road.get("endpid"));
			if (yardid.equals(str(road.get("dcid"))) || yardNodes.contains(from) || yardNodes.contains(to)) {
				roads.add(road);
				for (String end : new String[] {from, to}) {
					if (!nodeIds.contains(end)) {
						nodeIds.add(end);
						nodes.addAll(select(list("keypointArray"), "id", end));
					}
				}
			}
		}
		// The app takes the first key point's id as the graph size, so the highest id goes first.
		nodes.sort((a, b) -> Integer.compare(Integer.parseInt(str(b.get("id"))), Integer.parseInt(str(a.get("id")))));
		r.put("keypointArray", nodes);
		r.put("routeArray", roads);
		List<Object> areas = new ArrayList<>();
		for (Map<String, Object> a : select(list("qyxxArray"), "dcid", yardid)) areas.add(withVertices(a, "zbs", "jd%d", "wd%d"));
		r.put("qyxxArray", areas);
		r.put("markArray", select(list("markArray"), "dcid", yardid));
		r.put("ddyytsArray", select(list("ddyytsArray"), "dcid", yardid));
		r.put("billArray", select(select(list("billArray"), "dcid", yardid), "cph", p.getOrDefault("cph", "")));
		for (Map.Entry<String, Object> e : map(data.get("settings")).entrySet()) r.put(e.getKey(), str(e.getValue()));
		return r;
	}

	private Map<String, Object> saveGps(Map<String, String> p) {
		String yardid = p.get("yardid"), cph = p.get("cph");
		if (yard(yardid) == null) return fail("堆场(" + yardid + ")不存在");
		if (cph == null || cph.isEmpty()) return fail("车牌号不能为空");
		Map<String, Object> g = new LinkedHashMap<>();
		try {
			g.put("cph", cph);
			g.put("yardid", yardid);
			g.put("yhid", p.getOrDefault("yhid", ""));
			g.put("lon", new Num(String.valueOf(Double.parseDouble(p.get("lon")))));
			g.put("lat", new Num(String.valueOf(Double.parseDouble(p.get("lat")))));
			g.put("speed", new Num(String.valueOf(Double.parseDouble(p.get("speed")))));
		} catch (RuntimeException e) {
			return fail("位置或速度无效");
		}
		g.put("isOverSpeed", "true".equals(p.get("isOverSpeed")));
		g.put("time", now());
		gpsReports.add(g);
		return ok("count", select(gpsReports, "cph", cph).size());
	}

	private Map<String, Object> msg(Map<String, String> p) {
		String yardid = p.get("yardid"), cph = p.get("cph");
		if ("getMddwMsg".equals(p.get("method"))) return ok("msgArray", select(notices, "cph", cph));
		if (!"sendMddwMsg".equals(p.get("method"))) return fail("未知的方法:" + p.get("method"));
		if (cph == null || cph.isEmpty()) return fail("车牌号不能为空，无法通知管理人员");
		if (yard(yardid) == null) return fail("堆场(" + yardid + ")不存在，无法通知管理人员");
		Map<String, Object> n = new LinkedHashMap<>();
		n.put("id", notices.size() + 1);
		n.put("yardid", yardid);
		n.put("cph", cph);
		n.put("mddw", p.getOrDefault("mddw", ""));
		n.put("index", p.getOrDefault("index", ""));
		n.put("time", now());
		notices.add(n);
		return ok("msgId", n.get("id"));
	}

	/** The car's unsent bills in the yard; with markSent they are marked sent and counted. */
	private Map<String, Object> bills(Map<String, String> p, boolean markSent) {
		String yardid = p.get("yardid"), cph = p.get("cph");
		if (yard(yardid) == null) return fail("堆场(" + yardid + ")不存在");
		if (cph == null || cph.isEmpty()) return fail("车牌号不能为空");
		List<Map<String, Object>> unsent = select(select(select(list("billArray"), "dcid", yardid), "cph", cph), "sendStatus", "0");
		if (!markSent) return ok("billArray", unsent);
		for (Map<String, Object> b : unsent) b.put("sendStatus", new Num("1"));
		return ok("count", unsent.size());
	}

	private byte[] helpPage() {
		StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>使用帮助</title></head><body><h3>使用帮助</h3><ol>"
				+ "<li>在地图页输入箱区、关键点或标记，点击导航，按语音提示行驶。</li>"
				+ "<li>偏离路线超过" + str(map(data.get("settings")).get("reDesignRange")) + "米将重新规划路线；超过道路限速会有语音提醒。</li>"
				+ "<li>装车完毕后点击出口导航，驶向出口。</li></ol><h4>堆场</h4><ul>");
		for (Object y : list("dcArray")) {
			String id = str(map(y).get("id"));
			sb.append("<li>").append(esc(str(map(y).get("dc_num")))).append("：箱区");
			for (Map<String, Object> b : select(list("massArray"), "dcid", id)) sb.append(' ').append(esc(str(b.get("mass_num"))));
			sb.append("</li>");
		}
		return sb.append("</ul></body></html>").toString().getBytes(StandardCharsets.UTF_8);
	}

	private byte[] statementPage() {
		StringBuilder names = new StringBuilder();
		for (Object y : list("dcArray")) names.append(names.length() > 0 ? "、" : "").append(esc(str(map(y).get("dc_num"))));
		return ("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>免责声明</title></head><body><h3>免责声明</h3>"
				+ "<p>本应用为" + names + "内的车辆提供行驶导航，路线与语音提示仅供参考，请以现场标志、道闸和管理人员指挥为准。</p>"
				+ "<p>使用中上报的位置与车速仅用于港区车辆调度。</p></body></html>").getBytes(StandardCharsets.UTF_8);
	}

	// ---- data helpers ----

	private Map<String, Object> yard(String yardid) {
		List<Map<String, Object>> y = select(list("dcArray"), "id", yardid);
		return y.isEmpty() ? null : y.get(0);
	}

	@SuppressWarnings("unchecked")
	private List<Object> list(String key) {
		return (List<Object>) data.get(key);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> map(Object o) {
		return (Map<String, Object>) o;
	}

	/** Records whose field equals value (compared as text); a null value matches every record. */
	private static List<Map<String, Object>> select(List<?> records, String field, String value) {
		List<Map<String, Object>> r = new ArrayList<>();
		for (Object o : records) {
			if (value == null || value.equals(str(map(o).get(field)))) r.add(map(o));
		}
		return r;
	}

	/** A copy of the record with its "vertices" list spelled out as the app's six numbered vertex fields ("" when unused). */
	private static Map<String, Object> withVertices(Map<String, Object> rec, String countKey, String lonKey, String latKey) {
		Map<String, Object> r = new LinkedHashMap<>(rec);
		List<?> v = (List<?>) r.remove("vertices");
		r.put(countKey, v.size());
		for (int i = 1; i <= 6; i++) {
			r.put(String.format(lonKey, i), i <= v.size() ? ((List<?>) v.get(i - 1)).get(0) : "");
			r.put(String.format(latKey, i), i <= v.size() ? ((List<?>) v.get(i - 1)).get(1) : "");
		}
		return r;
	}

	private static Map<String, Object> ok(Object... kv) {
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("isTrue", true);
		r.put("errMsg", "");
		for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
		return r;
	}

	private static Map<String, Object> fail(String msg) {
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("isTrue", false);
		r.put("errMsg", msg);
		return r;
	}

	private static String str(Object o) {
		return o instanceof Num ? ((Num) o).text : String.valueOf(o);
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	// ---- HTTP helpers ----

	/** The request line and headers, up to the blank line, read as UTF-8. */
	private static String readHead(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c, matched = 0;
		while (matched < 4 && (c = in.read()) >= 0) {
			b.write(c);
			matched = (c == (matched % 2 == 0 ? '\r' : '\n')) ? matched + 1 : (c == '\r' ? 1 : 0);
		}
		return b.toString(StandardCharsets.UTF_8);
	}

	private static byte[] readChunked(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int size; (size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in)) b.write(in.readNBytes(size));
		readLine(in);
		return b.toByteArray();
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int c; (c = in.read()) >= 0 && c != '\n';) if (c != '\r') sb.append((char) c);
		return sb.toString();
	}

	private static void parseForm(String s, Map<String, String> p) {
		if (s == null) return;
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
			p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	private static void json(OutputStream out, Object answer) throws IOException {
		StringBuilder sb = new StringBuilder();
		Json.write(answer, sb);
		send(out, 200, "application/json;charset=UTF-8", sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(OutputStream out, int code, String type, byte[] body) throws IOException {
		out.write(("HTTP/1.1 " + code + (code == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + type
				+ "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		out.write(body);
		out.flush();
	}

	// ---- minimal JSON ----

	/** A JSON number kept as its text, so ids and coordinates go back out exactly as written. */
	static final class Num {
		final String text;

		Num(String text) {
			this.text = text;
		}
	}

	/** Reads JSON into LinkedHashMap / ArrayList / String / Num / Boolean / null, and writes those back. */
	static final class Json {
		private final String s;
		private int i;

		Json(String s) {
			this.s = s;
		}

		Object value() {
			skip();
			char c = s.charAt(i);
			if (c == '{') {
				Map<String, Object> m = new LinkedHashMap<>();
				i++;
				skip();
				if (s.charAt(i) == '}') { i++; return m; }
				do {
					skip();
					String k = string();
					skip();
					expect(':');
					m.put(k, value());
					skip();
				} while (s.charAt(i++) == ',');
				if (s.charAt(i - 1) != '}') throw new IllegalArgumentException("bad JSON object at " + i);
				return m;
			}
			if (c == '[') {
				List<Object> l = new ArrayList<>();
				i++;
				skip();
				if (s.charAt(i) == ']') { i++; return l; }
				do {
					l.add(value());
					skip();
				} while (s.charAt(i++) == ',');
				if (s.charAt(i - 1) != ']') throw new IllegalArgumentException("bad JSON array at " + i);
				return l;
			}
			if (c == '"') return string();
			for (String w : new String[] {"true", "false", "null"}) {
				if (s.startsWith(w, i)) {
					i += w.length();
					return w.equals("null") ? null : Boolean.valueOf(w);
				}
			}
			int start = i;
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
			if (start == i) throw new IllegalArgumentException("bad JSON value at " + i);
			return new Num(s.substring(start, i));
		}

		private String string() {
			expect('"');
			StringBuilder sb = new StringBuilder();
			for (char c; (c = s.charAt(i++)) != '"';) {
				if (c != '\\') { sb.append(c); continue; }
				char e = s.charAt(i++);
				switch (e) {
					case 'n': sb.append('\n'); break;
					case 't': sb.append('\t'); break;
					case 'r': sb.append('\r'); break;
					case 'b': sb.append('\b'); break;
					case 'f': sb.append('\f'); break;
					case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
					default: sb.append(e);
				}
			}
			return sb.toString();
		}

		private void expect(char c) {
			if (s.charAt(i++) != c) throw new IllegalArgumentException("expected " + c + " at " + (i - 1));
		}

		private void skip() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
		}

		static void write(Object o, StringBuilder sb) {
			if (o instanceof Map) {
				sb.append('{');
				boolean first = true;
				for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
					if (!first) sb.append(',');
					first = false;
					write(String.valueOf(e.getKey()), sb);
					sb.append(':');
					write(e.getValue(), sb);
				}
				sb.append('}');
			} else if (o instanceof List) {
				sb.append('[');
				boolean first = true;
				for (Object v : (List<?>) o) {
					if (!first) sb.append(',');
					first = false;
					write(v, sb);
				}
				sb.append(']');
			} else if (o instanceof String) {
				sb.append('"');
				for (char c : ((String) o).toCharArray()) {
					if (c == '"' || c == '\\') sb.append('\\').append(c);
					else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
					else sb.append(c);
				}
				sb.append('"');
			} else {
				sb.append(str(o));
			}
		}
	}
}
