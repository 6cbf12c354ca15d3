// A stand-in for the platform server, which can't be had here: the protocol's addresses in one
// small JDK HTTP server, keeping all its state in memory. Tests start it in-process
// (PlatformServer.start(port) ... stop()); for tries and the app's start run
//     java stubs/platformserver/PlatformServer.java [port]      (port 18086 by default)
// It prints what it does: each code it "sends", each record it receives. The /admin/ addresses
// and the public methods of the same names play the operator.
package platformserver;

import com.sun.net.httpserver.*;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.util.*;
import java.util.concurrent.*;

import javax.crypto.Cipher;
import javax.crypto.spec.*;

public final class PlatformServer implements HttpHandler {

    // Chinese texts as escapes, so that any javac reads them.
    static final String FORM = "[{\"name\":\"userName\",\"label\":\"\u59d3\u540d\"},"
            + "{\"name\":\"dept\",\"label\":\"\u90e8\u95e8\",\"options\":[\"\u7814\u53d1\u90e8\",\"\u5e02\u573a\u90e8\",\"\u884c\u653f\u90e8\"]},"
            + "{\"name\":\"mobileNo\",\"label\":\"\u624b\u673a\u53f7\"}]";
    static final String EMPTY_LOGIN = "\u7528\u6237\u540d\u6216\u5bc6\u7801\u4e3a\u7a7a";
    static final String INCOMPLETE = "\u8d44\u6599\u4e0d\u5b8c\u6574";
    static final String DENIED = "\u7533\u8bf7\u88ab\u62d2\u7edd";

    /** An application for a terminal's authorization; status is waitting, approved or denied. */
    public static final class Application {
        public final String auditSid, termId, code, token;
        public final Map<String, String> fields;
        public volatile String status, reason;

        Application(String auditSid, String termId, String code, String token, Map<String, String> fields, String status) {
            this.auditSid = auditSid;
            this.termId = termId;
            this.code = code;
            this.token = token;
            this.fields = fields;
            this.status = status;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Application> applications = new LinkedHashMap<>();
    private final Map<String, Set<String>> held = new HashMap<>(); // termId -> its tokens
    private final Map<String, String> lastAuthSid = new HashMap<>();
    private final Map<String, String> authPasswords = new HashMap<>();
    private final Map<String, List<String>> pushQueues = new HashMap<>();
    private final Set<String> issued = new HashSet<>();
    private final List<String> records = new ArrayList<>();
    private final Map<String, Long> files = new HashMap<>();
    private String version, force, description, file;
    private long cutOnce;
    private HttpServer server;
    private ExecutorService executor;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18086;
        start(port);
        log("stand-in up on http://localhost:" + port);
    }

