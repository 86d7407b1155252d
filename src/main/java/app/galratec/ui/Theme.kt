/*
 * Holds the app's theme data: five colour directions, each pairing a dark and a light Palette,
 * plus the lookup that picks one by id and dark flag. A caller resolves a Palette with palette()
 * and passes it to GalratecTheme, which publishes it through LocalPalette so composables below can
 * read it without it being passed down. The file also holds fixed accent colours, the ping-colour
 * thresholds and two font families.
 */
package app.galratec.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.galratec.R

/**
 * Color(Long) reads the value as 0xAARRGGBB, so every c(...) below that starts with FF is fully
 * opaque.
 */
private fun c(hex: Long) = Color(hex)
/**
 * The alpha fraction is scaled to 0–255 and truncated; for example, 0.35f gives 89.25, which
 * becomes 89.
 */
private fun rgba(r: Int, g: Int, b: Int, a: Float) = Color(r, g, b, (a * 255).toInt())
/**
 * copy keeps white's RGB and replaces only the alpha.
 */
private fun white(a: Float) = Color.White.copy(alpha = a)

/**
 * Order matters because index 0 is the fallback for both palette() and LocalPalette's default.
 * Within each direction, both palettes use the same dp value, the dark one passes true as its last
 * argument and the light one passes false.
 */
val DIRECTIONS: List<Direction> = listOf(
    Direction(
        "a", "Pulse",
        dark = Palette(
            c(0xFF0B0F17), c(0xFF121826), c(0xFF0E141F), white(0.07f),
            c(0xFFF1F5F9), c(0xFF8B96A8), c(0xFF4F7DFF), c(0xFF7AA2FF), c(0xFFFFFFFF),
            rgba(79, 125, 255, 0.35f),
            16.dp, true,
        ),
        light = Palette(
            c(0xFFF2F4F8), c(0xFFFFFFFF), c(0xFFF5F7FB), rgba(15, 23, 42, 0.08f),
            c(0xFF0F172A), c(0xFF5B6577), c(0xFF3B6BF0), c(0xFF6C93FF), c(0xFFFFFFFF),
            rgba(59, 107, 240, 0.22f),
            16.dp, false,
        ),
    ),
    Direction(
        "b", "Volt",
        dark = Palette(
            c(0xFF0A0913), c(0xFF131224), c(0xFF0E0D1C), white(0.08f),
            c(0xFFF3F1FF), c(0xFF9490B3), c(0xFF8B5CF6), c(0xFF22D3EE), c(0xFFFFFFFF),
            rgba(139, 92, 246, 0.4f),
            10.dp, true,
        ),
        light = Palette(
            c(0xFFF4F2FB), c(0xFFFFFFFF), c(0xFFF6F4FD), rgba(40, 30, 80, 0.09f),
            c(0xFF160F33), c(0xFF665F86), c(0xFF6D46E8), c(0xFF0EA5C9), c(0xFFFFFFFF),
            rgba(109, 70, 232, 0.22f),
            10.dp, false,
        ),
    ),
    Direction(
        "c", "Signal",
        dark = Palette(
            c(0xFF0C0E0C), c(0xFF141814), c(0xFF101410), white(0.07f),
            c(0xFFF2F5F0), c(0xFF8C968A), c(0xFF39FF88), c(0xFFB6FF5C), c(0xFF052A12),
            rgba(57, 255, 136, 0.25f),
            22.dp, true,
        ),
        light = Palette(
            c(0xFFF2F5F1), c(0xFFFFFFFF), c(0xFFF5F8F4), rgba(20, 40, 25, 0.09f),
            c(0xFF0F1A12), c(0xFF5C6B60), c(0xFF16A34A), c(0xFF65A30D), c(0xFFFFFFFF),
            rgba(22, 163, 74, 0.2f),
            22.dp, false,
        ),
    ),
    Direction(
        "d", "Ember",
        dark = Palette(
            c(0xFF100B0C), c(0xFF1A1315), c(0xFF150F11), white(0.07f),
            c(0xFFFBF3F2), c(0xFFA48F90), c(0xFFFF3B4E), c(0xFFFF8A3D), c(0xFFFFFFFF),
            rgba(255, 59, 78, 0.35f),
            14.dp, true,
        ),
        light = Palette(
            c(0xFFFAF3F2), c(0xFFFFFFFF), c(0xFFFBF5F4), rgba(60, 15, 20, 0.09f),
            c(0xFF2A0F13), c(0xFF7A5F62), c(0xFFDC2634), c(0xFFEA6A1F), c(0xFFFFFFFF),
            rgba(220, 38, 52, 0.22f),
            14.dp, false,
        ),
    ),
    Direction(
        "e", "Crimson",
        dark = Palette(
            c(0xFF070708), c(0xFF121214), c(0xFF0E0E10), white(0.07f),
            c(0xFFF5F5F6), c(0xFF8F8F97), c(0xFFE5192E), c(0xFFFF4757), c(0xFFFFFFFF),
            rgba(229, 25, 46, 0.4f),
            12.dp, true,
        ),
        light = Palette(
            c(0xFFF5F4F5), c(0xFFFFFFFF), c(0xFFF7F6F7), rgba(20, 20, 25, 0.09f),
            c(0xFF141416), c(0xFF66666E), c(0xFFCC1626), c(0xFFF03A4B), c(0xFFFFFFFF),
            rgba(204, 22, 38, 0.22f),
            12.dp, false,
        ),
    ),
)

