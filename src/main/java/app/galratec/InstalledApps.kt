package app.galratec

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.util.LruCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Finds the apps on this box from PackageManager's own list.
object InstalledApps {

    // Every launchable app (phone and TV launchers), with what to call it and whether it is a game.
    // Our own app is left out. Games come first, then the rest by name.
    suspend fun list(context: Context): List<InstalledApp> = withContext(Dispatchers.IO) {
        val pm = context.packageManager
        val roots = listOf(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER),
        )
        // An app with both launcher categories comes back twice; distinctBy keeps its first,
        // phone-launcher entry.
        roots.flatMap { pm.queryIntentActivities(it, 0) }
            .map { it.activityInfo.applicationInfo }
            .distinctBy { it.packageName }
            .filterNot { it.packageName == context.packageName }
            .map { app ->
                InstalledApp(
                    pkg = app.packageName,
                    label = pm.getApplicationLabel(app).toString(),
                    game = isGame(app),
                )
            }
            .sortedWith(compareByDescending<InstalledApp> { it.game }.thenBy { it.label.lowercase() })
    }

    // The launcher packages that are games.
    fun games(context: Context): Set<String> {
        val pm = context.packageManager
        // Only the phone launcher is queried, so a game with only a TV launcher entry is not in
        // this set.
        return pm.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            0,
        ).map { it.activityInfo.applicationInfo }
            .filter { isGame(it) }
            .map { it.packageName }
            .toSet()
    }

    // Drawn icons, cached by package.
    private val icons = LruCache<String, Bitmap>(120)

    // The app's own icon, drawn to size.
    suspend fun icon(context: Context, pkg: String, sizePx: Int): Bitmap? = withContext(Dispatchers.IO) {
        // The key ignores sizePx: a hit returns the bitmap at whatever size it was first drawn.
        icons[pkg]?.let { return@withContext it }
        // An unknown package throws here, which becomes null.
        val drawable = runCatching { context.packageManager.getApplicationIcon(pkg) }.getOrNull()
            ?: return@withContext null
        val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        drawable.setBounds(0, 0, sizePx, sizePx)
        drawable.draw(Canvas(bitmap))
        icons.put(pkg, bitmap)
        bitmap
    }

    // Whether the box still has this app.
    fun installed(context: Context, pkg: String): Boolean = runCatching {
        // This throws when the package is missing, so a failure means not installed.
        context.packageManager.getApplicationInfo(pkg, 0)
    }.isSuccess

    @Suppress("DEPRECATION")
    fun isGame(info: ApplicationInfo): Boolean =
        // The legacy game flag from the manifest.
        info.flags and ApplicationInfo.FLAG_IS_GAME != 0 ||
            // API 26+ also has the manifest's app category.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            info.category == ApplicationInfo.CATEGORY_GAME
}
