/*
 * With the device set up as a TV, a password sign-in must show the six rail places and the connect
 * prompt. Settings must name the TV and leave out mobile-data bonding and haptics, and Back must
 * return to the connect prompt.
 */
package app.galratec

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi", shadows = [ShadowTvUiMode::class])
class TvTest : AppTest() {
    @Test
    fun railPlacesAndTvTexts() {
        click("Use a password instead")
        signIn()
        listOf("Home", "Servers", "Apps", "Account", "Settings", "Updates").forEach { assertTrue(it, shows(it)) }
        assertTrue(shows("Press OK to connect"))
        click("Settings")
        assertTrue(shows("Galratec for TV", substring = true))
        assertTrue(shows("this TV", substring = true))
        assertFalse(shows("Bond mobile data with Wi-Fi"))
        assertFalse(shows("Haptics"))
        rule.activity.onBackPressedDispatcher.onBackPressed()
        settle()
        assertTrue(shows("Press OK to connect"))
    }
}
