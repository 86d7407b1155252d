package app.galratec

import android.content.Context
import android.net.wifi.WifiManager
import android.net.wifi.p2p.WifiP2pManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.net.Inet4Address
import java.net.NetworkInterface
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sharing state: the share code, the join proxy, the phone's own Wi-Fi
 * network, and the devices and nearby shares the engine reports.
 *
 * - **Local-only networks.** CIDRs for every live interface except loopback,
 *   tunnels and mobile data, handed to the engine when sharing or the proxy
 *   starts, and again whenever they change.
 */
object Sharing {
    private val _state = MutableStateFlow(ShareState())
    val state: StateFlow<ShareState> = _state
    private var lastNetworks = ""
    private var p2p: Pair<WifiP2pManager, WifiP2pManager.Channel>? = null

    /** Local IPv4 networks as a JSON array of address and prefix, leaving out
     *  loopback, tunnel and mobile-data interfaces. */
    fun localNetworks(): String {
        val nets = JSONArray()
        // An exception ends the scan early but keeps the entries already added; with none, the
        // result is "[]".
        runCatching {
            for (nic in NetworkInterface.getNetworkInterfaces()) {
                if (!nic.isUp || nic.isLoopback) continue
                val name = nic.name
                // The tun prefix is for tunnels; rmnet and ccmni are for mobile data.
                if (name.startsWith("tun") || name.startsWith("rmnet") ||
                    name.startsWith("ccmni")
                ) continue
                for (a in nic.interfaceAddresses) {
                    val addr = a.address
                    if (addr !is Inet4Address) continue
                    nets.put(JSONObject().put("address", addr.hostAddress)
                        .put("prefix", a.networkPrefixLength))
                }
            }
        }
        return nets.toString()
    }

    private fun shareName(): String {
        val maker = Build.MANUFACTURER.replaceFirstChar { it.uppercase() }
        // A lowercase first letter is capitalized. trim drops the space when either part is empty,
        // and the name is cut to 40 characters.
        return "$maker ${Build.MODEL}".trim().take(40)
    }

    fun share(on: Boolean) {
        if (!on) {
            Native.shareStop()
            _state.update { it.copy(code = null, error = null) }
            return
        }
        // A null result becomes "{}". optString then gives "" for both keys, and takeIf turns that
        // into null, so code and error are both cleared.
        val r = JSONObject(Native.shareStart(shareName(), localNetworks()) ?: "{}")
        _state.update {
            it.copy(code = r.optString("code").takeIf(String::isNotEmpty),
                error = r.optString("error").takeIf(String::isNotEmpty))
        }
    }

    fun proxy(on: Boolean) {
        if (!on) {
            Native.proxyStop()
            _state.update { it.copy(proxy = null, error = null) }
            return
        }
        val r = JSONObject(Native.proxyStart(localNetworks()) ?: "{}")
        _state.update {
            it.copy(proxy = r.optString("proxy").takeIf(String::isNotEmpty),
                error = r.optString("error").takeIf(String::isNotEmpty))
        }
    }

    fun forget(device: String) {
        Native.shareForget(device)
        refresh()
    }

    /** Turns the engine's watch for nearby shares on or off. */
    fun watchNearby(on: Boolean) = Native.shareNearby(on)

    fun refresh() {
        // Report the local networks when they changed, then read devices,
        // nearby shares and the proxy back from the engine.
        if (_state.value.code != null || _state.value.proxy != null) {
            val nets = localNetworks()
            // Networks go to the engine only while a share or proxy runs, and only when the JSON
            // text differs from the last one sent.
            if (nets != lastNetworks) {
                lastNetworks = nets
                Native.shareNetworks(nets)
            }
        }
        // A failed or unparsable status read returns before touching the state, so devices and
        // nearby shares keep their last values.
        val s = runCatching { JSONObject(Native.shareStatus() ?: "{}") }.getOrNull() ?: return
        val devices = s.optJSONArray("devices")?.let { a ->
            (0 until a.length()).map { a.getJSONObject(it) }.map { o ->
                SharedDevice(o.optString("address"), o.optString("via"),
                    o.optLong("up"), o.optLong("down"), o.optInt("connections"))
            }
        }.orEmpty()
        val nearby = s.optJSONArray("nearby")?.let { a ->
            (0 until a.length()).map { a.getJSONObject(it) }.map { o ->
                NearbyShare(o.optString("name"), o.optString("address"),
                    o.optInt("port"), o.optString("key"))
            }
        }.orEmpty()
        // isNull is true for both a missing key and a JSON null.
        val proxy = if (s.isNull("proxy")) null else s.optString("proxy")
        _state.update {
            // The proxy is only updated while one is running.
            it.copy(proxy = if (it.proxy != null && proxy != null) proxy else it.proxy,
                devices = devices, nearby = nearby)
        }
    }

