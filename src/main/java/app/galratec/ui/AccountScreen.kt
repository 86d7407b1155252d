/*
 * Shows the signed-in account: a header with the initial, name, role, plan and the account or
 * grace banner. Below it are the devices listed in the panel's account object, a password-change
 * form and sign-out. Removing a device and changing the password share one `working` flag. While
 * either panel call runs, taps on the other are ignored too. Both Panel calls return null on
 * success or a message, which lands in deviceError or passwordNote.
 */
package app.galratec.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.galratec.Account
import app.galratec.Panel
import kotlinx.coroutines.launch

@Composable
fun AccountScreen(account: Account, onSignOut: () -> Unit) {
    val p = LocalPalette.current
    val red = Color(0xFFFF4757)
    val scope = rememberCoroutineScope()
    val info = account.account
    val devices = info.optJSONArray("devices")
    // rememberGraceLeft ticks once a second during grace, so this banner text recomposes with the
    // countdown.
    val notice = accountBanner(account, rememberGraceLeft())
    // One panel call at a time; taps while one runs are ignored.
    var working by remember { mutableStateOf(false) }
    var deviceError by remember { mutableStateOf<String?>(null) }
    // The two password fields are cleared only after a successful change; a failure keeps what was
    // typed.
    var current by remember { mutableStateOf("") }
    var new by remember { mutableStateOf("") }
    // The password form's message and whether it reports success.
    var passwordNote by remember { mutableStateOf<Pair<String, Boolean>?>(null) }

    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        PageTitle("Account", account.panelUrl.removePrefix("https://"))

        Card(gap = 10.dp) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(44.dp).clip(CircleShape)
                        .background(Brush.linearGradient(listOf(p.acc, p.acc2))),
                    contentAlignment = Alignment.Center,
                ) { T(account.username.take(1).uppercase(), 16.sp, FontWeight.Bold, p.accInk) }
                Column(Modifier.weight(1f)) {
                    T(account.username, 15.sp, FontWeight.SemiBold, maxLines = 1)
                    T(if (account.isAdmin) "Admin" else "User", 11.5.sp, color = p.muted, mono = true,
                        modifier = Modifier.padding(top = 2.dp))
                }
            }
            // The plan line appears only when the account object has a non-blank "plan".
            info.optString("plan").takeIf { it.isNotBlank() }?.let { T("Plan · $it", 13.sp, color = p.muted) }
            notice?.let { (text, urgent) ->
                T(text, 13.sp, FontWeight.SemiBold, if (urgent) red else p.acc, lineHeight = 18.sp)
            }
        }

        SectionLabel("DEVICES")
        Card(gap = 12.dp) {
            // A missing "devices" array counts as zero, so the empty message shows instead of the
            // loop.
            val count = devices?.length() ?: 0
            if (count == 0) T("No devices yet", 13.sp, color = p.muted)
            for (i in 0 until count) {
                // devices is non-null here, because count is 0 whenever it is null.
                val device = devices!!.getJSONObject(i)
                val here = device.optBoolean("current")
                if (i > 0) Divider()
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        T(device.optString("name"), 14.sp, FontWeight.Medium)
                        T(device.optString("platform") + if (here) " · $thisDevice" else "", 11.5.sp, color = p.muted,
                            modifier = Modifier.padding(top = 2.dp))
                    }
                    // The device flagged "current" gets no Remove action; every other device does.
                    if (!here) T(
                        "Remove", 13.sp, FontWeight.SemiBold, red,
                        modifier = Modifier.pressable {
                            // The shared flag also blocks removal while a password change is
                            // running.
                            if (working) return@pressable
                            working = true
                            deviceError = null
                            scope.launch {
                                // A device object without "id" sends 0, because optLong defaults
                                // to 0.
                                deviceError = Panel.removeDevice(device.optLong("id"))
                                working = false
                            }
                        }.padding(4.dp),
                    )
                }
            }
        }
        deviceError?.let { T(it, 12.sp, color = red, modifier = Modifier.padding(start = 4.dp)) }

        SectionLabel("PASSWORD")
        Card(gap = 10.dp) {
            PasswordField(current, { current = it; passwordNote = null }, "Current password")
            PasswordField(new, { new = it; passwordNote = null }, "New password")
            passwordNote?.let { (text, ok) -> T(text, 12.sp, color = if (ok) p.acc else red) }
            Button("Change password", false, Modifier.fillMaxWidth()) {
                if (working) return@Button
                // Only empty input is rejected here; a value of spaces passes on to the panel.
                if (current.isEmpty() || new.isEmpty()) {
                    passwordNote = "Enter your current and new password." to false
                    return@Button
                }
                working = true
                scope.launch {
                    val problem = Panel.changePassword(current, new)
                    // The Boolean picks the accent colour for success and red for the panel's
                    // problem text.
                    passwordNote = if (problem == null) "Password changed." to true else problem to false
                    if (problem == null) { current = ""; new = "" }
                    working = false
                }
            }
        }

        // Sign-out is not gated on `working`, so it works even while a panel call runs.
        Button("Sign out", false, Modifier.fillMaxWidth(), danger = true, onClick = onSignOut)
    }
}
