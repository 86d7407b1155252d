/*
 * Stand-in (test class path only, not the product's relay): Galratec's relay servers as the engine
 * stand-in talks to them. One UDP responder per server, on 127.0.0.1 at the port of the server's
 * address, one UTF-8 JSON object per datagram: probe (answered after the server's delay_ms when the
 * doctor key matches), hello (welcome or denied: server key, then a panel ticket, an unspent invite
 * or a key admitted before), ping (pong after delay_ms), bye (no answer). Servers come from
 * stubs/panel-data.json unless given; notice ids come from the running PanelStandIn.
 */
package app.galratec;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RelayStandIn {
    private final List<DatagramSocket> sockets = new ArrayList<>();
    private final List<Thread> threads = new ArrayList<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "relay-stand-in-timer"); t.setDaemon(true); return t;
    });

    /** One server's socket and its invite/admission state. */
    private static final class Server {
        final JSONObject data;
        final DatagramSocket socket;
        final Set<String> invites = new HashSet<>(), spent = new HashSet<>(), admitted = new HashSet<>();

        Server(JSONObject data, DatagramSocket socket) {
            this.data = data;
            this.socket = socket;
            JSONArray list = data.optJSONArray("invites");
            for (int i = 0; list != null && i < list.length(); i++) invites.add(list.optString(i));
        }
    }

    /** Start responders for every server in the data file (panel servers and own relays). */
    public static RelayStandIn start() throws Exception {
        return start(PanelStandIn.data().getJSONArray("servers"));
    }

    /** Start one responder per server object (keys as in panel-data.json). */
    public static RelayStandIn start(JSONArray servers) throws IOException, JSONException {
        RelayStandIn relay = new RelayStandIn();
        try {
            for (int i = 0; i < servers.length(); i++) relay.listen(servers.getJSONObject(i));
        } catch (IOException | JSONException | RuntimeException e) {
            relay.stop();
            throw e;
        }
        return relay;
    }

    /** Close every socket and wait for its thread, so the ports are free again on return. */
    public void stop() {
        sockets.forEach(DatagramSocket::close);
        timer.shutdownNow();
        for (Thread thread : threads) {
            try {
                thread.join(1_000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private void listen(JSONObject data) throws IOException, JSONException {
        String address = data.getString("address");
        int port = Integer.parseInt(address.substring(address.lastIndexOf(':') + 1));
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        sockets.add(socket);
        Server server = new Server(data, socket);
        Thread thread = new Thread(() -> receive(server), "relay-stand-in-" + port);
        thread.setDaemon(true);
        threads.add(thread);
        thread.start();
    }

    private void receive(Server server) {
        byte[] buffer = new byte[65_535];
        while (!server.socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                server.socket.receive(packet);
                answer(server, new JSONObject(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8)),
                    packet.getSocketAddress());
            } catch (JSONException notJson) {
                // not one JSON object: dropped, as a relay drops garbage
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void answer(Server server, JSONObject m, SocketAddress from) throws JSONException {
        long delay = server.data.optLong("delay_ms");
        switch (m.optString("t")) {
            case "probe" -> {
                String doctorKey = server.data.optString("doctor_key");
                if (!doctorKey.isEmpty() && doctorKey.equals(m.optString("doctorKey")))
                    later(server, from, delay, new JSONObject().put("t", "probe").put("seq", m.opt("seq"))
                        .put("country", server.data.opt("country")).put("colo", server.data.opt("colo"))
                        .put("steamMs", server.data.opt("steam_ms")));
            }
            case "hello" -> send(server, from, hello(server, m));
            case "ping" -> later(server, from, delay, new JSONObject().put("t", "pong").put("seq", m.opt("seq"))
                .put("notice", PanelStandIn.latestNotice()));
            default -> { }  // "bye" and anything else: no answer
        }
    }

    private JSONObject hello(Server server, JSONObject m) throws JSONException {
        String ticket = m.optString("ticket"), invite = m.optString("invite"), key = m.optString("publicKey");
        if (!server.data.optString("public_key").equals(m.optString("serverKey")))
            return denied("Wrong server key: this code or server list is out of date.");
        synchronized (server) {
            boolean welcome = (!ticket.isEmpty() && PanelStandIn.ticketValid(ticket)) || server.admitted.contains(key);
            if (!welcome && !invite.isEmpty() && server.invites.remove(invite)) {
                server.spent.add(invite);
                server.admitted.add(key);
                welcome = true;
            }
            if (welcome) return new JSONObject().put("t", "welcome").put("notice", PanelStandIn.latestNotice());
            if (!invite.isEmpty())
                return denied(server.spent.contains(invite) ? "This invite was already used." : "This invite isn't valid for this server.");
            return denied(ticket.isEmpty() ? "No ticket or invite: sign in to the panel or use an invite code."
                : "The ticket has expired or isn't valid: refresh the account.");
        }
    }

    private static JSONObject denied(String message) throws JSONException {
        return new JSONObject().put("t", "denied").put("message", message);
    }

    private void later(Server server, SocketAddress to, long delayMs, JSONObject message) {
        try {
            timer.schedule(() -> send(server, to, message), delayMs, TimeUnit.MILLISECONDS);
        } catch (java.util.concurrent.RejectedExecutionException stopped) {
            // stopped meanwhile
        }
    }

    private static void send(Server server, SocketAddress to, JSONObject message) {
        byte[] bytes = message.toString().getBytes(StandardCharsets.UTF_8);
        try {
            server.socket.send(new DatagramPacket(bytes, bytes.length, to));
        } catch (IOException closed) {
            // stopped meanwhile
        }
    }
}
