package app.galratec.ui

/** A look of the app: its id, its name and its dark and light palettes. */
data class Direction(val id: String, val name: String, val dark: Palette, val light: Palette)
