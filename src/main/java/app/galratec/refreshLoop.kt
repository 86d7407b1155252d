/*
 * Once a second, refreshes Connection unless Native is active, and always refreshes Store's day.
 */
package app.galratec

import kotlinx.coroutines.delay

suspend fun refreshLoop() {
    while (true) {
        if (!Native.isActive()) Connection.refresh()
        Store.refreshDay()
        delay(1000)
    }
}
