package app.galratec

import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

/** Haptic feedback, gated on the app's Haptics setting. */
fun buzz(haptics: HapticFeedback, settings: State<Settings>, type: HapticFeedbackType) {
    if (settings.value.haptics) haptics.performHapticFeedback(type)
}
