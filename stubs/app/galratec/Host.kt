/*
 * Stand-in for the parts of Android that Robolectric leaves to the caller: it runs the services
 * that the app starts (GalratecVpnService) and answers the VPN consent screen with OK, as the
 * person at the device would; ShadowTvUiMode makes the device a TV. Used by the launcher and the tests.
 */
package app.galratec

import android.app.Activity
import android.app.UiModeManager
import android.content.res.Configuration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUIModeManager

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

/** Stand-in for a TV's UiModeManager (Robolectric's ignores the television qualifier): television mode. */
@Implements(UiModeManager::class)
class ShadowTvUiMode : ShadowUIModeManager() {
    @Implementation
    override fun getCurrentModeType() = Configuration.UI_MODE_TYPE_TELEVISION
}
