/*
 * STAND-IN for the app's backend at the *.example hosts (models.example, api.service.example,
 * service.example, backend.example, updates.example). The real backend is not available, so this
 * small HTTPS server answers the app's calls with real in-memory state seeded from one data file
 * (stubs/server/seed.json). It is a test/dev stand-in, not the real service.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

public final class StubServer {

    // ---- state (guarded by StubServer.class) ----

    static final class User {
        String name, displayName, password, accountType, project, phone = "", email = "";
        boolean admin, active = true;
    }

    static final class Project {
        String name, company, branch;
        List<Building> buildings = new ArrayList<>();
    }

    static final class Building {
        String id, name;
        int progress, accepted, completed;
        transient Project project;
        List<Model> models = new ArrayList<>();
    }

    static final class Model {
        String id, name, floor, version, updatedAt, content;
        List<QrMarker> qrMarkers = new ArrayList<>();
        transient Building building;
        transient byte[] bytes;    // what is served
        transient long size;       // advertised, computed from the seeded bytes
        transient String sha256;   // advertised, computed from the seeded bytes
    }

    static final class QrMarker {
        double x, z;
        String label, modelId;
    }

    static final class Notification {
        String id, user, title, message, rectificationId, modelId, createdAt;
        boolean read;
    }

    static final class Release {
        String channel, file, versionName, notes, content;
        int versionCode;
        boolean mandatory;
        transient byte[] bytes;
        transient long size;
        transient String sha256;
    }

    /** The seed file's shape. */
    static final class Seed {
        List<User> users;
        List<Project> projects;
        List<Map<String, String>> rectifications;
        List<Notification> notifications;
        Release release;
    }

    private static HttpsServer server;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private static Map<String, User> users;
    private static Map<String, Project> projects;
    private static Map<String, Building> buildings;
    private static Map<String, Model> models;
    private static Map<String, String> rectifications;   // id -> modelId
    private static List<Notification> notifications;
    private static Release release;
    private static Map<String, String> tokens;           // token -> user name
    private static Map<String, Integer> captchas;        // id -> answer

    private StubServer() {}

    // ---- public static API ----

    public static synchronized void start() throws Exception {
        if (server != null) return;
        reset();
        String ksPath = System.getProperty("stub.keystore");
        if (ksPath == null) throw new IllegalStateException("system property stub.keystore not set");
        char[] pass = System.getProperty("stub.keystore.password", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ksPath)) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/", StubServer::handle);
        s.setExecutor(Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        s.start();
        server = s;
    }

    public static synchronized void reset() throws Exception {
        String seedPath = System.getProperty("stub.seed", "stubs/server/seed.json");
        Seed seed = GSON.fromJson(Files.readString(Paths.get(seedPath)), Seed.class);
        users = new LinkedHashMap<>();
        projects = new LinkedHashMap<>();
        buildings = new LinkedHashMap<>();
        models = new LinkedHashMap<>();
        rectifications = new LinkedHashMap<>();
        notifications = new ArrayList<>(seed.notifications);
        tokens = new HashMap<>();
        captchas = new HashMap<>();
        for (User u : seed.users) users.put(u.name, u);
        for (Project p : seed.projects) {
            projects.put(p.name, p);
            for (Building b : p.buildings) {
                b.project = p;
                buildings.put(b.id, b);
                for (Model m : b.models) {
                    m.building = b;
                    m.bytes = m.content.getBytes(StandardCharsets.UTF_8);
                    m.size = m.bytes.length;
                    m.sha256 = sha256(m.bytes);
                    for (QrMarker q : m.qrMarkers) q.modelId = m.id;
                    models.put(m.id, m);
                }
            }
        }
        for (Map<String, String> r : seed.rectifications) rectifications.put(r.get("id"), r.get("modelId"));
        release = seed.release;
        release.bytes = release.content.getBytes(StandardCharsets.UTF_8);
        release.size = release.bytes.length;
        release.sha256 = sha256(release.bytes);
    }

    /** Test hook: flips the last byte served at {@code path} (a model file or the release apk),
     *  leaving the advertised size and sha256 unchanged. */
    public static synchronized void tamper(String path) {
        String p = path.split("\\?", 2)[0];
        byte[] target = null;
        if (p.equals("/app-release/" + release.file)) {
            target = release.bytes;
        } else {
            String[] s = segments(p);
            if (s.length == 4 && s[0].equals("api") && s[1].equals("models") && s[3].equals("file")) {
                Model m = models.get(s[2]);
                if (m != null) target = m.bytes;
            }
        }
        if (target == null) throw new IllegalArgumentException("no file served at " + path);
        if (target.length == 0) throw new IllegalArgumentException("empty file at " + path);
        target[target.length - 1] ^= 0x01;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stub server listening on https://127.0.0.1:443");
        new CountDownLatch(1).await();
    }

    // ---- HTTP plumbing ----

    private static final class Resp {
        final int code;
        final byte[] body;
        final String type;

        Resp(int code, byte[] body, String type) {
            this.code = code;
            this.body = body;
            this.type = type;
        }
    }

    private static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        HttpError(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private static Resp json(int code, JsonElement body) {
        return new Resp(code, GSON.toJson(body).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static Resp ok() {
        return json(200, new JsonObject());
    }

    private static Resp error(int code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("error", msg);
        return json(code, o);
    }

    private static void handle(HttpExchange ex) {
        Resp r;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String host = ex.getRequestHeaders().getFirst("Host");
            if (host == null) host = "";
            host = host.replaceFirst(":\\d+$", "").toLowerCase();
            String method = ex.getRequestMethod().toUpperCase();
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            synchronized (StubServer.class) {
                r = route(host, method, ex.getRequestURI().getRawPath(), ex.getRequestURI().getRawQuery(), auth, body);
            }
        } catch (HttpError e) {
            r = error(e.code, e.getMessage());
        } catch (Exception e) {
            r = error(500, String.valueOf(e));
        }
        try (OutputStream out = ex.getResponseBody()) {
            ex.getResponseHeaders().set("Content-Type", r.type);
            ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
            out.write(r.body);
        } catch (Exception ignored) {
            // client went away
        } finally {
            ex.close();
        }
    }

    private static Resp route(String host, String method, String rawPath, String rawQuery, String auth, byte[] body) {
        String[] s = segments(rawPath);
        Map<String, String> q = query(rawQuery);
        switch (host) {
            case "models.example":
                if (method.equals("GET") && is(s, "api", "captcha")) return captcha();
                if (method.equals("POST") && is(s, "api", "auth", "login")) return login(obj(body));
                if (method.equals("POST") && is(s, "api", "auth", "password")) return changePassword(user(auth), obj(body));
                if (method.equals("GET") && is(s, "api", "models")) return listModels(user(auth));
                if (method.equals("GET") && s.length == 4 && is3(s, "api", "models") && s[3].equals("file"))
                    return modelFile(user(auth), s[2]);
                if (method.equals("PATCH") && s.length == 3 && is3(s, "api", "projects"))
                    return renameProject(user(auth), s[2], obj(body));
                if (method.equals("PATCH") && s.length == 3 && is3(s, "api", "buildings"))
                    return renameBuilding(user(auth), buildings.get(s[2]), obj(body));
                if (method.equals("PATCH") && s.length == 5 && is3(s, "api", "projects") && s[3].equals("buildings"))
                    return renameBuilding(user(auth), buildingByName(s[2], s[4]), obj(body));
                if (method.equals("PATCH") && s.length == 4 && is3(s, "api", "projects") && s[3].equals("metadata"))
                    return projectMetadata(user(auth), s[2], obj(body));
                if (method.equals("GET") && is(s, "api", "qr-markers")) return qrMarkers(user(auth), q.get("modelIds"));
                if (method.equals("GET") && is(s, "api", "admin", "users")) return listUsers(admin(auth));
                if (method.equals("POST") && is(s, "api", "admin", "users")) return createUser(admin(auth), obj(body));
                if (method.equals("PATCH") && s.length == 4 && s[0].equals("api") && s[1].equals("admin") && s[2].equals("users"))
                    return editUser(admin(auth), s[3], obj(body));
                if (method.equals("DELETE") && s.length == 4 && s[0].equals("api") && s[1].equals("admin") && s[2].equals("users"))
                    return deactivateUser(admin(auth), s[3]);
                break;
            case "api.service.example":
                if (method.equals("GET") && is(s, "api", "notifications")) return listNotifications(user(auth));
                break;
            case "service.example":
                if (method.equals("POST") && s.length == 4 && is3(s, "api", "notifications") && s[3].equals("read"))
                    return markRead(user(auth), s[2]);
                break;
            case "backend.example":
                if (method.equals("DELETE") && s.length == 3 && is3(s, "api", "rectifications"))
                    return deleteRectification(user(auth), s[2], q.get("modelId"));
                break;
            case "updates.example":
                if (method.equals("GET") && is(s, "app-release", "android.json")) return releaseManifest();
                if (method.equals("GET") && s.length == 2 && s[0].equals("app-release") && s[1].equals(release.file))
                    return new Resp(200, release.bytes.clone(), "application/vnd.android.package-archive");
                break;
            default:
                break;
        }
        return error(404, "not found");
    }

    // ---- handlers: auth ----

    private static Resp captcha() {
        int a = 1 + RANDOM.nextInt(9), b = 1 + RANDOM.nextInt(9);
        String id = UUID.randomUUID().toString();
        captchas.put(id, a + b);
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("question", a + " + " + b + " = ?");
        return json(200, o);
    }

    private static Resp login(JsonObject req) {
        Integer answer = captchas.remove(str(req, "captchaId"));
        if (answer == null || !str(req, "captchaAnswer").trim().equals(String.valueOf(answer)))
            return error(401, "验证码错误");
        User u = users.get(str(req, "username"));
        if (u == null || !u.password.equals(str(req, "password"))) return error(401, "用户名或密码错误");
        if (!u.active) return error(401, "账号已停用");
        byte[] raw = new byte[24];
        RANDOM.nextBytes(raw);
        String token = hex(raw);
        tokens.put(token, u.name);
        JsonObject user = new JsonObject();
        user.addProperty("name", u.name);
        user.addProperty("displayName", u.displayName);
        user.addProperty("admin", u.admin);
        JsonObject o = new JsonObject();
        o.addProperty("token", token);
        o.add("user", user);
        return json(200, o);
    }

    private static Resp changePassword(User u, JsonObject req) {
        if (!u.password.equals(str(req, "oldPassword"))) return error(400, "原密码错误");
        String np = str(req, "newPassword");
        if (np.isBlank()) return error(400, "新密码不能为空");
        u.password = np;
        return ok();
    }

    // ---- handlers: models and projects ----

    private static Resp listModels(User u) {
        JsonArray arr = new JsonArray();
        for (Model m : models.values()) {
            Building b = m.building;
            JsonObject o = new JsonObject();
            o.addProperty("id", m.id);
            o.addProperty("name", m.name);
            o.addProperty("project", b.project.name);
            o.addProperty("company", b.project.company);
            o.addProperty("branch", b.project.branch);
            o.addProperty("building", b.name);
            o.addProperty("buildingId", b.id);
            o.addProperty("floor", m.floor);
            o.addProperty("size", m.size);
            o.addProperty("sha256", m.sha256);
            o.addProperty("version", m.version);
            o.addProperty("updatedAt", m.updatedAt);
            o.addProperty("downloadUrl", "/api/models/" + m.id + "/file");
            o.addProperty("progress", b.progress);
            o.addProperty("accepted", b.accepted);
            o.addProperty("completed", b.completed);
            arr.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("models", arr);
        return json(200, o);
    }

    private static Resp modelFile(User u, String id) {
        Model m = models.get(id);
        if (m == null) return error(404, "模型不存在");
        return new Resp(200, m.bytes.clone(), "application/octet-stream");
    }

    private static Resp renameProject(User u, String name, JsonObject req) {
        Project p = projects.get(name);
        if (p == null) return error(404, "项目不存在");
        String nn = str(req, "name").trim();
        if (nn.isEmpty()) return error(400, "名称不能为空");
        if (nn.equals(p.name)) return ok();
        if (projects.containsKey(nn)) return error(409, "项目名称已存在");
        Map<String, Project> renamed = new LinkedHashMap<>();
        for (Map.Entry<String, Project> e : projects.entrySet())
            renamed.put(e.getValue() == p ? nn : e.getKey(), e.getValue());
        projects = renamed;
        for (User x : users.values()) if (p.name.equals(x.project)) x.project = nn;
        p.name = nn;
        return ok();
    }

    private static Building buildingByName(String project, String name) {
        Project p = projects.get(project);
        if (p == null) return null;
        for (Building b : p.buildings) if (b.name.equals(name)) return b;
        return null;
    }

    private static Resp renameBuilding(User u, Building b, JsonObject req) {
        if (b == null) return error(404, "楼栋不存在");
        String nn = str(req, "name").trim();
        if (nn.isEmpty()) return error(400, "名称不能为空");
        b.name = nn;
        return ok();
    }

    private static Resp projectMetadata(User u, String name, JsonObject req) {
        Project p = projects.get(name);
        if (p == null) return error(404, "项目不存在");
        if (req.has("branch") && !req.get("branch").isJsonNull()) p.branch = str(req, "branch").trim();
        if (req.has("company") && !req.get("company").isJsonNull()) p.company = str(req, "company").trim();
        return ok();
    }

    private static Resp qrMarkers(User u, String ids) {
        if (ids == null) return error(400, "缺少 modelIds");
        JsonArray points = new JsonArray();
        for (String id : ids.split(",")) {
            Model m = models.get(id.trim());
            if (m == null) continue;
            points.addAll(GSON.toJsonTree(m.qrMarkers).getAsJsonArray());
        }
        JsonObject o = new JsonObject();
        o.add("points", points);
        return json(200, o);
    }

    // ---- handlers: admin users ----

    private static JsonObject userJson(User u) {
        JsonObject o = GSON.toJsonTree(u).getAsJsonObject();
        o.remove("password");
        return o;
    }

    private static Resp listUsers(User admin) {
        JsonArray arr = new JsonArray();
        for (User u : users.values()) arr.add(userJson(u));
        JsonObject o = new JsonObject();
        o.add("users", arr);
        return json(200, o);
    }

    private static Resp createUser(User admin, JsonObject req) {
        String name = str(req, "name").trim();
        String password = str(req, "password");
        if (name.isEmpty() || password.isBlank()) return error(400, "用户名和密码不能为空");
        if (users.containsKey(name)) return error(409, "用户名已存在");
        String type = str(req, "accountType").trim();
        String displayName = str(req, "displayName").trim();
        User u = new User();
        u.name = name;
        u.displayName = displayName.isEmpty() ? name : displayName;
        u.password = password;
        JsonObject defaults = new JsonObject();
        if (type.equals("member")) {
            String project = str(req, "project").trim();
            if (!projects.containsKey(project)) return error(404, "项目不存在");
            u.project = project;
            defaults.addProperty("joinedExistingProject", true);
            defaults.addProperty("project", project);
        } else if (type.equals("owner")) {
            String project = u.displayName + "的项目";
            if (!projects.containsKey(project)) {
                Project p = new Project();
                p.name = project;
                p.company = "";
                p.branch = "";
                projects.put(project, p);
            }
            u.project = project;
            defaults.addProperty("joinedExistingProject", false);
            defaults.addProperty("project", project);
            defaults.addProperty("building", "楼栋1");
            defaults.addProperty("floor", "楼层1");
        } else {
            return error(400, "账号类型无效");
        }
        u.accountType = type;
        users.put(u.name, u);
        JsonObject o = new JsonObject();
        o.add("user", userJson(u));
        o.add("defaults", defaults);
        return json(201, o);
    }

    private static Resp editUser(User admin, String name, JsonObject req) {
        User u = users.get(name);
        if (u == null) return error(404, "用户不存在");
        String nn = str(req, "name").trim();
        if (!nn.isEmpty() && !nn.equals(u.name) && users.containsKey(nn)) return error(409, "用户名已存在");
        String project = str(req, "project").trim();
        if (!project.isEmpty() && !projects.containsKey(project)) return error(404, "项目不存在");
        if (!nn.isEmpty() && !nn.equals(u.name)) {
            Map<String, User> renamed = new LinkedHashMap<>();
            for (Map.Entry<String, User> e : users.entrySet())
                renamed.put(e.getValue() == u ? nn : e.getKey(), e.getValue());
            users = renamed;
            for (Map.Entry<String, String> t : tokens.entrySet()) if (t.getValue().equals(u.name)) t.setValue(nn);
            for (Notification n : notifications) if (n.user.equals(u.name)) n.user = nn;
            u.name = nn;
        }
        if (!str(req, "displayName").isBlank()) u.displayName = str(req, "displayName").trim();
        if (!str(req, "password").isBlank()) u.password = str(req, "password");
        if (!str(req, "phone").isBlank()) u.phone = str(req, "phone").trim();
        if (!str(req, "email").isBlank()) u.email = str(req, "email").trim();
        if (!project.isEmpty()) u.project = project;
        JsonObject o = new JsonObject();
        o.add("user", userJson(u));
        return json(200, o);
    }

    private static Resp deactivateUser(User admin, String name) {
        User u = users.get(name);
        if (u == null) return error(404, "用户不存在");
        if (u == admin) return error(400, "不能停用自己的账号");
        u.active = false;
        tokens.values().removeIf(v -> v.equals(u.name));
        return ok();
    }

    // ---- handlers: notifications, rectifications, updates ----

    private static Resp listNotifications(User u) {
        List<Notification> mine = new ArrayList<>();
        for (Notification n : notifications) if (n.user.equals(u.name)) mine.add(n);
        mine.sort((a, b) -> b.createdAt.compareTo(a.createdAt));
        JsonArray items = new JsonArray();
        for (Notification n : mine) {
            Model m = models.get(n.modelId);
            JsonObject o = GSON.toJsonTree(n).getAsJsonObject();
            o.remove("user");
            o.addProperty("project", m == null ? "" : m.building.project.name);
            items.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("items", items);
        return json(200, o);
    }

    private static Resp markRead(User u, String id) {
        for (Notification n : notifications) {
            if (n.id.equals(id) && n.user.equals(u.name)) {
                n.read = true;
                return ok();
            }
        }
        return error(404, "通知不存在");
    }

    private static Resp deleteRectification(User u, String id, String modelId) {
        String owner = rectifications.get(id);
        if (owner == null) return error(404, "整改记录不存在");
        if (!owner.equals(modelId)) return error(400, "模型不匹配");
        rectifications.remove(id);
        return ok();
    }

    private static Resp releaseManifest() {
        JsonObject ch = new JsonObject();
        ch.addProperty("apkUrl", "/app-release/" + release.file);
        ch.addProperty("versionCode", release.versionCode);
        ch.addProperty("versionName", release.versionName);
        ch.addProperty("sha256", release.sha256);
        ch.addProperty("size", release.size);
        ch.addProperty("notes", release.notes);
        ch.addProperty("mandatory", release.mandatory);
        JsonObject channels = new JsonObject();
        channels.add(release.channel, ch);
        JsonObject o = new JsonObject();
        o.add("channels", channels);
        return json(200, o);
    }

    // ---- helpers ----

    private static String bearer(String auth) {
        if (auth == null || !auth.regionMatches(true, 0, "Bearer ", 0, 7)) return null;
        return auth.substring(7).trim();
    }

    private static User user(String auth) {
        String t = bearer(auth);
        String name = t == null ? null : tokens.get(t);
        User u = name == null ? null : users.get(name);
        if (u == null || !u.active) throw new HttpError(401, "未登录");
        return u;
    }

    private static User admin(String auth) {
        User u = user(auth);
        if (!u.admin) throw new HttpError(403, "需要管理员权限");
        return u;
    }

    private static JsonObject obj(byte[] body) {
        try {
            JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            if (e.isJsonObject()) return e.getAsJsonObject();
        } catch (RuntimeException ignored) {
            // fall through
        }
        throw new HttpError(400, "请求格式错误");
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    /** Path segments, each decoded as a path is: %XX escapes only, so '+' stays '+'. */
    private static String[] segments(String rawPath) {
        List<String> out = new ArrayList<>();
        for (String p : rawPath.split("/")) if (!p.isEmpty()) out.add(URLDecoder.decode(p.replace("+", "%2B"), StandardCharsets.UTF_8));
        return out.toArray(new String[0]);
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> q = new HashMap<>();
        if (rawQuery == null) return q;
        for (String kv : rawQuery.split("&")) {
            if (kv.isEmpty()) continue;
            String[] p = kv.split("=", 2);
            q.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8),
                    p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    private static boolean is(String[] s, String... want) {
        return Arrays.equals(s, want);
    }

    private static boolean is3(String[] s, String a, String b) {
        return s.length >= 3 && s[0].equals(a) && s[1].equals(b);
    }

    private static String sha256(byte[] b) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(b));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
