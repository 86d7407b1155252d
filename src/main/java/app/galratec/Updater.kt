/*
 * Runs the app's whole update flow from one process-wide object. check asks the panel for its
 * latest Android release, publishes it through available, prunes stale files and announces it once
 * per version. download streams the APK on a background scope while step reports progress, and it
 * accepts the file only if a signed SHA256SUMS index vouches for its hash. That hash is stored in
 * preferences so readyFile can check the file again later. install writes the verified file into a
 * PackageInstaller session, and resume finishes the detour through the unknown-sources settings
 * screen; step, error and job are the shared state that each entry point checks first.
 */
package app.galratec

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationCompat
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * One-tap update. Fetches the release the panel publishes, downloads the
 * signed Android build next to itself, and installs it.
 */
object Updater {

    /**
     * The release asset's name. It is matched in the panel's file list and in the SHA256SUMS
     * lines, and it names the file written into the install session.
     */
    private const val APK = "galratec-android.apk"
    /** fetch streams the APK into this file; check's cleanup leaves it alone. */
    private const val STAGING = "download.part"
    private const val CHANNEL = "updates"
    /**
     * announce and announceReady share this id, so the ready notice replaces the available notice;
     * install cancels it.
     */
    private const val NOTIFY_ID = 3

    /** Intent flag: the notification was tapped — surface the update right away. */
    const val EXTRA_SHOW_UPDATE = "app.galratec.SHOW_UPDATE"

    /**
     * size comes from the release asset's JSON (0 when absent) and serves as the progress total
     * when the server sends no Content-Length.
     */
    data class Release(val version: String, val notes: String, val size: Long)

    /** Where an update stands, as the UI needs to render it. */
    sealed interface Step {
        /**
         * Normal path is Idle, Downloading, Ready, Installing; a failed install drops back to
         * Ready (to Idle when the downloaded file is gone), while a failed or cancelled download
         * drops back to Idle.
         */
        data object Idle : Step
        /**
         * progress runs from 0f to 1f in whole-percent steps, for example 0.25f after a quarter of
         * the bytes.
         */
        data class Downloading(val progress: Float) : Step
        data object Ready : Step
        data object Installing : Step
    }

    /**
     * Fire-and-forget: an update must never cost the app a frame. [check]
     * touches files and the network, so it never runs on the caller's thread;
     * failure keeps whatever [available] already knew.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Written only by check, which also sets it back to null when the panel offers nothing newer.
     */
    private val _available = MutableStateFlow<Release?>(null)
    /** What the panel ships that this app doesn't run. Null while current. */
    val available: StateFlow<Release?> = _available

    private val _step = MutableStateFlow<Step>(Step.Idle)
    val step: StateFlow<Step> = _step

    private val _error = MutableStateFlow<String?>(null)
    /** Last failure to surface inline (download/install). Null when healthy. */
    val error: StateFlow<String?> = _error

    /**
     * True while the user is inside the "install unknown apps" settings
     * screen for us, so [resume] picks the install up on return.
     */
    var installWhenAllowed = false

    /**
     * Holds only the download coroutine; install launches without storing its job, so cancel never
     * stops an install.
     */
    private var job: Job? = null

    // --- Pure decisions ---

    /** Dotted-numeric compare: is [a] strictly older than [b]? */
    fun older(a: String, b: String): Boolean {
        // Parts that are not numbers count as 0, so "1.2-beta" reads as [1, 0].
        val mine = a.split('.').map { it.toIntOrNull() ?: 0 }
        val theirs = b.split('.').map { it.toIntOrNull() ?: 0 }
        // Missing trailing parts count as 0: "1.2" vs "1.10" compares 2 < 10 at index 1 and
        // returns true, while "1.2" vs "1.2.0" finds no difference and returns false.
        for (i in 0 until maxOf(mine.size, theirs.size)) {
            val left = mine.getOrElse(i) { 0 }
            val right = theirs.getOrElse(i) { 0 }
            if (left != right) return left < right
        }
        return false
    }

    // --- I/O ---

