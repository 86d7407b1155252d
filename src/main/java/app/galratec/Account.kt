/*
 * Holds the signed-in account and turns it to and from JSON. toJson writes every field, and
 * fromJson reads the same keys back. A null ticket or block is written as JSON null rather than
 * dropped, and optJSONObject reads that back as null. Missing optional keys fall back to defaults,
 * while a missing required key makes fromJson throw.
 */
package app.galratec

import org.json.JSONObject

/**
 * The signed-in panel account: where it lives, this device's sealed token and ticket, the block
 * state and the panel's own account object.
 */
data class Account(
    val panelUrl: String,
    val username: String,
    val role: String,
    val deviceId: Long,
    val sealedToken: String,
    val ticket: String?,
    val ticketExpires: Long,
    // Code and message, null when not blocked.
    val blocked: Pair<String, String>?,
    val account: JSONObject,
    val refreshEvery: Long,
) {
    /**
     * The match is exact and case-sensitive, so only the role string "admin" counts.
     */
    val isAdmin: Boolean get() = role == "admin"

    /**
     * A block is stored as an object with "code" and "message" keys, which is the shape fromJson
     * expects back.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("panelUrl", panelUrl).put("username", username).put("role", role)
        .put("deviceId", deviceId).put("sealedToken", sealedToken)
        .put("ticket", ticket ?: JSONObject.NULL).put("ticketExpires", ticketExpires)
        .put("blocked", blocked?.let { JSONObject().put("code", it.first).put("message", it.second) } ?: JSONObject.NULL)
        .put("account", account).put("refreshEvery", refreshEvery)

    companion object {
        // getString and getLong throw JSONException for the five required keys. Missing optional
        // keys give ticketExpires 0, refreshEvery 1800 and an empty account object.
        fun fromJson(o: JSONObject) = Account(
            panelUrl = o.getString("panelUrl"),
            username = o.getString("username"),
            role = o.getString("role"),
            deviceId = o.getLong("deviceId"),
            sealedToken = o.getString("sealedToken"),
            ticket = o.optStringOrNull("ticket"),
            ticketExpires = o.optLong("ticketExpires"),
            blocked = o.optJSONObject("blocked")?.let { it.optString("code") to it.optString("message") },
            account = o.optJSONObject("account") ?: JSONObject(),
            refreshEvery = o.optLong("refreshEvery", 1800),
        )
    }
}
