package app.galratec

/** The transport set the app manages. */
object Links {
    /**
     * These strings are the map keys and the "name" field pushed to native.
     */
    const val WIFI = "Wi-Fi"
    const val MOBILE = "Mobile data"
    const val ETHERNET = "Ethernet"
    val ALL = listOf(WIFI, MOBILE, ETHERNET)
}