// Unknown direction ids fall back to the first direction.
fun palette(direction: String, dark: Boolean): Palette {
    // firstOrNull takes the first match, so a repeated id would hide any later direction with that
    // id; for example, palette("zz", true) returns the first direction's dark palette.
    val d = DIRECTIONS.firstOrNull { it.id == direction } ?: DIRECTIONS[0]
    // Only the dark flag chooses between the two palettes of the resolved direction.
    return if (dark) d.dark else d.light
}

// Wi-Fi / mobile chip accent colours (same on every direction and theme).
val WIFI_COLOR = Color(0xFF5B9BFF)
val MOBILE_COLOR = Color(0xFF3DDC84)

/** Ping-quality colour. */
fun pingColor(ms: Double?): Color = when {
    // Null is checked first, and that lets the following branches compare ms as a non-null Double.
    ms == null -> Color(0xFF8B96A8)
    // Both bounds are inclusive: 30.0 falls in this band, 30.5 and 60.0 fall in the next, and 60.1
    // falls through to else.
    ms <= 30 -> Color(0xFF3DDC84)
    ms <= 60 -> Color(0xFFF5B942)
    else -> Color(0xFFFF4757)
}

// Sora is a single variable font; each weight pins its wght axis.
val Sora = FontFamily(
    Font(R.font.sora, FontWeight.Light, variationSettings = FontVariation.Settings(FontVariation.weight(300))),
    Font(R.font.sora, FontWeight.Normal, variationSettings = FontVariation.Settings(FontVariation.weight(400))),
    Font(R.font.sora, FontWeight.Medium, variationSettings = FontVariation.Settings(FontVariation.weight(500))),
    Font(R.font.sora, FontWeight.SemiBold, variationSettings = FontVariation.Settings(FontVariation.weight(600))),
    Font(R.font.sora, FontWeight.Bold, variationSettings = FontVariation.Settings(FontVariation.weight(700))),
)
/**
 * Bold and SemiBold both point at mono_semibold, so a Bold request renders with the same file as
 * SemiBold.
 */
val Mono = FontFamily(
    Font(R.font.mono_regular, FontWeight.Normal),
    Font(R.font.mono_medium, FontWeight.Medium),
    Font(R.font.mono_semibold, FontWeight.SemiBold),
    Font(R.font.mono_semibold, FontWeight.Bold),
)

/**
 * A static local recomposes the whole subtree under a provider when the palette changes. Without a
 * GalratecTheme above, readers get the first direction's dark palette.
 */
val LocalPalette = staticCompositionLocalOf { DIRECTIONS[0].dark }

/**
 * Only sets the palette for content; when providers are nested, readers get the value from the
 * nearest GalratecTheme above them.
 */
@Composable
fun GalratecTheme(p: Palette, content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalPalette provides p, content = content)
}
