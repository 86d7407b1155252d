/*
 * Builds the app's home screen in Jetpack Compose from the `Status`, `Settings`, `Server`,
 * `Probe`, ping history and byte count passed in. Every tap is reported upward through a callback,
 * and the only state kept here is animation. `HomeScreen` stacks a brand bar, the `Hero` power
 * button, a server row, `LinksCard`, a ping `Sparkline` and a mobile-data cap card. `Hero`
 * combines `status.on`/`status.connected` with an `Animatable` ring progress to decide whether it
 * is connecting or lit, and animates glow, colour and pulses from that. The top-level helpers turn
 * servers, seconds and byte counts into display strings.
 */
package app.galratec.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import app.galratec.Flags
import app.galratec.Links
import app.galratec.GalratecApp
import app.galratec.Probe
import app.galratec.Server
import app.galratec.Settings
import app.galratec.Status

/** Ease-out curve for the pulse rings. */
private val EaseOut = CubicBezierEasing(0f, 0f, .58f, 1f)

/** Server code shown in the badge: the probe's or server's colo, else the
 *  first three letters or digits of the name. */
fun serverCode(server: Server?, probe: Probe?): String =
    probe?.colo ?: server?.colo ?: (server?.name ?: return "—")
        .filter { it.isLetterOrDigit() }.take(3).uppercase().ifEmpty { "—" }

/** "Location · near colo": the country when one is known, else the address. */
fun serverWhere(server: Server, probe: Probe?): String {
    // The country name comes from `Flags` and may be null. When it is, the colo is ignored and the
    // raw address is shown. A country with no probe or server colo shows the country alone.
    val country = Flags.name(Flags.countryOf(server, probe))
    val colo = probe?.colo ?: server.colo
    return when {
        country != null && colo != null -> "$country · near $colo"
        country != null -> country
        else -> server.address
    }
}

/**
 * Hours do not wrap at 24. For example, 3725 s gives "01:02:05" and 90000 s gives "25:00:00".
 */
fun clock(secs: Long) = "%02d:%02d:%02d".format(secs / 3600, secs / 60 % 60, secs % 60)

/**
 * Each branch picks its unit by threshold. GB uses one decimal, with a trailing ".0" dropped, so
 * 2147483648 gives "2 GB" and 1610612736 gives "1.5 GB". MB and KB use integer division that
 * truncates, so 1.9 MiB shows "1 MB" and anything under 1024 bytes shows "0 KB".
 */
fun formatBytes(b: Long): String = when {
    b >= 1L shl 30 -> "%.1f GB".format(b / 1073741824.0).replace(".0 GB", " GB")
    b >= 1 shl 20 -> "${b / (1 shl 20)} MB"
    else -> "${b / 1024} KB"
}

/**
 * Draws the whole home screen from its parameters and keeps no state of its own. Taps on the bell,
 * server row, power button and bond toggle go straight to `onEvents`, `onServers`, `onConnect` and
 * `onBond`.
 */
