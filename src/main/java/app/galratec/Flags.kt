package app.galratec

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import java.util.Locale

/**
 * Country flags for two-letter country codes, drawn from the matching
 * pair of regional-indicator emoji.
 */
object Flags {
    /** The two regional-indicator code points for [country], null if not a valid alpha-2 code. */
    fun emoji(country: String?): String? {
        val cc = country?.trim()?.uppercase()
        // Input is trimmed and uppercased first, so " de " is accepted as "DE".
        if (cc == null || cc.length != 2 || cc.any { it !in 'A'..'Z' }) return null
        // Shifts 'A'..'Z' onto the regional-indicator range, e.g. 'D' (0x44) maps to 0x1F1E9.
        val base = 0x1F1E6 - 'A'.code
        return String(Character.toChars(cc[0].code + base)) +
            String(Character.toChars(cc[1].code + base))
    }

    /** Display name of [country] in the default locale, null if unknown. */
    fun name(country: String?): String? {
        // Not trimmed here, unlike emoji(); an ill-formed region makes the builder throw, which
        // runCatching turns into null.
        if (country == null || country.length != 2) return null
        return runCatching { Locale.Builder().setRegion(country).build().displayCountry }
            .getOrNull()?.takeIf { it.isNotEmpty() }
    }

    /** Flag-emoji bitmap for [country], null when not a valid alpha-2 code. */
    fun bitmap(country: String?, size: Int = 128): Bitmap? {
        val flag = emoji(country) ?: return null
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = size * 0.78f
            textAlign = Paint.Align.CENTER
        }
        // Place the glyph's vertical center at the canvas's center.
        val y = size / 2f - (paint.descent() + paint.ascent()) / 2f
        // With Align.CENTER, x is the glyph's horizontal center; e.g. ascent -80 and descent 20 at
        // size 128 give y = 64 + 30 = 94.
        Canvas(bitmap).drawText(flag, size / 2f, y, paint)
        return bitmap
    }

    /**
     * Display country: the probe's answer when present, else the server's.
     */
    fun countryOf(server: Server?, probe: Probe?): String? =
        probe?.country ?: server?.country
}
