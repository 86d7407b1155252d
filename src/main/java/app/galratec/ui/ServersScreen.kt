/*
 * Draws the Compose screen for choosing a relay server, plus the dialogs for adding, renaming and
 * removing one. ServersScreen keeps no server data of its own: it renders the server list and
 * probe results it is given and reports taps through its callbacks. Its only local state is the
 * group filter. AddServerDialog passes a typed, pasted or network-received code to onAdd, which
 * returns null on success or an error message otherwise. SheetDialog, Field and Button are the
 * shared building blocks the dialogs use, and every piece takes its colours and corner radius from
 * LocalPalette.
 */
package app.galratec.ui

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import app.galratec.CodeReceiver
import app.galratec.Panel
import app.galratec.Probe
import app.galratec.Server
import app.galratec.Store
import kotlinx.coroutines.launch

/**
 * Stateless apart from the group filter: selected is matched against Server.id, probes is looked
 * up by server id, and every change goes out through a callback, so nothing here updates until the
 * caller passes new values.
 */
@Composable
internal fun ServersScreen(
    servers: List<Server>,
    selected: String?,
    probes: Map<String, Probe>,
    autoPick: Boolean,
    onAuto: (Boolean) -> Unit,
    onPick: (Server) -> Unit,
    onAdd: () -> Unit,
    onEdit: (Server) -> Unit,
    onTest: () -> Unit,
    // Account users follow the panel's server assignment; an empty list there is
    // "nothing assigned", not "add your own".
    canAdd: Boolean = true,
) {
    val p = LocalPalette.current
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) {
                PageTitle("Servers", "Relays your links bond to.")
            }
            // The Test pill only calls onTest; the screen shows results only through whatever
            // probes it is given next.
            Row(
                Modifier
                    .clip(RoundedCornerShape(50))
                    .background(p.panel)
                    .border(1.dp, p.line, RoundedCornerShape(50))
                    .pressable(shape = RoundedCornerShape(50), onClick = onTest).padding(horizontal = 14.dp, vertical = 9.dp),
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.tests, p.acc, 16.dp)
                T("Test", 13.sp, FontWeight.SemiBold)
            }
        }

        // The auto-pick card reads autoPick as passed in, and Toggle reports the new value through
        // onAuto, so the switch only flips once the caller feeds the new value back.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(p.r))
                .background(p.panel)
                .border(1.dp, p.line, RoundedCornerShape(p.r))
                .padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconBadge(Icons.bolt, p.acc, 34.dp, 10.dp)
            Column(Modifier.weight(1f)) {
                T("Auto-pick fastest", 14.sp, FontWeight.SemiBold)
                // Describes the caller's auto-pick rule; neither the 10 ms threshold nor the
                // failover is enforced in this function.
                T(
                    "Picks on connect; switches when ping drops by 10 ms+ or a server stops answering",
                    11.5.sp,
                    color = p.muted,
                    lineHeight = 16.sp,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }
            Toggle(autoPick, onAuto)
        }

        SectionLabel("YOUR SERVERS")

        // Group filter chips, shown when there is more than one group. Picking a chip
        // only narrows the list; it never picks a server.
        val groups = servers.flatMap { it.groups }.distinct()
        // An empty string means "All". remember has no key, so the choice survives recomposition
        // and list reloads until the reset below clears it.
        val filterState = remember { mutableStateOf("") }
        // Clears a filter whose group no longer appears on any server, so the list can't go empty
        // with no chip highlighted. Writing state during composition schedules another
        // recomposition, which then sees "".
        if (filterState.value.isNotEmpty() && filterState.value !in groups) filterState.value = ""
        if (groups.size > 1) {
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // "" is prepended as the All chip. distinct keeps first-seen order, so servers
                // with groups [EU, Fast] and [US, EU] give the chips All, EU, Fast, US.
                for (group in listOf("") + groups) {
                    val active = group == filterState.value
                    Box(
                        Modifier
                            .clip(CircleShape)
                            .background(if (active) p.acc else p.panel)
                            .border(1.dp, if (active) p.acc else p.line, CircleShape)
                            .pressable { filterState.value = group }
                            .padding(horizontal = 14.dp, vertical = 8.dp),
                    ) {
                        // Only the empty key is shown as "All"; every other chip shows its group
                        // name as it stands.
                        T(
                            group.ifEmpty { "All" },
                            12.5.sp,
                            FontWeight.SemiBold,
                            if (active) p.accInk else p.muted,
                        )
                    }
                }
            }
        }

        // The empty-list card's wording depends on canAdd: it gives share-code instructions when
        // servers can be added and an account message otherwise.
        if (servers.isEmpty()) {
            Card(gap = 6.dp) {
                T("No servers yet", 14.sp, FontWeight.SemiBold)
                T(
                    if (canAdd)
                        "On your PC open Galratec › Servers › your server › Share with another PC, then paste the share code here. The phone allows itself on the relay the first time it connects."
                    else
                        "No servers are assigned to your account yet. Ask whoever gave you the account.",
                    12.sp, color = p.muted, lineHeight = 17.sp,
                )
            }
        }

        // Keeps every server when the filter is empty, otherwise only servers whose groups list
        // contains the chosen name. With the filter set to "US", only the [US, EU] server from the
        // example above remains.
        val visible = servers.filter { filterState.value.isEmpty() || filterState.value in it.groups }

        for (server in visible) {
            // When selected is null, or matches no id, no card is marked active.
            val active = server.id == selected
            val probe = probes[server.id]
            // For the active card, the glow border and 3 dp padding are applied before the clip.
            // The ring therefore sits outside the card's own border, and its radius of p.r + 3 dp
            // keeps its corners concentric with the card's.
            Column(
                Modifier
                    .fillMaxWidth()
                    .then(
                        if (active) Modifier
                            .border(3.dp, p.glow, RoundedCornerShape(p.r + 3.dp))
                            .padding(3.dp)
                        else Modifier
                    )
                    .clip(RoundedCornerShape(p.r))
                    .background(p.panel)
                    .border(1.dp, if (active) p.acc else p.line, RoundedCornerShape(p.r))
                    // Editing (which can remove) takes a deliberate hold, not a stray tap;
                    // servers that came from the panel can't be edited here.
                    .pressable(onLongClick = if (server.panelId == null) ({ onEdit(server) }) else null) { onPick(server) }
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    // Centered, not top-aligned: the description below can wrap to two lines, and
                    // the radio/badge should sit on the middle of the card either way.
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The badge tint follows the selection: accent colour for the active card,
                    // muted for the rest.
                    ServerBadge(server, probe, if (active) p.acc else p.muted)
                    Column(Modifier.weight(1f)) {
                        T(
                            server.name,
                            14.5.sp,
                            FontWeight.SemiBold,
                            maxLines = 1,
                        )
                        if (server.groups.isNotEmpty()) {
                            T(
                                server.groups.joinToString(" · "),
                                11.sp,
                                FontWeight.SemiBold,
                                p.acc, maxLines = 1,
                                modifier = Modifier.padding(top = 1.dp),
                            )
                        }
                        T(
                            // Where the relay is, whether it answers the probe, whether it came
                            // from a share code, and its availability.
                            serverWhere(server, probe) +
                                when (probe?.online) {
                                    false -> " · not answering"
                                    // A null here covers two cases: with no probe at all nothing
                                    // is added, while a probe whose online is null adds " · no
                                    // doctor key". For example, online=false with an invite and
                                    // availability "full" gives "<where> · not answering · share
                                    // code · full".
                                    null -> if (probe != null) " · no doctor key" else ""
                                    true -> ""
                                } +
                                (if (server.invite != null) " · share code" else "") +
                                when (server.availability) {
                                    "full" -> " · full"
                                    "offline" -> " · offline"
                                    else -> ""
                                },
                            11.5.sp, color = p.muted,
                            maxLines = 1,
                            modifier = Modifier.padding(top = 2.dp),
                        )
                    }
                    // Radio indicator: a 22 dp ring that always shows, with a 10 dp dot filled
                    // only for the active card.
                    Box(
                        Modifier
                            .size(22.dp)
                            .border(2.dp, if (active) p.acc else p.line, CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        Box(Modifier.size(10.dp).background(if (active) p.acc else Color.Transparent, CircleShape))
                    }
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // toInt truncates, so a ping of 48.9 shows as "48 ms". A missing probe or ping
                    // gives null, which Stat draws as a dash.
                    Stat("Ping", probe?.pingMs?.let { "${it.toInt()} ms" }, pingColor(probe?.pingMs), Modifier.weight(1f))
                    // Prefers the live probe's Steam time and falls back to the server's stored
                    // steamMs, widened to Double so both sides share a type. When both are null,
                    // Stat shows a dash.
                    Stat("Steam", (probe?.steamMs ?: server.steamMs?.toDouble())?.let { "${it.toInt()} ms" }, p.text, Modifier.weight(1f))
                    // Loss is truncated too: 0.7 shows as "0%".
                    Stat("Loss", probe?.lossPct?.let { "${it.toInt()}%" }, p.text, Modifier.weight(1f))
                }
            }
        }

        // Asks the panel to refresh the server list.
        if (Store.account.value != null) {
            // Shown only while Store.account.value is non-null. The press just calls
            // Panel.refreshSoon, and this screen gives no feedback of its own.
            Box(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(p.r))
                    .border(1.5.dp, p.line, RoundedCornerShape(p.r))
                    .pressable { Panel.refreshSoon() }
                    .padding(14.dp),
                contentAlignment = Alignment.Center,
            ) {
                T("Check for new servers", 13.5.sp, FontWeight.SemiBold, p.muted)
            }
        }

        // The add button only calls onAdd; opening AddServerDialog is left to the caller.
        if (canAdd) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(p.r))
                    .border(1.5.dp, p.line, RoundedCornerShape(p.r))
                    .pressable(onClick = onAdd)
                    .padding(14.dp),
                contentAlignment = Alignment.Center,
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.plus, p.muted, 16.dp)
                    T("Add server with share code", 13.5.sp, FontWeight.SemiBold, p.muted)
                }
            }
        }
        // The hint appears only when there is a server to hold and adding is allowed. Even then,
        // long-press only reaches onEdit for servers whose panelId is null.
        if (servers.isNotEmpty() && canAdd) {
            T(
                "Long-press a server (hold OK on a remote) to rename or remove it.",
                11.5.sp,
                color = p.muted,
                modifier = Modifier.padding(start = 4.dp),
            )
        }
    }
}

