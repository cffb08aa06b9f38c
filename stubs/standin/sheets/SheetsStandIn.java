/*
 * Stand-in for the Google Sheets feeds (GData v3, Atom) and the Drive v2 file creation, which can't be had here.
 * An HTTPS server on this machine (JDK com.sun.net.httpserver, self-signed certificate) serving only what
 * com.milerio.google.gdata.GSheetsService and GSheetsRestUtil send: the spreadsheets feed, a spreadsheet's
 * worksheets feed (list, add, update of title and size), its cells feed (read with min-row/max-row, write a cell),
 * its list feed (append a row keyed by the header row's list-feed names) and POST /drive/v2/files (create a
 * spreadsheet with one worksheet). Everything is kept in memory; links in the feeds point back to the host asked.
 * The code's URLs stay as written: a run maps spreadsheets.google.com and www.googleapis.com to 127.0.0.1 with
 * -Djdk.net.hosts.file and trusts the certificate with -Djavax.net.ssl.trustStore (see main and README).
 */
package standin.sheets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

@SuppressWarnings("nls")
public class SheetsStandIn {
	public static final String PASSWORD = "standin";
	public static final String KEYSTORE = "standin.p12";
	public static final String HOSTS = "hosts";
	static final String[] NAMES = { "spreadsheets.google.com", "www.googleapis.com" };

	static final String ATOM = "http://www.w3.org/2005/Atom";
	static final String GS = "http://schemas.google.com/spreadsheets/2006";
	static final String GSX = "http://schemas.google.com/spreadsheets/2006/extended";
	static final String NS = "xmlns='" + ATOM + "' xmlns:gs='" + GS + "' xmlns:gsx='" + GSX + "'";
	static final String REL = "http://schemas.google.com/spreadsheets/2006#";
	static final String POST = "http://schemas.google.com/g/2005#post";

	static class Worksheet {
		String id, title;
		int rows, cols;
		/** row -> column -> text; row 1 is the header. */
		final TreeMap<Integer, TreeMap<Integer, String>> cells = new TreeMap<>();
	}

	static class Spreadsheet {
		String key, title;
		final List<Worksheet> worksheets = new ArrayList<>();
	}

	private final Map<String, Spreadsheet> spreadsheets = new LinkedHashMap<>();
	private int counter;
	private final HttpsServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();

