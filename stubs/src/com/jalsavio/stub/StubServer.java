/*
 * A stand-in for the JALSAVIO site's app API (https://…/app-api/), written only from the app's own
 * callers and data classes (data/JalsavioApi.kt, ApiClient.kt, JalsavioRepository.kt, data/*.kt and
 * the view models in ui/**). It is an in-memory server on 127.0.0.1 (JDK HttpServer + Gson): the
 * accounts, tokens, images with their bytes, albums, shares, plans, orders, tickets and the rest
 * live in memory, every request reads or changes that state, and reset() puts the seed back.
 * Answers use the app's envelope {status, message, data}; business refusals are HTTP 200 with
 * status=false and a Chinese message (the repository shows that message; a non-2xx code only
 * reaches the user as "HTTP nnn"), token problems are HTTP 401 so ApiClient's authenticator can
 * refresh. Billing is a service that is not rebuilt: payment answers point at a page of this
 * server and orders stay unpaid. This file: core, routing, accounts/auth, config, version.
 */
package com.jalsavio.stub;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubServer {

    static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .disableHtmlEscaping().create();
    static final SecureRandom RND = new SecureRandom();
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** Route access: no token needed / a signed-in session only (API tokens refused). */
    static final String PUBLIC = "public", SESSION = "session";
    static final String ANDROID_PKG = "com.jalsavio.app";

    // ---------- plumbing ----------

    /** A refusal: HTTP code (200 for business refusals) and the message the app shows. */
    static final class Fail extends RuntimeException {
        final int code;
        Fail(String message) { this(200, message); }
        Fail(int code, String message) { super(message, null, false, false); this.code = code; }
    }

    /** A success that carries a message besides its data. */
    record Msg(String message, Object data) {}

    /** A non-envelope answer (pages, files, redirects, history.json). */
    record Raw(int code, String type, byte[] body, String location) {
        static Raw html(int code, String html) { return new Raw(code, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8), null); }
        static Raw redirect(String to) { return new Raw(302, "text/plain", new byte[0], to); }
    }

    interface Handler { Object handle(Req r) throws Exception; }

    private record Route(String method, Pattern path, String ability, Handler h) {}

    /** One request: path params, query, body readers and the signed-in user. */
    static final class Req {
        HttpExchange ex;
        String method;
        List<String> params = new ArrayList<>();
        Map<String, String> query = new HashMap<>();
        byte[] body;
        User user;
        private JsonElement json;

        String p(int i) { return params.get(i); }
        int pInt(int i) {
            try { return Integer.parseInt(params.get(i)); } catch (NumberFormatException e) { throw new Fail(404, "记录不存在"); }
        }
        String q(String k) { return query.get(k); }
        int page() {
            try { return Math.max(1, Integer.parseInt(query.getOrDefault("page", "1"))); } catch (NumberFormatException e) { return 1; }
        }
        String header(String k) { return ex.getRequestHeaders().getFirst(k); }
        JsonElement json() {
            if (json == null) {
                String t = new String(body, StandardCharsets.UTF_8).trim();
                try { json = t.isEmpty() ? new JsonObject() : JsonParser.parseString(t); }
                catch (RuntimeException e) { json = new JsonObject(); }
            }
            return json;
        }
        /** A field from a JSON object body or from a urlencoded form body; "" when absent. */
        String str(String k) {
            String ct = String.valueOf(header("Content-Type"));
            if (ct.startsWith("application/x-www-form-urlencoded")) {
                return parseQuery(new String(body, StandardCharsets.UTF_8)).getOrDefault(k, "");
            }
            JsonElement j = json();
            if (!j.isJsonObject()) return "";
            JsonElement v = j.getAsJsonObject().get(k);
            return v == null || v.isJsonNull() ? "" : v.isJsonPrimitive() ? v.getAsString() : v.toString();
        }
        JsonArray array(String k) {
            JsonElement j = k == null ? json() : json().isJsonObject() ? json().getAsJsonObject().get(k) : null;
            return j != null && j.isJsonArray() ? j.getAsJsonArray() : new JsonArray();
        }
        List<Integer> ids() {
            List<Integer> out = new ArrayList<>();
            for (JsonElement e : array(null)) { try { out.add(e.getAsInt()); } catch (RuntimeException ignored) { } }
            if (out.isEmpty()) throw new Fail("请选择要操作的记录");
            return out;
        }
        List<String> strings(String k) {
            List<String> out = new ArrayList<>();
            for (JsonElement e : array(k)) if (e.isJsonPrimitive()) out.add(e.getAsString());
            return out;
        }
    }

    static final class User {
        int id;
        String username, email, password, name, registeredIp;
        boolean verified = true;
        long registeredAt;
    }

    static final class Session {
        int uid;
        long expiresAt, refreshUntil, replacedAt;
        boolean revoked;
    }

    // ---------- state ----------

    private final HttpServer http;
    private final ExecutorService pool = Executors.newFixedThreadPool(8);
    private final List<Route> routes = new ArrayList<>();
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    final int port;
    final ImagesApi images = new ImagesApi(this);
    final ShopApi shop = new ShopApi(this);
    final SupportApi support = new SupportApi(this);

    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, String[]> captchas = new HashMap<>();   // id -> {answer, used, expiresAt}
    private final Map<String, long[]> authCodes = new HashMap<>();    // code -> {uid, used, expiresAt}
    int nextUserId;
    long tokenTtlMs, refreshWindowMs;
    boolean regEnabled, regNeedVerify;
    int regPasswordMin;
    Integer browserUser;
    List<String> suffixes;
    int maxSizeKb, concurrent;
    int latestCode;
    String latestName, latestChangelog;
    boolean latestForce;
    String versionError;
    final List<Map<String, Object>> history = new ArrayList<>();
    private final Map<String, byte[]> apks = new HashMap<>();

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.port = http.getAddress().getPort();
        routes();
        images.routes();
        shop.routes();
        support.routes();
        reset();
        http.createContext("/", this::serve);
        http.setExecutor(pool);
        http.start();
    }

    // ---------- public API for runs and tests ----------

    /** Starts on 127.0.0.1:port (0 = a free port). */
    public static StubServer start(int port) {
        try { return new StubServer(port); } catch (IOException e) { throw new IllegalStateException(e); }
    }

    /** The app's API base: http://127.0.0.1:PORT/app-api/ (for -Djalsavio.baseUrl). */
    public String baseUrl() { return siteUrl() + "app-api/"; }

    /** The site root that serves pages, image bytes and downloads: http://127.0.0.1:PORT/ */
    public String siteUrl() { return "http://127.0.0.1:" + port + "/"; }

    /** The browser-authorization page the app opens (GET issues a code for the signed-in browser user). */
    public String authPageUrl() { return siteUrl() + "app-auth"; }

    public void stop() { http.stop(0); pool.shutdownNow(); }

    /** Back to the seed data (accounts, lists, options, version); every issued token is dropped. */
    public synchronized void reset() {
        users.clear(); sessions.clear(); captchas.clear(); authCodes.clear(); hits.clear(); apks.clear();
        nextUserId = 1;
        tokenTtlMs = 2 * 3600_000L; refreshWindowMs = 14 * 24 * 3600_000L;
        regEnabled = true; regNeedVerify = false; regPasswordMin = 8;
        browserUser = null;
        suffixes = new ArrayList<>(List.of("jpg", "jpeg", "png", "gif", "webp", "bmp"));
        maxSizeKb = 10240; concurrent = 3;
        addUser("demo", "demo@example.com", "demo1234", "演示用户", daysAgo(200));
        addUser("alice", "alice@example.com", "alice1234", "Alice", daysAgo(30));
        history.clear();
        release(47, "1.8.6", "修复上传进度偶尔停止的问题。", daysAgo(60));
        release(48, "1.9.0", "新增工单与违规记录；图库支持批量删除。", daysAgo(25));
        release(49, "1.9.1", "上传支持选择存储策略；优化离线缓存。", daysAgo(8));
        latestForce = false; versionError = null;
        images.seed();
        shop.seed();
        support.seed();
    }

    /** A fresh valid session token for a seeded (or registered) user. */
    public synchronized String tokenFor(String username) { return newSession(userNamed(username).id); }

    /** Makes a session token expired (answers 401); refreshable = auth/refresh may still swap it. */
    public synchronized void expireToken(String token, boolean refreshable) {
        Session s = sessions.get(token);
        if (s == null) throw new IllegalArgumentException("unknown token");
        s.expiresAt = now() - 1;
        if (!refreshable) s.refreshUntil = now() - 1;
    }

    /** What auth/register-options answers and auth/register enforces. */
    public synchronized void setRegisterOptions(boolean enabled, boolean needVerify, int passwordMin) {
        regEnabled = enabled; regNeedVerify = needVerify; regPasswordMin = passwordMin;
    }

    /** Marks a registered account's email as verified, so it can log in. */
    public synchronized void verifyEmail(String username) { userNamed(username).verified = true; }

    /** The answer of an issued captcha (null when unknown). */
    public synchronized String captchaAnswer(String captchaId) {
        String[] c = captchas.get(captchaId);
        return c == null ? null : c[0];
    }

    /** Signs a user in on the site's web pages (null signs out): the auth page then issues codes for them. */
    public synchronized void signInBrowser(String username) { browserUser = username == null ? null : userNamed(username).id; }

    /** Issues a one-time code for auth/exchange directly, as the auth page does. */
    public synchronized String issueAuthCode(String username) { return newAuthCode(userNamed(username).id); }

    /** The upload policy in config (and enforced by upload). */
    public synchronized void setUploadPolicy(List<String> suffixes, int maxSizeKb, int concurrent) {
        this.suffixes = new ArrayList<>(suffixes); this.maxSizeKb = maxSizeKb; this.concurrent = concurrent;
    }

    /** The strategy_id sent with the newest upload of that file name (null: none sent or no such upload). */
    public synchronized Integer uploadedStrategy(String originName) {
        return images.images.stream().filter(i -> originName.equals(i.originName)).reduce((a, b) -> b).map(i -> i.strategyId).orElse(null);
    }

    /**
     * Publishes a newer version: GET version answers it and history.json lists it; its downloadUrl
     * serves a real APK (binary manifest with this versionCode, padded past 1 MiB). Returns that URL.
     */
    public synchronized String setLatestVersion(int versionCode, String versionName, boolean force, String changelog) {
        release(versionCode, versionName, changelog, now());
        latestForce = force;
        return apkUrl(versionName);
    }

    /** Makes GET version refuse with this message (null: answer again). */
    public synchronized void setVersionError(String message) { versionError = message; }

    /** Serves another package at a listed version's downloadUrl (e.g. a wrong versionCode, or under 1 MiB). */
    public synchronized void setApk(String versionName, int apkVersionCode, int sizeBytes) {
        Map<String, Object> v = history.stream().filter(h -> versionName.equals(h.get("versionName"))).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no version " + versionName));
        apks.put(v.get("versionCode") + "/" + versionName, Apk.build(ANDROID_PKG, apkVersionCode, versionName, sizeBytes));
    }

    /** Adds a reply from support to a ticket (status becomes 已回复, new_reply true). */
    public synchronized void addSupportReply(String issueNo, String content) { support.supportReply(issueNo, content); }

    /** How many requests reached paths ending with the given suffix (e.g. "auth/refresh"). */
    public int hits(String pathSuffix) {
        return hits.entrySet().stream().filter(e -> e.getKey().endsWith(pathSuffix)).mapToInt(Map.Entry::getValue).sum();
    }

    /** Standalone: port args[0] or 8080. */
    public static void main(String[] args) {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.baseUrl());
        System.out.println("accounts: demo/demo1234, alice/alice1234; browser auth page: " + s.authPageUrl());
    }

    // ---------- helpers for the areas ----------

    static long now() { return System.currentTimeMillis(); }
    static long daysAgo(double d) { return now() - (long) (d * 86400_000L); }
    static String time(long ms) {
        return LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(ms), java.time.ZoneId.systemDefault()).format(TIME);
    }
    static String hex(int bytes) {
        byte[] b = new byte[bytes]; RND.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
    static double round2(double v) { return Math.round(v * 100) / 100.0; }
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
    static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

    /** Newest first by a "yyyy-MM-dd HH:mm:ss" time, then by id. */
    static <T> java.util.Comparator<T> newest(java.util.function.Function<T, String> at, java.util.function.ToIntFunction<T> id) {
        return java.util.Comparator.comparing(at).thenComparingInt(id).reversed();
    }

    /** PagedData {current_page, data, last_page, total, per_page}. */
    static Map<String, Object> paged(List<?> all, int page, int per) {
        int last = Math.max(1, (all.size() + per - 1) / per);
        int from = Math.min((page - 1) * per, all.size()), to = Math.min(from + per, all.size());
        return map("current_page", page, "data", new ArrayList<>(all.subList(from, to)),
                "last_page", last, "total", all.size(), "per_page", per);
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    /** Registers a route; a path starting with "/" is from the site root, else under /app-api/. */
    void on(String method, String path, String ability, Handler h) {
        String full = path.startsWith("/") ? path : "/app-api/" + path;
        String rx = Pattern.quote(full).replaceAll("\\{[a-z_]+\\}", "\\\\E([^/]+)\\\\Q").replace("{*}", "\\E(.+)\\Q");
        routes.add(new Route(method, Pattern.compile(rx), ability, h));
    }

    User userNamed(String username) {
        return users.values().stream().filter(u -> u.username.equalsIgnoreCase(username)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no user " + username));
    }

    // ---------- serving ----------

    private void serve(HttpExchange ex) {
        try (ex) {
            Object out;
            try {
                byte[] body = ex.getRequestBody().readAllBytes();
                synchronized (this) { out = dispatch(ex, body); }
            } catch (Fail f) {
                out = f;
            } catch (Exception e) {
                out = new Fail(500, "服务器内部错误：" + e.getMessage());
            }
            write(ex, out);
        } catch (IOException ignored) {
            // the client went away
        }
    }

    private Object dispatch(HttpExchange ex, byte[] body) throws Exception {
        String path = ex.getRequestURI().getRawPath();
        hits.merge(path, 1, Integer::sum);
        boolean pathKnown = false;
        for (Route rt : routes) {
            Matcher m = rt.path.matcher(path);
            if (!m.matches()) continue;
            pathKnown = true;
            if (!rt.method.equals(ex.getRequestMethod())) continue;
            Req r = new Req();
            r.ex = ex; r.method = rt.method; r.body = body;
            r.query = parseQuery(ex.getRequestURI().getRawQuery());
            for (int i = 1; i <= m.groupCount(); i++) r.params.add(URLDecoder.decode(m.group(i), StandardCharsets.UTF_8));
            if (!PUBLIC.equals(rt.ability)) r.user = authenticate(r, rt.ability);
            return rt.h.handle(r);
        }
        throw new Fail(pathKnown ? 405 : 404, pathKnown ? "请求方式不被支持" : "接口不存在");
    }

    private void write(HttpExchange ex, Object out) throws IOException {
        int code = 200;
        byte[] bytes;
        if (out instanceof Raw raw) {
            if (raw.location != null) ex.getResponseHeaders().set("Location", raw.location);
            ex.getResponseHeaders().set("Content-Type", raw.type);
            code = raw.code;
            bytes = raw.body;
        } else {
            Map<String, Object> env;
            if (out instanceof Fail f) { code = f.code; env = map("status", false, "message", f.getMessage(), "data", null); }
            else if (out instanceof Msg m) env = map("status", true, "message", m.message, "data", m.data);
            else env = map("status", true, "message", "", "data", out);
            if (env.get("data") == null) env.remove("data");
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            bytes = GSON.toJson(env).getBytes(StandardCharsets.UTF_8);
        }
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head || bytes.length == 0 ? -1 : bytes.length);
        if (!head && bytes.length > 0) ex.getResponseBody().write(bytes);
    }

    /** Bearer session token, or an API token (my/tokens) holding the route's ability. */
    private User authenticate(Req r, String ability) {
        String h = r.header("Authorization");
        String t = h != null && h.startsWith("Bearer ") ? h.substring(7).trim() : "";
        if (t.isEmpty()) throw new Fail(401, "请先登录");
        Session s = sessions.get(t);
        if (s != null) {
            if (s.revoked) throw new Fail(401, "登录已失效，请重新登录");
            if (now() >= s.expiresAt) throw new Fail(401, "登录已过期，请重新登录");
            return users.get(s.uid);
        }
        Integer uid = support.apiTokenUser(t, ability);
        if (uid == null) throw new Fail(401, "登录已失效，请重新登录");
        return users.get(uid);
    }

    String newSession(int uid) {
        String t = hex(24);
        Session s = new Session();
        s.uid = uid; s.expiresAt = now() + tokenTtlMs; s.refreshUntil = now() + refreshWindowMs;
        sessions.put(t, s);
        return t;
    }

    private String newAuthCode(int uid) {
        String code = hex(16);
        authCodes.put(code, new long[]{uid, 0, now() + 5 * 60_000L});
        return code;
    }

    private User addUser(String username, String email, String password, String name, long at) {
        User u = new User();
        u.id = nextUserId++; u.username = username; u.email = email; u.password = password; u.name = name;
        u.registeredIp = "127.0.0.1"; u.registeredAt = at;
        users.put(u.id, u);
        return u;
    }

    private void release(int code, String name, String changelog, long at) {
        history.removeIf(v -> name.equals(v.get("versionName")));
        history.add(map("versionName", name, "versionCode", code, "publishedAt", time(at),
                "changelog", changelog, "downloadUrl", apkUrl(name)));
        latestCode = code; latestName = name; latestChangelog = changelog;
    }

    private String apkUrl(String versionName) { return siteUrl() + "download/jalsavio-" + versionName + ".apk"; }

    /** The account as GET profile answers it (sizes in KB, counts from the user's own data). */
    Map<String, Object> profile(User u) {
        boolean svip = shop.isSvip(u.id);
        return map("id", u.id, "username", u.username, "name", u.name, "email", u.email,
                "avatar", null, "capacity", shop.capacityKb(u.id), "size", round2(images.usedKb(u.id)),
                "url", siteUrl() + "u/" + u.username,
                "image_num", images.count(u.id), "album_num", images.albumCount(u.id),
                "group_id", svip ? 3 : 1, "is_svip", svip, "group_name", svip ? "SVIP 会员" : "普通用户",
                "registered_ip", u.registeredIp);
    }

    // ---------- routes: auth, account, config, version, site pages ----------

    private void routes() {
        on("GET", "config", PUBLIC, r -> map(
                "site", map("name", "JALSAVIO 图床", "subtitle", "简单好用的图片托管", "notice", "本站为测试替身，数据仅存于内存。"),
                "features", map("register", regEnabled, "tickets", true, "redeem", true, "scan", false),
                "scan", map("enabled", false, "driver", "", "model", ""),
                "payment", shop.payChannels(),
                "payChannels", shop.payChannels(),
                "plans", shop.plans(),
                "upload", map("suffixes", suffixes, "maxSizeKb", maxSizeKb, "concurrent", concurrent)));

        on("GET", "version", PUBLIC, r -> {
            if (versionError != null) throw new Fail(versionError);
            return map("versionCode", latestCode, "versionName", latestName,
                "downloadUrl", apkUrl(latestName), "download_urls", List.of(apkUrl(latestName)),
                "changelog", latestChangelog, "forceUpdate", latestForce, "minSupportedVersionCode", 40,
                "publishedAt", history.get(history.size() - 1).get("publishedAt"));
        });

        on("GET", "history.json", PUBLIC, r -> new Raw(200, "application/json; charset=utf-8",
                GSON.toJson(map("versions", history)).getBytes(StandardCharsets.UTF_8), null));

        on("GET", "/download/jalsavio-{name}.apk", PUBLIC, r -> {
            Map<String, Object> v = history.stream().filter(h -> r.p(0).equals(h.get("versionName"))).findFirst()
                    .orElseThrow(() -> new Fail(404, "安装包不存在"));
            int code = (Integer) v.get("versionCode");
            byte[] apk = apks.computeIfAbsent(code + "/" + r.p(0), k -> Apk.build(ANDROID_PKG, code, r.p(0), 1 << 20));
            return new Raw(200, "application/vnd.android.package-archive", apk, null);
        });

        on("GET", "auth/register-options", PUBLIC, r -> map("enabled", regEnabled, "need_verify", regNeedVerify,
                "password_min", regPasswordMin, "email_whitelist", false, "email_domains", List.of()));

        on("GET", "auth/captcha", PUBLIC, r -> {
            int a = 1 + RND.nextInt(9), b = 1 + RND.nextInt(9);
            String id = hex(8);
            captchas.put(id, new String[]{String.valueOf(a + b), "0", String.valueOf(now() + 10 * 60_000L)});
            return map("id", id, "question", a + " + " + b + " = ?");
        });

        on("POST", "auth/login", PUBLIC, r -> {
            String account = r.str("account").trim(), password = r.str("password");
            if (account.isEmpty() || password.isEmpty()) throw new Fail("请输入账号和密码");
            User u = users.values().stream().filter(x -> x.username.equalsIgnoreCase(account) || x.email.equalsIgnoreCase(account))
                    .findFirst().orElse(null);
            if (u == null || !u.password.equals(password)) throw new Fail("账号或密码错误");
            if (!u.verified) throw new Fail("邮箱尚未验证，请先前往邮箱完成验证");
            return new Msg("登录成功", map("token", newSession(u.id), "user", profile(u)));
        });

        on("POST", "auth/register", PUBLIC, r -> {
            if (!regEnabled) throw new Fail("本站暂未开放注册");
            String username = r.str("username").trim(), name = r.str("name").trim(), email = r.str("email").trim();
            String password = r.str("password");
            if (username.isEmpty() || username.length() > 30) throw new Fail("用户名需为 1-30 个字符");
            if (!username.matches("[A-Za-z0-9_\\-]+")) throw new Fail("用户名只能包含字母、数字、下划线和短横线");
            if (name.isEmpty()) throw new Fail("请输入昵称");
            if (!email.matches("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")) throw new Fail("邮箱格式不正确");
            String[] c = captchas.get(r.str("captcha_id"));
            if (c == null || !"0".equals(c[1]) || Long.parseLong(c[2]) < now()) throw new Fail("验证码已失效，请刷新后重试");
            c[1] = "1";
            if (!c[0].equals(r.str("captcha_answer").trim())) throw new Fail("验证码错误");
            if (users.values().stream().anyMatch(x -> x.username.equalsIgnoreCase(username))) throw new Fail("用户名已被占用");
            if (users.values().stream().anyMatch(x -> x.email.equalsIgnoreCase(email))) throw new Fail("该邮箱已被注册");
            if (password.length() < regPasswordMin) throw new Fail("密码至少 " + regPasswordMin + " 位");
            if (!password.equals(r.str("password_confirmation"))) throw new Fail("两次输入的密码不一致");
            User u = addUser(username, email, password, name, now());
            shop.grantBase(u.id);
            if (regNeedVerify) {
                u.verified = false;
                return new Msg("注册成功，验证邮件已发送至 " + email + "，请完成验证后登录", map("token", "", "user", profile(u)));
            }
            return new Msg("注册成功", map("token", newSession(u.id), "user", profile(u)));
        });

        on("POST", "auth/exchange", PUBLIC, r -> {
            long[] c = authCodes.get(r.str("code").trim());
            if (c == null) throw new Fail("授权码无效，请重新授权");
            if (c[1] != 0) throw new Fail("授权码已使用，请重新授权");
            if (c[2] < now()) throw new Fail("授权码已过期，请重新授权");
            c[1] = 1;
            User u = users.get((int) c[0]);
            return new Msg("登录成功", map("token", newSession(u.id), "user", profile(u)));
        });

        // ApiClient.refreshToken: a form POST carrying the current Bearer token, answers {data:{token}}.
        // A token just replaced by a refresh may be refreshed again for 60 s (parallel 401s each refresh).
        on("POST", "auth/refresh", PUBLIC, r -> {
            String h = r.header("Authorization");
            Session s = h != null && h.startsWith("Bearer ") ? sessions.get(h.substring(7).trim()) : null;
            boolean graced = s != null && s.replacedAt > 0 && now() - s.replacedAt < 60_000;
            if (s == null || (s.revoked && !graced) || s.refreshUntil <= now()) throw new Fail(401, "登录已失效，请重新登录");
            if (!s.revoked) s.replacedAt = now();
            s.revoked = true;
            return new Msg("令牌已刷新", map("token", newSession(s.uid)));
        });

        on("POST", "auth/logout", SESSION, r -> {
            sessions.get(r.header("Authorization").substring(7).trim()).revoked = true;
            return new Msg("已退出登录", null);
        });

        on("GET", "profile", "user:profile", r -> profile(r.user));

        on("PUT", "my/settings", SESSION, r -> {
            if (!"password".equals(r.q("tab"))) throw new Fail("不支持的设置项");
            String cur = r.str("current_password"), pw = r.str("password");
            if (!r.user.password.equals(cur)) throw new Fail("当前密码不正确");
            if (pw.length() < regPasswordMin) throw new Fail("新密码至少 " + regPasswordMin + " 位");
            if (!pw.equals(r.str("password_confirmation"))) throw new Fail("两次输入的新密码不一致");
            r.user.password = pw;
            return new Msg("密码已修改", null);
        });

        // The site's browser authorization page: a signed-in browser gets a one-time code at once,
        // otherwise it signs in with a form first; either way it answers jalsavio://auth?code=…
        on("GET", "/app-auth", PUBLIC, r -> browserUser != null ? authRedirect(browserUser) : Raw.html(200, authForm("")));
        on("POST", "/app-auth", PUBLIC, r -> {
            String account = r.str("account").trim();
            User u = users.values().stream().filter(x -> x.username.equalsIgnoreCase(account) || x.email.equalsIgnoreCase(account))
                    .findFirst().orElse(null);
            if (u == null || !u.password.equals(r.str("password"))) return Raw.html(200, authForm("账号或密码错误"));
            browserUser = u.id;
            return authRedirect(u.id);
        });
        on("GET", "/forgot-password", PUBLIC, r -> Raw.html(200,
                "<!doctype html><meta charset=utf-8><title>找回密码</title><p>请通过注册邮箱联系管理员重置密码。</p>"));
    }

    private Raw authRedirect(int uid) {
        return Raw.redirect("jalsavio://auth?code=" + URLEncoder.encode(newAuthCode(uid), StandardCharsets.UTF_8));
    }

    private static String authForm(String error) {
        return "<!doctype html><meta charset=utf-8><title>授权 JALSAVIO App 登录</title>"
                + "<h3>授权 JALSAVIO App 登录</h3>" + (error.isEmpty() ? "" : "<p style=color:red>" + esc(error) + "</p>")
                + "<form method=post><input name=account placeholder=账号或邮箱> <input name=password type=password placeholder=密码>"
                + " <button>登录并授权</button></form>";
    }
}