/**
 * A null value shows "—" in the muted colour, whatever colour was passed. The corner radius is p.r
 * minus 6 dp, clamped to at least 4 dp: p.r = 8 dp gives 4 dp, and p.r = 16 dp gives 10 dp.
 */
@Composable
private fun Stat(label: String, value: String?, color: Color, modifier: Modifier) {
    val p = LocalPalette.current
    Column(
        modifier
            .clip(RoundedCornerShape((p.r - 6.dp).coerceAtLeast(4.dp)))
            .background(p.panel2)
            .padding(horizontal = 10.dp, vertical = 8.dp),
    ) {
        T(label, 10.5.sp, color = p.muted)
        T(
            value ?: "—",
            14.sp,
            FontWeight.SemiBold,
            if (value != null) color else p.muted,
            true,
            modifier = Modifier.padding(top = 2.dp),
        )
    }
}

/**
 * onAdd is reached from two places, the Add button and the network receiver. In both, a null
 * result counts as success and closes the dialog, while a string is an error message.
 */
@Composable
internal fun AddServerDialog(onDismiss: () -> Unit, onAdd: (String) -> String?) {
    val clipboard = LocalClipboard.current
    val scope = rememberCoroutineScope()
    val text = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    // Stays null until receiver.start returns. While it is null, the address block is hidden.
    val lanUrl = remember { mutableStateOf<String?>(null) }
    val p = LocalPalette.current
    // Remembered so the same main-thread Handler is reused across recompositions; the receiver
    // callback uses it to run onDismiss on the main thread.
    val mainHandler = remember { Handler(Looper.getMainLooper()) }

    // While the dialog is up, a code can also arrive from another device on the
    // same network; the receiver's address is shown below.
    DisposableEffect(Unit) {
        // DisposableEffect(Unit) runs once when the dialog enters composition and stops the
        // receiver when it leaves. The receiver therefore keeps the onAdd and onDismiss from that
        // first composition, even if the caller passes new lambdas later.
        val receiver = CodeReceiver { code ->
            val problem = onAdd(code)
            // On success close the dialog on the main thread; a problem goes back to the sender.
            if (problem == null) mainHandler.post { onDismiss() }
            problem
        }
        // start returns the address to show, or null, which leaves the address block hidden.
        lanUrl.value = receiver.start()
        onDispose { receiver.stop() }
    }

    SheetDialog(onDismiss) {
        T("Add server", 18.sp, FontWeight.Bold)
        T(
            "Paste a share code from your PC (Servers › Share with another PC) or a connection code.",
            12.5.sp, color = p.muted, lineHeight = 17.sp,
        )
        // Address another device on the same network can send a code to.
        lanUrl.value?.let { url ->
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape((p.r - 4.dp).coerceAtLeast(6.dp)))
                    .background(p.panel2)
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                T(
                    "On a TV? Open this on your phone or PC (same network) and paste the code there:",
                    12.sp, color = p.muted, lineHeight = 16.sp,
                )
                T(url, 15.sp, FontWeight.SemiBold, p.acc, true)
            }
        }
        // Any edit clears the last error, so a stale message never sits under changed text.
        Field(text.value, { text.value = it; error.value = null }, "galratec1:…", minHeight = 90)
        // Errors are drawn in the same fixed red that Button uses for danger labels.
        error.value?.let { T(it, 12.sp, color = Color(0xFFFF4757)) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // getClipEntry is a suspend call, so it runs in the composition's coroutine scope.
            // Only the first clip item is read, and it replaces the whole field. An empty or
            // non-text clipboard leaves both the text and the error as they were.
            Button("Paste", false, Modifier.weight(1f), onClick = {
                scope.launch {
                    val pasted = clipboard.getClipEntry()?.clipData?.getItemAt(0)?.text?.toString()
                    if (pasted != null) {
                        text.value = pasted
                        error.value = null
                    }
                }
            })
            // The text goes to onAdd exactly as typed, even when empty. The result is stored as
            // the error, and the dialog closes only when that result is null.
            Button("Add", true, Modifier.weight(1f), onClick = {
                error.value = onAdd(text.value)
                if (error.value == null) onDismiss()
            })
        }
    }
}

