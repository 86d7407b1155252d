/*
 * Covers connecting from Home and what follows from it: the live status numbers, the server and
 * routes the tun device gets, switching servers while up, auto-pick, the mobile link's bonding
 * role and daily cap, and the cases where no tunnel starts. Two extension functions are shared
 * with other test classes. connect taps the power button and waits for Connection.status to report
 * connected. disconnectAndReset stops any tunnel through the service, then clears the shadows and
 * Connection state so the next test starts fresh. mobile re-reads the link list from
 * Connection.refresh() on every call.
 */
package app.galratec

import android.app.Notification
import android.app.NotificationManager
import android.util.Base64
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Taps Home's power button and waits for the tunnel to be up. */
fun AppTest.connect() {
    click("Tap to connect")
    until { Connection.status.value.connected }
}

/** Stops a tunnel the test left running, through the service, and forgets the stand-ins' state. */
fun AppTest.disconnectAndReset() {
    // The disconnect goes through the service intent and waits for Host.vpn() to clear, so the
    // service has stopped before the shadows are reset.
    if (Host.vpn() != null) {
        Connection.start(rule.activity, GalratecVpnService.DISCONNECT)
        until { Host.vpn() == null }
    }
    ShadowNative.reset()
    ShadowVpnBuilder.reset()
    Connection.setError(null)
    Connection.reset()
}

/** Connecting and disconnecting from Home, switching, bonding and the cap, and why a connect can't start. */
class ConnectTest : AppTest() {
    @After
    fun after() = disconnectAndReset()

    private fun mobile() = Connection.refresh().links.first { it.name == Links.MOBILE }

    @Test
    fun powerButtonConnectsShowsTheLiveTunnelAndDisconnects() {
        signIn()
        connect()
        // Waits for at least two non-null ping samples and a live mobile link, so the status row
        // has numbers to show before its text is checked.
        until { Connection.pingHistory.value.count { it != null } >= 2 && mobile().alive }
        until {
            val s = Connection.status.value
            // Each number is matched in the form the screen shows it: ping and loss as whole
            // numbers, jitter with one decimal. For example, a jitter of 3.26 must appear as
            // "3.3".
            shows("Connected") && shows("via 🇩🇪 Frankfurt", substring = true) && shows("${s.pingMs!!.toInt()}")
                && shows("%.1f".format(s.jitterMs)) && shows("${s.lossPct!!.toInt()}%")
        }
        assertTrue(shows("Bonded · Wi-Fi + Mobile data"))
        assertEquals("127.0.0.1:47101", Connection.status.value.server)
        assertEquals(listOf("0.0.0.0/0"), ShadowVpnBuilder.last().routes())
        // Tapping the button that reads "Connected" disconnects.
        click("Connected")
        until { shows("Not protected") }
        assertFalse(Native.isActive())
        until { Host.vpn() == null }
        assertTrue(shows("Tap to connect"))
    }

    @Test
    fun switchingWhileConnectedMovesTheTunnelAndAnInviteIsSpentOnArrival() {
        signIn("root", "root-pass-2024", "314159")
        // Builds a share code as "galratec1:" followed by URL-safe, unwrapped Base64 of a JSON
        // object holding address, publicKey, name and invite.
        val own = Store.addFromCode("galratec1:" + Base64.encodeToString(JSONObject().put("address", "127.0.0.1:47104")
            .put("publicKey", "Z6cf2L1nPvZOrtyMCg1TrKMjxXAi/Bob7y6j+9R/sIg=").put("name", "Home relay")
            .put("invite", "q6oNtOQGsPzS27ZH").toString().toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP)).getOrThrow()
        connect()
        assertEquals("127.0.0.1:47101", Connection.status.value.server)
        click("Servers")
        click("Home relay")
        until { Connection.status.value.server == "127.0.0.1:47104" && Connection.status.value.connected }
        assertEquals(own.id, Connection.serverId)
        // The invite is cleared once the tunnel reaches the new server, which is what marks it
        // spent.
        until { Store.servers.value.first { it.id == own.id }.invite == null }
        // Two tun builds in total: the first connect and one rebuild for the switch.
        assertEquals(2, ShadowVpnBuilder.all().size)
        click("Home")
        assertTrue(shows("Home relay", substring = true))
    }

