/*
 * Stand-in for the parts of Android that Robolectric leaves to the caller: it runs the services
 * that the app starts (GalratecVpnService) and answers the VPN consent screen with OK, as the
 * person at the device would. Used by the launcher and the tests.
 */
package app.galratec

import android.app.Activity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

object Host {
    private var vpn: ServiceController<GalratecVpnService>? = null

    /** Delivers the started services' intents, and OK to a pending consent screen of [activity]. */
    fun pump(activity: Activity? = null) {
        vpn?.let { if (shadowOf(it.get()).isStoppedBySelf) { it.destroy(); vpn = null } }
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedService ?: break
            val service = vpn ?: Robolectric.buildService(GalratecVpnService::class.java, intent).create().also { vpn = it }
            service.withIntent(intent).startCommand(0, 1)
        }
        activity?.let { shadowOf(it).nextStartedActivityForResult }?.let {
            shadowOf(activity).receiveResult(it.intent, Activity.RESULT_OK, null)
        }
    }

    /** The running VPN service, if any. */
    fun vpn(): GalratecVpnService? = vpn?.get()
}
