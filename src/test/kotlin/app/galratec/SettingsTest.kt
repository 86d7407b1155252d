/*
 * Drives the Settings page and checks what each control changes: the stored settings, the JSON
 * request built for the tunnel, the daily cap presets, copying the public key, and opening
 * Android's VPN settings.
 */
package app.galratec

import android.content.ClipboardManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performSemanticsAction
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SettingsTest : AppTest() {
    /** Clicks the control whose text contains [part]. */
    private fun tap(part: String) {
        // Matches on a substring and clicks the first match when several texts contain the part.
        rule.onAllNodesWithText(part, substring = true).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        settle()
    }

    @Test
    fun settingsChangeTheLookTheRequestAndTheCap() {
        signIn()
        click("Settings")
        click("Volt")
        click("Light")
        flip("Kill switch")
        flip("Notifications")
        val s = Store.settings.value
        // Picking Volt is expected to store direction "b".
        assertEquals("b", s.direction)
        assertFalse(s.dark)
        assertFalse(s.notify)
        // Builds the request for the selected server from the current settings and reads its
        // killSwitch field, so the switch is checked in the form the tunnel receives.
        assertTrue(JSONObject(Connection.request(Store.selectedServer()!!, s, false)).getBoolean("killSwitch"))
        // The cap's presets: picking one turns the cap on at that size.
        flip("Daily mobile data cap")
        assertFalse(Store.settings.value.capOn)
        tap("· change")
        click("5 GB")
        // 5120 MB is 5 × 1024, the 5 GB preset; picking it also turns the cap back on.
        assertEquals(5120, Store.settings.value.capMb)
        assertTrue(Store.settings.value.capOn)
    }

    @Test
    fun keyIsCopiedAndAlwaysOnOpensAndroidsVpnSettings() {
        signIn()
        click("Settings")
        tap("tap to copy")
        val clip = rule.activity.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals(Store.publicKey, clip.getItemAt(0).text)
        tap("Android settings:")
        // The Android settings row must start an activity with the android.settings.VPN_SETTINGS
        // action, which Robolectric records as the next started activity.
        assertEquals("android.settings.VPN_SETTINGS", shadowOf(rule.activity).nextStartedActivity.action)
    }
}
