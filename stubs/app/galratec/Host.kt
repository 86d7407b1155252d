/*
 * Stand-in for the parts of Android that Robolectric leaves to the caller: it runs the services
 * that the app starts (GalratecVpnService), answers the VPN consent screen with OK, as the
 * person at the device would, brings up the device's Wi-Fi and mobile networks, and draws each
 * window's frames as the display would; ShadowTvUiMode makes the device a TV. Used by the launcher and the tests.
 */
package app.galratec

import android.app.Activity
import android.app.UiModeManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.view.WindowManagerGlobal
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowUIModeManager
import org.robolectric.shadows.ShadowView
import java.util.WeakHashMap

object Host {
    private var vpn: ServiceController<GalratecVpnService>? = null
    private var listening = emptySet<ConnectivityManager.NetworkCallback>()
    private val drawn = WeakHashMap<View, Unit>()

    /** Delivers the started services' intents and OK to a pending consent screen of [activity]; has the open windows drawn. */
    fun pump(activity: Activity? = null) {
        vpn?.let { if (shadowOf(it.get()).isStoppedBySelf) { it.destroy(); vpn = null } }
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedService ?: break
            val service = vpn ?: Robolectric.buildService(GalratecVpnService::class.java, intent).create().also { vpn = it }
            service.withIntent(intent).startCommand(0, 1)
        }
        // The device's Wi-Fi and mobile data, announced to whoever starts listening for networks.
        val cm = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java))
        if (!listening.containsAll(cm.networkCallbacks)) {
            listOf(NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_CELLULAR).forEachIndexed { i, transport ->
                val caps = ShadowNetworkCapabilities.newInstance()
                shadowOf(caps).addTransportType(transport)
                shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED)
                cm.setNetworkCapabilities(ShadowNetwork.newInstance(100 + i), caps)
            }
        }
        listening = cm.networkCallbacks.toSet()
        // Robolectric's windows never draw a frame. The display draws each open window (an activity's,
        // a dialog's) at every frame, so what waits for the draw pass (Compose's pending layout) runs.
        // Only native graphics can: legacy graphics make no bitmap for Compose's vector icons.
        if (ShadowView.useRealGraphics()) for (window in WindowManagerGlobal.getInstance().windowViews) if (drawn.put(window, Unit) == null) {
            var frame: Bitmap? = null
            window.viewTreeObserver.addOnPreDrawListener {
                if (window.width > 0 && window.height > 0) {
                    if (frame?.width != window.width || frame?.height != window.height)
                        frame = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
                    window.draw(Canvas(frame!!))
                }
                true
            }
        }
        activity?.let { shadowOf(it).nextStartedActivityForResult }?.let {
            // A permission dialog is answered as the device's grants stand (shadowOf(app).grantPermissions).
            val asked = it.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)
            shadowOf(activity).receiveResult(it.intent, Activity.RESULT_OK, asked?.let { names ->
                Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names).putExtra(
                    PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { i -> activity.checkSelfPermission(names[i]) })
            })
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
