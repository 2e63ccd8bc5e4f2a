/*
 * A plain stand-in for the OTT content server and the ad server that com.weltaro.ott talks to
 * (not a rebuild of either), for tests and local runs. Every answer is computed from the request
 * and the data in stubs/catalog.json (or the file named by the system property "ott.catalog"), and
 * every URL it hands out points at itself:
 *   api/<command>          content API (form POST; sessionStart etc. as GET with a query)
 *   ads/<command>          ad API: GetAdList, testadpreload, vast/<ad id>.xml
 *   media/<id>.mp4         dummy video bytes of a program or an ad
 *   hls/<id>/master.m3u8   HLS master playlist; hls/<id>/<bandwidth>/index.m3u8, .../seg<n>.ts
 *   img/<key>.png          solid-colour thumbnail of a channel (ch<no>), program, event or participant
 *   update/version.txt     latest version code, then the APK URL (update/ott-<code>.apk)
 * Start: java stubs/OttServer.java PORT
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class OttServer {

	private static final String JSON = "application/json; charset=utf-8";
	private static final String M3U8 = "application/vnd.apple.mpegurl";

	private final Map<String, Object> data;
	/** program id -> program of the data, with its channel's "chno" and "media" added */
	private final Map<String, Map<String, Object>> programs = new LinkedHashMap<String, Map<String, Object>>();
	private final List<String> log = new CopyOnWriteArrayList<String>();
	private final List<String> requests = new CopyOnWriteArrayList<String>();
	private final Map<String, Integer> votes = new ConcurrentHashMap<String, Integer>();
	private volatile int latestVersion;
	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();

	/** @param port 0 for any free port */
	@SuppressWarnings("unchecked")
	public OttServer(int port) {
		try {
			data = (Map<String, Object>) new JsonReader(readCatalog()).read();
			for (Object c : list(data, "channels")) {
				Map<String, Object> ch = (Map<String, Object>) c;
				for (Object p : list(ch, "programs")) {
					Map<String, Object> prog = (Map<String, Object>) p;
					prog.put("chno", ch.get("no"));
					prog.put("media", ch.get("media"));
					programs.put(str(prog, "id"), prog);
				}
			}
			latestVersion = (int) num(data, "latest_version");
			server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				serve(ex);
			}
		});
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

	/** "command key=value ..." for each api/ and ads/ command received, parameters in received order */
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

	/** votes counted for a participant of an event */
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
		System.out.println("OttServer at " + s.baseUrl() + " (content " + s.baseUrl() + "api/, ads " + s.baseUrl() + "ads/)");
	}

	private void serve(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			requests.add(ex.getRequestMethod() + " " + ex.getRequestURI());
			Map<String, String> params = new LinkedHashMap<String, String>();
			parseForm(ex.getRequestURI().getRawQuery(), params);
			parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), params);
			String[] seg = path.substring(1).split("/");
			if (seg.length == 2 && seg[0].equals("api")) {
				Object resp = content(seg[1], params);
				if (resp != null) {
					logCommand(seg[1], params);
					send(ex, 200, JSON, json(resp));
					return;
				}
			} else if (seg.length == 2 && seg[0].equals("ads") && seg[1].equals("GetAdList")) {
				logCommand(seg[1], params);
				send(ex, 200, JSON, json(obj("ads", adList(params.get("video_id")))));
				return;
			} else if (seg.length == 2 && seg[0].equals("ads") && seg[1].equals("testadpreload")) {
				logCommand(seg[1], params);
				send(ex, 200, "application/xml; charset=utf-8", vast(str(data, "preload_ad")));
				return;
			} else if (seg.length == 3 && seg[0].equals("ads") && seg[1].equals("vast") && seg[2].endsWith(".xml")) {
				String doc = vast(seg[2].substring(0, seg[2].length() - 4));
				if (doc != null) {
					send(ex, 200, "application/xml; charset=utf-8", doc);
					return;
				}
			} else if (seg.length == 2 && seg[0].equals("media") && seg[1].endsWith(".mp4")) {
				String id = seg[1].substring(0, seg[1].length() - 4);
				if ((programs.containsKey(id) && "mp4".equals(programs.get(id).get("media"))) || find(list(data, "ads"), id) != null) {
					send(ex, 200, "video/mp4", padded("dummy mp4 " + id, 1024));
					return;
				}
			} else if (seg.length >= 3 && seg[0].equals("hls") && programs.containsKey(seg[1]) && "hls".equals(programs.get(seg[1]).get("media"))) {
				if (hls(ex, seg))
					return;
			} else if (seg.length == 2 && seg[0].equals("img") && seg[1].endsWith(".png")) {
				String key = seg[1].substring(0, seg[1].length() - 4);
				if (hasImage(key)) {
					int h = key.hashCode() * 0x9E3779B1;
					send(ex, 200, "image/png", png((h & 0x7f7f7f) | 0x303030, 64, 36));
					return;
				}
			} else if (path.equals("/update/version.txt")) {
				send(ex, 200, "text/plain; charset=utf-8", latestVersion + "\n" + baseUrl() + "update/ott-" + latestVersion + ".apk\n");
				return;
			} else if (seg.length == 2 && seg[0].equals("update") && seg[1].matches("ott-\\d+\\.apk")) {
				send(ex, 200, "application/vnd.android.package-archive", padded("stand-in " + seg[1] + ", not an APK", 512));
				return;
			}
			send(ex, 404, "text/plain; charset=utf-8", "not found: " + path);
		} catch (RuntimeException e) {
			send(ex, 500, "text/plain; charset=utf-8", "error: " + e);
		} finally {
			ex.close();
		}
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
			List<Map<String, Object>> progs = new ArrayList<Map<String, Object>>(programs.values());
			Collections.sort(progs, new Comparator<Map<String, Object>>() {
				@Override
				public int compare(Map<String, Object> a, Map<String, Object> b) {
					return str(b, "activated").compareTo(str(a, "activated"));
				}
			});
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
				if (type == null || type.length() == 0 || type.equals("all") || type.equals(((Map<?, ?>) e).get("type")))
					out.add(event((Map<?, ?>) e, now));
			return obj("events", out);
		} else if (cmd.equals("getEventInfo")) {
			Map<?, ?> e = find(list(data, "events"), p.get("event_id"));
			if (e == null)
				return obj("stat", "error", "message", "查無此活動");
			List<Object> pars = new ArrayList<Object>();
			for (Object o : list(e, "participants")) {
				String id = str(o, "id");
				pars.add(obj("id", id, "thumbnail", baseUrl() + "img/" + id + ".png", "name", str(o, "name"),
						"current_state", "得票 " + votes(str(e, "id"), id), "links", new ArrayList<Object>()));
			}
			return obj("event", event(e, now), "participants", pars);
		} else if (cmd.equals("Vote")) {
			Map<?, ?> e = find(list(data, "events"), p.get("event_id"));
			if (e == null || find(list(e, "participants"), p.get("participant_id")) == null)
				return obj("stat", "error", "message", "查無此活動或參賽者");
			String key = p.get("event_id") + "/" + p.get("participant_id");
			synchronized (votes) {
				votes.put(key, votes(p.get("event_id"), p.get("participant_id")) + 1);
			}
			return obj("stat", "ok", "votes", votes.get(key));
		} else if (cmd.equals("authPassCode")) {
			if (list(data, "passcodes").contains(p.get("pass")))
				return obj("stat", "ok");
			return obj("stat", "error", "message", "通行碼錯誤，請重新輸入");
		} else if (cmd.equals("sessionStart") || cmd.equals("sessionEnd") || cmd.equals("videoStart") || cmd.equals("videoEnd")) {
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
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(now);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		long elapsed = (now - c.getTimeInMillis()) % cycle;
		long cycleStart = now - elapsed;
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

	/** event dates are offsets in seconds from the time of the request */
	private Map<String, Object> event(Map<?, ?> e, long now) {
		long start = now + num(e, "start_offset") * 1000, end = now + num(e, "end_offset") * 1000;
		int total = 0;
		List<Object> links = new ArrayList<Object>();
		for (Object par : list(e, "participants"))
			total += votes(str(e, "id"), str(par, "id"));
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
		Object slots = ((Map<?, ?>) data.get("ad_slots")).get(videoId);
		if (slots != null)
			for (Object s : (List<?>) slots)
				out.add(obj("bookmark", num(s, "bookmark"), "vast_url", baseUrl() + "ads/vast/" + str(s, "ad") + ".xml"));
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
				+ "<Ad id=\"" + adId + "\">\n<InLine>\n<AdSystem>OttServer</AdSystem>\n<AdTitle>" + xml(str(ad, "title")) + "</AdTitle>\n"
				+ "<Creatives>\n<Creative id=\"" + adId + "-1\" sequence=\"1\">\n<Linear>\n"
				+ String.format("<Duration>%02d:%02d:%02d</Duration>\n", s / 3600, s / 60 % 60, s % 60)
				+ media + "</Linear>\n</Creative>\n</Creatives>\n</InLine>\n</Ad>\n</VAST>\n";
	}

	/** hls/<id>/master.m3u8, hls/<id>/<bandwidth>/index.m3u8, hls/<id>/<bandwidth>/seg<n>.ts */
	private boolean hls(HttpExchange ex, String[] seg) throws IOException {
		Map<?, ?> hls = (Map<?, ?>) data.get("hls");
		String dir = baseUrl() + "hls/" + seg[1] + "/";
		if (seg.length == 3 && seg[2].equals("master.m3u8")) {
			StringBuilder b = new StringBuilder("#EXTM3U\n");
			for (Object bw : list(hls, "variants"))
				b.append("#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=").append(bw).append("\n").append(dir).append(bw).append("/index.m3u8\n");
			send(ex, 200, M3U8, b.toString());
			return true;
		}
		if (seg.length != 4 || !list(hls, "variants").contains(Long.valueOf(seg[2].matches("\\d{1,9}") ? seg[2] : "-1")))
			return false;
		long n = num(hls, "segments"), secs = num(hls, "seconds");
		if (seg[3].equals("index.m3u8")) {
			StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + secs + "\n#EXT-X-MEDIA-SEQUENCE:0\n");
			for (int i = 0; i < n; i++)
				b.append("#EXTINF:").append(secs).append(".0,\n").append(dir).append(seg[2]).append("/seg").append(i).append(".ts\n");
			send(ex, 200, M3U8, b.append("#EXT-X-ENDLIST\n").toString());
			return true;
		}
		if (seg[3].matches("seg\\d{1,6}\\.ts") && Integer.parseInt(seg[3].substring(3, seg[3].length() - 3)) < n) {
			String i = seg[3].substring(3, seg[3].length() - 3);
			send(ex, 200, "video/MP2T", padded("seg v" + seg[2] + " #" + i + " of " + seg[1], Integer.parseInt(seg[2]) / 40));
			return true;
		}
		return false;
	}

	private boolean hasImage(String key) {
		if (programs.containsKey(key) || find(list(data, "events"), key) != null)
			return true;
		for (Object c : list(data, "channels"))
			if (key.equals("ch" + ((Map<?, ?>) c).get("no")))
				return true;
		for (Object e : list(data, "events"))
			if (find(list(e, "participants"), key) != null)
				return true;
		return false;
	}

	private void logCommand(String cmd, Map<String, String> params) {
		StringBuilder b = new StringBuilder(cmd);
		for (Map.Entry<String, String> e : params.entrySet())
			b.append(' ').append(e.getKey()).append('=').append(e.getValue());
		log.add(b.toString());
	}

	// ---- helpers ----

	private static String readCatalog() throws IOException {
		String prop = System.getProperty("ott.catalog");
		for (String name : new String[] { prop, "stubs/catalog.json", "catalog.json" }) {
			if (name != null && new File(name).isFile())
				return new String(readAll(new FileInputStream(name)), StandardCharsets.UTF_8);
		}
		InputStream in = OttServer.class.getResourceAsStream("catalog.json");
		if (in == null)
			throw new FileNotFoundException("stubs/catalog.json (set -Dott.catalog=FILE)");
		return new String(readAll(in), StandardCharsets.UTF_8);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private static void parseForm(String s, Map<String, String> into) throws IOException {
		if (s == null || s.length() == 0)
			return;
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			if (pair.length() > 0)
				into.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	private static void send(HttpExchange ex, int code, String type, Object body) throws IOException {
		byte[] bytes = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		ex.getResponseBody().write(bytes);
	}

	private static byte[] padded(String label, int size) {
		byte[] b = new byte[Math.max(size, label.length() + 1)];
		java.util.Arrays.fill(b, (byte) '.');
		byte[] l = (label + "\n").getBytes(StandardCharsets.UTF_8);
		System.arraycopy(l, 0, b, 0, l.length);
		return b;
	}

	/** a solid-colour RGB PNG */
	private static byte[] png(int rgb, int w, int h) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < h; y++) {
			raw.write(0);
			for (int x = 0; x < w; x++) {
				raw.write(rgb >> 16);
				raw.write(rgb >> 8);
				raw.write(rgb);
			}
		}
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		DeflaterOutputStream d = new DeflaterOutputStream(z);
		d.write(raw.toByteArray());
		d.close();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		DataOutputStream hd = new DataOutputStream(ihdr);
		hd.writeInt(w);
		hd.writeInt(h);
		hd.write(new byte[] { 8, 2, 0, 0, 0 });
		chunk(out, "IHDR", ihdr.toByteArray());
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(body);
		d.writeInt(body.length);
		d.write(t);
		d.write(body);
		d.writeInt((int) crc.getValue());
	}

	private static String date(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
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

	/** the entry of a list of objects whose "id" is the given one */
	private static Map<?, ?> find(List<?> items, String id) {
		for (Object o : items)
			if (((Map<?, ?>) o).get("id").equals(id))
				return (Map<?, ?>) o;
		return null;
	}

	private static String json(Object o) {
		StringBuilder b = new StringBuilder();
		writeJson(b, o);
		return b.toString();
	}

	private static void writeJson(StringBuilder b, Object o) {
		if (o instanceof Map) {
			b.append('{');
			String sep = "";
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				b.append(sep);
				writeJson(b, e.getKey().toString());
				b.append(':');
				writeJson(b, e.getValue());
				sep = ",";
			}
			b.append('}');
		} else if (o instanceof List) {
			b.append('[');
			String sep = "";
			for (Object v : (List<?>) o) {
				b.append(sep);
				writeJson(b, v);
				sep = ",";
			}
			b.append(']');
		} else if (o instanceof String) {
			b.append('"');
			for (char c : ((String) o).toCharArray()) {
				if (c == '"' || c == '\\')
					b.append('\\').append(c);
				else if (c < 0x20)
					b.append(String.format("\\u%04x", (int) c));
				else
					b.append(c);
			}
			b.append('"');
		} else {
			b.append(o); // Number, Boolean or null
		}
	}

	/** a small JSON reader: objects become LinkedHashMap, arrays ArrayList, numbers Long or Double */
	static final class JsonReader {
		private final String s;
		private int i;

		JsonReader(String s) {
			this.s = s;
		}

		Object read() {
			skip();
			char c = s.charAt(i);
			if (c == '{' || c == '[') {
				boolean isObj = c == '{';
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				List<Object> l = new ArrayList<Object>();
				i++;
				skip();
				if (s.charAt(i) == (isObj ? '}' : ']')) {
					i++;
				} else {
					for (char d = ','; d == ',';) {
						if (isObj) {
							String k = (String) read();
							skip();
							if (s.charAt(i++) != ':')
								throw new IllegalArgumentException("':' expected at " + i);
							m.put(k, read());
						} else {
							l.add(read());
						}
						skip();
						d = s.charAt(i++);
						if (d != ',' && d != (isObj ? '}' : ']'))
							throw new IllegalArgumentException("',' expected at " + i);
					}
				}
				return isObj ? m : l;
			}
			if (c == '"') {
				StringBuilder b = new StringBuilder();
				for (i++; (c = s.charAt(i++)) != '"';) {
					if (c == '\\') {
						c = s.charAt(i++);
						if (c == 'u') {
							c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
							i += 4;
						} else {
							c = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c;
						}
					}
					b.append(c);
				}
				return b.toString();
			}
			for (String word : new String[] { "true", "false", "null" }) {
				if (s.startsWith(word, i)) {
					i += word.length();
					return word.equals("null") ? null : Boolean.valueOf(word);
				}
			}
			int start = i;
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0)
				i++;
			String n = s.substring(start, i);
			if (n.length() == 0)
				throw new IllegalArgumentException("unexpected '" + c + "' at " + i);
			return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
		}

		private void skip() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i)))
				i++;
		}
	}
}
