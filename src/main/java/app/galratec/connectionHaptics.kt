/*
 * Plays a confirm haptic on the edge where status becomes connected, keeping the prior value in
 * wasConnected.
 */
package app.galratec

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

fun connectionHaptics(
    status: State<Status>,
    wasConnected: MutableState<Boolean>,
    haptics: HapticFeedback,
    settings: State<Settings>,
) {
    val connected = status.value.connected
    if (connected && !wasConnected.value) {
        buzz(haptics, settings, HapticFeedbackType.Confirm)
    }
    // Stored on every call, so a disconnect rearms the next buzz.
    wasConnected.value = connected
}
