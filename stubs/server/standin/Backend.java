/*
 * Stand-in for the community's backend server, which can't be had here (stubs/server).
 * Serves every key of the app's url bundle (com/cymevo/visitor/url.properties) at its path under
 * http://127.0.0.1:PORT/, with the app's envelope: {"m_system_status_code", "m_system_status_message",
 * "m_app_response":{"m_app_status_code","m_app_status_msg","m_response_data"}}. One community is
 * loaded from seed.json; what the app sends is kept in memory and every answer comes from there.
 * login_url sets a session cookie; other calls without it get system status 401.
 * Extra paths: POST /standin/host_decision (a resident's decision on a pass: gate_pass_id,
 * host_id (optional), decision approved|rejected, user_id (optional)); POST /standin/office (the community
 * office adds, changes or removes a record: kind, key (its id field(s), comma separated), the fields, remove=1;
 * the sync calls then report it, a removal as a delete row); GET /img/NAME.png (a solid
 * picture for profile and logo URLs; a captcha's picture shows its text); GET /files/KEY (an object
 * stored by the S3 stand-in); GET /standin/store/KIND (what the stand-in holds of a kind, as JSON).
 * Login answers from the user's seed record: 203 wrong password (206 with a captcha picture from
 * the third failure on, until one is typed right), 205 no gatekeeper role, 402 no community
 * ("comm_id": ""), 207 terms not accepted, system 403 when blocked; a user's "comm_id" picks an
 * entry of "communities", whose fields replace those of the main community.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

/**
 * Answers every request in handle: picture, store-dump and file paths are served directly; any
 * other path is mapped back to a url key, exactly or by prefix with the rest passed on as extra.
 * The request is then checked for the visitor_ client header, a live SESSION cookie and the user's
 * denied keys, and routed through call to a handler that reads and changes the in-memory db under
 * the object's lock. Records carry an internal _t stamp, set a day back when seeded and renewed by
 * touch, which the sync calls compare with the app's last sync time; pub strips such underscore
 * fields from answers.
 */
@SuppressWarnings("unchecked")
public final class Backend {
    static final String DT = "yyyy-MM-dd HH:mm:ss", D = "yyyy-MM-dd", DMY = "dd/MM/yyyy";

    private final HttpServer server;
    private final String base;
    private final Path objects;
    private final String bucket;
    private final Map<String, String> keyOfPath = new HashMap<>();
    private final Map<String, Object> db;
    private final Map<String, String> sessions = new HashMap<>();
    private final Random random = new Random();
    private final Map<String, Integer> failures = new HashMap<>();
    private long seq = 1000;

    /** An answer: app status code, message and data (a Map, List or String). */
    static final class R {
        final int code; final String msg; final Object data;
        R(int code, String msg, Object data) { this.code = code; this.msg = msg; this.data = data; }
    }

    static R ok(Object data) { return new R(200, "Success", data); }

    static R fail(int code, String msg) { return new R(code, msg, msg); }

    /**
     * @param port    port on 127.0.0.1 (8089 for the app's base_url)
     * @param seed    the seed data file
     * @param objects the S3 stand-in's object folder (served under /files/)
     * @param bucket  the bucket name m_get_token_url hands out
     */
    public Backend(int port, Path seed, Path objects, String bucket) throws IOException {
        this.base = "http://127.0.0.1:" + port + "/";
        this.objects = objects.toAbsolutePath().normalize();
        this.bucket = bucket;
        String text = new String(Files.readAllBytes(seed), StandardCharsets.UTF_8)
                .replace("{today}", fmt(D, new Date())).replace("{base}", base);
        db = Json.obj(text);
        String old = fmt(DT, new Date(System.currentTimeMillis() - 86400000L));
        for (Object v : db.values()) {
            if (v instanceof List) for (Object o : (List<Object>) v) ((Map<String, Object>) o).put("_t", old);
        }
        Properties urls = new Properties();
        try (InputStream in = urlBundle()) { urls.load(in); }
        for (String k : urls.stringPropertyNames()) keyOfPath.put(urls.getProperty(k), k);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.createContext("/", this::handle);
    }

    private static InputStream urlBundle() throws IOException {
        InputStream in = Backend.class.getClassLoader().getResourceAsStream("com/cymevo/visitor/url.properties");
        return in != null ? in : Files.newInputStream(Paths.get("src/main/resources/com/cymevo/visitor/url.properties"));
    }

    public Backend start() { server.start(); return this; }

    public void stop() { server.stop(0); }

