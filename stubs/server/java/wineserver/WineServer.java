/*
 * Stand-in for the app's server (the real one can't be had): a small working replacement of the HTTP
 * server 红酒窝 talks to, following shared/SERVER.md and what the app's screens parse. It keeps accounts,
 * SMS codes, login tokens, cabinets, wines, comments, invite-code usage and uploaded images in memory, and
 * reads its seed (wine catalog, cabinet templates, encyclopedia, ads, latest app version, one VIP agent)
 * from data/seed.json and data/images/ in the data dir (system property "jtt.server.data", default
 * "stubs/server/data"). Everything lives under /ajbwine/jf; an answer is
 * {"result":1,"message":"","error_code":"","object":...}, a refusal {"result":0,"message":..,"error_code":..}.
 * The SMS gateway is a stand-in too: a security code is printed as "SMS <phone> <code>" on System.out.
 */
package wineserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.welbefen.jtt.utils.ErrorCode;
import wineserver.Model.Account;
import wineserver.Model.Cabinet;
import wineserver.Model.Comment;
import wineserver.Model.Image;
import wineserver.Model.Usage;
import wineserver.Model.Wine;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Serves every request through one handler on a fixed pool of four threads. exchange gathers
 * parameters from the query, then a url-encoded body, then the non-file multipart parts, and the
 * first value seen for a key wins. It then picks the exact route, or else the first prefix route
 * that the rest of the path goes past, and runs it inside synchronized(this), so handlers and the
 * synchronized public hooks reach the in-memory maps one at a time. A handler refuses by throwing
 * Refusal, which exchange turns into a 200 JSON answer with result 0; any other exception gives a
 * 500 with the ERROR code. login hands out a random UUID that later requests send as user_id, and
 * user() maps it back to an account. One counter, nextId, numbers accounts, cabinets, wines,
 * comments and uploads alike, and a body queued by answerNext is sent once in place of its path's
 * route.
 */
public final class WineServer {
	static final String ROOT = "/ajbwine/jf";
	static final String SESSION = ErrorCode.SESSION_EXPIRE.value(), BAD = "2001", WRONG_CODE = "2002",
			ACCOUNT = "2003", NOT_FOUND = "2004", CONFLICT = "2005", LATEST = "2006", ERROR = "5000";
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	/** The string keys of a wine item, in answer order (wine_id, row, column, status_color, images come apart). */
	static final List<String> WINE_KEYS = List.of("wine_name", "wine_name_en", "nick_name", "type", "brand_name", "year",
			"grade", "fragrance", "capacity", "alcohol", "color", "product_area", "grapes_variety", "bar_code", "goods_sn",
			"is_sale", "buy_address", "is_drunk", "is_want_drink", "is_like", "status", "open_time", "overdue_time", "update_time");
	/** The keys actionwine takes from the request (what Request.buildAddWine sends, plus buy_address). */
	static final List<String> FORM_KEYS = WINE_KEYS.subList(0, WINE_KEYS.indexOf("status"));
	static final String YES = "001", NO = "002";

	interface Route {
		Reply handle(Req r) throws IOException;
	}

	record Reply(int status, String type, byte[] body) {
	}

	record Part(String name, String filename, byte[] data) {
	}

	/** A request: its parameters (query, then form body), "http://" + Host, the multipart parts. */
	record Req(Map<String, String> p, String base, List<Part> parts, String path) {
		String get(String key) {
			return p.getOrDefault(key, "").trim();
		}
	}

	static final class Refusal extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final String code;

