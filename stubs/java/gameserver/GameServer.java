// Stand-in for the game's server: a small HTTP server on 127.0.0.1 serving searches, game zips, first contact, push registration, reports, crash reports, the Furet2 factory's services, Furet3 objects and game files from a folder of games (circuit<ID>/circuit<ID>.xml + file_downloads/).
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Paths, under the app's server base URL http://127.0.0.1:PORT/game/ (any folder, or none, works;
 * with a folder the app's "base + / + icon" URLs don't start with //, which this server refuses):
 * - index.php?r=search/query&q=..[&count=n]: search reply, <circuits><circuit ..>..</circuit></circuits>
 * - index.php?r=webservices/download&id=N: the game zip (circuit<N>.xml + file_downloads/)
 * - index.php?r=webservices/firstcontact: {"res":"OK","suffix":""}
 * - index.php?r=webservices/delayedunlock (remaining=s): {"res":"OK","unlock_time":now+s}
 * - index.php?r=f3/sendobject (session_id, circuit_id, player_id, object_id, dest_role_id): the
 *   object is handed to that role; "OK"
 * - index.php?r=f3/objects (session_id, circuit_id, player_id): the objects handed to the player's
 *   role (its f3player's role_id), <objects><object .. from_player_id="sender">..</object></objects>
 * - any other index.php?r=... (push registration, crash reports, progress/object reports...): "OK"
 * - service/login/ (F2User[name], F2AuthPwd[password]): "OK" when both are given, else "KO"
 * - service/rate/<ID>?type=1|2&device_id=..&value=..: one vote per device and type; the game's
 *   rating (type 2: difficulty_rating) and count with the votes received,
 *   <reply>[<warning>ALREADY_VOTED</warning>]<rating>..</rating><ratings_count>..</ratings_count></reply>
 * - service/gamePlayed/<ID>, service/gameCompleted/<ID>: "OK" for a numeric ID, else "KO"
 * - service/user/<ID>: search reply of the games whose f2_user_id is ID
 * - any other path: a game file, as <games>/<path> or <games>/circuit<ID>/file_downloads/<path>
 * Every request is added to requests ("METHOD uri[ body]").
 */
public class GameServer {
	/** Sections of a game's XML left out of its search entry. */
	static final String[] LONG_SECTIONS = {"starting_objects", "reference_objects", "questions", "file_downloads", "f3roles", "f3players"};

	public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	final File games;
	/** Votes by "game/type/device". */
	final Map<String, Integer> votes = new ConcurrentHashMap<String, Integer>();
	/** Furet3 objects handed on: {session, circuit, sender player, object, role}. */
	final List<String[]> handed = Collections.synchronizedList(new ArrayList<String[]>());

	GameServer(File games) {
		this.games = games;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		File dir = new File(args.length > 1 ? args[1] : "src/main/game");
		start(port, dir);
		System.out.println("Game server on http://127.0.0.1:" + port + "/game/ serving " + dir.getAbsolutePath());
	}

	/**
	 * Starts serving the games in dir; stop it with stop(0).
	 */
	public static HttpServer start(int port, File dir) throws IOException {
		final GameServer server = new GameServer(dir);
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", exchange -> {
			try {
				server.handle(exchange);
			} catch (Exception e) {
				e.printStackTrace();
				reply(exchange, 500, "text/plain", ("error: " + e).getBytes("UTF-8"));
			}
		});
		http.start();
		return http;
	}

	void handle(HttpExchange exchange) throws Exception {
		String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
		String uri = exchange.getRequestURI().getRawPath() + (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery());
		requests.add(exchange.getRequestMethod() + " " + uri + (body.isEmpty() ? "" : " " + body));
		Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
		params.putAll(parse(body));
		String path = exchange.getRequestURI().getPath().replaceAll("/+", "/").replaceFirst("^/", "");
		String route = params.get("r");
		Matcher service = Pattern.compile("(^|/)service/(\\w+)/?(.*)$").matcher(path);
		if (service.find()) {
			reply(exchange, 200, "text/xml; charset=utf-8", service(service.group(2), service.group(3), params).getBytes("UTF-8"));
		} else if (!(path.equals("index.php") || path.endsWith("/index.php")) || route == null) {
			File file = findFile(path);
			if (file == null) reply(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
			else reply(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
		} else if (route.equals("search/query")) {
			reply(exchange, 200, "text/xml; charset=utf-8", search(params.getOrDefault("q", ""), params.get("count")).getBytes("UTF-8"));
		} else if (route.equals("webservices/download")) {
			byte[] zip = zip(params.getOrDefault("id", ""));
			if (zip == null) reply(exchange, 404, "text/plain", "no such game".getBytes("UTF-8"));
			else reply(exchange, 200, "application/zip", zip);
		} else if (route.equals("webservices/firstcontact")) {
			reply(exchange, 200, "application/json", "{\"res\":\"OK\",\"suffix\":\"\"}".getBytes("UTF-8"));
		} else if (route.equals("webservices/delayedunlock")) {
			long unlock = System.currentTimeMillis() / 1000 + Long.parseLong(params.getOrDefault("remaining", "0"));
			reply(exchange, 200, "application/json", ("{\"res\":\"OK\",\"unlock_time\":" + unlock + "}").getBytes("UTF-8"));
		} else if (route.equals("f3/sendobject")) {
			String[] object = {"session_id", "circuit_id", "player_id", "object_id", "dest_role_id"};
			for (int i = 0; i < object.length; i++) object[i] = params.getOrDefault(object[i], "");
			handed.add(object);
			reply(exchange, 200, "text/plain", "OK".getBytes("UTF-8"));
		} else if (route.equals("f3/objects")) {
			reply(exchange, 200, "text/xml; charset=utf-8", f3Objects(params).getBytes("UTF-8"));
		} else {
			reply(exchange, 200, "text/plain", "OK".getBytes("UTF-8"));
		}
	}

	static void reply(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		OutputStream out = exchange.getResponseBody();
		out.write(data);
		out.close();
	}

	static Map<String, String> parse(String query) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		if (query == null) return map;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return map;
	}

	/** The games by id, from the circuit<ID>/circuit<ID>.xml files. */
	TreeMap<Integer, File> gameXmls() {
		TreeMap<Integer, File> map = new TreeMap<Integer, File>();
		File[] dirs = games.listFiles();
		for (int i = 0; dirs != null && i < dirs.length; i++) {
			String name = dirs[i].getName();
			if (name.matches("circuit\\d+") && new File(dirs[i], name + ".xml").isFile()) {
				map.put(Integer.parseInt(name.substring(7)), new File(dirs[i], name + ".xml"));
			}
		}
		return map;
	}

	/**
	 * q: "" = all; "@ID<n>" or "test@ID<n>" = that game; "@SESS<key>" = the game whose session_id
	 * is that key (a Furet3 join); "!" before a query is ignored; other
	 * queries match games whose title or description holds one of their words.
	 */
	String search(String q, String count) throws Exception {
		String query = q.trim().toLowerCase(Locale.ROOT).replaceFirst("^!", "");
		return searchReply((id, circuit) -> matches(query, id, circuit), count == null ? Integer.MAX_VALUE : Integer.parseInt(count));
	}

	/** A search reply: the entries of at most max games that pass. */
	String searchReply(BiPredicate<Integer, Element> passes, int max) throws Exception {
		StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<circuits>\n");
		int found = 0;
		for (Map.Entry<Integer, File> game : gameXmls().entrySet()) {
			if (found >= max) break;
			Element circuit = root(game.getValue());
			if (!passes.test(game.getKey(), circuit)) continue;
			found++;
			for (Node child = circuit.getFirstChild(); child != null; ) {
				Node next = child.getNextSibling();
				if (child instanceof Element && isLongSection(child.getNodeName())) circuit.removeChild(child);
				child = next;
			}
			out.append(text(circuit)).append('\n');
		}
		return out.append("</circuits>\n").toString();
	}

	static Element root(File xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml).getDocumentElement();
	}

	static String text(Node node) throws Exception {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter w = new StringWriter();
		t.transform(new DOMSource(node), new StreamResult(w));
		return w.toString();
	}

	/** The Furet2 factory's services: call is login, rate, gamePlayed, gameCompleted or user; id what follows it. */
	String service(String call, String id, Map<String, String> params) throws Exception {
		switch (call) {
		case "login":
			return params.getOrDefault("F2User[name]", "").isEmpty() || params.getOrDefault("F2AuthPwd[password]", "").isEmpty() ? "KO" : "OK";
		case "gamePlayed":
		case "gameCompleted":
			return id.matches("\\d+") ? "OK" : "KO";
		case "user":
			return searchReply((gameId, circuit) -> childText(circuit, "f2_user_id").trim().equals(id), Integer.MAX_VALUE);
		case "rate":
			return rate(id, params);
		default:
			return "KO";
		}
	}

	/** A vote on game id, its rating (type 1) or difficulty (type 2): kept once per device and type, and counted with the game's own. */
	String rate(String id, Map<String, String> params) throws Exception {
		File xml = id.matches("\\d+") ? gameXmls().get(Integer.parseInt(id)) : null;
		String type = params.getOrDefault("type", "");
		if (xml == null || !type.matches("[12]") || !params.getOrDefault("value", "").matches("\\d+")) return "<reply><error>BAD_REQUEST</error></reply>";
		String game = id + "/" + type + "/";
		boolean already = votes.putIfAbsent(game + params.get("device_id"), Integer.parseInt(params.get("value"))) != null;
		Element circuit = root(xml);
		String prefix = type.equals("1") ? "" : "difficulty_";
		long count = number(childText(circuit, prefix + "ratings_count"));
		long sum = number(childText(circuit, prefix + "rating")) * count;
		for (Map.Entry<String, Integer> vote : votes.entrySet()) {
			if (vote.getKey().startsWith(game)) {
				sum += vote.getValue();
				count++;
			}
		}
		return "<reply>" + (already ? "<warning>ALREADY_VOTED</warning>" : "") + "<rating>" + (count == 0 ? 0 : Math.round((double) sum / count))
				+ "</rating><ratings_count>" + count + "</ratings_count></reply>";
	}

	static long number(String text) {
		return text.trim().isEmpty() ? 0 : Long.parseLong(text.trim());
	}

	/** The objects handed on in the session to the role of the player asking, as their game's XML has them, each with its sender. */
	String f3Objects(Map<String, String> params) throws Exception {
		StringBuilder out = new StringBuilder("<objects>");
		String circuitId = params.getOrDefault("circuit_id", "");
		File xml = circuitId.matches("\\d+") ? gameXmls().get(Integer.parseInt(circuitId)) : null;
		if (xml == null) return out.append("</objects>").toString();
		Element circuit = root(xml);
		String role = null;
		NodeList players = circuit.getElementsByTagName("f3player");
		for (int i = 0; i < players.getLength(); i++) {
			Element player = (Element) players.item(i);
			if (player.getAttribute("id").equals(params.get("player_id"))) role = player.getAttribute("role_id");
		}
		NodeList objects = circuit.getElementsByTagName("object");
		synchronized (handed) {
			for (String[] h : handed) {
				if (!h[0].equals(params.get("session_id")) || !h[1].equals(circuitId) || !h[4].equals(role)) continue;
				for (int i = 0; i < objects.getLength(); i++) {
					Element object = (Element) objects.item(i);
					if (!object.getAttribute("id").equals(h[3])) continue;
					Element sent = (Element) object.cloneNode(true);
					sent.setAttribute("from_player_id", h[2]);
					out.append(text(sent));
					break;
				}
			}
		}
		return out.append("</objects>").toString();
	}

	static boolean isLongSection(String name) {
		return Arrays.asList(LONG_SECTIONS).contains(name) || name.startsWith("file_downloads");
	}

	static boolean matches(String q, int id, Element circuit) {
		if (q.isEmpty()) return true;
		int at = q.indexOf("@id");
		if (at >= 0) return q.substring(at + 3).equals("" + id);
		if (q.startsWith("@sess")) return q.substring(5).equals(circuit.getAttribute("session_id"));
		if (q.startsWith("@") || q.startsWith("#")) return false;
		String text = (childText(circuit, "title") + " " + childText(circuit, "description")).toLowerCase(Locale.ROOT);
		for (String word : q.split("\\s+")) {
			if (!word.isEmpty() && text.contains(word)) return true;
		}
		return false;
	}

	static String childText(Element circuit, String name) {
		NodeList list = circuit.getElementsByTagName(name);
		for (int i = 0; i < list.getLength(); i++) {
			if (list.item(i).getParentNode() == circuit) return list.item(i).getTextContent();
		}
		return "";
	}

	/** The game zip as the app unpacks it: circuit<ID>.xml at the top, and file_downloads/. */
	byte[] zip(String id) throws IOException {
		File dir = new File(games, "circuit" + id);
		File xml = new File(dir, "circuit" + id + ".xml");
		if (!id.matches("\\d+") || !xml.isFile()) return null;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		addToZip(zip, xml, xml.getName());
		File files = new File(dir, "file_downloads");
		zip.putNextEntry(new ZipEntry("file_downloads/"));
		zip.closeEntry();
		addToZip(zip, files, "file_downloads");
		zip.close();
		return bytes.toByteArray();
	}

	static void addToZip(ZipOutputStream zip, File file, String name) throws IOException {
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			for (int i = 0; children != null && i < children.length; i++) addToZip(zip, children[i], name + "/" + children[i].getName());
		} else if (file.isFile()) {
			zip.putNextEntry(new ZipEntry(name));
			try (InputStream in = Files.newInputStream(file.toPath())) {
				in.transferTo(zip);
			}
			zip.closeEntry();
		}
	}

	/**
	 * A game file: <games>/<path>, else the first circuit<ID>/file_downloads/<path>; else the same
	 * for path without its first folder (the base URL's own folder, e.g. game/).
	 */
	File findFile(String path) {
		if (path.isEmpty() || path.contains("..")) return null;
		File file = new File(games, path);
		if (file.isFile()) return file;
		for (File xml : gameXmls().values()) {
			file = new File(xml.getParentFile(), "file_downloads/" + path);
			if (file.isFile()) return file;
		}
		int slash = path.indexOf('/');
		return slash > 0 ? findFile(path.substring(slash + 1)) : null;
	}

	static String contentType(String name) {
		String n = name.toLowerCase(Locale.ROOT);
		if (n.endsWith(".png")) return "image/png";
		if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
		if (n.endsWith(".gif")) return "image/gif";
		if (n.endsWith(".html") || n.endsWith(".htm")) return "text/html; charset=utf-8";
		if (n.endsWith(".css")) return "text/css";
		if (n.endsWith(".xml")) return "text/xml";
		return "application/octet-stream";
	}
}
