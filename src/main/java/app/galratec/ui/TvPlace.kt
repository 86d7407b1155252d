package app.galratec.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** A place entry with its display label and icon. */
data class TvPlace(val id: String, val label: String, val icon: ImageVector)
