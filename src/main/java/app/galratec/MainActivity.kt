package app.galratec

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.telephony.TelephonyManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.galratec.ui.AccountBanner
import app.galratec.ui.AccountScreen
import app.galratec.ui.AddServerDialog
import app.galratec.ui.AppsScreen
import app.galratec.ui.Divider
import app.galratec.ui.EditServerDialog
import app.galratec.ui.HomeScreen
import app.galratec.ui.Icon
import app.galratec.ui.LocalPalette
import app.galratec.ui.MessageBanner
import app.galratec.ui.GalratecTheme
import app.galratec.ui.NotificationsSheet
import app.galratec.ui.ServersScreen
import app.galratec.ui.SettingsScreen
import app.galratec.ui.ShareScreen
import app.galratec.ui.SignInScreen
import app.galratec.ui.T
import app.galratec.ui.TestResult
import app.galratec.ui.TestsScreen
import app.galratec.ui.TvRail
import app.galratec.ui.TvSignInScreen
import app.galratec.ui.UpdateBanner
import app.galratec.ui.accountBanner
import app.galratec.ui.palette
import app.galratec.ui.pressable
import app.galratec.ui.rememberGraceLeft
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import app.galratec.ui.Icons
import app.galratec.ui.TvPlace


/** The five places of the TV's left rail. */
private val PLACES = listOf(
    TvPlace("home", "Home", Icons.Home),
    TvPlace("servers", "Servers", Icons.Servers),
    TvPlace("apps", "Apps", Icons.Apps),
    TvPlace("account", "Account", Icons.Account),
    TvPlace("settings", "Settings", Icons.Settings),
)


class MainActivity : ComponentActivity() {

