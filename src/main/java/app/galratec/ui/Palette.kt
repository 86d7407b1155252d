/*
 * Holds the colors, corner radius and dark flag for one UI theme; the four computed colors below
 * each choose a translucent tint from the dark flag.
 */
package app.galratec.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

data class Palette(
    val bg: Color,
    val panel: Color,
    val panel2: Color,
    val line: Color,
    val text: Color,
    val muted: Color,
    val acc: Color,
    val acc2: Color,
    val accInk: Color,
    val glow: Color,
    val r: Dp,
    val dark: Boolean,
) {
    /**
     * Getters are recomputed on every access, so a copy with a different dark value yields
     * matching white or slate tints.
     */
    val toggleOff get() = if (dark) Color.White.copy(alpha = 0.16f) else Color(0xFF0F172A).copy(alpha = 0.18f)
    val tabPill get() = if (dark) Color.White.copy(alpha = 0.07f) else Color(0xFF0F172A).copy(alpha = 0.06f)
    val tabBar get() = if (dark) Color(0xFF0C0C10).copy(alpha = 0.92f) else Color.White.copy(alpha = 0.94f)
    val barIdle get() = if (dark) Color.White.copy(alpha = 0.22f) else Color(0xFF0F172A).copy(alpha = 0.20f)
}
