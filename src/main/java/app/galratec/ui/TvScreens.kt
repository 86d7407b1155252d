/*
 * Shows the TV sign-in flow, the TV side rail and the QR drawing they use. TvSignInScreen runs a
 * pairing loop keyed on an attempt counter: each run asks Panel for a code, shows it with a QR and
 * a countdown, and suspends until Panel reports the outcome. Codes that expire unapproved are
 * replaced automatically until CODES_UNATTENDED have gone by, then the screen stops and waits for
 * the user to press New code. A separate one-second ticker keeps the countdown current. TvRail
 * lists places, selects one when focus moves onto it, and lets focus enter the rail only at the
 * selected place.
 */
package app.galratec.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import app.galratec.Native
import app.galratec.GalratecApp
import app.galratec.Panel
import kotlinx.coroutines.delay

/**
 * Consecutive unapproved codes allowed before auto-renewal stops. With 3, the first two expiries
 * raise unattended to 1 and 2 and start a new code, and the third raises it to 3 and shows the
 * error.
 */
private const val CODES_UNATTENDED = 3

/**
 * Sign-in screen that pairs this TV through Panel; onPassword switches to password sign-in.
 */
@Composable
fun TvSignInScreen(deviceName: String, version: String, onPassword: () -> Unit) {
    val palette = LocalPalette.current
    // Null while a code is being fetched, after it expires, or on error; the code text, countdown
    // and QR are all read from it.
    var pairing by remember { mutableStateOf<Panel.Pairing?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Every change relaunches the pairing effect below and cancels any wait still running, so
    // incrementing it is how a new code is requested.
    var attempt by remember { mutableIntStateOf(0) }
    // Counts expired codes in a row; only the New code button resets it.
    var unattended by remember { mutableIntStateOf(0) }
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Attached to whichever button should take D-pad focus in the current state.
    val tryAgain = remember { FocusRequester() }

    // Clears the old code and error first, so the spinner shows while the next code loads.
    LaunchedEffect(attempt) {
        pairing = null
        error = null
        try {
            // Stored before awaiting so the code and QR are visible while awaitPairing suspends.
            val started = Panel.startPairing(deviceName)
            pairing = started
            val approved = Panel.awaitPairing(started)
            if (!approved) {
                pairing = null
                unattended++
                if (unattended < CODES_UNATTENDED) {
                    attempt++
                } else {
                    error = "The code ran out. Press OK for a new one."
                }
            }
        } catch (e: Panel.PanelError) {
            // Panel errors show their own message; any other exception gets a generic connectivity
            // message.
            error = e.message
        } catch (e: Exception) {
            error = "Can't reach Galratec. Check the TV's internet connection and try again."
        }
    }

    // Keyed on whether an error is shown, so it runs on entering and leaving the error state. The
    // short delay lets the newly composed button attach tryAgain first, and runCatching ignores
    // the exception requestFocus throws if it is still unattached.
    LaunchedEffect(error != null) {
        delay(50)
        runCatching { tryAgain.requestFocus() }
    }
    // Ticks for as long as the screen is composed; leaving composition cancels the loop.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1_000)
            now = System.currentTimeMillis()
        }
    }

    Box(Modifier.fillMaxSize().background(palette.bg)) {
        Canvas(Modifier.fillMaxSize()) {
            // Glow centred at 80% of the width and 40% of the height.
            val center = Offset(size.width * 0.8f, size.height * 0.4f)
            val radius = 420.dp.toPx()
            drawCircle(
                Brush.radialGradient(listOf(palette.glow, Color.Transparent), center, radius),
                radius, center, alpha = 0.5f,
            )
        }
        Row(
            Modifier.fillMaxSize().padding(horizontal = 58.dp, vertical = 36.dp),
            horizontalArrangement = Arrangement.spacedBy(56.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(18.dp)) {
                Logo(30.dp)
                T("Sign in with your phone", 34.sp, FontWeight.Bold,
                    letterSpacing = (-0.03).em)
                Step(1, "Scan the QR code with your phone's camera, or open ${
                    pairing?.link?.removePrefix("https://") ?: "the Galratec panel"
                }")
                Step(2, "Sign in there and approve this TV.")
                // Without a pairing, a spinner shows while fetching, and nothing shows here once
                // there is an error; the else Unit keeps the if usable as an expression.
                pairing?.let {
                    // Splits the code after its fourth character, so "ABCD1234" reads "ABCD-1234".
                    T(it.code.take(4) + "-" + it.code.drop(4), 46.sp, FontWeight.Bold,
                        color = palette.acc, mono = true, letterSpacing = 0.12.em)
                    // Whole seconds left, clamped at zero so a late tick never goes negative. For
                    // 125,400 ms left this gives 125, shown below as "2:05".
                    val left = ((it.expiresAt - now) / 1000).coerceAtLeast(0)
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Spinner(palette.muted)
                        T(
                            "Waiting for your phone \u00b7 new code in " +
                                (left / 60).toString() + ":" +
                                (left % 60).toString().padStart(2, '0'),
                            14.sp, color = palette.muted,
                        )
                    }
                } ?: if (error == null) Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Spinner(palette.muted)
                    T("Getting a code\u2026", 14.sp, color = palette.muted)
                } else Unit
                error?.let { T(it, 15.sp, color = Color(0xFFFF6B78), lineHeight = 21.sp) }
                Row(
                    Modifier.padding(top = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // In the error state New code takes focus; otherwise the password button does,
                    // so the D-pad always starts on a button.
                    if (error != null) {
                        Button(
                            "New code", primary = true,
                            modifier = Modifier.width(200.dp).focusRequester(tryAgain),
                        ) {
                            // Resetting the count gives the user the full run of automatic
                            // renewals again.
                            unattended = 0
                            attempt++
                        }
                        Button("Use a password", primary = false, onClick = onPassword,
                            modifier = Modifier.width(220.dp))
                    } else {
                        Button("Use a password instead", primary = false, onClick = onPassword,
                            modifier = Modifier.width(280.dp).focusRequester(tryAgain))
                    }
                }
                T("Galratec for TV \u00b7 v$version \u00b7 $deviceName", 12.sp,
                    color = palette.muted, mono = true, modifier = Modifier.padding(top = 8.dp))
            }
            // White card that holds the QR once a pairing exists, an alert icon on error, and a
            // spinner otherwise.
            Box(
                Modifier.size(300.dp).clip(RoundedCornerShape(palette.r + 4.dp))
                    .background(Color.White).padding(18.dp),
                contentAlignment = Alignment.Center,
            ) {
                val qr = pairing?.qr
                when {
                    qr != null -> QrCode(qr, Modifier.fillMaxSize())
                    error != null -> Icon(Icons.alert, Color(0xFF8B96A8), 56.dp)
                    else -> Spinner(Color(0xFF8B96A8))
                }
            }
        }
    }
}