		Refusal(String message, String code) {
			super(message, null, false, false);
			this.code = code;
		}
	}

	private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	private final SecureRandom random = new SecureRandom();
	private final Path dataDir;
	private final JsonObject seed;
	private final HttpServer http;
	private final ExecutorService pool = Executors.newFixedThreadPool(4);
	private final Map<String, Route> routes = new HashMap<>(), prefixRoutes = new LinkedHashMap<>();

	private final Map<String, Account> accounts = new LinkedHashMap<>();
	private final Map<String, String> tokens = new HashMap<>(), codes = new HashMap<>();
	private final Map<String, Cabinet> cabinets = new LinkedHashMap<>();
	private final Map<String, Wine> wines = new LinkedHashMap<>();
	private final List<Wine> catalog = new ArrayList<>();
	private final List<Comment> comments = new ArrayList<>();
	private final Map<String, byte[]> uploads = new HashMap<>();
	private final Map<String, String> nextAnswers = new HashMap<>();
	private final List<String> targets = new ArrayList<>();
	private String latestVersion, downloadUrl;
	private int nextId = 1;

	private WineServer(int port) throws IOException {
		dataDir = Path.of(System.getProperty("jtt.server.data", "stubs/server/data"));
		seed = JsonParser.parseString(Files.readString(dataDir.resolve("seed.json"), UTF_8)).getAsJsonObject();
		loadSeed();
		routes.put("/wine/securitycode", this::securityCode);
		routes.put("/wine/checkSecurityCode", this::checkSecurityCode);
		routes.put("/wine/register", this::register);
		routes.put("/wine/login", this::login);
		routes.put("/user/checkpassword", this::checkPassword);
		routes.put("/user/changepassword", this::changePassword);
		routes.put("/user/userdeatail", this::userDetail);
		routes.put("/user/modify", this::modifyUser);
		routes.put("/wine/getappversion", this::appVersion);
		routes.put("/common/loadData/loadDictDataSql", this::templates);
		routes.put("/wine/addcab", this::addCabinet);
		routes.put("/wine/cab", this::cabinetList);
		routes.put("/wine/deletecab", this::deleteCabinet);
		routes.put("/wine/wine", this::wineList);
		routes.put("/wine/actionwine", this::actionWine);
		routes.put("/wine/openwine", this::openWine);
		routes.put("/wine/deletewine", this::deleteWine);
		routes.put("/wine/sys", this::scan);
		routes.put("/wine/upload", this::upload);
		routes.put("/comment/addwinecomment", this::addComment);
		routes.put("/comment/getwinecomment", this::userComments);
		routes.put("/comment/getwinecomment_w", this::wineComments);
		routes.put("/article/articletype", this::articleTypes);
		routes.put("/article/getarticle", this::articles);
		routes.put("/ad/getad", this::ads);
		routes.put("/invite/agentdeatail", this::agentDetail);
		routes.put("/invite/invitecodeusedeatail", this::inviteUsage);
		routes.put("/invite/changeinvitecode", this::changeInviteCode);
		prefixRoutes.put("/images/", this::image);
		prefixRoutes.put("/article/", this::articlePage);
		prefixRoutes.put("/ad/", this::adPage);
		prefixRoutes.put("/comment/", this::commentPage);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::exchange);
		http.setExecutor(pool);
	}

	/** Starts a server on 127.0.0.1:port (0 = a free port). */
	public static WineServer start(int port) {
		try {
			WineServer server = new WineServer(port);
			server.http.start();
			return server;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	/** The last SMS code sent to that phone (null if none is pending). */
	public synchronized String lastCode(String phone) {
		return codes.get(phone);
	}

	/** Overrides the seed's latest app version (the app's versionName is "1.0"). */
	public synchronized void setLatestVersion(String version) {
		latestVersion = version;
	}

	/** The next request to that path (under /ajbwine/jf) gets this body as its answer, as a faulty server would. */
	public synchronized void answerNext(String path, String body) {
		nextAnswers.put(ROOT + path, body);
	}

	/** The request targets (path and query) the server has seen, in order. */
	public synchronized List<String> requestTargets() {
		return new ArrayList<>(targets);
	}

	public static void main(String[] args) {
		WineServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("WineServer listening on " + server.url());
	}

	// ---- seed ----

	private void loadSeed() {
		JsonObject app = seed.getAsJsonObject("app");
		latestVersion = str(app, "android");
		downloadUrl = str(app, "download_url");
		for (JsonElement e : seed.getAsJsonArray("accounts")) {
			JsonObject o = e.getAsJsonObject();
			Account a = newAccount(str(o, "phone"), str(o, "password"), str(o, "nick"));
			a.image = str(o, "image");
			a.userType = str(o, "user_type");
			a.inviteCode = str(o, "invite_code");
		}
		for (JsonElement e : seed.getAsJsonArray("catalog")) {
			JsonObject o = e.getAsJsonObject();
			Wine w = new Wine();
			w.id = str(o, "wine_id");
			for (String k : WINE_KEYS)
				w.f.put(k, str(o, k));
			for (JsonElement i : o.getAsJsonArray("images")) {
				JsonObject io = i.getAsJsonObject();
				w.images.add(new Image(str(io, "image_url"), io.get("order").getAsInt(), str(io, "type")));
			}
			catalog.add(defaults(w));
		}
	}

	private static String str(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	private static List<JsonObject> seedList(JsonObject seed, String key) {
		List<JsonObject> list = new ArrayList<>();
		seed.getAsJsonArray(key).forEach(e -> list.add(e.getAsJsonObject()));
		return list;
	}

	// ---- HTTP ----

	private void exchange(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			Map<String, String> p = new LinkedHashMap<>();
			parseForm(ex.getRequestURI().getRawQuery(), p);
			String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			List<Part> parts = type.startsWith("multipart/") ? multipart(body, type) : List.of();
			if (type.startsWith("application/x-www-form-urlencoded"))
				parseForm(new String(body, UTF_8), p);
			for (Part part : parts)
				if (part.filename() == null)
					p.putIfAbsent(part.name(), new String(part.data(), UTF_8));
			if (parts.isEmpty() && body.length > 0 && !type.startsWith("application/x-www-form-urlencoded"))
				parts = List.of(new Part("file", null, body));
			String host = ex.getRequestHeaders().getFirst("Host");
			Req r = new Req(p, host == null ? url() : "http://" + host, parts, path);
			Route route = null;
			if (path.startsWith(ROOT + "/")) {
				String sub = path.substring(ROOT.length());
				route = routes.get(sub);
				for (var e : prefixRoutes.entrySet())
					if (route == null && sub.startsWith(e.getKey()) && sub.length() > e.getKey().length())
						route = e.getValue();
			}
			synchronized (this) {
				targets.add(ex.getRequestURI().toString());
				String next = nextAnswers.remove(path);
				if (next != null)
					reply = new Reply(200, "application/json; charset=utf-8", next.getBytes(UTF_8));
				else if (route == null)
					reply = json(404, refusal("接口不存在: " + path, NOT_FOUND));
				else
					reply = route.handle(r);
			}
		} catch (Refusal e) {
			reply = json(200, refusal(e.getMessage(), e.code));
		} catch (Exception e) {
			reply = json(500, refusal("服务器错误: " + e, ERROR));
		}
		ex.getResponseHeaders().set("Content-Type", reply.type());
		ex.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
		try (var out = ex.getResponseBody()) {
			out.write(reply.body());
		}
	}

	static void parseForm(String raw, Map<String, String> into) {
		if (raw == null || raw.isEmpty())
			return;
		for (String pair : raw.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			into.putIfAbsent(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
		}
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	/** The parts of a multipart/form-data body, read through ISO-8859-1 so bytes map one to one. */
	static List<Part> multipart(byte[] body, String contentType) {
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
		List<Part> parts = new ArrayList<>();
		if (!b.find())
			return parts;
		String s = new String(body, ISO_8859_1), delim = "--" + b.group(1);
		int pos = s.indexOf(delim);
		while (pos >= 0 && !s.startsWith("--", pos + delim.length())) {
			int headEnd = s.indexOf("\r\n\r\n", pos), next = headEnd < 0 ? -1 : s.indexOf("\r\n" + delim, headEnd + 4);
			if (next < 0)
				break;
			String head = new String(s.substring(pos, headEnd).getBytes(ISO_8859_1), UTF_8);
			Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(head), file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
			parts.add(new Part(name.find() ? name.group(1) : "", file.find() ? file.group(1) : null,
					s.substring(headEnd + 4, next).getBytes(ISO_8859_1)));
			pos = next + 2;
		}
		return parts;
	}

	private Reply json(int status, Object answer) {
		return new Reply(status, "application/json; charset=utf-8", gson.toJson(answer).getBytes(UTF_8));
	}

	private Reply ok(Object object) {
		return json(200, map("result", 1, "message", "", "error_code", "", "object", object));
	}

	static Map<String, Object> refusal(String message, String code) {
		return map("result", 0, "message", message, "error_code", code);
	}

	static Refusal refuse(String message, String code) {
		return new Refusal(message, code);
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static Reply html(int status, String title, String... paragraphs) {
		StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>" + esc(title)
				+ "</title></head><body><h1>" + esc(title) + "</h1>");
		for (String p : paragraphs)
			if (!p.isEmpty())
				b.append("<p>").append(esc(p)).append("</p>");
		return new Reply(status, "text/html; charset=utf-8", b.append("</body></html>").toString().getBytes(UTF_8));
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** A data-file image name becomes a URL on this server; URLs stay as they are. */
	static String img(Req r, String name) {
		return name.isEmpty() || name.startsWith("http://") || name.startsWith("https://") ? name : r.base() + ROOT + "/images/" + name;
	}

	static String now() {
		return LocalDateTime.now().format(TIME);
	}

	static int intParam(Req r, String key, int fallback, String message) {
		String v = r.get(key);
		if (v.isEmpty() && fallback != Integer.MIN_VALUE)
			return fallback;
		try {
			return Integer.parseInt(v);
		} catch (NumberFormatException e) {
			throw refuse(message, BAD);
		}
	}

	static <T> List<T> page(Req r, List<T> newestFirst) {
		int page = intParam(r, "page", 1, "页码应为数字"), size = intParam(r, "page_size", 10, "每页条数应为数字");
		if (page < 1 || size < 1)
			throw refuse("页码和每页条数应大于0", BAD);
		long from = (long) (page - 1) * size;
		return from >= newestFirst.size() ? List.of() : newestFirst.subList((int) from, (int) Math.min(newestFirst.size(), from + size));
	}

	// ---- accounts ----

	private Account newAccount(String phone, String password, String nick) {
		Account a = new Account();
		a.id = String.valueOf(nextId++);
		a.phone = phone;
		a.password = password;
		a.nick = nick;
		accounts.put(a.id, a);
		return a;
	}

	private Account byPhone(String phone) {
		return accounts.values().stream().filter(a -> a.phone.equals(phone)).findFirst().orElse(null);
	}

	private Account byInviteCode(String code) {
		return accounts.values().stream().filter(a -> !a.inviteCode.isEmpty() && a.inviteCode.equals(code)).findFirst().orElse(null);
	}

	/** The account of the user_id token, or the refusal the app turns into "会话已过期". */
	private Account user(Req r) {
		String id = tokens.get(r.get("user_id"));
		if (id == null || !accounts.containsKey(id))
			throw refuse("会话已过期，请重新登陆", SESSION);
		return accounts.get(id);
	}

	static String phone(String phone) {
		if (!phone.matches("1\\d{10}"))
			throw refuse("手机号格式不正确", BAD);
		return phone;
	}

	static String password(String password) {
		if (!password.matches("\\w{6,16}"))
			throw refuse("密码只能由数字、字母及下划线组成长度为6-16位", BAD);
		return password;
	}

	static String mask(String phone) {
		return phone.length() == 11 ? phone.substring(0, 3) + "****" + phone.substring(7) : phone;
	}

	private void checkCode(String phone, String code) {
		if (code.isEmpty() || !code.equals(codes.get(phone)))
			throw refuse("验证码错误", WRONG_CODE);
	}

	private Reply securityCode(Req r) {
		String phone = phone(r.get("phone_number")), action = r.get("action");
		boolean known = byPhone(phone) != null;
		if ("1".equals(action) && known)
			throw refuse("该手机号已注册", ACCOUNT);
		if ("0".equals(action) && !known)
			throw refuse("该手机号尚未注册", ACCOUNT);
		if (!"1".equals(action) && !"0".equals(action))
			throw refuse("参数错误: action 应为 1(注册) 或 0(找回/修改密码)", BAD);
		String code = String.format("%06d", random.nextInt(1_000_000));
		codes.put(phone, code);
		System.out.println("SMS " + phone + " " + code);
		return ok("");
	}

	private Reply checkSecurityCode(Req r) {
		checkCode(r.get("user_name"), r.get("security_code"));
		return ok("");
	}

	private Reply register(Req r) {
		String phone = phone(r.get("user_name")), password = password(r.get("password")), invite = r.get("invite_code");
		checkCode(phone, r.get("security_code"));
		if (byPhone(phone) != null)
			throw refuse("该手机号已注册", ACCOUNT);
		Account inviter = invite.isEmpty() ? null : byInviteCode(invite);
		if (!invite.isEmpty() && inviter == null)
			throw refuse("邀请码不存在", NOT_FOUND);
		newAccount(phone, password, mask(phone));
		if (inviter != null)
			inviter.usages.add(new Usage("用户" + mask(phone) + "注册使用了邀请码", now()));
		codes.remove(phone);
		return ok("");
	}

	private Reply login(Req r) {
		Account a = byPhone(r.get("user_name"));
		if (a == null || !a.password.equals(r.get("password")))
			throw refuse("用户名或密码错误", ACCOUNT);
		String token = UUID.randomUUID().toString();
		tokens.put(token, a.id);
		return ok(token);
	}

	private Reply checkPassword(Req r) {
		Account a = byPhone(r.get("user_name"));
		if (a == null || !a.password.equals(r.get("password")))
			throw refuse("原密码错误", ACCOUNT);
		return ok("");
	}

	/** Sets a new password when the last code sent to that phone is given; the account's tokens end. */
	private Reply changePassword(Req r) {
		Account a = byPhone(r.get("user_name"));
		if (a == null)
			throw refuse("该手机号尚未注册", ACCOUNT);
		checkCode(a.phone, r.get("security_code"));
		a.password = password(r.get("password"));
		codes.remove(a.phone);
		tokens.values().removeIf(a.id::equals);
		return ok("");
	}

	private Reply userDetail(Req r) {
		Account a = user(r);
		return ok(map("user_name", a.nick, "login_name", a.phone, "image_url", img(r, a.image), "user_type", a.userType,
				"invite_code", a.inviteCode, "collection_num", countWines(a, "is_drunk"), "foucs_num", countWines(a, "is_want_drink"),
				"comment_num", (int) comments.stream().filter(c -> c.owner.equals(a.id)).count()));
	}

	private int countWines(Account a, String flag) {
		return (int) wines.values().stream().filter(w -> w.owner.equals(a.id) && YES.equals(w.f.get(flag))).count();
	}

	private Reply modifyUser(Req r) {
		Account a = user(r);
		if (r.p().containsKey("user_name")) {
			if (r.get("user_name").isEmpty())
				throw refuse("请输入名字", BAD);
			a.nick = r.get("user_name");
		} else if (!r.get("image_url").isEmpty())
			a.image = r.get("image_url");
		else
			throw refuse("参数错误: 需要 user_name 或 image_url", BAD);
		return ok("");
	}

	private Reply appVersion(Req r) {
		if (compareVersions(latestVersion, r.get("version")) <= 0)
			throw refuse("当前已经是最新版本", LATEST);
		return ok(map("android", latestVersion, "url", downloadUrl));
	}

	static int compareVersions(String a, String b) {
		String[] x = a.replaceFirst("^\\D+", "").split("\\D+"), y = b.replaceFirst("^\\D+", "").split("\\D+");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0, q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
			if (p != q)
				return Long.compare(p, q);
		}
		return 0;
	}

	// ---- cabinets ----

	/** The TEMPLETE_Q_A list sits at the top level of the answer, beside result (JGAddActivity reads it there). */
	private Reply templates(Req r) {
		String dict;
		try {
			dict = str(JsonParser.parseString(r.get("jdata")).getAsJsonObject(), "dictDataName");
		} catch (RuntimeException e) {
			throw refuse("参数错误: jdata 应为 {\"dictDataName\":...}", BAD);
		}
		if (!"TEMPLETE_Q_A".equals(dict))
			throw refuse("没有该字典数据: " + dict, NOT_FOUND);
		List<Map<String, Object>> list = new ArrayList<>();
		for (JsonObject t : seedList(seed, "templates")) {
			Map<String, Object> m = new LinkedHashMap<>();
			for (String k : List.of("TEMPLETE_ID", "CAB_NAME", "CAB_ROW", "CAB_COLUMN", "IMAGE", "BACKGROUND", "ADD_TIME", "UPDATE_TIME"))
				m.put(k, k.equals("IMAGE") || k.equals("BACKGROUND") ? img(r, str(t, k)) : str(t, k));
			list.add(m);
		}
		return json(200, map("result", 1, "message", "", "error_code", "", "TEMPLETE_Q_A", list));
	}

	private Map<String, Object> cabinetItem(Cabinet c) {
		return map("cab_id", c.id, "cab_name", c.name, "cab_row", c.rows, "cab_column", c.columns, "image_url", c.image,
				"background", c.background, "cab_order", c.order, "add_time", c.addTime);
	}

	private Cabinet cabinet(Account a, String id) {
		Cabinet c = cabinets.get(id);
		if (c == null || !c.owner.equals(a.id))
			throw refuse("酒柜不存在", NOT_FOUND);
		return c;
	}

	private Reply addCabinet(Req r) {
		Account a = user(r);
		Cabinet c = new Cabinet();
		c.name = r.get("cab_name");
		if (c.name.isEmpty())
			throw refuse("名称或行列数不能为空", BAD);
		c.rows = intParam(r, "cab_row", Integer.MIN_VALUE, "行、列数应为数字");
		c.columns = intParam(r, "cab_column", Integer.MIN_VALUE, "行、列数应为数字");
		if (c.rows < 1 || c.columns < 1 || c.rows > 11 || c.columns > 11)
			throw refuse("行、列数应在1到11之间", BAD);
		c.image = r.get("image_url");
		List<Image> background = images(r.get("background"));
		c.background = background.isEmpty() ? "" : background.get(0).url();
		c.id = String.valueOf(nextId++);
		c.owner = a.id;
		c.order = 1 + (int) cabinets.values().stream().filter(x -> x.owner.equals(a.id)).count();
		c.addTime = now();
		cabinets.put(c.id, c);
		return ok(cabinetItem(c));
	}

	private Reply cabinetList(Req r) {
		Account a = user(r);
		return ok(cabinets.values().stream().filter(c -> c.owner.equals(a.id)).map(this::cabinetItem).toList());
	}

	private Reply deleteCabinet(Req r) {
		Cabinet c = cabinet(user(r), r.get("cab_id"));
		cabinets.remove(c.id);
		wines.values().removeIf(w -> w.cabId.equals(c.id));
		return ok("");
	}

	// ---- wines ----

	/** 0 not opened; opened with more than 3 days left 1; 0 to 3 days left 2; past overdue 3 (WineOperatorDialog's rule). */
	static int statusColor(Wine w) {
		String open = w.f.get("open_time"), overdue = w.f.get("overdue_time");
		if (open.isEmpty() || overdue.isEmpty())
			return 0;
		long left = Duration.between(LocalDateTime.now(), LocalDateTime.parse(overdue, TIME)).getSeconds();
		return left > 3 * 24 * 3600 ? 1 : left >= 0 ? 2 : 3;
	}

	private Map<String, Object> wineItem(Req r, Wine w) {
		Map<String, Object> m = map("wine_id", w.id);
		for (String k : WINE_KEYS)
			m.put(k, w.f.getOrDefault(k, ""));
		m.put("row", w.row);
		m.put("column", w.column);
		m.put("status_color", statusColor(w));
		m.put("cab_id", w.cabId);
		m.put("images", w.images.stream().map(i -> map("image_url", img(r, i.url()), "order", i.order(), "type", i.type())).toList());
		return m;
	}

	private List<Map<String, Object>> wineItems(Req r, Predicate<Wine> which) {
		return wines.values().stream().filter(which).map(w -> wineItem(r, w)).toList();
	}

	static Wine defaults(Wine w) {
		for (String k : List.of("is_drunk", "is_want_drink", "is_like"))
			w.f.put(k, YES.equals(w.f.get(k)) ? YES : NO);
		w.f.putIfAbsent("status", "0");
		if (w.f.get("status").isEmpty())
			w.f.put("status", "0");
		return w;
	}

	private Wine wine(Account a, String id) {
		Wine w = wines.get(id);
		if (w == null || !w.owner.equals(a.id))
			throw refuse("酒不存在", NOT_FOUND);
		return w;
	}

	/** Images given as {"images":[...]} or [...], each a URL or {"image_url", "type", "order"}. */
	static List<Image> images(String raw) {
		List<Image> list = new ArrayList<>();
		if (raw.isEmpty())
			return list;
		JsonArray array;
		try {
			JsonElement e = JsonParser.parseString(raw);
			array = e.isJsonArray() ? e.getAsJsonArray() : e.getAsJsonObject().getAsJsonArray("images");
			for (int i = 0; array != null && i < array.size(); i++) {
				JsonElement item = array.get(i);
				if (item.isJsonPrimitive())
					list.add(new Image(item.getAsString(), i + 1, "1"));
				else {
					JsonObject o = item.getAsJsonObject();
					String type = str(o, "type");
					list.add(new Image(str(o, "image_url"), o.has("order") ? o.get("order").getAsInt() : i + 1, type.isEmpty() ? "1" : type));
				}
			}
		} catch (RuntimeException e) {
			throw refuse("图片参数格式不正确", BAD);
		}
		list.removeIf(i -> i.url().isEmpty());
		return list;
	}

	private Reply wineList(Req r) {
		Account a = user(r);
		switch (r.get("type")) {
			case "1" -> {
				Cabinet c = cabinet(a, r.get("cab_id"));
				return ok(wineItems(r, w -> w.cabId.equals(c.id)));
			}
			case "2", "3" -> {
				String flag = r.get("type").equals("2") ? "is_want_drink" : "is_drunk";
				List<Map<String, Object>> list = new ArrayList<>(wineItems(r, w -> w.owner.equals(a.id) && YES.equals(w.f.get(flag))));
				Collections.reverse(list);
				return ok(list);
			}
			default -> throw refuse("参数错误: type 应为 1、2 或 3", BAD);
		}
	}

	private Reply actionWine(Req r) {
		Account a = user(r);
		String action = r.get("action_type");
		if (action.equals("7") || action.equals("8")) {
			Wine w = wine(a, r.get("wine_id"));
			w.f.put("is_like", action.equals("7") ? YES : NO);
			w.f.put("update_time", now());
			return ok(wineItem(r, w));
		}
		if (!action.equals("1"))
			throw refuse("不支持的操作: action_type=" + action, BAD);
		Wine w = new Wine();
		for (String k : FORM_KEYS)
			w.f.put(k, r.get(k));
		if (w.f.get("wine_name").isEmpty())
			throw refuse("酒名不能为空", BAD);
		defaults(w);
		if (w.f.get("buy_address").isEmpty()) // buildAddWine leaves it out: the catalog knows where to buy
			catalog.stream().filter(x -> !w.f.get("bar_code").isEmpty() && x.f.get("bar_code").equals(w.f.get("bar_code")))
					.findFirst().ifPresent(x -> w.f.put("buy_address", x.f.get("buy_address")));
		if (!r.get("cab_id").isEmpty()) {
			Cabinet c = cabinet(a, r.get("cab_id"));
			int row = intParam(r, "cab_row", Integer.MIN_VALUE, "行、列应为数字"), column = intParam(r, "cab_column", Integer.MIN_VALUE, "行、列应为数字");
			if (row < 0 || column < 0 || row >= c.rows || column >= c.columns)
				throw refuse("位置不在酒柜内(行0-" + (c.rows - 1) + "，列0-" + (c.columns - 1) + ")", BAD);
			if (wines.values().stream().anyMatch(x -> x.cabId.equals(c.id) && x.row == row && x.column == column))
				throw refuse("该位置已经有酒了", CONFLICT);
			w.cabId = c.id;
			w.row = row;
			w.column = column;
		} else if (!YES.equals(w.f.get("is_drunk")) && !YES.equals(w.f.get("is_want_drink")))
			throw refuse("请选择酒柜位置，或标记为关注/喝过", BAD);
		w.images.addAll(images(r.get("images")));
		w.id = String.valueOf(nextId++);
		w.owner = a.id;
		w.f.put("open_time", "");
		w.f.put("overdue_time", "");
		w.f.put("update_time", now());
		wines.put(w.id, w);
		return ok(wineItem(r, w));
	}

	private Reply openWine(Req r) {
		Wine w = wine(user(r), r.get("wine_id"));
		String overdue = r.get("overdue_time");
		try {
			LocalDateTime.parse(overdue, TIME);
		} catch (DateTimeParseException e) {
			throw refuse("过期时间格式应为 yyyy-MM-dd HH:mm:ss", BAD);
		}
		w.f.put("open_time", now());
		w.f.put("overdue_time", overdue);
		w.f.put("status", "1");
		w.f.put("update_time", now());
		return ok(wineItem(r, w));
	}

	private Reply deleteWine(Req r) {
		wines.remove(wine(user(r), r.get("wine_id")).id);
		return ok("");
	}

	private Reply scan(Req r) {
		String code = r.get("code");
		return ok(catalog.stream().filter(w -> !code.isEmpty() && code.equals(w.f.get("bar_code"))).map(w -> wineItem(r, w)).toList());
	}

	private Reply upload(Req r) {
		Part part = r.parts().stream().filter(p -> p.filename() != null).findFirst().orElse(r.parts().isEmpty() ? null : r.parts().get(0));
		if (part == null || part.data().length == 0)
			throw refuse("没有收到图片", BAD);
		String filename = part.filename() == null ? "" : part.filename().toLowerCase();
		String ext = filename.matches(".*\\.[a-z0-9]{1,5}") ? filename.substring(filename.lastIndexOf('.')) : ".png";
		String name = "upload_" + (nextId++) + "_" + Integer.toHexString(random.nextInt()) + ext;
		uploads.put(name, part.data());
		return ok(List.of(img(r, name)));
	}

	private Reply image(Req r) throws IOException {
		String name = r.path().substring((ROOT + "/images/").length());
		byte[] data = uploads.get(name);
		Path file = dataDir.resolve("images").resolve(name);
		if (data == null && name.matches("[\\w-][\\w.-]*") && Files.isRegularFile(file))
			data = Files.readAllBytes(file);
		if (data == null)
			return new Reply(404, "text/plain; charset=utf-8", ("图片不存在: " + name).getBytes(UTF_8));
		String ext = name.substring(name.lastIndexOf('.') + 1);
		String type = switch (ext) {
			case "jpg", "jpeg" -> "image/jpeg";
			case "gif" -> "image/gif";
			case "webp" -> "image/webp";
			case "bmp" -> "image/bmp";
			default -> "image/png";
		};
		return new Reply(200, type, data);
	}

	// ---- comments ----

	private Map<String, Object> commentItem(Req r, Comment c) {
		Account author = accounts.get(c.owner);
		return map("comment_id", c.id, "content", c.content, "user_name", author.nick, "user_image", img(r, author.image),
				"score", c.score, "add_time", c.addTime, "wine_name", c.wineName, "year", c.year, "price", c.price,
				"location", c.location, "watch_type", c.onlyMe ? "2" : "1",
				"images", c.images.stream().map(u -> map("image_url", img(r, u))).toList());
	}

	/** Newest first, those the viewer (null = nobody logged in) may see. */
	private List<Map<String, Object>> visibleComments(Req r, Account viewer, Predicate<Comment> which) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (int i = comments.size() - 1; i >= 0; i--) {
			Comment c = comments.get(i);
			if (which.test(c) && (!c.onlyMe || viewer != null && viewer.id.equals(c.owner)))
				list.add(commentItem(r, c));
		}
		return list;
	}

	private Reply addComment(Req r) {
		Account a = user(r);
		Comment c = new Comment();
		c.wineName = r.get("wine_name");
		if (c.wineName.isEmpty())
			throw refuse("酒名不能为空", BAD);
		c.score = r.get("score").isEmpty() ? "0" : r.get("score");
		if (!c.score.matches("\\d{1,2}(\\.\\d+)?"))
			throw refuse("评分应为数字", BAD);
		String watch = r.get("watch_type");
		if (!watch.isEmpty() && !watch.matches("[12]|公开|仅自己.*"))
			throw refuse("参数错误: watch_type 应为 1(公开) 或 2(仅自己)", BAD);
		c.onlyMe = watch.equals("2") || watch.startsWith("仅自己");
		c.content = r.get("content");
		c.year = r.get("year");
		c.price = r.get("price");
		c.location = r.get("location");
		images(r.get("images")).forEach(i -> c.images.add(i.url()));
		c.id = String.valueOf(nextId++);
		c.owner = a.id;
		c.addTime = now();
		comments.add(c);
		return ok(commentItem(r, c));
	}

	private Reply userComments(Req r) {
		return ok(page(r, visibleComments(r, user(r), c -> true)));
	}

	private Reply wineComments(Req r) {
		String name = r.get("wine_name");
		if (name.isEmpty())
			throw refuse("酒名不能为空", BAD);
		Account viewer = r.get("user_id").isEmpty() ? null : user(r);
		return ok(page(r, visibleComments(r, viewer, c -> c.wineName.equals(name))));
	}

	/** The page a shared comment link opens (public comments only). */
	private Reply commentPage(Req r) {
		String id = r.path().substring((ROOT + "/comment/").length());
		Comment c = comments.stream().filter(x -> x.id.equals(id) && !x.onlyMe).findFirst().orElse(null);
		if (c == null)
			return html(404, "点评不存在");
		return html(200, c.wineName + " 的点评", accounts.get(c.owner).nick + "  评分 " + c.score + "  " + c.addTime, c.content,
				String.join(" ", c.year, c.price, c.location).trim());
	}

	// ---- articles, ads ----

	private Reply articleTypes(Req r) {
		List<JsonObject> types = seedList(seed, "article_types");
		types.sort((x, y) -> Integer.compare(x.get("order_index").getAsInt(), y.get("order_index").getAsInt()));
		return ok(types.stream().map(t -> map("id", t.get("id").getAsInt(), "order_index", t.get("order_index").getAsInt(),
				"name", str(t, "name"), "image", img(r, str(t, "image")))).toList());
	}

	private Reply articles(Req r) {
		String type = r.get("type");
		if (type.isEmpty())
			throw refuse("参数错误: 缺少分类 type", BAD);
		return ok(seedList(seed, "articles").stream().filter(a -> str(a, "type").equals(type)).map(a -> map(
				"article_id", str(a, "article_id"), "title", str(a, "title"), "cover", img(r, str(a, "cover")), "type", str(a, "type"),
				"author_id", str(a, "author_id"), "author_name", str(a, "author_name"), "add_time", str(a, "add_time"),
				"update_time", str(a, "update_time"), "content_url", r.base() + ROOT + "/article/" + str(a, "article_id"))).toList());
	}

	private Reply articlePage(Req r) {
		String id = r.path().substring((ROOT + "/article/").length());
		return seedList(seed, "articles").stream().filter(a -> str(a, "article_id").equals(id)).findFirst()
				.map(a -> html(200, str(a, "title"), str(a, "author_name") + "  " + str(a, "add_time"), str(a, "content")))
				.orElse(html(404, "文章不存在"));
	}

	/** ADRspData's shape: result is the string "1". */
	private Reply ads(Req r) {
		return json(200, map("result", "1", "message", "", "error_code", "", "object", seedList(seed, "ads").stream()
				.map(a -> map("ad_id", str(a, "ad_id"), "cover", img(r, str(a, "cover")), "name", str(a, "name"),
						"winestoreurl", str(a, "winestoreurl"), "operatortype", str(a, "operatortype"))).toList()));
	}

	private Reply adPage(Req r) {
		String id = r.path().substring((ROOT + "/ad/").length());
		return seedList(seed, "ads").stream().filter(a -> str(a, "ad_id").equals(id)).findFirst()
				.map(a -> html(200, str(a, "name"), str(a, "content"))).orElse(html(404, "广告不存在"));
	}

	// ---- invite codes ----

	private Account agent(Account a) {
		if (a == null || !"1".equals(a.userType))
			throw refuse("您还不是VIP代理", NOT_FOUND);
		return a;
	}

	private Reply agentDetail(Req r) {
		Account a = agent(user(r));
		return ok(map("agent_id", a.id, "invite_code", a.inviteCode, "download_url", downloadUrl + "?invite_code=" + a.inviteCode));
	}

	private Reply inviteUsage(Req r) {
		Account a = accounts.get(r.get("agent_id"));
		if (a == null)
			throw refuse("代理不存在", NOT_FOUND);
		agent(a);
		List<Map<String, Object>> list = new ArrayList<>();
		for (int i = a.usages.size() - 1; i >= 0; i--)
			list.add(map("msg", a.usages.get(i).msg(), "add_time", a.usages.get(i).addTime()));
		return ok(page(r, list));
	}

	private Reply changeInviteCode(Req r) {
		Account a = user(r);
		String code = r.get("invite_code");
		if (code.isEmpty())
			throw refuse("邀请码不能为空", BAD);
		if (!code.matches("[\\w-]{1,20}"))
			throw refuse("邀请码只能由字母、数字和下划线组成，最长20位", BAD);
		Account owner = byInviteCode(code);
		if (owner != null && owner != a)
			throw refuse("该邀请码已被使用", CONFLICT);
		a.inviteCode = code;
		return ok("");
	}
}