/**
 * Rename or remove a server. Reached by a deliberate long-press; removing asks for a
 * second press to confirm.
 */
@Composable
internal fun EditServerDialog(server: Server, onDismiss: () -> Unit, onRename: (String) -> Unit, onRemove: () -> Unit) {
    // Starts from the stored name. remember has no key, so edits persist while the dialog stays in
    // composition.
    val name = remember { mutableStateOf(server.name) }
    // Two-step removal: the first press only arms this flag.
    val confirm = remember { mutableStateOf(false) }
    SheetDialog(onDismiss) {
        // The title keeps the stored name while the field below is being edited.
        T(server.name, 18.sp, FontWeight.Bold)
        T(server.address, 12.sp, color = LocalPalette.current.muted, mono = true)
        Field(name.value, { name.value = it }, "Name")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Once armed, the label changes and the next press calls onRemove and then onDismiss.
            // A press while unarmed only sets the flag.
            Button(if (confirm.value) "Really remove" else "Remove", false, Modifier.weight(1f), danger = true, onClick = {
                if (confirm.value) {
                    onRemove()
                    onDismiss()
                } else {
                    confirm.value = true
                }
            })
            // Passes the name exactly as typed, with no trimming or empty check here, and then
            // closes.
            Button("Save", true, Modifier.weight(1f), onClick = {
                onRename(name.value)
                onDismiss()
            })
        }
    }
}

