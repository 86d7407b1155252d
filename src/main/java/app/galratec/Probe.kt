/*
 * Holds one probe result; online is nullable, and each measurement defaults to null.
 */
package app.galratec

data class Probe(
    val online: Boolean?,
    val pingMs: Double? = null,
    val lossPct: Double? = null,
    val steamMs: Double? = null,
    val country: String? = null,
    val colo: String? = null,
)
