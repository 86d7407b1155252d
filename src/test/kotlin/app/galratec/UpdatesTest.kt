/*
 * Each test starts signed in, with v0.13.0 announced on home, and ends by cancelling the Updater.
 * A check posts one notification, and a repeated check must not notify again. Tapping the notice
 * sends its intent to the running activity through onNewIntent, which opens the sheet. Download
 * fetches and verifies the APK. Install first needs the unknown-sources permission and then must
 * finish a PackageInstaller session for this package. Tampered files, a check during a download
 * and each installer status all report through the same sheet.
 */
package app.galratec

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.lifecycle.Lifecycle
import androidx.test.platform.app.InstrumentationRegistry
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.CountDownLatch

/** Updates: the newer release announced, downloaded against the signed checksums, installed; the sheet. */
class UpdatesTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    private val notifications get() = app.getSystemService(NotificationManager::class.java)
    /**
     * Only the updates channel counts, so other notices can't break single().
     */
    private fun updateNotices() = shadowOf(notifications).allNotifications.filter { it.channelId == "updates" }

    @Before
    fun home() {
        signIn()
    }

    /** The installer's answer never reaches InstallReceiver here (no receiver matches): leave no install in flight. */
    @After
    fun idle() = Updater.cancel()

    @Test
    fun newerReleaseIsNotifiedOnceDownloadedVerifiedAndInstalledThroughASession() {
        assertTrue(shows("Update available · v0.13.0"))
        assertTrue(shows("Faster server switching"))
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        runBlocking { Updater.check(app) }
        val notice = updateNotices().single()
        // With the notice cleared, an empty list after the second check shows that nothing was
        // posted again, not just replaced.
        notifications.cancelAll()
        runBlocking { Updater.check(app) }
        assertTrue(updateNotices().isEmpty())
        // The tap brings the running activity the notification's intent: the sheet opens.
        shadowOf(app).clearNextStartedActivities()
        notice.contentIntent.send()
        val tap = shadowOf(app).nextStartedActivity
        // Robolectric records the started activity instead of delivering it, so the test hands
        // that intent to the running activity itself.
        rule.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, tap) }
        until { shows("You have v0.12.10") }
        click("Download")
        until { shows("Install") }
        click("Install")
        // Without install permission, Install opens the unknown-app-sources settings first.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        // Back from the settings screen with the permission: the install resumes.
        val finished = mutableListOf<Boolean>()
        app.packageManager.packageInstaller.registerSessionCallback(object : PackageInstaller.SessionCallback() {
            override fun onCreated(id: Int) {}
            override fun onBadgingChanged(id: Int) {}
            override fun onActiveChanged(id: Int, active: Boolean) {}
            override fun onProgressChanged(id: Int, progress: Float) {}
            override fun onFinished(id: Int, success: Boolean) { finished += success }
        }, Handler(Looper.getMainLooper()))
        // Granting the permission and then replaying STARTED and RESUMED stands for the return
        // from that settings screen.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        until { finished.isNotEmpty() }
        assertEquals(listOf(true), finished)
        assertEquals("app.galratec", app.packageManager.packageInstaller.allSessions.single().appPackageName)
    }

    @Test
    fun aTamperedApkOrSignatureFailsWithItsReason() {
        click("Update available · v0.13.0")
        panel.tamperApk()
        click("Download")
        until { shows("The download doesn't match its checksum; try again.") }
        panel.tamperSignature()
        click("Download")
        // Both tampers are now set and the signature message is expected, so the signature failure
        // must be the one reported.
        until { shows("This update is not signed by Galratec; it was not downloaded.") }
        // Neither failure may leave a download or install step behind.
        assertEquals(Updater.Step.Idle, Updater.step.value)
    }

    @Test
    fun aCheckWhileTheApkStreamsLeavesTheDownloadToFinish() {
        val gate = CountDownLatch(1)
        panel.holdApk(gate)
        click("Update available · v0.13.0")
        click("Download")
        // A non-empty partial file means the first half arrived while the rest is held by the
        // gate.
        until { File(app.noBackupFilesDir, "updates/download.part").length() > 0 }
        // The check runs mid-download, and Install must still appear once the gate opens.
        runBlocking { Updater.check(app) }
        gate.countDown()
        until { shows("Install") }
    }

    @Test
    fun installerOutcomesReachTheSheet() {
        click("Update available · v0.13.0")
        fun outcome(status: Int, extra: Intent.() -> Unit = {}) {
            // Delivers the installer's status straight to the receiver, as the installer's
            // broadcast would, then lets the UI settle.
            InstallReceiver().onReceive(app, Intent(app, InstallReceiver::class.java).putExtra(PackageInstaller.EXTRA_STATUS, status).apply(extra))
            settle()
        }
        shadowOf(app).clearNextStartedActivities()
        outcome(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, Intent("android.content.pm.action.CONFIRM_INSTALL")) }
        val confirm = shadowOf(app).nextStartedActivity
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", confirm.action)
        // The receiver starts the confirm screen outside an activity, so the intent needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue(confirm.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        for ((status, message) in listOf(
            PackageInstaller.STATUS_FAILURE_CONFLICT to "Android won't install this update over the app you have. " +
                "Uninstall Galratec and install it again from the website.",
            PackageInstaller.STATUS_FAILURE_STORAGE to "Not enough space to install the update.",
            PackageInstaller.STATUS_FAILURE_ABORTED to "The update was cancelled.",
            PackageInstaller.STATUS_FAILURE_INVALID to "Can't install the update: bad APK")) {
            // Every status gets the same extra message, but only STATUS_FAILURE_INVALID is
            // expected to show it.
            outcome(status) { putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "bad APK") }
            assertTrue(message, shows(message))
        }
        // None of these outcomes may move the step off Ready.
        assertEquals(Updater.Step.Ready, Updater.step.value)
    }
}
