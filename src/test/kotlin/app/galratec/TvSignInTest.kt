/*
 * With the device set up as a TV, the sign-in screen shows a pairing code and link. The tests post
 * the pairing page's form to approve the code, sample the drawn QR box, and let short-lived codes
 * expire until the ran-out prompt appears. link() reads the link from the text node's semantics,
 * and shownCode() turns it into the split form the screen must show.
 */
package app.galratec

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.net.HttpURLConnection
import java.net.URL

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi", shadows = [ShadowTvUiMode::class])
class TvSignInTest : AppTest() {
    /** The pairing link the screen shows. */
    private fun link() = rule.onAllNodesWithText("/pair?code=", substring = true).onFirst().fetchSemanticsNode()
        .config[SemanticsProperties.Text].first().text.substringAfter("or open ")

    /**
     * The code splits after four characters, so ABCDEFGH reads ABCD-EFGH.
     */
    private fun shownCode() = link().substringAfter("code=").let { it.take(4) + "-" + it.drop(4) }

    /** Alice approves the code at the link, as the pairing page's form posts it. */
    private fun approve(link: String): Int {
        val c = URL(link).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.use { it.write("code=${link.substringAfter("code=")}&username=alice&password=alice-pass-2024".toByteArray()) }
        return c.responseCode
    }

    @Test
    fun approvingTheShownCodeSignsTheTvIn() {
        until { shows("/pair?code=", substring = true) }
        assertTrue(shows(shownCode()))
        // The QR box (right, white): about as many dark modules as light ones once the code is drawn.
        val shot = rule.onRoot().captureToImage().asAndroidBitmap()
        // Samples a 20 by 20 grid: it % 20 gives the column across 66–89% of the width and it / 20
        // the row across 27–69% of the height. For example, it = 21 samples 67% and 29%. Only the
        // low byte of the ARGB pixel, the blue channel, is kept.
        val box = (0 until 400).map { shot.getPixel(shot.width * (66 + it % 20 * 25 / 20) / 100, shot.height * (27 + it / 20 * 45 / 20) / 100) and 0xff }
        // More than 100 of the 400 samples must be dark and more than 100 light, so a blank or a
        // filled box fails.
        assertTrue(box.count { it < 64 } > 100 && box.count { it > 192 } > 100)
        assertEquals(200, approve(link()))
        until { Store.account.value != null }
        settle()
        assertTrue(shows("Servers") && shows("Account"))
        assertEquals("alice", Store.account.value!!.username)
    }

    @Test
    fun passwordFormAndBackThenThreeCodesRunOut() {
        until { shows("/pair?code=", substring = true) }
        // Codes made from now on live 2 seconds, so they run out well within the 15-second wait
        // below.
        panel.pairingTtl(2)
        click("Use a password instead")
        assertTrue(shows("Sign in") && shows("Username"))
        // Back from the password form must return to the pairing screen, which starts making codes
        // again.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        val codes = mutableSetOf<String>()
        until(15.0) {
            if (shows("/pair?code=", substring = true)) codes += link()
            shows("The code ran out. Press OK for a new one.")
        }
        // Three distinct links must have been seen before the ran-out message replaces the link.
        assertEquals(3, codes.size)
        assertFalse(shows("/pair?code=", substring = true))
        click("New code")
        until { shows("/pair?code=", substring = true) }
    }
}