    public static PlatformServer start(int port) throws IOException {
        PlatformServer s = new PlatformServer();
        s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        s.executor = Executors.newFixedThreadPool(6, new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "platform-server");
                t.setDaemon(true);
                return t;
            }
        });
        s.server.setExecutor(s.executor);
        s.server.createContext("/", s);
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---- the operator: admin addresses and tests ----

    public synchronized boolean approve(String auditSid) {
        Application a = applications.get(auditSid);
        if (a != null) a.status = "approved";
        log("approve " + auditSid + ": " + (a != null));
        return a != null;
    }

    public synchronized boolean deny(String auditSid, String reason) {
        Application a = applications.get(auditSid);
        if (a != null) {
            a.status = "denied";
            a.reason = reason == null || reason.isEmpty() ? DENIED : reason;
        }
        log("deny " + auditSid + ": " + (a != null));
        return a != null;
    }

    public synchronized void setAuthPassword(String termId, String password) {
        authPasswords.put(termId, password);
        log("auth password of terminal " + termId + ": " + password);
    }

    public synchronized void push(String appKey, String message) {
        if (!pushQueues.containsKey(appKey)) pushQueues.put(appKey, new ArrayList<>());
        pushQueues.get(appKey).add(message);
        log("push queued for " + appKey + ": " + message);
    }

    /** Publishes an update: a file of size bytes (byte i = i % 251); cutOnce > 0 cuts the next download there. */
    public synchronized void publish(String version, boolean force, String description, String file, long size, long cutOnce) {
        this.version = version;
        this.force = force ? "1" : "0";
        this.description = description == null ? "" : description;
        this.file = file;
        this.cutOnce = cutOnce;
        files.put(file, size);
        log("published " + version + " force " + this.force + ": " + file + ", " + size + " bytes, cutOnce " + cutOnce);
    }

    public synchronized List<String> records() {
        return new ArrayList<>(records);
    }

    public synchronized List<Application> applications() {
        return new ArrayList<>(applications.values());
    }

    // ---- HTTP ----

    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath(), answer = null;
            String[] s = path.split("/", -1);
            Map<String, String> body = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            Map<String, String> p = form(ex.getRequestURI().getRawQuery());
            p.putAll(body);
            if (s.length == 4 && s[1].equals("term")) {
                answer = term(ex.getRequestMethod(), s[2], s[3], body);
            } else if (path.equals("/report")) {
                answer = report(p.get("appKey"), p.get("record"));
            } else if (path.equals("/login")) {
                answer = login(p.get("userName"), p.get("userPwd"), p.get("appKey"), p.get("accessToken"));
            } else if (s.length == 3 && s[1].equals("update")) {
                answer = update(p.get("version"), ex.getRequestHeaders().getFirst("Host"));
            } else if (s.length == 3 && s[1].equals("push")) {
                answer = pushDrain(s[2]);
            } else if (s.length == 3 && s[1].equals("download")) {
                download(ex, s[2]);
                return;
            } else if (s.length == 3 && s[1].equals("admin")) {
                answer = admin(s[2], p);
            }
            send(ex, answer == null ? 404 : 200, answer == null ? obj("status", "failed", "info", "not found") : answer);
        } catch (Exception e) {
            log(ex.getRequestURI() + ": " + e);
            if (ex.getResponseCode() < 0) ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    // The /term/{id}/{last} addresses, by method and last segment.
    private synchronized String term(String method, String id, String last, Map<String, String> f) throws Exception {
        boolean get = method.equals("GET"), post = method.equals("POST");
        Application a = applications.get(id);
        if (get && last.equals("form")) return obj("status", "ok", "info", FORM);
        if (post && last.isEmpty()) return apply(id, f);
        if (get && last.equals("at")) {
            if (a == null || a.code.isEmpty() || a.status.equals("denied")) return obj("status", "failed");
            hold(a.termId, a.token);
            log("token of " + id + " sent under its code " + a.code);
            return obj("status", "ok", "info", sealed(a.token, a.code));
        }
        if (get && last.equals("atWithoutPwd")) {
            if (a == null) return obj("status", "failed");
            if (a.status.equals("denied")) return obj("status", "denied", "info", a.reason);
            if (!a.status.equals("approved")) return obj("status", "waitting");
            hold(a.termId, a.token);
            return obj("status", "ok", "accessToken", a.token);
        }
        if (post && last.equals("directAt")) {
            String password = authPasswords.get(id);
            boolean ok = password != null && md5(password).equalsIgnoreCase(f.get("md5Pwd"));
            log("directAt of terminal " + id + ": " + (ok ? "token sent under its auth password" : "refused"));
            if (!ok) return obj("status", "failed");
            String token = hex(16);
            hold(id, token);
            return obj("status", "ok", "info", sealed(token, password));
        }
        if (get && last.equals("authSid")) {
            if (!held.containsKey(id)) return obj("status", "ok", "info", obj("AuthStatus", "audit"));
            String authSid = hex(16);
            lastAuthSid.put(id, authSid);
            return obj("status", "ok", "info", obj("AuthStatus", "auth", "AuthSid", authSid));
        }
        if (post && last.equals("authSid")) {
            boolean ok = false;
            if (held.containsKey(id) && lastAuthSid.containsKey(id)) {
                for (String token : held.get(id)) ok |= md5(token + lastAuthSid.get(id)).equalsIgnoreCase(f.get("md5Code"));
            }
            log("md5Code of terminal " + id + ": " + (ok ? "authorized" : "refused"));
            return obj("status", "ok", "info", obj("AuthStatus", ok ? "authorized" : "audit"));
        }
        return null;
    }

    // POST /term/{termId}/: a new application, Denied (with no code) when a field is empty or none came.
    private String apply(String termId, Map<String, String> f) {
        boolean complete = !f.isEmpty() && !f.containsValue("");
        Application a = add(termId, complete ? String.format("%06d", random.nextInt(1000000)) : "", f, complete ? "waitting" : "denied");
        if (!complete) a.reason = INCOMPLETE;
        log("application " + a.auditSid + " of terminal " + termId + " " + f + (complete ? ": code " + a.code + " sent" : ": denied, a field is empty"));
        return obj("status", "ok", "info", obj("auditSid", a.auditSid, "authStatus", complete ? "Pending" : "Denied",
                "passwdType", "digit", "mobileNo", value(f, "mobileNo", ""), "email", value(f, "email", "")));
    }

    private synchronized String report(String appKey, String record) {
        if (record == null) return obj("status", "failed");
        records.add(record);
        log("record from " + appKey + ": " + record);
        return obj("status", "ok");
    }

    private synchronized String login(String user, String pwd, String appKey, String token) {
        if (user == null || user.isEmpty() || pwd == null || pwd.isEmpty()) return obj("status", "failed", "info", EMPTY_LOGIN);
        if (issued.contains(token)) return obj("status", "ok");
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("userName", user);
        Application a = add(value(null, appKey, ""), "", fields, "waitting");
        log("login of " + user + ": application " + a.auditSid + " awaits approval");
        return obj("status", "waitting", "info", obj("auditSid", a.auditSid));
    }

    private synchronized String update(String current, String host) {
        if (version == null || compare(version, value(null, current, "")) <= 0) return obj("status", "none");
        String url = "http://" + value(null, host, "localhost:" + server.getAddress().getPort()) + "/download/" + file;
        return obj("status", "ok", "info", obj("version", version, "url", url, "force", force, "description", description));
    }

    private synchronized String pushDrain(String appKey) {
        List<String> queue = pushQueues.remove(appKey);
        if (queue != null) log(queue.size() + " push message(s) to " + appKey);
        return obj("status", "ok", "info", array(queue == null ? new ArrayList<>() : queue));
    }

    // GET /download/{file}; "Range: bytes=N-" answers 206 from N. A cut declares the whole rest,
    // sends cutOnce bytes of it and drops the connection.
    private void download(HttpExchange ex, String name) throws IOException {
        long size, cut;
        synchronized (this) {
            if (!files.containsKey(name)) {
                send(ex, 404, obj("status", "failed", "info", "not found"));
                return;
            }
            size = files.get(name);
            cut = cutOnce;
            cutOnce = 0;
        }
        String range = ex.getRequestHeaders().getFirst("Range");
        boolean ranged = range != null && range.matches("bytes=\\d+-");
        long from = ranged ? Long.parseLong(range.substring(6, range.length() - 1)) : 0;
        if (ranged && from >= size && size > 0) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
            ex.sendResponseHeaders(416, -1);
            return;
        }
        if (ranged) ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (size - 1) + "/" + size);
        long rest = size - from, end = cut > 0 ? Math.min(size, from + cut) : size;
        log("download " + name + " from byte " + from + ": " + rest + " bytes" + (end < size ? ", cut after " + (end - from) : ""));
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        ex.sendResponseHeaders(ranged ? 206 : 200, rest == 0 ? -1 : rest);
        OutputStream out = ex.getResponseBody();
        byte[] buf = new byte[8192];
        for (long i = from; i < end; i += buf.length) {
            int n = (int) Math.min(buf.length, end - i);
            for (int k = 0; k < n; k++) buf[k] = (byte) ((i + k) % 251);
            out.write(buf, 0, n);
        }
        out.flush(); // on a cut, handle()'s ex.close() finds bytes missing and drops the connection
    }

    private String admin(String what, Map<String, String> p) {
        boolean ok = true;
        if (what.equals("records")) {
            return array(records());
        } else if (what.equals("applications")) {
            StringBuilder out = new StringBuilder("[");
            for (Application a : applications()) {
                StringBuilder fields = new StringBuilder("{");
                for (Map.Entry<String, String> e : a.fields.entrySet()) {
                    fields.append(fields.length() > 1 ? "," : "").append(q(e.getKey())).append(':').append(q(e.getValue()));
                }
                String head = obj("auditSid", a.auditSid, "termId", a.termId, "code", a.code, "status", a.status);
                out.append(out.length() > 1 ? "," : "").append(head, 0, head.length() - 1).append(",\"fields\":").append(fields).append("}}");
            }
            return out.append(']').toString();
        } else if (what.equals("approve")) {
            ok = approve(p.get("auditSid"));
        } else if (what.equals("deny")) {
            ok = deny(p.get("auditSid"), p.get("reason"));
        } else if (what.equals("authPassword") && p.containsKey("termId") && p.containsKey("password")) {
            setAuthPassword(p.get("termId"), p.get("password"));
        } else if (what.equals("push") && p.containsKey("appKey") && p.containsKey("message")) {
            push(p.get("appKey"), p.get("message"));
        } else if (what.equals("publish") && p.containsKey("file")) {
            String force = value(p, "force", "0");
            publish(value(p, "version", ""), "1".equals(force) || "true".equals(force), value(p, "description", ""), p.get("file"),
                    Long.parseLong(value(p, "size", "0")), Long.parseLong(value(p, "cutOnce", "0")));
        } else {
            return null;
        }
        return obj("status", ok ? "ok" : "failed");
    }

    // ---- helpers ----

    private Application add(String termId, String code, Map<String, String> fields, String status) {
        Application a = new Application(hex(8), termId, code, hex(16), fields, status);
        applications.put(a.auditSid, a);
        return a;
    }

    // The terminal holds the token: its authSid check can now pass, and /login takes the token.
    private void hold(String termId, String token) {
        if (!held.containsKey(termId)) held.put(termId, new HashSet<>());
        held.get(termId).add(token);
        issued.add(token);
    }

    // {p1, p2}: the token under a password, as PasswordCipher decrypts it.
    static String sealed(String token, String password) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        byte[] key = MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8));
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        String p1 = Base64.getEncoder().encodeToString(cipher.doFinal(token.getBytes(StandardCharsets.UTF_8)));
        return obj("p1", p1, "p2", md5(token + password));
    }

    static String md5(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private String hex(int bytes) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < bytes; i++) out.append(String.format("%02x", random.nextInt(256)));
        return out.toString();
    }

    // Dotted versions, number by number: "1.10" > "1.9"; a missing or empty part counts 0.
    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String m = i < x.length ? x[i].replaceAll("\\D", "") : "", n = i < y.length ? y[i].replaceAll("\\D", "") : "";
            int c = Long.compare(m.isEmpty() ? 0 : Long.parseLong(m), n.isEmpty() ? 0 : Long.parseLong(n));
            if (c != 0) return c;
        }
        return 0;
    }

    // An application/x-www-form-urlencoded body or query string, in its order.
    private static Map<String, String> form(String s) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    // map.get(key) (key itself when map is null), or fallback when that is null or empty.
    private static String value(Map<String, String> map, String key, String fallback) {
        String v = map == null ? key : map.get(key);
        return v == null || v.isEmpty() ? fallback : v;
    }

    // A JSON object of string values: obj("k1", "v1", "k2", "v2", ...).
    static String obj(String... kv) {
        StringBuilder out = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) out.append(i > 0 ? "," : "").append(q(kv[i])).append(':').append(q(kv[i + 1]));
        return out.append('}').toString();
    }

    static String array(List<String> items) {
        StringBuilder out = new StringBuilder("[");
        for (String item : items) out.append(out.length() > 1 ? "," : "").append(q(item));
        return out.append(']').toString();
    }

    static String q(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : String.valueOf(s).toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(c == '\n' ? "\\n" : c == '\r' ? "\\r" : c == '\t' ? "\\t" : String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private static void log(String what) {
        System.out.println("[platform server] " + what);
    }
}