    // ------------------------------------------------------------------ transport

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(1);
            if (path.startsWith("img/")) {
                Map<String, Object> cap;
                synchronized (this) { cap = find("captchas", "id", path.substring(4).replace(".png", "")); }
                send(ex, 200, "image/png", picture(path, cap == null ? null : str(cap.get("text"))));
                return;
            }
            if (path.startsWith("standin/store/")) {
                String json;
                synchronized (this) { json = Json.write(strip(path.substring(14))); }
                send(ex, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (path.startsWith("files/")) {
                Path f = objects.resolve(bucket).resolve(path.substring(6)).normalize();
                if (f.startsWith(objects) && Files.isRegularFile(f)) send(ex, 200, "application/octet-stream", Files.readAllBytes(f));
                else send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Map<String, String> p = form(ex.getRequestURI().getRawQuery());
            p.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            String key = keyOfPath.get(path), extra = "";
            if (key == null) {
                for (Map.Entry<String, String> e : keyOfPath.entrySet()) {
                    String v = e.getKey();
                    if (path.startsWith(v.endsWith("/") ? v : v + "/") && path.length() > v.length()) {
                        key = e.getValue();
                        extra = path.substring(v.endsWith("/") ? v.length() : v.length() + 1);
                    }
                }
            }
            if (key != null && (key.equals("m_create_account_url") || key.equals("m_forgot_pwd_url"))) {
                send(ex, 200, "text/html", ("<html><body><p>" + community("comm_name")
                        + ": please ask the community office to " + (key.equals("m_create_account_url")
                        ? "create your account" : "reset your password") + ".</p></body></html>").getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (key == null && !path.equals("standin/host_decision") && !path.equals("standin/office")) {
                send(ex, 404, "text/plain", ("no such path: " + path).getBytes(StandardCharsets.UTF_8));
                return;
            }
            String client = ex.getRequestHeaders().getFirst("X-ACCLIENT");
            String session = cookie(ex.getRequestHeaders().getFirst("Cookie"));
            int system = 200;
            R r;
            synchronized (this) {
                if (key == null) {
                    r = path.equals("standin/office") ? office(p) : hostDecision(p);
                } else if (client == null || !client.startsWith("visitor_")) {
                    system = 501;
                    r = fail(501, "This client is not supported");
                } else if (key.equals("login_url")) {
                    r = login(p, ex);
                    if (r.code == 403) system = 403;
                } else if (key.equals("logout_url")) {
                    if (p.containsKey("gcm_reg_id")) list("push_registrations").removeIf(m -> p.get("gcm_reg_id").equals(m.get("reg_id")));
                    sessions.remove(session);
                    r = ok(map("status", 1L));
                } else if (session == null || !sessions.containsKey(session)) {
                    system = 401;
                    r = fail(401, "Session expired, please login again");
                } else if (denied(sessions.get(session)).contains(key)) {
                    system = 403;
                    r = fail(403, "Not allowed for this user");
                } else {
                    try {
                        r = call(key, p, extra, sessions.get(session));
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                        system = 500;
                        r = fail(500, "Bad request: " + e);
                    }
                }
            }
            Map<String, Object> app = map("m_app_status_code", (long) r.code, "m_app_status_msg", r.msg, "m_response_data", r.data);
            Map<String, Object> env = map("m_system_status_code", (long) system,
                    "m_system_status_message", system == 200 ? "Success" : r.msg, "m_app_response", app);
            send(ex, 200, "application/json", Json.write(env).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (i < 0) continue;
            m.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static String cookie(String header) {
        if (header == null) return null;
        for (String c : header.split(";")) {
            String t = c.trim();
            if (t.startsWith("SESSION=")) return t.substring(8);
        }
        return null;
    }

    /** A solid 64x64 picture whose colour comes from its name, with the text written on it if one is given. */
    private static byte[] picture(String name, String text) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = (name.hashCode() & 0x7f7f7f) | 0x404040;
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, rgb);
        if (text != null) img.createGraphics().drawString(text, 6, 36);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ store helpers

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    List<Map<String, Object>> list(String kind) {
        return (List<Map<String, Object>>) db.computeIfAbsent(kind, k -> new ArrayList<>());
    }

    Map<String, Object> find(String kind, String field, Object value) {
        if (value == null) return null;
        for (Map<String, Object> m : list(kind)) if (value.toString().equals(str(m.get(field)))) return m;
        return null;
    }

    String community(String field) { return str(((Map<String, Object>) db.get("community")).get(field)); }

    static String str(Object o) { return o == null ? null : o.toString(); }

    static String or(String s, String dflt) { return s == null || s.isEmpty() ? dflt : s; }

    /** Public copy of a record: internal fields (starting with "_") left out. */
    static Map<String, Object> pub(Map<String, Object> m) {
        Map<String, Object> c = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : m.entrySet()) if (!e.getKey().startsWith("_")) c.put(e.getKey(), e.getValue());
        return c;
    }

    static String fmt(String pattern, Date d) { return new SimpleDateFormat(pattern, Locale.US).format(d); }

    static Date parse(String pattern, String s) {
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("bad date " + s + " for " + pattern);
        }
    }

    static String now() { return fmt(DT, new Date()); }

    /** Re-formats a date text from one pattern to another. */
    static String refmt(String s, String from, String to) { return s == null ? null : fmt(to, parse(from, s)); }

    /** True when the day of stamp (yyyy-MM-dd...) lies in [start, end] given in pattern. */
    static boolean inRange(String stamp, String start, String end, String pattern) {
        if (stamp == null) return false;
        String day = stamp.substring(0, 10);
        return (start == null || day.compareTo(refmt(start, pattern, D)) >= 0)
                && (end == null || day.compareTo(refmt(end, pattern, D)) <= 0);
    }

    Map<String, Object> touch(Map<String, Object> m) { m.put("_t", now()); return m; }

    /** Records of a kind changed since the app's last sync time (all when it sends none). */
    List<Map<String, Object>> since(String kind, String last) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> m : list(kind)) if (last == null || str(m.get("_t")).compareTo(last) >= 0) out.add(m);
        return out;
    }

    String nextId() { return Long.toString(++seq); }

    String img(Object name) { return base + "img/" + name + ".png"; }

    String fileUrl(String key) { return base + "files/" + key; }

    static List<Object> jsonList(String s) { return s == null || s.isEmpty() ? new ArrayList<>() : Json.arr(s); }

    /** The person a swipe, trip or pass names: service staff by ss_id, else maintenance staff by user or staff id. */
    Map<String, Object> person(String type, String id) {
        if ("service_staff".equals(type)) return find("service_staff", "ss_id", id);
        Map<String, Object> s = find("staff", "staff_user_id", id);
        return s != null ? s : find("staff", "staff_id", id);
    }

    String unitName(String ruId) {
        Map<String, Object> u = find("units", "ru_id", ruId);
        return u == null ? null : str(u.get("ru_num"));
    }

    // ------------------------------------------------------------------ calls

    private R login(Map<String, String> p, HttpExchange ex) {
        String email = p.get("email");
        Map<String, Object> u = find("users", "email", email);
        if (u == null) u = find("users", "user_id", email);
        Map<String, Object> cap = find("captchas", "email", email);
        if (cap != null) {
            list("captchas").remove(cap);
            if (!str(cap.get("text")).equals(p.get("captcha"))) return captcha(email);
        }
        if (u == null || !str(u.get("password")).equals(p.get("password"))) {
            return failures.merge(email, 1, Integer::sum) >= 3 ? captcha(email) : fail(203, "Invalid email or password");
        }
        failures.remove(email);
        Map<String, Object> c = communityOf(u);
        if (!"gatekeeper".equals(u.get("role"))) return fail(205, "This account has no gatekeeper role in " + c.get("comm_name"));
        if ("".equals(c.get("comm_id"))) return fail(402, "This account belongs to no community");
        if (Boolean.FALSE.equals(u.get("tc_accepted"))) return fail(207, "Please accept the terms and conditions on the website first");
        if (Boolean.TRUE.equals(u.get("blocked"))) return fail(403, "Access denied");
        String s = UUID.randomUUID().toString();
        sessions.put(s, str(u.get("user_id")));
        ex.getResponseHeaders().add("Set-Cookie", "SESSION=" + s + "; Path=/; HttpOnly");
        List<Object> uris = new ArrayList<>();
        for (Map.Entry<String, String> e : keyOfPath.entrySet()) if (!denied(str(u.get("user_id"))).contains(e.getValue())) uris.add(e.getKey());
        return ok(map("comm_id", c.get("comm_id"), "user_id", u.get("user_id"), "uris", uris));
    }

    /** The url keys a user may not call (seed field denied_urls): left out of the login's uris, answered with system 403. */
    private List<Object> denied(String userId) {
        Map<String, Object> u = find("users", "user_id", userId);
        Object d = u == null ? null : u.get("denied_urls");
        return d == null ? new ArrayList<>() : (List<Object>) d;
    }

    /** Code 206: a new captcha for the account, as HTML with its picture. */
    private R captcha(String email) {
        String id = "captcha-" + nextId(), text = Integer.toString(10000 + random.nextInt(90000), 36);
        list("captchas").add(map("email", email, "id", id, "text", text));
        return new R(206, "Type the characters in the picture", "<p>Type the characters in the picture</p><img src=\"" + img(id) + "\">");
    }

    /** The user's community: the main one, with the fields of the user's entry in "communities" in place of its own. */
    private Map<String, Object> communityOf(Map<String, Object> user) {
        Map<String, Object> c = new LinkedHashMap<>((Map<String, Object>) db.get("community"));
        if (user.containsKey("comm_id")) c.put("comm_id", user.get("comm_id"));
        Map<String, Object> own = find("communities", "comm_id", user.get("comm_id"));
        if (own != null) c.putAll(pub(own));
        return c;
    }

    private R call(String key, Map<String, String> p, String extra, String userId) {
        String last = p.get("last_updated_on");
        switch (key) {
            case "m_get_user_details_url": return userDetails(userId);
            case "m_get_water_monitor_meta_data_url":
                return ok(map("tank_vendors", strip("tank_vendors"), "tank_types", strip("tank_types")));
            case "m_get_community_dir_url": return ok(map("community_dir", community("community_dir")));
            case "m_get_token_url": {
                Map<String, Object> t = map("SessionToken", UUID.randomUUID().toString(), "SecretAccessKey", UUID.randomUUID().toString(),
                        "Expiration", java.time.Instant.now().plusSeconds(3600).truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString(),
                        "AccessKeyId", "ASIA" + Long.toHexString(random.nextLong()).toUpperCase(), "Bucket", bucket, "UserId", userId);
                list("tokens").add(t);
                return ok(t);
            }
            case "m_devices_url": return ok(map("device_list", strip("devices")));
            case "m_get_visitor_orgs": return ok(map("visitor_orgs", strip("visitor_orgs")));
            case "m_get_visitor_parking_lots_url": return ok(map("parking_lots", strip("parking_lots")));
            case "m_get_gk_notification_template_url":
                return ok(map("templates", map("Security_front_office", strip("message_templates"))));
            case "m_feedback_url":
            case "m_add_gcm_user_url":
            case "m_send_security_office_push_notification_url": {
                String kind = key.equals("m_feedback_url") ? "feedback" : key.equals("m_add_gcm_user_url") ? "push_registrations" : "messages";
                Map<String, Object> rec = new LinkedHashMap<>(p);
                rec.put("user_id", userId);
                rec.put("inserted_on", now());
                if (kind.equals("push_registrations")) list(kind).removeIf(m -> p.get("reg_id").equals(m.get("reg_id")));
                if (kind.equals("messages")) {
                    List<Object> units = jsonList(p.get("ru_id"));
                    if (units.isEmpty() || or(p.get("message"), null) == null) return fail(500, "Choose a unit and write a message");
                    rec.put("ru_id", units);
                }
                list(kind).add(rec);
                return ok(map("status", 1L));
            }
            case "m_send_sms_to_number_url": {
                String code = String.format("%04d", random.nextInt(10000));
                list("sms_requests").add(map("mobile_num", p.get("mobile_num"), "visitor_name", p.get("visitor_name"),
                        "activation_code", code, "inserted_on", now()));
                return ok(map("status", "1", "activation_code", code));
            }
            // ---- packages
            case "m_get_all_packages_url": {
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> k : list("packages")) {
                    if ("collected".equals(k.get("status"))) continue;
                    out.add(map("approver_name", k.get("approver_name"), "inserted_on", k.get("inserted_on"), "package_id", k.get("package_id"),
                            "ru_id", k.get("ru_id"), "unit_number", unitName(str(k.get("ru_id"))), "verification_code", k.get("verification_code")));
                }
                return ok(map("package_details", out));
            }
            case "m_update_package_details_url": {
                Map<String, Object> k = find("packages", "package_id", p.get("package_id"));
                if (k == null) return fail(500, "No such package");
                k.put("status", p.get("status"));
                k.put("package_image", p.get("package_image"));
                k.put("handed_over_by", userId);
                k.put("handed_over_on", now());
                return ok(map("status", "success"));
            }
            // ---- sync of community data
            case "m_get_vehicle_data_updates_url": {
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> v : since("vehicles", p.get("veh_timestamp"))) out.add(pub(v));
                List<Object> del = new ArrayList<>();
                for (Map<String, Object> v : since("removed_vehicles", p.get("veh_timestamp"))) del.add(map("veh_id", v.get("veh_id")));
                return ok(map("veh_dir", out, "veh_del", del, "sync_time", now()));
            }
            case "m_get_users_updates_url": {
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> m : since("members", last)) {
                    Map<String, Object> o = pub(m);
                    o.put("last_up_on", m.get("_t"));
                    o.put("prof_img_full_path", img("member-" + m.get("user_id")));
                    out.add(o);
                }
                return ok(map("mem_dir", out, "sync_time", now()));
            }
            case "m_get_ru_users_updates_url": {
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> m : since("ru_members", last)) { Map<String, Object> o = pub(m); o.put("action", 0L); out.add(o); }
                for (Map<String, Object> m : since("removed_ru_members", last)) out.add(map("action", 1L, "ru_id", m.get("ru_id"), "user_id", m.get("user_id")));
                return ok(map("mem_dir", out, "sync_time", now()));
            }
            case "m_get_maintenance_staff_updates_url": {
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> s : since("staff", last)) {
                    Map<String, Object> o = pub(s);
                    o.put("action", 0L);
                    o.put("prof_img_full_path", img("staff-" + s.get("staff_user_id")));
                    o.put("prof_last_up_on", s.get("_t"));
                    o.put("mob_num", s.get("mobile_phone"));
                    out.add(o);
                }
                for (Map<String, Object> s : since("removed_staff", last)) out.add(map("action", 1L, "user_id", s.get("staff_user_id")));
                return ok(map("staff_dir", out, "sync_time", now()));
            }
            case "m_get_service_staff_url": {
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> s : since("service_staff", last)) {
                    out.add(map("action", 0L, "ss_id", s.get("ss_id"), "ss_name", s.get("ss_name"), "ss_alias_name", s.get("ss_alias_name"),
                            "last_up_on", s.get("_t"), "cont_num", s.get("cont_num"), "status", s.get("status"),
                            "staff_role_name", roleName(s.get("role_id")), "gender", s.get("gender"), "prof_img_full_path", ssImage(s),
                            "prof_img", or(str(s.get("prof_img")), "ss-" + s.get("ss_id")), "ss_id_card_num", s.get("ss_id_card_num"),
                            "pin", s.get("pin"), "vaccine_dose_count", s.get("vaccine_dose_count")));
                }
                for (Map<String, Object> s : since("removed_service_staff", last)) out.add(map("action", 1L, "ss_id", s.get("ss_id")));
                return ok(map("staff_dir", out, "sync_time", now()));
            }
            case "m_get_service_staff_ru_url": {
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> l : since("service_staff_ru", last)) {
                    out.add(map("action", 0L, "ss_id", l.get("ss_id"), "ru_id", l.get("ru_id"), "ru_name", unitName(str(l.get("ru_id"))),
                            "st_date", l.get("st_date"), "end_date", l.get("end_date"), "last_up_on", l.get("_t")));
                }
                return ok(map("staff_dir", out, "sync_time", now()));
            }
            case "m_get_all_school_bus_list": {
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> b : since("school_buses", last)) { Map<String, Object> o = pub(b); o.put("action", 0L); out.add(o); }
                for (Map<String, Object> b : since("removed_school_buses", last)) out.add(map("action", 1L, "school_bus_id", b.get("school_bus_id")));
                return ok(map("school_bus_details", out, "sync_time", now()));
            }
            case "m_get_expected_visitors_by_community_url":
                return ok(map("visitors", strip("expected_visitors"), "sync_time", now()));
            case "m_delete_vis_intimation_url": {
                Map<String, Object> e = find("expected_visitors", "exp_guid", p.get("guid"));
                if (e != null) {
                    list("expected_visitors").remove(e);
                    e.put("deleted_by", userId);
                    e.put("deleted_on", now());
                    list("deleted_expected_visitors").add(e);
                }
                return ok(map("status", e != null ? "1" : "0"));
            }
            // ---- visitor passes
            case "m_initiate_visitor_pass_workflow_url": return initiatePass(p, userId);
            case "m_add_visitor_url": return addVisitor(p, userId);
            case "m_visitor_pass_workflow_status_url": {
                Map<String, Object> pass = find("passes", "gate_pass_id", p.get("gate_pass_id"));
                if (pass == null) return fail(500, "No such pass");
                List<Object> hosts = new ArrayList<>();
                for (Map<String, Object> h : (List<Map<String, Object>>) pass.get("host_details")) {
                    hosts.add(map("host_id", h.get("host_id"), "host_status", h.get("host_status"),
                            "push_notification_approval_status", h.get("push_notification_approval_status"),
                            "push_approval_initiated_timestamp", h.get("push_approval_initiated_timestamp"),
                            "push_approval_decision_timestamp", h.get("push_approval_decision_timestamp"),
                            "host_approved_by", h.get("host_approved_by")));
                }
                return ok(map("pass_details", map("gate_pass_id", str(pass.get("gate_pass_id")), "guid", pass.get("guid"), "host_details", hosts)));
            }
            case "m_request_pass_issuance_url": {
                Map<String, Object> pass = find("passes", "gate_pass_id", p.get("gate_pass_id"));
                if (pass == null) return fail(500, "No such pass");
                manualDecisions(pass, p.get("manual_host_details"));
                boolean approved = false;
                for (Map<String, Object> h : (List<Map<String, Object>>) pass.get("host_details")) {
                    approved |= "approved".equals(h.get("host_status")) || "approved".equals(h.get("manual_approval_status"));
                }
                pass.put("pass_status", approved ? "approved" : "rejected");
                updated(pass, userId);
                return ok(map("pass_details", map("pass_status", pass.get("pass_status"), "pass_number", pass.get("pass_number"),
                        "visitor_image", or(str(pass.get("visitor_image")), ""), "gate_pass_id", str(pass.get("gate_pass_id")))));
            }
            case "m_update_pass_status_url": {
                Map<String, Object> pass = find("passes", "guid", p.get("guid"));
                if (pass == null) pass = find("passes", "pass_number", p.get("pass_number"));
                if (pass == null) return fail(500, "No such pass");
                pass.put("exit_gate", p.get("exit_gate"));
                pass.put("out_date_time", p.get("out_date_time"));
                updated(pass, or(p.get("last_updated_by"), userId));
                return ok(map("status", 1L));
            }
            case "m_get_passes_url": {
                Map<String, Object> out = new LinkedHashMap<>();
                for (Map<String, Object> pass : since("passes", last)) {
                    if (inRange(str(pass.get("visit_date_time")), p.get("vstartdate"), p.get("venddate"), D)) out.put(str(pass.get("guid")), pub(pass));
                }
                return ok(map("visitor_passes", out, "sync_time", now()));
            }
            case "m_get_active_visitor_passes_url": return passList(p);
            case "m_get_recent_visitor_pass_by_mobile_number_url": {
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> pass : list("passes")) {
                    if (!str(p.get("mobile_number")).equals(pass.get("visitor_phone"))) continue;
                    String image = or(str(pass.get("visitor_image")), "-");
                    out.add(map("visitor_name", pass.get("visitor_name"), "vehicle_number", or(str(pass.get("vehicle_number")), "-"),
                            "organization", or(str(pass.get("organization")), "-"), "entry_gate", or(str(pass.get("entry_gate")), "-"),
                            "purpose", or(str(pass.get("purpose")), "-"), "visitor_image", image,
                            "visitor_image_base_url", pass.get("visitor_image_base_url"),
                            "visitor_image_url", image.equals("-") ? "-" : pass.get("visitor_image_base_url") + image));
                }
                if (out.isEmpty()) return fail(404, "No earlier visit with this number");
                int limit = Integer.parseInt(or(p.get("limit"), "1"));
                return ok(map("visitor_pass", out.subList(Math.max(0, out.size() - limit), out.size())));
            }
            // ---- material passes
            case "m_admin_get_material_passes_list_url": {
                List<Object> out = new ArrayList<>();
                Map<String, Object> staff = person("maintenance_staff", p.get("enc_staff_id"));
                for (Map<String, Object> m : list("material_passes")) {
                    boolean mine = (p.containsKey("enc_service_staff_id") && p.get("enc_service_staff_id").equals(m.get("service_staff_id")))
                            || (staff != null && staff.get("staff_user_id").equals(m.get("staff_user_id")))
                            || (p.containsKey("enc_gate_pass_id") && p.get("enc_gate_pass_id").equals(str(m.get("gate_pass_id"))));
                    if (mine && (!"true".equals(p.get("include_active")) || "active".equals(m.get("status")))) {
                        out.add(map("enc_material_pass_id", m.get("enc_material_pass_id"), "status", m.get("status")));
                    }
                }
                return ok(map("material_passes", out));
            }
            case "m_get_material_pass_details_url": return materialPass(extra);
            case "m_mark_material_pass_url": {
                Map<String, Object> m = find("material_passes", "enc_material_pass_id", p.get("enc_material_pass_id"));
                if (m == null) return fail(500, "No such material pass");
                m.put("status", p.get("status"));
                m.put("marked_by", userId);
                m.put("marked_on", now());
                List<Object> docs = (List<Object>) m.computeIfAbsent("documents", k -> new ArrayList<>());
                for (Map<String, Object> f : uploaded(p.get("uploadedObjData"))) {
                    docs.add(map("document_thumb_url", "user_content/temp/" + f.get("file_name"), "document_name", f.get("orig_name"),
                            "enc_document_id", nextId()));
                }
                return ok(map("status", 1L));
            }
            // ---- staff attendance
            case "m_get_attendance_details_url":
            case "m_get_block_level_attendance_details_url": return attendance(p, key.startsWith("m_get_block"));
            case "m_add_staff_attendance_by_staff_id":
            case "m_add_block_level_attendance_details_url": {
                if (find("staff_swipes", "guid", p.get("guid")) == null) {
                    Map<String, Object> s = new LinkedHashMap<>(p);
                    s.put("inserted_by", userId);
                    list("staff_swipes").add(s);
                }
                return ok(map("status", 1L));
            }
            // ---- service staff onboarding
            case "m_get_service_staff_roles_url": return ok(map("service_staff_roles", strip("service_staff_roles")));
            case "m_get_ss_info_url": return serviceStaffInfo(extra);
            case "m_member_add_service_staff_url":
            case "m_member_update_service_staff_url": return saveServiceStaff(p, key.contains("update"), userId);
            // ---- guard patrol
            case "m_create_patrol_stops_url":
            case "m_update_patrol_stops_url": {
                Map<String, Object> s = find("patrol_stops", "guid", p.get("guid"));
                if (s == null && key.contains("update")) return ok(map("status", 0L, "stop_id", ""));
                if (s == null) list("patrol_stops").add(s = map("guid", p.get("guid"), "stop_id", nextId()));
                s.put("stop_name", p.get("stop_name"));
                s.put("area", p.get("area"));
                for (String f : new String[] {"latitude", "longitude"}) if (p.containsKey(f)) s.put(f, p.get(f));
                touch(s);
                return ok(map("status", 1L, "stop_id", s.get("stop_id")));
            }
            case "m_delete_patrol_stops_url":
                return ok(map("status", list("patrol_stops").removeIf(s -> p.get("guid").equals(s.get("guid"))) ? 1L : 0L));
            case "m_create_patrol_route_url":
            case "m_update_patrol_route_url": {
                Map<String, Object> r = find("patrol_routes", "route_id", p.get("route_id"));
                if (r == null && key.contains("update")) return ok(map("status", 0L, "route_id", p.get("route_id"), "version", ""));
                if (r == null) list("patrol_routes").add(r = map("route_id", nextId(), "status", "Active", "version_number", "0"));
                for (String f : new String[] {"route_name", "frequency", "exp_duration", "start_time", "end_time"}) r.put(f, p.get(f));
                r.put("checkpoint_details", jsonList(p.get("checkpoint_list_details")));
                r.put("version_number", Long.toString(Long.parseLong(str(r.get("version_number"))) + 1));
                touch(r);
                return ok(map("status", 1L, "route_id", r.get("route_id"), "version", r.get("version_number")));
            }
            case "m_update_patrol_route_status_url": {
                Map<String, Object> r = find("patrol_routes", "route_id", p.get("route_id"));
                if (r == null) return ok(map("status", 0L));
                if ("Deleted".equals(p.get("status"))) list("patrol_routes").remove(r);
                else touch(r).put("status", p.get("status"));
                return ok(map("status", 1L));
            }
            case "m_create_patrol_stops_swipes_url": {
                if (find("patrol_swipes", "swipe_guid", p.get("swipe_guid")) == null) {
                    Map<String, Object> s = new LinkedHashMap<>(p);
                    s.put("inserted_by", userId);
                    list("patrol_swipes").add(s);
                }
                return ok(map("status", 1L));
            }
            case "m_add_patrol_details_url": {
                for (Object o : jsonList(p.get("patrol_details"))) {
                    Map<String, Object> log = (Map<String, Object>) o;
                    list("patrol_logs").removeIf(l -> log.get("guid").equals(l.get("guid")));
                    log.put("inserted_by", userId);
                    list("patrol_logs").add(log);
                }
                return ok(map("status", 1L));
            }
            case "m_get_patrol_swipes_url": return patrolSwipes(p);
            // ---- school buses
            case "m_add_school_bus_url":
            case "m_update_school_bus_url": {
                Map<String, Object> b = find("school_buses", "school_bus_id", p.get("school_bus_id"));
                if (b == null && key.contains("update")) return fail(500, "No such school bus");
                if (b == null) list("school_buses").add(b = map("school_bus_id", nextId(), "profile_image", ""));
                for (String f : new String[] {"school_name", "route_number", "driver_name", "contact_number"}) b.put(f, p.get(f));
                for (Map<String, Object> f : uploaded(p.get("uploadedObjData"))) b.put("profile_image", fileUrl("user_content/temp/" + f.get("file_name")));
                touch(b);
                return ok(map("school_bus_id", b.get("school_bus_id")));
            }
            case "m_add_school_bus_movement": {
                if (find("bus_movements", "guid", p.get("guid")) == null) {
                    Map<String, Object> m = new LinkedHashMap<>(p);
                    m.put("inserted_by", userId);
                    list("bus_movements").add(m);
                }
                return ok(map("status", 1L));
            }
            case "m_get_school_bus_movement": {
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> m : list("bus_movements")) {
                    String on = str(m.get("inserted_on"));
                    if (!p.get("school_bus_id").equals(m.get("school_bus_id")) || !inRange(on, p.get("from_date"), p.get("to_date"), DMY)) continue;
                    out.add(map("school_bus_id", m.get("school_bus_id"), "community_id", community("comm_id"),
                            "event_date", refmt(on, DT, DMY), "event_time", refmt(on, DT, "hh:mm:ss a"),
                            "event_type", m.get("status"), "inserted_by", m.get("inserted_by")));
                }
                return ok(map("school_bus_movement", out));
            }
            // ---- water tankers
            case "m_add_tanker_trip_url": {
                Map<String, Object> t = find("tanker_trips", "guid", p.get("guid"));
                if (t == null) {
                    t = new LinkedHashMap<>(p);
                    t.put("trip_id", nextId());
                    t.put("trip_imgs", jsonList(p.get("trip_imgs")));
                    t.put("inserted_by", userId);
                    t.put("inserted_on", now());
                    if (str(t.get("delv_on")).isEmpty()) t.put("delv_on", null);
                    list("tanker_trips").add(t);
                }
                return ok(map("trip_id", t.get("trip_id")));
            }
            case "m_search_tanker_trips_url": {
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> t : list("tanker_trips")) {
                    // a trip without a delivery time is placed by when it was entered
                    if (!inRange(str(t.get(t.get("delv_on") == null ? "inserted_on" : "delv_on")), p.get("start_date"), p.get("end_date"), D)) continue;
                    Map<String, Object> type = find("tank_types", "type_id", t.get("type_id"));
                    out.add(map("del_on", t.get("delv_on"), "v_name", vendorName(type), "tank_cap", type == null ? "" : type.get("tank_cap"),
                            "vol_del", t.get("vol_delv"), "guid", t.get("guid")));
                }
                return ok(map("trips", out));
            }
            case "m_get_tanker_trip_by_guid_url": {
                Map<String, Object> t = find("tanker_trips", "guid", p.get("guid"));
                if (t == null) return fail(500, "No such trip");
                Map<String, Object> type = find("tank_types", "type_id", t.get("type_id"));
                Map<String, Object> staff = person("maintenance_staff", str(t.get("staff_id")));
                List<Object> imgs = new ArrayList<>();
                for (Object o : (List<Object>) t.get("trip_imgs")) {
                    String name = str(((Map<String, Object>) o).get("file_name"));
                    int dot = name.lastIndexOf('.');
                    imgs.add(map("raw_name", dot < 0 ? name : name.substring(0, dot), "ext", dot < 0 ? "" : name.substring(dot)));
                }
                return ok(map("trip_imgs", imgs, "s3_path", "user_content/" + community("community_dir") + "/secured/",
                        "delv_on", t.get("delv_on"), "desc", t.get("trip_desc"), "v_name", vendorName(type),
                        "tank_cap", type == null ? "" : type.get("tank_cap"), "vol_delv", t.get("vol_delv"),
                        "staff_name", staff == null ? "" : staff.get("full_name")));
            }
            // ---- club house
            case "m_facility_list_url": return ok(map("facilities", strip("facilities")));
            case "m_record_facility_visit_url": {
                for (Object o : jsonList(p.get("facility_visit_records"))) {
                    Map<String, Object> v = new LinkedHashMap<>((Map<String, Object>) o);
                    v.put("facility_track_id", nextId());
                    v.put("community_id", community("comm_id"));
                    v.put("out_date_time", null);
                    v.put("inserted_by", userId);
                    list("facility_visits").add(v);
                }
                return ok(map("status", 1L));
            }
            case "m_record_facility_visit_exit_url": {
                for (Object o : jsonList(p.get("facility_visit_records"))) {
                    Map<String, Object> e = (Map<String, Object>) o;
                    Map<String, Object> v = find("facility_visits", "facility_track_id", e.get("facility_track_id"));
                    if (v == null) return fail(500, "No such visit");
                    v.put("out_date_time", e.get("out_date_time"));
                    v.put("no_of_visitors", e.get("no_of_visitors"));
                }
                return ok(map("status", 1L));
            }
            case "m_get_facility_visit_details": {
                List<Object> out = new ArrayList<>();
                for (Object o : jsonList(p.get("facility_visit_records"))) {
                    Map<String, Object> q = (Map<String, Object>) o;
                    for (Map<String, Object> v : list("facility_visits")) {
                        if (str(q.get("user_id")).equals(str(v.get("user_id"))) && str(q.get("facility_id")).equals(str(v.get("facility_id")))
                                && inRange(str(v.get("in_date_time")), str(q.get("start_date")), str(q.get("end_date")), DMY)) {
                            out.add(map("community_id", v.get("community_id"), "facility_id", v.get("facility_id"),
                                    "facility_track_id", v.get("facility_track_id"), "in_date_time", v.get("in_date_time"),
                                    "out_date_time", v.get("out_date_time"), "user_id", v.get("user_id"), "no_of_visitors", v.get("no_of_visitors")));
                        }
                    }
                }
                return ok(map("data", out));
            }
            case "m_get_facility_attendence_url": {
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> v : list("facility_visits")) {
                    String in = str(v.get("in_date_time")), outAt = str(v.get("out_date_time"));
                    if (!p.get("facility_id").equals(str(v.get("facility_id"))) || !inRange(in, p.get("start_date"), p.get("end_date"), DMY)) continue;
                    Map<String, Object> m = find("members", "user_id", v.get("user_id"));
                    Map<String, Object> link = find("ru_members", "user_id", v.get("user_id"));
                    Map<String, Object> unit = link == null ? null : find("units", "ru_id", link.get("ru_id"));
                    Map<String, Object> block = unit == null ? null : find("blocks", "b_id", unit.get("b_id"));
                    out.add(map("name", m == null ? v.get("user_id") : m.get("full_name"),
                            "block", block == null ? null : block.get("b_name") + " " + unit.get("ru_num"),
                            "mobile_phone", m == null ? null : m.get("mob_num"), "no_of_visitors", v.get("no_of_visitors"),
                            "in_date", refmt(in, DT, DMY), "in_time", refmt(in, DT, "hh:mm a"),
                            "out_time", outAt == null ? null : refmt(outAt, DT, "hh:mm a"), "prof_img_full_path", img("member-" + v.get("user_id"))));
                }
                return ok(map("data", out));
            }
            default:
                return fail(500, "Not served by the stand-in: " + key);
        }
    }

    private List<Object> strip(String kind) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> m : list(kind)) out.add(pub(m));
        return out;
    }

    private String lotName(String lotId) {
        Map<String, Object> lot = find("parking_lots", "parking_lot_id", lotId);
        return lot == null ? null : str(lot.get("parking_lot_num"));
    }

    private String vendorName(Map<String, Object> type) {
        Map<String, Object> v = type == null ? null : find("tank_vendors", "v_id", type.get("v_id"));
        return v == null ? "" : str(v.get("v_name"));
    }

    private String roleName(Object roleId) {
        Map<String, Object> r = find("service_staff_roles", "service_staff_role_id", roleId);
        return r == null ? "" : str(r.get("service_staff_role_name"));
    }

    private String ssImage(Map<String, Object> s) {
        String f = str(s.get("prof_img"));
        return f == null || f.isEmpty() ? img("ss-" + s.get("ss_id")) : fileUrl("user_content/temp/" + f);
    }

    /** The "details" of an uploadedObjData parameter (files already put in S3 under user_content/temp/). */
    private static List<Map<String, Object>> uploaded(String json) {
        if (json == null || json.isEmpty()) return new ArrayList<>();
        return (List<Map<String, Object>>) (Object) Json.obj(json).get("details");
    }

    private R userDetails(String userId) {
        Map<String, Object> user = find("users", "user_id", userId);
        Map<String, Object> c = communityOf(user);
        Map<String, Object> routes = new LinkedHashMap<>();
        for (Map<String, Object> r : list("patrol_routes")) routes.put(str(r.get("route_id")), pub(r));
        Map<String, Object> d = map("gk_app_enabled", c.get("gk_app_enabled"), "comm_name", c.get("comm_name"),
                "u_name", user.get("u_name"), "community_dir", c.get("community_dir"), "u_id", userId, "comm_id", c.get("comm_id"),
                "len_ver_code", c.get("len_ver_code"), "visitor_image_base_url", fileUrl("user_content/visitor_photos/"),
                "blocks", strip("blocks"), "units", strip("units"), "visitor_config", strip("visitor_config"),
                "patrol_stops", strip("patrol_stops"), "patrol_routes", routes, "staff_entry_metadata", c.get("staff_entry_metadata"));
        return ok(d);
    }

    // ---- passes

    private Map<String, Object> newPass(Map<String, String> p, String userId) {
        String id = nextId(), now = now();
        Map<String, Object> pass = map("guid", p.get("guid"), "gate_pass_id", Long.parseLong(id), "pass_number", Long.toString(Long.parseLong(id) + 500000),
                "visit_date_time", p.get("visit_date_time"), "in_date_time", p.get("in_date_time"), "organization", or(p.get("org_description"), null),
                "visitor_name", p.get("visitor_name"), "number_of_visitors", Long.parseLong(or(p.get("number_of_visitors"), "1")),
                "visitor_phone", or(p.get("visitor_phone"), null), "vehicle_number", or(p.get("vehicle_number"), null),
                "expected_duration", or(p.get("expected_duration"), null) == null ? null : Long.parseLong(p.get("expected_duration")),
                "duration_unit", or(p.get("duration_unit"), ""), "visit_type", or(p.get("visit_type"), null), "purpose", or(p.get("purpose"), null),
                "entry_gate", or(p.get("entry_gate"), null), "exit_gate", null, "visitor_image", or(p.get("visitor_image"), null),
                "pass_issued_date", or(p.get("pass_issued_date"), now), "out_date_time", null,
                "community_id", Long.parseLong(community("comm_id")), "cancellation_reason", null, "cancelled_date", null, "cancelled_by", null,
                "created_by", or(p.get("created_by"), userId), "created_on", or(p.get("created_on"), now), "last_updated_by", userId,
                "last_updated_on", now, "verification_status", or(p.get("verification_status"), "skipped"),
                "verification_code", or(p.get("verification_code"), null), "source", "mobile", "pass_status", "in process",
                "visitor_image_base_url", fileUrl("user_content/visitor_photos/"), "visitor_parking_lot_id", or(p.get("visitor_parking_lot_id"), null),
                "parking_lot_num", lotName(p.get("visitor_parking_lot_id")), "body_temp", or(p.get("body_temp"), null), "temp_unit", or(p.get("temp_unit"), null),
                "has_mask", p.get("has_mask"), "has_gloves", p.get("has_gloves"), "access_card", p.get("access_card"),
                "oximeter_reading", or(p.get("oximeter_reading"), null), "visitor_type", p.get("visitor_type"), "host_details", new ArrayList<>());
        list("passes").add(touch(pass));
        // Hosts, as visiting_whoom names them: 1 units (ru_id a JSON array), 0 a staff member, -1 anyone else.
        String who = or(p.get("visiting_whoom"), "-1");
        Map<String, Object> invited = p.containsKey("exp_visitor_guid_details") ? Json.obj(p.get("exp_visitor_guid_details")) : new HashMap<>();
        if (who.equals("1")) {
            for (Object ru : jsonList(p.get("ru_id"))) {
                boolean hasResidents = false;
                for (Map<String, Object> l : list("ru_members")) hasResidents |= ru.equals(l.get("ru_id")) && "Active".equals(l.get("status"));
                Map<String, Object> h = host(pass, str(ru), null, unitName(str(ru)), hasResidents ? "initiated" : "not initiated");
                if (invited.containsKey(str(ru))) {
                    h.put("host_status", "approved");
                    h.put("push_notification_approval_status", "not initiated");
                    h.put("push_approval_initiated_timestamp", null);
                    h.put("preapproved_by_host", 1L);
                    h.put("intimation_guid", invited.get(str(ru)));
                }
            }
        } else if (who.equals("0")) {
            host(pass, null, p.get("staff_id"), p.get("to_meet"), "initiated");
        } else {
            host(pass, null, null, p.get("to_meet"), "not initiated");
        }
        return pass;
    }

    private Map<String, Object> host(Map<String, Object> pass, String ruId, String staffId, String toMeet, String push) {
        String now = now();
        Map<String, Object> h = map("host_id", nextId(), "gate_pass_id", str(pass.get("gate_pass_id")), "ru_id", ruId, "staff_id", staffId,
                "to_meet", toMeet, "push_notification_approval_status", push,
                "push_approval_initiated_timestamp", push.equals("initiated") ? now : null, "push_approval_decision_timestamp", null,
                "push_responded_by_user_id", null, "manual_approval_status", null, "manual_approval_timestamp", null,
                "host_status", "in process", "inserted_on", now, "community_id", community("comm_id"), "inserted_by", pass.get("created_by"),
                "updated_on", now, "updated_by", pass.get("created_by"), "host_approved_by", null, "intimation_guid", null, "preapproved_by_host", 0L);
        ((List<Object>) pass.get("host_details")).add(h);
        return h;
    }

    private void updated(Map<String, Object> pass, String userId) {
        pass.put("last_updated_by", userId);
        pass.put("last_updated_on", now());
        touch(pass);
    }

    /** Applies manual_host_details ([{host_id, manual_approval_status, manual_approval_timestamp, approved_by, ...}]). */
    private void manualDecisions(Map<String, Object> pass, String json) {
        for (Object o : jsonList(json)) {
            Map<String, Object> d = (Map<String, Object>) o;
            for (Map<String, Object> h : (List<Map<String, Object>>) pass.get("host_details")) {
                if (!str(h.get("host_id")).equals(str(d.get("host_id")))) continue;
                h.put("manual_approval_status", d.get("manual_approval_status"));
                h.put("manual_approval_timestamp", d.get("manual_approval_timestamp"));
                if (d.get("approved_by") != null) h.put("host_approved_by", d.get("approved_by"));
                if (d.get("intimation_guid") != null) h.put("intimation_guid", d.get("intimation_guid"));
                if (d.get("preapproved_by_host") != null) h.put("preapproved_by_host", d.get("preapproved_by_host"));
                if ("in process".equals(h.get("host_status")) && d.get("manual_approval_status") != null) {
                    h.put("host_status", d.get("manual_approval_status"));
                }
                h.put("updated_on", now());
            }
        }
    }

    private R initiatePass(Map<String, String> p, String userId) {
        Map<String, Object> pass = find("passes", "guid", p.get("guid"));
        if (pass == null) pass = newPass(p, userId);
        settle(pass);
        Map<String, Object> details = map("gate_pass_id", str(pass.get("gate_pass_id")), "pass_number", pass.get("pass_number"),
                "visitor_image", or(str(pass.get("visitor_image")), ""), "host_details", pass.get("host_details"));
        return ok(map("wait_time_seconds", Long.parseLong(or(community("push_wait_seconds"), "60")), "pass_details", details));
    }

    /** A pass whose hosts have all decided gets its status: approved when any host approved. */
    private void settle(Map<String, Object> pass) {
        boolean approved = false, open = false;
        for (Map<String, Object> h : (List<Map<String, Object>>) pass.get("host_details")) {
            approved |= "approved".equals(h.get("host_status"));
            open |= "in process".equals(h.get("host_status"));
        }
        if (!open) pass.put("pass_status", approved ? "approved" : "rejected");
    }

    /** A pass entered while the gate was offline (PassDataSyncJob): its hosts' manual decisions come with it. */
    private R addVisitor(Map<String, String> p, String userId) {
        Map<String, Object> pass = find("passes", "guid", p.get("guid"));
        if (pass == null) {
            pass = newPass(p, userId);
            List<Map<String, Object>> hosts = (List<Map<String, Object>>) pass.get("host_details");
            List<Object> manual = jsonList(p.get("manual_host_details"));
            for (int i = 0; i < manual.size() && i < hosts.size(); i++) {
                Map<String, Object> m = (Map<String, Object>) manual.get(i);
                hosts.get(i).put("push_notification_approval_status", "not initiated");
                hosts.get(i).put("push_approval_initiated_timestamp", null);
                m.put("host_id", hosts.get(i).get("host_id"));
            }
            manualDecisions(pass, Json.write(manual));
            boolean approved = "approved".equals(p.get("approved_by")) || manual.isEmpty();
            for (Map<String, Object> h : hosts) approved |= "approved".equals(h.get("manual_approval_status"));
            pass.put("pass_status", approved ? "approved" : "rejected");
            pass.put("exp_guid", or(p.get("exp_guid"), null));
        }
        return ok(map("pass_details", map("pass_number", pass.get("pass_number"), "gate_pass_id", pass.get("gate_pass_id"),
                "visitor_image", or(str(pass.get("visitor_image")), ""))));
    }

    private R hostDecision(Map<String, String> p) {
        Map<String, Object> pass = find("passes", "gate_pass_id", p.get("gate_pass_id"));
        String decision = p.get("decision");
        if (pass == null || !("approved".equals(decision) || "rejected".equals(decision))) return fail(500, "gate_pass_id and decision (approved|rejected) needed");
        for (Map<String, Object> h : (List<Map<String, Object>>) pass.get("host_details")) {
            if (p.containsKey("host_id") ? !p.get("host_id").equals(str(h.get("host_id"))) : !"in process".equals(h.get("host_status"))) continue;
            Map<String, Object> m = find("members", "user_id", p.get("user_id"));
            h.put("host_status", decision);
            h.put("push_notification_approval_status", decision);
            h.put("push_approval_decision_timestamp", now());
            h.put("push_responded_by_user_id", p.get("user_id"));
            h.put("host_approved_by", m == null ? p.get("user_id") : m.get("full_name"));
            h.put("updated_on", now());
            settle(pass);
            updated(pass, str(pass.get("last_updated_by")));
            return ok(pub(pass));
        }
        return fail(500, "No undecided host on this pass");
    }

    /** The community office's console: adds or changes a record of a kind (found by its key fields), or removes it. */
    private R office(Map<String, String> p) {
        String kind = p.remove("kind"), key = p.remove("key");
        boolean remove = "1".equals(p.remove("remove"));
        if (kind == null || key == null) return fail(500, "kind and key needed");
        Map<String, Object> rec = null;
        for (Map<String, Object> m : list(kind)) {
            boolean same = true;
            for (String f : key.split(",")) same &= p.get(f) != null && p.get(f).equals(str(m.get(f)));
            if (same) rec = m;
        }
        if (remove) {
            if (rec == null) return fail(500, "No such record");
            list(kind).remove(rec);
            list("removed_" + kind).add(touch(rec));
        } else {
            if (rec == null) list(kind).add(rec = new LinkedHashMap<>());
            rec.putAll(p);
            touch(rec);
        }
        return ok(pub(rec));
    }

    private R passList(Map<String, String> p) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> pass : list("passes")) {
            boolean active = pass.get("out_date_time") == null && pass.get("cancelled_date") == null;
            if (p.containsKey("vpassnum")) {
                if (!p.get("vpassnum").equals(pass.get("pass_number"))) continue;
            } else if (!inRange(str(pass.get("visit_date_time")), p.get("vstartdate"), p.get("venddate"), D)
                    || ("active".equals(p.get("vstatus")) && !active) || ("inactive".equals(p.get("vstatus")) && active)
                    || (p.containsKey("vname") && !str(pass.get("visitor_name")).toLowerCase().contains(p.get("vname").toLowerCase()))
                    || (p.containsKey("vphone") && !p.get("vphone").equals(pass.get("visitor_phone")))) {
                continue;
            }
            Map<String, Object> o = pub(pass);
            o.put("name", pass.get("visitor_name"));
            o.put("phone", or(str(pass.get("visitor_phone")), "-"));
            o.put("visit_date", pass.get("visit_date_time"));
            o.put("in_timestamp", pass.get("in_date_time"));
            o.put("out_timestamp", pass.get("out_date_time"));
            o.put("exp_dur", pass.get("expected_duration") == null ? "-" : str(pass.get("expected_duration")));
            o.put("dur_unit", or(str(pass.get("duration_unit")), "-"));
            o.put("vis_img", pass.get("visitor_image"));
            o.put("veh_num", or(str(pass.get("vehicle_number")), "-"));
            o.put("vis_org", pass.get("organization"));
            out.add(o);
        }
        return ok(map("s3_path", fileUrl("user_content/visitor_photos/"), "active_visitor_pass", out));
    }

    private R materialPass(String id) {
        Map<String, Object> m = find("material_passes", "enc_material_pass_id", id);
        if (m == null) return fail(500, "No such material pass");
        Map<String, Object> d = map("description", m.get("description"), "material_pass_type", m.get("material_pass_type"),
                "enc_ru_id_gk", m.get("ru_id"), "status", m.get("status"), "issued_for_date", m.get("issued_for_date"));
        String type = str(m.get("material_pass_type"));
        if (type.equals("Service Staff")) {
            Map<String, Object> s = find("service_staff", "ss_id", m.get("service_staff_id"));
            d.put("issued_to_service_staff_name", s == null ? "" : s.get("ss_name"));
            d.put("service_staff_prof_img_url", s == null ? img("ss") : ssImage(s));
        } else if (type.equals("Maintenance Staff")) {
            Map<String, Object> s = person("maintenance_staff", str(m.get("staff_user_id")));
            d.put("issued_to_staff_name", s == null ? "" : s.get("full_name"));
            d.put("staff_prof_img_url", img("staff-" + m.get("staff_user_id")));
        } else {
            Map<String, Object> pass = find("passes", "gate_pass_id", m.get("gate_pass_id"));
            d.put("issued_to_visitor_name", pass == null ? "" : pass.get("visitor_name"));
            d.put("visitor_prof_img_url", pass == null || pass.get("visitor_image") == null ? img("visitor-" + m.get("gate_pass_id"))
                    : pass.get("visitor_image_base_url") + str(pass.get("visitor_image")));
        }
        return ok(map("material_pass_data", d, "material_pass_documents", m.computeIfAbsent("documents", k -> new ArrayList<>())));
    }

    private R attendance(Map<String, String> p, boolean block) {
        String type = p.get("staff_type"), id = p.get("staff_id");
        Map<String, Object> staff = person(type, id);
        if (or(id, null) != null && staff == null) return fail(290, "No such staff member");
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> s : list("staff_swipes")) {
            String at = str(s.get("swipe_timestamp"));
            if ((or(id, null) != null && !id.equals(s.get("staff_id"))) || !type.equals(s.get("staff_type"))
                    || (!"-1".equals(p.get("device_id")) && !p.get("device_id").equals(s.get("device_id")))
                    || (block && !str(p.get("block_id")).equals(s.get("block_id")))
                    || !inRange(at, p.get("start_date"), p.get("end_date"), DMY)) continue;
            Map<String, Object> who = person(type, str(s.get("staff_id")));
            Map<String, Object> dev = find("devices", "device_id", s.get("device_id"));
            boolean ss = "service_staff".equals(type);
            out.add(map("staff_id", s.get("staff_id"), "staff_type", type,
                    "full_name", who == null ? "" : who.get(ss ? "ss_name" : "full_name"),
                    "staff_role_name", who == null ? "" : ss ? roleName(who.get("role_id")) : who.get("staff_role_name"),
                    "device_id", s.get("device_id"), "device_name", dev == null ? "" : dev.get("device_name"),
                    "device_type", dev == null ? "" : dev.get("device_type"), "swiped_date", refmt(at, DT, "dd-MM-yyyy"),
                    "swipe_time", refmt(at, DT, "HH:mm:ss"), "swipe_status", s.get("swipe_status"),
                    "staff_created_on", who == null ? "" : refmt(str(who.get("created_on")), D, "dd-MM-yyyy")));
        }
        if (out.isEmpty()) return fail(293, "No swipes in this period");
        return ok(map("attendance_details", out));
    }

    private R serviceStaffInfo(String id) {
        Map<String, Object> s = find("service_staff", "ss_id", id);
        if (s == null) return fail(500, "No such service staff");
        Map<String, Object> profile = map("profile_image", ssImage(s), "address", s.get("address"), "service_staff_alias_name", s.get("ss_alias_name"),
                "gender", s.get("gender"), "contact_number", s.get("cont_num"), "service_staff_role_name", roleName(s.get("role_id")),
                "service_staff_id", s.get("ss_id"), "service_staff_name", s.get("ss_name"), "status", s.get("status"),
                "id_card_num", s.get("ss_id_card_num"), "nationality", s.get("nationality"), "aadhar_no", s.get("aadhar_no"),
                "date_of_birth", s.get("date_of_birth"), "expiry_date", s.get("expiry_date"), "additional_info", s.get("additional_info"),
                "languages", s.get("languages"), "reference_name_1", s.get("reference_name_1"), "reference_name_2", s.get("reference_name_2"));
        List<Object> rus = new ArrayList<>();
        for (Map<String, Object> l : list("service_staff_ru")) {
            if (!id.equals(str(l.get("ss_id"))) || l.get("end_date") != null) continue;
            Map<String, Object> u = find("units", "ru_id", l.get("ru_id"));
            Map<String, Object> b = u == null ? null : find("blocks", "b_id", u.get("b_id"));
            rus.add(map("block_name", b == null ? "" : b.get("b_name"), "ru_num", u == null ? "" : u.get("ru_num"),
                    "start_date", l.get("st_date"), "ru_id", l.get("ru_id")));
        }
        List<Object> info = new ArrayList<>();
        info.add(map("ss_profile", profile, "ss_current_rus", rus));
        return ok(map("service_staff_info", info));
    }

    private R saveServiceStaff(Map<String, String> p, boolean update, String userId) {
        Map<String, Object> s = find("service_staff", "ss_id", p.get("service_staff_id"));
        if (update && s == null) return fail(500, "No such service staff");
        if (find("service_staff_roles", "service_staff_role_id", p.get("role_id")) == null) return fail(500, "Choose the staff member's role");
        if (s == null) {
            String pin;
            do { pin = String.format("%06d", 100000 + random.nextInt(900000)); } while (find("service_staff", "pin", pin) != null);
            list("service_staff").add(s = map("ss_id", nextId(), "pin", pin, "status", "Active", "vaccine_dose_count", "0",
                    "created_on", fmt(D, new Date()), "created_by", userId, "prof_img", ""));
        }
        String[][] fields = {{"ss_name", "service_staff_name"}, {"ss_alias_name", "alias_name"}, {"cont_num", "contact_number"},
                {"gender", "gender"}, {"role_id", "role_id"}, {"ss_id_card_num", "id_card_num"}, {"aadhar_no", "aadhar_no"},
                {"nationality", "nationality"}, {"date_of_birth", "date_of_birth"}, {"expiry_date", "expiry_date"},
                {"additional_info", "additional_info"}, {"languages", "languages"}, {"address", "address"},
                {"reference_name_1", "reference_name1"}, {"reference_name_2", "reference_name2"}};
        for (String[] f : fields) if (p.containsKey(f[1]) || !s.containsKey(f[0])) s.put(f[0], p.get(f[1]));
        for (Map<String, Object> f : uploaded(p.get("uploadedObjData"))) s.put("prof_img", f.get("file_name"));
        touch(s);
        // Unit links: the units sent are the staff member's current units; others end today.
        Set<String> units = new HashSet<>();
        for (String ru : or(p.get("ru_id"), "").split(",")) if (!ru.trim().isEmpty()) units.add(ru.trim());
        String ssId = str(s.get("ss_id")), today = fmt(DMY, new Date());
        for (Map<String, Object> l : list("service_staff_ru")) {
            if (!ssId.equals(str(l.get("ss_id"))) || l.get("end_date") != null) continue;
            if (!units.remove(str(l.get("ru_id")))) touch(l).put("end_date", today);
        }
        for (String ru : units) {
            list("service_staff_ru").add(touch(map("ss_id", ssId, "ru_id", ru, "st_date", or(p.get("start_date"), today), "end_date", null)));
        }
        return ok(map("pin", s.get("pin"), "service_staff_id", ssId));
    }

    private R patrolSwipes(Map<String, String> p) {
        List<Object> out = new ArrayList<>();
        List<String[]> swipes = new ArrayList<>(); // {stop guid, swiped_on}
        for (Map<String, Object> s : list("patrol_swipes")) swipes.add(new String[] {str(s.get("stop_guid")), str(s.get("swiped_on_timestamp"))});
        for (Map<String, Object> log : list("patrol_logs")) {
            for (Object o : (List<Object>) log.getOrDefault("swipe_details", new ArrayList<>())) {
                Map<String, Object> sw = (Map<String, Object>) o;
                Map<String, Object> stop = find("patrol_stops", "stop_id", sw.get("patrol_stop_id"));
                if (stop != null) swipes.add(new String[] {str(stop.get("guid")), str(sw.get("swiped_on"))});
            }
        }
        for (String[] s : swipes) {
            Map<String, Object> stop = find("patrol_stops", "guid", s[0]);
            if (stop == null || (p.containsKey("guid") && !p.get("guid").equals(s[0])) || !inRange(s[1], p.get("start_date"), p.get("end_date"), DMY)) continue;
            out.add(map("stop_name", stop.get("stop_name"), "area", stop.get("area"), "guid", s[0], "swiped_on", s[1]));
        }
        return ok(map("patrol_swipes_list", out));
    }

    /** Standalone: java standin.Backend [PORT [SEED [OBJECTS_DIR [BUCKET]]]] */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Path seed = Paths.get(args.length > 1 ? args[1] : "stubs/server/seed.json");
        Path objects = Paths.get(args.length > 2 ? args[2] : "target/s3standin/objects");
        new Backend(port, seed, objects, args.length > 3 ? args[3] : "gatestandin").start();
        System.out.println("[backend-stand-in] listening on http://127.0.0.1:" + port + "/");
    }
}
