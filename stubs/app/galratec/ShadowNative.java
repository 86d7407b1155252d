/*
 * Stand-in (test class path only, not the product's engine): the native galratec_android library
 * does not exist here, so this Robolectric shadow of Native skips its loadLibrary and does the
 * engine's work on the JVM: X25519 key pairs, galratec1: codes, QR matrices (zxing), the release
 * signature check (Ed25519), probes and the tunnel as UDP round trips to the relay stand-in, the
 * link table, and sharing (code, devices, nearby announcements, proxy address), all on 127.0.0.1.
 * Registered in src/test/resources/robolectric.properties.
 */
package app.galratec;

import android.os.ParcelFileDescriptor;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Native.class)
public class ShadowNative {
    /** Port where shares are announced and nearby watchers listen (the next one is the fallback). */
    public static final int ANNOUNCE_PORT = 47990;
    /** Port reported for the proxy (no proxy listens: the stand-in only reports its address). */
    public static final int PROXY_PORT = 1080;
    static final long HELLO_TIMEOUT_MS = 5000, HELLO_RETRY_MS = 1000, PING_EVERY_MS = 300,
        PING_LOST_MS = 1000, ALIVE_MS = 1500, NEARBY_TTL_MS = 3500, DEVICE_TTL_MS = 10_000;
    static final int LOST_TO_RECONNECT = 6, LINK_LOST_DEAD = 3, WINDOW = 20, RTT_WINDOW = 10;

    private static final Object L = new Object();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    // ---- tunnel state (guarded by L) ----
    private static GalratecVpnService service;
    private static ParcelFileDescriptor tun;
    private static Tunnel tunnel;               // the running session, null when off
    private static String state = "off", error;
    private static long notice;
    private static final ArrayDeque<String> events = new ArrayDeque<>();
    private static final LinkedHashMap<String, Link> links = new LinkedHashMap<>();

    /**
     * Robolectric runs this method in place of Native's own static initializer. Its body is empty,
     * so none of that initializer's code runs here, whereas on a device the JVM runs the class's
     * static block when Native is first loaded.
     */
    @Implementation
    protected static void __staticInitializer__() {
        // skips System.loadLibrary("galratec_android")
    }

    // ================= keys, codes, QR, releases =================

    @Implementation
    protected static String newKeypair() {
        try {
            KeyPair kp = KeyPairGenerator.getInstance("X25519").generateKeyPair();
            return new JSONObject().put("privateKey", raw32(kp.getPrivate().getEncoded()))
                .put("publicKey", raw32(kp.getPublic().getEncoded())).toString();
        } catch (Exception e) {
            throw new IllegalStateException("X25519 is not available: " + e, e);
        }
    }

    /** The raw 32-byte key at the end of a PKCS#8 / X.509 encoding, base64. */
    private static String raw32(byte[] encoded) {
        return Base64.getEncoder().encodeToString(Arrays.copyOfRange(encoded, encoded.length - 32, encoded.length));
    }

    /** The code's JSON, or null (declared non-null in Kotlin; Store.addFromCode reads null as failure). */
    @Implementation
    protected static String decodeCode(String code) {
        if (code == null || !code.trim().startsWith("galratec1:")) return null;
        try {
            JSONObject o = new JSONObject(new String(Base64.getUrlDecoder().decode(code.trim().substring(10)), StandardCharsets.UTF_8));
            return str(o, "address") == null || str(o, "publicKey") == null ? null : o.toString();
        } catch (IllegalArgumentException | JSONException e) {
            return null;
        }
    }