@Composable
fun HomeScreen(
    status: Status,
    settings: Settings,
    server: Server?,
    probe: Probe?,
    error: String?,
    history: List<Double?>,
    cellularToday: Long,
    deviceLabel: String,
    mobileOperator: String?, // shown in place of the generic "mobile data" label
    onConnect: () -> Unit,
    onServers: () -> Unit,
    onBond: (Boolean) -> Unit,
    onEvents: () -> Unit,
    bellDot: Boolean = false,
) {
    val p = LocalPalette.current

    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // ── Brand bar: logo · name · device, bell on the right
        Row(Modifier.fillMaxWidth().padding(start = 2.dp, top = 4.dp, end = 2.dp, bottom = 2.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // Logo tile: a 34 dp rounded square with an accent gradient. The shadow uses the
            // palette glow colour for both ambient and spot light, so the tile appears to glow.
            Box(Modifier.size(34.dp).shadow(10.dp, RoundedCornerShape(10.dp),
                    ambientColor = p.glow, spotColor = p.glow)
                .clip(RoundedCornerShape(10.dp)).background(Brush.linearGradient(listOf(p.acc, p.acc2))),
                contentAlignment = Alignment.Center) {
                Icon(Icons.logo, p.accInk, 22.dp)
            }
            Column(Modifier.padding(start = 10.dp).weight(1f)) {
                T("Galratec", fontWeight = FontWeight.Bold, fontSize = 18.sp,
                    letterSpacing = (-0.02).em)
                T(deviceLabel, color = p.muted, mono = true, fontSize = 11.sp)
            }
            Box(Modifier.size(42.dp).clip(CircleShape).background(p.panel)
                .border(1.dp, p.line, CircleShape).pressable(onClick = onEvents),
                contentAlignment = Alignment.Center) {
                Icon(Icons.bell, p.text, 18.dp)
                // The unread dot sits at the bell's upper right. Its 2 dp border in the panel
                // colour cuts it visually out of the icon.
                if (bellDot) Box(Modifier.offset(7.dp, (-8).dp).size(8.dp)
                    .border(2.dp, p.panel, CircleShape).background(p.acc, CircleShape))
            }
        }

        // ── Hero: the power button and its live status ───────────────
        Hero(status, server, probe, settings.bond, error, onConnect)

        // ── Server row ────────────────────────────────────────────────
        Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(p.r)).background(p.panel)
            .border(1.dp, p.line, RoundedCornerShape(p.r)).pressable(onClick = onServers)
            .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            ServerBadge(server, probe, p.acc)
            Column(Modifier.weight(1f)) {
                T(server?.name ?: "No server yet", fontWeight = FontWeight.SemiBold,
                    fontSize = 14.sp, maxLines = 1)
                // `serverWhere` is only reached when `server` is non-null. Otherwise a hint about
                // adding a server is shown.
                T(if (server == null) "Add one with a share code from your PC"
                     else serverWhere(server, probe),
                    color = p.muted, fontSize = 11.5.sp, maxLines = 1,
                    modifier = Modifier.padding(top = 2.dp))
            }
            // While connected, the live tunnel ping is shown; otherwise the probe's last ping is
            // shown. Values are truncated, so 23.8 shows "23 ms". If both are null, "—" appears.
            T((if (status.connected) status.pingMs else probe?.pingMs)?.let { "${it.toInt()} ms" } ?: "—",
                mono = true, fontSize = 13.sp, color = p.acc, fontWeight = FontWeight.SemiBold)
            Icon(Icons.chevron, p.muted, 16.dp)
        }

        // ── Links ─────────────────────────────────────────────────────
        LinksCard(status, settings, mobileOperator, onBond)

        // ── Latency graph ─────────────────────────────────────────────
        Card(gap = 10.dp) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom) {
                T("Game ping", fontWeight = FontWeight.SemiBold, fontSize = 14.sp,
                    modifier = Modifier.weight(1f))
                T("last 60 s", color = p.muted, mono = true, fontSize = 11.sp)
            }
            Sparkline(history)
        }

        // ── Usage vs daily cap
        val cap = settings.capMb * 1048576L
        // `cap` is `settings.capMb` in bytes at 1 MiB per unit, so a 500 cap is 524288000 bytes.
        // `formatBytes(cap)` therefore prints "500 MB".
        Card(gap = 10.dp) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom) {
                T("Mobile data today", fontWeight = FontWeight.SemiBold, fontSize = 14.sp,
                    modifier = Modifier.weight(1f))
                T(formatBytes(cellularToday), mono = true, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                if (settings.capOn) T(" / " + formatBytes(cap), color = p.muted, mono = true, fontSize = 13.sp)
            }
            // The bar fraction is today's bytes over the cap; for example, 262144000 / 524288000
            // gives 0.5. With the cap off it stays at 0. Past the cap the fraction goes above 1.
            Bar(if (settings.capOn) cellularToday.toFloat() / cap else 0f, p.acc, 6.dp,
                Brush.horizontalGradient(listOf(p.acc, p.acc2)))
            T(if (settings.capOn) "Bonding pauses mobile data when you hit the daily cap."
              else "No daily cap: mobile data always helps.",
                color = p.muted, fontSize = 11.5.sp)
        }
    }
}

