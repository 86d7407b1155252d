/*
 * Connects the app to the native core over JSON strings. refresh() parses the core's status and
 * publishes it through read-only StateFlows, along with the last error and a rolling ping history.
 * request() builds the connect parameters from the server, the settings, the keys held in Store
 * and any share join in progress. probe() and probeAll() ask the core for a probe answer for each
 * server and keep a per-id cache. start() sends actions to GalratecVpnService.
 */
package app.galratec

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

/** The double at [key], null when missing, JSON null or not a number. */
fun JSONObject.optDoubleOrNull(key: String): Double? =
    if (has(key) && !isNull(key)) optDouble(key).takeIf { !it.isNaN() } else null

/**
 * Kotlin side of the native core: a status()/request() JSON protocol over
 * JNI plus a cache of the latest probe answer per server.
 */
object Connection {
    @Volatile
    var serverId: String? = null

    private val _status = MutableStateFlow(Status())
    val status: StateFlow<Status> = _status

    /** Rolling window of the last 60 ping samples. */
    private val _pingHistory = MutableStateFlow<List<Double?>>(List(60) { null })
    val pingHistory: StateFlow<List<Double?>> = _pingHistory

    /** Doctor-probe cache, server id -> latest answer. */
    private val _probes = MutableStateFlow<Map<String, Probe>>(emptyMap())
    val probes: StateFlow<Map<String, Probe>> = _probes

    /** Last error reported by the core or set by the app. */
    private val _lastError = MutableStateFlow<String?>(null)
    val lastError: StateFlow<String?> = _lastError

    fun refresh(): Status {
        // A null answer from Native.status() becomes a default Status(), so callers always get a
        // value.
        val s = Native.status()?.let(::parseStatus) ?: Status()
        _status.value = s
        // A status without an error leaves the earlier lastError in place. Only setError() clears
        // it, and reset() does not touch it.
        if (s.error != null) _lastError.value = s.error
        // The ping is recorded only while connected, and null otherwise. takeLast(60) keeps the
        // window fixed: 60 entries plus one new sample gives 61, and the oldest is dropped.
        _pingHistory.update { (it + if (s.connected) s.pingMs else null).takeLast(60) }
        return s
    }

    fun setError(error: String?) {
        _lastError.value = error
    }

    /**
     * Clears status and ping history only. The probe cache and lastError are kept.
     */
    fun reset() {
        _status.value = Status()
        _pingHistory.value = List(60) { null }
    }

    fun request(server: Server, settings: Settings, capReached: Boolean): String {
        // Example: bond on with the cap not yet reached gives "normal". Bond on with the cap
        // reached, or bond off, gives "backup".
        val mobileRole = if (settings.bond && !capReached) "normal" else "backup"
        // Builds one entry for each name in Links.ALL. Only Links.MOBILE gets the computed role;
        // every other link is "normal".
        val links = JSONArray(Links.ALL.map { name ->
            JSONObject()
                .put("name", name)
                .put("role", if (name == Links.MOBILE) mobileRole else "normal")
        })
        val params = JSONObject()
            .put("server", server.address)
            .put("serverKey", server.publicKey)
            .put("privateKey", Store.privateKey)
            .put("publicKey", Store.publicKey)
            .put("invite", server.invite ?: "")
            // The account ticket is only sent for panel servers.
            .put("ticket", if (server.panelId != null) Store.account.value?.ticket ?: "" else "")
            .put("name", deviceName())
            .put("links", links)
            .put("killSwitch", settings.killSwitch)
        // When joining a share, pin the tunnel to the share's port and DNS.
        Sharing.joining?.takeIf { server.id == Sharing.JOIN_ID }?.let { join ->
            params.put("port", join.first.port)
            params.put("dns", JSONArray(listOf(Sharing.SHARE_DNS)))
        }
        return params.toString()
    }

    /**
     * Runs on Dispatchers.IO. A null native answer is recorded as Probe(online = false). Each call
     * replaces the cached entry for that server id.
     */
    suspend fun probe(server: Server): Probe = withContext(Dispatchers.IO) {
        val raw = JSONObject()
            .put("address", server.address)
            .put("doctorKey", server.doctorKey ?: JSONObject.NULL)
            .toString()
        val answer = Native.probe(raw)?.let(::parseProbe) ?: Probe(online = false)
        _probes.update { it + (server.id to answer) }
        answer
    }

    suspend fun probeAll(servers: List<Server>): Map<String, Probe> = coroutineScope {
        // All probes run concurrently. If two servers share an id, toMap keeps the later one in
        // list order, while the cache keeps whichever probe finished last.
        servers.map { s -> async { s.id to probe(s) } }.awaitAll().toMap()
    }

    /**
     * Example: "Pixel 7 Pro" becomes "pixel 7 pro", then "pixel-7-pro". If nothing is left after
     * trimming dashes, the name falls back to "android".
     */
    fun deviceName(): String =
        (Build.MODEL ?: "android").lowercase()
            .replace(Regex("[^a-z0-9._-]+"), "-")
            .trim('-')
            .take(32)
            .ifEmpty { "android" }

    fun start(context: Context, action: String) {
        val intent = Intent(context, GalratecVpnService::class.java).setAction(action)
        // Only CONNECT is started as a foreground service. Every other action goes through
        // startService().
        if (action == GalratecVpnService.CONNECT) {
            ContextCompat.startForegroundService(context, intent)
        } else {
            context.startService(intent)
        }
    }

    private fun parseStatus(raw: String): Status {
        val o = JSONObject(raw)

        val arr = o.optJSONArray("links")
        val links = if (arr == null) emptyList() else buildList {
            for (i in 0 until arr.length()) {
                val l = arr.getJSONObject(i)
                add(
                    LinkView(
                        name = l.getString("name"),
                        role = l.optString("role", "normal"),
                        present = l.optBoolean("present"),
                        alive = l.optBoolean("alive"),
                        rttMs = l.optDoubleOrNull("rttMs"),
                        wireBytes = l.optLong("wireBytes"),
                        firstShare = l.optDouble("firstShare", 0.0),
                    )
                )
            }
        }
        val ev = o.optJSONArray("events")
        val events = if (ev == null) emptyList() else (0 until ev.length()).map { ev.getString(it) }
        return Status(
            state = o.optString("state", "off"),
            server = o.optStringOrNull("server"),
            connectedSecs = if (o.isNull("connectedSecs")) null else o.optLong("connectedSecs"),
            pingMs = o.optDoubleOrNull("pingMs"),
            jitterMs = o.optDoubleOrNull("jitterMs"),
            lossPct = o.optDoubleOrNull("lossPct"),
            links = links,
            events = events,
            error = o.optStringOrNull("error"),
            inGame = o.optBoolean("inGame"),
            planEndsSecs = if (o.isNull("planEndsSecs")) null else o.optLong("planEndsSecs"),
            notice = o.optLong("notice", 0L),
        )
    }

    private fun parseProbe(raw: String): Probe {
        val o = JSONObject(raw)
        return Probe(
            online = if (o.isNull("online")) null else o.getBoolean("online"),
            pingMs = o.optDoubleOrNull("pingMs"),
            lossPct = o.optDoubleOrNull("lossPct"),
            steamMs = o.optDoubleOrNull("steamMs"),
            country = o.optStringOrNull("country"),
            colo = o.optStringOrNull("colo"),
        )
    }
}
