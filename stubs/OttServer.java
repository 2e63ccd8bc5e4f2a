/*
 * A plain stand-in for the OTT content server and the ad server that com.weltaro.ott talks to
 * (not a rebuild of either), for tests and local runs. Every answer is computed from the request
 * and the data in stubs/catalog.json (or the file named by the system property "ott.catalog"), and
 * every URL it hands out points at itself:
 *   api/<command>          content API (form POST; sessionStart etc. as GET with a query)
 *   ads/<command>          ad API: GetAdList, testadpreload; ads/vast/<ad id>.xml is an ad's VAST
 *   media/<id>.mp4         dummy video bytes of an mp4 program or an ad
 *   hls/<id>/master.m3u8   HLS master playlist; hls/<id>/<bandwidth>/index.m3u8 and .../seg<n>.ts
 *   img/<key>.png          solid-colour thumbnail of a channel (ch<no>), program, event or participant
 *   update/version.txt     latest version code, then the APK URL (update/ott-<code>.apk)
 * Start: java stubs/OttServer.java PORT
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.util.*;
import java.util.concurrent.*;

import javax.imageio.ImageIO;

public class OttServer implements HttpHandler {

	private static final String JSON = "application/json; charset=utf-8", XML = "application/xml; charset=utf-8";
	private static final String TEXT = "text/plain; charset=utf-8", M3U8 = "application/vnd.apple.mpegurl";

	private final Map<String, Object> data;
	/** program id -> program of the data, with its channel's "chno" and "media" added */
	private final Map<String, Map<String, Object>> programs = new LinkedHashMap<String, Map<String, Object>>();
	private final List<String> log = new CopyOnWriteArrayList<String>();
	private final List<String> requests = new CopyOnWriteArrayList<String>();
	private final Map<String, Integer> votes = new ConcurrentHashMap<String, Integer>();
	/** keys of img/<key>.png: ch<no>, program, event and participant ids */
	private final Set<String> images = new HashSet<String>();
	private volatile int latestVersion;
	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();

	/** @param port 0 for any free port */
	@SuppressWarnings("unchecked")
	public OttServer(int port) {
		try {
			data = (Map<String, Object>) new JsonReader(readCatalog()).read();
			for (Object c : list(data, "channels")) {
				images.add("ch" + str(c, "no"));
				for (Object p : list(c, "programs")) {
					Map<String, Object> prog = (Map<String, Object>) p;
					prog.put("chno", ((Map<?, ?>) c).get("no"));
					prog.put("media", ((Map<?, ?>) c).get("media"));
					programs.put(str(prog, "id"), prog);
				}
			}
			images.addAll(programs.keySet());
			for (Object e : list(data, "events")) {
				images.add(str(e, "id"));
				for (Object par : list(e, "participants"))
					images.add(str(par, "id"));
			}
			latestVersion = (int) num(data, "latest_version");
			server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		server.createContext("/", this);
		server.setExecutor(executor);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + getPort() + "/";
	}

	/** "command key=value ..." for each api/ and ads/ command answered, parameters in received order */
	public List<String> log() {
		return new ArrayList<String>(log);
	}

	/** "METHOD /path?query" for every request received */
	public List<String> requests() {
		return new ArrayList<String>(requests);
	}

	public void clearLog() {
		log.clear();
		requests.clear();
	}

	/** the votes counted for a participant of an event */
	public int votes(String eventId, String participantId) {
		Integer n = votes.get(eventId + "/" + participantId);
		return n == null ? 0 : n;
	}

	/** the version code that update/version.txt announces */
	public void setLatestVersion(int versionCode) {
		latestVersion = versionCode;
	}

	public static void main(String[] args) {
		OttServer s = new OttServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		s.start();
		System.out.println("OttServer: content " + s.baseUrl() + "api/, ads " + s.baseUrl() + "ads/");
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			requests.add(ex.getRequestMethod() + " " + ex.getRequestURI());
			Map<String, String> params = new LinkedHashMap<String, String>();
			parseForm(ex.getRequestURI().getRawQuery(), "UTF-8", params);
			// a form body is percent-encoded in its declared charset (ISO-8859-1 from the app's UrlEncodedFormEntity)
			String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			String charset = type.contains("charset=") ? type.replaceFirst(".*charset=\"?([\\w.:-]+).*", "$1") : "UTF-8";
			parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), charset, params);
			Object[] reply = route(ex.getRequestURI().getPath(), params);
			if (reply == null)
				reply = new Object[] { 404, TEXT, "not found: " + ex.getRequestURI().getPath() };
			send(ex, (Integer) reply[0], (String) reply[1], reply[2]);
		} catch (RuntimeException | IOException e) {
			send(ex, 500, TEXT, "error: " + e);
		} finally {
			ex.close();
		}
	}

	/** {status, content type, body} for a path, or null when there is nothing there */
	private Object[] route(String path, Map<String, String> params) throws IOException {
		String[] s = path.substring(1).split("/");
		String name = s[s.length - 1].replaceFirst("\\.\\w+$", "");
		if (path.matches("/api/\\w+")) {
			Object resp = content(s[1], params);
			if (resp != null)
				logCommand(s[1], params);
			return ok(JSON, resp == null ? null : json(resp));
		} else if (path.equals("/ads/GetAdList")) {
			logCommand(s[1], params);
			return ok(JSON, json(obj("ads", adList(params.get("video_id")))));
		} else if (path.equals("/ads/testadpreload")) {
			logCommand(s[1], params);
			return ok(XML, vast(str(data, "preload_ad")));
		} else if (path.matches("/ads/vast/\\w+\\.xml")) {
			return ok(XML, vast(name));
		} else if (path.matches("/media/\\w+\\.mp4") && (isMedia(name, "mp4") || find(list(data, "ads"), name) != null)) {
			return ok("video/mp4", padded("dummy mp4 " + name, 1024));
		} else if (path.matches("/hls/\\w+/.+") && isMedia(s[1], "hls")) {
			return hls(s);
		} else if (path.matches("/img/\\w+\\.png") && images.contains(name)) {
			return ok("image/png", png((name.hashCode() * 0x9E3779B1 & 0x7f7f7f) | 0x303030));
		} else if (path.equals("/update/version.txt")) {
			return ok(TEXT, latestVersion + "\n" + baseUrl() + "update/ott-" + latestVersion + ".apk\n");
		} else if (path.matches("/update/ott-\\d+\\.apk")) {
			return ok("application/vnd.android.package-archive", padded("stand-in " + name + ", not an APK", 512));
		}
		return null;
	}

	/** the answer to a content API command, or null for an unknown command */
	private Object content(String cmd, Map<String, String> p) {
		long now = System.currentTimeMillis();
		if (cmd.equals("GetChannelList") || cmd.equals("getGoodieList")) {
			List<Object> out = new ArrayList<Object>();
			for (Object c : list(data, "channels")) {
				Map<?, ?> ch = (Map<?, ?>) c;
				if (cmd.equals("GetChannelList") || Boolean.TRUE.equals(ch.get("goodie"))) {
					List<Map<String, Object>> hl = new ArrayList<Map<String, Object>>();
					for (Object id : list(ch, "highlights"))
						hl.add(programs.get(id));
					out.add(obj("no", ch.get("no"), "title", ch.get("title"), "category", ch.get("category"),
							"thumbnail", baseUrl() + "img/ch" + ch.get("no") + ".png",
							"highlight_videos", programsJson(hl, now), "schedule", schedule(hl, now)));
				}
			}
			return obj("channels", out);
		} else if (cmd.equals("GetVideoList")) {
			List<Map<String, Object>> progs = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> prog : programs.values())
				if (prog.get("chno").equals(p.get("channel_no")))
					progs.add(prog);
			if (progs.isEmpty())
				return obj("stat", "error", "message", "查無頻道", "videos", progs, "schedule", progs);
			return obj("videos", programsJson(progs, now), "schedule", schedule(progs, now));
		} else if (cmd.equals("GetLatestVideoList")) {
			TreeMap<String, Map<String, Object>> byDate = new TreeMap<String, Map<String, Object>>(Collections.reverseOrder());
			for (Map<String, Object> prog : programs.values())
				byDate.put(str(prog, "activated") + " " + str(prog, "id"), prog);
			List<Map<String, Object>> progs = new ArrayList<Map<String, Object>>(byDate.values());
			return obj("videos", programsJson(progs.subList(0, Math.min(5, progs.size())), now));
		} else if (cmd.equals("SearchVideo")) {
			String q = p.containsKey("query") ? p.get("query").trim().toLowerCase() : "";
			List<Map<String, Object>> progs = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> prog : programs.values()) {
				String text = prog.get("title") + " " + prog.get("description") + " " + prog.get("director") + " " + prog.get("actor");
				if (q.length() > 0 && text.toLowerCase().contains(q))
					progs.add(prog);
			}
			return obj("videos", programsJson(progs, now));
		} else if (cmd.equals("GetEventList")) {
			String type = p.get("type");
			List<Object> out = new ArrayList<Object>();
			for (Object e : list(data, "events"))
				if (type == null || type.length() == 0 || type.equals("all") || type.equals(str(e, "type")))
					out.add(event((Map<?, ?>) e, now));
			return obj("events", out);
		} else if (cmd.equals("getEventInfo")) {
			Map<?, ?> e = find(list(data, "events"), p.get("event_id"));
			if (e == null)
				return obj("stat", "error", "message", "查無此活動");
			List<Object> pars = new ArrayList<Object>();
			for (Object o : list(e, "participants"))
				pars.add(obj("id", str(o, "id"), "thumbnail", baseUrl() + "img/" + str(o, "id") + ".png", "name", str(o, "name"),
						"current_state", "得票 " + votes(str(e, "id"), str(o, "id")), "links", new ArrayList<Object>()));
			return obj("event", event(e, now), "participants", pars);
		} else if (cmd.equals("Vote")) {
			Map<?, ?> e = find(list(data, "events"), p.get("event_id"));
			if (e == null || find(list(e, "participants"), p.get("participant_id")) == null)
				return obj("stat", "error", "message", "查無此活動或參賽者");
			synchronized (votes) {
				int n = votes(p.get("event_id"), p.get("participant_id")) + 1;
				votes.put(p.get("event_id") + "/" + p.get("participant_id"), n);
				return obj("stat", "ok", "votes", n);
			}
		} else if (cmd.equals("authPassCode")) {
			if (list(data, "passcodes").contains(p.get("pass")))
				return obj("stat", "ok");
			return obj("stat", "error", "message", "通行碼錯誤，請重新輸入");
		} else if (cmd.matches("sessionStart|sessionEnd|videoStart|videoEnd")) {
			return obj("stat", "ok");
		}
		return null;
	}

	private List<Object> programsJson(List<Map<String, Object>> progs, long now) {
		List<Object> out = new ArrayList<Object>();
		for (Map<String, Object> prog : progs) {
			String id = str(prog, "id");
			Map<String, Object> meta = new LinkedHashMap<String, Object>();
			for (String k : new String[] { "duration", "description", "category", "director", "author", "actor", "content_rating", "popularity" })
				if (prog.containsKey(k))
					meta.put(k, prog.get(k));
			List<Object> evs = new ArrayList<Object>();
			for (Object e : list(prog, "events"))
				evs.add(event(find(list(data, "events"), (String) e), now));
			out.add(obj("id", id, "url", programUrl(prog), "chno", prog.get("chno"), "thumbnail", baseUrl() + "img/" + id + ".png",
					"title", prog.get("title"), "activated", prog.get("activated"), "metadata", meta, "events", evs));
		}
		return out;
	}

	private String programUrl(Map<?, ?> prog) {
		String id = str(prog, "id");
		return "hls".equals(prog.get("media")) ? baseUrl() + "hls/" + id + "/master.m3u8" : baseUrl() + "media/" + id + ".mp4";
	}

	/**
	 * The day starts at local midnight with the first program; the programs follow back to back by
	 * their duration and loop. Returns one slot per program: the one on air now first, then the
	 * rest of that cycle in start order (the ones before it in the list come in the next cycle).
	 */
	private List<Object> schedule(List<Map<String, Object>> progs, long now) {
		List<Object> out = new ArrayList<Object>();
		long cycle = 0;
		for (Map<String, Object> prog : progs)
			cycle += num(prog, "duration");
		if (cycle <= 0)
			return out;
		ZoneId zone = ZoneId.systemDefault();
		long midnight = Instant.ofEpochMilli(now).atZone(zone).toLocalDate().atStartOfDay(zone).toInstant().toEpochMilli();
		long elapsed = (now - midnight) % cycle, cycleStart = now - elapsed;
		long[] offsets = new long[progs.size()];
		int onAir = 0;
		for (int i = 0; i < progs.size(); i++) {
			offsets[i] = i == 0 ? 0 : offsets[i - 1] + num(progs.get(i - 1), "duration");
			if (offsets[i] <= elapsed)
				onAir = i;
		}
		for (int k = 0; k < progs.size(); k++) {
			int j = (onAir + k) % progs.size();
			long start = cycleStart + offsets[j] + (j < onAir ? cycle : 0);
			out.add(obj("video_id", str(progs.get(j), "id"), "start_date", date(start), "duration", num(progs.get(j), "duration")));
		}
		return out;
	}

	/** an event; its dates are offsets in seconds from the time of the request */
	private Map<String, Object> event(Map<?, ?> e, long now) {
		long start = now + num(e, "start_offset") * 1000, end = now + num(e, "end_offset") * 1000;
		int total = 0;
		for (Object par : list(e, "participants"))
			total += votes(str(e, "id"), str(par, "id"));
		List<Object> links = new ArrayList<Object>();
		for (Object id : list(e, "links"))
			links.add(programUrl(programs.get(id)));
		return obj("id", e.get("id"), "start_date", date(start), "end_date", date(end),
				"thumbnail", baseUrl() + "img/" + e.get("id") + ".png", "title", e.get("title"),
				"current_state", now < start ? "未開始" : now < end ? "進行中" : "已結束", "links", links,
				"popularity", num(e, "popularity") + total);
	}

	/** the ads of a video in the data's order (not sorted by bookmark) */
	private List<Object> adList(String videoId) {
		List<Object> out = new ArrayList<Object>();
		for (Object slot : list(data.get("ad_slots"), String.valueOf(videoId)))
			out.add(obj("bookmark", num(slot, "bookmark"), "vast_url", baseUrl() + "ads/vast/" + str(slot, "ad") + ".xml"));
		return out;
	}

	/** the VAST document of an ad, or null for an unknown ad */
	private String vast(String adId) {
		Map<?, ?> ad = find(list(data, "ads"), adId);
		if (ad == null)
			return null;
		long s = num(ad, "seconds");
		String media = Boolean.TRUE.equals(ad.get("no_media")) ? "<MediaFiles/>\n"
				: "<MediaFiles>\n<MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"640\" height=\"360\">"
						+ baseUrl() + "media/" + adId + ".mp4</MediaFile>\n</MediaFiles>\n";
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<VAST version=\"" + str(ad, "vast") + "\">\n"
				+ "<Ad id=\"" + adId + "\">\n<InLine>\n<AdSystem>OttServer</AdSystem>\n<AdTitle>"
				+ str(ad, "title").replace("&", "&amp;").replace("<", "&lt;") + "</AdTitle>\n"
				+ "<Creatives>\n<Creative id=\"" + adId + "-1\" sequence=\"1\">\n<Linear>\n"
				+ String.format("<Duration>%02d:%02d:%02d</Duration>\n", s / 3600, s / 60 % 60, s % 60)
				+ media + "</Linear>\n</Creative>\n</Creatives>\n</InLine>\n</Ad>\n</VAST>\n";
	}

	/** hls/<id>/master.m3u8, hls/<id>/<bandwidth>/index.m3u8, hls/<id>/<bandwidth>/seg<n>.ts */
	private Object[] hls(String[] s) {
		Map<?, ?> hls = (Map<?, ?>) data.get("hls");
		String dir = baseUrl() + "hls/" + s[1] + "/";
		long n = num(hls, "segments"), secs = num(hls, "seconds");
		StringBuilder b = new StringBuilder("#EXTM3U\n");
		if (s.length == 3 && s[2].equals("master.m3u8")) {
			for (Object bw : list(hls, "variants"))
				b.append("#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=").append(bw).append("\n").append(dir).append(bw).append("/index.m3u8\n");
			return ok(M3U8, b.toString());
		}
		if (s.length != 4 || !s[2].matches("\\d{1,9}") || !list(hls, "variants").contains(Long.valueOf(s[2])))
			return null;
		if (s[3].equals("index.m3u8")) {
			b.append("#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:").append(secs).append("\n#EXT-X-MEDIA-SEQUENCE:0\n");
			for (int i = 0; i < n; i++)
				b.append("#EXTINF:").append(secs).append(".0,\n").append(dir).append(s[2]).append("/seg").append(i).append(".ts\n");
			return ok(M3U8, b.append("#EXT-X-ENDLIST\n").toString());
		}
		if (!s[3].matches("seg\\d{1,6}\\.ts") || Integer.parseInt(s[3].replaceAll("\\D", "")) >= n)
			return null;
		// the bytes say which variant and segment they are; the 800000 variant's are 4 times bigger
		return ok("video/MP2T", padded("seg v" + s[2] + " #" + s[3].replaceAll("\\D", "") + " of " + s[1], Integer.parseInt(s[2]) / 40));
	}

	private boolean isMedia(String programId, String media) {
		return programs.containsKey(programId) && media.equals(programs.get(programId).get("media"));
	}

	private void logCommand(String cmd, Map<String, String> params) {
		StringBuilder b = new StringBuilder(cmd);
		for (Map.Entry<String, String> e : params.entrySet())
			b.append(' ').append(e.getKey()).append('=').append(e.getValue());
		log.add(b.toString());
	}

	// ---- helpers ----

	private static String readCatalog() throws IOException {
		for (String name : new String[] { System.getProperty("ott.catalog"), "stubs/catalog.json", "catalog.json" })
			if (name != null && Files.isRegularFile(Paths.get(name)))
				return new String(Files.readAllBytes(Paths.get(name)), StandardCharsets.UTF_8);
		throw new IOException("stubs/catalog.json not found (run from the repo root or set -Dott.catalog=FILE)");
	}

	private static void parseForm(String s, String charset, Map<String, String> into) throws IOException {
		for (String pair : s == null ? new String[0] : s.split("&")) {
			int eq = pair.indexOf('=');
			if (pair.length() > 0)
				into.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), charset), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), charset));
		}
	}

	private static Object[] ok(String type, Object body) {
		return body == null ? null : new Object[] { 200, type, body };
	}

	private static void send(HttpExchange ex, int code, String type, Object body) throws IOException {
		byte[] bytes = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		ex.getResponseBody().write(bytes);
	}

	/** the label on the first line, then dots up to the size */
	private static byte[] padded(String label, int size) {
		byte[] l = (label + "\n").getBytes(StandardCharsets.UTF_8);
		byte[] b = new byte[Math.max(size, l.length)];
		Arrays.fill(b, (byte) '.');
		System.arraycopy(l, 0, b, 0, l.length);
		return b;
	}

	/** a 64x36 PNG of one colour */
	private static byte[] png(int rgb) throws IOException {
		BufferedImage img = new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++)
				img.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private static String date(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
	}

	private static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	private static List<?> list(Object map, String key) {
		Object v = ((Map<?, ?>) map).get(key);
		return v == null ? Collections.emptyList() : (List<?>) v;
	}

	private static String str(Object map, String key) {
		Object v = ((Map<?, ?>) map).get(key);
		return v == null ? null : v.toString();
	}

	private static long num(Object map, String key) {
		Object v = ((Map<?, ?>) map).get(key);
		return v == null ? 0 : ((Number) v).longValue();
	}

	/** the object of a list whose "id" is the given one, or null */
	private static Map<?, ?> find(List<?> items, String id) {
		for (Object o : items)
			if (((Map<?, ?>) o).get("id").equals(id))
				return (Map<?, ?>) o;
		return null;
	}

	private static String json(Object o) {
		if (o instanceof Map || o instanceof List) {
			boolean isMap = o instanceof Map;
			StringBuilder b = new StringBuilder(isMap ? "{" : "[");
			for (Object v : isMap ? ((Map<?, ?>) o).entrySet() : (List<?>) o) {
				if (b.length() > 1)
					b.append(',');
				b.append(isMap ? json(((Map.Entry<?, ?>) v).getKey()) + ":" + json(((Map.Entry<?, ?>) v).getValue()) : json(v));
			}
			return b.append(isMap ? "}" : "]").toString();
		}
		if (!(o instanceof String))
			return String.valueOf(o); // Number, Boolean or null
		StringBuilder b = new StringBuilder("\"");
		for (char c : ((String) o).toCharArray())
			b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return b.append('"').toString();
	}

	/** a tiny reader for the data file: objects become LinkedHashMap, arrays ArrayList, numbers Long or Double */
	private static final class JsonReader {
		private final String s;
		private int i;

		JsonReader(String s) {
			this.s = s;
		}

		Object read() {
			char c = skip(" \t\r\n:");
			i++;
			if (c == '{' || c == '[') {
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				List<Object> l = new ArrayList<Object>();
				while (skip(" \t\r\n,") != (c == '{' ? '}' : ']')) {
					if (c == '{')
						m.put((String) read(), read());
					else
						l.add(read());
				}
				i++;
				return c == '{' ? m : l;
			}
			if (c == '"') {
				StringBuilder b = new StringBuilder();
				for (char d; (d = s.charAt(i++)) != '"';) {
					if (d == '\\') {
						d = s.charAt(i++);
						if (d == 'u') {
							d = (char) Integer.parseInt(s.substring(i, i + 4), 16);
							i += 4;
						} else {
							d = "\"\\/\b\f\n\r\t".charAt("\"\\/bfnrt".indexOf(d));
						}
					}
					b.append(d);
				}
				return b.toString();
			}
			int start = --i;
			while (i < s.length() && ",]} \t\r\n".indexOf(s.charAt(i)) < 0)
				i++;
			String w = s.substring(start, i);
			return w.equals("null") ? null : w.matches("true|false") ? (Object) Boolean.valueOf(w) : w.matches("-?\\d+") ? (Object) Long.valueOf(w) : Double.valueOf(w);
		}

		private char skip(String chars) {
			while (chars.indexOf(s.charAt(i)) >= 0)
				i++;
			return s.charAt(i);
		}
	}
}
