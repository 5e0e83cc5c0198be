/*
 * StubServer: a stand-in, for the tests and the start command, of the servers the app talks to:
 * the content server (/paiku/content), the user server (/paiku/user) and the update server
 * (/osm-common/osmcommon). It keeps users, items, likes, comments, relations, events, tags,
 * categories, system messages, uploads and files in memory, starts from the seed file beside this
 * class (seed.txt, read from the working directory or the path in the system property
 * "stubserver.seed") and serves the files it holds at http://<host>/files/<name>.
 * Replies are the XML the app parses: <response rc="N">, error text in <msg>.
 */
package com.jalvebex.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

public class StubServer
{
	static final String SEED = "stubs/server/com/jalvebex/stubserver/seed.txt";
	static final int RC_NO_LOGIN = 39;
	static final int RC_ALREADY_FOLLOWING = 7021;
	static final int RC_ALREADY_LIKED = 7031;
	static final int RC_ITEM_DELETED = 7039;
	static final int RC_UPLOAD_RESTART = 8015;
	static final int RC_BLOCK_CHECKSUM = 8016;
	static final int RC_SNS_EXPIRED = 6101;
	static final int RC_BAD_REQUEST = 1;
	static final int PAGE = 30;

	static class User
	{
		long id, birthday;
		int source, level = 1, score;
		String nickname, gender = "m", signature, city, head, background, account, device;
		List<Sns> sns = new ArrayList<>();
	}

	static class Sns
	{
		int source;
		String uid, token;
		long bound;
	}

	static class Item
	{
		long id, owner, created, taken, updated, duration, category, act;
		int views;
		String desc, thumb, video;
		List<Long> tags = new ArrayList<>();
		boolean deleted;
	}

	static class Like
	{
		long user, item, time;
	}

	/** type 0 comment, 1 reply (to parentUser), 2 like (news only), 3 share. */
	static class Comment
	{
		long id, item, user, parentUser, time;
		int type;
		String text;
		boolean isNew = true;
	}

	static class Follow
	{
		long from, to, time;
		boolean isNew = true;
	}

	/** An event; start and end in seconds. */
	static class Act
	{
		long id, start, end;
		int prizes;
		String title, desc, prize, thumb, larger;
	}

	static class Category
	{
		long id;
		String title, desc, icon;
	}

	/** An MV of an event (group = event id) or a song of a billboard (group = billboard id). */
	static class Media
	{
		long id, group;
		int orientation, seconds;
		String title, singer, thumb, file;
	}

	static class Notice
	{
		long id, time;
		String title, content;
		Set<Long> readBy = new HashSet<>();
	}

	static class Upload
	{
		long owner, fileChecksum;
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		Map<String, String> fields = new HashMap<>();
		byte[] thumb;
		String ext = "mp4";
		Item item;
	}

	record Stored(byte[] data, String type)
	{
	}

	record Event(long time, Item item, User handler)
	{
	}

	static class Fail extends RuntimeException
	{
		private static final long serialVersionUID = 1L;
		final int rc;

		Fail(int rc, String msg)
		{
			super(msg);
			this.rc = rc;
		}
	}

	private final Map<Long, User> users = new LinkedHashMap<>();
	private final Map<String, Long> tokens = new HashMap<>();
	private final Map<String, Integer> tokenSource = new HashMap<>();
	private final Map<Long, Item> items = new LinkedHashMap<>();
	private final List<Like> likes = new ArrayList<>();
	private final List<Comment> comments = new ArrayList<>();
	private final List<Follow> follows = new ArrayList<>();
	private final Map<Long, Act> acts = new LinkedHashMap<>();
	private final Map<Long, Category> categories = new LinkedHashMap<>();
	private final Map<Long, String> tags = new LinkedHashMap<>();
	private final Map<Long, Media> mvs = new LinkedHashMap<>();
	private final Map<Long, Category> billboards = new LinkedHashMap<>();
	private final Map<Long, Media> songs = new LinkedHashMap<>();
	private final List<Notice> notices = new ArrayList<>();
	private final Map<Long, Set<Long>> recommendSeen = new HashMap<>();
	private final Map<String, Upload> uploads = new HashMap<>();
	private final List<String> reports = new ArrayList<>();
	private final List<String> shareReports = new ArrayList<>();
	private final Map<String, Stored> files = new HashMap<>();
	private final SecureRandom random = new SecureRandom();
	private long lastTime;
	private long nextId = 1000;

	private String updateName;
	private int updateCode;
	private String updateLog;
	private String updateApk;
	private int noticeId;
	private int noticeLevel;
	private String noticeMessage;
	private final List<String> markets = new ArrayList<>();
	private final Map<String, String> replies = new HashMap<>();

	private final HttpServer http;
	private final ExecutorService pool;

	public StubServer(int port) throws IOException
	{
		loadSeed(Path.of(System.getProperty("stubserver.seed", SEED)));
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		pool = Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.createContext("/", this::handle);
		http.start();
	}

	public int port()
	{
		return http.getAddress().getPort();
	}

	public String host()
	{
		return "127.0.0.1:" + port();
	}

	public void close()
	{
		http.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) throws IOException
	{
		StubServer server = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println(server.host());
	}

	/**
	 * The version the update server offers (to apps with a lower versionCode); null name = none.
	 * Only the offered version's apk is served: the one of an earlier offer is removed.
	 */
	public synchronized void setUpdate(String versionName, int versionCode, String changeLog, byte[] apk)
	{
		files.remove(updateApk);
		updateName = versionName;
		updateCode = versionCode;
		updateLog = changeLog;
		if (versionName != null) {
			updateApk = "update-" + versionCode + ".apk";
			files.put(updateApk, new Stored(apk != null ? apk : SeedMedia.apk(versionName),
					"application/vnd.android.package-archive"));
		}
	}

	/** The notice the update server sends with every reply; null message = none. */
	public synchronized void setNotice(int id, int level, String message)
	{
		noticeId = id;
		noticeLevel = level;
		noticeMessage = message;
	}

	/** Market package names sent with an offered update, in order. */
	public synchronized void setMarkets(String... names)
	{
		markets.clear();
		markets.addAll(List.of(names));
	}

	/** The body the user and content servers answer a method with in place of their own; null = their own. */
	public synchronized void setReply(String method, String body)
	{
		replies.put(method, body);
	}

	// ---------------------------------------------------------------- seed