    /** Open a connection for [url], throwing unless the HTTP status is 2xx. */
    private fun open(url: String): HttpURLConnection {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 60_000
        // Reading responseCode sends the request; a non-2xx status disconnects and throws
        // IllegalStateException with the URL and code.
        if (connection.responseCode !in 200..299) {
            connection.disconnect()
            error("$url answered ${connection.responseCode}")
        }
        return connection
    }

    /**
     * Reads the whole body into memory, so it is used only for the small JSON and checksum files;
     * the APK itself is streamed in fetch.
     */
    private fun get(url: String): ByteArray {
        val connection = open(url)
        return try {
            connection.inputStream.use { it.readBytes() }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Calls mkdirs on every access, so callers can assume the directory exists.
     */
    private fun dir(context: Context) = File(context.noBackupFilesDir, "updates").apply { mkdirs() }

    /**
     * check's cleanup keeps a file only if its name matches this same pattern, or if it is fetch's
     * staging file.
     */
    private fun apkFile(context: Context, version: String) = File(dir(context), "galratec-$version.apk")

    /**
     * Holds "sha:<version>" hashes written by fetch and the last "announced" version.
     */
    private fun prefs(context: Context) = context.getSharedPreferences("updater", Context.MODE_PRIVATE)

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Lowercase hex with two characters per byte (64 in all), the same form fetch records and
        // compares against.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /** The downloaded APK, if it is still the one for [version] and intact. */
    private fun readyFile(context: Context, version: String): File? {
        val file = apkFile(context, version)
        // With no recorded hash there is nothing to trust, so a file left on disk without one
        // counts as absent.
        val recorded = prefs(context).getString("sha:$version", null) ?: return null
        // Hashes the whole file again on every call, so a truncated or altered APK is rejected
        // even though its name still matches.
        return file.takeIf { it.isFile && sha256(it) == recorded }
    }

    /**
     * Returns a Result instead of throwing; any network, JSON or file error leaves available, step
     * and the announce record as they were before the failing step.
     */
    suspend fun check(context: Context): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val json = JSONObject(String(get("${Panel.url()}/api/releases/latest?part=android")))
            val version = json.getString("version")
            val asset = json.getJSONArray("files").let { files ->
                (0 until files.length()).map { files.getJSONObject(it) }
            }.firstOrNull { it.getString("name") == APK }

            // A release exists only if the panel lists the Android asset and this version is
            // strictly older than the published version.
            val release = asset
                ?.takeIf { older(BuildConfig.VERSION_NAME, version) }
                ?.let { Release(version, json.optString("notes"), it.optLong("size")) }

            _available.value = release

            // Clean-on-read: any version but the one offered is history; a download still
            // streaming keeps its staging file.
            dir(context).listFiles()
                ?.filter { it.name != "galratec-${release?.version}.apk" && it.name != STAGING }
                ?.forEach { it.delete() }

            // Never disturb a download or an install already in flight.
            if (_step.value == Step.Idle || _step.value == Step.Ready) {
                // Ready is restored only when the APK for this exact version is still on disk and
                // matches its recorded hash.
                _step.value = if (release != null && readyFile(context, release.version) != null) {
                    Step.Ready
                } else {
                    Step.Idle
                }
            }

            // A found release is announced in the notification shade, once per version.
            if (release != null) announce(context, release)
        }
    }

