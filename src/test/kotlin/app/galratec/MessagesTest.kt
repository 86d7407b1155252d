/*
 * Checks panel messages end to end. A panel message shows as a banner on Home, is posted once on
 * the "messages" notification channel, and stays gone after Dismiss even across refreshes. A
 * notice added while connected arrives through the tunnel's status well before the panel's own
 * refresh. Notification permission is granted before signIn so that the first message can be
 * posted.
 */
package app.galratec

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Notification
import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Panel messages: the banner on Home, dismissed for good, notified once, new ones heard through the tunnel. */
class MessagesTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    private val notifications get() = app.getSystemService(NotificationManager::class.java)
    /**
     * Only titles on the "messages" channel count, so other notifications the app posts do not
     * affect the checks.
     */
    private fun messageTitles() = shadowOf(notifications).allNotifications.filter { it.channelId == "messages" }
        .map { it.extras.getString(Notification.EXTRA_TITLE) }

    @Before
    fun signInWithNotifications() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        signIn()
    }

    private fun refreshed() {
        val before = Store.account.value
        // Waits for a different account object by identity, taking its replacement as proof that a
        // refresh ran.
        until { Panel.refreshSoon(); Store.account.value !== before }
        settle()
    }

    @Test
    fun aPanelMessageShowsOnHomeIsNotifiedOnceAndDismissedForGood() {
        assertTrue(shows("Maintenance in Ashburn"))
        assertEquals(listOf("Maintenance in Ashburn"), messageTitles())
        notifications.cancelAll()
        refreshed()
        // After the refresh, the same message is not notified a second time.
        assertTrue(messageTitles().isEmpty())
        click("Dismiss")
        assertFalse(shows("Maintenance in Ashburn"))
        assertTrue(shows("Welcome to Galratec"))
        refreshed()
        assertFalse(shows("Maintenance in Ashburn"))
        assertTrue(shows("Welcome to Galratec"))
    }

    @Test
    fun aNewNoticeHeardThroughTheTunnelIsFetchedShownAndNotified() {
        click("Tap to connect")
        until { Connection.status.value.connected }
        val id = panel.addNotice("Frankfurt moves tonight", "A short break at 02:00 UTC.")
        // The panel's own refresh is a minute away: only the tunnel's status can bring it this soon.
        until(8.0) { shows("Frankfurt moves tonight") }
        // Notices.latest must hold the id that the panel returned for the notice just added.
        assertEquals(id, Notices.latest)
        assertEquals("Frankfurt moves tonight", messageTitles().last())
        click("Connected")
        until { !Native.isActive() }
    }
}
