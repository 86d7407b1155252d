/*
 * Signing in through the form must land on the home screen with the panel's servers stored and a
 * sealed token whose unsealed value the refresh call accepts. Blank fields, a wrong password and
 * an unreachable panel must each show their message, and no account is stored afterwards.
 */
package app.galratec

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SignInTest : AppTest() {
    @Test
    fun signInLandsOnHomeWithThePanelsServersAndASealedToken() {
        // The trailing slash must be dropped, since panelUrl is compared with Panel.DEFAULT_URL
        // without one.
        type(0, Panel.DEFAULT_URL + "/")
        // The padded name checks that the stored username comes back trimmed.
        signIn(user = " alice ")
        assertTrue(shows("Frankfurt"))
        val account = Store.account.value!!
        assertEquals(Panel.DEFAULT_URL, account.panelUrl)
        assertEquals("alice", account.username)
        assertEquals(listOf("Frankfurt", "Amsterdam", "Ashburn"), Store.servers.value.map { it.name })
        val token = Panel.unseal(account.sealedToken)
        assertNotEquals(token, account.sealedToken)
        assertTrue(Panel.call("POST", "${account.panelUrl}/api/app/refresh", token, null).has("ticket"))
    }

    @Test
    fun blankFieldsSendNothingAndFailuresShowWhy() {
        type(1, "alice")
        click("Sign in")
        assertTrue(shows("Enter your username and password."))
        type(2, "wrong-pass")
        click("Sign in")
        until { shows("Wrong username or password.") }
        type(0, "http://127.0.0.1:1")
        type(2, "alice-pass-2024")
        click("Sign in")
        until { shows("Can't reach the Galratec panel.") }
        assertNull(Store.account.value)
    }
}
