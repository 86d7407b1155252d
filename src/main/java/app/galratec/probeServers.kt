/*
 * Probes all servers every 30 seconds, rereading the list each round, until cancelled.
 */
package app.galratec

import androidx.compose.runtime.State
import kotlinx.coroutines.delay

suspend fun probeServers(servers: State<List<Server>>) {
    while (true) {
        Connection.probeAll(servers.value)
        delay(30_000)
    }
}