/**
 * Holds the power button and its connection state. `connecting` means the tunnel is switched on
 * but not yet connected. An `Animatable` ring progress also holds the "connecting" look until its
 * fill reaches 100 %, and the progress drives the percentage label and the step text. Three
 * animated floats and a colour follow the derived state for fades. The head and sub lines and the
 * ping/jitter/loss row are computed from `status` on each recomposition.
 */
@Composable
private fun Hero(
    status: Status, server: Server?, probe: Probe?, bond: Boolean, error: String?,
    onConnect: () -> Unit,
) {
    val p = LocalPalette.current
    val connected = status.connected
    val connecting = status.on && !connected

    // The ring eases toward 92 % while connecting (a 5.2 s ramp), fills to
    // 100 % on arrival, and empties at once when off.
    val progress = remember { Animatable(if (connected) 1f else 0f) }
    // This curve is front-loaded: the ring gains most of its 92 % early in the 5.2 s, then creeps,
    // so a slow connect still looks like it is moving.
    val eased = CubicBezierEasing(.15f, .7f, .3f, 1f)
    // The effect restarts whenever either key changes, which cancels any animation still running.
    // Each branch therefore continues from wherever `progress` was left.
    LaunchedEffect(connecting, connected) {
        if (connecting) {
            // If the previous cycle ended full, the ring restarts from empty. A connect attempt
            // that was interrupted part-way resumes from its current value instead.
            if (progress.value >= 1f) progress.snapTo(0f)
            progress.animateTo(.92f, tween(5200, easing = eased))
        } else if (connected) {
            // On arrival, the remaining arc up to 100 % fills in 260 ms from wherever the ramp
            // stopped, for example from 0.92.
            progress.animateTo(1f, tween(260, easing = LinearEasing))
        } else progress.snapTo(0f)
    }
    // `connectingNow` stays true during that final fill, so "Connected" and the lit styling appear
    // only once the ring reaches 1. Reading `progress.value` here recomposes on each animation
    // frame.
    val connectingNow = connecting || (connected && progress.value < 1f)
    val lit = connected && !connectingNow

    val onF by animateFloatAsState(if (lit) 1f else 0f, tween(300), label = "lit")
    val ringF by animateFloatAsState(if (connectingNow) 1f else 0f, tween(450), label = "ring")
    // The glow runs at full strength when lit, 45 % while connecting and 0 when off. Each value
    // eases over its own duration, so the transitions overlap instead of switching at once.
    val glowF by animateFloatAsState(if (lit) 1f else if (connectingNow) .45f else 0f, tween(500), label = "glow")
    val textMix by animateColorAsState(
        if (lit) p.accInk else if (connectingNow) p.acc else p.text, tween(300), label = "ink")

    Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(p.r + 8.dp)).background(p.panel)
        .border(1.dp, p.line, RoundedCornerShape(p.r + 8.dp)), contentAlignment = Alignment.TopStart) {
        // Ambient glow behind the button
        Box(Modifier.align(Alignment.TopCenter).offset(y = (-90).dp).size(320.dp).alpha(glowF)
            .background(Brush.radialGradient(0f to p.glow, .65f to Color.Transparent)))

        Column(Modifier.fillMaxWidth().padding(start = 20.dp, top = 26.dp, end = 20.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Box(Modifier.size(168.dp), contentAlignment = Alignment.Center) {
                // The pulse rings are composed only while `onF` is above 0. They fade out with
                // `onF` and leave composition once it reaches 0.
                if (onF > 0f) PulseRings(p.acc, onF)
                // Progress ring: a hairline track, then the lit arc with its soft halo.
                Canvas(Modifier.size(168.dp).alpha(ringF)) {
                    val stroke = 3.5.dp.toPx()
                    // The inset is 6/168 of the canvas width in pixels. At a width of 504 px,
                    // `pad` is 18 and the arc box is 468 × 468, offset by 18 on each side.
                    val pad = 6f * size.width / 168f // inset scales with the canvas width
                    val arc = Size(size.width - 2 * pad, size.height - 2 * pad)
                    val off = Offset(pad, pad)
                    // The full-circle track is always drawn, so the empty part of the ring stays
                    // visible behind the arc.
                    drawArc(p.line, 0f, 360f, false, off, arc, style = Stroke(3.dp.toPx()))
                    // The sweep starts at -90°, which is 12 o'clock, and runs clockwise, so
                    // progress 0.5 draws a 180° arc. The halo is the same arc, 3.2 times wider, at
                    // 28 % alpha.
                    val sweep = 360f * progress.value
                    drawArc(p.acc.copy(alpha = .28f), -90f, sweep, false, off, arc,
                        style = Stroke(stroke * 3.2f, cap = StrokeCap.Round))
                    drawArc(p.acc, -90f, sweep, false, off, arc,
                        style = Stroke(stroke, cap = StrokeCap.Round))
                }
                // The breath value runs 1 → 0 → 1 with 550 ms per leg. The transition keeps
                // running at all times, but its value is only applied while `connectingNow`.
                val pulse = rememberInfiniteTransition(label = "breath").animateFloat(
                    1f, 0f, infiniteRepeatable(tween(550, easing = FastOutSlowInEasing), RepeatMode.Reverse),
                    label = "pulse")
                // Elevation is 24 dp scaled by `onF` when lit, a fixed 18 dp while connecting and
                // 0 when off. The accent gradient fades in over `panel2` with `onF`. The
                // line-coloured border fades out as `onF` rises, and while connecting the border
                // takes the glow colour.
                Box(Modifier.size(140.dp)
                    .shadow(if (lit) 24.dp * onF else if (connectingNow) 18.dp else 0.dp,
                        CircleShape, ambientColor = p.glow, spotColor = p.glow)
                    .clip(CircleShape).background(p.panel2)
                    .background(Brush.linearGradient(listOf(p.acc, p.acc2)), alpha = onF)
                    .border(1.5.dp, if (connectingNow) p.glow else p.line.copy(alpha = p.line.alpha * (1 - onF)),
                        CircleShape)
                    .pressable(onClick = onConnect),
                    contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // While connecting, the icon breathes between scale 0.86 and 1 and alpha
                        // 0.6 and 1. Otherwise it sits still at full size.
                        Icon(Icons.power, textMix, 34.dp,
                            Modifier.scale(if (connectingNow) 0.86f + 0.14f * pulse.value else 1f)
                                .alpha(if (connectingNow) 0.6f + 0.4f * pulse.value else 1f))
                        // The percentage truncates, so 0.456 shows "45%". It holds 92 % at the end
                        // of the ramp, then counts up to 99 % during the 260 ms fill before
                        // switching to "Connected".
                        T(
                            if (connectingNow) "${(progress.value * 100).toInt()}%"
                            else if (connected) "Connected"
                            else if (GalratecApp.isTv) "Press OK to connect"
                            else "Tap to connect",
                            color = textMix, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                            mono = connectingNow, modifier = Modifier.padding(top = 6.dp))
                    }
                }
            }

            // State-of-connection line + subtitle
            val live = status.links.filter { it.alive }.map { it.name }
            val head = when {
                // "Reconnecting…" is checked first, so it overrides both the connecting steps and
                // the connected lines.
                status.state == "reconnecting" -> "Reconnecting…"
                // The steps split the ring's progress into thirds. At 0.5, for example, it reads
                // "Bonding…" or "Joining Wi-Fi…" depending on `bond`. Because the ramp stops at
                // 0.92, the last step holds until the tunnel connects.
                connectingNow -> when { // steps track the 0-92 % ramp
                    progress.value < 0.34f -> "Finding the fastest route…"
                    progress.value < 0.67f -> if (bond) "Bonding Wi-Fi + mobile data…" else "Joining Wi-Fi…"
                    else -> "Securing the tunnel…"
                }
                // More than one alive link lists every alive link's name joined with " + ". With
                // none alive, the connected line falls back to "tunnel".
                connected && live.size > 1 -> "Bonded · ${live.joinToString(" + ")}"
                connected -> "Protected · ${live.firstOrNull() ?: "tunnel"}"
                else -> "Not protected"
            }
            // While on with a server, the sub line shows "via", an optional flag emoji, the server
            // name and the elapsed time; 125 s, for example, adds " · 00:02:05". In every other
            // case it shows `error`, or the default line when there is none.
            val sub = when {
                status.on && server != null ->
                    "via ${Flags.emoji(Flags.countryOf(server, probe))?.let { "$it " } ?: ""}${server.name}" +
                        (status.connectedSecs?.let { " · " + clock(it) } ?: "")
                else -> error ?: "Your games use the normal connection"
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                T(head, fontWeight = FontWeight.Bold, fontSize = 17.sp, letterSpacing = (-0.01).em)
                // The sub line turns red only when the tunnel is off and an error exists. An error
                // shown while on with no server stays muted.
                T(sub, color = if (!status.on && error != null) Color(0xFFFF4757) else p.muted,
                    fontSize = 12.5.sp, lineHeight = 17.sp, modifier = Modifier.padding(top = 4.dp))
            }

            // Ping · jitter · loss
            Divider()
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start) {
                // All three metrics are shown only while connected. Ping and loss are truncated to
                // whole numbers, and jitter is given to one decimal.
                val ping = if (connected) status.pingMs?.toInt()?.toString() else null
                val jitter = if (connected) status.jitterMs?.let { "%.1f".format(it) } else null
                val loss = if (connected) status.lossPct?.let { "${it.toInt()}%" } else null
                // Each triple holds a label, a value and the value's colour. A null value prints
                // "—" in the muted colour instead of the triple's colour.
                listOf(Triple("Ping", ping, p.acc), Triple("Jitter", jitter, p.text),
                    Triple("Loss", loss, p.text)).forEach { (k, v, vc) ->
                    Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                        T(v ?: "—", color = if (v == null) p.muted else vc, mono = true,
                            fontWeight = FontWeight.SemiBold, fontSize = 21.sp, letterSpacing = (-0.03).em)
                        T(k, color = p.muted, fontSize = 11.sp, modifier = Modifier.padding(top = 2.dp))
                    }
                }
            }
        }
    }
}

