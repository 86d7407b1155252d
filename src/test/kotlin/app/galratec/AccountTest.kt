/*
 * Drives the Account tab and the account state through the UI against the running panel: signing
 * in, removing a device, changing the password, signing out, and reacting to changes made directly
 * on the panel. Each test starts with signIn from AppTest. Tests that change the panel call
 * Panel.refreshSoon on every poll of until, so the app fetches the change within the wait instead
 * of at its next regular refresh.
 */
package app.galratec

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AccountTest : AppTest() {
    @Test
    fun accountTabShowsTheUserRemovesADeviceChangesThePasswordAndSignsOut() {
        signIn()
        click("Account")
        assertTrue(shows("alice") && shows("User") && shows("Plan · Gamer · monthly"))
        assertTrue(shows(" · this phone", substring = true))
        // The wait below shows that the first Remove on screen belongs to alice-laptop, not to the
        // row marked " · this phone".
        click("Remove")
        until { !shows("alice-laptop") }
        // Field 0 is the current password and field 1 the new one. A wrong current password is
        // tried first so that its error message is checked before the real change.
        type(0, "not-the-password")
        type(1, "alice-pass-2025")
        click("Change password")
        until { shows("The current password is wrong.") }
        type(0, "alice-pass-2024")
        type(1, "alice-pass-2025")
        click("Change password")
        until { shows("Password changed.") }
        click("Sign out")
        assertNull(Store.account.value)
        assertTrue(shows("Welcome to Galratec"))
    }

    @Test
    fun deviceRemovedOnThePanelSignsOut() {
        signIn()
        // A second sign-in returns another device token. That token authorizes deleting this app's
        // device from outside the app.
        val other = Panel.call("POST", "${Panel.DEFAULT_URL}/api/app/sign-in", null,
            JSONObject().put("username", "alice").put("password", "alice-pass-2024")).getString("device_token")
        Panel.call("DELETE", "${Panel.DEFAULT_URL}/api/app/devices/${Store.account.value!!.deviceId}", other, null)
        // Polling with refreshSoon lets the app learn of the removal during the wait, after which
        // it signs itself out.
        until { Panel.refreshSoon(); Store.account.value == null }
        settle()
        assertTrue(shows("Welcome to Galratec"))
        assertEquals("You were signed out: this device was removed from the account.", Connection.lastError.value)
        // Clears the error message so it does not carry over through the shared Connection object
        // into later tests.
        Connection.setError(null)
    }

    @Test
    fun graceCountsDownAndABlockShowsThePanelsMessage() {
        signIn("gina", "gina-pass-2024")
        assertTrue(shows("Your plan has ended · 3 days left to renew"))
        // The expected "1 h" text shows that 90 * 60 is read as seconds: 5400 s rounds down to one
        // whole hour.
        panel.setGrace("gina", 90 * 60)
        until { Panel.refreshSoon(); shows("Your plan has ended · 1 h left to renew") }
        panel.block("gina", "Blocked: payment refunded.")
        until { Panel.refreshSoon(); shows("Blocked: payment refunded.") }
        assertFalse(shows("Your plan has ended", substring = true))
        // A block also removes the account's ticket, leaving the same state that a blocked sign-in
        // gets in the next test.
        assertNull(Store.account.value!!.ticket)
    }

    @Test
    fun aBlockedAccountSignsInWithoutATicketBehindTheBanner() {
        signIn("boris", "boris-pass-2024")
        assertTrue(shows("This account is blocked: the last payment was refunded."))
        assertNull(Store.account.value!!.ticket)
    }

    @Test
    fun aNewTicketReachesTheRunningTunnel() {
        signIn()
        click("Tap to connect")
        // Connecting gets a 15 s limit instead of the 10 s default of until.
        until(15.0) { Connection.status.value.connected }
        val ticket = Store.account.value!!.ticket
        // Refreshes until the panel hands out a ticket different from the one the tunnel started
        // with. The last wait then checks that the running tunnel logged the renewal.
        until { Panel.refreshSoon(); Store.account.value!!.ticket != ticket }
        until { Connection.status.value.events.any { it.endsWith("Ticket renewed") } }
    }
}
