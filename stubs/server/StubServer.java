// Stands in for the Tallavo back-end servers the app talks to, for local runs only:
//   https://api.tallavo.example/tallavo/v2/...      accounts (sendsms, verification, login, registration,
//                                                    resetpassword, logout, me, exchange_token, refresh_token)
//                                                    and the vitals devices/records API used through Retrofit
//   https://production.tallavo.example/api/v1/...   pill boxes, schedules, pills, dose history, feeds, family,
//                                                    contacts, pill stock, fda_drugs, user settings, phones, profile
//   https://api.vendor.example/v1/auth/eula/patient  EULA text
// One HTTPS server (JDK com.sun.net.httpserver only) routes by Host header and path. All state is in memory
// and every reply is computed from it. SMS codes are printed to stdout instead of being sent.
// Envelopes: ConnectEvent/ConnectAssign read {"status":{"code":N},"data":...} (only code 1 is success) and, for a
// non-2xx reply, {"error":{"code","locale_id","message"}}; Retrofit (ApiCaller) reads {"data":...} and the HTTP status.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@SuppressWarnings("unchecked")
public final class StubServer {
    static final String API = "api.tallavo.example", PROD = "production.tallavo.example", VENDOR = "api.vendor.example";
    static final String MUTE_SMS_MARK = "&examplecorp:+0000#";
    static final long JWT_TTL = Long.getLong("stub.jwtTtl", 3600L), SMS_TTL = 600L;

    // ---- state ----
    static final Map<String, Map<String, Object>> users = new LinkedHashMap<>();      // uuid -> user (profile + _private)
    static final Map<String, String> sessions = new HashMap<>();                      // login token -> user uuid
    static final Map<String, String[]> refreshTokens = new HashMap<>();                // refresh token -> {user uuid, login token}
    static final Map<String, String[]> smsCodes = new HashMap<>();                     // phone digits -> {code, expiry seconds}
    static final Map<String, Map<String, Object>> boxes = new LinkedHashMap<>();      // v1 pill boxes
    static final Map<String, Map<String, Object>> schedules = new LinkedHashMap<>();
    static final Map<String, Map<String, Object>> pills = new LinkedHashMap<>();
    static final Map<String, Map<String, Object>> stocks = new LinkedHashMap<>();
    static final Map<String, Map<String, Object>> doses = new LinkedHashMap<>();
    static final Map<String, Map<String, Object>> chamberOpens = new LinkedHashMap<>();
    static final Map<String, Map<String, Object>> wrongPills = new LinkedHashMap<>();
    static final Map<String, Map<String, Object>> feeds = new LinkedHashMap<>();
    static final Map<String, Map<String, Object>> links = new LinkedHashMap<>();      // family / caregiver links
    static final Map<String, Map<String, Object>> vitalsDevices = new LinkedHashMap<>();
    static final Map<String, Map<String, Object>> records = new LinkedHashMap<>();
    static final Map<String, Part> uploads = new HashMap<>();
    static List<Object> drugs = new ArrayList<>();
    static final SecureRandom RANDOM = new SecureRandom();
    static final byte[] JWT_KEY = new byte[32];

    public static void main(String[] args) throws Exception {
        String keystore = System.getProperty("stub.keystore"), pass = System.getProperty("stub.storepass", "changeit");
        String bind = System.getProperty("stub.bind", "127.0.0.1");
        int port = Integer.getInteger("stub.port", 443);
        drugs = (List<Object>) ((Map<String, Object>) Json.parse(Files.readString(Path.of(System.getProperty("stub.drugs", "drugs.json"))))).get("drugs");
        RANDOM.nextBytes(JWT_KEY);

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) { ks.load(in, pass.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(bind, port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StubServer::handle);   // default executor: one request at a time, so no locking
        server.start();
        System.out.println("stub server listening on https://" + bind + ":" + port + " (" + drugs.size() + " drugs)");
    }

    // ---- request plumbing ----
    static final class Part { String filename, type; byte[] data; }

    static final class Reply extends RuntimeException {
        final int http; final String type; final byte[] body;
        Reply(int http, String type, byte[] body) { super(null, null, false, false); this.http = http; this.type = type; this.body = body; }
    }

    static final class Req {
        String method, host, path;
        String[] seg;
        final List<String> ids = new ArrayList<>();
        final Map<String, List<String>> query = new HashMap<>();
        final Map<String, String> form = new LinkedHashMap<>();
        final Map<String, Part> files = new HashMap<>();
        Object json;
        HttpExchange ex;

        /** A form or JSON field; absent, JSON null and the literal text "null" all read as null. */
        String f(String k) {
            Object v = form.containsKey(k) ? form.get(k) : (json instanceof Map ? ((Map<?, ?>) json).get(k) : null);
            if (v == null || "null".equals(v)) return null;
            if (v instanceof Double && ((Double) v) == Math.rint((Double) v)) return String.valueOf(((Double) v).longValue());
            return v.toString();
        }

        String q(String k) { List<String> l = query.get(k); return l == null || l.isEmpty() ? null : l.get(0); }

        boolean m(String pattern) {
            String[] p = pattern.split(" ", 2);
            if (!p[0].equals(method)) return false;
            String[] ps = p[1].split("/");
            if (ps.length != seg.length) return false;
            ids.clear();
            for (int k = 0; k < ps.length; k++) {
                if (ps[k].equals("*")) ids.add(seg[k]);
                else if (!ps[k].equals(seg[k])) return false;
            }
            return true;
        }

        String id(int k) { return ids.get(k); }
    }

    static void handle(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.ex = ex;
        Reply reply;
        try {
            r.method = ex.getRequestMethod().toUpperCase();
            String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if ("POST".equals(r.method) && override != null) r.method = override.toUpperCase();
            String host = ex.getRequestHeaders().getFirst("Host");
            r.host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
            r.path = ex.getRequestURI().getRawPath();
            parseQuery(ex.getRequestURI().getRawQuery(), r.query);
            parseBody(r, ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestBody().readAllBytes());
            reply = route(r);
        } catch (Reply rep) {
            reply = rep;
        } catch (Exception e) {
            e.printStackTrace();
            reply = error(500, 500, "unknown_error", "Server error: " + e);
        }
        System.out.println(r.method + " " + r.host + r.path + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery()) + " -> " + reply.http);
        if (reply.type != null) ex.getResponseHeaders().set("Content-Type", reply.type);
        boolean empty = reply.body == null || reply.body.length == 0;
        ex.sendResponseHeaders(reply.http, empty ? -1 : reply.body.length);
        if (!empty) try (OutputStream out = ex.getResponseBody()) { out.write(reply.body); }
        ex.close();
    }

    static void parseQuery(String raw, Map<String, List<String>> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = dec(eq < 0 ? pair : pair.substring(0, eq)), v = eq < 0 ? "" : dec(pair.substring(eq + 1));
            into.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
    }