/**
 * The platform Dialog calls onDismiss on its dismiss request, for example back or a tap outside.
 * Content is stacked in a Column with 12 dp gaps and corners of p.r + 8 dp.
 */
@Composable
internal fun SheetDialog(onDismiss: () -> Unit, content: @Composable () -> Unit) {
    val p = LocalPalette.current
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(p.r + 8.dp))
                .background(p.panel)
                .border(1.dp, p.line, RoundedCornerShape(p.r + 8.dp))
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) { content() }
    }
}

/**
 * The placeholder is drawn first in the Box, only while value is empty, and the text field is
 * drawn over it. minHeight is in dp, and the default of 0 sets no minimum.
 */
@Composable
internal fun Field(value: String, onChange: (String) -> Unit, placeholder: String, minHeight: Int = 0) {
    val p = LocalPalette.current
    // The radius is clamped to at least 6 dp: p.r = 8 dp gives 6 dp, and p.r = 16 dp gives 12 dp.
    val shape = RoundedCornerShape((p.r - 4.dp).coerceAtLeast(6.dp))
    // The border thickens and takes the accent colour while the field has focus.
    val focused = remember { mutableStateOf(false) }
    Box(
        Modifier
            .fillMaxWidth()
            .heightIn(min = minHeight.dp)
            .clip(shape)
            .background(p.panel2)
            .border(if (focused.value) 2.dp else 1.dp, if (focused.value) p.acc else p.line, shape)
            .padding(12.dp),
    ) {
        if (value.isEmpty()) {
            T(
                placeholder,
                13.sp,
                color = p.muted,
                mono = true,
            )
        }
        // onFocusChanged feeds the focused flag that the Box border reads, so focus changes
        // restyle the border on the next recomposition.
        BasicTextField(
            value = value,
            onValueChange = onChange,
            textStyle = TextStyle(color = p.text, fontSize = 13.sp, fontFamily = Mono),
            cursorBrush = SolidColor(p.acc),
            modifier = Modifier.fillMaxWidth().onFocusChanged { focused.value = it.isFocused },
        )
    }
}

/**
 * The radius is p.r minus 2 dp, clamped to at least 6 dp. A primary button gets the accent fill
 * and no visible border, while a secondary one gets panel2 with a line border.
 */
@Composable
internal fun Button(label: String, primary: Boolean, modifier: Modifier = Modifier, danger: Boolean = false, onClick: () -> Unit) {
    val p = LocalPalette.current
    val shape = RoundedCornerShape((p.r - 2.dp).coerceAtLeast(6.dp))
    Box(
        modifier
            .clip(shape)
            .background(if (primary) p.acc else p.panel2)
            .border(1.dp, if (primary) Color.Transparent else p.line, shape)
            .pressable(shape = shape, onClick = onClick)
            .padding(vertical = 13.dp),
        contentAlignment = Alignment.Center,
    ) {
        T(
            label,
            14.sp,
            FontWeight.SemiBold,
            when {
                // primary is checked first, so a button that is both primary and danger uses
                // accInk rather than red.
                primary -> p.accInk
                danger -> Color(0xFFFF4757)
                else -> p.text
            },
        )
    }
}
