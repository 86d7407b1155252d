/*
 * Signs in with the device name, then opens the home tab.
 */
package app.galratec

import androidx.compose.runtime.MutableState

suspend fun signInThenHome(
    login: String,
    password: String,
    code: String,
    serverId: Long?,
    tab: MutableState<String>,
) {
    val device = Connection.deviceName()
    Panel.signIn(login, password, code, serverId, device)
    // Skipped if signIn throws, leaving the tab unchanged.
    tab.value = "home"
}
