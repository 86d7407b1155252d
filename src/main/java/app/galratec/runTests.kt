/*
 * Probes all the servers while a coroutine raises the progress by 0.04 every 150 ms until about
 * 0.95, then reports 1.
 */
package app.galratec

import app.galratec.ui.TestResult
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

suspend fun runTests(servers: List<Server>, progress: (Float) -> Unit): TestResult = coroutineScope {
    var value = 0f
    val fill = launch {
        while (value < 0.95f) {
            delay(150)
            value += 0.04f
            progress(value)
        }
    }
    val probes = Connection.probeAll(servers)
    fill.cancel()
    progress(1f)
    val ranked = servers
        .map { s -> s to (probes[s.id] ?: Probe(false)) }
        .sortedBy { it.second.pingMs ?: Double.MAX_VALUE }
    TestResult(ranked)
}
