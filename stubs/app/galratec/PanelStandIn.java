/*
 * Stand-in (test class path only, not the product's panel): the Galratec panel's device API as
 * Panel.kt and Updater.kt call it (sign-in, pairing and its approval page, refresh, devices,
 * password, sign-out, latest release, signed downloads). An HTTP server on 127.0.0.1 with in-memory
 * state seeded from stubs/panel-data.json (system property galratec.panelData overrides the path).
 * Tokens, tickets, pairing codes and secrets are random; SHA256SUMS and its Ed25519 signature
 * (ReleaseKey) are computed at start. The relay stand-in asks ticketValid and latestNotice.
 */
package app.galratec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PanelStandIn {
    private static final Set<PanelStandIn> RUNNING = ConcurrentHashMap.newKeySet();
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Pairing code letters: A-Z and 2-9 without the look-alikes 0/O, 1/I/L. */
    private static final String CODE_CHARS = "ABCDEFGHJKMNPQRSTUVWXYZ23456789";
    private static final String[] SERVER_KEYS = {"id", "name", "address", "public_key", "doctor_key",
        "country", "colo", "group_name", "groups", "availability", "game_ping"};
    private static final String APK = "galratec-android.apk";

    private static final class Account {
        String username, password, role, status, plan, message, code;
        long graceEnd;          // epoch seconds, while status is "grace"
        JSONArray servers;      // assigned server ids, null = all
        final List<Device> devices = new ArrayList<>();
    }

    private record Device(long id, String name, String platform, String key, String token, Account account) {}

    private record Ticket(Device device, long expires) {}

    private static final class Pairing {
        String code, secret, key, name, platform;
        long expiresAt;         // epoch millis
        Account approved;
    }

    /** An error answer: non-2xx with {"error": code, "message": text}. */
    private static final class Fail extends Exception {
        final int status; final String code;
        Fail(int status, String code, String message) { super(message); this.status = status; this.code = code; }
    }

    private final HttpServer http;
    private final ExecutorService threads = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "panel-stand-in"); t.setDaemon(true); return t;
    });
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final JSONArray servers;
    private final List<JSONObject> notices = new ArrayList<>();  // newest first, as Notices reads them
    private final Map<String, Pairing> pairings = new HashMap<>();  // by secret
    private final Map<String, Ticket> tickets = new HashMap<>();
    private final String version, notes;
    private final byte[] apk, sums;
    private final String signature;
    private long nextDevice = 1;
    private volatile long pairingTtl = 600, ticketTtl = 3600;
    private volatile boolean tamperApk, tamperSignature;
    private volatile CountDownLatch apkGate;

    /** The seed data: stubs/panel-data.json, or the file named by -Dgalratec.panelData. */
    static JSONObject data() throws IOException, JSONException {
        return new JSONObject(Files.readString(Path.of(System.getProperty("galratec.panelData", "stubs/panel-data.json"))));
    }

    /** Start on 127.0.0.1:port (0 = any free port). */
    public static PanelStandIn start(int port) throws Exception {
        PanelStandIn panel = new PanelStandIn(data(), port);
        RUNNING.add(panel);
        return panel;
    }

    private PanelStandIn(JSONObject data, int port) throws Exception {
        JSONArray list = data.getJSONArray("accounts");
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            Account a = new Account();
            a.username = o.getString("username"); a.password = o.getString("password");
            a.role = o.optString("role", "user"); a.status = o.optString("status", "active");
            a.plan = o.optString("plan"); a.message = o.optString("message", "This account is blocked.");
            a.code = o.optString("code", null); a.servers = o.optJSONArray("servers");
            a.graceEnd = now() + o.optLong("ends_in");
            JSONArray devices = o.optJSONArray("devices");
            for (int j = 0; devices != null && j < devices.length(); j++) {
                JSONObject d = devices.getJSONObject(j);
                a.devices.add(new Device(d.getLong("id"), d.getString("name"), d.optString("platform"), "", random(32), a));
                nextDevice = Math.max(nextDevice, d.getLong("id") + 1);
            }
            accounts.put(a.username, a);
        }
        servers = data.getJSONArray("servers");
        JSONArray seeded = data.optJSONArray("notices");
        for (int i = 0; seeded != null && i < seeded.length(); i++) notices.add(seeded.getJSONObject(i));
        notices.sort((x, y) -> Long.compare(y.optLong("id"), x.optLong("id")));
        JSONObject release = data.getJSONObject("release");
        version = release.getString("version");
        notes = release.optString("notes");
        apk = release.getString("apk_text").getBytes(StandardCharsets.UTF_8);
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk));
        sums = (hash + "  " + APK + "\n").getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(ReleaseKey.privateKey());
        signer.update(sums);
        signature = Base64.getEncoder().encodeToString(signer.sign());

        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.setExecutor(threads);
        http.createContext("/", this::handle);
        http.start();
    }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() {
        RUNNING.remove(this);
        http.stop(0);
        threads.shutdownNow();
    }

    // -- test hooks -------------------------------------------------------------------------

    /** Lifetime in seconds of pairing codes made from now on (default 600). */
    public void pairingTtl(long seconds) { pairingTtl = seconds; }

    /** Lifetime in seconds of tickets issued from now on (default 3600). */
    public void ticketTtl(long seconds) { ticketTtl = seconds; }

    /** Serve other bytes than the checksummed APK. */
    public void tamperApk() { tamperApk = true; }

    /** Serve a SHA256SUMS.sig that does not verify. */
    public void tamperSignature() { tamperSignature = true; }

    /** Send the APK's first half at once and the rest only when [gate] opens: a download in flight. */
    public void holdApk(CountDownLatch gate) { apkGate = gate; }

    /** Publish a notice; returns its id (the new notice_latest). */
    public synchronized long addNotice(String title, String body) throws JSONException {
        long id = latest() + 1;
        notices.add(0, new JSONObject().put("id", id).put("title", title).put("body", body).put("level", "info"));
        return id;
    }

    public synchronized void block(String username, String message) {
        Account a = accounts.get(username);
        a.status = "blocked"; a.message = message;
    }

    /** Put the account in grace, ending in the given number of seconds. */
    public synchronized void setGrace(String username, long seconds) {
        Account a = accounts.get(username);
        a.status = "grace"; a.graceEnd = now() + seconds;
    }

    /** True for a ticket issued by a running panel, not expired, whose device and account still may use it. */
    public static boolean ticketValid(String ticket) {
        return ticket != null && RUNNING.stream().anyMatch(panel -> panel.valid(ticket));
    }

    /** The highest notice id of the running panels (0 when none runs). */
    public static long latestNotice() {
        return RUNNING.stream().mapToLong(PanelStandIn::latest).max().orElse(0);
    }

    private synchronized boolean valid(String ticket) {
        Ticket t = tickets.get(ticket);
        return t != null && now() < t.expires && t.device.account.devices.contains(t.device) && !blocked(t.device.account);
    }

    private synchronized long latest() { return notices.isEmpty() ? 0 : notices.get(0).optLong("id"); }

    // -- HTTP -------------------------------------------------------------------------------

    private void handle(HttpExchange x) throws IOException {
        try {
            String method = x.getRequestMethod(), path = x.getRequestURI().getPath();
            String query = String.valueOf(x.getRequestURI().getQuery());
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String files = "/downloads/v" + version + "/";
            if (path.equals("/pair")) {
                String[] page = method.equals("POST") ? approve(form(body)) : pairPage(form(query));
                send(x, Integer.parseInt(page[0]), "text/html; charset=utf-8", page[1].getBytes(StandardCharsets.UTF_8));
            } else if (method.equals("GET") && path.equals(files + "SHA256SUMS")) {
                send(x, 200, "text/plain", sums);
            } else if (method.equals("GET") && path.equals(files + "SHA256SUMS.sig")) {
                send(x, 200, "text/plain", (tamperSignature ? broken(signature) : signature).getBytes(StandardCharsets.UTF_8));
            } else if (method.equals("GET") && path.equals(files + APK)) {
                byte[] bytes = tamperApk ? (new String(apk, StandardCharsets.UTF_8) + "tampered\n").getBytes(StandardCharsets.UTF_8) : apk;
                x.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                x.sendResponseHeaders(200, bytes.length);
                x.getResponseBody().write(bytes, 0, bytes.length / 2);
                x.getResponseBody().flush();
                CountDownLatch gate = apkGate;
                if (gate != null) gate.await();
                x.getResponseBody().write(bytes, bytes.length / 2, bytes.length - bytes.length / 2);
            } else {
                String auth = String.valueOf(x.getRequestHeaders().getFirst("Authorization"));
                String token = auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
                JSONObject request;
                try {
                    request = body.isBlank() ? new JSONObject() : new JSONObject(body);
                } catch (JSONException bad) {
                    json(x, 400, new JSONObject().put("error", "bad_request").put("message", "The request body isn't JSON."));
                    return;
                }
                try {
                    json(x, 200, api(method + " " + path, query, token, request));
                } catch (Fail fail) {
                    json(x, fail.status, new JSONObject().put("error", fail.code).put("message", fail.getMessage()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(x, 500, "application/json", ("{\"error\":\"server_error\",\"message\":\"The panel stand-in failed: "
                    + e.getClass().getSimpleName() + "\"}").getBytes(StandardCharsets.UTF_8));
            } catch (IOException alreadySent) {
                // headers were out already
            }
        } finally {
            x.close();
        }
    }

    private static void json(HttpExchange x, int status, JSONObject answer) throws IOException {
        send(x, status, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange x, int status, String type, byte[] bytes) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, bytes.length);
        x.getResponseBody().write(bytes);
    }

    private JSONObject api(String route, String query, String token, JSONObject body) throws Exception {
        switch (route) {
            case "POST /api/app/sign-in": return signIn(body);
            case "POST /api/app/refresh": return refresh(token);
            case "POST /api/app/pairing": return pairing(body);
            case "POST /api/app/pairing/wait": return pairingWait(token);
            case "POST /api/app/password": return password(token, body);
            case "POST /api/app/sign-out": return signOut(token);
            case "GET /api/releases/latest":
                if (!form(query).getOrDefault("part", "").equals("android")) throw new Fail(404, "not_found", "No release for that part.");
                return new JSONObject().put("version", version).put("notes", notes)
                    .put("files", new JSONArray().put(new JSONObject().put("name", APK).put("size", apk.length)));
            default:
                if (route.startsWith("DELETE /api/app/devices/")) return removeDevice(token, route.substring(route.lastIndexOf('/') + 1));
                throw new Fail(404, "not_found", "No such call: " + route);
        }
    }

    // -- device API -------------------------------------------------------------------------

    private synchronized JSONObject signIn(JSONObject b) throws Fail, JSONException {
        Account a = accounts.get(text(b, "username"));
        if (a == null || !a.password.equals(text(b, "password")))
            throw new Fail(401, "bad_credentials", "Wrong username or password.");
        if (a.code != null && text(b, "code").isEmpty())
            throw new Fail(401, "code_required", "This account needs its sign-in code: enter the code too.");
        if (a.code != null && !a.code.equals(text(b, "code").trim()))
            throw new Fail(401, "bad_code", "That sign-in code is wrong.");
        if (!b.isNull("replace_device")) a.devices.removeIf(d -> d.id == b.optLong("replace_device"));
        Device d = addDevice(a, text(b, "device_name"), text(b, "platform"), text(b, "device_key"));
        return session(d).put("device_token", d.token);
    }

    private synchronized JSONObject refresh(String token) throws Fail, JSONException {
        Device d = device(token);
        if (blocked(d.account)) throw new Fail(403, "blocked", d.account.message);
        return session(d);
    }

    private synchronized JSONObject pairing(JSONObject b) throws JSONException {
        pairings.values().removeIf(p -> p.expiresAt <= System.currentTimeMillis());
        Pairing p = new Pairing();
        do {
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < 8; i++) code.append(CODE_CHARS.charAt(RANDOM.nextInt(CODE_CHARS.length())));
            p.code = code.toString();
        } while (byCode(p.code) != null);
        p.secret = random(32);
        p.key = text(b, "device_key"); p.name = text(b, "device_name").isBlank() ? "TV" : text(b, "device_name");
        p.platform = text(b, "platform");
        long ttl = pairingTtl;
        p.expiresAt = System.currentTimeMillis() + ttl * 1000;
        pairings.put(p.secret, p);
        String link = url() + "/pair?code=" + p.code;
        return new JSONObject().put("code", p.code).put("secret", p.secret).put("link", link).put("qr", link).put("expires_in", ttl);
    }

    /** Hold up to ~2 s while the code is pending; then {} (pending) or a sign-in answer (approved). */
    private JSONObject pairingWait(String secret) throws Fail, InterruptedException, JSONException {
        long until = System.currentTimeMillis() + 2000;
        while (true) {
            synchronized (this) {
                Pairing p = pairings.get(secret);
                if (p == null || p.expiresAt <= System.currentTimeMillis()) {
                    pairings.remove(secret);
                    throw new Fail(404, "expired", "This sign-in code expired or is unknown.");
                }
                if (p.approved != null) {
                    pairings.remove(secret);
                    Device d = addDevice(p.approved, p.name, p.platform, p.key);
                    return session(d).put("device_token", d.token);
                }
            }
            if (System.currentTimeMillis() >= until) return new JSONObject();
            Thread.sleep(100);
        }
    }

    private synchronized JSONObject removeDevice(String token, String id) throws Fail, JSONException {
        Device me = device(token);
        boolean removed = me.account.devices.removeIf(d -> String.valueOf(d.id).equals(id));
        if (!removed) throw new Fail(404, "not_found", "That device isn't on this account.");
        return accountJson(me);
    }

    private synchronized JSONObject password(String token, JSONObject b) throws Fail, JSONException {
        Account a = device(token).account;
        if (!a.password.equals(text(b, "current")))
            throw new Fail(403, "wrong_password", "The current password is wrong.");
        if (text(b, "new").length() < 8)
            throw new Fail(400, "weak_password", "The new password needs at least 8 characters.");
        a.password = text(b, "new");
        return new JSONObject();
    }

    private synchronized JSONObject signOut(String token) throws Fail, JSONException {
        Device d = device(token);
        d.account.devices.remove(d);
        return new JSONObject();
    }

    // -- pairing page -----------------------------------------------------------------------

    /** GET /pair?code=X: a small form to approve the code. Returns {status, html}. */
    private synchronized String[] pairPage(Map<String, String> f) throws JSONException {
        Pairing p = byCode(f.getOrDefault("code", ""));
        if (p == null || p.expiresAt <= System.currentTimeMillis())
            return page(404, "This code is unknown or has expired: the TV shows a new one.");
        return new String[] {"200", "<!doctype html><title>Galratec: sign in a TV</title><h1>Sign in a TV</h1>"
            + "<p>Code <b>" + p.code + "</b> for " + escape(p.name) + "</p><form method=post action=/pair>"
            + "<input type=hidden name=code value=" + p.code + ">"
            + "<p><label>Username <input name=username></label></p>"
            + "<p><label>Password <input type=password name=password></label></p>"
            + "<p><label>Account sign-in code (if yours has one) <input name=otp></label></p>"
            + "<p><button>Approve</button></p></form>"};
    }

    /** POST /pair (code, username, password[, otp]): approve the TV's code for that account. */
    private synchronized String[] approve(Map<String, String> f) throws JSONException {
        Pairing p = byCode(f.getOrDefault("code", "").trim().toUpperCase());
        if (p == null) return page(404, "Unknown code: check the code on the TV.");
        if (p.expiresAt <= System.currentTimeMillis()) return page(410, "This code has expired: the TV shows a new one.");
        Account a = accounts.get(f.getOrDefault("username", "").trim());
        if (a == null || !a.password.equals(f.getOrDefault("password", "")))
            return page(401, "Wrong username or password.");
        if (a.code != null && !a.code.equals(f.getOrDefault("otp", "").trim()))
            return page(401, "This account needs its sign-in code: enter the right code too.");
        p.approved = a;
        return page(200, "Approved: the TV is signed in.");
    }

    private static String[] page(int status, String text) throws JSONException {
        return new String[] {String.valueOf(status), "<!doctype html><title>Galratec</title><p>" + escape(text) + "</p>"};
    }

    private Pairing byCode(String code) {
        return pairings.values().stream().filter(p -> p.code.equals(code)).findFirst().orElse(null);
    }

    // -- shapes -----------------------------------------------------------------------------

    /** The sign-in/refresh answer without device_token; a fresh ticket unless the account is blocked. */
    private JSONObject session(Device d) throws JSONException {
        Account a = d.account;
        JSONObject o = new JSONObject().put("device_id", d.id).put("account", accountJson(d))
            .put("servers", serversFor(a)).put("refresh_every", 60);
        if (blocked(a)) {
            return o.put("ticket", JSONObject.NULL).put("ticket_expires", JSONObject.NULL)
                .put("blocked", new JSONObject().put("code", "blocked").put("message", a.message));
        }
        tickets.values().removeIf(t -> t.expires <= now());
        String ticket = random(32);
        long expires = now() + ticketTtl;
        tickets.put(ticket, new Ticket(d, expires));
        return o.put("ticket", ticket).put("ticket_expires", expires);
    }

    private JSONObject accountJson(Device caller) throws JSONException {
        Account a = caller.account;
        JSONArray devices = new JSONArray();
        for (Device d : a.devices)
            devices.put(new JSONObject().put("id", d.id).put("name", d.name).put("platform", d.platform).put("current", d == caller));
        JSONObject o = new JSONObject().put("username", a.username).put("role", a.role).put("status", a.status)
            .put("plan", a.plan).put("devices", devices).put("notices", new JSONArray(notices)).put("notice_latest", latest());
        if (a.status.equals("grace")) o.put("ends_in", Math.max(0, a.graceEnd - now()));
        return o;
    }

    /** Admins get every panel server; users those assigned in the data (all when none are listed). */
    private JSONArray serversFor(Account a) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < servers.length(); i++) {
            JSONObject s = servers.getJSONObject(i);
            if (s.optBoolean("own") || !(a.role.equals("admin") || a.servers == null || listed(a.servers, s.getInt("id"))))
                continue;
            JSONObject o = new JSONObject();
            for (String key : SERVER_KEYS) o.put(key, s.opt(key));
            out.put(o);
        }
        return out;
    }

    // -- helpers ----------------------------------------------------------------------------

    private Device addDevice(Account a, String name, String platform, String key) {
        Device d = new Device(nextDevice++, name.isBlank() ? "Device" : name, platform, key, random(32), a);
        a.devices.add(d);
        return d;
    }

    private Device device(String token) throws Fail {
        for (Account a : accounts.values())
            for (Device d : a.devices)
                if (!token.isEmpty() && d.token.equals(token)) return d;
        throw new Fail(401, "signed_out", "This device is signed out: sign in again.");
    }

    private static boolean listed(JSONArray ids, int id) {
        for (int i = 0; i < ids.length(); i++) if (ids.optInt(i) == id) return true;
        return false;
    }

    private static boolean blocked(Account a) { return a.status.equals("blocked"); }

    private static long now() { return System.currentTimeMillis() / 1000; }

    static String random(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /** A string field; JSON null or absent reads as "". */
    private static String text(JSONObject o, String key) { return o.isNull(key) ? "" : o.optString(key); }

    private static Map<String, String> form(String encoded) {
        Map<String, String> out = new HashMap<>();
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The same signature with one byte changed: still base64 of 64 bytes, but it won't verify. */
    private static String broken(String signature) {
        byte[] b = Base64.getDecoder().decode(signature);
        b[0] ^= 1;
        return Base64.getEncoder().encodeToString(b);
    }
}