    /**
     * Returns the manager, or null when notifications are not allowed; both notices skip silently
     * on null.
     */
    private fun channel(context: Context): NotificationManager? {
        // POST_NOTIFICATIONS is a runtime permission from API 33 on; without it
        // there is no notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return null
        }
        return context.getSystemService(NotificationManager::class.java).also { manager ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Called on every use; registering a channel whose id already exists does not
                // create a second one.
                manager.createNotificationChannel(
                    NotificationChannel(CHANNEL, "Updates", NotificationManager.IMPORTANCE_DEFAULT),
                )
            }
        }
    }

    /**
     * FLAG_UPDATE_CURRENT with the fixed request code 2 means the content tap and the Update
     * action share one PendingIntent that opens MainActivity with EXTRA_SHOW_UPDATE.
     */
    private fun openApp(context: Context): PendingIntent = PendingIntent.getActivity(
        context,
        2,
        Intent(context, MainActivity::class.java)
            .putExtra(EXTRA_SHOW_UPDATE, true)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    /** Notify [release] once per version, so tapping the app offers the update. */
    private fun announce(context: Context, release: Release) {
        val seen = prefs(context)
        // Returns early when this version was already announced, so repeated checks post at most
        // one notice per version.
        if (seen.getString("announced", null) == release.version) return

        // The digest is the first non-blank trimmed line of the notes: "\n  Faster sync\nMore"
        // gives "Faster sync".
        channel(context)?.let { manager ->
            val digest = release.notes.lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() }
                ?: "Tap to update."
            manager.notify(
                NOTIFY_ID,
                NotificationCompat.Builder(context, CHANNEL)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle("Update available · v${release.version}")
                    .setContentText(digest)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(release.notes.ifBlank { "Tap to update." }))
                    .setContentIntent(openApp(context))
                    .addAction(0, "Update", openApp(context))
                    .setAutoCancel(true)
                    .build(),
            )
            // Recorded only after a notice was actually posted, so a version found while
            // notifications are blocked can still be announced by a later check.
            seen.edit().putString("announced", release.version).apply()
        }
    }

    /** Tell the user the download finished while the app was in the background. */
    private fun announceReady(context: Context, release: Release) {
        val manager = channel(context) ?: return
        manager.notify(
            NOTIFY_ID,
            NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Galratec ${release.version} is ready")
                .setContentText("Tap to install the update.")
                .setContentIntent(openApp(context))
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .build(),
        )
    }

    /** Get the offered update ready to install. */
    fun download(context: Context) {
        val release = _available.value ?: return
        // Ignores repeat taps: nothing starts while a download job is active or once the APK is
        // Ready or Installing.
        if (job?.isActive == true || _step.value in listOf(Step.Ready, Step.Installing)) return

        // The coroutine keeps only the application context, so it can outlive the calling screen.
        val app = context.applicationContext
        _error.value = null
        // Set before launching so the UI shows the download at once, before the first byte
        // arrives.
        _step.value = Step.Downloading(0f)
        val previous = job
        job = scope.launch {
            // A cancelled download may still be cleaning up the shared staging file and resetting
            // step: it finishes first, then this one shows again.
            previous?.join()
            _step.value = Step.Downloading(0f)
            runCatching { fetch(app, release) }
                .onSuccess {
                    _step.value = Step.Ready
                    // If the app is in the background, the notification is what tells the user.
                    if (!GalratecApp.inForeground) announceReady(app, release)
                }
                .onFailure {
                    _step.value = Step.Idle
                    // A cancelled download goes back to Idle without showing an error.
                    if (it is CancellationException) return@onFailure
                    _error.value = it.message ?: "Can't download the update; try again."
                }
        }
    }

    fun cancel() {
        job?.cancel()
        // Resets step at once; the coroutine itself stops at its next ensureActive check in fetch.
        _step.value = Step.Idle
    }

    /** Download, verify against the panel's signed checksums, stage for install. */
    private suspend fun fetch(context: Context, release: Release) {
        val artifacts = "${Panel.url()}/downloads/v${release.version}"

        // The index is trusted only after Native.verifyRelease accepts it together with its
        // detached signature, before any APK bytes are fetched.
        val index = String(get("$artifacts/SHA256SUMS"))
        val signature = String(get("$artifacts/SHA256SUMS.sig")).trim()
        check(Native.verifyRelease(index, signature)) {
            "This update is not signed by Galratec; it was not downloaded."
        }

        // Expects lines of the form "<hash>  galratec-android.apk"; the text before the first space
        // is taken as the hash and lowercased to match sha256's format.
        val expected = index.lines()
            .firstOrNull { it.trim().endsWith(" $APK") }
            ?.substringBefore(' ')?.lowercase()
            ?: error("The update has no Android app.")

        val staging = File(dir(context), STAGING)
        val connection = open("$artifacts/$APK")
        try {
            // Without a positive Content-Length or release size, total is null and progress stays
            // at 0 until the download completes.
            val total = connection.contentLengthLong.takeIf { it > 0 } ?: release.size.takeIf { it > 0 }
            var done = 0L
            var step = 0
            val digest = MessageDigest.getInstance("SHA-256")
            connection.inputStream.use { input ->
                staging.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        // cancel() ends the download here.
                        coroutineContext.ensureActive()
                        val n = input.read(buffer)
                        if (n < 0) break
                        output.write(buffer, 0, n)
                        digest.update(buffer, 0, n)
                        done += n
                        // Only whole-percent steps are published.
                        val percent = total?.let { (100 * done / it).toInt().coerceIn(0, 100) } ?: 0
                        if (percent != step) {
                            step = percent
                            _step.value = Step.Downloading(step / 100f)
                        }
                    }
                }
            }

            // The hash is built while streaming, so the file needs no second read before the
            // comparison.
            val actual = digest.digest().joinToString("") { "%02x".format(it) }
            check(actual == expected) { "The download doesn't match its checksum; try again." }

            // The file gets its versioned name only after the hash matches, and the hash is
            // recorded only after the rename, which keeps readyFile's name and hash in step.
            check(staging.renameTo(apkFile(context, release.version))) { "Can't save the update." }
            prefs(context).edit().putString("sha:${release.version}", actual).apply()
        } finally {
            connection.disconnect()
            // Runs on every outcome; after a successful rename no staging file remains, and after
            // a failure the partial file is removed.
            staging.delete()
        }
    }

    /** Hand the verified APK to the system installer. */
    fun install(context: Context) {
        val release = _available.value ?: return
        // Installs only a download that has reached Ready; any other step makes this call do
        // nothing.
        if (_step.value != Step.Ready) return
        _error.value = null

        // From API 26 the app needs the user's permission to install packages; without it the user
        // goes to the settings page and resume tries again on return.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.packageManager.canRequestPackageInstalls()) {
            installWhenAllowed = true
            context.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${context.packageName}"),
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
            return
        }

        val app = context.applicationContext
        // Set on the caller's thread before the launch, so a second tap is rejected by the Ready
        // guard.
        _step.value = Step.Installing
        scope.launch {
            runCatching {
                // Hashes the file again, so an APK changed or deleted since download fails with an
                // error instead of being installed.
                val file = readyFile(app, release.version)
                    ?: error("The download is gone; download it again.")

                val installer = app.packageManager.packageInstaller
                val sessionId = installer.createSession(
                    PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                        setAppPackageName(app.packageName)
                        setSize(file.length())
                        // On API 31+ the update may go through without a user prompt.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
                        }
                    },
                )
                val session = installer.openSession(sessionId)
                session.use { live ->
                    live.openWrite(APK, 0, file.length()).use { out ->
                        file.inputStream().use { it.copyTo(out, 64 * 1024) }
                        // Flushes the written bytes to storage before commit seals the session.
                        live.fsync(out)
                    }
                    // The result reaches InstallReceiver through a broadcast whose request code is
                    // the session id, giving each session its own PendingIntent; FLAG_MUTABLE lets
                    // the installer add its status extras on API 31+.
                    live.commit(
                        PendingIntent.getBroadcast(
                            app,
                            sessionId,
                            Intent(app, InstallReceiver::class.java),
                            PendingIntent.FLAG_UPDATE_CURRENT or
                                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0),
                        ).intentSender,
                    )
                }
            }.onFailure {
                failed(it.message ?: "Can't install the update.")
                // Without the verified file there is nothing to retry: Idle offers the download again.
                if (readyFile(app, release.version) == null) _step.value = Step.Idle
            }
        }
        // Runs right after the launch, not after the install, so the update notice disappears as
        // soon as an install starts.
        context.getSystemService(NotificationManager::class.java).cancel(NOTIFY_ID)
    }

    /** Call from Activity.onResume: continue after the settings detour. */
    fun resume(context: Context) {
        if (installWhenAllowed) {
            // Cleared before the check, so a single return from settings triggers at most one
            // attempt; if permission is still missing, nothing happens.
            installWhenAllowed = false
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls()) {
                install(context)
            }
        }
    }

    internal fun failed(message: String) {
        _error.value = message
        // Keeps the step at Ready so the user can try the install again without downloading.
        _step.value = Step.Ready // the staged APK is still good
    }
}