/**
 * One numbered instruction: a round badge with the number, then text that wraps in the remaining
 * width.
 */
@Composable
private fun Step(n: Int, text: String) {
    val palette = LocalPalette.current
    Row(horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.size(30.dp).clip(RoundedCornerShape(50)).background(palette.panel)
                .border(1.dp, palette.line, RoundedCornerShape(50)),
            contentAlignment = Alignment.Center,
        ) { T(n.toString(), 14.sp, FontWeight.Bold, color = palette.acc2) }
        T(text, 17.sp, color = palette.text, modifier = Modifier.weight(1f),
            lineHeight = 24.sp)
    }
}

/**
 * Brand mark and name. The badge is size plus 8 dp and the icon is 66% of size, so Logo(30.dp)
 * gives a 38 dp badge with a 19.8 dp icon.
 */
@Composable
fun Logo(size: Dp) {
    val palette = LocalPalette.current
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.size(8.dp + size).clip(RoundedCornerShape(10.dp)).background(
                Brush.linearGradient(listOf(palette.acc, palette.acc2)),
            ),
            contentAlignment = Alignment.Center,
        ) { Icon(Icons.logo, palette.accInk, (size.value * 0.66f).dp) }
        T("Galratec", 20.sp, FontWeight.Bold, letterSpacing = (-0.02).em)
    }
}

