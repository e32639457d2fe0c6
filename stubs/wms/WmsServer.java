/*
 * Stands in for the map server the library's WMSLayer and TileLayer talk to: an OGC WMS 1.1.1
 * (GetMap, GetFeatureInfo) and WFS 1.1.0 (DescribeFeatureType, GetFeature, Transaction,
 * GetFeatureWithLock) server in GeoServer's manner, at /geoserver/wms and /geoserver/wfs, and an
 * XYZ tile service, /tiles/{z}/{x}/{y}.png over EPSG:3857's world square. Its feature types are
 * read from a plain data file (features.txt, EPSG:3857 metres) at the start; transactions change
 * them in memory. Every answer is computed from the data and the request. It listens on loopback:
 *   java -cp target/classes wms.WmsServer [port] [data file]
 */
package wms;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The constructor loads the feature types once, and start hands each accepted connection to serve.
 * serve reads the request line, the headers and a Content-Length body, then passes them to answer.
 * answer is synchronized, so transactions that change the features lists, GetFeatureWithLock's
 * lock counter, and the reads that draw or query those lists run one at a time. answer picks the
 * operation by path and REQUEST; render, featureInfo, describe, collection or transaction then
 * builds the reply, with the geometry helpers below doing the spatial tests. Unlike GeoServer, the
 * SRS, FORMAT, STYLES and INFO_FORMAT parameters are never read: coordinates are always taken as
 * EPSG:3857 metres, maps are always PNG and feature info is always plain text.
 */
public class WmsServer {
	static final String PREFIX = "gis", NAMESPACE = "http://localhost/gis";
	private static final double WORLD = 20037508.342789244;
	private static final String LINE = "--------------------------------------------\n";
	/** GetMap's colours: polygons' fill and edge, lines, points */
	public static final int FILL = 0x33aa33, EDGE = 0x116611, ROAD = 0x3355cc, POINT = 0xcc2222;

	/** a geometry: its GML type and parts, each x, y, x, y, ... (see features.txt) */
	static class Geom {
		String type;
		List<double[]> parts = new ArrayList<>();
	}

	static class Feature {
		int id;
		String[] values;
		Geom geom;
	}

	static class FeatureType {
		String name, geometry, geometryField;
		String[] fields;
		List<Feature> features = new ArrayList<>();
		int nextId = 1;
	}

	private final Map<String, FeatureType> types = new LinkedHashMap<>();
	private ServerSocket server;
	private int locks;

