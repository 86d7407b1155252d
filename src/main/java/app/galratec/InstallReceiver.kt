/*
 * Turns installer status broadcasts into actions: a pending confirmation launches the system's
 * confirm screen, success does nothing, and every other status becomes a message for
 * Updater.failed.
 */
package app.galratec

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

// What Android tells us once an update install has finished — or needs the person to confirm.
class InstallReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast without a status reads as STATUS_FAILURE, so it gets the generic message.
        when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // API 33 added the typed getParcelableExtra; older versions only have the
                // deprecated untyped one.
                val confirm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    @Suppress("DEPRECATION") intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                }
                // NEW_TASK is needed because a receiver's context is not an activity; with no
                // confirm intent, nothing happens.
                confirm?.let { context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            }
            PackageInstaller.STATUS_SUCCESS -> Unit
            else -> Updater.failed(
                when (status) {
                    // Both codes get the same reinstall advice.
                    PackageInstaller.STATUS_FAILURE_CONFLICT,
                    PackageInstaller.STATUS_FAILURE_INCOMPATIBLE ->
                        "Android won't install this update over the app you have. " +
                            "Uninstall Galratec and install it again from the website."
                    PackageInstaller.STATUS_FAILURE_STORAGE ->
                        "Not enough space to install the update."
                    PackageInstaller.STATUS_FAILURE_ABORTED -> "The update was cancelled."
                    else -> intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                        ?.let { "Can't install the update: $it" }
                        ?: "Can't install the update."
                },
            )
        }
    }
}