/** Draws the matrix that Native.qrCode returns for [text]; draws nothing if that fails. */
@Composable
fun QrCode(text: String, modifier: Modifier = Modifier) {
    // Recomputed only when text changes. Blank lines are dropped, and a throw or null result
    // returns before anything is drawn.
    val rows = remember(text) {
        runCatching { Native.qrCode(text) }.getOrNull()
            ?.lines()?.filter { it.isNotEmpty() }
    } ?: return
    Canvas(modifier) {
        // One square cell per row, fitted to the shorter side. A 264 px side with 33 rows gives 8
        // px cells.
        val unit = minOf(size.width, size.height) / rows.size
        val ink = Color(0xFF0B0F17)
        rows.forEachIndexed { y, row ->
            row.forEachIndexed { x, c ->
                if (c == '1') {
                    // Each dark cell is drawn 0.6 px larger so neighbouring cells overlap and
                    // leave no seams when unit is fractional.
                    drawRect(
                        ink,
                        topLeft = Offset(x * unit, y * unit),
                        size = Size(unit + 0.6f, unit + 0.6f),
                    )
                }
            }
        }
    }
}

/**
 * Side navigation: places, then an Updates row pinned to the bottom; bell adds a dot to its icon.
 */
@Composable
fun TvRail(
    places: List<TvPlace>, selected: String, focus: FocusRequester,
    bell: Boolean, onBell: () -> Unit, onPlace: (String) -> Unit,
) {
    val palette = LocalPalette.current
    // True while focus is anywhere inside the rail, which lets every row accept focus.
    var entering by remember { mutableStateOf(false) }
    // Until focus is inside the rail only the selected place can take focus,
    // so focus coming into the rail lands on it.
    Column(
        Modifier.fillMaxHeight().width(232.dp)
            .background(palette.panel.copy(alpha = 0.6f))
            .onFocusChanged { entering = it.hasFocus }
            .focusGroup()
            .padding(start = 28.dp, top = 30.dp, end = 16.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Box(Modifier.padding(start = 10.dp, bottom = 22.dp)) { Logo(22.dp) }
        places.forEach { place ->
            val active = place.id == selected
            val shape = RoundedCornerShape(palette.r)
            // Only the active place carries the caller's focus requester, so focus.requestFocus()
            // lands on the selected place.
            val click = Modifier.fillMaxWidth().clip(shape)
                .background(if (active) palette.tabPill else Color.Transparent)
                .then(if (active) Modifier.focusRequester(focus) else Modifier)
                .focusProperties { canFocus = active || entering }
                // Moving focus onto a place selects it.
                .onFocusChanged { if (it.isFocused && !active) onPlace(place.id) }
            Row(
                click.pressable(shape = shape) {
                    // Pressing a place selects it as well, the same as moving focus onto it.
                    onPlace(place.id)
                }.padding(horizontal = 14.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(place.icon, if (active) palette.acc else palette.muted, 22.dp)
                T(
                    place.label, 16.sp,
                    if (active) FontWeight.SemiBold else FontWeight.Medium,
                    color = if (active) palette.text else palette.muted,
                )
            }
        }
        // Takes the remaining height so the Updates row sits at the bottom.
        Spacer(Modifier.weight(1f))
        val shape = RoundedCornerShape(palette.r)
        // Focusable only once focus is already in the rail, so entering the rail never lands here
        // first.
        Row(
            Modifier.fillMaxWidth().clip(shape)
                .focusProperties { canFocus = entering }
                .pressable(shape = shape, onClick = onBell)
                .padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(contentAlignment = Alignment.TopStart) {
                Icon(Icons.bell, palette.muted, 22.dp)
                // Small accent dot on the bell's top-right corner while bell is true.
                if (bell) Box(
                    Modifier.size(8.dp).clip(RoundedCornerShape(50)).background(palette.acc)
                        .align(Alignment.TopEnd),
                )
            }
            T("Updates", 16.sp, FontWeight.Medium, color = palette.muted)
        }
        Spacer(Modifier.height(4.dp))
    }
}

/**
 * Label for the current device, chosen by whether the app runs on a TV.
 */
val thisDevice: String
    get() = if (GalratecApp.isTv) "this TV" else "this phone"
