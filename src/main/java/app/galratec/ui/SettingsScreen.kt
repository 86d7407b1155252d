/*
 * Renders the settings page as a column of cards: a device card that copies the key, a share
 * entry, appearance pickers, connection and app toggles, a version footer, and a sheet for picking
 * the daily cap. Every edit is passed to onChange as a transform of the current Settings rather
 * than a new value, so the caller applies it to whatever state it holds. The only local state is
 * whether the cap sheet is open. On TV (GalratecApp.isTv) the bonding, cap and haptics rows are
 * hidden.
 */
package app.galratec.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.galratec.GalratecApp
import app.galratec.Settings

@Composable
fun SettingsScreen(
    settings: Settings,
    deviceName: String,
    publicKey: String,
    version: String,
    onChange: ((Settings) -> Settings) -> Unit,
    onCopyKey: () -> Unit,
    onVpnSettings: () -> Unit,
    onShare: () -> Unit = {},
) {
    val p = LocalPalette.current
    // Survives recomposition; it is set by tapping the cap row's subtitle and cleared by
    // dismissing the sheet or picking a size.
    var capOpen by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        PageTitle("Settings")

        // device card
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(p.r)).background(p.panel)
                .border(1.dp, p.line, RoundedCornerShape(p.r))
                .pressable { onCopyKey() }
                .padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The avatar shows the first character of deviceName, uppercased; an empty name leaves
            // the circle blank.
            Box(
                Modifier.size(44.dp).clip(CircleShape)
                    .background(Brush.linearGradient(listOf(p.acc, p.acc2))),
                contentAlignment = Alignment.Center,
            ) { T(deviceName.take(1).uppercase(), fontSize = 16.sp, fontWeight = FontWeight.Bold, color = p.accInk) }
            Column(Modifier.weight(1f)) {
                T(deviceName, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold)
                // Shows the first 6 and last 4 characters of the key. A key shorter than 10
                // characters repeats characters, so "abcd" displays as "abcd…abcd".
                T("Key ${publicKey.take(6)}…${publicKey.takeLast(4)} · tap to copy", fontSize = 11.5.sp, color = p.muted,
                    mono = true, modifier = Modifier.padding(top = 2.dp))
            }
            Icon(Icons.chevron, p.muted, 16.dp)
        }

        Card(gap = 0.dp, padding = 0.dp, onClick = onShare) {
            SettingRow("Share this connection", "Other Galratec devices, a Wi-Fi network of $thisDevice's own, a proxy; or join a share nearby.") {
                Icon(Icons.chevron, p.muted, 16.dp)
            }
        }

        SectionLabel("APPEARANCE")
        Card(padding = 16.dp) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                for (d in DIRECTIONS) {
                    // The swatch uses the dark or light variant of each direction to match the
                    // current mode, so it previews what will actually be applied.
                    val sel = d.id == settings.direction
                    val pal = if (settings.dark) d.dark else d.light
                    // Tapping a swatch changes only direction and copies every other field
                    // unchanged.
                    Column(
                        Modifier.weight(1f).pressable { onChange { s -> s.copy(direction = d.id) } },
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(7.dp),
                    ) {
                        Box(
                            Modifier.size(52.dp)
                                .then(if (sel) Modifier.border(2.dp, pal.acc, CircleShape) else Modifier)
                                .padding(4.dp)
                                .clip(CircleShape)
                                .background(Brush.linearGradient(listOf(pal.acc, pal.acc2))),
                            contentAlignment = Alignment.Center,
                        ) { if (sel) Icon(Icons.check, Color.White, 16.dp) }
                        T(d.name, fontSize = 11.sp, fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Normal,
                            color = if (sel) p.text else p.muted)
                    }
                }
            }
            // Index 0 is Dark. The callback maps a selection back with it == 0, so the order of
            // the labels must match.
            Segmented(listOf("Dark", "Light"), if (settings.dark) 0 else 1,
                { onChange { s -> s.copy(dark = it == 0) } }, true)
        }

        SectionLabel("CONNECTION")
        // Read on each composition and used for the connection rows, the app rows and the footer.
        val tv = GalratecApp.isTv
        Card(gap = 0.dp, padding = 0.dp) {
            if (!tv) {
                SettingRow("Bond mobile data with Wi-Fi", "Uses both links for lower, steadier ping") {
                    Toggle(settings.bond) { onChange { s -> s.copy(bond = it) } }
                }
                Divider()
                SettingRow(
                    "Daily mobile data cap",
                    "${formatBytes(settings.capMb.toLong().shl(20))} · pauses bonding when reached · change",
                    onSubClick = { capOpen = true },
                ) { Toggle(settings.capOn) { onChange { s -> s.copy(capOn = it) } } }
                Divider()
            }
            // The kill switch and always-on rows appear on every device, including TV.
            SettingRow("Kill switch", "Block traffic while the tunnel reconnects instead of going around it") {
                Toggle(settings.killSwitch) { onChange { s -> s.copy(killSwitch = it) } }
            }
            Divider()
            // Both the subtitle and the chevron call onVpnSettings, so either one opens the system
            // screen.
            SettingRow(
                "Always-on VPN",
                "Android settings: start Galratec at boot, block apps outside the tunnel",
                onSubClick = onVpnSettings,
            ) { Icon(Icons.chevron, p.muted, 16.dp, Modifier.pressable { onVpnSettings() }) }
        }

        SectionLabel("APP")
        Card(gap = 0.dp, padding = 0.dp) {
            SettingRow("Notifications", "Server changes and the data cap") {
                Toggle(settings.notify) { onChange { s -> s.copy(notify = it) } }
            }
            if (!tv) {
                Divider()
                SettingRow("Haptics", "Vibrate on connect and disconnect") {
                    Toggle(settings.haptics) { onChange { s -> s.copy(haptics = it) } }
                }
            }
        }

        // The footer shows "TV" or "mobile" from the same isTv flag, followed by the version
        // string passed in.
        T(
            "Galratec for ${if (tv) "TV" else "mobile"} · v$version",
            fontSize = 11.sp, color = p.muted, mono = true,
            modifier = Modifier.align(Alignment.CenterHorizontally).padding(vertical = 8.dp),
        )
    }

    // The sheet is composed outside the Column, so it is not one of the spaced list items.
    if (capOpen) {
        SheetDialog({ capOpen = false }) {
            T("Daily mobile data cap", fontSize = 18.sp, fontWeight = FontWeight.Bold)
            T(
                "Once the tunnel has used this much mobile data today, mobile data becomes a backup only until tomorrow.",
                color = p.muted, fontSize = 12.5.sp, lineHeight = 17.sp,
            )
            // The presets are in GB, stored as MB at 1024 per GB, so 5 GB is saved as 5120.
            for (gb in listOf(1, 2, 5, 10, 20)) {
                // Only an exact preset match is highlighted. A capMb that matches no preset leaves
                // every button unhighlighted.
                val selected = settings.capMb == gb * 1024
                Button("$gb GB", primary = selected, modifier = Modifier.fillMaxWidth()) {
                    // Picking a size also switches the cap on, in the same transform, before the
                    // sheet closes.
                    onChange { s -> s.copy(capOn = true, capMb = gb * 1024) }
                    capOpen = false
                }
            }
        }
    }
}
