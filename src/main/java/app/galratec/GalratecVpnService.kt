package app.galratec

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * The VPN service: CONNECT brings the tunnel up through the engine, SWITCH moves it to the server
 * now chosen, DISCONNECT (or a revoke) tears it down. While the tunnel runs it refreshes the status
 * every second, counts mobile data against the daily cap and, with auto-pick, moves to a faster
 * server. The engine builds its tun device through [openTun].
 */
class GalratecVpnService : VpnService() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lock = Mutex()
    private var monitor: LinkMonitor? = null
    private var watch: Job? = null
    @Volatile private var server: Server? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            DISCONNECT -> scope.launch { lock.withLock { tearDown() } }
            // Only a running tunnel moves; an idle one picks the choice up on its next connect.
            SWITCH -> scope.launch { lock.withLock { if (Native.isActive()) connect() } }
            // CONNECT, or the system starting an always-on VPN.
            else -> {
                startForeground(STATUS_ID, notice(STATUS_CHANNEL, "Connecting…"))
                scope.launch { lock.withLock { connect() } }
            }
        }
        return START_NOT_STICKY
    }

    override fun onRevoke() {
        scope.launch { lock.withLock { tearDown() } }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /** Connects to (or, while up, switches to) the joined share, the fastest server or the selection. */
    private suspend fun connect() {
        val settings = Store.settings.value
        val target = Sharing.joinServer()
            ?: (if (settings.autoPick) fastest() else null)
            ?: Store.selectedServer()
        if (target == null) {
            Connection.setError("Add a server first (Servers tab).")
            return tearDown()
        }
        if (target.id == server?.id && Native.isActive()) return
        Connection.setError(null)
        server = target
        Native.attachService(this)
        if (monitor == null) monitor = LinkMonitor(this) { setUnderlyingNetworks(it.toTypedArray()) }.also { it.start() }
        val answer = runCatching { JSONObject(Native.connect(Connection.request(target, settings, capReached()))) }
            .getOrElse { JSONObject().put("error", it.message ?: "The tunnel didn't start.") }
        answer.optStringOrNull("error")?.let { error ->
            Connection.setError(error)
            return tearDown()
        }
        Connection.serverId = target.id
        if (watch?.isActive != true) watch = scope.launch { watch() }
    }

    /** Every second while the tunnel runs: status, mobile data and the cap, notices, auto-pick. */
    private suspend fun watch() {
        var mobileSent = 0L
        var capped = capReached()
        var tick = 0
        while (scope.isActive) {
            delay(1_000)
            // Under the lock, so the status and the server belong to the same tunnel during a switch.
            val (status, live) = lock.withLock { Connection.refresh() to server }
            if (!Native.isActive()) {
                lock.withLock { tearDown() }
                return
            }
            val current = live ?: continue
            // Read each second, so a switch to a server with an invite spends that one too.
            if (status.connected && current.invite != null) Store.spendInvite(current.id)
            val sent = status.links.firstOrNull { it.name == Links.MOBILE }?.wireBytes ?: 0L
            // A switch restarts the engine's count.
            Store.addCellularBytes(if (sent >= mobileSent) sent - mobileSent else sent)
            mobileSent = sent
            // At the cap mobile data becomes a backup; a new day or a larger cap bonds it again.
            if (capped != capReached()) {
                capped = !capped
                Native.setLinkRole(Links.MOBILE, if (Store.settings.value.bond && !capped) "normal" else "backup")
                if (capped) tell("Daily mobile data cap reached", "Mobile data is a backup link until tomorrow.")
            }
            Notices.heard(status.notice)
            if (++tick % 15 == 0 && Store.settings.value.autoPick && Sharing.joining == null) {
                val best = fastest() ?: continue
                val probes = Connection.probes.value
                val now = probes[current.id]?.takeIf { it.online == true }?.pingMs
                val next = probes[best.id]?.pingMs ?: continue
                if (best.id != current.id && (now == null || next + 10 <= now)) lock.withLock {
                    connect()
                    tell("Switched to ${best.name}", if (now == null) "${current.name} stopped answering."
                        else "${next.toInt()} ms instead of ${now.toInt()} ms.")
                }
            }
        }
    }

    /** The answering server with the lowest ping from fresh probes, or null. */
    private suspend fun fastest(): Server? {
        val probes = Connection.probeAll(Store.servers.value)
        return Store.servers.value.filter { probes[it.id]?.online == true }
            .minByOrNull { probes[it.id]?.pingMs ?: Double.MAX_VALUE }
    }

    private fun capReached(): Boolean {
        val s = Store.settings.value
        return s.capOn && Store.cellularToday.value >= s.capMb * 1048576L
    }

    private fun tearDown() {
        watch?.cancel()
        watch = null
        Native.disconnect()
        monitor?.stop()
        monitor = null
        server = null
        Connection.serverId = null
        Sharing.leave()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Builds the tun interface for the engine: the tunnel's address and routes, DNS, and the app
     * scope of the Apps page (only installed packages).
     */
    fun openTun(): ParcelFileDescriptor? {
        val settings = Store.settings.value
        val builder = Builder().setSession("Galratec")
            .addAddress("10.88.0.2", 32)
            .addRoute("0.0.0.0", 0)
            .addDnsServer(if (server?.id == Sharing.JOIN_ID) Sharing.SHARE_DNS else "1.1.1.1")
        val picked = settings.apps.filter { InstalledApps.installed(this, it) }
        when (settings.appMode) {
            // Nothing picked and no games: the whole device uses the tunnel.
            "only" -> (picked + if (settings.allGames) InstalledApps.games(this) else emptySet())
                .toSet().forEach { builder.addAllowedApplication(it) }
            "except" -> picked.forEach { builder.addDisallowedApplication(it) }
        }
        monitor?.current()?.let { builder.setUnderlyingNetworks(it.toTypedArray()) }
        return builder.establish()
    }

    /** A notice of a server change or the cap, when the Notifications setting is on. */
    private fun tell(title: String, text: String) {
        if (Store.settings.value.notify)
            getSystemService(NotificationManager::class.java).notify(NOTICE_ID, notice(NOTICE_CHANNEL, title, text))
    }

    private fun notice(channel: String, title: String, text: String? = null): Notification {
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(channel, if (channel == STATUS_CHANNEL) "Connection" else "Server changes",
                if (channel == STATUS_CHANNEL) NotificationManager.IMPORTANCE_LOW else NotificationManager.IMPORTANCE_DEFAULT))
        val tap = PendingIntent.getActivity(this, 1,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE)
        return NotificationCompat.Builder(this, channel).setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title).setContentText(text).setContentIntent(tap).build()
    }

    companion object {
        const val CONNECT = "app.galratec.CONNECT"
        const val DISCONNECT = "app.galratec.DISCONNECT"
        const val SWITCH = "app.galratec.SWITCH"
        private const val STATUS_CHANNEL = "connection"
        private const val NOTICE_CHANNEL = "server-changes"
        private const val STATUS_ID = 1
        private const val NOTICE_ID = 4
    }
}
