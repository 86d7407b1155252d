/*
 * Checks that the Apps page's choice of whole device, only these, or all except ends up in the
 * allowed and disallowed package lists of the tun device that the VPN service builds. Before each
 * test, three launcher apps are installed into Robolectric's package manager, and only one of them
 * is marked as a game. Because each change rebuilds the tunnel asynchronously, tun polls
 * ShadowVpnBuilder.last() until both lists match. After each test, disconnectAndReset stops the
 * tunnel and clears the recorded builders.
 */
package app.galratec

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The Apps page's scope reaches the tun device the VPN service builds. */
class AppsTest : AppTest() {
    private val chat = "com.example.chat"
    private val bank = "com.example.bank"
    private val racer = "com.example.racer"

    @Before
    fun installApps() {
        val pm = shadowOf(rule.activity.packageManager)
        for ((pkg, label) in listOf(chat to "Chat", bank to "Bank", racer to "Racer")) {
            val app = ApplicationInfo().apply {
                packageName = pkg
                nonLocalizedLabel = label
                // Racer is the only game, so it is the package that "games you install later"
                // brings in, which is why Only these starts as setOf(racer).
                if (pkg == racer) category = ApplicationInfo.CATEGORY_GAME
            }
            pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = app })
            val main = ComponentName(pkg, "$pkg.Main")
            pm.addActivityIfNotPresent(main)
            // Each package gets a MAIN activity with a LAUNCHER category, the kind of entry that a
            // launcher app list queries.
            pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
    }

    @After
    fun after() = disconnectAndReset()

    /** Settles until the last tun device has these allowed and disallowed packages. */
    private fun tun(allowed: Set<String>, disallowed: Set<String> = emptySet()) = until {
        // The lists are compared as sets, so the order in which the builder received the packages
        // does not matter.
        ShadowVpnBuilder.last().let { it.allowedApps().toSet() == allowed && it.disallowedApps().toSet() == disallowed }
    }

    @Test
    fun eachModeGivesTheTunnelTheAppsThePageShows() {
        signIn()
        connect()
        tun(emptySet())
        click("Apps")
        click("Only these")
        assertTrue(shows("1 on this device, and games you install later"))
        tun(setOf(racer))
        click("Chat")
        tun(setOf(chat, racer))
        click("All except")
        tun(emptySet(), setOf(chat))
        click("Whole device")
        tun(emptySet())
    }

    @Test
    fun picksNoLongerInstalledAreLeftOutAndOnlyWithNothingLeftIsTheWholeDevice() {
        // The saved pick is set before sign-in and includes a package that is not installed. The
        // assertion after connect expects only chat to reach the disallowed list.
        Store.updateSettings { it.copy(appMode = "except", apps = setOf(chat, "com.example.gone")) }
        signIn()
        connect()
        assertEquals(listOf(chat), ShadowVpnBuilder.last().disallowedApps())
        click("Apps")
        click("Only these")
        tun(setOf(chat, racer))
        flip("All games")
        tun(setOf(chat))
        click("Chat")
        // Unpicking Chat after the games switch is off leaves no app picked, so both lists are
        // empty and the whole device uses the tunnel.
        tun(emptySet())
        assertTrue(shows("Pick at least one app below. Until then the whole device uses the tunnel."))
    }
}
