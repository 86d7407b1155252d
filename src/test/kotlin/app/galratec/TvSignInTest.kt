package app.galratec

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi", shadows = [ShadowTvUiMode::class])
class TvSignInTest : AppTest() {
    /** The pairing link the screen shows, and the code as shown (ABCD-1234). */
    private fun link() = rule.onAllNodesWithText("/pair?code=", substring = true).onFirst().fetchSemanticsNode()
        .config[SemanticsProperties.Text].first().text.substringAfter("or open ")

    private fun shownCode() = link().substringAfter("code=").let { it.take(4) + "-" + it.drop(4) }

    private fun approve(link: String, user: String, password: String): Int {
        val c = URL(link).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        val code = link.substringAfter("code=")
        c.outputStream.use { it.write("code=$code&username=$user&password=${URLEncoder.encode(password, "UTF-8")}".toByteArray()) }
        return c.responseCode
    }

    @Test
    fun approvingTheShownCodeSignsTheTvIn() {
        until { shows("/pair?code=", substring = true) }
        assertTrue(shows(shownCode()))
        assertEquals(200, approve(link(), "alice", "alice-pass-2024"))
        until { Store.account.value != null }
        settle()
        assertTrue(shows("Servers") && shows("Account"))
        assertEquals("alice", Store.account.value!!.username)
    }

    @Test
    fun passwordFormAndBackThenThreeCodesRunOut() {
        until { shows("/pair?code=", substring = true) }
        panel.pairingTtl(2)
        click("Use a password instead")
        assertTrue(shows("Sign in") && shows("Username"))
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        settle()
        until { shows("/pair?code=", substring = true) }
        val first = link()
        until { shows("/pair?code=", substring = true) && link() != first }
        until(15.0) { shows("The code ran out. Press OK for a new one.") }
        assertFalse(shows("/pair?code=", substring = true))
        click("New code")
        until { shows("/pair?code=", substring = true) }
    }
}
