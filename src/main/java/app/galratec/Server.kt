package app.galratec

import org.json.JSONArray
import org.json.JSONObject

/**
 * A server entry with its address, keys, optional invite and group memberships.
 */
data class Server(
    val id: String,
    val name: String,
    val address: String,
    val publicKey: String,
    val doctorKey: String?,
    val invite: String?,
    // Null when not set.
    val panelId: Int? = null,
    // Empty when not set.
    val availability: String = "",
    // Empty when not set.
    val group: String = "",
    val country: String? = null,
    val colo: String? = null,
    val steamMs: Int? = null,
    // Empty when there are no groups.
    val groups: List<String> = emptyList(),
) {
    // country, colo and steamMs are not written out.
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("name", name).put("address", address)
        .put("publicKey", publicKey).put("doctorKey", doctorKey ?: JSONObject.NULL)
        .put("invite", invite ?: JSONObject.NULL)
        .put("panelId", panelId ?: JSONObject.NULL)
        .put("availability", availability).put("group", group)
        .put("groups", JSONArray(groups))

    /**
     * Reads the shape toJson writes. country, colo and steamMs are never read, so a round trip
     * always leaves them null.
     */
    companion object {
        // id, name, address and publicKey must be present or getString throws. panelId is null
        // when the key is absent or JSON null, and a missing groups array gives an empty list.
        fun fromJson(o: JSONObject) = Server(
            id = o.getString("id"),
            name = o.getString("name"),
            address = o.getString("address"),
            publicKey = o.getString("publicKey"),
            doctorKey = o.optStringOrNull("doctorKey"),
            invite = o.optStringOrNull("invite"),
            panelId = if (o.isNull("panelId") || !o.has("panelId")) null else o.getInt("panelId"),
            availability = o.optString("availability"),
            group = o.optString("group"),
            groups = o.optJSONArray("groups")?.let { a -> (0 until a.length()).map { a.getString(it) } }
                ?: emptyList(),
        )
    }
}
