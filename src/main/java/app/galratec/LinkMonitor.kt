/*
 * Tracks one internet-capable, non-VPN network for each of Wi-Fi, mobile data and Ethernet, keyed
 * by transport name, and keeps each network's latest LinkProperties. Every network callback goes
 * through changed, which updates both maps under this instance's monitor and builds a JSON array
 * of name, handle and first IPv4 address. That array then goes to Native.setLinks and the current
 * networks to onChange. stop unregisters the callbacks, empties both maps and pushes an empty
 * array.
 */
package app.galratec

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import java.net.Inet4Address
import org.json.JSONArray
import org.json.JSONObject

/** Watches internet networks per transport, pushes them to the native side, and tells the UI what is present. */
class LinkMonitor(context: Context, private val onChange: (List<Network>) -> Unit) {
    private val cm = context.getSystemService(ConnectivityManager::class.java)
    /**
     * Rows keep the order in which transports first became available, and replacing a transport's
     * network keeps its place.
     */
    private val networks = LinkedHashMap<String, Network>()      // keyed by transport name
    private val callbacks = ArrayList<ConnectivityManager.NetworkCallback>()

    @SuppressLint("MissingPermission")
    fun start() {
        val wants = mapOf(Links.WIFI to NetworkCapabilities.TRANSPORT_WIFI,
                          Links.MOBILE to NetworkCapabilities.TRANSPORT_CELLULAR,
                          Links.ETHERNET to NetworkCapabilities.TRANSPORT_ETHERNET)
        for ((name, t) in wants) {
            val req = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .addTransportType(t).build()
            val cb = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) = changed { networks[name] = network }
                override fun onLinkPropertiesChanged(network: Network, lp: LinkProperties) =
                    changed { properties[network] = lp }
                override fun onLost(network: Network) = changed {
                    // Removes the entry only if it still holds the lost network, so a newer
                    // network stored for the same transport survives.
                    if (networks[name] == network) networks.remove(name)
                    properties.remove(network)
                }
            }
            try {
                // Only requests that succeed are kept, so stop unregisters only callbacks that
                // were registered.
                cm.requestNetwork(req, cb)
                callbacks.add(cb)
            } catch (_: RuntimeException) {
                // A refused request leaves this transport absent.
            }
        }
    }

    fun stop() {
        callbacks.forEach { runCatching { cm.unregisterNetworkCallback(it) } }
        callbacks.clear()
        // Callbacks may still be running on other threads, so the maps are cleared under the same
        // monitor.
        synchronized(this) { networks.clear(); properties.clear() }
        Native.setLinks("[]")
    }

    fun current(): List<Network> = synchronized(this) { networks.values.toList() }

    // The networks map and the properties map are written from callbacks on arbitrary
    // threads; snapshot under one monitor so pushes serialize.
    private val properties = HashMap<Network, LinkProperties>()

    private fun changed(update: () -> Unit) {
        // The snapshot is built while holding the lock, and the pushes run after it is released.
        val (json, nets) = synchronized(this) {
            update()
            val arr = JSONArray(networks.map { (name, net) ->
                // Prefer the properties delivered by the callback; otherwise ask the system.
                val props = properties[net] ?: cm.getLinkProperties(net)
                // Without properties or any IPv4 address, for example an IPv6-only link, ip is
                // null and "ipv4" is written as JSON null.
                val ip = props?.linkAddresses
                    ?.map { it.address }
                    ?.firstOrNull { it is Inet4Address }
                JSONObject().put("name", name).put("handle", net.networkHandle)
                    .put("ipv4", ip?.hostAddress ?: JSONObject.NULL)
            })
            arr.toString() to networks.values.toList()
        }
        Native.setLinks(json)
        onChange(nets)
    }
}