    static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    static void parseBody(Req r, String type, byte[] body) {
        if (body.length == 0) return;
        String t = type == null ? "" : type.toLowerCase();
        if (t.startsWith("multipart/form-data")) {
            String boundary = "--" + type.substring(type.toLowerCase().indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim();
            String all = new String(body, StandardCharsets.ISO_8859_1);   // byte-preserving
            for (String chunk : all.split(java.util.regex.Pattern.quote(boundary))) {
                int headEnd = chunk.indexOf("\r\n\r\n");
                if (headEnd < 0) continue;
                String head = chunk.substring(0, headEnd);
                String data = chunk.substring(headEnd + 4);
                if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
                java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
                if (!name.find()) continue;
                java.util.regex.Matcher file = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
                java.util.regex.Matcher ct = java.util.regex.Pattern.compile("(?i)content-type:\\s*([^\\r\\n]+)").matcher(head);
                byte[] bytes = data.getBytes(StandardCharsets.ISO_8859_1);
                if (file.find()) {
                    Part p = new Part();
                    p.filename = file.group(1);
                    p.type = ct.find() ? ct.group(1).trim() : "application/octet-stream";
                    p.data = bytes;
                    r.files.put(name.group(1), p);
                } else {
                    r.form.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
                }
            }
        } else if (t.contains("json") || (!t.contains("form-urlencoded") && (body[0] == '{' || body[0] == '['))) {
            r.json = Json.parse(new String(body, StandardCharsets.UTF_8));
        } else {
            Map<String, List<String>> m = new LinkedHashMap<>();
            parseQuery(new String(body, StandardCharsets.UTF_8).trim(), m);
            m.forEach((k, v) -> r.form.put(k, v.get(0)));
        }
    }

    // ---- replies ----
    static Reply json(int http, Object o) {
        return new Reply(http, "application/json; charset=utf-8", Json.write(o).getBytes(StandardCharsets.UTF_8));
    }

    /** Success in the ConnectEvent envelope. */
    static Reply ok(Object data) { return json(200, M("status", M("code", 1L), "data", data)); }

    /** A refused request in the ConnectEvent envelope: HTTP 200, status.code != 1. */
    static Reply code(int code, String message) { return json(200, M("status", M("code", (long) code, "message", message), "data", null)); }

    /** A non-2xx reply with the error body the app maps to ApiError (locale_id names an app string resource). */
    static Reply error(int http, int code, String localeId, String message) {
        return json(http, M("status", M("code", (long) code), "error", M("code", (long) code, "locale_id", localeId, "message", message)));
    }

    /** Success in the Retrofit envelope. */
    static Reply data(Object data) { return json(200, M("data", data)); }

    static Reply notFound(String what) { return error(404, 404, "no_data", what + " not found"); }

    static Map<String, Object> M(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
        return m;
    }

    static String newId() { return UUID.randomUUID().toString(); }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    static long now() { return Instant.now().getEpochSecond(); }

    static String iso(long epochSeconds) {
        return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX").format(Instant.ofEpochSecond(epochSeconds).atOffset(ZoneOffset.UTC));
    }

    /** Form values arrive as text; numbers go back out as numbers. */
    static Object num(String s) {
        if (s == null) return null;
        try { return Long.parseLong(s.trim()); } catch (NumberFormatException e) { /* not an integer */ }
        try { return Double.parseDouble(s.trim()); } catch (NumberFormatException e) { return s; }
    }

    static double dbl(Object o, double dflt) {
        if (o instanceof Number) return ((Number) o).doubleValue();
        try { return o == null ? dflt : Double.parseDouble(o.toString()); } catch (NumberFormatException e) { return dflt; }
    }

    static Object bool(String s) { return s == null ? null : Boolean.valueOf(s.trim().equalsIgnoreCase("true") || s.trim().equals("1")); }

    static boolean isTrue(Object o) { return o != null && (Boolean.TRUE.equals(o) || "true".equals(o.toString()) || "1".equals(o.toString())); }

    static String digits(String phone) { return phone == null ? "" : phone.replaceAll("[^0-9]", ""); }

    static Map<String, Object> pub(Map<String, Object> m) {
        Map<String, Object> o = new LinkedHashMap<>(m);
        o.keySet().removeIf(k -> k.startsWith("_"));
        return o;
    }

    static Map<String, Object> owned(Map<String, Map<String, Object>> table, String id, Map<String, Object> user) {
        Map<String, Object> e = table.get(id);
        if (e == null || !user.get("uuid").equals(e.get("_owner"))) throw notFound("Item " + id);
        return e;
    }

    static List<Map<String, Object>> ownedBy(Map<String, Map<String, Object>> table, String userId) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> e : table.values()) if (userId.equals(e.get("_owner"))) l.add(e);
        return l;
    }

    // ---- tokens ----
    static String b64(byte[] b) { return Base64.getUrlEncoder().withoutPadding().encodeToString(b); }

    static String sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(JWT_KEY, "HmacSHA256"));
            return b64(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static String jwt(String userId) {
        String head = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        String body = b64(Json.write(M("sub", userId, "iat", now(), "exp", now() + JWT_TTL, "jti", newId())).getBytes(StandardCharsets.UTF_8));
        return head + "." + body + "." + sign(head + "." + body);
    }

    /** The user uuid of a valid, unexpired JWT, else null. */
    static String jwtUser(String token) {
        if (token == null) return null;
        String[] p = token.split("\\.");
        if (p.length != 3 || !sign(p[0] + "." + p[1]).equals(p[2])) return null;
        Map<?, ?> claims = (Map<?, ?>) Json.parse(new String(Base64.getUrlDecoder().decode(p[1]), StandardCharsets.UTF_8));
        return ((Number) claims.get("exp")).longValue() > now() ? (String) claims.get("sub") : null;
    }

    static Map<String, Object> tokenPair(String userId, String loginToken) {
        String refresh = randomHex(32);
        refreshTokens.put(refresh, new String[]{userId, loginToken});
        return M("access_token", jwt(userId), "refresh_token", refresh);
    }

    static String loginToken(Req r) {
        String h = r.ex.getRequestHeaders().getFirst("Authorization");
        if (h == null) return null;
        int at = h.indexOf("token=");
        return at < 0 ? null : h.substring(at + 6).replace("\"", "").trim();
    }

    /** The user of the "Authorization: Token token=..." header; 401 otherwise (the app then clears its session). */
    static Map<String, Object> user(Req r) {
        String uid = sessions.get(loginToken(r));
        if (uid == null || !users.containsKey(uid)) throw error(401, 401, "unauthorized", "Login token is missing or no longer valid");
        return users.get(uid);
    }

    /** Retrofit calls also need "X-Authorization2: Bearer <jwt>" of the same account; 401 lets ApiCaller refresh it. */
    static Map<String, Object> userWithJwt(Req r) {
        Map<String, Object> u = user(r);
        String h = r.ex.getRequestHeaders().getFirst("X-Authorization2");
        String sub = jwtUser(h != null && h.startsWith("Bearer ") ? h.substring(7).trim() : null);
        if (!u.get("uuid").equals(sub)) throw error(401, 401, "unauthorized", "Access token is missing, invalid or expired");
        return u;
    }

    static String startSession(Map<String, Object> u) {
        String token = randomHex(20);
        sessions.put(token, (String) u.get("uuid"));
        return token;
    }

    static void endSessions(String userId, String onlyToken) {
        sessions.entrySet().removeIf(e -> e.getValue().equals(userId) && (onlyToken == null || e.getKey().equals(onlyToken)));
        refreshTokens.values().removeIf(v -> v[0].equals(userId) && (onlyToken == null || v[1].equals(onlyToken)));
    }

    // ---- users ----
    static Map<String, Object> userByPhone(String phone) {
        String d = digits(phone);
        if (d.isEmpty()) return null;
        for (Map<String, Object> u : users.values()) if (d.equals(u.get("_digits"))) return u;
        return null;
    }

    static Map<String, Object> newUser(String phone) {
        Map<String, Object> u = M("uuid", newId(), "phone", phone, "name", "");
        u.put("_digits", digits(phone));
        u.put("_verified", Boolean.FALSE);
        u.put("_setting", M("has_sound", true, "ringtone_name", "default", "use_tallavo_led", true, "use_wrong_pill_alert", true, "can_notify", true));
        u.put("_phones", new ArrayList<Object>());
        users.put((String) u.get("uuid"), u);
        return u;
    }

    static void sendSmsCode(Map<String, Object> u) {
        String code = String.format("%04d", RANDOM.nextInt(10000));
        smsCodes.put((String) u.get("_digits"), new String[]{code, String.valueOf(now() + SMS_TTL)});
        System.out.println("[SMS] to " + u.get("phone") + ": your Tallavo verification code is " + code);
    }

    static Map<String, Object> member(Map<String, Object> u) {
        Map<String, Object> m = M("uuid", u.get("uuid"), "name", u.get("name"), "phone", u.get("phone"));
        if (u.containsKey("gender")) m.put("gender", u.get("gender"));
        if (u.containsKey("avatar")) m.put("avatar", u.get("avatar"));
        return m;
    }

    static Map<String, Object> sessionData(Map<String, Object> u, String token) {
        Map<String, Object> d = pub(u);
        d.put("status", 1L);
        d.put("token", token);
        d.putAll(tokenPair((String) u.get("uuid"), token));
        return d;
    }

    static void addPhone(Map<String, Object> u, String pushToken, String model, String os, String version) {
        if (pushToken == null || pushToken.isEmpty()) return;
        for (Map<String, Object> other : users.values())
            ((List<Object>) other.get("_phones")).removeIf(p -> pushToken.equals(((Map<?, ?>) p).get("push_token")));
        ((List<Object>) u.get("_phones")).add(M("push_token", pushToken, "model", model, "os", os, "app_version", version));
    }

    static void deleteUser(Map<String, Object> u) {
        String id = (String) u.get("uuid");
        endSessions(id, null);
        for (Map<String, Map<String, Object>> t : List.of(boxes, schedules, pills, stocks, doses, chamberOpens, wrongPills, vitalsDevices, records))
            t.values().removeIf(e -> id.equals(e.get("_owner")));
        feeds.values().removeIf(f -> id.equals(f.get("_to")));
        links.values().removeIf(l -> id.equals(l.get("_patient")) || id.equals(l.get("_carer")));
        smsCodes.remove(u.get("_digits"));
        users.remove(id);
    }

    // ---- routing ----
    static Reply route(Req r) {
        if (r.host.equals(API) && r.path.startsWith("/tallavo/v2/")) { segs(r, "/tallavo/v2/"); return apiV2(r); }
        if (r.host.equals(PROD) && r.path.startsWith("/api/v1/")) { segs(r, "/api/v1/"); return apiV1(r); }
        if (r.host.equals(PROD) && r.path.startsWith("/uploads/") && r.method.equals("GET")) {
            Part p = uploads.get(r.path.substring(9));
            if (p == null) throw notFound("File");
            return new Reply(200, p.type, p.data);
        }
        if (r.host.equals(VENDOR) && r.path.equals("/v1/auth/eula/patient") && r.method.equals("GET")) return eula();
        throw error(404, 404, "no_data", "No route for " + r.method + " " + r.host + r.path);
    }

    static void segs(Req r, String prefix) {
        String rest = r.path.substring(prefix.length());
        if (rest.endsWith("/")) rest = rest.substring(0, rest.length() - 1);
        r.seg = rest.split("/");
        for (int k = 0; k < r.seg.length; k++) r.seg[k] = dec(r.seg[k]);
    }

    static Reply eula() {
        String text = "END USER LICENSE AGREEMENT (patient)\n\n"
                + "This local test server stands in for the vendor's EULA service. By linking your Tallavo account with a "
                + "care provider you allow that provider to read the dose and vitals data you choose to share.\n";
        return new Reply(200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    // ---- api.tallavo.example/tallavo/v2 ----
    static Reply apiV2(Req r) {
        if (r.m("POST sendsms")) {
            String phone = r.f("phone");
            if (digits(phone).length() < 6) throw error(422, 1001, "sign_up_mobile_number_invalid", "The phone number is not valid");
            Map<String, Object> u = userByPhone(phone);
            if (u == null) u = newUser(phone);     // signing in by SMS code creates the account on first use
            sendSmsCode(u);
            return ok(M("phone", u.get("phone")));
        }
        if (r.m("POST registration")) {
            String phone = r.f("phone") != null ? r.f("phone") : r.f("account");
            String password = r.f("password"), name = r.f("name");
            if (digits(phone).length() < 6) throw error(422, 1001, "sign_up_mobile_number_invalid", "The phone number is not valid");
            if (password == null || password.isEmpty()) throw error(422, 1006, "sign_up_failed", "A password is required");
            Map<String, Object> u = userByPhone(phone);
            if (u != null && isTrue(u.get("_verified")))
                throw error(409, 1002, "sign_up_failed", "This phone number is already registered");
            if (u == null) u = newUser(phone);
            if (password.endsWith(MUTE_SMS_MARK)) password = password.substring(0, password.length() - MUTE_SMS_MARK.length());
            u.put("_password", password);
            if (name != null) u.put("name", name);
            sendSmsCode(u);
            return ok(M("phone", u.get("phone"), "name", u.get("name")));
        }
        if (r.m("POST verification")) {
            String phone = r.f("phone") != null ? r.f("phone") : r.f("account");
            Map<String, Object> u = userByPhone(phone);
            if (u == null) throw error(404, 1004, "verify_account_failed", "No account uses this phone number");
            String[] sent = smsCodes.get(u.get("_digits"));
            if (sent == null || Long.parseLong(sent[1]) < now() || !sent[0].equals(r.f("code")))
                throw error(422, 1003, "verify_account_failed", "The verification code is wrong or has expired");
            smsCodes.remove(u.get("_digits"));
            u.put("_verified", Boolean.TRUE);
            return ok(sessionData(u, startSession(u)));
        }
        if (r.m("POST login")) {
            String phone = r.f("phone") != null ? r.f("phone") : r.f("account");
            Map<String, Object> u = userByPhone(phone);
            if (u == null) throw error(404, 1004, "login_failed", "No account uses this phone number");
            if (!String.valueOf(r.f("password")).equals(u.get("_password")))
                throw error(403, 1005, "login_failed", "The phone number or password is wrong");
            if (!isTrue(u.get("_verified"))) {       // data.status 0: the app opens Verification, so a code is sent now
                sendSmsCode(u);
                return ok(M("status", 0L, "phone", u.get("phone")));
            }
            Object info = r.json instanceof Map ? ((Map<?, ?>) r.json).get("device_info") : null;
            if (info instanceof Map) {
                Map<?, ?> di = (Map<?, ?>) info;
                addPhone(u, (String) di.get("push_token"), (String) di.get("model"), (String) di.get("os"), (String) di.get("app_version"));
            }
            return ok(sessionData(u, startSession(u)));
        }
        if (r.m("POST logout")) {
            Map<String, Object> u = user(r);
            endSessions((String) u.get("uuid"), loginToken(r));
            return ok(null);
        }
        if (r.m("GET me")) return ok(pub(user(r)));
        if (r.m("POST resetpassword")) {
            Map<String, Object> u = user(r);
            String password = r.f("password");
            if (password == null || password.isEmpty()) throw error(422, 1006, "password_change_failed", "A password is required");
            u.put("_password", password);
            return ok(null);
        }
        if (r.m("POST exchange_token")) return data(tokenPair((String) user(r).get("uuid"), loginToken(r)));
        if (r.m("POST refresh_token")) {
            String[] owner = refreshTokens.remove(r.f("refresh_token"));
            if (owner == null || !sessions.containsKey(owner[1])) throw error(401, 401, "unauthorized", "Refresh token is not valid");
            return data(tokenPair(owner[0], owner[1]));
        }
        return vitals(r);
    }

    // ---- vitals meters and readings (Retrofit) ----
    static Reply vitals(Req r) {
        if (r.m("GET devices")) {
            Map<String, Object> u = userWithJwt(r);
            List<String> types = r.query.getOrDefault("type", List.of());
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> d : ownedBy(vitalsDevices, (String) u.get("uuid")))
                if (types.isEmpty() || types.contains(d.get("type"))) out.add(d);
            return data(out);
        }
        if (r.m("POST devices")) return data(saveVitalsDevice(userWithJwt(r), null, false, r));
        if (r.m("POST devices/override")) return data(saveVitalsDevice(userWithJwt(r), null, true, r));
        if (r.m("PUT devices/*")) return data(saveVitalsDevice(userWithJwt(r), r.id(0), false, r));
        if (r.m("PUT devices/*/override")) return data(saveVitalsDevice(userWithJwt(r), r.id(0), true, r));
        if (r.m("PATCH devices/*")) {
            Map<String, Object> d = owned(vitalsDevices, r.id(0), userWithJwt(r));
            for (String k : List.of("name", "nickname")) if (r.f(k) != null) d.put(k, r.f(k));
            d.put("updated_at", iso(now()));
            return data(d);
        }
        if (r.m("DELETE devices/*")) {
            Map<String, Object> u = userWithJwt(r);
            owned(vitalsDevices, r.id(0), u);
            vitalsDevices.remove(r.id(0));
            return new Reply(204, null, null);
        }
        if (r.m("GET records")) {
            Map<String, Object> u = userWithJwt(r);
            String type = r.q("type");
            int page = Math.max(1, Integer.parseInt(r.q("page") == null ? "1" : r.q("page")));
            int size = Math.max(1, Integer.parseInt(r.q("size") == null ? "50" : r.q("size")));
            List<Map<String, Object>> all = new ArrayList<>();
            for (Map<String, Object> rec : ownedBy(records, (String) u.get("uuid")))
                if (type == null || type.equals(rec.get("type"))) all.add(rec);
            Comparator<Map<String, Object>> byTime = Comparator.comparing(x -> String.valueOf(x.get("record_time")));
            all.sort("asc".equals(r.q("sort")) ? byTime : byTime.reversed());
            int totalPage = Math.max(1, (all.size() + size - 1) / size);
            List<Object> pageItems = new ArrayList<>(all.subList(Math.min(all.size(), (page - 1) * size), Math.min(all.size(), page * size)));
            boolean bp = "bp".equals(type);
            return data(M("bp_records", bp || type == null ? pageItems : new ArrayList<>(),
                    "glucose_records", !bp ? pageItems : new ArrayList<>(),
                    "curr_page", (long) page, "page_size", (long) size, "total_page", (long) totalPage));
        }
        if (r.m("POST records")) return data(saveRecord(userWithJwt(r), (Map<String, Object>) r.json));
        if (r.m("POST records/batch")) {
            Map<String, Object> u = userWithJwt(r);
            List<Object> out = new ArrayList<>();
            for (Object o : (List<Object>) r.json) out.add(saveRecord(u, (Map<String, Object>) o));
            return data(out);
        }
        throw error(404, 404, "no_data", "No route for " + r.method + " " + r.path);
    }

    static Map<String, Object> saveVitalsDevice(Map<String, Object> u, String replaceId, boolean override, Req r) {
        Map<String, Object> in = (Map<String, Object>) r.json;
        String uid = (String) u.get("uuid");
        String mac = String.valueOf(in.get("mac_address")).toUpperCase();
        Map<String, Object> d = replaceId == null ? null : owned(vitalsDevices, replaceId, u);
        Iterator<Map<String, Object>> it = vitalsDevices.values().iterator();
        while (it.hasNext()) {
            Map<String, Object> other = it.next();
            if (!mac.equals(other.get("mac_address")) || other == d) continue;
            if (uid.equals(other.get("_owner"))) { if (d == null) d = other; else it.remove(); continue; }
            if (!override) throw error(409, 13003, "vitals_device_owned_by_other", "This meter is registered to another account");
            it.remove();                                   // override: the meter leaves its previous owner
        }
        if (d == null) {
            d = M("id", newId(), "created_at", iso(now()));
            d.put("_owner", uid);
            vitalsDevices.put((String) d.get("id"), d);
        }
        d.put("updated_at", iso(now()));
        d.put("name", in.get("name"));
        d.put("nickname", in.get("nickname"));
        d.put("type", in.get("type"));
        d.put("mac_address", mac);
        d.put("vendor", in.get("vendor"));
        return d;
    }

    static Map<String, Object> saveRecord(Map<String, Object> u, Map<String, Object> in) {
        String uid = (String) u.get("uuid");
        String key = in.get("device_id") + "|" + in.get("type") + "|" + in.get("record_time") + "|" + in.get("systolic") + "|"
                + in.get("diastolic") + "|" + in.get("bg") + "|" + in.get("ketone");
        for (Map<String, Object> rec : ownedBy(records, uid)) if (key.equals(rec.get("_key"))) return rec;   // meter re-sync
        Map<String, Object> rec = new LinkedHashMap<>();
        rec.put("id", newId());
        for (String k : List.of("type", "bpl", "systolic", "diastolic", "heart_rate", "ihb", "mean", "record_time", "device_id", "bg", "situation", "ketone", "gki"))
            rec.put(k, in.get(k));
        rec.put("created_at", iso(now()));
        rec.put("updated_at", iso(now()));
        rec.put("_owner", uid);
        rec.put("_key", key);
        records.put((String) rec.get("id"), rec);
        return rec;
    }

    // ---- production.tallavo.example/api/v1 ----
    static Reply apiV1(Req r) {
        Map<String, Object> u = user(r);
        String uid = (String) u.get("uuid");

        // profile, settings, phones
        if (r.m("PATCH profile")) {
            for (String k : List.of("name", "gender", "birthday", "weight", "tall", "doctor", "weight_unit", "tall_unit", "email",
                    "time_zone", "time_zone_country", "language_code", "doctor_phone", "doctor_phone_country_code"))
                if (r.f(k) != null) u.put(k, k.equals("gender") || k.endsWith("_unit") ? num(r.f(k)) : r.f(k));
            return ok(pub(u));
        }
        if (r.m("GET profile")) return ok(pub(u));
        if (r.m("DELETE profile")) { deleteUser(u); return ok(null); }
        if (r.m("POST avatar")) {
            Part p = r.files.get("avatar");
            if (p == null) return code(422, "The avatar file is missing");
            u.put("avatar", M("url", store(p, ".jpg")));
            return ok(pub(u));
        }
        if (r.m("GET user_setting")) return ok(u.get("_setting"));
        if (r.m("PATCH user_setting")) {
            Map<String, Object> s = (Map<String, Object>) u.get("_setting");
            for (String k : List.of("has_sound", "use_tallavo_led", "use_wrong_pill_alert", "can_notify")) if (r.f(k) != null) s.put(k, bool(r.f(k)));
            if (r.f("ringtone_name") != null) s.put("ringtone_name", r.f("ringtone_name"));
            return ok(s);
        }
        if (r.m("POST phones")) {
            addPhone(u, r.f("push_token"), r.f("model"), r.f("os"), r.f("app_version"));
            return ok(M("push_token", r.f("push_token"), "model", r.f("model"), "os", r.f("os"), "app_version", r.f("app_version")));
        }

        // pill boxes
        if (r.m("GET devices")) {
            List<Object> out = new ArrayList<>(ownedBy(boxes, uid));
            return ok(out);
        }
        if (r.m("GET devices/*")) return ok(owned(boxes, r.id(0), u));
        if (r.m("POST devices")) {
            String address = r.f("address");
            Map<String, Object> box = null;
            for (Map<String, Object> b : boxes.values()) {
                if (address == null || !address.equalsIgnoreCase((String) b.get("address"))) continue;
                if (!uid.equals(b.get("_owner"))) return code(4003, "This pill box is registered to another account");
                box = b;
            }
            if (box == null) {
                box = M("uuid", newId(), "address", address, "local_name", r.f("local_name"), "is_active", true);
                box.put("_owner", uid);
                boxes.put((String) box.get("uuid"), box);
            }
            box.put("name", r.f("name"));
            box.put("firmware_version", r.f("firmware_version"));
            if (r.f("local_name") != null) box.put("local_name", r.f("local_name"));
            return ok(box);
        }
        if (r.m("PUT devices/*")) {
            Map<String, Object> box = owned(boxes, r.id(0), u);
            for (String k : List.of("address", "name", "firmware_version")) if (r.f(k) != null) box.put(k, r.f(k));
            return ok(box);
        }
        if (r.m("DELETE devices/*")) { owned(boxes, r.id(0), u); deleteBox(r.id(0)); return ok(null); }
        if (r.m("POST delete_device_notification")) {
            List<String> taken = new ArrayList<>();
            for (Map<String, Object> b : boxes.values())
                if (r.f("address") != null && r.f("address").equalsIgnoreCase((String) b.get("address")) && !uid.equals(b.get("_owner")))
                    taken.add((String) b.get("uuid"));
            for (String id : taken) deleteBox(id);        // the previous owner loses the box so this account can add it
            return ok(M("address", r.f("address"), "removed", (long) taken.size()));
        }
        if (r.m("POST openchamberhistories")) {
            Object openTime = num(r.f("open_time")), number = num(r.f("number"));
            String device = r.f("device_id");
            for (Map<String, Object> c : ownedBy(chamberOpens, uid))
                if (String.valueOf(openTime).equals(String.valueOf(c.get("open_time"))) && String.valueOf(number).equals(String.valueOf(c.get("number")))
                        && String.valueOf(device).equals(c.get("device_id")))
                    return code(7005, "This chamber-open record already exists");
            Map<String, Object> c = M("uuid", newId(), "open_time", openTime, "number", number, "device_id", device);
            c.put("_owner", uid);
            chamberOpens.put((String) c.get("uuid"), c);
            return ok(c);
        }

        // schedules and pills
        if (r.m("GET schedules")) {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> s : ownedBy(schedules, uid)) out.add(scheduleOut(s));
            return ok(out);
        }
        if (r.m("GET schedules/*")) return ok(scheduleOut(owned(schedules, r.id(0), u)));
        if (r.m("POST schedules") || r.m("PUT schedules/*")) {
            Map<String, Object> s;
            if (r.method.equals("POST")) {
                s = M("uuid", newId());
                s.put("_owner", uid);
                schedules.put((String) s.get("uuid"), s);
            } else s = owned(schedules, r.id(0), u);
            s.put("name", r.f("name"));
            s.put("schedule_time", r.f("schedule_time"));
            s.put("frequence", num(r.f("frequence")));
            s.put("weekday", r.f("weekday"));
            s.put("time_zone", r.f("time_zone"));
            s.put("device_id", r.f("device_id"));
            return ok(scheduleOut(s));
        }
        if (r.m("DELETE schedules/*")) {
            owned(schedules, r.id(0), u);
            deleteSchedule(r.id(0));
            return ok(null);
        }
        if (r.m("POST schedules/*/wrong_pill")) {
            Map<String, Object> s = owned(schedules, r.id(0), u);
            Map<String, Object> w = M("uuid", newId(), "schedule_id", s.get("uuid"), "open_time", num(r.f("open_time")));
            w.put("_owner", uid);
            wrongPills.put((String) w.get("uuid"), w);
            Map<String, Object> pill = firstPill(s);
            feed(u, u, 14, M("schedulepill", pill, "reminder", M("schedule_time", w.get("open_time"))));
            for (Map<String, Object> carer : carers(uid, true, false))
                feed(carer, u, 15, M("schedulepill", pill, "reminder", M("schedule_time", w.get("open_time"))));
            return ok(w);
        }
        if (r.m("POST schedulepills") || r.m("PUT schedulepills/*")) {
            Map<String, Object> s = owned(schedules, r.f("schedule_id"), u);
            Map<String, Object> p;
            if (r.method.equals("POST")) {
                p = M("uuid", newId());
                p.put("_owner", uid);
                p.put("drug_id", r.f("drug_id"));
                pills.put((String) p.get("uuid"), p);
            } else p = owned(pills, r.id(0), u);
            p.put("name", r.f("name"));
            Map<?, ?> drug = drug((String) p.get("drug_id"));
            p.put("product_name", drug == null ? "" : drug.get("brand_name"));
            p.put("amount", num(r.f("amount")));
            String total = r.f("total");
            p.put("total", total == null || total.isEmpty() ? null : num(total));
            p.put("information", r.f("information"));
            p.put("schedule_id", s.get("uuid"));
            Map<String, Object> st = stockFor(p);
            if (p.get("total") != null) { st.put("total", p.get("total")); st.remove("_alerted"); }
            return ok(p);
        }
        if (r.m("DELETE schedulepills/*")) {
            owned(pills, r.id(0), u);
            deletePill(r.id(0));
            return ok(null);
        }

        // pill stock
        if (r.m("GET pill_stock")) return ok(new ArrayList<Object>(ownedBy(stocks, uid)));
        if (r.m("PATCH pill_stock/refill/*")) {
            Map<String, Object> st = owned(stocks, r.id(0), u);
            double q = dbl(r.f("quantity"), Double.NaN);
            if (Double.isNaN(q)) return code(422, "The refill quantity is not a number");
            st.put("total", num(trimNumber(dbl(st.get("total"), 0) + q)));
            if (dbl(st.get("total"), 0) > dbl(st.get("low_stock_level"), -1)) st.remove("_alerted");
            return ok(st);
        }
        if (r.m("PATCH pill_stock/*")) {
            Map<String, Object> st = owned(stocks, r.id(0), u);
            if (r.f("duration") != null) st.put("duration", num(r.f("duration")));
            if (r.f("is_remind_refill") != null) st.put("is_remind_refill", bool(r.f("is_remind_refill")));
            if (r.f("low_stock_level") != null) { st.put("low_stock_level", num(r.f("low_stock_level"))); st.remove("_alerted"); }
            checkLowStock(st, u);
            return ok(st);
        }

        // dose history
        if (r.m("POST dose_histories")) {
            Map<String, Object> s = schedules.get(r.f("schedule_id"));
            if (s == null || !uid.equals(s.get("_owner"))) return code(7002, "The schedule does not exist");
            String device = r.f("device_id");
            if (device != null && !device.isEmpty() && !boxes.containsKey(device)) return code(7004, "The pill box does not exist");
            Object status = num(r.f("status")), scheduleTime = num(r.f("schedule_time"));
            if (!(status instanceof Long) || (Long) status < 0 || (Long) status > 2) return code(7003, "Unknown dose status");
            for (Map<String, Object> d : ownedBy(doses, uid))
                if (s.get("uuid").equals(d.get("schedule_id")) && String.valueOf(scheduleTime).equals(String.valueOf(d.get("schedule_time"))))
                    return code(7001, "A dose record for this schedule time already exists");
            List<Object> pillHistory = new ArrayList<>();
            for (Map<String, Object> p : pillsOf(s)) pillHistory.add(pub(p));
            Map<String, Object> d = M("uuid", newId(), "status", status, "schedule_time", scheduleTime, "log_time", num(r.f("log_time")),
                    "schedule_id", s.get("uuid"), "device_id", device, "is_status_changed", false, "dose_pill_history", pillHistory);
            d.put("_owner", uid);
            doses.put((String) d.get("uuid"), d);
            doseEvents(u, s, d, null);
            return ok(d);
        }
        if (r.m("PATCH dose_histories/*")) {
            Map<String, Object> d = owned(doses, r.id(0), u);
            Object old = d.get("status");
            Object status = num(r.f("status"));
            if (!(status instanceof Long) || (Long) status < 0 || (Long) status > 2) return code(7003, "Unknown dose status");
            d.put("status", status);
            d.put("is_status_changed", !status.equals(old) || isTrue(d.get("is_status_changed")));
            if (!status.equals(old)) doseEvents(u, schedules.get(d.get("schedule_id")), d, old);
            return ok(d);
        }
        if (r.m("GET dose_histories/rate")) return ok(M("rate", rate(uid, now() - 30L * 86400, Long.MAX_VALUE)));
        if (r.m("GET dose_histories_with_adherence")) return ok(monthHistory(u, r));

        // feeds
        if (r.m("GET feeds")) {
            List<Map<String, Object>> mine = new ArrayList<>();
            for (Map<String, Object> f : feeds.values()) if (uid.equals(f.get("_to")) && !isTrue(f.get("_read"))) mine.add(f);
            mine.sort(Comparator.comparing(f -> -((Number) f.get("created_at")).longValue()));
            return ok(new ArrayList<Object>(mine));
        }
        if (r.m("PATCH feeds/*/read")) {
            Map<String, Object> f = feeds.get(r.id(0));
            if (f == null || !uid.equals(f.get("_to"))) throw notFound("Feed");
            boolean changed = !isTrue(f.get("_read"));
            f.put("_read", true);
            return ok(M("result", changed));
        }
        if (r.m("POST feeds/message") || r.m("POST feeds/audio")) {
            Map<String, Object> to = users.get(r.f("to_member"));
            if (to == null || linkBetween(uid, (String) to.get("uuid")) == null) return code(5004, "The member is not in your family");
            Map<String, Object> extra = M("reminder", M("schedule_time", lastDoseTime((String) to.get("uuid"))));
            if (r.seg[1].equals("audio")) {
                Part p = r.files.get("audio");
                if (p == null) return code(422, "The audio file is missing");
                extra.put("audio", store(p, ".m4a"));
            } else {
                if (r.f("message") == null || r.f("message").isEmpty()) return code(422, "The message is empty");
                extra.put("message", r.f("message"));
            }
            return ok(feed(to, u, r.seg[1].equals("audio") ? 7 : 6, extra));
        }

        // fda drugs
        if (r.m("GET fda_drugs")) {
            List<Object> out = new ArrayList<>();
            String name = r.q("name");
            for (Object o : drugs) {
                Map<?, ?> d = (Map<?, ?>) o;
                boolean hit;
                if (name != null) {
                    String n = name.trim().toLowerCase();
                    hit = !n.isEmpty() && (String.valueOf(d.get("brand_name")).toLowerCase().contains(n) || String.valueOf(d.get("generic_name")).toLowerCase().contains(n));
                } else {
                    hit = false;
                    for (String k : List.of("ndc", "sku", "rxcui", "dsld_id")) if (r.q(k) != null && r.q(k).equals(String.valueOf(d.get(k)))) hit = true;
                }
                if (hit) out.add(M("drug_id", d.get("drug_id"), "brand_name", d.get("brand_name"), "generic_name", d.get("generic_name"),
                        "ndc", d.get("ndc"), "rxcui", d.get("rxcui")));
                if (out.size() == 20) break;
            }
            return ok(out);
        }
        if (r.m("GET fda_drugs/*")) {
            Map<?, ?> d = drug(r.id(0));
            return d == null ? code(10000, "No drug with this id") : ok(d);
        }

        // family and caregivers
        if (r.m("GET family")) {
            List<Object> famList = new ArrayList<>(), famInv = new ArrayList<>(), cgList = new ArrayList<>(), cgInv = new ArrayList<>();
            for (Map<String, Object> l : links.values()) {
                boolean accepted = isTrue(l.get("_accepted"));
                if (uid.equals(l.get("_carer"))) {
                    if (accepted) famList.add(linkOut(l, uid));
                    else if (l.get("_by").equals(l.get("_patient"))) famInv.add(linkOut(l, uid));
                } else if (uid.equals(l.get("_patient"))) {
                    if (accepted) cgList.add(linkOut(l, uid));
                    else if (l.get("_by").equals(l.get("_carer"))) cgInv.add(linkOut(l, uid));
                }
            }
            return ok(M("family", M("list", famList, "invitations", famInv), "care_giver", M("list", cgList, "invitations", cgInv)));
        }
        if (r.m("POST family") || r.m("POST contacts")) {
            Map<String, Object> other = userByPhone(r.f("phone"));
            if (other == null || !isTrue(other.get("_verified"))) return code(5001, "No Tallavo account uses this phone number");
            if (other == u) return code(5002, "You cannot add yourself");
            boolean asCarer = r.seg[0].equals("family");          // family: I follow them; contacts: they follow me
            String patient = asCarer ? (String) other.get("uuid") : uid, carer = asCarer ? uid : (String) other.get("uuid");
            for (Map<String, Object> l : links.values())
                if (patient.equals(l.get("_patient")) && carer.equals(l.get("_carer"))) return code(5003, "This member is already linked or invited");
            Map<String, Object> l = M("uuid", newId(), "can_receive", asCarer ? false : bool(r.f("can_receive")), "can_access", asCarer ? false : bool(r.f("can_access")));
            l.put("_patient", patient);
            l.put("_carer", carer);
            l.put("_by", uid);
            l.put("_accepted", false);
            links.put((String) l.get("uuid"), l);
            feed(other, u, 1, M());
            return ok(linkOut(l, uid));
        }
        if (r.m("PATCH family/*/accept")) {
            Map<String, Object> l = links.get(r.id(0));
            if (l == null || !uid.equals(l.get("_carer")) || isTrue(l.get("_accepted")) || !l.get("_by").equals(l.get("_patient")))
                throw notFound("Invitation");
            l.put("_accepted", true);
            feed(users.get(l.get("_patient")), u, 2, M());
            return ok(linkOut(l, uid));
        }
        if (r.m("PATCH contacts/*/review")) {
            Map<String, Object> l = links.get(r.id(0));
            if (l == null || !uid.equals(l.get("_patient"))) throw notFound("Contact");
            l.put("can_receive", bool(r.f("can_receive")));
            l.put("can_access", bool(r.f("can_access")));
            if (!isTrue(l.get("_accepted"))) { l.put("_accepted", true); feed(users.get(l.get("_carer")), u, 2, M()); }
            return ok(linkOut(l, uid));
        }
        if (r.m("PATCH contacts/*")) {
            Map<String, Object> l = links.get(r.id(0));
            if (l == null || !uid.equals(l.get("_patient"))) throw notFound("Contact");
            Map<String, Object> carer = r.f("phone") == null ? users.get(l.get("_carer")) : userByPhone(r.f("phone"));
            if (carer == null || carer == u) return code(5001, "No Tallavo account uses this phone number");
            if (!carer.get("uuid").equals(l.get("_carer"))) {
                l.put("_carer", carer.get("uuid"));
                l.put("_by", uid);
                l.put("_accepted", false);
                feed(carer, u, 1, M());
            }
            l.put("can_receive", bool(r.f("can_receive")));
            l.put("can_access", bool(r.f("can_access")));
            return ok(linkOut(l, uid));
        }
        if (r.m("DELETE family/*") || r.m("DELETE contacts/*")) {
            Map<String, Object> l = links.get(r.id(0));
            if (l == null || !(uid.equals(l.get("_carer")) || uid.equals(l.get("_patient")))) throw notFound("Member");
            links.remove(r.id(0));
            return ok(null);
        }
        if (r.m("GET family/*/schedules") || r.m("GET family/*/dose_histories_with_adherence")) {
            Map<String, Object> patient = users.get(r.id(0));
            Map<String, Object> l = patient == null ? null : linkBetween(uid, r.id(0));
            boolean history = r.seg[2].startsWith("dose");
            if (l == null || !uid.equals(l.get("_carer")) || !isTrue(l.get("_accepted"))
                    || !(isTrue(l.get("can_access")) || (!history && isTrue(l.get("can_receive")))))
                return code(5005, "This member does not share this data with you");
            if (history) return ok(monthHistory(patient, r));
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> s : ownedBy(schedules, r.id(0))) out.add(scheduleOut(s));
            return ok(out);
        }
        throw error(404, 404, "no_data", "No route for " + r.method + " " + r.path);
    }

    // ---- v1 helpers ----
    static String store(Part p, String ext) {
        String name = newId() + ext;
        uploads.put(name, p);
        return "https://" + PROD + "/uploads/" + name;
    }

    static String trimNumber(double d) { return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d); }

    static Map<?, ?> drug(String id) {
        for (Object o : drugs) if (String.valueOf(((Map<?, ?>) o).get("drug_id")).equals(id)) return (Map<?, ?>) o;
        return null;
    }

    static List<Map<String, Object>> pillsOf(Map<String, Object> s) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> p : pills.values()) if (s.get("uuid").equals(p.get("schedule_id"))) l.add(p);
        return l;
    }

    static Map<String, Object> firstPill(Map<String, Object> s) {
        List<Map<String, Object>> l = pillsOf(s);
        return l.isEmpty() ? null : pub(l.get(0));
    }

    static Map<String, Object> scheduleOut(Map<String, Object> s) {
        Map<String, Object> o = pub(s);
        Map<String, Object> box = boxes.get(s.get("device_id"));
        o.put("device", box == null ? null : M("uuid", box.get("uuid"), "name", box.get("name"), "address", box.get("address")));
        List<Object> ps = new ArrayList<>();
        for (Map<String, Object> p : pillsOf(s)) ps.add(p);
        o.put("schedule_pill", ps);
        return o;
    }

    static void deleteBox(String id) {
        boxes.remove(id);
        List<String> gone = new ArrayList<>();
        for (Map<String, Object> s : schedules.values()) if (id.equals(s.get("device_id"))) gone.add((String) s.get("uuid"));
        for (String s : gone) deleteSchedule(s);
    }

    static void deleteSchedule(String id) {
        List<String> gone = new ArrayList<>();
        for (Map<String, Object> p : pills.values()) if (id.equals(p.get("schedule_id"))) gone.add((String) p.get("uuid"));
        for (String p : gone) deletePill(p);
        schedules.remove(id);
    }

    static void deletePill(String id) {
        Map<String, Object> p = pills.remove(id);
        Map<String, Object> st = null;
        for (Map<String, Object> s : stocks.values()) if (stockKey(p).equals(s.get("_key"))) st = s;
        if (st == null) return;
        for (Map<String, Object> other : pills.values()) if (stockKey(other).equals(stockKey(p))) return;
        stocks.remove(st.get("uuid"));
    }

    /** A user's stock is shared by every pill of the same name and drug id (SchedulePillInfoLoadHandler matches it that way). */
    static String stockKey(Map<String, Object> p) { return p.get("_owner") + "|" + p.get("name") + "|" + (p.get("drug_id") == null ? "" : p.get("drug_id")); }

    static Map<String, Object> stockFor(Map<String, Object> p) {
        String key = stockKey(p);
        for (Map<String, Object> st : stocks.values()) if (key.equals(st.get("_key"))) return st;
        Map<String, Object> st = M("uuid", newId(), "name", p.get("name"), "product_name", p.get("product_name"), "drug_id",
                p.get("drug_id") == null ? "" : p.get("drug_id"), "total", null, "is_remind_refill", false, "low_stock_level", 0L, "duration", null);   // the app reads the level as a number (SchedulePillInfo)
        st.put("_owner", p.get("_owner"));
        st.put("_key", key);
        stocks.put((String) st.get("uuid"), st);
        return st;
    }

    static void checkLowStock(Map<String, Object> st, Map<String, Object> owner) {
        if (!isTrue(st.get("is_remind_refill")) || st.get("total") == null || st.get("low_stock_level") == null || isTrue(st.get("_alerted"))) return;
        if (dbl(st.get("total"), 0) > dbl(st.get("low_stock_level"), 0)) return;
        st.put("_alerted", true);
        Map<String, Object> pill = null;   // a schedule pill of this stock: the alert opens it by its uuid and schedule_id
        for (Map<String, Object> p : pills.values()) if (pill == null && st.get("_key").equals(stockKey(p))) pill = pub(p);
        pill.put("total", st.get("total"));
        feed(owner, owner, 12, M("schedulepill", pill));
        for (Map<String, Object> carer : carers((String) owner.get("uuid"), true, false)) feed(carer, owner, 13, M("schedulepill", pill));
    }

    /** Feeds and stock changes that follow a new dose record or a status change (old != null). */
    static void doseEvents(Map<String, Object> u, Map<String, Object> s, Map<String, Object> d, Object oldStatus) {
        long status = (Long) d.get("status");
        boolean takenNow = status == 0 && (oldStatus == null || !Long.valueOf(0).equals(oldStatus));
        boolean untaken = oldStatus != null && Long.valueOf(0).equals(oldStatus) && status != 0;
        if (s != null && (takenNow || untaken)) {
            for (Map<String, Object> p : pillsOf(s)) {
                Map<String, Object> st = stockFor(p);
                if (st.get("total") == null) continue;
                double amount = dbl(p.get("amount"), 1);
                st.put("total", num(trimNumber(Math.max(0, dbl(st.get("total"), 0) + (takenNow ? -amount : amount)))));
                checkLowStock(st, u);
            }
        }
        Map<String, Object> dh = M("uuid", d.get("uuid"), "status", d.get("status"), "schedule_time", d.get("schedule_time"), "log_time", d.get("log_time"));
        Map<String, Object> extra = M("dose_history", dh, "schedulepill", s == null ? null : firstPill(s),
                "reminder", M("schedule_time", d.get("schedule_time")));
        if (oldStatus != null) {
            for (Map<String, Object> carer : carers((String) u.get("uuid"), true, false)) feed(carer, u, 16, extra);
            return;
        }
        int self = status == 0 ? 8 : status == 2 ? 10 : 4;
        feed(u, u, self, extra);
        for (Map<String, Object> carer : carers((String) u.get("uuid"), true, false)) feed(carer, u, self + 1, extra);
    }

    /** Percent of taken doses among the records whose schedule time is in [from, to); null when there are none. */
    static Object rate(String uid, long from, long to) {
        int all = 0, taken = 0;
        for (Map<String, Object> d : ownedBy(doses, uid)) {
            long t = (long) dbl(d.get("schedule_time"), 0);
            if (t < from || t >= to) continue;
            all++;
            if (Long.valueOf(0).equals(d.get("status"))) taken++;
        }
        return all == 0 ? null : (Object) Math.round(taken * 100.0 / all);
    }

    static ZoneId zoneOf(Map<String, Object> u) {
        try { if (u.get("time_zone_country") != null) return ZoneId.of((String) u.get("time_zone_country")); } catch (Exception e) { /* next */ }
        try { if (u.get("time_zone") != null) return ZoneId.of((String) u.get("time_zone")); } catch (Exception e) { /* next */ }
        return ZoneOffset.UTC;
    }

    static Map<String, Object> monthHistory(Map<String, Object> u, Req r) {
        ZoneId zone = zoneOf(u);
        ZonedDateTime today = ZonedDateTime.now(zone);
        int year = r.q("year") == null ? today.getYear() : Integer.parseInt(r.q("year"));
        int month = r.q("month") == null ? today.getMonthValue() : Integer.parseInt(r.q("month"));
        ZonedDateTime start = ZonedDateTime.of(year, month, 1, 0, 0, 0, 0, zone);
        long from = start.toEpochSecond(), to = start.plusMonths(1).toEpochSecond();
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> d : ownedBy(doses, (String) u.get("uuid"))) {
            long t = (long) dbl(d.get("schedule_time"), 0);
            if (t >= from && t < to) list.add(d);
        }
        list.sort(Comparator.comparing(d -> dbl(d.get("schedule_time"), 0)));
        return M("dose_adherence", rate((String) u.get("uuid"), from, to), "dose_history", new ArrayList<Object>(list));
    }

    static Object lastDoseTime(String uid) {
        Object best = null;
        for (Map<String, Object> d : ownedBy(doses, uid)) if (best == null || dbl(d.get("schedule_time"), 0) > dbl(best, 0)) best = d.get("schedule_time");
        return best != null ? best : now();
    }

    static Map<String, Object> linkBetween(String a, String b) {
        for (Map<String, Object> l : links.values())
            if ((a.equals(l.get("_carer")) && b.equals(l.get("_patient"))) || (b.equals(l.get("_carer")) && a.equals(l.get("_patient")))) return l;
        return null;
    }

    /** Accepted carers of a patient that may receive notices (or access data). */
    static List<Map<String, Object>> carers(String patient, boolean receive, boolean access) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> link : links.values())
            if (patient.equals(link.get("_patient")) && isTrue(link.get("_accepted"))
                    && (!receive || isTrue(link.get("can_receive"))) && (!access || isTrue(link.get("can_access"))))
                l.add(users.get(link.get("_carer")));
        return l;
    }

    /** A family/caregiver list item as seen by viewer: member is the other side of the link. */
    static Map<String, Object> linkOut(Map<String, Object> l, String viewer) {
        boolean viewerIsCarer = viewer.equals(l.get("_carer"));
        Map<String, Object> other = users.get(viewerIsCarer ? l.get("_patient") : l.get("_carer"));
        Map<String, Object> m = member(other);
        Map<String, Object> o = M("uuid", l.get("uuid"), "member", m,
                "permission", M("can_receive", isTrue(l.get("can_receive")), "can_access", isTrue(l.get("can_access"))), "reminder", null);
        if (viewerIsCarer && isTrue(l.get("_accepted"))) {
            Object rate = rate((String) other.get("uuid"), now() - 30L * 86400, Long.MAX_VALUE);
            m.put("percentage", rate == null ? "--" : rate.toString());
            o.put("percentage", m.get("percentage"));
            Map<String, Object> last = null;
            for (Map<String, Object> d : ownedBy(doses, (String) other.get("uuid")))
                if (last == null || dbl(d.get("schedule_time"), 0) >= dbl(last.get("schedule_time"), 0)) last = d;
            if (last != null && (isTrue(l.get("can_receive")) || isTrue(l.get("can_access")))) {
                long st = (Long) last.get("status");
                o.put("reminder", M("uuid", last.get("schedule_id"), "status", st == 0 ? 3L : st == 2 ? 5L : 1L,
                        "timestamp", last.get("schedule_time"), "schedule_time", last.get("schedule_time"),
                        "is_status_changed", last.get("is_status_changed"), "message", null, "audio", null));
            }
        }
        return o;
    }

    static Map<String, Object> feed(Map<String, Object> to, Map<String, Object> from, int type, Map<String, Object> extra) {
        Map<String, Object> f = M("uuid", newId(), "feed_type", (long) type, "created_at", now(), "sender", member(from),
                "message", null, "audio", null, "schedulepill", null, "dose_history", null, "reminder", null);
        f.putAll(extra);
        f.put("_to", to.get("uuid"));
        feeds.put((String) f.get("uuid"), f);
        return f;
    }
}