	public WmsServer(String dataFile) throws IOException {
		FeatureType type = null;
		for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#"))
				continue;
			if (line.startsWith("layer ")) {
				String[] words = line.split(" ");
				type = new FeatureType();
				type.name = words[1];
				type.geometry = words[2];
				type.fields = words[3].split(",");
				type.geometryField = words.length > 4 ? words[4] : "the_geom";
				types.put(type.name, type);
				continue;
			}
			String[] f = line.split("\\|");
			Feature feature = new Feature();
			feature.id = Integer.parseInt(f[0]);
			feature.values = Arrays.copyOfRange(f, 1, f.length - 1);
			feature.geom = new Geom();
			feature.geom.type = type.geometry;
			for (String part : f[f.length - 1].split(";"))
				feature.geom.parts.add(numbers(part.replace(',', ' ')));
			type.features.add(feature);
			type.nextId = Math.max(type.nextId, feature.id + 1);
		}
	}

	/**
	 * Listens on the loopback port (0: a free one) and answers each connection on a thread of its
	 * own; the port.
	 */
	public int start(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					new Thread(() -> serve(socket)).start();
				} catch (IOException e) {
				}
			}
		});
		accept.setDaemon(true);
		accept.start();
		return server.getLocalPort();
	}

	public void stop() throws IOException {
		server.close();
	}

	public static void main(String[] args) throws Exception {
		WmsServer server = new WmsServer(args.length > 1 ? args[1] : "stubs/wms/features.txt");
		String root = "http://127.0.0.1:" + server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("WMS " + root + "/geoserver/wms, WFS " + root + "/geoserver/wfs, tiles " + root + "/tiles/{z}/{x}/{y}.png");
		Thread.currentThread().join();
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			InputStream in = new BufferedInputStream(s.getInputStream());
			// the request line: method, target and version; a target holds no space
			String line = readLine(in);
			if (line == null)
				return;
			String[] words = line.split(" ", -1);
			if (words.length != 3) {
				s.getOutputStream().write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				return;
			}
			String method = words[0], target = words[1];
			int length = 0;
			for (String header; (header = readLine(in)) != null && !header.isEmpty();)
				if (header.toLowerCase().startsWith("content-length:"))
					length = Integer.parseInt(header.substring(15).trim());
			// Only Content-Length sizes the body; a chunked request body is not decoded as a real
			// HTTP server would, so it arrives here as zero bytes.
			byte[] body = in.readNBytes(length);
			String[] type = { "text/xml" };
			byte[] content;
			try {
				content = answer(method, target, body, type);
			} catch (Exception e) {
				// Every failure, WFS requests included, is answered with HTTP 200 and a WMS
				// ServiceExceptionReport, where GeoServer answers a WFS 1.1.0 request with an
				// ows:ExceptionReport.
				type[0] = "application/vnd.ogc.se_xml";
				content = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ServiceExceptionReport version=\"1.1.1\"><ServiceException>"
						+ escape(String.valueOf(e.getMessage())) + "</ServiceException></ServiceExceptionReport>").getBytes(StandardCharsets.UTF_8);
			}
			OutputStream out = s.getOutputStream();
			out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + type[0] + "\r\nContent-Length: " + content.length
					+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			out.write(content);
			out.flush();
		} catch (IOException e) {
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1 && b != '\n')
			if (b != '\r')
				line.write(b);
		return b == -1 && line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
	}

	synchronized byte[] answer(String method, String target, byte[] body, String[] type) throws Exception {
		int q = target.indexOf('?');
		String path = q < 0 ? target : target.substring(0, q);
		Map<String, String> p = new HashMap<>();
		if (q >= 0) {
			for (String pair : target.substring(q + 1).split("&")) {
				int eq = pair.indexOf('=');
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				try {
					value = URLDecoder.decode(value, StandardCharsets.UTF_8);
				} catch (IllegalArgumentException e) {
					// not percent-encoded: taken as it came
				}
				p.put((eq < 0 ? pair : pair.substring(0, eq)).toUpperCase(), value);
			}
		}
		if (path.startsWith("/tiles/")) {
			String[] zxy = path.substring(7).replace(".png", "").split("/");
			double size = 2 * WORLD / (1 << Integer.parseInt(zxy[0]));
			double x = -WORLD + Integer.parseInt(zxy[1]) * size, y = WORLD - Integer.parseInt(zxy[2]) * size;
			type[0] = "image/png";
			return render(new ArrayList<>(types.values()), new double[] { x, y - size, x + size, y }, 256, 256);
		}
		String request = p.getOrDefault("REQUEST", "");
		if (path.endsWith("/wms") && request.equalsIgnoreCase("GetMap")) {
			List<FeatureType> layers = new ArrayList<>();
			for (String name : p.get("LAYERS").split(","))
				layers.add(type(name));
			type[0] = "image/png";
			return render(layers, numbers(p.get("BBOX").replace(',', ' ')), Integer.parseInt(p.get("WIDTH")), Integer.parseInt(p.get("HEIGHT")));
		}
		if (path.endsWith("/wms") && request.equalsIgnoreCase("GetFeatureInfo")) {
			type[0] = "text/plain";
			return featureInfo(p).getBytes(StandardCharsets.UTF_8);
		}
		if (path.endsWith("/wfs") && request.equalsIgnoreCase("DescribeFeatureType"))
			return describe(type(p.get("TYPENAME"))).getBytes(StandardCharsets.UTF_8);
		if (path.endsWith("/wfs") && request.equalsIgnoreCase("GetFeatureWithLock")) {
			Element filter = parse(p.get("FILTER").getBytes(StandardCharsets.UTF_8));
			return collection(List.of(type(p.get("TYPENAME"))), List.of(filter), Integer.parseInt(p.getOrDefault("MAXFEATURES", "1000000")), "lock" + ++locks)
					.getBytes(StandardCharsets.UTF_8);
		}
		if (path.endsWith("/wfs") && method.equals("POST")) {
			Element root = parse(body);
			if (root.getLocalName().equals("Transaction"))
				return transaction(root).getBytes(StandardCharsets.UTF_8);
			if (root.getLocalName().equals("GetFeature")) {
				List<FeatureType> queried = new ArrayList<>();
				List<Element> filters = new ArrayList<>();
				for (Element query : children(root)) {
					queried.add(type(query.getAttribute("typeName")));
					filters.add(child(query, "Filter"));
				}
				String max = root.getAttribute("maxFeatures");
				return collection(queried, filters, max.isEmpty() ? 1000000 : Integer.parseInt(max), null).getBytes(StandardCharsets.UTF_8);
			}
		}
		throw new IllegalArgumentException("unknown request " + method + " " + path + " " + request);
	}

	private FeatureType type(String name) {
		FeatureType type = types.get(name.substring(name.indexOf(':') + 1));
		if (type == null)
			throw new IllegalArgumentException("unknown feature type " + name);
		return type;
	}

	/**
	 * The features of the layers in the box, drawn in a PNG of width x height.
	 */
	private static byte[] render(List<FeatureType> layers, double[] box, int width, int height) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width, height);
		g.setStroke(new BasicStroke(3));
		for (FeatureType layer : layers) {
			for (Feature f : layer.features) {
				Path2D.Double path = new Path2D.Double(Path2D.WIND_EVEN_ODD);
				for (double[] part : f.geom.parts) {
					for (int i = 0; i < part.length; i += 2) {
						double x = (part[i] - box[0]) * width / (box[2] - box[0]), y = (box[3] - part[i + 1]) * height / (box[3] - box[1]);
						if (f.geom.type.endsWith("Point"))
							path.append(new Ellipse2D.Double(x - 5, y - 5, 10, 10), false);
						else if (i == 0)
							path.moveTo(x, y);
						else
							path.lineTo(x, y);
					}
				}
				if (polygonal(f.geom)) {
					g.setColor(new Color(FILL));
					g.fill(path);
					g.setColor(new Color(EDGE));
					g.draw(path);
				} else {
					g.setColor(new Color(f.geom.type.endsWith("Point") ? POINT : ROAD));
					if (f.geom.type.endsWith("Point"))
						g.fill(path);
					else
						g.draw(path);
				}
			}
		}
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	/**
	 * GeoServer's text answer: the attributes of the features (FEATURE_COUNT, 1 by default) within
	 * 3 pixels of pixel (X, Y).
	 */
	private String featureInfo(Map<String, String> p) {
		double[] box = numbers(p.get("BBOX").replace(',', ' '));
		double sx = (box[2] - box[0]) / Integer.parseInt(p.get("WIDTH")), sy = (box[3] - box[1]) / Integer.parseInt(p.get("HEIGHT"));
		double x = box[0] + (Integer.parseInt(p.get("X")) + 0.5) * sx, y = box[3] - (Integer.parseInt(p.get("Y")) + 0.5) * sy;
		Geom near = rectangle(x - 3 * sx, y - 3 * sx, x + 3 * sx, y + 3 * sx);
		int count = Integer.parseInt(p.getOrDefault("FEATURE_COUNT", "1"));
		StringBuilder out = new StringBuilder();
		for (String name : p.get("QUERY_LAYERS").split(",")) {
			FeatureType type = type(name);
			boolean first = true;
			for (Feature f : type.features) {
				if (count > 0 && intersects(f.geom, near)) {
					out.append(first ? "Results for FeatureType '" + PREFIX + ":" + type.name + "':\n" : "").append(LINE);
					for (int i = 0; i < type.fields.length; i++)
						out.append(type.fields[i]).append(" = ").append(f.values[i]).append('\n');
					first = false;
					count--;
				}
			}
		}
		return out.length() == 0 ? "no features were found\n" : out.append(LINE).toString();
	}

	private static String describe(FeatureType type) {
		// Every attribute is declared xsd:string whatever its values hold, where GeoServer gives
		// each attribute the type of its column.
		StringBuilder xsd = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:gml=\"http://www.opengis.net/gml\" xmlns:"
				+ PREFIX + "=\"" + NAMESPACE + "\" elementFormDefault=\"qualified\" targetNamespace=\"" + NAMESPACE + "\">\n"
				+ "  <xsd:import namespace=\"http://www.opengis.net/gml\" schemaLocation=\"http://schemas.opengis.net/gml/3.1.1/base/gml.xsd\"/>\n"
				+ "  <xsd:complexType name=\"" + type.name + "Type\">\n    <xsd:complexContent>\n      <xsd:extension base=\"gml:AbstractFeatureType\">\n        <xsd:sequence>\n"
				+ "          <xsd:element name=\"" + type.geometryField + "\" type=\"gml:" + type.geometry + "PropertyType\" minOccurs=\"0\" nillable=\"true\"/>\n");
		for (String field : type.fields)
			xsd.append("          <xsd:element name=\"").append(field).append("\" type=\"xsd:string\" minOccurs=\"0\" nillable=\"true\"/>\n");
		return xsd.append("        </xsd:sequence>\n      </xsd:extension>\n    </xsd:complexContent>\n  </xsd:complexType>\n  <xsd:element name=\"")
				.append(type.name).append("\" substitutionGroup=\"gml:_Feature\" type=\"").append(PREFIX).append(':').append(type.name).append("Type\"/>\n</xsd:schema>\n").toString();
	}

	/**
	 * A GML 3 feature collection of the features of each type that its filter (null: all)
	 * selects, at most max; lockId names the lock of a GetFeatureWithLock (locks are reported, not
	 * enforced).
	 */
	private static String collection(List<FeatureType> queried, List<Element> filters, int max, String lockId) {
		StringBuilder members = new StringBuilder();
		int count = 0;
		for (int q = 0; q < queried.size(); q++) {
			FeatureType type = queried.get(q);
			for (Feature f : type.features) {
				if (count == max || filters.get(q) != null && !matches(type, f, filters.get(q)))
					continue;
				count++;
				members.append("<gml:featureMember><").append(PREFIX).append(':').append(type.name).append(" gml:id=\"").append(type.name).append('.').append(f.id)
						.append("\"><").append(PREFIX).append(':').append(type.geometryField).append('>').append(gml(f.geom)).append("</").append(PREFIX)
						.append(':').append(type.geometryField).append('>');
				for (int i = 0; i < type.fields.length; i++)
					members.append('<').append(PREFIX).append(':').append(type.fields[i]).append('>').append(escape(f.values[i])).append("</").append(PREFIX)
							.append(':').append(type.fields[i]).append('>');
				members.append("</").append(PREFIX).append(':').append(type.name).append("></gml:featureMember>");
			}
		}
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><wfs:FeatureCollection xmlns:wfs=\"http://www.opengis.net/wfs\" xmlns:gml=\"http://www.opengis.net/gml\" xmlns:"
				+ PREFIX + "=\"" + NAMESPACE + "\" numberOfFeatures=\"" + count + "\"" + (lockId == null ? "" : " lockId=\"" + lockId + "\"") + ">" + members
				+ "</wfs:FeatureCollection>";
	}

	/**
	 * Applies the inserts, updates and deletes; the summary of what they changed.
	 */
	private String transaction(Element root) {
		int inserted = 0, updated = 0, deleted = 0;
		for (Element operation : children(root)) {
			String name = operation.getLocalName();
			if (name.equals("Insert")) {
				for (Element element : children(operation)) {
					FeatureType type = type(element.getLocalName());
					Feature f = new Feature();
					f.id = type.nextId++;
					f.values = new String[type.fields.length];
					Arrays.fill(f.values, "");
					for (Element property : children(element))
						set(type, f, property.getLocalName(), property);
					type.features.add(f);
					inserted++;
				}
			} else {
				FeatureType type = type(operation.getAttribute("typeName"));
				List<Feature> selected = new ArrayList<>();
				for (Feature f : type.features)
					if (matches(type, f, child(operation, "Filter")))
						selected.add(f);
				if (name.equals("Delete")) {
					type.features.removeAll(selected);
					deleted += selected.size();
				} else if (name.equals("Update")) {
					for (Feature f : selected)
						for (Element property : children(operation))
							if (property.getLocalName().equals("Property")) {
								String field = child(property, "Name").getTextContent().trim();
								set(type, f, field.substring(field.indexOf(':') + 1), child(property, "Value"));
							}
					updated += selected.size();
				}
			}
		}
		// The summary carries no wfs:InsertResults, so, unlike a WFS 1.1.0 answer from GeoServer,
		// it does not tell the client the ids given to inserted features; for example, a feature
		// type whose highest id was 7 gives the next insert id 8, which the client can only learn
		// by querying again.
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><wfs:TransactionResponse xmlns:wfs=\"http://www.opengis.net/wfs\" version=\"1.1.0\"><wfs:TransactionSummary><wfs:totalInserted>"
				+ inserted + "</wfs:totalInserted><wfs:totalUpdated>" + updated + "</wfs:totalUpdated><wfs:totalDeleted>" + deleted
				+ "</wfs:totalDeleted></wfs:TransactionSummary></wfs:TransactionResponse>";
	}

	/**
	 * Sets a field from an element's text, or the geometry from the GML element it holds.
	 */
	private static void set(FeatureType type, Feature f, String field, Element value) {
		List<Element> gml = children(value);
		if (!gml.isEmpty())
			f.geom = geom(gml.get(0));
		else if (Arrays.asList(type.fields).contains(field))
			f.values[Arrays.asList(type.fields).indexOf(field)] = value.getTextContent();
	}

	/**
	 * Whether any of the filter's operators (feature ids, or one spatial or logical operator)
	 * selects the feature.
	 */
	private static boolean matches(FeatureType type, Feature f, Element filter) {
		for (Element op : children(filter))
			if (test(type, f, op))
				return true;
		return false;
	}

	private static boolean test(FeatureType type, Feature f, Element op) {
		List<Element> operands = children(op);
		switch (op.getLocalName()) {
		case "And":
			return operands.stream().allMatch(o -> test(type, f, o));
		case "Or":
			return operands.stream().anyMatch(o -> test(type, f, o));
		case "Not":
			return !test(type, f, operands.get(0));
		case "FeatureId":
		case "GmlObjectId":
			String id = op.hasAttribute("fid") ? op.getAttribute("fid") : op.getAttributeNS("http://www.opengis.net/gml", "id");
			return id.endsWith("." + f.id);
		case "BBOX":
		case "Intersects":
			return intersects(f.geom, operand(type, operands));
		case "Within":
			return within(f.geom, operand(type, operands));
		case "Contains":
			return within(operand(type, operands), f.geom);
		// Only the operators above are known; comparison operators such as PropertyIsEqualTo or
		// PropertyIsLike, which GeoServer evaluates, throw here and so come back as a service
		// exception.
		default:
			throw new IllegalArgumentException("unsupported filter " + op.getLocalName());
		}
	}

	/**
	 * The geometry a spatial operator compares the type's geometry property with.
	 */
	private static Geom operand(FeatureType type, List<Element> operands) {
		String property = operands.get(0).getTextContent().trim();
		if (!property.substring(property.indexOf(':') + 1).equals(type.geometryField))
			throw new IllegalArgumentException("Illegal property name: " + property + " for feature type " + PREFIX + ":" + type.name);
		return geom(operands.get(1));
	}

	/**
	 * A GML 3 or 2 geometry or envelope.
	 */
	private static Geom geom(Element e) {
		Geom g = new Geom();
		g.type = e.getLocalName().replace("Curve", "LineString").replace("Surface", "Polygon");
		if (g.type.equals("Envelope")) {
			double[] low = numbers(child(e, "lowerCorner").getTextContent()), high = numbers(child(e, "upperCorner").getTextContent());
			return rectangle(low[0], low[1], high[0], high[1]);
		}
		NodeList all = e.getElementsByTagNameNS("*", "*");
		for (int i = 0; i < all.getLength(); i++) {
			String name = all.item(i).getLocalName();
			if (name.equals("pos") || name.equals("posList") || name.equals("coordinates"))
				g.parts.add(numbers(all.item(i).getTextContent().replace(',', ' ')));
		}
		return g;
	}

	private static Geom rectangle(double x0, double y0, double x1, double y1) {
		Geom g = new Geom();
		g.type = "Polygon";
		g.parts.add(new double[] { x0, y0, x1, y0, x1, y1, x0, y1, x0, y0 });
		return g;
	}

	private static String gml(Geom g) {
		String srs = " srsName=\"EPSG:3857\"";
		if (g.type.startsWith("Multi")) {
			String single = g.type.substring(5), member = single.equals("Polygon") ? "surfaceMember" : single.substring(0, 1).toLowerCase() + single.substring(1) + "Member";
			String tag = single.equals("Polygon") ? "MultiSurface" : g.type;
			StringBuilder out = new StringBuilder("<gml:" + tag + srs + ">");
			for (double[] part : g.parts)
				out.append("<gml:").append(member).append('>').append(single(single, List.of(part), "")).append("</gml:").append(member).append('>');
			return out.append("</gml:").append(tag).append('>').toString();
		}
		return single(g.type, g.parts, srs);
	}

	private static String single(String type, List<double[]> parts, String srs) {
		if (type.equals("Point"))
			return "<gml:Point" + srs + "><gml:pos>" + coordinates(parts.get(0)) + "</gml:pos></gml:Point>";
		if (type.equals("LineString"))
			return "<gml:LineString" + srs + "><gml:posList>" + coordinates(parts.get(0)) + "</gml:posList></gml:LineString>";
		StringBuilder out = new StringBuilder("<gml:Polygon" + srs + ">");
		for (int i = 0; i < parts.size(); i++) {
			String ring = i == 0 ? "exterior" : "interior";
			out.append("<gml:").append(ring).append("><gml:LinearRing><gml:posList>").append(coordinates(parts.get(i))).append("</gml:posList></gml:LinearRing></gml:")
					.append(ring).append('>');
		}
		return out.append("</gml:Polygon>").toString();
	}

	private static String coordinates(double[] xy) {
		StringBuilder out = new StringBuilder();
		for (double v : xy)
			out.append(out.length() == 0 ? "" : " ").append(v == Math.rint(v) ? Long.toString((long) v) : Double.toString(v));
		return out.toString();
	}

	private static boolean polygonal(Geom g) {
		return g.type.endsWith("Polygon");
	}

	private static Path2D area(Geom g) {
		Path2D.Double path = new Path2D.Double(Path2D.WIND_EVEN_ODD);
		for (double[] ring : g.parts) {
			path.moveTo(ring[0], ring[1]);
			for (int i = 2; i < ring.length; i += 2)
				path.lineTo(ring[i], ring[i + 1]);
			path.closePath();
		}
		return path;
	}

	/**
	 * Whether every vertex of a lies inside the polygons of b.
	 */
	private static boolean within(Geom a, Geom b) {
		// Only vertices are tested, not the edges between them, so a line whose vertices all lie
		// in a concave polygon but whose middle leaves it still counts as within; GeoServer's
		// exact predicates would reject it.
		if (!polygonal(b))
			return false;
		Path2D area = area(b);
		for (double[] part : a.parts)
			for (int i = 0; i < part.length; i += 2)
				if (!area.contains(part[i], part[i + 1]))
					return false;
		return true;
	}

	private static boolean intersects(Geom a, Geom b) {
		if (polygonal(b) && anyInside(a, b) || polygonal(a) && anyInside(b, a))
			return true;
		boolean points = a.type.endsWith("Point") && b.type.endsWith("Point");
		for (double[] s : segments(a))
			for (double[] t : segments(b))
				if (points ? Arrays.equals(s, t) : Line2D.linesIntersect(s[0], s[1], s[2], s[3], t[0], t[1], t[2], t[3]))
					return true;
		return false;
	}

	private static boolean anyInside(Geom a, Geom b) {
		Path2D area = area(b);
		for (double[] part : a.parts)
			for (int i = 0; i < part.length; i += 2)
				if (area.contains(part[i], part[i + 1]))
					return true;
		return false;
	}

	/**
	 * The edges of a line or polygon; a point is an edge of no length.
	 */
	private static List<double[]> segments(Geom g) {
		List<double[]> segments = new ArrayList<>();
		for (double[] part : g.parts) {
			if (part.length == 2)
				segments.add(new double[] { part[0], part[1], part[0], part[1] });
			for (int i = 2; i < part.length; i += 2)
				segments.add(new double[] { part[i - 2], part[i - 1], part[i], part[i + 1] });
		}
		return segments;
	}

	private static double[] numbers(String text) {
		String[] words = text.trim().split("\\s+");
		double[] numbers = new double[words.length];
		for (int i = 0; i < words.length; i++)
			numbers[i] = Double.parseDouble(words[i]);
		return numbers;
	}

	private static Element parse(byte[] xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
	}

	private static List<Element> children(Element parent) {
		List<Element> children = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				children.add((Element) n);
		return children;
	}

	private static Element child(Element parent, String localName) {
		for (Element e : children(parent))
			if (e.getLocalName().equals(localName))
				return e;
		return null;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