    // ---------------- Joining a share ----------------
    //
    // A join is a nearby share and the code it was joined with; joinServer
    // turns it into the Server the engine connects to.

    @Volatile var joining: Pair<NearbyShare, String>? = null
        private set

    /** Id of the Server built for a join. */
    const val JOIN_ID = "share"

    const val SHARE_DNS = "10.88.0.1"

    fun join(share: NearbyShare, code: String) { joining = share to code }

    /** Clears the join. */
    fun leave() { joining = null }

    /** The Server the engine connects to, or null when nothing is joined. */
    fun joinServer(): Server? = joining?.let { (share, code) ->
        Server(JOIN_ID, share.name, share.address, share.key,
            doctorKey = null, invite = code)
    }

    /** The one WifiP2p manager and channel, created on first use and reused
     *  after, the retry included. */
    private fun manager(context: Context): Pair<WifiP2pManager, WifiP2pManager.Channel>? {
        // The cached pair is returned, so the BUSY retry and later stops use the same channel.
        p2p?.let { return it }
        val m = context.getSystemService(WifiP2pManager::class.java) ?: return null
        val c = m.initialize(context.applicationContext, Looper.getMainLooper(), null) ?: return null
        val pair = m to c
        p2p = pair
        return pair
    }

    /**
     * Start or stop the phone's local Wi-Fi network.
     */
    fun network(context: Context, on: Boolean) {
        val (m, c) = manager(context) ?: run {
            _state.update { it.copy(
                error = "This phone can't create a Wi-Fi network of its own.") }
            return
        }
        if (!on) {
            m.removeGroup(c, null)
            _state.update { it.copy(network = null, wifiOff = false) }
            return
        }
        // The group needs Wi-Fi on; with it off, ask the user to turn it on.
        val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE)
            as? WifiManager
        // A null WifiManager makes this false, so creation still goes ahead; only a known-off
        // Wi-Fi stops it.
        if (wm?.isWifiEnabled == false) {
            _state.update { it.copy(wifiOff = true, error =
                "Turn Wi-Fi on first: the phone's own network uses it, without joining any network.") }
            return
        }
        // An earlier error or Wi-Fi prompt is cleared before the new attempt.
        _state.update { it.copy(error = null, wifiOff = false) }
        createGroup(m, c, retry = true)
    }

    /** Creates the group. On BUSY it removes any group and retries once. */
    private fun createGroup(
        m: WifiP2pManager, c: WifiP2pManager.Channel, retry: Boolean,
    ) {
        m.createGroup(c, object : WifiP2pManager.ActionListener {
            override fun onSuccess() {
                // Read the group's name and passphrase after a short delay.
                Handler(Looper.getMainLooper()).postDelayed({
                    m.requestGroupInfo(c) { g ->
                        if (g != null) {
                            _state.update { it.copy(network = ShareNetwork(
                                g.networkName, g.passphrase ?: ""), error = null) }
                            // Adopt our own group interface right away.
                            Native.shareNetworks(localNetworks())
                        }
                    }
                }, 1500)
            }
            override fun onFailure(reason: Int) {
                // The retry runs with retry = false, so a second BUSY falls through to the error
                // message instead of looping.
                if (reason == WifiP2pManager.BUSY && retry) {
                    m.removeGroup(c, null)
                    Handler(Looper.getMainLooper())
                        .postDelayed({ createGroup(m, c, retry = false) }, 1200)
                    return
                }
                _state.update { it.copy(error = when (reason) {
                    WifiP2pManager.P2P_UNSUPPORTED ->
                        "This phone can't create a Wi-Fi network of its own."
                    WifiP2pManager.BUSY ->
                        "Wi-Fi is busy with something else (a scan or another connection). Try again in a moment."
                    else ->
                        "Android didn't create the Wi-Fi network. Is Wi-Fi on?"
                }) }
            }
        })
    }
}
