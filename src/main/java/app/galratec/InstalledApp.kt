package app.galratec

// An app installed on this box.
data class InstalledApp(val pkg: String, val label: String, val game: Boolean)