	private void loadSeed(Path path) throws IOException
	{
		long start = System.currentTimeMillis();
		lastTime = start;
		byte[] video = SeedMedia.mp4(64, 64, 3, 120, 90, 160);
		files.put("seed.mp4", new Stored(video, "video/mp4"));
		for (String line : Files.readAllLines(path, StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\\|", -1);
			switch (f[0]) {
			case "user": {
				User u = new User();
				u.id = Long.parseLong(f[1]);
				u.source = Integer.parseInt(f[2]);
				u.sns.add(sns(u.source, f[3], "seed-token-" + f[3], start));
				u.nickname = f[4];
				u.gender = f[5];
				u.birthday = Long.parseLong(f[6]);
				u.city = f[7];
				u.signature = f[8];
				u.level = Integer.parseInt(f[9]);
				u.score = Integer.parseInt(f[10]);
				u.account = f[3];
				u.head = putPng("head_" + u.id + ".png", f[11], 48);
				users.put(u.id, u);
				break;
			}
			case "follow": {
				Follow fo = new Follow();
				fo.from = Long.parseLong(f[1]);
				fo.to = Long.parseLong(f[2]);
				fo.time = ago(start, f[3]);
				follows.add(fo);
				break;
			}
			case "category": {
				Category c = new Category();
				c.id = Long.parseLong(f[1]);
				c.title = f[2];
				c.desc = f[3];
				c.icon = putPng("category_" + c.id + ".png", f[4], 64);
				categories.put(c.id, c);
				break;
			}
			case "tag":
				tags.put(Long.parseLong(f[1]), f[2]);
				break;
			case "event": {
				Act a = new Act();
				a.id = Long.parseLong(f[1]);
				a.title = f[2];
				a.desc = f[3];
				a.prize = f[4];
				a.prizes = Integer.parseInt(f[5]);
				a.start = (start + Long.parseLong(f[6]) * 86400000L) / 1000;
				a.end = (start + Long.parseLong(f[7]) * 86400000L) / 1000;
				a.thumb = putPng("event_" + a.id + ".png", f[8], 64);
				a.larger = putPng("event_" + a.id + "_large.png", f[8], 128);
				files.put(rulesPage(a), new Stored(("<html><body><h1>" + a.title + "</h1><p>" + a.desc + "</p><p>" + a.prize
						+ "</p></body></html>").getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8"));
				acts.put(a.id, a);
				break;
			}
			case "item": {
				Item it = new Item();
				it.id = Long.parseLong(f[1]);
				it.owner = Long.parseLong(f[2]);
				it.desc = f[3];
				it.category = Long.parseLong(f[4]);
				for (String t : f[5].split(",")) {
					if (!t.isEmpty()) {
						it.tags.add(Long.parseLong(t));
					}
				}
				it.act = Long.parseLong(f[6]);
				it.created = it.taken = it.updated = ago(start, f[7]);
				it.views = Integer.parseInt(f[8]);
				it.thumb = putPng("thumb_" + it.id + ".png", f[9], 64);
				it.video = "seed.mp4";
				it.duration = 3;
				items.put(it.id, it);
				break;
			}
			case "like": {
				Like l = new Like();
				l.user = Long.parseLong(f[1]);
				l.item = Long.parseLong(f[2]);
				l.time = ago(start, f[3]);
				likes.add(l);
				comments.add(comment(++nextId, l.item, l.user, 2, items.get(l.item).desc, 0, l.time));
				break;
			}
			case "comment": {
				long parent = f[6].isEmpty() ? 0 : Long.parseLong(f[6]);
				long parentUser = parent > 0 ? findComment(parent).user : 0;
				comments.add(comment(Long.parseLong(f[1]), Long.parseLong(f[3]), Long.parseLong(f[2]), parent > 0 ? 1 : 0, f[5],
						parentUser, ago(start, f[4])));
				break;
			}
			case "mv": {
				Media m = new Media();
				m.id = Long.parseLong(f[1]);
				m.group = act(Long.parseLong(f[2])).id;
				m.title = f[3];
				m.orientation = Integer.parseInt(f[4]);
				m.seconds = Integer.parseInt(f[5]);
				m.thumb = putPng("mv_" + m.id + ".png", f[6], 64);
				m.file = "mv_" + m.id + ".mp4";
				files.put(m.file, new Stored(m.orientation == 1 ? SeedMedia.mp4(64, 48, m.seconds, 120, 90, 160)
						: SeedMedia.mp4(48, 64, m.seconds, 120, 90, 160), "video/mp4"));
				mvs.put(m.id, m);
				break;
			}
			case "billboard": {
				Category c = new Category();
				c.id = Long.parseLong(f[1]);
				c.title = f[2];
				c.desc = f[3];
				c.icon = putPng("billboard_" + c.id + ".png", f[4], 64);
				billboards.put(c.id, c);
				break;
			}
			case "song": {
				Media m = new Media();
				m.id = Long.parseLong(f[1]);
				m.group = Long.parseLong(f[2]);
				m.title = f[3];
				m.singer = f[4];
				m.seconds = Integer.parseInt(f[5]);
				m.file = "song_" + m.id + ".wav";
				files.put(m.file, new Stored(SeedMedia.wav(m.seconds, 220 * (int) m.id), "audio/wav"));
				songs.put(m.id, m);
				break;
			}
			case "sysmsg": {
				Notice n = new Notice();
				n.id = notices.size() + 1;
				n.title = f[1];
				n.content = f[2];
				n.time = ago(start, f[3]);
				notices.add(n);
				break;
			}
			case "update":
				setUpdate(f[1], Integer.parseInt(f[2]), f[3], null);
				break;
			case "updnotice":
				setNotice(Integer.parseInt(f[1]), Integer.parseInt(f[2]), f[3]);
				break;
			case "market":
				markets.add(f[1]);
				break;
			default:
				throw new IOException("seed: unknown line " + line);
			}
		}
	}

	private static long ago(long start, String minutes)
	{
		return start - Long.parseLong(minutes) * 60000L;
	}

	private String putPng(String name, String colour, int size)
	{
		files.put(name, new Stored(SeedMedia.png(Integer.parseInt(colour, 16), size, size), "image/png"));
		return name;
	}

	private static Sns sns(int source, String uid, String token, long time)
	{
		Sns s = new Sns();
		s.source = source;
		s.uid = uid;
		s.token = token;
		s.bound = time;
		return s;
	}

	private Comment comment(long id, long item, long user, int type, String text, long parentUser, long time)
	{
		Comment c = new Comment();
		c.id = id;
		c.item = item;
		c.user = user;
		c.type = type;
		c.text = text;
		c.parentUser = parentUser;
		c.time = time;
		return c;
	}

	// ---------------------------------------------------------------- HTTP

	/** One request: its parameters (query, form or multipart text parts), file parts and headers. */
	static class Req
	{
		final Map<String, String> params = new HashMap<>();
		final Map<String, Part> files = new HashMap<>();
		HttpExchange ex;
		String host;

		boolean has(String name)
		{
			String v = params.get(name);
			return v != null && !v.isEmpty();
		}

		String get(String name)
		{
			return params.get(name);
		}

		long getLong(String name, long def)
		{
			if (!has(name)) {
				return def;
			}
			try {
				return Long.parseLong(params.get(name).trim());
			} catch (NumberFormatException e) {
				throw new Fail(RC_BAD_REQUEST, "bad " + name);
			}
		}

		long need(String name)
		{
			if (!has(name)) {
				throw new Fail(RC_BAD_REQUEST, "missing " + name);
			}
			return getLong(name, 0);
		}

		String header(String name)
		{
			return ex.getRequestHeaders().getFirst(name);
		}
	}

	record Part(String filename, String type, byte[] data)
	{
	}

	private void handle(HttpExchange ex) throws IOException
	{
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/files/")) {
				serveFile(ex, path.substring("/files/".length()));
				return;
			}
			boolean api = path.equals("/paiku/content") || path.equals("/paiku/user");
			if (!api && !path.equals("/osm-common/osmcommon")) {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				return;
			}
			Req r = parse(ex);
			String xml;
			synchronized (this) {
				xml = api ? api(r) : update(r);
			}
			send(ex, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private void serveFile(HttpExchange ex, String name) throws IOException
	{
		Stored f;
		synchronized (this) {
			f = files.get(name);
		}
		if (f == null) {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		int from = 0;
		int to = f.data().length - 1;
		int code = 200;
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null && range.matches("bytes=\\d+-\\d*")) {
			String[] ends = range.substring(6).split("-", -1);
			from = Integer.parseInt(ends[0]);
			if (!ends[1].isEmpty()) {
				to = Math.min(to, Integer.parseInt(ends[1]));
			}
			if (from > to) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + f.data().length);
				send(ex, 416, "text/plain", new byte[0]);
				return;
			}
			code = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + f.data().length);
		}
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		byte[] body = java.util.Arrays.copyOfRange(f.data(), from, to + 1);
		send(ex, code, f.type(), body);
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", type);
		if (ex.getRequestMethod().equals("HEAD")) {
			ex.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
			ex.sendResponseHeaders(code, -1);
			return;
		}
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private Req parse(HttpExchange ex) throws IOException
	{
		Req r = new Req();
		r.ex = ex;
		String host = ex.getRequestHeaders().getFirst("Host");
		r.host = host != null ? host : host();
		form(r.params, ex.getRequestURI().getRawQuery());
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
			String boundary = type.replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1");
			multipart(r, body, boundary);
		} else if (body.length > 0) {
			form(r.params, new String(body, StandardCharsets.UTF_8));
		}
		return r;
	}

	private static void form(Map<String, String> into, String raw)
	{
		if (raw == null) {
			return;
		}
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	/** Text parts become parameters; parts with a file name or a non-text type become files. */
	private static void multipart(Req r, byte[] body, String boundary)
	{
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			start += 2;
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headEnd < 0) {
				break;
			}
			int end = indexOf(body, next, headEnd + 4);
			if (end < 0) {
				break;
			}
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			String name = attr(head, "name");
			String filename = attr(head, "filename");
			String type = head.replaceAll("(?is).*content-type:\\s*([^\\r\\n]+).*", "$1");
			type = type.equals(head) ? null : type.trim();
			byte[] data = java.util.Arrays.copyOfRange(body, headEnd + 4, end);
			if (name != null) {
				if (filename != null || (type != null && !type.toLowerCase().startsWith("text/plain"))) {
					r.files.put(name, new Part(filename, type, data));
				} else {
					r.params.put(name, new String(data, StandardCharsets.UTF_8));
				}
			}
			pos = end + 2;
		}
	}

