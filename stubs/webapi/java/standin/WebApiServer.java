/*
 * Stand-in for the app's web API server (Constant.BasicUrl + "*.php"), used by the tests and by the
 * README's run command. It answers on 127.0.0.1 with what it computes from the data file
 * webapi-data.txt and from the requests it has been sent: file lists, categories, likes, ratings,
 * the version check and uploads, plus generated file bodies, PNG previews and an APK.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public final class WebApiServer {
	/** A file received by video_mail_send. */
	public static final class Upload {
		public final String name;
		public final long size;

		Upload(String name, long size) {
			this.name = name;
			this.size = size;
		}
	}

	private static final String ROOT = "/music_app/services/";
	private static final int PAGE = 20, APK_SIZE = 24576;

	private static final class Category {
		String id, parent, name;
		int ord;
	}

	private static final class Item {
		int id, likes, dislikes;
		long bytes, downloads;
		String name, ext;
		Category cat;
		final Map<Integer, Long> perDay = new HashMap<Integer, Long>();
	}

	private final Map<String, Category> categories = new LinkedHashMap<String, Category>();
	private final Map<Integer, Item> items = new LinkedHashMap<Integer, Item>();
	/** Like state (1 like, 2 dislike) and rating (0-10) per "fileId deviceId". */
	private final Map<String, Integer> likeStates = new HashMap<String, Integer>();
	private final Map<String, Float> ratings = new HashMap<String, Float>();
	private final List<String> requests = new CopyOnWriteArrayList<String>();
	private final List<Upload> uploads = new CopyOnWriteArrayList<Upload>();
	private final Random random = new Random();
	private volatile int version = 1;
	private HttpServer http;
	private ExecutorService pool;

	/** Starts on a free port of 127.0.0.1 with webapi-data.txt from the class path. */
	public static WebApiServer start() throws IOException {
		InputStream in = WebApiServer.class.getResourceAsStream("/webapi-data.txt");
		if (in == null) {
			throw new FileNotFoundException("webapi-data.txt is not on the class path");
		}
		return start(in);
	}

	/** Starts on a free port of 127.0.0.1 with the given data file. */
	public static WebApiServer start(Path data) throws IOException {
		return start(Files.newInputStream(data));
	}

	private static WebApiServer start(InputStream data) throws IOException {
		WebApiServer s = new WebApiServer();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(data, StandardCharsets.UTF_8))) {
			s.load(r);
		}
		s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.pool = Executors.newCachedThreadPool(task -> {
			Thread t = new Thread(task, "webapi-standin");
			t.setDaemon(true);
			return t;
		});
		s.http.setExecutor(s.pool);
		s.http.createContext("/", s::handle);
		s.http.start();
		return s;
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + ROOT;
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	/** Path and query of every request received, as sent (still percent-encoded), oldest first. */
	public List<String> requests() {
		return requests;
	}

	public List<Upload> uploads() {
		return uploads;
	}

	/** Changes the app version that getversion answers with, as a new release would. */
	public void setVersion(int version) {
		this.version = version;
	}

	private void load(BufferedReader r) throws IOException {
		String line;
		for (int n = 1; (line = r.readLine()) != null; n++) {
			String[] f = line.trim().split("\\|", -1);
			try {
				if (f[0].equals("V")) {
					version = Integer.parseInt(f[1]);
				} else if (f[0].equals("C")) {
					Category c = new Category();
					c.id = f[1];
					c.parent = f[2];
					c.ord = Integer.parseInt(f[3]);
					c.name = f[4];
					categories.put(c.id, c);
				} else if (f[0].equals("F")) {
					Item i = new Item();
					i.id = Integer.parseInt(f[1]);
					i.cat = Objects.requireNonNull(categories.get(f[2]), "unknown category");
					i.name = f[3];
					i.ext = i.name.substring(i.name.lastIndexOf('.') + 1);
					i.bytes = Long.parseLong(f[4]);
					i.downloads = Long.parseLong(f[5]);
					i.likes = Integer.parseInt(f[6]);
					i.dislikes = Integer.parseInt(f[7]);
					for (String day : f[8].trim().split(" +")) {
						if (!day.isEmpty()) {
							i.perDay.put(Integer.valueOf(day.split(":")[0]), Long.valueOf(day.split(":")[1]));
						}
					}
					items.put(i.id, i);
				} else if (!f[0].isEmpty() && !f[0].startsWith("#")) {
					throw new IllegalArgumentException("unknown kind " + f[0]);
				}
			} catch (RuntimeException e) {
				throw new IOException("data line " + n + ": " + e, e);
			}
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath(), query = ex.getRequestURI().getRawQuery();
			requests.add(query == null ? path : path + "?" + query);
			String rest = path.startsWith(ROOT) ? path.substring(ROOT.length()) : "";
			String[] seg = rest.split("/", -1);
			String json = null;
			if (seg.length == 3 && seg[0].equals("files")) {
				Item i = items.get(toInt(seg[1], -1));
				if (i != null && decode(seg[2]).equals(i.name)) {
					if (serve(ex, (i.name + " #" + i.id + "\n").getBytes(StandardCharsets.UTF_8), i.bytes, i.ext)) {
						synchronized (this) {
							i.downloads++;
							i.perDay.merge(0, 1L, Long::sum);
						}
					}
					return;
				}
			} else if (seg.length == 2 && seg[0].equals("previews") && seg[1].endsWith(".png")) {
				String key = seg[1].substring(0, seg[1].length() - 4);
				Item i = items.get(toInt(key, -1));
				Category c = i != null ? i.cat : key.startsWith("c") ? categories.get(key.substring(1)) : null;
				if (c != null) {
					byte[] png = png(c);
					serve(ex, png, png.length, "png");
					return;
				}
			} else if (seg.length == 2 && seg[0].equals("apk") && seg[1].equals(apkName())) {
				serve(ex, ("update " + version + "\n").getBytes(StandardCharsets.UTF_8), APK_SIZE, "apk");
				return;
			} else if (rest.equals("video_mail_send.php")) {
				Upload up = ex.getRequestMethod().equals("POST") ? upload(ex) : null;
				if (up != null) {
					uploads.add(up);
				}
				json = up == null ? "![]" : "[" + obj("status", 1, "name", up.name, "size", "" + up.size) + "]";
			} else if (seg.length == 1 && rest.endsWith(".php")) {
				json = api(rest.substring(0, rest.length() - 4), params(query));
			}
			send(ex, json == null ? 404 : json.startsWith("!") ? 400 : 200, json == null ? "[]" : json.replaceFirst("^!", ""));
		} catch (RuntimeException e) {
			send(ex, 500, "[]");
		} finally {
			ex.close();
		}
	}

	/** The JSON reply of an endpoint, "!"-prefixed for a bad request, or null for no such endpoint. */
	private synchronized String api(String name, Map<String, String> p) {
		int page = toInt(p.get("data"), 0);
		List<Item> all = new ArrayList<Item>(items.values());
		Comparator<Item> newest = Comparator.comparingInt((Item i) -> i.id).reversed();
		Item file = items.get(toInt(p.get("file_id"), -1));
		switch (name) {
		case "recent_videos": return files(all, newest, page, true);
		case "popular_videos": return files(all, byCount(i -> i.likes + count(i, 1)), page, true);
		case "most_downloaded_videos": return files(all, byCount(i -> i.downloads), page, true);
		case "todays_most": return period(all, 0, 0, page);
		case "yesterday_top": return period(all, 1, 1, page);
		case "weeks_top": return period(all, 0, 6, page);
		case "months_top": return period(all, 0, 29, page);
		case "files_data":
			Category c = categories.get(p.get("category"));
			return files(filter(all, p, i -> c != null && within(i.cat, c)), newest, page, true);
		case "global_search": return files(filter(all, p, i -> true), newest, page, true);
		case "similar_data":
			return files(filter(all, new HashMap<String, String>(), i -> file != null && i != file && i.cat == file.cat), newest, page, true);
		case "random_data":
			Collections.shuffle(all, random);
			return files(all, null, 0, false);
		case "category_list_1":
			StringJoiner rows = new StringJoiner(",", "[", "]");
			for (Category k : categories.values()) {
				long n = items.values().stream().filter(i -> within(i.cat, k)).count();
				rows.add(obj("id", k.id, "category_name", k.name, "parents", k.parent,
						"preview", baseUrl() + "previews/c" + k.id + ".png", "files", "" + n, "ord", k.ord));
			}
			return rows.toString();
		case "like_get":
		case "like":
			String device = p.get("device_id");
			int state = toInt(p.get("status"), -1);
			if (file == null || device == null || name.equals("like") && (state < 0 || state > 2)) {
				return "![]";
			}
			if (name.equals("like")) {
				likeStates.put(file.id + " " + device, state);
			}
			Float mine = ratings.get(file.id + " " + device);
			return "[" + obj("status", likeStates.getOrDefault(file.id + " " + device, 0),
					"total_like", file.likes + count(file, 1), "total_unlike", file.dislikes + count(file, 2),
					"rating", mine == null ? 0 : Math.round(mine)) + "]";
		case "user_rating":
			String token = p.get("token_id");
			float value = p.getOrDefault("rating", "").matches("\\d+(\\.\\d+)?") ? Float.parseFloat(p.get("rating")) : -1;
			if (file == null || token == null || !(value >= 0 && value <= 10)) {
				return "![]";
			}
			if (value == 0) {
				ratings.remove(file.id + " " + token);
			} else {
				ratings.put(file.id + " " + token, value);
			}
			DoubleSummaryStatistics votes = ratings.entrySet().stream().filter(e -> e.getKey().startsWith(file.id + " "))
					.mapToDouble(Map.Entry::getValue).summaryStatistics();
			String average = String.format(Locale.ROOT, "%.1f", votes.getAverage());
			return "[" + obj("status", 1, "file_id", "" + file.id, "rating", average, "votes", "" + votes.getCount()) + "]";
		case "getversion":
			return "[" + obj("apk", baseUrl() + "apk/" + apkName(), "version", version) + "]";
		default:
			return null;
		}
	}

	private String apkName() {
		return "update-" + version + ".apk";
	}

	/** How many devices hold the given like state for the file. */
	private int count(Item i, int state) {
		return (int) likeStates.entrySet().stream().filter(e -> e.getValue() == state && e.getKey().startsWith(i.id + " ")).count();
	}

	/** Highest count first, the newest file first among equal counts. */
	private static Comparator<Item> byCount(ToLongFunction<Item> count) {
		return Comparator.comparingLong(count).reversed().thenComparing(Comparator.comparingInt((Item i) -> -i.id));
	}

	/** Files ranked by their downloads from "from" to "to" days ago; files with none are left out. */
	private String period(List<Item> all, int from, int to, int page) {
		Map<Item, Long> sums = new HashMap<Item, Long>();
		for (Item i : all) {
			sums.put(i, i.perDay.entrySet().stream().filter(d -> d.getKey() >= from && d.getKey() <= to).mapToLong(Map.Entry::getValue).sum());
		}
		all.removeIf(i -> sums.get(i) == 0);
		return files(all, byCount(sums::get), page, true);
	}

	/** Whether c is the category ancestor or lies somewhere below it. */
	private boolean within(Category c, Category ancestor) {
		for (int depth = 0; c != null && depth < 100; c = categories.get(c.parent), depth++) {
			if (c == ancestor) {
				return true;
			}
		}
		return false;
	}

	/** Keeps the files that pass keep, whose name contains "search" and whose extension is "file". */
	private static List<Item> filter(List<Item> all, Map<String, String> p, Predicate<Item> keep) {
		String search = p.getOrDefault("search", "").toLowerCase(Locale.ROOT), ext = p.getOrDefault("file", "");
		all.removeIf(i -> !keep.test(i) || !i.name.toLowerCase(Locale.ROOT).contains(search)
				|| !ext.isEmpty() && !i.ext.equalsIgnoreCase(ext));
		return all;
	}

	/** One page of file rows in the given order (none: as listed). */
	private String files(List<Item> list, Comparator<Item> order, int page, boolean status) {
		if (order != null) {
			list.sort(order);
		}
		StringJoiner rows = new StringJoiner(",", "[", "]");
		for (int k = page * PAGE; k >= 0 && k < list.size() && k < (page + 1) * PAGE; k++) {
			Item i = list.get(k);
			String row = obj("id", "" + i.id, "file_name", i.name, "extension", i.ext,
					"url", baseUrl() + "files/" + i.id + "/" + i.name, "preview", baseUrl() + "previews/" + i.id + ".png",
					"size", sizeText(i.bytes), "category_name", i.cat.name, "download", "" + i.downloads);
			rows.add(status ? "{\"status\":\"1\"," + row.substring(1) : row);
		}
		return rows.toString();
	}

	private static String sizeText(long bytes) {
		boolean mb = bytes >= 1024 * 1024;
		return bytes < 1024 ? bytes + " B"
				: String.format(Locale.ROOT, "%.1f %s", bytes / (mb ? 1048576.0 : 1024.0), mb ? "MB" : "KB");
	}

	/** A small PNG of one solid colour, chosen by the category. */
	private static byte[] png(Category c) throws IOException {
		BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		int[] pixels = new int[48 * 48];
		Arrays.fill(pixels, java.awt.Color.HSBtoRGB((Math.abs(c.id.hashCode()) * 0.618034f) % 1f, 0.6f, 0.9f));
		img.setRGB(0, 0, 48, 48, pixels, 0, 48);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private static final String TYPES = " mp4=video/mp4 3gp=video/3gpp mp3=audio/mpeg jpg=image/jpeg png=image/png zip=application/zip"
			+ " apk=application/vnd.android.package-archive txt=text/plain ";

	/**
	 * Sends length bytes of pattern repeated, all (200) or from "Range: bytes=N-" or "bytes=N-M" on
	 * (206). Returns whether a body was sent.
	 */
	private static boolean serve(HttpExchange ex, byte[] pattern, long length, String ext) throws IOException {
		long from = 0, to = length - 1;
		String range = ex.getRequestHeaders().getFirst("Range");
		int code = 200;
		if (range != null && range.matches("bytes=\\d+-\\d*")) {
			String[] r = range.substring(6).split("-", -1);
			from = Long.parseLong(r[0]);
			to = r[1].isEmpty() ? length - 1 : Math.min(Long.parseLong(r[1]), length - 1);
			if (from > to) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
				ex.sendResponseHeaders(416, -1);
				return false;
			}
			code = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
		}
		int type = TYPES.indexOf(" " + ext.toLowerCase(Locale.ROOT) + "=");
		ex.getResponseHeaders().set("Content-Type", type < 0 ? "application/octet-stream"
				: TYPES.substring(type + ext.length() + 2, TYPES.indexOf(' ', type + 1)));
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (ex.getRequestMethod().equals("HEAD")) {
			ex.getResponseHeaders().set("Content-Length", "" + (to - from + 1));
			ex.sendResponseHeaders(code, -1);
			return false;
		}
		ex.sendResponseHeaders(code, to - from + 1);
		byte[] buf = new byte[8192];
		for (long k = from; k <= to; k += buf.length) {
			int n = (int) Math.min(buf.length, to - k + 1);
			for (int j = 0; j < n; j++) {
				buf[j] = pattern[(int) ((k + j) % pattern.length)];
			}
			ex.getResponseBody().write(buf, 0, n);
		}
		return true;
	}

	private static void send(HttpExchange ex, int code, String json) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
	}

	/** Reads a multipart/form-data body and returns its file part named "video", or null. */
	private static Upload upload(HttpExchange ex) throws IOException {
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = ex.getRequestBody().read(buf)) > 0;) {
			all.write(buf, 0, n);
		}
		// ISO-8859-1 keeps one char per byte, so positions in the text are positions in the body.
		String body = "\r\n" + new String(all.toByteArray(), StandardCharsets.ISO_8859_1);
		String delimiter = b.find() ? "\r\n--" + b.group(1) : null;
		for (int at = delimiter == null ? -1 : body.indexOf(delimiter), next; at >= 0; at = next) {
			int head = at + delimiter.length(), data = body.indexOf("\r\n\r\n", head);
			next = body.indexOf(delimiter, head);
			if (next < 0 || data < 0 || data > next) {
				return null;
			}
			String headers = new String(body.substring(head, data).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
			Matcher file = Pattern.compile("[; ]filename=\"([^\"]*)\"").matcher(headers);
			if (Pattern.compile("[; ]name=\"video\"").matcher(headers).find() && file.find()) {
				return new Upload(file.group(1), next - data - 4);
			}
		}
		return null;
	}

	private static Map<String, String> params(String query) {
		Map<String, String> p = new HashMap<String, String>();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			p.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
		}
		return p;
	}

	/** Percent-decodes as UTF-8; "+" stays a plus, as the app sends a space as %20. */
	private static String decode(String s) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] in = s.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < in.length; i++) {
			int hi = i + 2 < in.length ? Character.digit(in[i + 1], 16) : -1, lo = hi < 0 ? -1 : Character.digit(in[i + 2], 16);
			out.write(in[i] == '%' && lo >= 0 ? hi * 16 + lo : in[i]);
			i += in[i] == '%' && lo >= 0 ? 2 : 0;
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private static int toInt(String s, int otherwise) {
		try {
			return Integer.parseInt(s);
		} catch (RuntimeException e) {
			return otherwise;
		}
	}

	/** A JSON object of key/value pairs: numbers are written bare, anything else as a string. */
	private static String obj(Object... kv) {
		StringJoiner b = new StringJoiner(",", "{", "}");
		for (int k = 0; k < kv.length; k += 2) {
			b.add(quote((String) kv[k]) + ":" + (kv[k + 1] instanceof Number ? kv[k + 1] : quote(String.valueOf(kv[k + 1]))));
		}
		return b.toString();
	}

	private static String quote(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char ch : s.toCharArray()) {
			b.append(ch == '"' || ch == '\\' ? "\\" + ch : ch < 0x20 ? String.format("\\u%04x", (int) ch) : "" + ch);
		}
		return b.append('"').toString();
	}
}
