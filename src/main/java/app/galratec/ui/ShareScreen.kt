/*
 * Renders the share settings page from two state flows, the sharing state and the connection
 * status, and recomposes whenever either emits. User actions go back through Sharing calls (share,
 * network, proxy, forget) instead of changing local state, so each toggle flips only once a new
 * state arrives. While the page is in composition it turns nearby watching on and polls refresh
 * every 1.5 s, and both stop when it leaves. Joining a nearby share is handed to the caller
 * through onJoin with the typed six-digit code; this page does not connect by itself.
 */
package app.galratec.ui

import android.Manifest
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import app.galratec.Connection
import app.galratec.NearbyShare
import app.galratec.Sharing
import kotlinx.coroutines.delay

/** Settings → Share: hand this device's bonded connection to other devices, and
 *  join shares other devices publish on the same network. */
@Composable
fun ShareScreen(
    onBack: () -> Unit,
    onJoin: (NearbyShare, String) -> Unit,
) {
    val p = LocalPalette.current
    val ctx = LocalContext.current
    // Each field read below (error, wifiOff, code, network, proxy, devices, nearby) drives one
    // section, and a null or empty value hides that section's details.
    val share by Sharing.state.collectAsState()
    val conn by Connection.status.collectAsState()

    // Watch for nearby shares only while this screen is open, and refresh
    // every 1.5 s.
    DisposableEffect(Unit) {
        // The Unit key runs this once each time the screen enters composition, and onDispose pairs
        // the call, so watching stops whenever the screen leaves, back navigation included.
        Sharing.watchNearby(true)
        onDispose { Sharing.watchNearby(false) }
    }
    // The loop has no exit of its own. It ends only when this effect's coroutine is cancelled as
    // the screen leaves composition, which interrupts the delay. Refresh runs at once on entry,
    // then every 1500 ms.
    LaunchedEffect(Unit) {
        while (true) {
            Sharing.refresh()
            delay(1500)
        }
    }
    // Permission needed before starting this device's own Wi-Fi network.
    val devicesPerm =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.NEARBY_WIFI_DEVICES
        else Manifest.permission.ACCESS_FINE_LOCATION
    // The callback acts only on a grant, by starting the network. On a denial nothing is called,
    // share.network stays null, and so the toggle stays off.
    val perm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        if (it) Sharing.network(ctx, true)
    }

    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            T(
                "‹ Settings", fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = p.acc,
                modifier = Modifier.pressable { onBack() }.padding(vertical = 6.dp)
            )
        }
        PageTitle(
            "Share",
            "Let other devices use $thisDevice's bonded connection. Their traffic counts toward your plan."
        )

        // Copied into a local val so the null check smart-casts; a property read through a
        // delegate can't be smart-cast.
        val failure = share.error
        if (failure != null) {
            T(failure, fontSize = 12.5.sp, color = Color(0xFFFF4757), lineHeight = 17.sp)
        }
        if (share.wifiOff) {
            Button("Turn on Wi-Fi", primary = true, modifier = Modifier.fillMaxWidth()) {
                // From Android 10 (Q) the Wi-Fi panel opens over the app; older versions open the
                // full Wi-Fi settings screen.
                val panel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    Intent(Settings.Panel.ACTION_WIFI)
                else Intent(Settings.ACTION_WIFI_SETTINGS)
                // runCatching absorbs the exception thrown when no activity can handle the intent,
                // so the tap just does nothing.
                runCatching { ctx.startActivity(panel) }
            }
        }
        // This is only a hint; the toggles below stay usable while disconnected.
        if (!conn.connected) {
            T(
                "Sharing works while Galratec is connected.",
                fontSize = 12.5.sp,
                color = p.muted
            )
        }

        // 1. Share out — other phones and PCs enter this device's code.
        Card {
            SettingRow(
                "Galratec phones and PCs",
                "Other devices with Galratec on the same Wi-Fi, $thisDevice's hotspot or its own " +
                    "network join with a code: games included."
            ) {
                // The on state is derived from whether a code exists rather than stored locally.
                // Flipping it asks Sharing.share, and the switch moves when the new state is
                // emitted.
                Toggle(share.code != null) { Sharing.share(it) }
            }
            val code = share.code
            if (code != null) {
                Divider()
                Row(
                    Modifier.fillMaxWidth().padding(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Groups the code in threes for reading: "482913" shows as "482 913". A length
                    // that isn't a multiple of three leaves a shorter last group, so "1234567"
                    // becomes "123 456 7".
                    T(
                        code.chunked(3).joinToString(" "),
                        fontSize = 30.sp, fontWeight = FontWeight.Bold, color = p.acc,
                        mono = true, letterSpacing = 0.04.em
                    )
                    T(
                        "On the other device: Share, pick $thisDevice and enter the code.",
                        fontSize = 12.sp, color = p.muted, lineHeight = 17.sp,
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }

        // 2. Own network — a Wi-Fi network this device hosts.
        Card {
            // replaceFirstChar capitalizes only the first letter of thisDevice so it can start the
            // title, e.g. "phone" becomes "Phone".
            SettingRow(
                "${thisDevice.replaceFirstChar { it.uppercase() }}'s own Wi-Fi",
                "For places without Wi-Fi: other devices join this network, then the share above. " +
                    "Android's own hotspot can't carry a VPN."
            ) {
                // Permission is checked only when turning on; turning off calls
                // Sharing.network(ctx, false) directly. When it is missing, the launcher asks
                // first and its callback starts the network on a grant.
                Toggle(share.network != null) { on ->
                    val denied = on && ctx.checkSelfPermission(devicesPerm) !=
                        android.content.pm.PackageManager.PERMISSION_GRANTED
                    if (denied) perm.launch(devicesPerm) else Sharing.network(ctx, on)
                }
            }
            val network = share.network
            if (network != null) {
                Divider()
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    T(
                        "Network  ${network.ssid}", fontSize = 13.sp, fontWeight = FontWeight.Medium,
                        mono = true
                    )
                    T(
                        "Password  ${network.passphrase}",
                        fontSize = 13.sp, fontWeight = FontWeight.Medium,
                        mono = true
                    )
                }
            }
        }

        // 3. Optional proxy for browsers and downloads.
        Card {
            SettingRow(
                "Proxy for browsers",
                "SOCKS5 and HTTP for browsers and downloads on other devices nearby. " +
                    "Most games don't use a proxy."
            ) {
                Toggle(share.proxy != null) { Sharing.proxy(it) }
            }
            val proxy = share.proxy
            if (proxy != null) {
                Divider()
                // The proxy value has three states: null means off, an empty string means on but
                // with no local address yet, and any other text is shown as it is.
                if (proxy.isEmpty()) {
                    T(
                        "Waiting for a local network: join a Wi-Fi, or turn on this phone's own " +
                            "Wi-Fi above or its hotspot. The address shows here then.",
                        fontSize = 12.5.sp, color = p.muted, lineHeight = 17.sp,
                        modifier = Modifier.padding(16.dp)
                    )
                } else {
                    T(
                        proxy, fontSize = 12.5.sp, mono = true,
                        modifier = Modifier.padding(16.dp)
                    )
                }
            }
        }

        // Devices presently using this path.
        if (share.devices.isNotEmpty()) {
            SectionLabel("USING THIS CONNECTION")
            Card {
                // withIndex is used so a divider goes between rows but never above the first one.
                for ((i, device) in share.devices.withIndex()) {
                    if (i > 0) Divider()
                    Row(
                        Modifier.fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 11.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(Modifier.weight(1f)) {
                            T(
                                device.address, fontSize = 13.sp, fontWeight = FontWeight.Medium,
                                mono = true
                            )
                            T(
                                "${device.via} · ↑ ${formatBytes(device.up)} " +
                                    "↓ ${formatBytes(device.down)} · ${device.connections} open",
                                fontSize = 11.sp, color = p.muted
                            )
                        }
                        // Disconnecting is keyed by the device's address; the row disappears only
                        // when a later state no longer lists it.
                        T(
                            "Disconnect", fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold,
                            color = p.acc,
                            modifier = Modifier.pressable { Sharing.forget(device.address) }
                        )
                    }
                }
            }
        }

        // 4. Nearby shares — this phone as a client.
        SectionLabel("JOIN A SHARE NEARBY")
        Card {
            // The placeholder shows while the list is empty, and the loop below then draws
            // nothing, so the two never appear together.
            if (share.nearby.isEmpty()) {
                T(
                    "Looking for Galratec devices sharing on this network…",
                    fontSize = 12.5.sp, color = p.muted,
                    modifier = Modifier.padding(16.dp)
                )
            }
            for ((i, nearby) in share.nearby.withIndex()) {
                if (i > 0) Divider()
                // remember inside a loop is tied to the row's position, so keying it by address
                // resets the typed code when a different share moves into this row. It also keeps
                // each share's digits across recompositions.
                var digits by remember(nearby.address) { mutableStateOf("") }
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    T(nearby.name, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    T(
                        nearby.address,
                        fontSize = 11.sp,
                        color = p.muted,
                        mono = true
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(Modifier.width(150.dp)) {
                            // Non-digits are dropped before the cut to six, so pasting "12-34 56
                            // 78" leaves "123456".
                            Field(digits, { value ->
                                digits = value.filter(Char::isDigit).take(6)
                            }, "6-digit code")
                        }
                        // primary is true only once six digits are entered, but the click still
                        // fires with fewer, which is why the handler checks the length again.
                        Button(
                            "Join",
                            primary = digits.length == 6,
                            modifier = Modifier.weight(1f)
                        ) {
                            // Only a full six-digit code is passed up. The code is not checked
                            // against the share here.
                            if (digits.length == 6) onJoin(nearby, digits)
                        }
                    }
                }
            }
        }
    }
}