    // VPN consent, a system screen.
    private val vpnPermission = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) Connection.start(this, GalratecVpnService.CONNECT)
        else Connection.setError("Galratec needs the VPN permission to connect.")
    }

    // Android 13+ notification permission; the result is not needed.
    private val notificationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    // Set when the app is opened from an update notification, so the UI opens the notifications sheet.
    private val openUpdates = MutableStateFlow(false)

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The app was already open, so onCreate won't run and the flag has to be read here.
        if (intent.getBooleanExtra(Updater.EXTRA_SHOW_UPDATE, false)) openUpdates.value = true
    }

    override fun onStart() { super.onStart(); GalratecApp.inForeground = true }
    override fun onResume() {
        super.onResume(); Panel.lookedAt(); Updater.resume(this)
    }
    /**
     * The flag is cleared before super.onStop, mirroring onStart, where it is set after super.
     */
    override fun onStop() { GalratecApp.inForeground = false; super.onStop() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This covers a cold start from the update notification; onNewIntent covers the case where
        // the activity already exists.
        intent?.let { if (it.getBooleanExtra(Updater.EXTRA_SHOW_UPDATE, false)) openUpdates.value = true }
        setContent {
            val settings by Store.settings.collectAsStateWithLifecycle()
            val palette = palette(settings.direction, settings.dark)
            // System bar icons follow the theme.
            LaunchedEffect(palette.dark) {
                WindowCompat.getInsetsController(window, window.decorView).apply {
                    isAppearanceLightStatusBars = !palette.dark
                    isAppearanceLightNavigationBars = !palette.dark
                }
            }
            GalratecTheme(palette) { App() }
        }
    }

    private fun connect() {
        // Without a signed-in account, connecting does nothing.
        val acc = Store.account.value ?: return
        // Joining a share needs no servers of its own, so an empty list blocks only a plain
        // connect.
        if (Store.servers.value.isEmpty() && Sharing.joining == null) {
            Connection.setError(if (acc.isAdmin) "Add a server first (Servers tab)."
                     else "No servers are assigned to your account yet.")
            return
        }
        // A blocked account can't use its panel's servers; joining a share is not affected.
        val sel = Store.selectedServer()
        // Only servers that carry a panelId are subject to the account block; servers without one,
        // and share joins, connect regardless.
        if (sel?.panelId != null && Sharing.joining == null) {
            val blocked = acc.blocked
            if (blocked != null) { Connection.setError(blocked.second); return }
        }
        // Android 13+: ask for the notification permission before connecting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) !=
            android.content.pm.PackageManager.PERMISSION_GRANTED
        ) notificationPermission.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        // prepare returns null once VPN consent has been given; otherwise its intent opens the
        // consent screen, and the callback above finishes the connect.
        val prep = VpnService.prepare(this)
        if (prep != null) vpnPermission.launch(prep) else Connection.start(this, GalratecVpnService.CONNECT)
    }
    private fun disconnect() = Connection.start(this, GalratecVpnService.DISCONNECT)
    private fun operator(): String? = try {
        // Any failure reading the operator name, or a blank name, yields null.
        getSystemService(TelephonyManager::class.java).networkOperatorName
    } catch (_: Throwable) { null }?.takeIf { it.isNotBlank() }

    @Composable
    private fun App() {
        val c = LocalPalette.current
        val haptics = LocalHapticFeedback.current
        val scope = rememberCoroutineScope()

        val status   by Connection.status.collectAsStateWithLifecycle()
        val pingHistory by Connection.pingHistory.collectAsStateWithLifecycle()
        val probes   by Connection.probes.collectAsStateWithLifecycle()
        val lastError by Connection.lastError.collectAsStateWithLifecycle()
        val servers  by Store.servers.collectAsStateWithLifecycle()
        val settings by Store.settings.collectAsStateWithLifecycle()
        val cellularToday by Store.cellularToday.collectAsStateWithLifecycle()
        val account by Store.account.collectAsStateWithLifecycle()
        val updateAvailable by Updater.available.collectAsStateWithLifecycle()
        val updateStep by Updater.step.collectAsStateWithLifecycle()
        val updateError by Updater.error.collectAsStateWithLifecycle()
        val notices by Notices.shown.collectAsStateWithLifecycle()
        val showUpdates by openUpdates.collectAsStateWithLifecycle()

        // Haptics are gated on the app's Haptics setting.
        fun buzz(type: HapticFeedbackType = HapticFeedbackType.VirtualKey) {
            if (settings.haptics) haptics.performHapticFeedback(type)
        }

        // Tab, share screen and TV sign-in state survive activity recreation; dialogs, the sheet
        // and test state are reset.
        var tab by rememberSaveable { mutableStateOf("home") }
        var showShare by rememberSaveable { mutableStateOf(false) }     // Settings → share screen
        var showAddDialog by remember { mutableStateOf(false) }         // servers ＋ → centered dialog
        var editTarget by remember { mutableStateOf<Server?>(null) }    // server ⋮ → centered dialog
        var showEvents by remember { mutableStateOf(false) }            // notifications sheet
        val paneFocus = remember { FocusRequester() }                   // TV rail: where back lands
        var tvSignIn by rememberSaveable { mutableStateOf(false) }      // TV: show the regular sign-in form
        var testRunning by remember { mutableStateOf(false) }
        var testProgress by remember { mutableFloatStateOf(0f) }
        var testResult by remember { mutableStateOf<TestResult?>(null) }

        // An unknown or stale selected id falls back to the first server; with an empty list this
        // is null.
        val sel = servers.find { it.id == settings.selected } ?: servers.firstOrNull()
        // The server the connection is actually using wins over the selection, so Home keeps
        // showing the live server after the user picks another one.
        val chosen = (servers + listOfNotNull(Sharing.joinServer())).find { it.id == Connection.serverId } ?: sel

        LaunchedEffect(Unit) { Panel.refreshSoon() }
        LaunchedEffect(Unit) { refreshLoop() }
        LaunchedEffect(servers) { Connection.probeAll(servers) }
        LaunchedEffect(tab) { if (tab == "account") Panel.refreshSoon() }
        LaunchedEffect(showUpdates) {
            if (showUpdates) {
                showEvents = true
                // Clearing the flag lets a later notification tap set it to true again and reopen
                // the sheet.
                openUpdates.value = false
            }
        }
        // Ask for the Android 13+ notification permission once signed in.
        LaunchedEffect(account != null) {
            if (account != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) !=
                android.content.pm.PackageManager.PERMISSION_GRANTED)
                notificationPermission.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }
        // Check for updates now and every 6 hours.
        LaunchedEffect(Unit) { do { Updater.check(this@MainActivity); delay(6 * 3_600_000L) } while (true) }

        // Buzz when the VPN state flips.
        var lastConnected by remember { mutableStateOf(status.connected) }
        LaunchedEffect(status.connected) {
            // Comparing against the last state means only a real change buzzes: a long press on
            // connect and a lighter tick on disconnect.
            if (settings.haptics && status.connected != lastConnected)
                buzz(if (status.connected) HapticFeedbackType.LongPress else HapticFeedbackType.TextHandleMove)
            lastConnected = status.connected
        }
        // …and an error tap when the connect attempt failed.
        LaunchedEffect(lastError) {
            if (settings.haptics && lastError != null) haptics.performHapticFeedback(HapticFeedbackType.Reject)
        }

        // Signed out: the sign-in screen (on TV the device sign-in screen first).
        if (account == null) {
            // versionName can be null, so an empty string is passed in its place.
            val ver = packageManager.getPackageInfo(packageName, 0).versionName ?: ""
            // On TV the device sign-in screen shows until the user asks for the regular form. Back
            // returns to it, and the handler is enabled only on TV.
            if (GalratecApp.isTv && !tvSignIn) {
                TvSignInScreen(Connection.deviceName(), ver) { tvSignIn = true }
                return
            }
            BackHandler(enabled = GalratecApp.isTv) { tvSignIn = false }
            SignInScreen(Connection.deviceName(), ver, settings.haptics) { panel, user, password, code ->
                Panel.signIn(user, password, code, null, Connection.deviceName(), panel).also { tab = "home" }
            }
            return
        }

        // This is shared by the TV and phone layouts. account is non-null here because the
        // signed-out branch returns above.
        val page: @Composable () -> Unit = {
            val acc = account!!
            val graceLeft = rememberGraceLeft()
            when (tab) {
                "home" -> Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    accountBanner(acc, graceLeft)?.let { (text, urgent) ->
                        AccountBanner(text, urgent, onClick = { tab = "account" })
                    }
                    notices.firstOrNull()?.let { notice ->
                        MessageBanner(notice) {
                            buzz()
                            Notices.dismiss(this@MainActivity, notice.id)
                        }
                    }
                    updateAvailable?.let { release ->
                        UpdateBanner(
                            release, updateStep,
                            { buzz(); Updater.download(this@MainActivity) },
                            { buzz(HapticFeedbackType.Reject); Updater.cancel() },
                            { buzz(HapticFeedbackType.Confirm); Updater.install(this@MainActivity) },
                            { showEvents = true },
                        )
                    }
                    val device = Build.MANUFACTURER.replaceFirstChar { it.uppercase() } +
                        " \u00b7 " + Connection.deviceName()
                    HomeScreen(
                        status, settings, chosen, chosen?.let { probes[it.id] }, lastError, pingHistory, cellularToday,
                        device, operator(),
                        {
                            buzz()
                            // A tap starts a connection only when both the status and the native
                            // tunnel are off. A tunnel that is still active while the status reads
                            // off is torn down instead of started twice.
                            if (!status.on && !Native.isActive()) connect() else disconnect()
                        },
                        { tab = "servers" },
                        { on: Boolean -> applyBond(on) },
                        { showEvents = true },
                        updateAvailable != null || status.events.isNotEmpty(),
                    )
                }
                "account" -> AccountScreen(acc) {
                    Panel.signOut()
                    tab = "home"
                }
                "servers" -> ServersScreen(
                    servers, sel?.id, probes, settings.autoPick,
                    { on: Boolean -> Store.updateSettings { it.copy(autoPick = on) } },
                    { s: Server ->
                        if (s.id != sel?.id) {
                            Store.updateSettings { it.copy(autoPick = false, selected = s.id) }
                            // Picking a server only saves the choice; a running tunnel is told to
                            // switch, and an idle one picks it up on the next connect.
                            if (Native.isActive()) Connection.start(this@MainActivity, GalratecVpnService.SWITCH)
                        }
                    },
                    { showAddDialog = true },
                    { s: Server -> editTarget = s },
                    { tab = "tests" },
                    acc.isAdmin,
                )
                "apps" -> AppsScreen()
                "tests" -> TestsScreen(testRunning, testProgress, testResult, { tab = "servers" }) {
                    testRunning = true
                    testProgress = 0f
                    scope.launch {
                        // Test progress is fed back through the callback. The job runs in the
                        // composition scope, so it is cancelled if App leaves composition.
                        testResult = runTests(servers) { testProgress = it }
                        testRunning = false
                    }
                }
                "settings" -> if (showShare) {
                    ShareScreen({ showShare = false }) { share, code ->
                        buzz(HapticFeedbackType.Confirm)
                        Sharing.join(share, code)
                        // Sharing.join must run first, because connect() lets a pending join
                        // through even with no servers, and a live tunnel is switched rather than
                        // restarted.
                        if (status.on) Connection.start(this@MainActivity, GalratecVpnService.SWITCH) else connect()
                        showShare = false
                        tab = "home"
                    }
                } else {
                    SettingsScreen(
                        settings, Connection.deviceName(), Store.publicKey,
                        packageManager.getPackageInfo(packageName, 0).versionName ?: "",
                        { change: (Settings) -> Settings ->
                            val before = Store.settings.value
                            Store.updateSettings(change)
                            if (Store.settings.value.bond != before.bond) applyBond(Store.settings.value.bond)
                        },
                        {
                            getSystemService(ClipboardManager::class.java)
                                .setPrimaryClip(ClipData.newPlainText("Galratec key", Store.publicKey))
                            Toast.makeText(this@MainActivity, "Public key copied", Toast.LENGTH_SHORT).show()
                        },
                        { startActivity(Intent(android.provider.Settings.ACTION_VPN_SETTINGS)) },
                        { showShare = true },
                    )
                }
                else -> {}
            }
        }

        // Back closes the share screen first; any page other than Home returns to Home (Tests → Servers).
        BackHandler(enabled = showShare || tab != "home") {
            if (showShare) showShare = false
            else tab = if (tab == "tests") "servers" else "home"
            // requestFocus throws when the requester isn't attached yet, so a failure is ignored
            // rather than crashing Back.
            if (GalratecApp.isTv) runCatching { paneFocus.requestFocus() }
        }

        if (GalratecApp.isTv) {
            Row(Modifier.fillMaxSize().background(c.bg)) {
                TvRail(
                    PLACES, if (tab == "tests") "servers" else tab, paneFocus,
                    updateAvailable != null || status.events.isNotEmpty(),
                    { showEvents = true },
                    { key: String ->
                        showShare = false
                        tab = key
                    },
                )
                Column(
                    Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState())
                        .padding(start = 40.dp, top = 30.dp, end = 52.dp, bottom = 40.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Column(Modifier.widthIn(max = 760.dp)) { page() }
                }
            }
            // On TV, focus starts in the content pane so the remote can reach the page straight
            // away.
            LaunchedEffect(Unit) { runCatching { paneFocus.requestFocus() } }
        } else {
            Box(Modifier.fillMaxSize().background(c.bg)) {
                // The extra bottom padding lets the last item scroll clear of the tab bar, which
                // is drawn over this column.
                Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                        .windowInsetsPadding(WindowInsets.statusBars)
                        .padding(start = 18.dp, top = 6.dp, end = 18.dp, bottom = 96.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Column(Modifier.widthIn(max = 560.dp)) { page() }
                }
                TabBar(tab, Modifier.align(Alignment.BottomCenter)) {
                    // Re-tapping the current tab doesn't buzz.
                    if (it != tab) buzz(HapticFeedbackType.SegmentTick)
                    tab = it
                }
            }
        }

        if (showAddDialog)
            AddServerDialog({ showAddDialog = false }) { raw: String ->
                Store.addFromCode(raw).exceptionOrNull()?.message
            }
        editTarget?.let { t ->
            EditServerDialog(
                t,
                { editTarget = null },
                { newName: String -> Store.rename(t.id, newName) },
                { Store.remove(t.id) },
            )
        }

        if (showEvents) {
            NotificationsSheet(
                updateAvailable, updateStep, updateError,
                packageManager.getPackageInfo(packageName, 0).versionName ?: "",
                status.events.takeLast(15).reversed(),
                { buzz(); Updater.download(this@MainActivity) },
                { buzz(HapticFeedbackType.Reject); Updater.cancel() },
                { buzz(HapticFeedbackType.Confirm); Updater.install(this@MainActivity) },
                { showEvents = false },
            )
        }
    }

    // Cellular bonding: mobile data is a normal link only while bonding is on and the daily cap isn't reached.
    private fun applyBond(on: Boolean) {
        Store.updateSettings { it.copy(bond = on) }
        val s = Store.settings.value
        // capMb is in megabytes and the count it is compared with is in bytes, so 500 MB gives a
        // cap of 500 × 1,048,576 = 524,288,000 bytes. Mobile data stays "normal" only when bonding
        // is on and that cap is unmet; otherwise it becomes "backup".
        val capped = s.capOn && Store.cellularToday.value >= s.capMb * 1048576L
        // The setting is always saved, but the link role is pushed only while the tunnel is
        // running.
        if (Native.isActive()) Native.setLinkRole(Links.MOBILE, if (on && !capped) "normal" else "backup")
    }

    // The bottom tab bar on phones.
    @Composable
    private fun TabBar(tab: String, modifier: Modifier, onTab: (String) -> Unit) {
        val c = LocalPalette.current
        Column(modifier.fillMaxWidth().background(c.tabBar)) {
            Divider()
            Row(
                Modifier.widthIn(max = 560.dp).fillMaxWidth().align(Alignment.CenterHorizontally)
                    .navigationBarsPadding()
                    .padding(horizontal = 6.dp, vertical = 4.dp)
            ) {
                for ((key, label, icon) in PLACES) {
                    // As on the TV rail, the Tests page keeps the Servers tab active.
                    val tabActive = key == tab || (tab == "tests" && key == "servers")
                    Column(
                        Modifier.weight(1f).pressable(onClick = { onTab(key) }).padding(vertical = 4.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Box(
                            Modifier.size(42.dp, 24.dp)
                                .clip(CircleShape)
                                .background(if (tabActive) c.tabPill else Color.Transparent),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(icon, if (tabActive) c.acc else c.muted, 18.dp)
                        }
                        T(
                            label, 10.sp,
                            if (tabActive) FontWeight.SemiBold else FontWeight.Medium,
                            if (tabActive) c.acc else c.muted,
                            maxLines = 1,
                        )
                    }
                }
            }
        }
    }
}
