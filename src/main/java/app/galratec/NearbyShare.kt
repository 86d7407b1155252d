package app.galratec

/** A share found nearby: its name, address, port and key. */
data class NearbyShare(val name: String, val address: String, val port: Int, val key: String)
