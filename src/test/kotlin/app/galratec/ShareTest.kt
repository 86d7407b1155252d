/*
 * Covers the Share page under Settings: the six-digit share code, the browser proxy, joining a
 * nearby share by its code, and the phone's own Wi-Fi Direct network. Sharing keeps its state in
 * static fields across tests. After each test, network, share and proxy are turned off and the
 * reflected p2p field, which caches the Wi-Fi Direct manager and channel, is cleared. toggle finds
 * a switch by position relative to its label. The own-Wi-Fi tests drive the shadow Wi-Fi P2P
 * manager through that same cached pair.
 */
package app.galratec

import android.Manifest.permission.NEARBY_WIFI_DEVICES
import android.net.wifi.WifiManager
import android.net.wifi.p2p.WifiP2pGroup
import android.net.wifi.p2p.WifiP2pManager
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Settings → Share: the share code, proxy, devices using the share, joining one nearby, own Wi-Fi. */
class ShareTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Reflection reaches Sharing's private p2p field; get and set take null because the field is
     * static.
     */
    private val p2pField = Sharing::class.java.getDeclaredField("p2p").apply { isAccessible = true }

    @Before
    fun home() {
        signIn()
    }

    @After
    fun forget() {
        Sharing.network(app, false)
        Sharing.share(false)
        Sharing.proxy(false)
        // The cached channel was made for this test's application, so it is cleared before the
        // next test creates its own.
        p2pField.set(null, null)   // the channel belongs to this test's application
        ShadowNative.reset()
        ShadowVpnBuilder.reset()
    }

    private fun share() {
        click("Settings")
        click("Share this connection")
    }

    /** Clicks the toggle on the row labelled [label] (toggles are the clickable nodes without text). */
    private fun toggle(label: String, beforeSettling: () -> Unit = {}) {
        val top = rule.onAllNodesWithText(label, substring = true).onFirst().fetchSemanticsNode().positionInRoot.y
        val toggles = rule.onAllNodes(hasClickAction() and SemanticsMatcher("no text") { SemanticsProperties.Text !in it.config })
        // Picks the first text-less clickable node whose bottom edge lies below the label's top,
        // that is, the first switch on or after the label's row.
        val i = toggles.fetchSemanticsNodes().indexOfFirst { it.positionInRoot.y + it.size.height > top }
        toggles[i].performSemanticsAction(SemanticsActions.OnClick)
        // beforeSettling runs after the click but before settle, so a permission request can be
        // checked and answered before the app continues.
        beforeSettling()
        settle()
    }

    @Suppress("UNCHECKED_CAST")
    private fun p2p() = p2pField.get(null) as Pair<WifiP2pManager, WifiP2pManager.Channel>

    @Test
    fun shareCodeProxyAndJoiningANearbyShareThatListsAndDisconnectsTheDevice() {
        click("Tap to connect")
        until { Connection.status.value.connected }
        share()
        toggle("Galratec phones and PCs")
        val code = Sharing.state.value.code!!
        // The code is shown in groups of three digits; for example, 123456 appears as "123 456".
        assertTrue(shows(code.chunked(3).joinToString(" ")))
        toggle("Proxy for browsers")
        // The proxy address ends in port 1080.
        assertTrue(Sharing.state.value.proxy!!.endsWith(":1080"))
        assertTrue(shows(Sharing.state.value.proxy!!))
        // This app hears its own announcement: it is the share nearby, and joins it.
        until { Sharing.state.value.nearby.isNotEmpty() }
        val nearby = Sharing.state.value.nearby.single()
        until { shows(nearby.name) }
        // Only five digits are typed. A short code must not start a join, so joining stays null
        // and the join section stays on screen.
        type(0, code.take(5))
        click("Join")
        assertNull(Sharing.joining)
        assertTrue(shows("JOIN A SHARE NEARBY"))
        type(0, code)
        click("Join")
        until { Connection.status.value.connected && Connection.status.value.server == "127.0.0.1:${nearby.port}" }
        // A tunnel joined through a share uses Sharing.SHARE_DNS as its only DNS server.
        assertEquals(listOf(Sharing.SHARE_DNS), ShadowVpnBuilder.last().dnsServers)
        until { shows("via ${nearby.name}", substring = true) }
        share()
        // This app's own join appears in the device list as a loopback entry, and Disconnect
        // removes it.
        until { shows("loopback · ", substring = true) }
        click("Disconnect")
        assertFalse(shows("loopback · ", substring = true))
        until { !Native.isActive() && Sharing.joining == null }
        toggle("Galratec phones and PCs")
        assertFalse(shows(code.chunked(3).joinToString(" ")))
    }

    @Test
    fun aWrongCodeIsRefusedOnHomeAndTheJoinEnds() {
        share()
        toggle("Galratec phones and PCs")
        until { Sharing.state.value.nearby.isNotEmpty() }
        // Adds one and wraps within six digits, so 999999 becomes 000000. The result always
        // differs from the real code but keeps its form.
        type(0, ((Sharing.state.value.code!!.toInt() + 1) % 1_000_000).toString().padStart(6, '0'))
        click("Join")
        until { shows("Wrong share code.") }
        until { Sharing.joining == null && !Native.isActive() }
    }

    @Test
    fun ownWifiAsksForThePermissionThenShowsTheNetworksNameAndPassword() {
        share()
        toggle("'s own Wi-Fi") {
            // The permission must be requested before any p2p pair exists. Granting it here lets
            // the toggle go on once settle runs.
            assertArrayEquals(arrayOf(NEARBY_WIFI_DEVICES), shadowOf(rule.activity).lastRequestedPermission.requestedPermissions)
            assertNull(p2pField.get(null))
            shadowOf(app).grantPermissions(NEARBY_WIFI_DEVICES)   // the person allows it
        }
        val (manager, channel) = p2p()
        // Sets the group that the shadow manager reports for this channel, which the page then
        // shows as network name and password.
        shadowOf(manager).setGroupInfo(channel, WifiP2pGroup().apply { networkName = "DIRECT-gt-Galratec"; passphrase = "x7Qp2mLw" })
        until { shows("Network  DIRECT-gt-Galratec") }
        assertTrue(shows("Password  x7Qp2mLw"))
        toggle("'s own Wi-Fi")
        assertFalse(shows("Network  DIRECT-gt-Galratec"))
    }

    @Test
    fun ownWifiFailuresSayWhy() {
        shadowOf(app).grantPermissions(NEARBY_WIFI_DEVICES)
        share()
        // With Wi-Fi off, the toggle shows "Turn Wi-Fi on first" and a button that opens the Wi-Fi
        // panel.
        @Suppress("DEPRECATION") app.getSystemService(WifiManager::class.java).isWifiEnabled = false
        toggle("'s own Wi-Fi")
        assertTrue(shows("Turn Wi-Fi on first", substring = true))
        click("Turn on Wi-Fi")
        assertEquals(Settings.Panel.ACTION_WIFI, shadowOf(app).nextStartedActivity.action)
        @Suppress("DEPRECATION") app.getSystemService(WifiManager::class.java).isWifiEnabled = true
        val radio = shadowOf(p2p().first)
        for ((reason, message) in listOf(
            WifiP2pManager.P2P_UNSUPPORTED to "This phone can't create a Wi-Fi network of its own.",
            WifiP2pManager.ERROR to "Android didn't create the Wi-Fi network. Is Wi-Fi on?")) {
            // setNextActionFailure fails only the next manager action, and each reason is expected
            // to produce its own message.
            radio.setNextActionFailure(reason)
            toggle("'s own Wi-Fi")
            assertTrue(message, shows(message))
        }
        // Busy: the group is removed and creation tried once more before it says so.
        radio.setNextActionFailure(WifiP2pManager.BUSY)
        toggle("'s own Wi-Fi")
        // After one queued BUSY, no busy message shows. A second queued BUSY then leads to the
        // message without another toggle.
        assertFalse(shows("Wi-Fi is busy", substring = true))
        radio.setNextActionFailure(WifiP2pManager.BUSY)
        until { shows("Wi-Fi is busy", substring = true) }
    }
}
