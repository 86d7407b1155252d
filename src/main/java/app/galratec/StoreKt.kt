@file:JvmName("StoreKt")

package app.galratec

import org.json.JSONObject

/** A present, non-empty string field, else null (unlike optString, treats JSON null as absent). */
fun JSONObject.optStringOrNull(key: String): String? =
    if (isNull(key)) null else optString(key).takeIf { it.isNotEmpty() }
