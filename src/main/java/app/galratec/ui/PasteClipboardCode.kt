/*
 * Puts the first clipboard item's trimmed text into code and clears error; a missing, empty or
 * textless clip leaves both unchanged.
 */
package app.galratec.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.Clipboard

internal suspend fun Clipboard.pasteClipboardCode(code: MutableState<String>, error: MutableState<String?>) {
    getClipEntry()?.clipData
        ?.takeIf { it.itemCount > 0 }
        ?.getItemAt(0)
        ?.text
        ?.let {
            code.value = it.toString().trim()
            error.value = null
        }
}
