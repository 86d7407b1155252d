package app.galratec

/**
 * Defaults give the "off" state, with no server and every measurement null.
 */
data class Status(
    val state: String = "off",
    val server: String? = null,
    val connectedSecs: Long? = null,
    val pingMs: Double? = null,
    val jitterMs: Double? = null,
    val lossPct: Double? = null,
    val links: List<LinkView> = emptyList(),
    val events: List<String> = emptyList(),
    val error: String? = null,
    val inGame: Boolean = false,
    val planEndsSecs: Long? = null,
    val notice: Long = 0,
) {
    /** True for every state except "off". */
    val on get() = state != "off"
    /**
     * Stricter than on: any state other than "off" and "up" is on but not connected.
     */
    val connected: Boolean get() = state == "up"
    val degraded: Boolean get() = state == "degraded"
    val live: Boolean get() = state == "connecting" || state == "up" || state == "degraded"
}