	/** Serves on address (127.0.0.1:443 for the code's URLs), waiting up to waitMillis for the port to be free. */
	public SheetsStandIn(InetSocketAddress address, File keyStore, long waitMillis) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			ks.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		long deadline = System.currentTimeMillis() + waitMillis;
		HttpsServer s;
		while (true) {
			try {
				s = HttpsServer.create(address, 0);
				break;
			} catch (BindException ex) {
				// another run holds the port: poll until it is free (no permission for port 443 fails at once)
				if (System.currentTimeMillis() > deadline || !String.valueOf(ex.getMessage()).contains("in use"))
					throw ex;
				Thread.sleep(200);
			}
		}
		server = s;
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::handle);
		server.setExecutor(executor);
		server.start();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** Titles of the spreadsheet's worksheets, or null when no spreadsheet has that title. */
	public synchronized List<String> worksheetTitles(String spreadsheet) {
		Spreadsheet sheet = byTitle(spreadsheet);
		if (sheet == null)
			return null;
		List<String> res = new ArrayList<>();
		for (Worksheet ws : sheet.worksheets)
			res.add(ws.title);
		return res;
	}

	/** The worksheet's rows from row 1 (the header), each cut after its last filled column; null if missing. */
	public synchronized List<List<String>> rows(String spreadsheet, String worksheet) {
		Spreadsheet sheet = byTitle(spreadsheet);
		Worksheet ws = sheet == null ? null : find(sheet.worksheets, worksheet);
		if (ws == null)
			return null;
		List<List<String>> res = new ArrayList<>();
		int last = ws.cells.isEmpty() ? 0 : ws.cells.lastKey();
		for (int r = 1; r <= last; r++) {
			List<String> row = new ArrayList<>();
			TreeMap<Integer, String> cells = ws.cells.get(r);
			for (int c = 1; cells != null && c <= cells.lastKey(); c++)
				row.add(cells.containsKey(c) ? cells.get(c) : "");
			res.add(row);
		}
		return res;
	}

	private Spreadsheet byTitle(String title) {
		for (Spreadsheet s : spreadsheets.values())
			if (s.title.equals(title))
				return s;
		return null;
	}

	private static Worksheet find(List<Worksheet> list, String title) {
		for (Worksheet ws : list)
			if (ws.title.equals(title))
				return ws;
		return null;
	}

	/** A failed request: HTTP status and message. */
	static class Failure extends Exception {
		private static final long serialVersionUID = 1L;
		final int code;

		Failure(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		boolean drive = ex.getRequestURI().getPath().startsWith("/drive/");
		int code;
		String body;
		try {
			// Any non-empty AuthSub or Bearer token is accepted as it stands, unlike Google's
			// services, which reject a token they did not issue.
			String token = token(ex.getRequestHeaders().getFirst("Authorization"));
			if (token == null)
				throw new Failure(401, "Login Required");
			String host = ex.getRequestHeaders().getFirst("Host");
			byte[] in = ex.getRequestBody().readAllBytes();
			synchronized (this) {
				if (drive) {
					body = createFile(ex.getRequestMethod(), ex.getRequestURI().getPath(), new String(in, StandardCharsets.UTF_8));
					code = 200;
				} else {
					String[] res = feeds(ex.getRequestMethod(), ex.getRequestURI(), "https://" + host, in);
					code = Integer.parseInt(res[0]);
					body = res[1];
				}
			}
		} catch (Failure f) {
			code = f.code;
			body = drive ? jsonError(code, f.getMessage()) : f.getMessage();
		} catch (Exception e) {
			code = 400;
			body = drive ? jsonError(code, String.valueOf(e)) : String.valueOf(e);
		}
		byte[] out = body.getBytes(StandardCharsets.UTF_8);
		String type = drive ? "application/json" : code < 300 ? "application/atom+xml" : "text/plain";
		ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		ex.getResponseHeaders().set("GData-Version", "3.0");
		ex.sendResponseHeaders(code, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	/** The token of an "AuthSub token=..." (gdata client) or "Bearer ..." (REST) header, or null. */
	static String token(String header) {
		if (header == null)
			return null;
		Matcher m = Pattern.compile("(?:AuthSub token=\"?([^\"]*)\"?|Bearer (.*))").matcher(header.trim());
		if (!m.matches())
			return null;
		String token = m.group(1) != null ? m.group(1) : m.group(2);
		return token.trim().isEmpty() ? null : token.trim();
	}

	static String jsonError(int code, String message) {
		return "{\"error\": {\"code\": " + code + ", \"message\": " + JSONObject.quote(message) + "}}";
	}

	private String createFile(String method, String path, String json) throws Exception {
		if (!method.equals("POST") || !path.equals("/drive/v2/files"))
			throw new Failure(404, "Not Found");
		JSONObject req = new JSONObject(json);
		// Any other mimeType fails with 400 here, unlike Drive v2, which creates files of any
		// type.
		if (!"application/vnd.google-apps.spreadsheet".equals(req.optString("mimeType")))
			throw new Failure(400, "Only spreadsheets can be created here");
		Spreadsheet sheet = new Spreadsheet();
		sheet.key = "key" + (++counter);
		sheet.title = req.optString("title", "Untitled spreadsheet");
		sheet.worksheets.add(worksheet("Sheet1", 1000, 26));
		spreadsheets.put(sheet.key, sheet);
		return new JSONObject().put("kind", "drive#file").put("id", sheet.key).put("title", sheet.title)
				.put("mimeType", "application/vnd.google-apps.spreadsheet").toString();
	}

	private Worksheet worksheet(String title, int rows, int cols) {
		Worksheet ws = new Worksheet();
		ws.id = "ws" + (++counter);
		ws.title = title;
		ws.rows = rows;
		ws.cols = cols;
		return ws;
	}

	/** Returns {status, Atom body}. */
	private String[] feeds(String method, URI uri, String base, byte[] in) throws Exception {
		String[] p = uri.getPath().substring(1).split("/");
		// feeds/spreadsheets/private/full
		if (p.length == 4 && p[1].equals("spreadsheets") && method.equals("GET")) {
			StringBuilder b = feedHead(base + uri.getPath(), "Available Spreadsheets", null);
			for (Spreadsheet s : spreadsheets.values())
				b.append(spreadsheetEntry(base, s));
			return new String[] { "200", b.append("</feed>").toString() };
		}
		if (p.length < 5 || !p[0].equals("feeds"))
			throw new Failure(404, "Not Found");
		Spreadsheet sheet = spreadsheets.get(p[2]);
		if (sheet == null)
			throw new Failure(404, "Spreadsheet not found");
		// feeds/worksheets/KEY/private/full[/WSID[/VERSION]]
		if (p[1].equals("worksheets")) {
			if (p.length == 5 && method.equals("GET")) {
				StringBuilder b = feedHead(base + uri.getPath(), sheet.title, base + uri.getPath());
				for (Worksheet ws : sheet.worksheets)
					b.append(worksheetEntry(base, sheet, ws));
				return new String[] { "200", b.append("</feed>").toString() };
			}
			Element e = parse(in);
			if (p.length == 5 && method.equals("POST")) {
				String title = text(e, ATOM, "title");
				if (title == null || title.isEmpty() || find(sheet.worksheets, title) != null)
					throw new Failure(400, "A worksheet with the name \"" + title + "\" already exists or the name is empty");
				Worksheet ws = worksheet(title, count(e, "rowCount"), count(e, "colCount"));
				sheet.worksheets.add(ws);
				return new String[] { "201", xmlHead() + worksheetEntry(base, sheet, ws).replace("<entry>", "<entry " + NS + ">") };
			}
			// The version segment after the worksheet id is read by nothing, so a stale edit link
			// never gives a conflict, unlike the Sheets feeds, which refuse an edit whose version
			// is out of date.
			if (p.length >= 6 && method.equals("PUT")) {
				Worksheet ws = byId(sheet, p[5]);
				String title = text(e, ATOM, "title");
				Worksheet other = title == null ? null : find(sheet.worksheets, title);
				if (other != null && other != ws)
					throw new Failure(400, "A worksheet with the name \"" + title + "\" already exists");
				if (title != null)
					ws.title = title;
				ws.rows = count(e, "rowCount");
				ws.cols = count(e, "colCount");
				// cells outside the new size are gone
				ws.cells.tailMap(ws.rows, false).clear();
				for (TreeMap<Integer, String> row : ws.cells.values())
					row.tailMap(ws.cols, false).clear();
				ws.cells.values().removeIf(TreeMap::isEmpty);
				return new String[] { "200", xmlHead() + worksheetEntry(base, sheet, ws).replace("<entry>", "<entry " + NS + ">") };
			}
		}
		if (p.length != 6)
			throw new Failure(404, "Not Found");
		Worksheet ws = byId(sheet, p[3]);
		String feed = base + "/feeds/" + p[1] + "/" + sheet.key + "/" + ws.id + "/private/full";
		// feeds/cells/KEY/WSID/private/full
		if (p[1].equals("cells") && method.equals("GET")) {
			int min = intParam(uri, "min-row", 1), max = intParam(uri, "max-row", ws.rows);
			StringBuilder b = feedHead(feed, ws.title, feed);
			b.append("<gs:rowCount>").append(ws.rows).append("</gs:rowCount><gs:colCount>").append(ws.cols).append("</gs:colCount>");
			for (Map.Entry<Integer, TreeMap<Integer, String>> row : ws.cells.subMap(min, true, max, true).entrySet())
				for (Map.Entry<Integer, String> c : row.getValue().entrySet())
					b.append(cellEntry(feed, row.getKey(), c.getKey(), c.getValue()));
			return new String[] { "200", b.append("</feed>").toString() };
		}
		if (p[1].equals("cells") && method.equals("POST")) {
			Element cell = child(parse(in), GS, "cell");
			if (cell == null)
				throw new Failure(400, "No gs:cell in the entry");
			int r = Integer.parseInt(cell.getAttribute("row")), c = Integer.parseInt(cell.getAttribute("col"));
			if (r < 1 || c < 1 || r > ws.rows || c > ws.cols)
				throw new Failure(400, "Cell R" + r + "C" + c + " is outside the worksheet (" + ws.rows + "x" + ws.cols + ")");
			String value = cell.getAttribute("inputValue");
			put(ws, r, c, value);
			return new String[] { "201", xmlHead() + cellEntry(feed, r, c, value).replace("<entry>", "<entry " + NS + ">") };
		}
		// feeds/list/KEY/WSID/private/full
		if (p[1].equals("list") && method.equals("POST")) {
			Map<String, Integer> columns = new LinkedHashMap<>();
			TreeMap<Integer, String> header = ws.cells.get(1);
			if (header != null)
				for (Map.Entry<Integer, String> h : header.entrySet())
					columns.put(listName(h.getValue()), h.getKey());
			int r = ws.cells.isEmpty() ? 2 : Math.max(2, ws.cells.lastKey() + 1);
			Map<Integer, String> values = new TreeMap<>();
			for (Node n = parse(in).getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element && GSX.equals(n.getNamespaceURI())) {
					Integer c = columns.get(n.getLocalName());
					if (c == null)
						throw new Failure(400, "No column \"" + n.getLocalName() + "\" in the header row");
					values.put(c, n.getTextContent());
				}
			}
			if (values.isEmpty())
				throw new Failure(400, "Blank rows cannot be written");
			ws.rows = Math.max(ws.rows, r);
			StringBuilder b = new StringBuilder(xmlHead()).append("<entry ").append(NS).append("><id>").append(feed).append("/r").append(r)
					.append("</id><title type='text'>").append(r).append("</title>");
			for (Map.Entry<String, Integer> col : columns.entrySet()) {
				String v = values.get(col.getValue());
				if (v != null)
					put(ws, r, col.getValue(), v);
				b.append("<gsx:").append(col.getKey()).append('>').append(esc(v == null ? "" : v)).append("</gsx:").append(col.getKey()).append('>');
			}
			return new String[] { "201", b.append("</entry>").toString() };
		}
		throw new Failure(404, "Not Found");
	}

	/** The list-feed name of a header text: lower case, non-alphanumerics dropped. */
	static String listName(String header) {
		return header.toLowerCase(Locale.ENGLISH).replaceAll("[^a-z0-9]", "");
	}

	private static void put(Worksheet ws, int r, int c, String value) {
		if (value == null || value.isEmpty()) {
			TreeMap<Integer, String> row = ws.cells.get(r);
			if (row != null && row.remove(c) != null && row.isEmpty())
				ws.cells.remove(r);
		} else {
			ws.cells.computeIfAbsent(r, k -> new TreeMap<>()).put(c, value);
		}
	}

	private static Worksheet byId(Spreadsheet sheet, String id) throws Failure {
		for (Worksheet ws : sheet.worksheets)
			if (ws.id.equals(id))
				return ws;
		throw new Failure(404, "Worksheet not found");
	}

	private static int intParam(URI uri, String name, int def) {
		String q = uri.getRawQuery();
		if (q != null)
			for (String kv : q.split("&"))
				if (kv.startsWith(name + "="))
					return Integer.parseInt(kv.substring(name.length() + 1));
		return def;
	}

	private static int count(Element e, String name) throws Failure {
		String v = text(e, GS, name);
		if (v == null)
			throw new Failure(400, "gs:" + name + " is required");
		return Integer.parseInt(v.trim());
	}

	private static Element parse(byte[] in) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		DocumentBuilder db = f.newDocumentBuilder();
		db.setErrorHandler(new DefaultHandler()); // fatal errors throw, nothing is printed
		Document d = db.parse(new ByteArrayInputStream(in));
		return d.getDocumentElement();
	}

	private static Element child(Element e, String ns, String name) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && ns.equals(n.getNamespaceURI()) && name.equals(n.getLocalName()))
				return (Element) n;
		return null;
	}

	private static String text(Element e, String ns, String name) {
		Element c = child(e, ns, name);
		return c == null ? null : c.getTextContent();
	}

	private static String xmlHead() {
		return "<?xml version='1.0' encoding='UTF-8'?>";
	}

	private static StringBuilder feedHead(String id, String title, String post) {
		StringBuilder b = new StringBuilder(xmlHead()).append("<feed ").append(NS).append("><id>").append(esc(id))
				.append("</id><updated>").append(now()).append("</updated><title type='text'>").append(esc(title)).append("</title>")
				.append(link("self", id));
		if (post != null)
			b.append(link(POST, post));
		return b;
	}

	private static String spreadsheetEntry(String base, Spreadsheet s) {
		String worksheets = base + "/feeds/worksheets/" + s.key + "/private/full";
		return "<entry><id>" + base + "/feeds/spreadsheets/private/full/" + s.key + "</id><updated>" + now()
				+ "</updated><category scheme='http://schemas.google.com/spreadsheets/2006' term='" + REL + "spreadsheet'/>"
				+ "<title type='text'>" + esc(s.title) + "</title><content type='application/atom+xml;type=feed' src='" + worksheets + "'/>"
				+ link(REL + "worksheetsfeed", worksheets) + link("self", base + "/feeds/spreadsheets/private/full/" + s.key) + "</entry>";
	}

	/**
	 * The edit link always ends in the same "/v", unlike the Sheets feeds, which give a new
	 * version after each change.
	 */
	private static String worksheetEntry(String base, Spreadsheet s, Worksheet ws) {
		String self = base + "/feeds/worksheets/" + s.key + "/private/full/" + ws.id;
		String list = base + "/feeds/list/" + s.key + "/" + ws.id + "/private/full";
		return "<entry><id>" + self + "</id><updated>" + now() + "</updated>"
				+ "<category scheme='http://schemas.google.com/spreadsheets/2006' term='" + REL + "worksheet'/>"
				+ "<title type='text'>" + esc(ws.title) + "</title><content type='application/atom+xml;type=feed' src='" + list + "'/>"
				+ link(REL + "listfeed", list) + link(REL + "cellsfeed", base + "/feeds/cells/" + s.key + "/" + ws.id + "/private/full")
				+ link("self", self) + link("edit", self + "/v") + "<gs:rowCount>" + ws.rows + "</gs:rowCount><gs:colCount>" + ws.cols
				+ "</gs:colCount></entry>";
	}

	/**
	 * Formulas are not evaluated, and the content, the cell text and inputValue all carry the
	 * input exactly as stored, unlike the Sheets cells feed, which gives the computed value as
	 * text and adds numericValue for numbers.
	 */
	private static String cellEntry(String feed, int r, int c, String value) {
		String self = feed + "/R" + r + "C" + c;
		// Columns past 26 wrap to a single letter, so column 27 gets the title "A27", unlike
		// Sheets, which names it "AA27".
		return "<entry><id>" + self + "</id><updated>" + now() + "</updated><title type='text'>" + (char) ('A' + (c - 1) % 26) + r
				+ "</title><content type='text'>" + esc(value) + "</content>" + link("self", self) + link("edit", self)
				+ "<gs:cell row='" + r + "' col='" + c + "' inputValue='" + esc(value) + "'>" + esc(value) + "</gs:cell></entry>";
	}

	private static String link(String rel, String href) {
		return "<link rel='" + rel + "' type='application/atom+xml' href='" + esc(href) + "'/>";
	}

	/**
	 * Feeds and entries all carry the time of the request as updated, unlike the Sheets feeds,
	 * which report when the item last changed.
	 */
	private static String now() {
		return java.time.Instant.now().toString();
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
	}

	/**
	 * Writes dir/hosts (localhost, this machine's name and the two Google host names on 127.0.0.1) and a
	 * self-signed certificate for the two names in dir/standin.p12 (made with the JDK's keytool), unless present.
	 */
	public static void prepare(File dir) throws Exception {
		dir.mkdirs();
		File hosts = new File(dir, HOSTS);
		if (!hosts.exists()) {
			String names = "localhost";
			try {
				names += " " + InetAddress.getLocalHost().getHostName();
			} catch (IOException e) {
				// no name for this machine
			}
			try (FileWriter w = new FileWriter(hosts)) {
				w.write("127.0.0.1 " + names + " " + String.join(" ", NAMES) + "\n");
			}
		}
		File ks = new File(dir, KEYSTORE);
		if (!ks.exists()) {
			String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
			Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "EC", "-groupname", "secp256r1",
					"-validity", "3650", "-dname", "CN=" + NAMES[0], "-ext", "SAN=dns:" + NAMES[0] + ",dns:" + NAMES[1], "-storetype",
					"PKCS12", "-keystore", ks.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD).redirectErrorStream(true)
					.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			if (p.waitFor() != 0)
				throw new IOException("keytool failed, exit code " + p.exitValue());
		}
	}

	/**
	 * [--prepare] [dir]: writes the hosts file and the certificate to dir (default target/standin); without --prepare
	 * it then serves on 127.0.0.1:443 until killed.
	 */
	public static void main(String[] args) throws Exception {
		boolean only = args.length > 0 && args[0].equals("--prepare");
		File dir = new File(args.length > (only ? 1 : 0) ? args[only ? 1 : 0] : "target/standin").getAbsoluteFile();
		prepare(dir);
		if (only)
			return;
		new SheetsStandIn(new InetSocketAddress("127.0.0.1", 443), new File(dir, KEYSTORE), 0);
		System.out.println("Serving " + String.join(", ", NAMES) + " on 127.0.0.1:443. Run the client with:");
		System.out.println("  -Djdk.net.hosts.file=" + new File(dir, HOSTS) + " -Djavax.net.ssl.trustStore=" + new File(dir, KEYSTORE)
				+ " -Djavax.net.ssl.trustStorePassword=" + PASSWORD);
	}
}
