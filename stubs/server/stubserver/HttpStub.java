// Stand-in for the app's HTTP services and its SOAP history/time service (which can't be had): the server list and
// update info, the statistics counter, the trade login, the A-share and HK stock lists, snapshots and K lines, the
// time and history services, favourites, news, broadcast, news images and the profile update. One server on
// 127.0.0.1 routed by path (the JVM proxy settings send every URL of the app here; https through a CONNECT tunnel).
// Quotes and bars come from Market, accounts and tokens from Accounts, the rest from stubs/data/{web,news,broadcast}.txt.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class HttpStub {

	/** The two key strings the app encrypts with; a reply uses the one its request came in. */
	static final String[] AES_KEYS = {"AES_KEY_PLACEHOLDER", "YOUR_AES_KEY"};
	/** The markets' clock (Beijing time; Hong Kong keeps the same). */
	static final ZoneId CHINA = ZoneId.of("Asia/Shanghai");
	static final String KEYSTORE_PASSWORD = "stubpass";
	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd"),
			ISO_DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd"), CLOCK = DateTimeFormatter.ofPattern("HH:mm:ss"),
			STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	/** Bar length in minutes of each period name (SOAP methods, history fun, K-line types). */
	private static final Map<String, Integer> PERIODS = Map.ofEntries(Map.entry("onemin", 1), Map.entry("threemin", 3),
			Map.entry("fivemin", 5), Map.entry("tenmin", 10), Map.entry("fifteenmin", 15), Map.entry("thirtymin", 30),
			Map.entry("sixtymin", 60), Map.entry("oneday", 1440), Map.entry("week", 10080), Map.entry("mouth", 43200),
			Map.entry("day", 1440), Map.entry("month", 43200), Map.entry("minute1", 1));
	/** The history service's SOAP methods (WebService's period names). */
	private static final List<String> SOAP_METHODS = List.of("onemin", "threemin", "fivemin", "tenmin", "fifteenmin",
			"thirtymin", "sixtymin", "oneday", "week", "mouth");
	/** Most bars one reply carries; history pages carry this many. */
	private static final int MAX_BARS = 300, PAGE_BARS = 100;

	private final Market market = Market.get();
	private final Accounts accounts = Accounts.get();
	private final Map<String, String> web = new HashMap<>();
	private final List<String[]> news = Market.records(Market.dataFile("news.txt"));
	private final List<String[]> broadcast = Market.records(Market.dataFile("broadcast.txt"));
	/** Saved favourites (the decrypted JSON array) per account name. */
	private final Map<String, String> favourites = new ConcurrentHashMap<>();
	/** Devices counted by /Statistic/insertStatistic. */
	private final Set<String> devices = ConcurrentHashMap.newKeySet();
	private final byte[] placeholder;
	private final int loginPort;
	private final HttpServer http;
	private final HttpsServer https;
	private final ServerSocket tunnel;

	private HttpStub(int loginPort) throws Exception {
		this.loginPort = loginPort;
		for (String[] f : Market.records(Market.dataFile("web.txt"))) {
			String line = String.join("|", f);
			web.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
		}
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 64; x++) {
			for (int y = 0; y < 48; y++) {
				image.setRGB(x, y, new Color(0x4A90D9).getRGB());
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		placeholder = png.toByteArray();

		InetAddress loopback = InetAddress.getLoopbackAddress();
		http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
		https = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(Market.dataFile("tls.p12"))) {
			store.load(in, KEYSTORE_PASSWORD.toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, KEYSTORE_PASSWORD.toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		for (HttpServer server : new HttpServer[] {http, https}) {
			server.createContext("/", this::handle);
			server.setExecutor(Executors.newCachedThreadPool(HttpStub::daemon));
			server.start();
		}
		tunnel = new ServerSocket(0, 50, loopback);
		daemon(this::tunnel).start();
	}

	/** Starts the HTTP server, the HTTPS server and the CONNECT tunnel in front of it; the server list names loginPort. */
	public static HttpStub start(int loginPort) throws Exception {
		return new HttpStub(loginPort);
	}

	/** The plain HTTP port: http.proxyPort. */
	public int port() {
		return http.getAddress().getPort();
	}

	/** The CONNECT tunnel to the HTTPS server: https.proxyPort. */
	public int tunnelPort() {
		return tunnel.getLocalPort();
	}

	static Thread daemon(Runnable r) {
		Thread t = new Thread(r, "stub-http");
		t.setDaemon(true);
		return t;
	}

	/** Answers CONNECT host:port by piping the connection to the HTTPS server, which terminates TLS. */
	private void tunnel() {
		while (!tunnel.isClosed()) {
			try {
				Socket client = tunnel.accept();
				daemon(() -> {
					try {
						InputStream in = client.getInputStream();
						StringBuilder head = new StringBuilder();
						while (!head.toString().endsWith("\r\n\r\n")) {
							int b = in.read();
							if (b < 0) {
								throw new IOException("closed");
							}
							head.append((char) b);
						}
						OutputStream out = client.getOutputStream();
						if (!head.toString().startsWith("CONNECT ")) {
							out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes());
							client.close();
							return;
						}
						Socket server = new Socket(InetAddress.getLoopbackAddress(), https.getAddress().getPort());
						out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
						out.flush();
						daemon(() -> pipe(server, client)).start();
						pipe(client, server);
					} catch (IOException e) {
						close(client);
					}
				}).start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private static void pipe(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
		} catch (IOException e) {
			// either side closed
		}
		close(from);
		close(to);
	}

	private static void close(Socket s) {
		try {
			s.close();
		} catch (IOException e) {
			// already closed
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		byte[] body;
		String type = "application/json;charset=utf-8";
		int status = 200;
		try {
			String path = ex.getRequestURI().getPath();
			String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			if (path.endsWith(".wsdl")) {
				type = "text/xml;charset=utf-8";
				String reply = soap(path, ex.getRequestHeaders().getFirst("SOAPAction"), text);
				status = reply.contains(":Fault>") ? 500 : 200;
				body = reply.getBytes(StandardCharsets.UTF_8);
			} else if (path.startsWith("/images/") && path.endsWith(".png")) {
				type = "image/png";
				body = placeholder;
			} else {
				String query = ex.getRequestURI().getRawQuery();
				Map<String, String> form = form(query == null ? text : query + "&" + text);
				String reply = route(path, form);
				if (reply == null) {
					status = 404;
					reply = "{\"returnCode\":404,\"returnMsg\":\"no such service: " + path + "\"}";
				} else if (reply.startsWith("<")) {
					type = "text/html;charset=utf-8";
				}
				body = reply.getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			status = 500;
			body = ("{\"returnCode\":500,\"returnMsg\":\"" + e + "\"}").getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** The form body as the app writes it: k=v pairs, values URL-encoded or raw (then kept as they are). */
	static Map<String, String> form(String text) {
		Map<String, String> form = new HashMap<>();
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				String value = pair.substring(eq + 1);
				try {
					value = URLDecoder.decode(value, StandardCharsets.UTF_8);
				} catch (IllegalArgumentException e) {
					// a raw value with a stray '%'
				}
				form.put(pair.substring(0, eq), value);
			}
		}
		return form;
	}

	private String route(String path, Map<String, String> f) throws Exception {
		if (path.startsWith("/services/stock/hks/stockKline/")) {
			return kline(path.substring(path.lastIndexOf('/') + 1), f);
		}
		switch (path) {
			case "/services/serverList":
				return serverList(f);
			case "/Statistic/insertStatistic":
				devices.add(String.valueOf(f.get("mode")) + f.get("mark"));
				return reply(200, devices.size() + " devices").toString();
			case "/services/tradeLogin":
				return tradeLogin(f);
			case "/services/sharesListAll":
			case "/html/stock/stockList_hks":
				return stockList(path.endsWith("hks") ? "HKS" : "CSM", f);
			case "/services/sharesTimely":
			case "/services/sharesTimely/":
			case "/services/stock/hks/stockListTimely":
			case "/services/stock/hks/stockTimely":
				return timely(path, f);
			case "/services/sharesKData":
				return kline(f.get("type"), f);
			case "/services/time":
				return time(f);
			case "/Services/marketTime":
				return account(f.get("token")) == null ? reply(400, "token不正确").toString()
						: reply(200, "").put("timerub", System.currentTimeMillis()).toString();
			case "/Services/historyThisDayMarket":
				return history(f);
			case "/services/getFavorite":
			case "/services/saveFavorite":
				return favourite(path.contains("save"), f);
			case "/services/news":
			case "/services/broadcast":
				return path.endsWith("news") ? news(f) : broadcast(f);
			case "/news/detail":
				return newsDetail(f);
			case "/services/update/":
				return update(f);
			default:
				return null;
		}
	}

	static JSONObject reply(int code, String msg) throws Exception {
		return new JSONObject().put("returnCode", code).put("returnMsg", msg);
	}

	// ---- AES as the app's AESCrypt: AES/ECB/PKCS5Padding, key = MD5(key string), UTF-8 text, Base64 ----

	static String aes(String key, String text, boolean encrypt) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		byte[] raw = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
		cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(raw, "AES"));
		return encrypt ? Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)))
				: new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
	}

	/** The key string a request's cipher text decrypts with to JSON, or null. */
	static String keyOf(String cipherText) {
		for (String key : AES_KEYS) {
			try {
				String plain = aes(key, cipherText.trim(), false);
				if (plain.startsWith("{") || plain.startsWith("[")) {
					return key;
				}
			} catch (Exception e) {
				// not this key
			}
		}
		return null;
	}

	/** The account of a login token. */
	private Accounts.Account account(String token) {
		return token == null ? null : accounts.byToken(token);
	}

	// ---- login ----

	private String serverList(Map<String, String> f) throws Exception {
		String cipher = f.getOrDefault("code", "");
		String key = keyOf(cipher);
		JSONObject request = key == null ? new JSONObject() : new JSONObject(aes(key, cipher, false));
		boolean known = List.of(web.get("appCodes").split(",")).contains(request.optString("code"));
		JSONObject reply = reply(known ? 200 : 400, known ? "" : "未知的应用").put("code", "");
		String latest = web.get("versionName");
		reply.put("update", known && older(request.optString("version"), latest) ? "1" : "0")
				.put("versionName", latest);
		for (String name : new String[] {"size", "content", "apkurl", "sendTime"}) {
			reply.put(name, web.get(name));
		}
		if (known) {
			Accounts.Account test = accounts.find(web.get("testAccount"));
			JSONArray servers = new JSONArray()
					.put(server(1, web.get("testServerName"), 0).put("test", test.name).put("testpwd", test.password))
					.put(server(2, web.get("liveServerName"), 1).put("test", "").put("testpwd", ""))
					.put(server(3, web.get("backupServerName"), 1).put("test", "").put("testpwd", ""));
			reply.put("code", URLEncoder.encode(aes(key, servers.toString(), true), StandardCharsets.UTF_8));
		}
		return reply.toString();
	}

	private JSONObject server(int index, String name, int type) throws Exception {
		return new JSONObject().put("index", index).put("ip", "127.0.0.1").put("port", loginPort).put("name", name)
				.put("type", type);
	}

	/** True when version a is below b, comparing dotted numbers (an unreadable version counts as 0). */
	static boolean older(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int p = i < x.length ? number(x[i]) : 0, q = i < y.length ? number(y[i]) : 0;
			if (p != q) {
				return p < q;
			}
		}
		return false;
	}

	private static int number(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private String tradeLogin(Map<String, String> f) throws Exception {
		String cipher = f.getOrDefault("code", "");
		String key = keyOf(cipher);
		if (key == null) {
			return reply(400, "参数错误").toString();
		}
		JSONObject request = new JSONObject(aes(key, cipher, false));
		Accounts.Account a = accounts.login(request.optString("account"), request.optString("password"));
		if (a == null) {
			return reply(400, "账号或密码错误").toString();
		}
		JSONObject reply = reply(200, "登录成功").put("token", a.token).put("nick_name", a.nickname)
				.put("address", a.address).put("type", String.valueOf(a.type));
		for (String name : new String[] {"imgurl", "state", "findUrl", "openAccountUrl", "aboutUrl", "indexUrl",
				"contactUrl", "bindWxType"}) {
			reply.put(name, web.get(name));
		}
		return reply.toString();
	}

	/** /services/update/: account, type 2 (name) or 3 (address) and the account's login token. */
	private String update(Map<String, String> f) throws Exception {
		Accounts.Account a = account(f.get("token"));
		if (a == null || !a.name.equals(f.get("account"))) {
			return reply(400, "登录已失效，请重新登录").toString();
		}
		String type = f.getOrDefault("type", "");
		String value = f.get("2".equals(type) ? "name" : "address");
		if (!"2".equals(type) && !"3".equals(type) || value == null || value.trim().isEmpty()) {
			return reply(400, "修改内容不能为空").toString();
		}
		if ("2".equals(type)) {
			a.nickname = value.trim();
		} else {
			a.address = value.trim();
		}
		return reply(200, "修改成功").toString();
	}

	// ---- stock lists, snapshots, K lines (all from Market) ----

	/** An AES token as Utils.makeToken and the list threads build it: the key it came in, or null. */
	private static String tokenKey(Map<String, String> f) {
		return keyOf(f.getOrDefault("token", ""));
	}

	private String stockList(String marketKey, Map<String, String> f) throws Exception {
		String key = tokenKey(f);
		if (key == null) {
			return reply(400, "token不正确").toString();
		}
		JSONArray list = new JSONArray();
		int index = 1;
		for (Market.Instrument in : market.list(marketKey)) {
			list.put(new JSONObject().put("index", String.valueOf(index++)).put("code", in.code).put("name", in.name)
					.put("type", "HKS".equals(marketKey) ? "hk" : in.exchange.toLowerCase()));
		}
		if ("HKS".equals(marketKey)) {
			return list.toString();
		}
		String encrypted = URLEncoder.encode(aes(key, list.toString(), true), StandardCharsets.UTF_8);
		return reply(200, "").put("list", encrypted).toString();
	}

	private String timely(String path, Map<String, String> f) throws Exception {
		if (tokenKey(f) == null) {
			return reply(400, "token不正确").toString();
		}
		String marketKey = path.contains("/hks/") ? "HKS" : "CSM";
		boolean single = path.endsWith("stockTimely");
		String codes = f.getOrDefault(single ? "code" : "codes", "");
		JSONArray list = new JSONArray();
		for (String code : codes.split(",")) {
			Market.Instrument in = market.find(code.trim());
			if (in != null && in.market.equals(marketKey)) {
				list.put(snapshot(in));
			}
		}
		if (single) {
			return list.length() == 0 ? reply(400, "无此代码").toString()
					: reply(200, "").put("list", list.getJSONObject(0)).toString();
		}
		return reply(200, "").put("list", list).toString();
	}

	/** A snapshot row: every key the quote lists, detail pages and five-level panel read; one level of depth. */
	private JSONObject snapshot(Market.Instrument in) throws Exception {
		Market.Quote q = market.quote(in.code);
		ZonedDateTime now = ZonedDateTime.now(CHINA);
		JSONObject row = new JSONObject().put("code", in.code).put("name", in.name).put("open", in.format(q.open))
				.put("pre_close", in.format(q.preClose)).put("price", in.format(q.last)).put("high", in.format(q.high))
				.put("low", in.format(q.low)).put("volume", String.valueOf(q.volume))
				.put("amount", String.format(java.util.Locale.US, "%.2f", q.volume * q.last)).put("status", "00")
				.put("bid", in.format(q.bid)).put("ask", in.format(q.ask)).put("date", now.format(ISO_DAY))
				.put("time", now.format(CLOCK)).put("utime", now.format(STAMP)).put("mggs", String.valueOf(in.unit))
				.put("jggd", in.format(in.tick()));
		for (int level = 1; level <= 5; level++) {
			row.put("b" + level + "_p", level == 1 ? in.format(q.bid) : "").put("a" + level + "_p",
					level == 1 ? in.format(q.ask) : "");
			row.put("b" + level + "_v", level == 1 ? String.valueOf(q.bidSize) : "").put("a" + level + "_v",
					level == 1 ? String.valueOf(q.askSize) : "");
		}
		return row;
	}

	/** sharesKData (type day/week/month/minute1) and stockKline/{day,week,month,minute1}. */
	private String kline(String period, Map<String, String> f) throws Exception {
		Market.Instrument in = market.find(f.get("code"));
		Integer minutes = PERIODS.get(String.valueOf(period));
		if (tokenKey(f) == null) {
			return reply(400, "token不正确").toString();
		}
		if (in == null || minutes == null) {
			return reply(400, "无此代码").toString();
		}
		JSONArray list = new JSONArray();
		if (minutes == 1) {
			// Today's session (the last one before it opens), newest first, with the previous close on each row.
			ZonedDateTime now = ZonedDateTime.now(CHINA);
			boolean hk = "HKS".equals(in.market);
			ZonedDateTime open = now.toLocalDate().atTime(9, 30).atZone(CHINA);
			if (now.isBefore(open)) {
				open = open.minusDays(1);
			}
			ZonedDateTime close = open.withHour(hk ? 16 : 15).withMinute(0);
			long end = Math.min(now.toInstant().toEpochMilli(), close.toInstant().toEpochMilli());
			int count = (int) ((end - open.toInstant().toEpochMilli()) / 60_000L) + 1;
			String preClose = in.format(market.priceAt(in.code, open.toInstant().toEpochMilli() - 1000));
			List<Market.Bar> bars = market.bars(in.code, 1, count, end);
			for (int i = bars.size() - 1; i >= 0; i--) {
				Market.Bar b = bars.get(i);
				ZonedDateTime t = Instant.ofEpochMilli(b.time).atZone(CHINA);
				int hhmm = t.getHour() * 100 + t.getMinute();
				if (hhmm > (hk ? 1200 : 1130) && hhmm < 1300) {
					continue;
				}
				list.put(new JSONObject().put("pre_close", preClose).put("closePrice", in.format(b.close))
						.put("volume", String.valueOf(b.volume)).put("date", t.format(ISO_DAY))
						.put("time", t.format(DateTimeFormatter.ofPattern("HH:mm"))));
			}
			return reply(200, "").put("list", list).toString();
		}
		long start = dayStart(f.get("startDate"), 0);
		long end = Math.min(System.currentTimeMillis(), dayStart(f.get("endDate"), 1) - 1);
		for (Market.Bar b : market.bars(in.code, minutes, MAX_BARS, end)) {
			LocalDate date = Instant.ofEpochMilli(b.time).atZone(ZoneOffset.UTC).toLocalDate();
			if (b.time >= start && (minutes != 1440 || date.getDayOfWeek().getValue() < 6)) {
				list.put(new JSONObject().put("open", in.format(b.open)).put("close", in.format(b.close))
						.put("high", in.format(b.high)).put("low", in.format(b.low))
						.put("volume", String.valueOf(b.volume)).put("date", date.format(ISO_DAY)));
			}
		}
		return reply(200, "").put("list", list).toString();
	}

	/** Start (UTC) of the day yyyyMMdd or yyyy-MM-dd, plus days; an unreadable date gives 0. */
	static long dayStart(String date, int plusDays) {
		try {
			LocalDate d = LocalDate.parse(date.replace("-", "").trim(), DAY);
			return d.plusDays(plusDays).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
		} catch (RuntimeException e) {
			return plusDays == 0 ? 0 : Long.MAX_VALUE;
		}
	}

	// ---- time and history ----

	private String time(Map<String, String> f) throws Exception {
		if (account(f.get("token")) == null) {
			return reply(400, "token不正确").toString();
		}
		LocalDate today = LocalDate.now(CHINA);
		JSONObject reply = reply(200, "").put("yesterday", Integer.parseInt(today.minusDays(1).format(DAY)))
				.put("today", today.format(DAY));
		for (String name : new String[] {"startTime", "endTime", "startTimeASM", "endTimeASM", "startTimeCSM",
				"endTimeCSM", "startTimeFEC", "endTimeFEC"}) {
			reply.put(name, web.get(name));
		}
		return reply.toString();
	}

	/**
	 * The instrument a history type names: Server.getHistoryLoginMsg() gives code@service@NULL (ASM, FEC) or
	 * key@service@agreementDate (the contract list's expiry, e.g. GC@COMEX@201712); null when none matches and the
	 * month is not an expired one.
	 */
	private Market.Instrument historyInstrument(String type) {
		String[] p = String.valueOf(type).split("@");
		Market.Instrument in = market.find(p[0]);
		List<Market.Instrument> listed = market.list(p[0]);
		for (Market.Instrument i : listed) {
			if (in == null && p.length > 2 && i.expiry().equals(p[2])) {
				in = i;
			}
		}
		// an expired contract (a month before the listed ones, e.g. CL@NYMEX@201607) has the front contract's walk
		if (in == null && p.length > 2 && !listed.isEmpty() && p[2].compareTo(listed.get(0).expiry()) < 0) {
			in = listed.get(0);
		}
		return in;
	}

	/**
	 * historyThisDayMarket: fun = period, type = history login message, start date in sdate, edate (0 = now). timeSharing: the bars of those days; Kline: page n of the bars
	 * before edate. Records "yyyyMMdd code HH:mm:ss open close high low volume" joined by "|", oldest first.
	 */
	private String history(Map<String, String> f) throws Exception {
		if (account(f.get("token")) == null) {
			return reply(400, "token不正确").toString();
		}
		Market.Instrument in = historyInstrument(f.get("type"));
		Integer minutes = PERIODS.get(String.valueOf(f.get("fun")));
		if (in == null || minutes == null) {
			return reply(400, "无数据").toString();
		}
		String sdate = f.getOrDefault("sdate", "");
		List<Market.Bar> bars;
		if ("timeSharing".equals(f.get("linesType"))) {
			bars = bars(in, minutes, chinaDayStart(sdate, 0), chinaDayStart(f.get("edate"), 1));
		} else {
			long end = Math.min(System.currentTimeMillis(), chinaDayStart(f.get("edate"), 1) - 1);
			int page = Math.max(1, number(f.getOrDefault("page", "1")));
			bars = market.bars(in.code, minutes, page * PAGE_BARS, end).subList(0, PAGE_BARS);
		}
		StringBuilder msg = new StringBuilder();
		for (Market.Bar b : bars) {
			msg.append(msg.length() > 0 ? "|" : "").append(stamp(b, minutes, "yyyyMMdd '" + in.code + "' HH:mm:ss"))
					.append(' ').append(ohlcv(in, b));
		}
		return msg.length() == 0 ? reply(400, "无数据").toString() : reply(200, msg.toString()).toString();
	}

	/** Start of a Beijing day yyyyMMdd plus days; "0" or an unreadable date means now (no limit). */
	static long chinaDayStart(String date, int plusDays) {
		try {
			return LocalDate.parse(String.valueOf(date).trim(), DAY).plusDays(plusDays).atStartOfDay(CHINA).toInstant()
					.toEpochMilli();
		} catch (RuntimeException e) {
			return plusDays == 0 ? 0 : Long.MAX_VALUE;
		}
	}

	/** The bars of a period that start in [from, to) and have begun by now, oldest first. */
	private List<Market.Bar> bars(Market.Instrument in, int minutes, long from, long to) {
		long end = Math.min(System.currentTimeMillis(), to - 1);
		List<Market.Bar> out = new ArrayList<>();
		if (end < from) {
			return out;
		}
		int count = (int) Math.min(1500, (end - from) / (minutes * 60_000L) + 2);
		for (Market.Bar b : market.bars(in.code, minutes, count, end)) {
			if (b.time >= from) {
				out.add(b);
			}
		}
		return out;
	}

	/** A bar's start: day and longer bars by their UTC date at 00:00, shorter ones in Beijing time. */
	private static String stamp(Market.Bar b, int minutes, String pattern) {
		ZoneId zone = minutes >= 1440 ? ZoneOffset.UTC : CHINA;
		return Instant.ofEpochMilli(b.time).atZone(zone).format(DateTimeFormatter.ofPattern(pattern));
	}

	private static String ohlcv(Market.Instrument in, Market.Bar b) {
		return in.format(b.open) + " " + in.format(b.close) + " " + in.format(b.high) + " " + in.format(b.low) + " "
				+ b.volume;
	}

	// ---- SOAP: /server.wsdl (period methods with sdate, edate, type) and /time.wsdl (current) ----

	/** The operation is the one the SOAPAction header names; the body's element must be that operation. */
	private String soap(String path, String action, String envelope) {
		Matcher m = Pattern.compile("<(?:\\w+:)?Body[^>]*>\\s*<(?:\\w+:)?(\\w+)").matcher(envelope);
		String method = m.find() ? m.group(1) : "";
		String ns = "http://127.0.0.1" + path;
		if (!method.equals(action == null ? "" : action.replace("\"", ""))) {
			return soapFault("SOAPAction " + action + " names no operation " + method);
		}
		if (path.endsWith("/time.wsdl") && "current".equals(method)) {
			return soapReply(ns, method, ZonedDateTime.now(CHINA).format(STAMP));
		}
		Integer minutes = PERIODS.get(method);
		Market.Instrument in = historyInstrument(soapValue(envelope, "type"));
		if (!path.endsWith("/server.wsdl") || !SOAP_METHODS.contains(method) || in == null) {
			return soapFault("unknown method or type: " + method);
		}
		long from = chinaDayStart(soapValue(envelope, "sdate"), 0);
		long to = chinaDayStart(soapValue(envelope, "edate"), 1);
		StringBuilder lines = new StringBuilder();
		for (Market.Bar b : bars(in, minutes, from, to)) {
			lines.append(lines.length() > 0 ? "\n" : "")
					.append(stamp(b, minutes, minutes == 1440 ? "yyyyMMdd" : "yyyyMMdd '" + in.code + "' HH:mm"))
					.append(' ').append(ohlcv(in, b));
		}
		return soapReply(ns, method, lines.toString());
	}

	private static String soapFault(String text) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV="
				+ "\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body><SOAP-ENV:Fault><faultcode>"
				+ "SOAP-ENV:Client</faultcode><faultstring>" + escape(text)
				+ "</faultstring></SOAP-ENV:Fault></SOAP-ENV:Body></SOAP-ENV:Envelope>";
	}

	private static String soapValue(String envelope, String name) {
		Matcher m = Pattern.compile("<(?:\\w+:)?" + name + "(?:\\s[^>]*)?>([^<]*)</").matcher(envelope);
		return m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&") : "";
	}

	private static String soapReply(String ns, String method, String value) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV="
				+ "\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body><ns1:" + method + "Response xmlns:ns1=\""
				+ ns + "\"><return>" + escape(value) + "</return></ns1:" + method
				+ "Response></SOAP-ENV:Body></SOAP-ENV:Envelope>";
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	// ---- favourites, news, broadcast ----

	private String favourite(boolean save, Map<String, String> f) throws Exception {
		Accounts.Account a = account(f.get("token"));
		if (a == null) {
			return reply(400, "token不正确").toString();
		}
		if (!save) {
			String saved = favourites.get(a.name);
			return saved == null ? reply(300, "暂无自选").toString()
					: reply(200, "").put("code", aes(AES_KEYS[0], saved, true)).toString();
		}
		String cipher = f.getOrDefault("code", "");
		String key = keyOf(cipher);
		if (key == null) {
			return reply(400, "自选数据错误").toString();
		}
		favourites.put(a.name, new JSONArray(aes(key, cipher, false)).toString());
		return reply(200, "保存成功").toString();
	}

	/** news.txt: newsId|news_time|source|img|title|title_long, newest first; the first is the banner too. */
	private String news(Map<String, String> f) throws Exception {
		JSONObject reply = page(news, "newsPageSize", f, n -> newsItem(n).put("source", n[2]).put("title_long", n[5])
				.put("news_time", n[1]));
		return reply.getInt("returnCode") != 200 ? reply.toString()
				: reply.put("banerList", newsItem(news.get(0))).put("requrl_a", web.get("newsDetail")).toString();
	}

	private static JSONObject newsItem(String[] n) throws Exception {
		return new JSONObject().put("newsId", n[0]).put("img", n[3]).put("title", n[4]);
	}

	/** broadcast.txt: stickDate|time|content, newest first. */
	private String broadcast(Map<String, String> f) throws Exception {
		return page(broadcast, "broadcastPageSize", f,
				b -> new JSONObject().put("stickDate", b[0]).put("time", b[1]).put("content", b[2])).toString();
	}

	interface Row {
		JSONObject of(String[] fields) throws Exception;
	}

	/** Page "page" (1 when absent) of items for a login token, with nowPage, nextPage and totalPages. */
	private JSONObject page(List<String[]> items, String sizeKey, Map<String, String> f, Row row) throws Exception {
		if (account(f.get("token")) == null) {
			return reply(400, "token不正确");
		}
		int size = number(web.get(sizeKey));
		int page = Math.max(1, number(f.getOrDefault("page", "1")));
		JSONArray list = new JSONArray();
		for (int i = (page - 1) * size; i < Math.min(items.size(), page * size); i++) {
			list.put(row.of(items.get(i)));
		}
		return reply(200, "").put("nowPage", String.valueOf(page)).put("nextPage", String.valueOf(page + 1))
				.put("totalPages", String.valueOf(Math.max(1, (items.size() + size - 1) / size))).put("list", list);
	}

	private String newsDetail(Map<String, String> f) {
		for (String[] n : news) {
			if (n[0].equals(f.get("id"))) {
				return "<html><head><meta charset=\"utf-8\"><title>" + escape(n[4]) + "</title></head><body><h3>"
						+ escape(n[4]) + "</h3><p>" + escape(n[1]) + " " + escape(n[2]) + "</p><p>" + escape(n[5])
						+ "</p></body></html>";
			}
		}
		return null;
	}

	public void stop() {
		http.stop(0);
		https.stop(0);
		try {
			tunnel.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
