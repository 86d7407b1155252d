package app.galratec

/** Name and passphrase of a Wi-Fi network. */
data class ShareNetwork(val ssid: String, val passphrase: String)
