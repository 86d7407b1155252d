/*
 * Renders the server test screen from three inputs: a running flag, a progress fraction and a
 * nullable result whose ranked list pairs each server with its probe. The first ranked pair is
 * treated as the best server. Its values feed the animated ring, the centre readout and the metric
 * cells. Servers that answered a ping fill the ranking list below, in the order the result gives.
 * Tapping the run button calls onRun only when no test is running, and the back link calls onBack.
 */
package app.galratec.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

@Composable
fun TestsScreen(
    testing: Boolean,
    progress: Float,
    result: TestResult?,
    onBack: () -> Unit,
    onRun: () -> Unit,
) {
    val p = LocalPalette.current
    // top is null when there is no result or the ranked list is empty, so every value taken from
    // it falls back to a dash or a placeholder text.
    val top = result?.ranked?.firstOrNull()
    val best = top?.second
    // The ring is full when a finished result is shown, and otherwise follows progress. A rerun
    // switches it back to progress, so 0.4 shows a 40% arc.
    val circleFrac = if (result != null && !testing) 1f else progress
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // ‹ Servers (back link)
        T(
            "‹ Servers", color = p.acc, fontWeight = FontWeight.SemiBold, fontSize = 13.sp,
            modifier = Modifier.pressable(onClick = onBack).padding(vertical = 6.dp),
        )
        // Page head
        PageTitle("Tests", "Rank your servers from $thisDevice.")

        // Test-run card: progress ring, run button and result cells
        Card(radius = p.r + 8.dp, padding = 20.dp, gap = 16.dp) {
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // Changes are animated over 350 ms, so the drop from a full ring to the progress
                // of a new run sweeps back instead of jumping.
                val ringProgress by animateFloatAsState(circleFrac, tween(350), label = "ring")
                Box(Modifier.size(180.dp), contentAlignment = Alignment.Center) {
                    Canvas(Modifier.fillMaxSize()) {
                        // The arcs are inset by half the stroke width so the stroke stays inside
                        // the box: a 180dp box with a 10dp stroke draws at offset 5dp with a 170dp
                        // diameter.
                        val sw = 10.dp.toPx()
                        val o = sw / 2
                        val s = Size(size.width - sw, size.height - sw)
                        drawArc(p.panel2, 0f, 360f, false, Offset(o, o), s, style = Stroke(sw))
                        // Starting at -90 degrees puts the arc's origin at 12 o'clock, and the
                        // sweep grows clockwise with the animated fraction.
                        drawArc(p.acc, -90f, 360f * ringProgress, false, Offset(o, o), s, style = Stroke(sw, cap = StrokeCap.Round))
                    }
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // While testing this shows a truncated percentage, so a progress of 0.456
                        // shows "45%". Otherwise it shows the top ping as an integer, or a dash.
                        T(
                            if (testing) "${(progress * 100).toInt()}%" else best?.pingMs?.let { it.toInt().toString() } ?: "—",
                            fontSize = 36.sp, fontWeight = FontWeight.Bold, mono = true, letterSpacing = (-0.04).em,
                        )
                        // Only the first ranked entry is checked. A top ping of 42.7 gives "ms · A
                        // for gaming · name", and a result whose first entry has no ping gives "No
                        // server answered".
                        T(
                            if (testing) "Testing servers"
                            else if (top?.second?.pingMs != null) "ms · ${grade(top.second.pingMs!!)} · ${top.first.name}"
                            else if (result != null) "No server answered" else "Not tested yet",
                            fontSize = 12.sp, color = p.muted, modifier = Modifier.padding(top = 2.dp).width(150.dp), maxLines = 2, lineHeight = 15.sp,
                        )
                    }
                }
                // Clicks made while a test runs are ignored here, so this button never starts a
                // second run.
                Button(if (testing) "Testing…" else if (result != null) "Run again" else "Run test", primary = true, modifier = Modifier.fillMaxWidth(), onClick = { if (!testing) onRun() })
                // Cells grid: Ping / Steam / Loss / Servers up
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // The cells show the top-ranked probe only, and a null metric is passed
                    // through as null so that Cell shows a dash.
                    Cell("Ping", best?.pingMs?.let { "${it.toInt()} ms" }, Modifier.weight(1f))
                    Cell("Steam", best?.steamMs?.let { "${it.toInt()} ms" }, Modifier.weight(1f))
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    Cell("Loss", best?.lossPct?.let { "${it.toInt()}%" }, Modifier.weight(1f))
                    // Only an online value of exactly true counts as up, so null and false both
                    // count as down; for example "3 / 5".
                    Cell("Servers up", result?.ranked?.let { r -> "${r.count { it.second.online == true }} / ${r.size}" }, Modifier.weight(1f))
                }
            }
        }

        // Server ranking (card with rows: rank / name + bar / ping)
        SectionLabel("SERVER RANKING")
        // The filter keeps the result's order, so row 0 is the first entry that has a ping.
        val reachable = result?.ranked?.filter { it.second.pingMs != null } ?: emptyList()
        Card(padding = 14.dp, gap = 0.dp) {
            if (reachable.isEmpty()) {
                T(
                    if (result == null) "Run a test to rank your servers." else "No server answered. Servers need a doctor key (every share code has one).",
                    color = p.muted, fontSize = 12.5.sp, lineHeight = 17.sp, modifier = Modifier.padding(vertical = 8.dp),
                )
            }
            // Bars are scaled to the largest ping, with a floor of 60. Pings of 20 and 40 give
            // bars of 0.33 and 0.67, while pings of 20 and 120 give 0.17 and 1.0.
            val maxMs = reachable.maxOfOrNull { it.second.pingMs!! }?.coerceAtLeast(60.0) ?: 60.0
            reachable.forEachIndexed { i, (server, probe) ->
                val ms = probe.pingMs!!
                Row(Modifier.fillMaxWidth().padding(vertical = 11.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The rank is zero-padded to two digits, so the first row shows "01".
                    T(
                        "%02d".format(i + 1), fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                        color = if (i == 0) p.acc else p.muted, mono = true, modifier = Modifier.width(20.dp),
                    )
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                        T(server.name, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                        Bar((ms / maxMs).toFloat(), if (i == 0) p.acc else p.barIdle, height = 4.dp)
                    }
                    T("${ms.toInt()} ms", fontSize = 13.sp, fontWeight = FontWeight.SemiBold, mono = true, modifier = Modifier.width(56.dp))
                }
                // Dividers go only between rows, never after the last one.
                if (i < reachable.lastIndex) Divider()
            }
        }
    }
}

// Grade text for a ping in ms
private fun grade(ms: Double) = when {
    // The bounds are inclusive: 30 gives A+, 30.5 gives A, 80 gives B and 80.1 gives C.
    ms <= 30 -> "A+ for gaming"
    ms <= 50 -> "A for gaming"
    ms <= 80 -> "B for gaming"
    else -> "C for gaming"
}

// Small panel2 cell: label 11sp muted, value 17sp SemiBold -0.02em text
// (muted "—" when not measured).
@Composable
private fun Cell(label: String, value: String?, modifier: Modifier) {
    val p = LocalPalette.current
    Column(
        modifier.clip(RoundedCornerShape((p.r - 4.dp).coerceAtLeast(4.dp))).background(p.panel2).padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        T(label, color = p.muted, fontSize = 11.sp)
        T(value ?: "—", color = if (value != null) p.text else p.muted,
            fontSize = 17.sp, fontWeight = FontWeight.SemiBold, mono = true, letterSpacing = (-0.02).em,
            modifier = Modifier.padding(top = 3.dp))
    }
}
