/*
 * Requests a Panel refresh only when the selected tab is account.
 */
package app.galratec

import androidx.compose.runtime.MutableState

fun refreshOnAccountTab(tab: MutableState<String>) {
    if (tab.value == "account") Panel.refreshSoon()
}