/**
 * Draws two expanding rings from one infinite transition. The second ring starts 1100 ms into the
 * 2200 ms cycle, so one ring is always half a cycle behind the other. Each ring scales from 1 to
 * 1.45 while its alpha falls from `0.5 * strength` to 0. At scale progress 0.5, for example, a
 * ring is 1.225× size at alpha `0.25 * strength`. `RepeatMode.Restart` makes each ring jump back
 * to the centre for its next cycle.
 */
@Composable
private fun PulseRings(color: Color, strength: Float) {
    val t = rememberInfiniteTransition(label = "pulse")
    listOf(0, 1100).forEach { delay ->
        val scale by t.animateFloat(0f, 1f, infiniteRepeatable(
            tween(2200, easing = EaseOut), RepeatMode.Restart, StartOffset(delay)), label = "ring$delay")
        Box(Modifier.size(140.dp).scale(1f + scale * 0.45f)
            .alpha((1f - scale) * 0.5f * strength).border(2.dp, color, CircleShape))
    }
}

/**
 * Shows the bond toggle and one row per link, built from `Links.ALL` and matched by name against
 * `status.links`. The toggle reflects `settings.bond` and reports changes through `onBond` without
 * changing anything itself.
 */
@Composable
private fun LinksCard(status: Status, settings: Settings, mobileOperator: String?, onBond: (Boolean) -> Unit) {
    val p = LocalPalette.current
    Card {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                T("Links", fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                T(if (settings.bond) "Wi-Fi and mobile data bonded" else "Wi-Fi only · mobile data on standby",
                    color = p.muted, fontSize = 11.5.sp, modifier = Modifier.padding(top = 2.dp))
            }
            Toggle(settings.bond, onBond)
        }
        // Links are keyed by name; if two share a name, the last one wins.
        val live = status.links.associateBy { it.name }
        // The Ethernet row appears only when the status reports an Ethernet link as present. Every
        // other name in `Links.ALL` always gets a row, even with no status entry.
        Links.ALL.filter { it != Links.ETHERNET || live[it]?.present == true }.forEach { name ->
            val l = live[name]
            val hue = if (name == Links.MOBILE) MOBILE_COLOR else WIFI_COLOR
            // A row is on standby when its link has the "backup" role, or when it is mobile data
            // and bonding is off. Standby rows are dimmed to half alpha.
            val standby = l?.role == "backup" || (name == Links.MOBILE && !settings.bond)
            // The checks run in order. A missing link or an off tunnel shows the operator name or
            // "idle", then come the not-present and not-alive checks. Mobile data falls back to
            // "online" when there is no operator name.
            val sub = when {
                l == null || !status.on ->
                    if (name == Links.MOBILE) mobileOperator ?: "mobile data" else "idle"
                !l.present -> "not connected"
                !l.alive -> "no answer"
                name == Links.MOBILE -> mobileOperator ?: "online"
                else -> "online"
            }
            // Share while connected; 0 otherwise.
            val share = if (status.connected && l != null) l.firstShare.toFloat() else 0f
            // Order matters: off, missing and not-present checks show "—" before standby is
            // tested. A standby link that is present therefore shows "standby" rather than its
            // round-trip time.
            val ping = if (!status.on || l == null || !l.present) "—"
                       else if (standby) "standby" else l.rttMs?.let { "${it.toInt()} ms" } ?: "—"
            Column(Modifier.alpha(if (standby) .5f else 1f),
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    IconBadge(if (name == Links.MOBILE) Icons.cell
                              else if (name == Links.ETHERNET) Icons.ethernet else Icons.wifi, hue)
                    Row(Modifier.weight(1f), verticalAlignment = Alignment.Bottom) {
                        T(name, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                        T(" · $sub", color = p.muted, fontSize = 11.5.sp, maxLines = 1)
                    }
                    T(ping, mono = true, fontWeight = FontWeight.Medium, fontSize = 12.sp, color = p.muted)
                }
                Bar(share, hue)
            }
        }
    }
}