    @Test
    fun autoPickConnectsToTheFastestServerRatherThanTheSelection() {
        signIn()
        click("Servers")
        click("Ashburn")
        flip("Auto-pick fastest")
        click("Home")
        connect()
        assertEquals("panel-1", Connection.serverId)
        assertEquals("127.0.0.1:47101", Connection.status.value.server)
    }

    @Test
    fun bondToggleAndCapSetTheMobileLinksRoleAndItsBytesCountToday() {
        signIn()
        connect()
        until { Store.cellularToday.value > 0 }
        flip("Links")
        assertEquals("backup", mobile().role)
        assertTrue(shows("Wi-Fi only · mobile data on standby"))
        // Waits 1.5 s so that bytes already in flight are counted before the reference value is
        // taken.
        settle(1.5)
        val counted = Store.cellularToday.value
        settle(2.0)
        assertEquals(counted, Store.cellularToday.value)   // a backup link carries nothing while Wi-Fi works
        flip("Links")
        assertEquals("normal", mobile().role)
        until { Store.cellularToday.value > counted }
        // At the cap (1 GB, with 1.5 GB used today) mobile data becomes a backup; a larger cap bonds it again.
        Store.addCellularBytes(1536L shl 20)
        click("Settings")
        // cap clicks the first text containing "· change", which opens the presets, then clicks
        // the preset with the given label.
        fun cap(size: String) = rule.onAllNodesWithText("· change", substring = true).onFirst()
            .performSemanticsAction(SemanticsActions.OnClick).also { click(size) }
        // 1536L shl 20 bytes is 1536 × 1,048,576, or 1.5 GB, which is already over the 1 GB cap
        // picked here. So the mobile link must turn backup and the cap notice must be posted; the
        // 5 GB preset then lifts it back to normal.
        cap("1 GB")
        until { mobile().role == "backup" }
        val notices = shadowOf(rule.activity.getSystemService(NotificationManager::class.java)).allNotifications
        assertTrue(notices.any { it.extras.getString(Notification.EXTRA_TITLE) == "Daily mobile data cap reached" })
        cap("5 GB")
        until { mobile().role == "normal" }
    }

    @Test
    fun aServerThatDoesNotAnswerShowsConnectingThenTheEnginesError() {
        signIn()
        // With the relay stopped, nothing answers, so the connect must pass through a progress
        // text and end with the engine's "No answer" error.
        standIns.relay.stop()
        click("Tap to connect")
        // Any of the three progress texts counts, since the test cannot tell which step the poll
        // catches.
        until { shows("Finding the fastest route…") || shows("Bonding Wi-Fi + mobile data…") || shows("Securing the tunnel…") }
        until(10.0) { shows("No answer from 127.0.0.1:47101.") }
        assertTrue(shows("Not protected"))
        until { Host.vpn() == null }
        assertNull(Connection.serverId)
    }

    @Test
    fun aBlockedAccountOrNoServersSaysWhyAndStartsNothing() {
        signIn("boris", "boris-pass-2024")
        val blocked = "This account is blocked: the last payment was refunded."
        // The banner already shows the blocked text, so the refusal is detected as one more copy
        // of the same text.
        val before = rule.onAllNodesWithText(blocked).fetchSemanticsNodes().size   // the account banner
        click("Tap to connect")
        assertEquals(before + 1, rule.onAllNodesWithText(blocked).fetchSemanticsNodes().size)
        // An empty server list is the second reason a connect cannot start. Neither attempt may
        // create a VPN or start Native.
        Store.applyPanelServers(emptyList(), admin = false)
        click("Tap to connect")
        assertTrue(shows("No servers are assigned to your account yet."))
        assertNull(Host.vpn())
        assertFalse(Native.isActive())
    }
}