	private static String attr(String head, String key)
	{
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)[; ]" + key + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from)
	{
		outer: for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	// ---------------------------------------------------------------- XML

	/** Builds the reply; empty or null values are left out, since the app reads no empty element. */
	static final class Xml
	{
		final StringBuilder sb = new StringBuilder();

		Xml open(String name)
		{
			sb.append('<').append(name).append('>');
			return this;
		}

		Xml close(String name)
		{
			sb.append("</").append(name).append('>');
			return this;
		}

		Xml el(String name, Object value)
		{
			if (value != null && !value.toString().isEmpty()) {
				open(name);
				esc(value.toString());
				close(name);
			}
			return this;
		}

		Xml esc(String s)
		{
			for (char c : s.toCharArray()) {
				switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				default: sb.append(c);
				}
			}
			return this;
		}
	}

	private static String reply(int rc, String msg, Xml body)
	{
		Xml x = new Xml();
		x.sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response rc=\"").append(rc).append("\">");
		x.el("msg", msg);
		if (body != null) {
			x.sb.append(body.sb);
		}
		return x.close("response").sb.toString();
	}

	private String url(Req r, String file)
	{
		return file == null ? null : "http://" + r.host + "/files/" + file;
	}

	// ---------------------------------------------------------------- content and user server

	private String api(Req r)
	{
		String method = r.get("method");
		if (replies.get(method) != null) {
			return replies.get(method);
		}
		Long uid = r.has("token") ? tokens.get(r.get("token")) : null;
		User me = uid == null ? null : users.get(uid);
		try {
			if (method == null) {
				throw new Fail(RC_BAD_REQUEST, "missing method");
			}
			Xml x = new Xml();
			switch (method) {
			case "auth.login": login(r, x); break;
			case "auth.bondweiboaccount": bond(r, loggedIn(me), x); break;
			case "auth.getuserinfo": userInfo(r, me, x); break;
			case "auth.reconfig": reconfig(r, loggedIn(me)); break;
			case "auth.uploadbackground": background(r, loggedIn(me)); break;
			case "auth.stat": stat(r); break;
			case "auth.getmoreinfo": loggedIn(me).device = r.get("mobile_device"); break;
			case "auth.gettalentlist": talents(r, me, x); break;
			case "auth.recommend": recommend(r, loggedIn(me), x); break;
			case "auth.searchuserlist": search(r, me, x); break;
			case "relation.addfriend": addFriend(r, loggedIn(me)); break;
			case "relation.delfriend": delFriend(r, loggedIn(me)); break;
			case "relation.getrelationlist": relations(r, me, x); break;
			case "item.timeline": timeline(r, me, x); break;
			case "item.getcategorylist": categoryList(r, me, x); break;
			case "item.getcategoryvideo": {
				long ct = category(r.need("ct_id")).id;
				itemList(r, me, x, live(it -> it.category == ct), true);
				break;
			}
			case "item.gettagitemlist": {
				long tag = tag(r.need("tag_id"));
				itemList(r, me, x, live(it -> it.tags.contains(tag)), true);
				break;
			}
			case "item.getactitemlist": {
				long act = act(r.need("act_id")).id;
				itemList(r, me, x, live(it -> it.act == act), true);
				break;
			}
			case "item.topitemlist": itemList(r, me, x, top(r.getLong("type", 0)), true); break;
			case "item.actinfo": actInfo(r, me, x); break;
			case "item.getactlist": actList(r, r.getLong("type", 0), x); break;
			case "item.gettaglist": tagList(r.getLong("type", 0), x); break;
			case "item.sync": tagList(0, x); actList(r, 0, x); break;
			case "item.iteminfo": itemInfo(r, me, x); break;
			case "item.getplayurl": playUrl(r, x); break;
			case "item.getmvlist": loggedIn(me); mvList(r, x); break;
			case "item.getmvplayurl": loggedIn(me); mediaUrl(r, mvs, "mv_id", x); break;
			case "music.getbillboard": billboard(r, x); break;
			case "music.getsonglist": loggedIn(me); songList(r, x); break;
			case "music.getplayurl": loggedIn(me); mediaUrl(r, songs, "song_id", x); break;
			case "item.getcommentlist": commentList(r, me, x); break;
			case "item.getfavuserlist": favUsers(r, me, x); break;
			case "item.addfavorite": addFavorite(r, loggedIn(me)); break;
			case "item.delfavorite": delFavorite(r, loggedIn(me)); break;
			case "item.addcomment": addComment(r, loggedIn(me)); break;
			case "item.share": share(r, loggedIn(me)); break;
			case "item.getshareurl": shareUrl(r, x); break;
			case "item.sharereport": shareReport(r, me); break;
			case "item.report": report(r, me); break;
			case "item.delitem": delItem(r, loggedIn(me)); break;
			case "item.sysnotify": sysNotify(r, loggedIn(me), x); break;
			case "item.notify": notifyCounts(loggedIn(me), x); break;
			case "upload.stat": uploadStat(r, loggedIn(me), x); break;
			case "upload.uploaditem": uploadItem(r, loggedIn(me), x); break;
			default: throw new Fail(RC_BAD_REQUEST, "unknown method " + method);
			}
			return reply(0, null, x);
		} catch (Fail f) {
			return reply(f.rc, f.getMessage(), null);
		}
	}

	private static User loggedIn(User me)
	{
		if (me == null) {
			throw new Fail(RC_NO_LOGIN, "not logged in");
		}
		return me;
	}

	private User user(long id)
	{
		User u = users.get(id);
		if (u == null) {
			throw new Fail(RC_BAD_REQUEST, "no user " + id);
		}
		return u;
	}

	/** An item that exists and is not deleted. */
	private Item item(long id)
	{
		Item it = items.get(id);
		if (it == null) {
			throw new Fail(RC_BAD_REQUEST, "no item " + id);
		}
		if (it.deleted) {
			throw new Fail(RC_ITEM_DELETED, "the item has been deleted");
		}
		return it;
	}

	private Category category(long id)
	{
		Category c = categories.get(id);
		if (c == null) {
			throw new Fail(RC_BAD_REQUEST, "no category " + id);
		}
		return c;
	}

	private long tag(long id)
	{
		if (!tags.containsKey(id)) {
			throw new Fail(RC_BAD_REQUEST, "no tag " + id);
		}
		return id;
	}

	private Act act(long id)
	{
		Act a = acts.get(id);
		if (a == null) {
			throw new Fail(RC_BAD_REQUEST, "no event " + id);
		}
		return a;
	}

	private Comment findComment(long id)
	{
		for (Comment c : comments) {
			if (c.id == id) {
				return c;
			}
		}
		throw new Fail(RC_BAD_REQUEST, "no comment " + id);
	}

	private long now()
	{
		lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
		return lastTime;
	}

	private static <T> List<T> page(List<T> all, Req r, int defCount)
	{
		int pnum = (int) Math.max(1, r.getLong("pnum", 1));
		int pcount = (int) r.getLong("pcount", defCount);
		if (pcount <= 0) {
			pcount = defCount;
		}
		long from = (long) (pnum - 1) * pcount;
		if (from >= all.size()) {
			return List.of();
		}
		return all.subList((int) from, (int) Math.min(all.size(), from + pcount));
	}

	// ---- derived state

	private boolean follows(long from, long to)
	{
		for (Follow f : follows) {
			if (f.from == from && f.to == to) {
				return true;
			}
		}
		return false;
	}

	private List<Like> likesOf(long item)
	{
		List<Like> out = new ArrayList<>();
		for (Like l : likes) {
			if (l.item == item) {
				out.add(l);
			}
		}
		out.sort(Comparator.comparingLong((Like l) -> l.time).reversed());
		return out;
	}

	private boolean liked(long user, long item)
	{
		for (Like l : likes) {
			if (l.user == user && l.item == item) {
				return true;
			}
		}
		return false;
	}

	/** Comments shown on an item (not the like records), newest first. */
	private List<Comment> commentsOf(long item)
	{
		List<Comment> out = new ArrayList<>();
		for (Comment c : comments) {
			if (c.item == item && c.type != 2) {
				out.add(c);
			}
		}
		out.sort(Comparator.comparingLong((Comment c) -> c.time).reversed());
		return out;
	}

	/** Who a comment record is news for: the replied-to user, else the item's owner. */
	private long newsTarget(Comment c)
	{
		return c.type == 1 ? c.parentUser : items.get(c.item).owner;
	}

	private List<Comment> newsOf(long user)
	{
		List<Comment> out = new ArrayList<>();
		for (Comment c : comments) {
			if (newsTarget(c) == user && c.user != user && !items.get(c.item).deleted) {
				out.add(c);
			}
		}
		out.sort(Comparator.comparingLong((Comment c) -> c.time).reversed());
		return out;
	}

	private List<Item> live(java.util.function.Predicate<Item> filter)
	{
		List<Item> out = new ArrayList<>();
		for (Item it : items.values()) {
			if (!it.deleted && filter.test(it)) {
				out.add(it);
			}
		}
		out.sort(Comparator.comparingLong((Item it) -> it.created).reversed());
		return out;
	}

	/** Most liked (type 0), most viewed (1) or most commented (other) items. */
	private List<Item> top(long type)
	{
		List<Item> out = live(it -> true);
		java.util.function.ToIntFunction<Item> score = type == 0 ? it -> likesOf(it.id).size()
				: type == 1 ? it -> it.views : it -> commentsOf(it.id).size();
		out.sort(Comparator.comparingInt(score).reversed());
		return out;
	}

	/** Uploads (filter 2), likes (3) or both of the given users, newest first. */
	private List<Event> events(Set<Long> who, long filter, long exceptLiker)
	{
		List<Event> out = new ArrayList<>();
		if (filter != 3) {
			for (Item it : live(it -> who.contains(it.owner))) {
				out.add(new Event(it.created, it, null));
			}
		}
		if (filter != 2) {
			for (Like l : likes) {
				Item it = items.get(l.item);
				if (who.contains(l.user) && l.user != exceptLiker && !it.deleted) {
					out.add(new Event(l.time, it, users.get(l.user)));
				}
			}
		}
		out.sort(Comparator.comparingLong(Event::time).reversed());
		return out;
	}

	private int relation(User me, User u)
	{
		if (me == null) {
			return 0;
		}
		return (follows(me.id, u.id) ? 1 : 0) | (follows(u.id, me.id) ? 2 : 0);
	}

	// ---- writers

	private void userInfo(Xml x, Req r, User u, User me, Integer isNew, boolean self)
	{
		int following = 0;
		int followers = 0;
		for (Follow f : follows) {
			following += f.from == u.id ? 1 : 0;
			followers += f.to == u.id ? 1 : 0;
		}
		int liked = 0;
		int likedBy = 0;
		for (Like l : likes) {
			Item it = items.get(l.item);
			liked += l.user == u.id && !it.deleted ? 1 : 0;
			likedBy += it.owner == u.id && !it.deleted ? 1 : 0;
		}
		int commented = 0;
		for (Comment c : comments) {
			Item it = items.get(c.item);
			commented += it.owner == u.id && !it.deleted && c.type != 2 && c.user != u.id ? 1 : 0;
		}
		x.open("UserInfo").el("user_id", u.id).el("nickname", u.nickname).el("user_signature", u.signature)
				.el("user_gender", u.gender).el("user_head_icon", url(r, u.head)).el("user_background", url(r, u.background))
				.el("friend_count", following).el("follower_count", followers).el("favorite_itemcount", liked)
				.el("item_count", live(it -> it.owner == u.id).size()).el("favorited_count", likedBy)
				.el("commented_count", commented).el("user_level", u.level).el("user_score", u.score)
				.el("user_levelname", "LV" + u.level).el("user_client_account", u.account).el("user_source", u.source)
				.el("user_birthday", u.birthday > 0 ? u.birthday : null).el("user_city", u.city)
				.el("is_friend", relation(me, u)).el("is_new", isNew);
		List<Event> latest = events(Set.of(u.id), 0, -1);
		if (!latest.isEmpty()) {
			Event e = latest.get(0);
			x.el("timeline_date", e.time()).el("timeline_type", e.handler() == null ? 0 : 1).el("timeline_desc", e.item().desc);
		}
		if (self) {
			String token = r.get("token");
			x.open("SnsList");
			for (Sns s : u.sns) {
				x.open("SnsInfo").el("sns_user_id", s.uid).el("snsUserName", u.nickname).el("snsUserHeadicon", url(r, u.head))
						.el("weibo_user_id", s.uid).el("weibo_token", s.token).el("weibo_user_name", u.nickname)
						.el("weibo_source", s.source).el("weiboState", 1).el("weiboInputdate", s.bound)
						.el("login_type", Integer.valueOf(s.source).equals(tokenSource.get(token)) ? 1 : 0).close("SnsInfo");
			}
			x.close("SnsList");
		}
		x.close("UserInfo");
	}

	/** detail (item.iteminfo): also the users who liked it (favCount) and the share URL. */
	private void itemInfo(Xml x, Req r, Item it, User me, long stamp, User handler, int commentCount, int favCount,
			boolean detail)
	{
		User owner = users.get(it.owner);
		x.open("ItemInfo").el("item_id", it.id).el("item_type", handler == null ? 0 : 1).el("item_desc", it.desc)
				.el("item_owner_id", owner.id).el("item_owner_name", owner.nickname).el("item_owner_head", url(r, owner.head));
		if (handler != null) {
			x.el("item_handler_id", handler.id).el("item_handler_name", handler.nickname)
					.el("item_handler_head", url(r, handler.head));
		}
		List<Comment> itemComments = commentsOf(it.id);
		List<Like> itemLikes = likesOf(it.id);
		x.el("timestamp", stamp).el("item_thumb", url(r, it.thumb)).el("item_url", url(r, it.video))
				.el("is_liked", me != null && liked(me.id, it.id) ? 1 : 0).el("favorite_count", itemLikes.size())
				.el("comment_count", itemComments.size()).el("create_date", it.created).el("item_created", it.created)
				.el("item_updated", it.updated).el("item_taked", it.taken > 0 ? it.taken : null).el("duration", it.duration)
				.el("view_count", it.views);
		if (!it.tags.isEmpty()) {
			x.open("TagList");
			for (long t : it.tags) {
				x.open("TagInfo").el("tag_id", t).el("tag_name", tags.get(t)).close("TagInfo");
			}
			x.close("TagList");
		}
		if (acts.containsKey(it.act)) {
			x.open("ActList");
			actInfo(x, r, acts.get(it.act));
			x.close("ActList");
		}
		if (!itemComments.isEmpty() && commentCount > 0) {
			x.open("CommentList");
			for (Comment c : itemComments.subList(0, Math.min(commentCount, itemComments.size()))) {
				commentInfo(x, r, c, null);
			}
			x.close("CommentList");
		}
		if (detail) {
			if (!itemLikes.isEmpty() && favCount > 0) {
				x.open("FavUserList");
				for (Like l : itemLikes.subList(0, Math.min(favCount, itemLikes.size()))) {
					userInfo(x, r, users.get(l.user), me, null, false);
				}
				x.close("FavUserList");
			}
			x.open("ShareInfo").el("share_url", url(r, it.video)).close("ShareInfo");
		}
		x.close("ItemInfo");
	}

	private void commentInfo(Xml x, Req r, Comment c, Boolean isNew)
	{
		User u = users.get(c.user);
		Item it = items.get(c.item);
		x.open("CommentInfo").el("comment_id", c.id).el("comment_type", c.type).el("comment_created", c.time)
				.el("commenter_id", u.id).el("commenter_name", u.nickname).el("commenter_head_icon", url(r, u.head))
				.el("item_id", it.id).el("item_thumb", url(r, it.thumb)).el("comment", c.text);
		if (c.parentUser > 0) {
			x.el("parent_user_id", c.parentUser).el("parent_user_name", users.get(c.parentUser).nickname);
		}
		x.el("is_new", isNew == null ? null : isNew ? 1 : 0).close("CommentInfo");
	}

	private void actInfo(Xml x, Req r, Act a)
	{
		long nowS = System.currentTimeMillis() / 1000;
		x.open("ActInfo").el("act_id", a.id).el("act_title", a.title).el("act_desc", a.desc).el("act_prize", a.prize)
				.el("act_thumb", url(r, a.thumb)).el("act_larger", url(r, a.larger)).el("act_start", a.start)
				.el("act_end", a.end).el("act_finish", nowS < a.start ? 0 : nowS <= a.end ? 1 : 2)
				.el("item_count", live(it -> it.act == a.id).size()).el("prize_count", a.prizes)
				.el("act_rule_url", url(r, rulesPage(a))).el("act_mv_type", mvs.values().stream().anyMatch(m -> m.group == a.id) ? 1 : 0).el("act_type", 1).close("ActInfo");
	}

	/** The event's rules and prize page (act_rule_url; also what an event share links to). */
	private static String rulesPage(Act a)
	{
		return "event_" + a.id + "_rules.html";
	}

	private void userList(Xml x, Req r, String wrapper, List<User> list, User me, Set<Long> newOnes)
	{
		x.open(wrapper);
		for (User u : list) {
			userInfo(x, r, u, me, newOnes == null ? null : newOnes.contains(u.id) ? 1 : 0, false);
		}
		x.close(wrapper);
	}

	private void itemList(Req r, User me, Xml x, List<Item> all, boolean paged)
	{
		x.open("ItemList");
		for (Item it : paged ? page(all, r, PAGE) : all) {
			itemInfo(x, r, it, me, it.created, null, 3, 0, false);
		}
		x.close("ItemList");
	}

	// ---- methods: users

	private void login(Req r, Xml x)
	{
		int source = (int) r.need("weibo_source");
		String uid = r.get("sns_user_id");
		if (uid == null || uid.isEmpty() || !r.has("access_token")) {
			throw new Fail(RC_BAD_REQUEST, "missing sns_user_id or access_token");
		}
		if (source != 1 && source != 2) {
			throw new Fail(RC_BAD_REQUEST, "unknown weibo_source " + source);
		}
		User u = bySns(source, uid);
		if (u == null) {
			u = new User();
			u.id = ++nextId;
			u.nickname = "user" + u.id;
			u.account = uid;
			u.source = source;
			u.sns.add(sns(source, uid, r.get("access_token"), now()));
			users.put(u.id, u);
		} else {
			snsOf(u, source).token = r.get("access_token");
		}
		String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
		tokens.put(token, u.id);
		tokenSource.put(token, source);
		r.params.put("token", token);
		x.el("token", token);
		userInfo(x, r, u, u, null, true);
	}

	private void bond(Req r, User me, Xml x)
	{
		int source = (int) r.need("weibo_source");
		String uid = r.get("sns_user_id");
		if (uid == null || uid.isEmpty() || !r.has("access_token")) {
			throw new Fail(RC_BAD_REQUEST, "missing sns_user_id or access_token");
		}
		User other = bySns(source, uid);
		if (other != null && other != me) {
			throw new Fail(RC_BAD_REQUEST, "this account is bound to another user");
		}
		Sns s = snsOf(me, source);
		if (s == null) {
			me.sns.add(sns(source, uid, r.get("access_token"), now()));
		} else {
			s.uid = uid;
			s.token = r.get("access_token");
		}
		x.el("token", r.get("token"));
		userInfo(x, r, me, me, null, true);
	}

	private User bySns(int source, String uid)
	{
		for (User u : users.values()) {
			Sns s = snsOf(u, source);
			if (s != null && s.uid.equals(uid)) {
				return u;
			}
		}
		return null;
	}

	private static Sns snsOf(User u, int source)
	{
		for (Sns s : u.sns) {
			if (s.source == source) {
				return s;
			}
		}
		return null;
	}

	private void userInfo(Req r, User me, Xml x)
	{
		long id = r.getLong("user_id", 0);
		User u = id != 0 ? user(id) : loggedIn(me);
		userInfo(x, r, u, me, null, u == me);
	}

	private void reconfig(Req r, User me)
	{
		if (r.has("user_gender") && !r.get("user_gender").matches("[mf]")) {
			throw new Fail(RC_BAD_REQUEST, "user_gender must be m or f");
		}
		if (r.has("user_birthday") && !r.get("user_birthday").matches("\\d+")) {
			throw new Fail(RC_BAD_REQUEST, "user_birthday must be seconds");
		}
		if (r.has("nickname")) {
			me.nickname = r.get("nickname");
		}
		if (r.params.containsKey("user_signature")) {
			me.signature = r.get("user_signature");
		}
		if (r.has("user_gender")) {
			me.gender = r.get("user_gender");
		}
		if (r.has("user_birthday")) {
			me.birthday = Long.parseLong(r.get("user_birthday"));
		}
		if (r.params.containsKey("user_city")) {
			me.city = r.get("user_city");
		}
		Part icon = r.files.get("input_file");
		if (icon != null) {
			me.head = putImage("head_" + me.id + "_" + now(), icon.data());
		}
	}

	private void background(Req r, User me)
	{
		Part bg = r.files.get("input_file");
		if (bg == null) {
			throw new Fail(RC_BAD_REQUEST, "missing input_file");
		}
		me.background = putImage("background_" + me.id + "_" + now(), bg.data());
	}

	/** Stores an uploaded image as base.png or base.jpg, after what its bytes are. */
	private String putImage(String base, byte[] data)
	{
		boolean png = data.length > 4 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G';
		String name = base + (png ? ".png" : ".jpg");
		files.put(name, new Stored(data, png ? "image/png" : "image/jpeg"));
		return name;
	}

	private void stat(Req r)
	{
		User u = bySns((int) r.getLong("weibo_source", 0), String.valueOf(r.get("sns_user_id")));
		if (u != null && r.has("access_token")) {
			snsOf(u, (int) r.getLong("weibo_source", 0)).token = r.get("access_token");
		}
	}

	private void talents(Req r, User me, Xml x)
	{
		List<User> list = new ArrayList<>();
		Map<Long, Integer> likedBy = new HashMap<>();
		for (User u : users.values()) {
			if (!live(it -> it.owner == u.id).isEmpty()) {
				list.add(u);
				int n = 0;
				for (Like l : likes) {
					n += items.get(l.item).owner == u.id && !items.get(l.item).deleted ? 1 : 0;
				}
				likedBy.put(u.id, n);
			}
		}
		list.sort(Comparator.comparingInt((User u) -> likedBy.get(u.id)).reversed());
		userList(x, r, "UserList", page(list, r, PAGE), me, null);
	}

	/** Users the caller does not follow; is_new until a list has shown them once. */
	private void recommend(Req r, User me, Xml x)
	{
		Set<Long> seen = recommendSeen.computeIfAbsent(me.id, k -> new HashSet<>());
		List<User> list = recommendable(me);
		list.sort(Comparator.comparingInt((User u) -> seen.contains(u.id) ? 1 : 0));
		List<User> shown = page(list, r, PAGE);
		Set<Long> newOnes = new HashSet<>();
		for (User u : shown) {
			if (seen.add(u.id)) {
				newOnes.add(u.id);
			}
		}
		userList(x, r, "UserList", shown, me, newOnes);
	}

	private List<User> recommendable(User me)
	{
		List<User> list = new ArrayList<>();
		for (User u : users.values()) {
			if (u != me && !follows(me.id, u.id)) {
				list.add(u);
			}
		}
		return list;
	}

	private void search(Req r, User me, Xml x)
	{
		String q = r.has("nickname") ? r.get("nickname").toLowerCase() : "";
		List<User> list = new ArrayList<>();
		for (User u : users.values()) {
			if (u.nickname != null && u.nickname.toLowerCase().contains(q)) {
				list.add(u);
			}
		}
		userList(x, r, "UserList", page(list, r, PAGE), me, null);
	}

	private void addFriend(Req r, User me)
	{
		User u = user(r.need("user_id"));
		if (u == me) {
			throw new Fail(RC_BAD_REQUEST, "cannot follow yourself");
		}
		if (follows(me.id, u.id)) {
			throw new Fail(RC_ALREADY_FOLLOWING, "already following");
		}
		Follow f = new Follow();
		f.from = me.id;
		f.to = u.id;
		f.time = now();
		follows.add(f);
	}

	private void delFriend(Req r, User me)
	{
		long id = r.need("user_id");
		follows.removeIf(f -> f.from == me.id && f.to == id);
	}

	/** type 1 people the user follows, 2 the user's followers, 3 both ways, 0 either. */
	private void relations(Req r, User me, Xml x)
	{
		User u = r.has("user_id") ? user(r.getLong("user_id", 0)) : loggedIn(me);
		long type = r.getLong("type", 0);
		List<Follow> sorted = new ArrayList<>(follows);
		sorted.sort(Comparator.comparingLong((Follow f) -> f.time).reversed());
		Set<User> list = new LinkedHashSet<>();
		for (Follow f : sorted) {
			if (f.from == u.id && (type == 0 || type == 1 || type == 3 && follows(f.to, u.id))) {
				list.add(users.get(f.to));
			}
			if (f.to == u.id && (type == 0 || type == 2)) {
				list.add(users.get(f.from));
			}
		}
		List<User> shown = page(new ArrayList<>(list), r, PAGE);
		Set<Long> newOnes = null;
		if (type == 2 && u == me) {
			newOnes = new HashSet<>();
			for (Follow f : follows) {
				if (f.to == me.id && f.isNew && shown.contains(users.get(f.from))) {
					newOnes.add(f.from);
					f.isNew = false;
				}
			}
		}
		userList(x, r, "UserList", shown, me, newOnes);
	}

	// ---- methods: items and lists

	/** No user_id: the caller's home line (own and followed users' uploads, their likes). */
	private void timeline(Req r, User me, Xml x)
	{
		User target = r.has("user_id") ? user(r.getLong("user_id", 0)) : loggedIn(me);
		Set<Long> who = new HashSet<>();
		who.add(target.id);
		if (!r.has("user_id")) {
			for (Follow f : follows) {
				if (f.from == me.id) {
					who.add(f.to);
				}
			}
		}
		long cursor = r.getLong("type", 0) == 1 ? r.getLong("timestamp", 0) : 0;
		int count = (int) r.getLong("pcount", PAGE);
		if (r.getLong("flag", 0) == 1) {
			userInfo(x, r, target, me, null, false);
		}
		x.open("ItemList");
		int n = 0;
		for (Event e : events(who, r.getLong("filter", 0), r.has("user_id") ? -1 : me.id)) {
			if ((cursor <= 0 || e.time() < cursor) && n++ < count) {
				itemInfo(x, r, e.item(), me, e.time(), e.handler(), 3, 0, false);
			}
		}
		x.close("ItemList");
	}

	/** Categories by pnum/pcount, each with its vcount newest (type 1: most viewed) items. */
	private void categoryList(Req r, User me, Xml x)
	{
		int vcount = (int) r.getLong("vcount", 6);
		x.open("CategoryList");
		for (Category c : page(new ArrayList<>(categories.values()), r, PAGE)) {
			List<Item> list = r.getLong("type", 0) == 1 ? top(1) : live(it -> true);
			list.removeIf(it -> it.category != c.id);
			x.open("CategoryInfo").el("ct_id", c.id).el("ct_title", c.title).el("ct_desc", c.desc).el("ct_icon", url(r, c.icon));
			itemList(r, me, x, list.subList(0, Math.min(vcount, list.size())), false);
			x.close("CategoryInfo");
		}
		x.close("CategoryList");
	}

	private void actInfo(Req r, User me, Xml x)
	{
		Act a = act(r.need("act_id"));
		actInfo(x, r, a);
		List<Item> list = live(it -> it.act == a.id);
		int count = (int) r.getLong("pcount", PAGE);
		itemList(r, me, x, list.subList(0, Math.min(count > 0 ? count : PAGE, list.size())), false);
	}

	/** type 1: most items first. */
	private void actList(Req r, long type, Xml x)
	{
		List<Act> list = new ArrayList<>(acts.values());
		list.sort(Comparator.comparingLong((Act a) -> type == 1 ? live(it -> it.act == a.id).size() : a.start).reversed());
		x.open("ActList");
		for (Act a : list) {
			actInfo(x, r, a);
		}
		x.close("ActList");
	}

	/** type 1: most used first. */
	private void tagList(long type, Xml x)
	{
		List<Long> list = new ArrayList<>(tags.keySet());
		if (type == 1) {
			list.sort(Comparator.comparingInt((Long t) -> live(it -> it.tags.contains(t)).size()).reversed());
		}
		x.open("TagList");
		for (long t : list) {
			x.open("TagInfo").el("tag_id", t).el("tag_name", tags.get(t)).close("TagInfo");
		}
		x.close("TagList");
	}

	private void itemInfo(Req r, User me, Xml x)
	{
		Item it = item(r.need("item_id"));
		int com = (int) r.getLong("com_count", 10);
		int fav = (int) r.getLong("fav_count", 10);
		itemInfo(x, r, it, me, it.created, null, com, fav, true);
	}

	private void playUrl(Req r, Xml x)
	{
		Item it = item(r.need("item_id"));
		it.views++;
		x.open("PlayUrlList").open("PlayUrl").el("item_url", url(r, it.video)).close("PlayUrl").close("PlayUrlList");
	}

	/** The MVs of an event (act_id), a page (pnum, pcount) at a time. */
	private void mvList(Req r, Xml x)
	{
		long act = act(r.need("act_id")).id;
		List<Media> list = new ArrayList<>();
		for (Media m : mvs.values()) {
			if (m.group == act) {
				list.add(m);
			}
		}
		x.open("MvList");
		for (Media m : page(list, r, PAGE)) {
			x.open("MvInfo").el("mv_id", m.id).el("mv_title", m.title).el("mv_thumb", url(r, m.thumb)).el("mv_duration", m.seconds)
					.el("mv_orientation", m.orientation).close("MvInfo");
		}
		x.close("MvList");
	}

	private void billboard(Req r, Xml x)
	{
		x.open("BillboardList");
		for (Category c : billboards.values()) {
			x.open("BillboardInfo").el("type_id", c.id).el("type_title", c.title).el("type_desc", c.desc)
					.el("type_icon", url(r, c.icon)).close("BillboardInfo");
		}
		x.close("BillboardList");
	}

	/** The songs of a billboard (type_id), a page (pnum, pcount) at a time. */
	private void songList(Req r, Xml x)
	{
		long type = r.need("type_id");
		if (!billboards.containsKey(type)) {
			throw new Fail(RC_BAD_REQUEST, "no billboard " + type);
		}
		List<Media> list = new ArrayList<>();
		for (Media m : songs.values()) {
			if (m.group == type) {
				list.add(m);
			}
		}
		x.open("SongList");
		for (Media m : page(list, r, PAGE)) {
			x.open("SongInfo").el("song_id", m.id).el("song_title", m.title).el("song_singer", m.singer)
					.el("song_duration", m.seconds).close("SongInfo");
		}
		x.close("SongList");
	}

	/** The download address of an MV or a song, in the shape of item.getplayurl. */
	private void mediaUrl(Req r, Map<Long, Media> all, String key, Xml x)
	{
		Media m = all.get(r.need(key));
		if (m == null) {
			throw new Fail(RC_BAD_REQUEST, "no " + key + " " + r.get(key));
		}
		x.open("PlayUrlList").open("PlayUrl").el("item_url", url(r, m.file)).close("PlayUrl").close("PlayUrlList");
	}

	/** With item_id: the item's comments; without: the caller's news (comments, replies, likes, shares). */
	private void commentList(Req r, User me, Xml x)
	{
		x.open("CommentList");
		if (r.has("item_id")) {
			for (Comment c : page(commentsOf(item(r.getLong("item_id", 0)).id), r, PAGE)) {
				commentInfo(x, r, c, null);
			}
		} else {
			for (Comment c : page(newsOf(loggedIn(me).id), r, PAGE)) {
				commentInfo(x, r, c, c.isNew);
				c.isNew = false;
			}
		}
		x.close("CommentList");
	}

	private void favUsers(Req r, User me, Xml x)
	{
		List<User> list = new ArrayList<>();
		for (Like l : likesOf(item(r.need("item_id")).id)) {
			list.add(users.get(l.user));
		}
		userList(x, r, "FavUserList", page(list, r, PAGE), me, null);
	}

	private void addFavorite(Req r, User me)
	{
		Item it = item(r.need("item_id"));
		if (liked(me.id, it.id)) {
			throw new Fail(RC_ALREADY_LIKED, "already liked");
		}
		Like l = new Like();
		l.user = me.id;
		l.item = it.id;
		l.time = now();
		likes.add(l);
		comments.add(comment(++nextId, it.id, me.id, 2, it.desc, 0, l.time));
	}

	private void delFavorite(Req r, User me)
	{
		Item it = item(r.need("item_id"));
		likes.removeIf(l -> l.user == me.id && l.item == it.id);
		comments.removeIf(c -> c.type == 2 && c.user == me.id && c.item == it.id);
	}

	private void addComment(Req r, User me)
	{
		Item it = item(r.need("item_id"));
		if (!r.has("comment")) {
			throw new Fail(RC_BAD_REQUEST, "empty comment");
		}
		long parentUser = 0;
		if (r.has("comment_id")) {
			Comment parent = findComment(r.getLong("comment_id", 0));
			if (parent.item != it.id || parent.type == 2) {
				throw new Fail(RC_BAD_REQUEST, "no such comment on this item");
			}
			parentUser = parent.user;
		}
		comments.add(comment(++nextId, it.id, me.id, parentUser > 0 ? 1 : 0, r.get("comment"), parentUser, now()));
	}

	/** item_type 0 shares an item (shown as a type 3 comment), 1 an event. */
	private void share(Req r, User me)
	{
		long id = r.need("item_id");
		long source = r.need("weibo_source");
		if (source != 1 && source != 2 || !r.has("access_token") || !r.has("sns_user_id")) {
			throw new Fail(RC_SNS_EXPIRED, "the SNS authorization is missing or expired");
		}
		Sns s = snsOf(me, (int) source);
		if (s != null && s.uid.equals(r.get("sns_user_id"))) {
			s.token = r.get("access_token");
		}
		if (r.getLong("item_type", 0) == 1) {
			act(id);
			return;
		}
		Item it = item(id);
		comments.add(comment(++nextId, it.id, me.id, 3, r.has("description") ? r.get("description") : it.desc, 0, now()));
	}

	/** item_type 0: the item's video and thumbnail; 1: the event's rules page and thumbnail. */
	private void shareUrl(Req r, Xml x)
	{
		long id = r.need("item_id");
		x.open("ShareInfo");
		if (r.getLong("item_type", 0) == 1) {
			Act a = act(id);
			x.el("share_url", url(r, rulesPage(a))).el("share_thumb", url(r, a.thumb));
		} else {
			Item it = item(id);
			x.el("share_url", url(r, it.video)).el("share_thumb", url(r, it.thumb));
		}
		x.close("ShareInfo");
	}

	/** platform 1 WeChat moments, 2 WeChat friend, 4 QZone; result 0 sent, 1 failed, 2 cancelled. */
	private void shareReport(Req r, User me)
	{
		long id = r.need("item_id");
		long platform = r.need("platform");
		long result = r.getLong("result", 0);
		if (platform != 1 && platform != 2 && platform != 4 || result < 0 || result > 2) {
			throw new Fail(RC_BAD_REQUEST, "bad platform or result");
		}
		shareReports.add((me == null ? 0 : me.id) + " shared " + id + " to " + platform + ": " + result);
	}

	private void report(Req r, User me)
	{
		long item = r.getLong("item_id", 0);
		long user = r.getLong("user_id", 0);
		if (item <= 0 && user <= 0) {
			throw new Fail(RC_BAD_REQUEST, "missing item_id or user_id");
		}
		if (item > 0 && !items.containsKey(item)) {
			throw new Fail(RC_BAD_REQUEST, "no item " + item);
		}
		if (user > 0) {
			user(user);
		}
		reports.add((me == null ? 0 : me.id) + " reports item " + item + " user " + user + ": " + r.get("description"));
	}

	private void delItem(Req r, User me)
	{
		Item it = item(r.need("item_id"));
		if (it.owner != me.id) {
			throw new Fail(RC_BAD_REQUEST, "not your item");
		}
		it.deleted = true;
	}

	// ---- methods: news

	private void sysNotify(Req r, User me, Xml x)
	{
		List<Notice> list = new ArrayList<>(notices);
		list.sort(Comparator.comparingLong((Notice n) -> n.time).reversed());
		x.open("NotifyList");
		for (Notice n : page(list, r, PAGE)) {
			x.open("NotifyInfo").el("notify_title", n.title).el("notify_content", n.content).el("notify_date", n.time)
					.el("is_new", n.readBy.add(me.id) ? 1 : 0).close("NotifyInfo");
		}
		x.close("NotifyList");
	}

	/** Unread counts: type 1 new followers, 2 new recommended users, 3 news (comments...), 4 system messages. */
	private void notifyCounts(User me, Xml x)
	{
		int fans = 0;
		for (Follow f : follows) {
			fans += f.to == me.id && f.isNew ? 1 : 0;
		}
		Set<Long> seen = recommendSeen.getOrDefault(me.id, Set.of());
		int recommended = 0;
		for (User u : recommendable(me)) {
			recommended += seen.contains(u.id) ? 0 : 1;
		}
		int news = 0;
		for (Comment c : newsOf(me.id)) {
			news += c.isNew ? 1 : 0;
		}
		int sys = 0;
		for (Notice n : notices) {
			sys += n.readBy.contains(me.id) ? 0 : 1;
		}
		int[] counts = { fans, recommended, news, sys };
		x.open("NotifyTypeList");
		for (int i = 0; i < counts.length; i++) {
			x.open("NotifyType").el("type", i + 1).el("count", counts[i]).close("NotifyType");
		}
		x.close("NotifyTypeList");
	}

	// ---- methods: upload

	private void uploadStat(Req r, User me, Xml x)
	{
		if (!r.has("file_key")) {
			throw new Fail(RC_BAD_REQUEST, "missing file_key");
		}
		Upload u = uploads.get(r.get("file_key"));
		if (u != null && u.item != null) {
			x.el("range", -1);
			itemInfo(x, r, u.item, me, u.item.created, null, 0, 0, false);
		} else {
			x.el("range", u == null || u.owner != me.id ? 0 : u.data.size());
		}
	}

	/**
	 * One block, appended at the stored size (the client sends each block at the range we gave).
	 * File-Checksum comes with the block at offset 0 and starts the file anew; Block-Merge ends it.
	 */
	private void uploadItem(Req r, User me, Xml x)
	{
		String key = r.header("File-Key");
		Part block = r.files.get("input_file");
		if (key == null || block == null) {
			throw new Fail(RC_BAD_REQUEST, "missing File-Key or input_file");
		}
		CRC32 crc = new CRC32();
		crc.update(block.data());
		if (!String.valueOf(crc.getValue()).equals(r.header("Block-Checksum"))) {
			throw new Fail(RC_BLOCK_CHECKSUM, "block checksum mismatch");
		}
		Upload u = uploads.get(key);
		String fileChecksum = r.header("File-Checksum");
		if (fileChecksum != null) {
			u = new Upload();
			u.owner = me.id;
			u.fileChecksum = Long.parseLong(fileChecksum.trim());
			uploads.put(key, u);
		} else if (u == null || u.owner != me.id || u.item != null) {
			throw new Fail(RC_UPLOAD_RESTART, "unknown upload, start again");
		}
		if (r.has("duration")) {
			u.fields.putAll(r.params);
		}
		if (r.files.containsKey("input_thumb")) {
			u.thumb = r.files.get("input_thumb").data();
		}
		String name = block.filename();
		if (name != null && name.lastIndexOf('.') > 0) {
			u.ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		}
		u.data.writeBytes(block.data());
		if (!"1".equals(r.header("Block-Merge"))) {
			x.el("range", u.data.size());
			return;
		}
		crc.reset();
		crc.update(u.data.toByteArray());
		if (crc.getValue() != u.fileChecksum) {
			uploads.remove(key);
			throw new Fail(RC_UPLOAD_RESTART, "file checksum mismatch, start again");
		}
		u.item = newItem(u, me);
		itemInfo(x, r, u.item, me, u.item.created, null, 0, 0, false);
		x.open("ShareInfo").el("share_url", url(r, u.item.video)).close("ShareInfo");
	}

	private Item newItem(Upload u, User me)
	{
		Map<String, String> f = u.fields;
		Item it = new Item();
		it.id = ++nextId;
		it.owner = me.id;
		it.desc = f.get("description");
		it.created = it.updated = now();
		it.taken = parseOr(f.get("take_time"), 0);
		it.duration = parseOr(f.get("duration"), 0);
		long act = parseOr(f.get("act_id"), 0);
		it.act = acts.containsKey(act) ? act : 0;
		for (String t : String.valueOf(f.get("tags")).split(",")) {
			long id = parseOr(t, 0);
			if (tags.containsKey(id) && !it.tags.contains(id)) {
				it.tags.add(id);
			}
		}
		for (String name : String.valueOf(f.get("customs")).split(",")) {
			name = name.trim();
			if (name.isEmpty() || name.equals("null")) {
				continue;
			}
			long id = 0;
			for (Map.Entry<Long, String> e : tags.entrySet()) {
				id = e.getValue().equals(name) ? e.getKey() : id;
			}
			if (id == 0) {
				id = ++nextId;
				tags.put(id, name);
			}
			if (!it.tags.contains(id)) {
				it.tags.add(id);
			}
		}
		it.video = "video_" + it.id + "." + u.ext;
		files.put(it.video, new Stored(u.data.toByteArray(), u.ext.equals("mp4") ? "video/mp4" : "application/octet-stream"));
		it.thumb = u.thumb != null ? putImage("thumb_" + it.id, u.thumb)
				: putPng("thumb_" + it.id + ".png", "9e9e9e", 64);
		items.put(it.id, it);
		return it;
	}

	private static long parseOr(String s, long def)
	{
		try {
			return s == null ? def : Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	// ---------------------------------------------------------------- update server

	/** Offers the set version to apps with a lower app_version; adds the notice when one is set. */
	private String update(Req r)
	{
		if (!"common.getUpdateVersionInfo".equals(r.get("method"))) {
			return reply(RC_BAD_REQUEST, "unknown method " + r.get("method"), null);
		}
		Xml x = new Xml();
		if (updateName != null && updateCode > parseOr(r.get("app_version"), 0)) {
			x.el("apk_version", updateName).el("apk_versionCode", updateCode).el("apk_updateDesc", updateLog)
					.el("uri", url(r, updateApk));
			for (String m : markets) {
				x.sb.append("<market name=\"");
				x.esc(m).sb.append("\"/>");
			}
		}
		if (noticeMessage != null) {
			x.sb.append("<notify notifyid=\"").append(noticeId).append("\" level=\"").append(noticeLevel).append("\"/>");
			x.el("message", noticeMessage);
		}
		return reply(0, null, x);
	}
}
