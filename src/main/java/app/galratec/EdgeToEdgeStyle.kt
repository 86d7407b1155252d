/*
 * Picks one transparent bar style from the palette's dark flag and applies it to both the status
 * and navigation bars.
 */
package app.galratec

import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge

import app.galratec.ui.Palette

/** Transparent system bars, styled for the palette's dark or light mode. */
fun ComponentActivity.enableEdgeToEdge(palette: Palette) {
    val bar = if (palette.dark) {
        SystemBarStyle.dark(android.graphics.Color.TRANSPARENT)
    } else {
        // The light style also takes a scrim for dark mode; both are transparent.
        SystemBarStyle.light(android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT)
    }
    enableEdgeToEdge(statusBarStyle = bar, navigationBarStyle = bar)
}
