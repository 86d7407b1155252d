package app.galratec

/**
 * One device connected to an active share.
 */
data class SharedDevice(
    val address: String,
    val via: String,
    val up: Long,
    val down: Long,
    val connections: Int,
)
