package app.galratec

/** One row of the link table, as the UI sees it. */
data class LinkView(val name: String, val role: String,
                    val present: Boolean, val alive: Boolean,
                    val rttMs: Double?, val wireBytes: Long, val firstShare: Double)