    @Implementation
    protected static String qrCode(String text) {
        try {
            Map<EncodeHintType, Object> hints = new HashMap<>();
            hints.put(EncodeHintType.MARGIN, 0);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, hints);
            StringBuilder sb = new StringBuilder();
            for (int y = 0; y < m.getHeight(); y++) {
                if (y > 0) sb.append('\n');
                for (int x = 0; x < m.getWidth(); x++) sb.append(m.get(x, y) ? '1' : '0');
            }
            return sb.toString();
        } catch (com.google.zxing.WriterException e) {
            throw new IllegalArgumentException("No QR code for this text: " + e.getMessage(), e);
        }
    }

    @Implementation
    protected static boolean verifyRelease(String sums, String signature) {
        try {
            Signature v = Signature.getInstance("Ed25519");
            v.initVerify(ReleaseKey.publicKey());
            v.update(sums.getBytes(StandardCharsets.UTF_8));
            return v.verify(Base64.getDecoder().decode(signature.trim()));
        } catch (Exception | Error e) {
            return false;
        }
    }

    // ================= probes =================

    @Implementation
    protected static String probe(String request) {
        JSONObject out = new JSONObject();
        try {
            JSONObject r = new JSONObject(request);
            String doctorKey = str(r, "doctorKey");
            if (doctorKey == null) return out.put("online", JSONObject.NULL).toString();
            InetSocketAddress to = parseAddress(r.optString("address"), -1);
            List<Double> rtts = new ArrayList<>();
            JSONObject last = null;
            int sent = 4;
            if (to != null) {
                try (DatagramSocket s = new DatagramSocket(new InetSocketAddress(LOOPBACK, 0))) {
                    for (int seq = 1; seq <= sent; seq++) {
                        long t0 = System.nanoTime();
                        send(s, to, new JSONObject().put("t", "probe").put("doctorKey", doctorKey).put("seq", seq));
                        long deadline = t0 + 330_000_000L;
                        for (JSONObject m; (m = receive(s, (int) ((deadline - System.nanoTime()) / 1_000_000), to)) != null; ) {
                            if ("probe".equals(m.optString("t")) && m.optInt("seq", -1) == seq) {
                                rtts.add((System.nanoTime() - t0) / 1e6);
                                last = m;
                                break;
                            }
                        }
                    }
                }
            }
            return out.put("online", !rtts.isEmpty()).put("lossPct", round(100.0 * (sent - rtts.size()) / sent))
                .put("pingMs", rtts.isEmpty() ? JSONObject.NULL : round(median(rtts)))
                .put("steamMs", nul(last == null ? null : last.opt("steamMs")))
                .put("country", nul(last == null ? null : str(last, "country")))
                .put("colo", nul(last == null ? null : str(last, "colo"))).toString();
        } catch (JSONException | IOException e) {
            return "{\"online\":false,\"pingMs\":null,\"lossPct\":100,\"steamMs\":null,\"country\":null,\"colo\":null}";
        }
    }

    // ================= tunnel =================

    @Implementation
    protected static void attachService(GalratecVpnService s) {
        synchronized (L) { service = s; }
    }

    /** "{}" once the handshake has started (its outcome shows in status()), {"error": ...} otherwise. */
    @Implementation
    protected static String connect(String request) {
        JSONObject req;
        InetSocketAddress to;
        try {
            req = new JSONObject(request);
            to = parseAddress(req.optString("server"), req.optInt("port", -1));
        } catch (JSONException e) {
            return err("The connection request isn't valid JSON.");
        }
        if (to == null) return err("The server address \"" + req.optString("server") + "\" isn't host:port.");
        if (str(req, "serverKey") == null) return err("The server has no public key.");
        GalratecVpnService s;
        synchronized (L) { s = service; }
        if (s == null) return err("The VPN service isn't running.");
        ParcelFileDescriptor pfd;                 // asked outside the lock: the service builds its interface
        try { pfd = s.openTun(); } catch (Exception e) { return err("Android didn't set up the VPN interface: " + e.getMessage()); }
        if (pfd == null) return err("Android didn't set up the VPN interface.");
        DatagramSocket sock;
        try {
            sock = new DatagramSocket(new InetSocketAddress(LOOPBACK, 0));
        } catch (IOException e) {
            closeQuietly(pfd);
            return err("No UDP socket: " + e.getMessage());
        }
        String text = to.getHostString() + ":" + to.getPort();
        synchronized (L) {
            swapTun(pfd);
            boolean switching = tunnel != null;
            if (switching) endTunnel(true);
            JSONArray rl = req.optJSONArray("links");
            for (int i = 0; rl != null && i < rl.length(); i++) {
                JSONObject l = rl.optJSONObject(i);
                if (l != null && str(l, "name") != null) link(l.optString("name")).role = l.optString("role", "normal");
            }
            for (Link l : links.values()) l.resetMeasurements();
            tunnel = new Tunnel(req, to, text, sock);
            state = "connecting";
            error = null;
            event(switching ? "Switching to " + text : "Connecting to " + text);
            tunnel.start();
        }
        return "{}";
    }

    @Implementation
    protected static void disconnect() {
        synchronized (L) {
            swapTun(null);
            if (tunnel == null) return;
            endTunnel(true);
            state = "off";
            error = null;
            event("Disconnected");
        }
    }

    @Implementation
    protected static boolean isActive() {
        synchronized (L) { return !"off".equals(state); }
    }

    /** "{}" when the service handed back a new tun device, {"error": ...} otherwise. */
    @Implementation
    protected static String refreshDevice() {
        GalratecVpnService s;
        synchronized (L) {
            if (tunnel == null) return err("Not connected.");
            s = service;
        }
        if (s == null) return err("The VPN service isn't running.");
        ParcelFileDescriptor pfd;
        try { pfd = s.openTun(); } catch (Exception e) { return err("Android didn't set up the VPN interface: " + e.getMessage()); }
        if (pfd == null) return err("Android didn't set up the VPN interface.");
        synchronized (L) {
            if (tunnel == null) { closeQuietly(pfd); return err("Not connected."); }
            swapTun(pfd);
            event("VPN interface rebuilt");
        }
        return "{}";
    }

    @Implementation
    protected static void setTicket(String ticket) {
        synchronized (L) {
            if (tunnel == null) return;
            try { tunnel.req.put("ticket", ticket == null ? "" : ticket); } catch (JSONException ignored) { }
            if ("up".equals(state) || "reconnecting".equals(state)) {
                tunnel.sendHello();
                event("Ticket renewed");
            }
        }
    }

    @Implementation
    protected static void setLinks(String json) {
        synchronized (L) {
            for (Link l : links.values()) l.present = false;
            try {
                JSONArray a = new JSONArray(json);
                for (int i = 0; i < a.length(); i++) {
                    JSONObject o = a.getJSONObject(i);
                    link(o.getString("name")).present = true;   // handle and ipv4: one socket on loopback serves all
                }
            } catch (JSONException ignored) {
                // not a list of links: none present
            }
        }
    }

    @Implementation
    protected static void setLinkRole(String name, String role) {
        synchronized (L) {
            Link l = link(name);
            if (l.role.equals(role)) return;
            l.role = role;
            if (tunnel != null) event(name + " is now " + role);
        }
    }

    @Implementation
    protected static String status() {
        synchronized (L) {
            try {
                long now = now();
                Tunnel t = tunnel;
                boolean on = t != null && !"connecting".equals(state);
                JSONObject o = new JSONObject().put("state", state)
                    .put("server", t == null ? JSONObject.NULL : t.text)
                    .put("connectedSecs", on && t.upSince > 0 ? (now - t.upSince) / 1000 : JSONObject.NULL)
                    .put("pingMs", on && !t.rtts.isEmpty() ? round(mean(t.rtts)) : JSONObject.NULL)
                    .put("jitterMs", on && !t.rtts.isEmpty() ? round(jitter(t.rtts)) : JSONObject.NULL)
                    .put("lossPct", on && !t.outcomes.isEmpty() ? round(100.0 * count(t.outcomes, false) / t.outcomes.size()) : JSONObject.NULL);
                JSONArray ls = new JSONArray();
                for (Link l : links.values()) {
                    ls.put(new JSONObject().put("name", l.name).put("role", l.role).put("present", l.present)
                        .put("alive", t != null && l.present && l.alive(now))
                        .put("rttMs", l.rtts.isEmpty() ? JSONObject.NULL : round(mean(l.rtts)))
                        .put("wireBytes", l.wireBytes)
                        .put("firstShare", t == null || t.recent.isEmpty() ? 0.0
                            : Math.round(100.0 * count(t.recent, l.name) / t.recent.size()) / 100.0));
                }
                return o.put("links", ls).put("events", new JSONArray(events)).put("error", nul(error))
                    .put("inGame", false).put("planEndsSecs", JSONObject.NULL).put("notice", notice).toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** One link (transport) of the bond: presence from setLinks, role from the request and setLinkRole. */
    private static final class Link {
        final String name;
        String role = "normal";
        boolean present;
        long lastPong, wireBytes;
        int lost;                                   // pings lost since its last pong
        final ArrayDeque<Double> rtts = new ArrayDeque<>();

        Link(String name) { this.name = name; }

        boolean alive(long now) { return lastPong > 0 && now - lastPong < ALIVE_MS && lost < LINK_LOST_DEAD; }

        void resetMeasurements() { lastPong = 0; wireBytes = 0; lost = 0; rtts.clear(); }
    }

    private static Link link(String name) {
        return links.computeIfAbsent(name, Link::new);
    }

    /** A ping awaiting its pong: when it left (ms and ns) and over which link (null: none set). */
    private record Sent(long at, long nanos, Link via) { }

    /** One connection to a server: its socket, handshake and ping loop (a daemon thread). */
    private static final class Tunnel implements Runnable {
        final JSONObject req;
        final InetSocketAddress to;
        final String text;
        final DatagramSocket sock;
        final long started = now();
        volatile boolean stopped;
        long upSince, nextHello, nextPing;
        int seq, rr, lostInRow;
        final Map<Integer, Sent> out = new HashMap<>();           // pings awaiting their pong, by seq
        final ArrayDeque<Double> rtts = new ArrayDeque<>();
        final ArrayDeque<Boolean> outcomes = new ArrayDeque<>();
        final ArrayDeque<String> recent = new ArrayDeque<>();     // link names of the recent pings

        Tunnel(JSONObject req, InetSocketAddress to, String text, DatagramSocket sock) {
            this.req = req; this.to = to; this.text = text; this.sock = sock;
        }

        void start() { daemon("engine-stand-in-" + text, this); }

        public void run() {
            while (!stopped) {
                long wait;
                synchronized (L) {
                    if (stopped) return;
                    wait = tick(now());
                }
                try {
                    JSONObject m = receive(sock, (int) Math.max(1, Math.min(wait, 500)), to);
                    if (m != null) synchronized (L) { if (!stopped) handle(m, now()); }
                } catch (IOException closed) {
                    return;
                }
            }
        }

        /** Does what is due (hello, ping, counting losses); returns the ms until the next thing is due. */
        long tick(long now) {
            if ("connecting".equals(state)) {
                if (now - started >= HELLO_TIMEOUT_MS) {
                    fail("No answer from " + text + ".");
                    return 1;
                }
                if (now >= nextHello) { sendHello(); nextHello = now + HELLO_RETRY_MS; }
                return Math.min(nextHello, started + HELLO_TIMEOUT_MS) - now;
            }
            for (Iterator<Sent> it = out.values().iterator(); it.hasNext(); ) {
                Sent o = it.next();
                if (now - o.at < PING_LOST_MS) continue;
                it.remove();
                outcome(false);
                if (o.via != null) o.via.lost++;
                if (++lostInRow >= LOST_TO_RECONNECT && "up".equals(state)) {
                    state = "reconnecting";
                    nextHello = now;
                    event("No answer from " + text + "; reconnecting");
                }
            }
            if ("reconnecting".equals(state) && now >= nextHello) { sendHello(); nextHello = now + 2 * HELLO_RETRY_MS; }
            if (now >= nextPing) { sendPing(now); nextPing = now + PING_EVERY_MS; }
            long next = nextPing;
            if ("reconnecting".equals(state)) next = Math.min(next, nextHello);
            for (Sent o : out.values()) next = Math.min(next, o.at + PING_LOST_MS);
            return next - now;
        }

        void handle(JSONObject m, long now) {
            switch (m.optString("t")) {
                case "welcome" -> {
                    notice = m.optLong("notice", notice);
                    if ("connecting".equals(state)) { state = "up"; upSince = nextPing = now; event("Connected to " + text); }
                    else if ("reconnecting".equals(state)) backUp();
                }
                case "denied" -> fail(str(m, "message") != null ? str(m, "message") : "The server refused the connection.");
                case "pong" -> {
                    Sent o = out.remove(m.optInt("seq", -1));
                    if (o == null) return;                          // late or unknown: already counted lost
                    double rtt = (System.nanoTime() - o.nanos) / 1e6;
                    push(rtts, rtt, RTT_WINDOW);
                    outcome(true);
                    lostInRow = 0;
                    if (o.via != null) { o.via.lastPong = now; o.via.lost = 0; push(o.via.rtts, rtt, 5); }
                    if (m.has("notice")) notice = m.optLong("notice", notice);
                    if ("reconnecting".equals(state)) backUp();
                }
                default -> { }
            }
        }

        void backUp() {
            state = "up";
            lostInRow = 0;
            event("Reconnected to " + text);
        }

        void sendHello() {
            try {
                JSONObject h = new JSONObject().put("t", "hello").put("serverKey", req.optString("serverKey"))
                    .put("publicKey", req.optString("publicKey")).put("ticket", req.optString("ticket"))
                    .put("invite", req.optString("invite")).put("name", req.optString("name"));
                if (str(req, "code") != null) h.put("code", req.optString("code"));
                send(sock, to, h);
            } catch (JSONException | IOException ignored) {
                // a lost hello is retried
            }
        }

        /** Round robin over the present normal links; backups (and all present links) only when no normal one works. */
        void sendPing(long now) {
            List<Link> present = new ArrayList<>(), normal = new ArrayList<>();
            for (Link l : links.values()) if (l.present) { present.add(l); if (!"backup".equals(l.role)) normal.add(l); }
            boolean normalWorks = false;
            for (Link l : normal) normalWorks |= l.lost < LINK_LOST_DEAD;
            List<Link> pool = normalWorks ? normal : present;
            Link via = pool.isEmpty() ? null : pool.get(rr++ % pool.size());
            int n = ++seq;
            try {
                int bytes = send(sock, to, new JSONObject().put("t", "ping").put("seq", n).put("link", via == null ? "default" : via.name));
                out.put(n, new Sent(now, System.nanoTime(), via));
                if (via != null) via.wireBytes += bytes;
                push(recent, via == null ? "" : via.name, WINDOW);
            } catch (JSONException | IOException e) {
                outcome(false);
            }
        }

        void outcome(boolean ok) { push(outcomes, ok, WINDOW); }

        /** Ends the session on its own (denied, no answer): state off with the error. */
        void fail(String message) {
            endTunnel(false);
            swapTun(null);
            state = "off";
            error = message;
            event(message);
        }
    }

    /** Stops the running session (under L); with bye, tells the server first. */
    private static void endTunnel(boolean bye) {
        Tunnel t = tunnel;
        if (t == null) return;
        tunnel = null;
        t.stopped = true;
        if (bye) {
            try { send(t.sock, t.to, new JSONObject().put("t", "bye").put("publicKey", t.req.optString("publicKey"))); }
            catch (JSONException | IOException ignored) { }
        }
        t.sock.close();
    }

    /** Takes a new tun descriptor (or none), closing the one held before. */
    private static void swapTun(ParcelFileDescriptor pfd) {
        if (tun != null && tun != pfd) closeQuietly(tun);
        tun = pfd;
    }

    private static void event(String text) {
        push(events, LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")) + " " + text, 50);
    }

    // ================= sharing =================

    private static Share share;
    private static Nearby nearby;
    private static boolean proxyOn;
    private static JSONArray lans = new JSONArray();

    @Implementation
    protected static String shareStart(String name, String lansJson) {
        synchronized (L) {
            shareNetworksLocked(lansJson);
            if (lans.length() == 0) return err("No local network to share on.");
            if (share != null) share.stop();
            try {
                share = new Share(name, String.format("%06d", RANDOM.nextInt(1_000_000)));
                return new JSONObject().put("code", share.code).toString();
            } catch (IOException | JSONException e) {
                share = null;
                return err("The share couldn't start: " + e.getMessage());
            }
        }
    }

    @Implementation
    protected static void shareStop() {
        synchronized (L) {
            if (share != null) share.stop();
            share = null;
        }
    }

    @Implementation
    protected static String shareStatus() {
        synchronized (L) {
            try {
                long now = now();
                JSONArray devices = new JSONArray(), near = new JSONArray();
                if (share != null) {
                    share.devices.values().removeIf(d -> now - d.seen > DEVICE_TTL_MS);
                    for (Device d : share.devices.values())
                        devices.put(new JSONObject().put("address", d.address).put("via", d.via)
                            .put("up", d.up).put("down", d.down).put("connections", 1));
                }
                if (nearby != null) {
                    nearby.seen.values().removeIf(o -> now - o.optLong("_seen") > NEARBY_TTL_MS);
                    for (JSONObject o : nearby.seen.values())
                        near.put(new JSONObject().put("name", o.optString("name")).put("address", o.optString("address"))
                            .put("port", o.optInt("port")).put("key", o.optString("key")));
                }
                return new JSONObject().put("devices", devices).put("nearby", near)
                    .put("proxy", proxyOn ? proxyAddress() : JSONObject.NULL).toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Implementation
    protected static void shareForget(String device) {
        synchronized (L) {
            if (share == null) return;
            Device d = share.devices.remove(device);
            if (d != null) share.forgotten.add(d.publicKey);
        }
    }

    @Implementation
    protected static void shareNearby(boolean on) {
        synchronized (L) {
            if (!on) {
                if (nearby != null) nearby.sock.close();
                nearby = null;
            } else if (nearby == null) {
                for (int port = ANNOUNCE_PORT; port <= ANNOUNCE_PORT + 1 && nearby == null; port++) {
                    try { nearby = new Nearby(port); } catch (IOException taken) { /* try the next port */ }
                }
            }
        }
    }

    @Implementation
    protected static void shareNetworks(String lansJson) {
        synchronized (L) { shareNetworksLocked(lansJson); }
    }

    @Implementation
    protected static String proxyStart(String lansJson) {
        synchronized (L) {
            shareNetworksLocked(lansJson);
            if (lans.length() == 0) return err("No local network for the proxy.");
            proxyOn = true;
            try { return new JSONObject().put("proxy", proxyAddress()).toString(); }
            catch (JSONException e) { throw new IllegalStateException(e); }
        }
    }

    @Implementation
    protected static void proxyStop() {
        synchronized (L) { proxyOn = false; }
    }

    private static void shareNetworksLocked(String json) {
        try { lans = new JSONArray(json); } catch (JSONException | NullPointerException e) { lans = new JSONArray(); }
    }

    /** The first local network's address with the proxy port; "" while there is none. */
    private static String proxyAddress() {
        JSONObject first = lans.optJSONObject(0);
        return first == null || str(first, "address") == null ? "" : first.optString("address") + ":" + PROXY_PORT;
    }

    /** The local network (address/prefix) holding ip, or "loopback". */
    private static String via(InetAddress ip) {
        byte[] b = ip.getAddress();
        for (int i = 0; i < lans.length(); i++) {
            JSONObject n = lans.optJSONObject(i);
            try {
                byte[] a = InetAddress.getByName(n.getString("address")).getAddress();
                int prefix = n.optInt("prefix", 32);
                if (a.length != b.length) continue;
                boolean in = true;
                for (int bit = 0; bit < prefix && in; bit++)
                    in = ((a[bit / 8] ^ b[bit / 8]) & (0x80 >> (bit % 8))) == 0;
                if (in) return n.getString("address") + "/" + prefix;
            } catch (Exception skip) { /* not an IP network */ }
        }
        return ip.isLoopbackAddress() ? "loopback" : ip.getHostAddress();
    }

    /** A device that joined this share with its code. */
    private static final class Device {
        final String address, publicKey, via;
        long up, down, seen = now();
        Device(String address, String publicKey, String via) { this.address = address; this.publicKey = publicKey; this.via = via; }
    }

    /** This device's share: a UDP endpoint on loopback answering hello/ping/bye, announced every second. */
    private static final class Share {
        final String name, code, key;
        final DatagramSocket sock;
        final Map<String, Device> devices = new LinkedHashMap<>();
        final Set<String> forgotten = new HashSet<>();
        volatile boolean stopped;

        Share(String name, String code) throws IOException, JSONException {
            this.name = name;
            this.code = code;
            this.key = new JSONObject(newKeypair()).getString("publicKey");
            sock = new DatagramSocket(new InetSocketAddress(LOOPBACK, 0));
            serve("share-stand-in-rx", sock, (m, p) -> {
                synchronized (L) { if (!stopped) answer(m, (InetSocketAddress) p.getSocketAddress(), p.getLength()); }
            });
            daemon("share-stand-in-announce", this::announce);
        }

        void stop() { stopped = true; sock.close(); }

        void announce() {
            while (!stopped) {
                try {
                    JSONObject a = new JSONObject().put("name", name).put("address", LOOPBACK.getHostAddress())
                        .put("port", sock.getLocalPort()).put("key", key);
                    for (int p = ANNOUNCE_PORT; p <= ANNOUNCE_PORT + 1; p++) send(sock, new InetSocketAddress(LOOPBACK, p), a);
                } catch (JSONException | IOException ignored) { /* nobody listening */ }
                try { Thread.sleep(1000); } catch (InterruptedException e) { return; }
            }
        }

        void answer(JSONObject m, InetSocketAddress from, int len) throws JSONException, IOException {
            String addr = from.getAddress().getHostAddress() + ":" + from.getPort();
            Device d = devices.get(addr);
            switch (m.optString("t")) {
                case "hello" -> {
                    String pub = m.optString("publicKey");
                    JSONObject reply;
                    if (!key.equals(m.optString("serverKey"))) reply = denied("Wrong share key: look for the share again.");
                    else if (forgotten.contains(pub)) reply = denied("This device was disconnected from the share.");
                    else if (!code.equals(m.optString("invite")) && !code.equals(m.optString("code")) && !code.equals(m.optString("ticket")))
                        reply = denied("Wrong share code.");
                    else {
                        if (d == null) devices.put(addr, d = new Device(addr, pub, via(from.getAddress())));
                        reply = new JSONObject().put("t", "welcome").put("notice", notice);
                    }
                    int n = send(sock, from, reply);
                    if (d != null) { d.up += len; d.down += n; d.seen = now(); }
                }
                case "ping" -> {
                    if (d == null) return;
                    d.up += len;
                    d.down += send(sock, from, new JSONObject().put("t", "pong").put("seq", m.opt("seq")).put("notice", notice));
                    d.seen = now();
                }
                case "bye" -> devices.remove(addr);
                default -> { }
            }
        }
    }

    /** Listener for share announcements on the well-known loopback port. */
    private static final class Nearby {
        final DatagramSocket sock;
        final Map<String, JSONObject> seen = new LinkedHashMap<>();

        Nearby(int port) throws IOException {
            sock = new DatagramSocket(new InetSocketAddress(LOOPBACK, port));
            serve("nearby-stand-in", sock, (o, p) -> {
                if (str(o, "name") == null || str(o, "key") == null || o.optInt("port") <= 0) return;
                if (str(o, "address") == null) o.put("address", p.getAddress().getHostAddress());
                o.put("_seen", now());
                synchronized (L) { seen.put(o.getString("address") + ":" + o.getInt("port"), o); }
            });
        }
    }

    // ================= reset between tests =================

    /**
     * Stops everything and forgets all state. Robolectric keeps static state between the tests of
     * one sandbox and calls no @Resetter of a shadow registered this way: call it in @After.
     */
    public static void reset() {
        synchronized (L) {
            endTunnel(true);
            swapTun(null);
            shareStop();
            shareNearby(false);
            proxyOn = false;
            lans = new JSONArray();
            service = null;
            state = "off";
            error = null;
            notice = 0;
            events.clear();
            links.clear();
        }
    }

    // ================= helpers =================

    private static long now() { return System.nanoTime() / 1_000_000; }

    /** A present, non-empty, non-null string field, else null. */
    private static String str(JSONObject o, String key) {
        return o.isNull(key) || o.optString(key).isEmpty() ? null : o.optString(key);
    }

    private static Object nul(Object v) { return v == null ? JSONObject.NULL : v; }

    private static String err(String message) {
        try { return new JSONObject().put("error", message).toString(); }
        catch (JSONException e) { throw new IllegalStateException(e); }
    }

    private static JSONObject denied(String message) throws JSONException {
        return new JSONObject().put("t", "denied").put("message", message);
    }

    /** host:port ([v6]:port too); a port given separately replaces the address's own. Null when unusable. */
    static InetSocketAddress parseAddress(String address, int port) {
        if (address == null) return null;
        String host = address.trim();
        int colon = host.lastIndexOf(':');
        if (colon > 0 && (host.indexOf(':') == colon || host.startsWith("["))) {
            if (port <= 0) {
                try { port = Integer.parseInt(host.substring(colon + 1)); } catch (NumberFormatException e) { return null; }
            }
            host = host.substring(0, colon);
        }
        if (host.startsWith("[") && host.endsWith("]")) host = host.substring(1, host.length() - 1);
        if (host.isEmpty() || port <= 0 || port > 65535) return null;
        try { return new InetSocketAddress(InetAddress.getByName(host), port); } catch (IOException e) { return null; }
    }

    /** Sends one JSON datagram; returns its size in bytes. */
    private static int send(DatagramSocket s, SocketAddress to, JSONObject m) throws IOException {
        byte[] b = m.toString().getBytes(StandardCharsets.UTF_8);
        s.send(new DatagramPacket(b, b.length, to));
        return b.length;
    }

    /** The next JSON datagram from `from` within timeoutMs, or null on timeout. */
    private static JSONObject receive(DatagramSocket s, int timeoutMs, InetSocketAddress from) throws IOException {
        byte[] buf = new byte[65_535];
        long deadline = System.nanoTime() + timeoutMs * 1_000_000L;
        while (true) {
            int left = (int) ((deadline - System.nanoTime()) / 1_000_000);
            if (left <= 0) return null;
            s.setSoTimeout(left);
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                s.receive(p);
            } catch (SocketTimeoutException e) {
                return null;
            }
            if (!p.getSocketAddress().equals(from)) continue;
            try {
                return new JSONObject(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
            } catch (JSONException garbage) {
                // not one JSON object: skipped
            }
        }
    }

    private interface Handler { void on(JSONObject m, DatagramPacket p) throws JSONException, IOException; }

    /** A daemon thread handing each JSON datagram on s to h until s closes; garbage is dropped. */
    private static void serve(String name, DatagramSocket s, Handler h) {
        daemon(name, () -> {
            byte[] buf = new byte[65_535];
            while (!s.isClosed()) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                try {
                    s.receive(p);
                    h.on(new JSONObject(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8)), p);
                } catch (JSONException | IOException dropped) {
                    // not JSON, or an answer not sent: the peer retries; a closed socket ends the loop
                }
            }
        });
    }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private static void closeQuietly(ParcelFileDescriptor pfd) {
        try { pfd.close(); } catch (IOException | RuntimeException ignored) { }
    }

    private static <T> void push(ArrayDeque<T> q, T v, int max) {
        q.addLast(v);
        while (q.size() > max) q.removeFirst();
    }

    private static <T> int count(Collection<T> xs, T v) { return (int) xs.stream().filter(v::equals).count(); }

    private static double mean(Collection<Double> xs) { return xs.stream().mapToDouble(d -> d).average().orElse(0); }

    /** Mean absolute difference of consecutive samples (0 with fewer than two). */
    private static double jitter(Collection<Double> xs) {
        Double[] a = xs.toArray(new Double[0]);
        double s = 0;
        for (int i = 1; i < a.length; i++) s += Math.abs(a[i] - a[i - 1]);
        return a.length < 2 ? 0 : s / (a.length - 1);
    }

    private static double median(List<Double> xs) {
        double[] s = xs.stream().mapToDouble(d -> d).sorted().toArray();
        return (s[(s.length - 1) / 2] + s[s.length / 2]) / 2;
    }

    private static double round(double v) { return Math.round(v * 10) / 10.0; }
}
