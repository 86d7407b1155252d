/*
 * Stops the given receiver when the disposable effect returning this result leaves the
 * composition.
 */
package app.galratec.ui

import androidx.compose.runtime.DisposableEffectResult

import app.galratec.CodeReceiver

internal class StopOnDispose(private val receiver: CodeReceiver) : DisposableEffectResult {
    override fun dispose() {
        receiver.stop()
    }
}
