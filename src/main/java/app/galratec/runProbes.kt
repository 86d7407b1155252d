package app.galratec

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.galratec.ui.TestResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

suspend fun CoroutineScope.runProbes(
    progress: MutableFloatState,
    servers: State<List<Server>>,
    testResult: MutableState<TestResult>,
    testing: MutableState<Boolean>,
) {
    // Fake progress grows by 0.04 every 150 ms until it reaches 0.95; from 0 that takes about 24
    // steps, or 3.6 s.
    val fill = launch {
        while (progress.value < 0.95f) {
            delay(150)
            progress.value = progress.value + 0.04f
        }
    }
    val probes = Connection.probeAll(servers.value)
    fill.cancel()
    progress.value = 1f
    val ranked = servers.value
        .map { s -> s to (probes[s.id] ?: Probe(false)) }
        .sortedBy { it.second.pingMs ?: Double.MAX_VALUE }
    testResult.value = TestResult(ranked)
    testing.value = false
}