/**
 * Plots up to the last 60 s of pings, with each sample at its index. Null samples leave their slot
 * empty.
 */
@Composable
private fun Sparkline(history: List<Double?>) {
    val p = LocalPalette.current
    Canvas(Modifier.fillMaxWidth().height(70.dp)) {
        // The non-null values are used only for the empty check and the peak. X positions come
        // from the full list, so gaps keep their time slot.
        val data = history.filterNotNull()
        if (data.isEmpty()) { // a flat guide line until pings arrive
            val y = size.height * 0.6f
            drawLine(p.line, Offset(0f, y), Offset(size.width, y), strokeWidth = 2.dp.toPx())
            return@Canvas
        }
        // For example, a 50 ms peak gives max(70, 55) = 70, and a 100 ms peak gives 110.
        val max = maxOf(70.0, data.max() * 1.1) // 70 ms floor, 10 % headroom above the peak
        // The step is taken over the full history length, so 60 samples give width / 59. A single
        // sample gives width / 1 and is drawn at x = 0.
        val step = size.width / (history.size - 1).coerceAtLeast(1)
        val path = Path()
        var started = false
        var x0 = 0f; var xn = 0f
        history.forEachIndexed { i, v ->
            if (v == null) return@forEachIndexed // skip missing samples
            val x = i * step
            // Values are scaled into the lower 90 % of the height, so even the peak leaves 10 %
            // clear at the top. For example, 35 ms with max 70 and height 200 gives y = 110.
            val y = (size.height - (v / max) * size.height * 0.9).toFloat()
            // After the first sample, every later one is joined with `lineTo`. A null gap is
            // bridged by a straight line rather than breaking the path.
            if (!started) { path.moveTo(x, y); started = true; x0 = x } else path.lineTo(x, y)
            xn = x
        }
        // The fill reuses the line, drops from the last x down to the bottom edge, runs back to
        // the first x, and closes, so the shaded area spans only the plotted range.
        val fill = Path().apply { addPath(path); lineTo(xn, size.height); lineTo(x0, size.height); close() }
        drawPath(fill, p.glow.copy(alpha = p.glow.alpha * 0.5f))
        drawPath(path, p.acc, style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
}
