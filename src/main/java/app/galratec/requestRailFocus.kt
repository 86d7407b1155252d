/*
 * Asks the rail to take focus; any exception from requestFocus is ignored.
 */
package app.galratec

import androidx.compose.ui.focus.FocusRequester

fun requestRailFocus(railFocus: FocusRequester) {
    runCatching { railFocus.requestFocus() }
}
