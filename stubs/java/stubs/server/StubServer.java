// Stand-in for the app's PHP server behind net/ServiceAPI.java (not available): the same endpoints on loopback, state in JSON files.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Serves every endpoint of ServiceAPI (and update.php) under http://127.0.0.1:port/timetable/.
 * Data dir files: users.json, email_codes.json, outbox.txt (one line per mail: time, address,
 * subject, code, tab-separated), backups.json, shares.json, schools.json, school_systems.json,
 * release.json. The simulated schools' web pages are under school/{code}/.
 */
public class StubServer {

    private static final Pattern EMAIL = Pattern.compile("^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$");
    private static final long CODE_TTL = 10 * 60 * 1000L;
    private static final long RESEND_GAP = 60 * 1000L;
    private static final long SHARE_TTL = 5 * 60 * 1000L;
    private static final String SHARE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private final Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private final Gson wire = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final SchoolSystem schools = new SchoolSystem();
    private final File dataDir;
    private HttpServer server;

    private StubServer(File dataDir) {
        this.dataDir = dataDir;
    }

    /** Starts on 127.0.0.1; port 0 takes a free port. Seeds the data files that are missing. */
    public static StubServer start(int port, File dataDir) throws IOException {
        if (System.getProperty("java.awt.headless") == null)
            System.setProperty("java.awt.headless", "true");
        dataDir.mkdirs();
        StubServer s = new StubServer(dataDir);
        if (!new File(dataDir, "schools.json").exists())
            s.save("schools.json", seedSchools());
        if (!new File(dataDir, "school_systems.json").exists())
            s.save("school_systems.json", SchoolSystem.seed());
        if (!new File(dataDir, "release.json").exists())
            s.save("release.json", JsonParser.parseString(
                    "{\"versionCode\":\"19\",\"versionName\":\"2.1.0\",\"log\":\"1. 支持从教务系统导入课表\\n2. 支持分享课表口令\\n3. 修复若干问题\"}"));
        s.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        s.server.createContext("/timetable/", s::handle);
        s.server.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String root() {
        return "http://127.0.0.1:" + port() + "/timetable/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The live captcha of the session id the app sent for a school, or null (for tests). */
    public synchronized String captchaText(String schoolCode, String id) {
        return schools.captchaText(schoolCode + "|" + id);
    }

    /** Arguments: port (default 8080), data dir (default ./stub-data). */
    public static void main(String[] args) throws IOException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                new File(args.length > 1 ? args[1] : "stub-data"));
        System.out.println("Stub server at " + s.root() + " , data in " + s.dataDir.getAbsolutePath());
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring("/timetable/".length());
            byte[] raw = ex.getRequestBody().readAllBytes();
            String body = new String(raw, StandardCharsets.UTF_8);
            Map<String, String> p = parseForm(ex.getRequestURI().getRawQuery());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type == null || !type.startsWith("application/json"))
                p.putAll(parseForm(body));
            switch (path) {
                case "login.php": json(ex, login(p)); return;
                case "register.php": json(ex, sendCode(p)); return;
                case "verify_email.php": json(ex, verifyEmail(p)); return;
                case "backup.php": json(ex, backup(body)); return;
                case "recovery.php": json(ex, recovery(p)); return;
                case "drop_backup.php": json(ex, dropBackup(body)); return;
                case "get_school.php": json(ex, schoolList()); return;
                case "verify_code.php": captcha(ex, p); return;
                case "share_send.php": json(ex, shareSend(body)); return;
                case "share_recieve.php": json(ex, shareReceive(p.get("code"))); return;
                case "update.php": json(ex, release()); return;
                case "utils/ts.php": send(ex, 200, "text/plain; charset=utf-8", String.valueOf(System.currentTimeMillis())); return;
            }
            if (path.startsWith("schools/") && path.endsWith(".php")) {
                json(ex, importForm(path.substring(8, path.length() - 4), p));
            } else if (path.startsWith("school/")) {
                webPage(ex, path.substring(7), p);
            } else {
                send(ex, 404, "text/plain; charset=utf-8", "页面不存在");
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", "服务器错误：" + e);
        }
    }

    // ---- accounts ----

    private JsonObject login(Map<String, String> p) {
        JsonObject user = authenticate(p.get("email"), p.get("password"));
        if (user == null)
            return result(0, "邮箱或密码错误", null);
        JsonObject data = new JsonObject();
        data.addProperty("user_name", user.get("user_name").getAsString());
        return result(1, "登录成功", data);
    }

    /** register.php: op "0" register, "1" forgotten password; mails a code to the outbox. */
    private JsonObject sendCode(Map<String, String> p) throws IOException {
        String op = p.get("op");
        String email = p.getOrDefault("email", "").trim().toLowerCase();
        if (!"0".equals(op) && !"1".equals(op))
            return result(0, "参数错误", null);
        if (!EMAIL.matcher(email).matches())
            return result(0, "邮箱格式错误，请重新输入", null);
        boolean exists = load("users.json").getAsJsonObject().has(email);
        if (op.equals("0") && exists)
            return result(0, "该邮箱已注册，请直接登录", null);
        if (op.equals("1") && !exists)
            return result(0, "该邮箱尚未注册", null);
        JsonObject codes = load("email_codes.json").getAsJsonObject();
        long now = System.currentTimeMillis();
        JsonObject old = codes.getAsJsonObject(op + ":" + email);
        if (old != null && now - old.get("sent").getAsLong() < RESEND_GAP)
            return result(0, "发送过于频繁，请稍后再试", null);
        String code = String.format("%06d", random.nextInt(1000000));
        JsonObject entry = new JsonObject();
        entry.addProperty("code", code);
        entry.addProperty("sent", now);
        entry.addProperty("expires", now + CODE_TTL);
        codes.add(op + ":" + email, entry);
        save("email_codes.json", codes);
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(now)) + "\t" + email + "\t"
                + (op.equals("0") ? "注册验证码" : "找回密码验证码") + "\t" + code + "\n";
        Files.write(new File(dataDir, "outbox.txt").toPath(), line.getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return result(1, "验证码已发送至邮箱，请查收", null);
    }

    /** verify_email.php: checks the mailed code, then creates the account or sets the new password. */
    private JsonObject verifyEmail(Map<String, String> p) {
        String op = p.get("op");
        String email = p.getOrDefault("email", "").trim().toLowerCase();
        String token = p.getOrDefault("password", "");
        if ((!"0".equals(op) && !"1".equals(op)) || token.isEmpty())
            return result(0, "参数错误", null);
        JsonObject codes = load("email_codes.json").getAsJsonObject();
        JsonObject entry = codes.getAsJsonObject(op + ":" + email);
        if (entry == null)
            return result(0, "请先获取验证码", null);
        if (entry.get("expires").getAsLong() < System.currentTimeMillis())
            return result(0, "验证码已过期，请重新获取", null);
        if (!entry.get("code").getAsString().equals(p.getOrDefault("code", "").trim()))
            return result(0, "验证码错误", null);
        JsonObject users = load("users.json").getAsJsonObject();
        JsonObject user = users.getAsJsonObject(email);
        if (op.equals("0")) {
            if (user != null)
                return result(0, "该邮箱已注册，请直接登录", null);
            user = new JsonObject();
            user.addProperty("email", email);
            user.addProperty("user_name", email.substring(0, email.indexOf('@')));
            user.addProperty("created", System.currentTimeMillis());
            users.add(email, user);
        } else if (user == null) {
            return result(0, "该邮箱尚未注册", null);
        }
        String salt = UUID.randomUUID().toString();
        user.addProperty("salt", salt);
        user.addProperty("hash", sha256(salt + token));
        save("users.json", users);
        codes.remove(op + ":" + email);
        save("email_codes.json", codes);
        return result(1, op.equals("0") ? "注册成功" : "修改密码成功", null);
    }

    /** The stored user when the token (md5_16 of the password) matches, else null. */
    private JsonObject authenticate(String email, String token) {
        if (email == null || token == null)
            return null;
        JsonObject user = load("users.json").getAsJsonObject().getAsJsonObject(email.trim().toLowerCase());
        if (user == null || !user.get("hash").getAsString().equals(sha256(user.get("salt").getAsString() + token)))
            return null;
        return user;
    }

    // ---- backups ----

    private JsonObject backup(String body) {
        JsonObject req = parseObject(body);
        if (req == null)
            return result(0, "请求数据格式错误", null);
        JsonObject user = authenticate(str(req, "email"), str(req, "password"));
        if (user == null)
            return result(0, "账号或密码错误，请重新登录", null);
        JsonElement data = req.get("data");
        if (data == null || !data.isJsonObject() || str(data.getAsJsonObject(), "formId") == null)
            return result(0, "备份数据无效", null);
        JsonObject form = data.getAsJsonObject();
        if (str(form, "backupTime") == null)
            form.addProperty("backupTime", String.valueOf(System.currentTimeMillis()));
        JsonObject all = load("backups.json").getAsJsonObject();
        String email = user.get("email").getAsString();
        if (!all.has(email))
            all.add(email, new JsonObject());
        all.getAsJsonObject(email).add(str(form, "formId"), form);
        save("backups.json", all);
        return result(1, "成功备份到云端", null);
    }

    private JsonObject recovery(Map<String, String> p) {
        JsonObject user = authenticate(p.get("email"), p.get("password"));
        if (user == null)
            return result(0, "账号或密码错误，请重新登录", new JsonArray());
        JsonArray list = new JsonArray();
        JsonObject mine = load("backups.json").getAsJsonObject().getAsJsonObject(user.get("email").getAsString());
        if (mine != null) {
            for (Map.Entry<String, JsonElement> e : mine.entrySet()) {
                JsonObject form = e.getValue().getAsJsonObject();
                if (form.get("courses") == null || !form.get("courses").isJsonArray())
                    form.add("courses", new JsonArray());
                list.add(form);
            }
        }
        return result(1, "", list);
    }

    private JsonObject dropBackup(String body) {
        JsonObject req = parseObject(body);
        if (req == null)
            return result(0, "请求数据格式错误", null);
        JsonObject user = authenticate(str(req, "email"), str(req, "password"));
        if (user == null)
            return result(0, "账号或密码错误，请重新登录", null);
        JsonObject all = load("backups.json").getAsJsonObject();
        JsonObject mine = all.getAsJsonObject(user.get("email").getAsString());
        String formId = str(req, "data");
        if (mine == null || formId == null || mine.remove(formId) == null)
            return result(0, "备份不存在", null);
        save("backups.json", all);
        return result(1, "已删除云端备份", null);
    }

    // ---- sharing ----

    private JsonObject shareSend(String body) {
        JsonObject form = parseObject(body);
        if (form == null || str(form, "formId") == null)
            return result(0, "分享数据无效", null);
        JsonObject shares = liveShares();
        String code;
        do {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < 8; i++)
                b.append(SHARE_CHARS.charAt(random.nextInt(SHARE_CHARS.length())));
            code = b.toString();
        } while (shares.has(code));
        JsonObject entry = new JsonObject();
        entry.addProperty("expires", System.currentTimeMillis() + SHARE_TTL);
        entry.add("form", form);
        shares.add(code, entry);
        save("shares.json", shares);
        JsonObject r = result(1, "", null);
        r.addProperty("data", code);
        return r;
    }

    private JsonObject shareReceive(String code) {
        JsonObject entry = code == null ? null : liveShares().getAsJsonObject(code.trim().toUpperCase());
        if (entry == null)
            return result(0, "口令无效或已过期", null);
        return result(1, "", freshIds(entry.getAsJsonObject("form").deepCopy()));
    }

    /** The share table without expired codes (saved back pruned). */
    private JsonObject liveShares() {
        JsonObject shares = load("shares.json").getAsJsonObject();
        long now = System.currentTimeMillis();
        boolean pruned = false;
        for (Iterator<Map.Entry<String, JsonElement>> it = shares.entrySet().iterator(); it.hasNext(); ) {
            if (it.next().getValue().getAsJsonObject().get("expires").getAsLong() < now) {
                it.remove();
                pruned = true;
            }
        }
        if (pruned)
            save("shares.json", shares);
        return shares;
    }

    /** New formId, courseIds and lessonIds, with the references inside rewritten to match. */
    private static JsonObject freshIds(JsonObject form) {
        String formId = UUID.randomUUID().toString();
        form.addProperty("formId", formId);
        if (form.get("courses") == null || !form.get("courses").isJsonArray())
            form.add("courses", new JsonArray());
        for (JsonElement c : form.getAsJsonArray("courses")) {
            JsonObject course = c.getAsJsonObject();
            String courseId = UUID.randomUUID().toString();
            course.addProperty("courseId", courseId);
            course.addProperty("formId", formId);
            if (course.get("lessons") == null || !course.get("lessons").isJsonArray())
                course.add("lessons", new JsonArray());
            for (JsonElement l : course.getAsJsonArray("lessons")) {
                l.getAsJsonObject().addProperty("lessonId", UUID.randomUUID().toString());
                l.getAsJsonObject().addProperty("courseId", courseId);
            }
        }
        return form;
    }

    // ---- schools ----

    private JsonArray schoolList() {
        JsonArray list = load("schools.json").getAsJsonArray().deepCopy();
        for (JsonElement e : list) {
            String url = str(e.getAsJsonObject(), "url");
            if (url != null && !url.isEmpty() && !url.startsWith("http"))
                e.getAsJsonObject().addProperty("url", root() + url);
        }
        return list;
    }

    private JsonObject findSchool(String code) {
        for (JsonElement e : load("schools.json").getAsJsonArray())
            if (e.getAsJsonObject().get("code").getAsString().equals(code))
                return e.getAsJsonObject();
        return null;
    }

    /** verify_code.php: a new captcha for the session "code|id" of a type-0 school, as PNG. */
    private void captcha(HttpExchange ex, Map<String, String> p) throws IOException {
        String code = p.getOrDefault("code", "");
        JsonObject school = findSchool(code);
        if (school == null || school.get("type").getAsInt() != 0 || !load("school_systems.json").getAsJsonObject().has(code)) {
            send(ex, 404, "text/plain; charset=utf-8", "学校不存在");
        } else if (p.getOrDefault("id", "").isEmpty()) {
            send(ex, 400, "text/plain; charset=utf-8", "缺少会话标识");
        } else {
            byte[] png = schools.newCaptcha(code + "|" + p.get("id"));
            ex.getResponseHeaders().set("Cache-Control", "no-store");
            send(ex, 200, "image/png", png);
        }
    }

    /** schools/{code}.php: with "html" parses that page; otherwise logs in to the type-0 school system. */
    private JsonObject importForm(String code, Map<String, String> p) {
        JsonObject school = findSchool(code);
        if (school == null)
            return result(0, "暂不支持该学校", null);
        String name = school.get("name").getAsString();
        String html = p.get("html");
        if (html == null) {
            JsonObject system = load("school_systems.json").getAsJsonObject().getAsJsonObject(code);
            if (school.get("type").getAsInt() != 0 || system == null)
                return result(0, "该学校请在网页中登录后导入", null);
            try {
                html = schools.login(code + "|" + p.getOrDefault("id", ""), system, name,
                        p.getOrDefault("username", "").trim(), p.getOrDefault("password", ""), p.get("verify_code"));
            } catch (IllegalArgumentException e) {
                return result(0, e.getMessage(), null);
            }
        }
        JsonObject form = TimetableParser.parse(html, name);
        if (form == null)
            return result(0, "未检测到课表，请前往正确的页面", null);
        return result(1, "导入成功", form);
    }

    /** school/{code}/ (login page) and school/{code}/login (timetable page) of a type-1 school. */
    private void webPage(HttpExchange ex, String rest, Map<String, String> p) throws IOException {
        int slash = rest.indexOf('/');
        String code = slash < 0 ? rest : rest.substring(0, slash);
        String page = slash < 0 ? null : rest.substring(slash + 1);
        JsonObject school = findSchool(code);
        JsonObject system = load("school_systems.json").getAsJsonObject().getAsJsonObject(code);
        if (school == null || system == null || school.get("type").getAsInt() != 1 || page == null
                || !(page.isEmpty() || page.equals("login"))) {
            send(ex, 404, "text/plain; charset=utf-8", "页面不存在");
            return;
        }
        String name = school.get("name").getAsString();
        if (page.isEmpty() || !"POST".equals(ex.getRequestMethod())) {
            send(ex, 200, "text/html; charset=utf-8", SchoolSystem.loginPage(name, null));
            return;
        }
        JsonObject student = SchoolSystem.student(system, p.getOrDefault("number", "").trim(), p.getOrDefault("password", ""));
        send(ex, 200, "text/html; charset=utf-8", student == null ? SchoolSystem.loginPage(name, "学号或密码错误")
                : SchoolSystem.timetablePage(name, system, student));
    }

    private static JsonArray seedSchools() {
        return JsonParser.parseString("["
                + "{\"name\":\"示例理工大学\",\"code\":\"demo\",\"url\":\"school/demo/\",\"type\":0,"
                + "\"info\":\"使用教务系统的学号和密码登录\",\"frame\":\"\"},"
                + "{\"name\":\"示例师范大学\",\"code\":\"webdemo\",\"url\":\"school/webdemo/\",\"type\":1,"
                + "\"info\":\"在页面中用学号和密码登录教务系统，打开课表后点击右下角的按钮导入\",\"frame\":\"\"},"
                + "{\"name\":\"示例农业大学\",\"code\":\"agri\",\"url\":\"\",\"type\":-1,\"info\":\"暂未适配\",\"frame\":\"\"}"
                + "]").getAsJsonArray();
    }

    private JsonObject release() {
        JsonObject r = load("release.json").getAsJsonObject();
        JsonObject out = new JsonObject();
        for (String key : new String[]{"versionCode", "versionName", "log"})
            out.addProperty(key, r.get(key).getAsString());
        return out;
    }

    // ---- helpers ----

    private static JsonObject result(int status, String msg, JsonElement data) {
        JsonObject r = new JsonObject();
        r.addProperty("status", status);
        r.addProperty("msg", msg);
        if (data != null)
            r.add("data", data);
        return r;
    }

    private JsonElement load(String name) {
        File f = new File(dataDir, name);
        try {
            if (f.exists())
                return JsonParser.parseString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return name.equals("schools.json") ? new JsonArray() : new JsonObject();
    }

    private void save(String name, JsonElement value) {
        try {
            File tmp = new File(dataDir, name + ".tmp");
            Files.write(tmp.toPath(), gson.toJson(value).getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), new File(dataDir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject parseObject(String body) {
        try {
            JsonElement e = JsonParser.parseString(body);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    private static Map<String, String> parseForm(String s) {
        Map<String, String> map = new HashMap<>();
        if (s == null || s.isEmpty())
            return map;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String sha256(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)))
                b.append(String.format("%02x", x));
            return b.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void json(HttpExchange ex, JsonElement value) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", wire.toJson(value));
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        send(ex, code, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
