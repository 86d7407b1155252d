/*
 * Immutable snapshot of a share's status: its details, connected and nearby devices, and any
 * error.
 */
package app.galratec

/**
 * Every field has a default, so ShareState() gives nulls, empty lists and wifiOff false.
 */
data class ShareState(
    val code: String? = null,
    val proxy: String? = null,
    val network: ShareNetwork? = null,
    val devices: List<SharedDevice> = emptyList(),
    val nearby: List<NearbyShare> = emptyList(),
    val error: String? = null,
    val wifiOff: Boolean = false,
)
