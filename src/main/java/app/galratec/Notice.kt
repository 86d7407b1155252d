package app.galratec

/** A message from the panel, with its level. */
data class Notice(val id: Long, val title: String, val body: String, val level: String)
