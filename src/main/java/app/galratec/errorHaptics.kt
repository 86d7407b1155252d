/*
 * Plays a reject haptic on every call while an error is set, not only when it first appears.
 */
package app.galratec

import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

fun errorHaptics(
    error: State<String?>,
    haptics: HapticFeedback,
    settings: State<Settings>,
) {
    if (error.value != null) buzz(haptics, settings, HapticFeedbackType.Reject)
}
