/*
 * Sets the TV flag when the process starts, then initialises Store before starting Panel.
 */
package app.galratec

import android.app.Application
import android.app.UiModeManager
import android.content.pm.PackageManager
import android.content.res.Configuration

/**
 * Application entry: detects a TV device, then starts the store and the panel.
 */
class GalratecApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Either check is enough: television UI mode, or the leanback feature when the mode
        // differs or the service is null.
        isTv = getSystemService(UiModeManager::class.java)?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
            packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
        Store.init(this)
        Panel.start(this)
    }

    companion object {
        @Volatile
        var inForeground = false

        // True in TV mode or where leanback is available.
        var isTv = false
            private set
    }
}
