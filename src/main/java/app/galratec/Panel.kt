package app.galratec

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import java.net.HttpURLConnection
import java.net.URL

import java.security.KeyStore

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import org.json.JSONArray
import org.json.JSONObject

/**
 * Talk to the panel for this device, through its device API:
 *
 *  - `POST /api/app/sign-in`    username + password → a device token.
 *  - `POST /api/app/pairing`    (TV) start a sign-in code. The panel hands back a short
 *                               `code`, a long `secret` that stays on this device, a
 *                               `link`, and a `qr` image.
 *  - `POST /api/app/pairing/wait`  poll with the secret until the code is approved and the
 *                               answer carries a device token.
 *  - `DELETE /api/app/devices/{id}`  remove one of this account's devices.
 *  - `POST /api/app/password`   change the account password.
 *  - `POST /api/app/refresh`    report the app version, receive the live server list and
 *                               a fresh tunnel ticket.
 *  - `POST /api/app/sign-out`   drop this device.
 */
object Panel {

    /** The panel used for sign-in and pairing. */
    val DEFAULT_URL = BuildConfig.PANEL_URL

    /** Application context, set by [start]. */
    private lateinit var app: Context
    /**
     * SupervisorJob keeps one failed launch, such as the sign-out call, from cancelling the
     * refresh loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** The timed refresh loop (see [refreshSoon]). At most one runs. */
    private var loop: Job? = null

    /** A sign-in is talking to the panel right now. */
    internal val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy

    /**
     * The grace window's deadline (epoch millis) from the last refresh or sign-in, or null
     * when the account is not in grace. Kept in memory only, for display.
     */
    private val _graceEndsAt = MutableStateFlow<Long?>(null)
    val graceEndsAt: StateFlow<Long?> = _graceEndsAt

    // -- token sealing ------------------------------------------------------------------

    private const val KEY_ALIAS = "galratec-panel"

    private fun key(): SecretKey {
        // An AndroidKeyStore instance must be loaded with null before use.
        val keystore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keystore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        // no key yet: create an AES/GCM key in the Keystore
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build()
        // Only the first call generates the key; later calls find it by alias.
        return KeyGenerator.getInstance("AES", "AndroidKeyStore")
            .apply { init(spec) }
            .generateKey()
    }

    /** Encrypt [text] with the Keystore key into one base64 blob (`iv ++ ciphertext`). */
    fun seal(text: String): String {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed: the Keystore picks a fresh random one for each seal and refuses a
        // caller-chosen one by default.
        cipher.init(Cipher.ENCRYPT_MODE, key())
        return Base64.encodeToString(cipher.iv + cipher.doFinal(text.toByteArray()), Base64.NO_WRAP)
    }

    /** Recover the plaintext; throws if the blob is damaged or belongs to another key. */
    fun unseal(sealed: String): String {
        val bytes = Base64.decode(sealed, Base64.NO_WRAP)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // Seal puts the cipher's own IV in front, and the Keystore makes GCM IVs 12 bytes. So
        // bytes 0..11 are the IV and the rest is ciphertext plus a 128-bit tag. A wrong key or any
        // changed byte fails the tag check here.
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, bytes, 0, 12))
        return String(cipher.doFinal(bytes, 12, bytes.size - 12))
    }

    // -- the HTTP call itself -------------------------------------------------------------

    /** A device API answer that wasn't success. carries the panel's own message. */
    class PanelError(val status: Int, val code: String, override val message: String, val detail: JSONObject) :
        Exception(message)

    /**
     * Talk to the panel. Succeeds for any 2xx answer and returns its body; every other
     * status lands here as [PanelError], so code that forgets to check can't treat an
     * error answer as success.
     */
    internal fun call(method: String, url: String, token: String?, body: JSONObject?, readTimeoutMs: Int = 20_000): JSONObject {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.connectTimeout = 15_000
        connection.readTimeout = readTimeoutMs
        connection.setRequestProperty("Accept", "application/json")
        /**
         * No token, as for sign-in and pairing, means no Authorization header.
         */
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        body?.let {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
        }
        try {
            // Written inside the try, so the connection is still disconnected if the write fails.
            body?.let { connection.outputStream.use { out -> out.write(it.toString().toByteArray()) } }
            val status = connection.responseCode
            // errorStream may be null, which reads as an empty body and then as {}.
            val answer = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.let { stream -> stream.bufferedReader().use { it.readText() } }
                .orEmpty()
            // a body that isn't JSON still yields an error with the default message
            val parsed = runCatching { JSONObject(answer) }.getOrDefault(JSONObject())
            if (status !in 200..299) {
                // Example without a JSON body: code "error", message "The panel answered 503."
                throw PanelError(status, parsed.optString("error", "error"), parsed.optString("message", "The panel answered $status."), parsed)
            }
            return parsed
        } finally {
            connection.disconnect()
        }
    }

    /** The panel base URL, without a trailing slash. */
    fun url() = (Store.account.value?.panelUrl ?: DEFAULT_URL).trimEnd('/')

    /**
     * Sign in with the account's credentials and store the device token.
     *
     * The username is trimmed here; the password is sent verbatim.
     */
    suspend fun signIn(username: String, password: String, code: String?, replaceDevice: Long?, deviceName: String, panel: String = DEFAULT_URL) {
        withContext(Dispatchers.IO) {
            _busy.value = true
            try {
                // Sign-in goes to the panel the form names, and that base is what gets stored as
                // panelUrl.
                val base = panel.trim().trimEnd('/')
                val body = JSONObject()
                    .put("username", username.trim()).put("password", password)
                    // a blank code is sent as null
                    .put("code", code?.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
                    .put("replace_device", replaceDevice ?: JSONObject.NULL)
                    .put("device_key", Store.publicKey)
                    .put("device_name", deviceName)
                    .put("platform", platform())
                    .put("app_version", BuildConfig.VERSION_NAME)
                val result = call("POST", "$base/api/app/sign-in", null, body)
                signedIn(base, username.trim(), result)
            } finally { _busy.value = false }
        }
    }

    /**
     * For example "Android TV 12", or "Android 14" off TV.
     */
    internal fun platform() = "Android" + (if (GalratecApp.isTv) " TV" else "") + " ${Build.VERSION.RELEASE}"

    /**
     * Store the sealed device token as a new account, then fold in everything else the
     * answer carried.
     */
    internal fun signedIn(base: String, username: String, result: JSONObject) {
        val token = result.getString("device_token")
        val sealed = seal(token)
        // Placeholder values until apply folds in the answer; refreshEvery starts at 1800 s.
        Store.setAccount(Account(
            panelUrl = base, username = username, role = "user",
            deviceId = result.optLong("device_id"),
            sealedToken = sealed, ticket = null, ticketExpires = 0,
            blocked = null, account = JSONObject(), refreshEvery = 1800,
        ))
        // The account must be stored before apply, which returns early when there is no account.
        apply(result)
    }

    // -- (TV) device pairing ----------------------------------------------------------------

    /**
     * A started sign-in code: where to enter it and until when it lives, while [secret]
     * stays here for [awaitPairing].
     */
    class Pairing(val code: String, val secret: String, val link: String, val qr: String, val expiresAt: Long)

    /**
     * Pairing also always uses the default panel.
     */
    suspend fun startPairing(deviceName: String): Pairing = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("device_key", Store.publicKey)
            .put("device_name", deviceName)
            .put("platform", platform())
            .put("app_version", BuildConfig.VERSION_NAME)
        val result = call("POST", "$DEFAULT_URL/api/app/pairing", null, body)
        Pairing(
            result.getString("code"), result.getString("secret"),
            result.getString("link"), result.getString("qr"),
            System.currentTimeMillis() + result.optLong("expires_in", 600) * 1000,
        )
    }

    /**
     * Wait for the code to be approved, asking the panel again after each answer.
     *
     * Returns true when a token arrived (and is now sealed like any other sign-in), false
     * when the code expired or the panel no longer knows it.
     */
    suspend fun awaitPairing(pairing: Pairing): Boolean = withContext(Dispatchers.IO) {
        // The deadline is on the wall clock, from startPairing.
        while (System.currentTimeMillis() < pairing.expiresAt) {
            val result: JSONObject = try {
                // The wait answer gets 40 s to arrive instead of the default 20 s before it counts
                // as a dropped connection.
                call("POST", "$DEFAULT_URL/api/app/pairing/wait", pairing.secret, JSONObject(), readTimeoutMs = 40_000)
            } catch (error: PanelError) {
                // Only 404 ends the wait. Any other panel error retries after 5 s until the local
                // deadline.
                if (error.status == 404) return@withContext false  // gone: expired or unknown code
                delay(5_000); continue
            } catch (error: Exception) {
                // The blocking call can't notice cancellation, and this catch would also swallow
                // it, so check before waiting again.
                ensureActive()
                delay(5_000); continue  // a dropped connection; ask again
            }
            ensureActive()
            if (result.has("device_token")) {
                // Empty when the answer has no account object.
                val username = result.optJSONObject("account")?.optString("username").orEmpty()
                signedIn(DEFAULT_URL, username, result)
                return@withContext true
            }
            // still pending; just ask again
        }
        false
    }

    // -- the panel contract ---------------------------------------------------------------

    /**
     * Fold one refresh/sign-in answer into storage and the tunnel config: the fresh server
     * list, the role, blocked state, and a newer ticket.
     */
    private fun apply(result: JSONObject) {
        val current = Store.account.value ?: return
        val account = result.optJSONObject("account") ?: JSONObject()
        val blocked = result.optJSONObject("blocked")
            ?.let { it.optString("code") to it.optString("message") }
        val ticket = result.optString("ticket").takeIf { it.isNotEmpty() }
        // optString turns a JSON null into the text "null", so the isNull check keeps that from
        // becoming a ticket. A missing key also counts as null, so any answer without a non-empty
        // ticket clears the stored one.
        val newTicket = if (result.isNull("ticket")) null else ticket
        val updated = current.copy(
            role = account.optString("role", current.role),
            deviceId = result.optLong("device_id", current.deviceId),
            ticket = newTicket,
            ticketExpires = if (result.isNull("ticket_expires")) 0 else result.optLong("ticket_expires"),
            blocked = blocked, account = account,
            refreshEvery = result.optLong("refresh_every", 1800).coerceIn(60, 86_400),
        )
        // only a grace status with a deadline shows the countdown
        _graceEndsAt.value = if (account.opt("status") == "grace" && !account.isNull("ends_in"))
            // ends_in is in seconds: 3600 becomes now + 3,600,000 ms.
            System.currentTimeMillis() + account.optLong("ends_in") * 1000 else null
        // Notices sees the new account JSON before the store is updated.
        Notices.apply(app, account)
        Store.setAccount(updated)
        val servers = result.optJSONArray("servers") ?: JSONArray()
        val items = (0 until servers.length()).map { index ->
            val node = servers.getJSONObject(index)
            Server(
                id = "panel-${node.getInt("id")}",
                name = node.getString("name"),
                address = node.getString("address"),
                publicKey = node.getString("public_key"),
                doctorKey = node.optStringOrNull("doctor_key"),
                null,
                panelId = node.getInt("id"),
                availability = node.optString("availability"),
                group = node.optString("group_name"),
                country = node.optStringOrNull("country"),
                colo = node.optStringOrNull("colo"),
                steamMs = node.optJSONArray("game_ping")
                    ?.optJSONArray(0)?.optInt(1, -1)?.takeIf { it >= 0 },
                groups = node.optJSONArray("groups")
                    ?.let { array -> (0 until array.length()).map { array.getString(it) } }
                    ?: listOfNotNull(node.optString("group_name").takeIf { it.isNotEmpty() }),
            )
        }
        // Admin status comes from the role just folded in.
        Store.applyPanelServers(items, updated.isAdmin)
        // hand a new ticket to a running tunnel
        if (newTicket != null && newTicket != current.ticket && Native.isActive()) Native.setTicket(newTicket)
    }

    /** The server list was just on screen — refresh when this has been a while. */
    fun lookedAt() {
        // 300,000 ms is five minutes. Nothing is done while the tunnel is up, since the loop keeps
        // refreshing then.
        val stale = Store.account.value != null && !Native.isActive()
            && SystemClock.elapsedRealtime() - askedAt >= 300_000
        if (stale) refreshSoon()
    }

    /** When we last asked, on the monotonic clock that keeps counting in deep sleep. */
    @Volatile
    private var askedAt = 0L

    /**
     * One refresh. Returns the wait in seconds before the next one.
     */
    internal suspend fun refreshNow(): Long {
        // Stamped before any early return, so lookedAt waits 5 minutes even after a failed
        // refresh.
        askedAt = SystemClock.elapsedRealtime()
        // No account: check again in a minute.
        val account = Store.account.value ?: return 60
        // a token that can't be unsealed is useless: forget the account
        val token = try {
            unseal(account.sealedToken)
        } catch (throwable: Throwable) {
            // Forgetting the account makes the loop fall back to 30 s polling without an account.
            Store.forgetAccount()
            return 60
        }
        return try {
            val body = JSONObject().put("app_version", BuildConfig.VERSION_NAME)
            apply(call("POST", "${account.panelUrl}/api/app/refresh", token, body))
            val now = System.currentTimeMillis() / 1000
            // The account can be forgotten while the call runs.
            val fresh = Store.account.value ?: return 60
            // with a ticket, renew at the account's cadence but at least ten minutes
            // before the ticket expires
            if (fresh.ticket != null)
                // Example: refreshEvery 1800 and a ticket expiring in 1000 s gives min(1800, 400)
                // = 400 s. A ticket with 660 s or less left, or already expired, gives the 60 s
                // floor.
                minOf(fresh.refreshEvery, (fresh.ticketExpires - now - 600).coerceAtLeast(60))
            else 120L
        } catch (error: PanelError) {
            when (error.status) {
                // 401 means this device's token is no longer valid on the panel.
                401 -> { signOutLocally(); Connection.setError("You were signed out: this device was removed from the account."); 60 }
                403 -> {
                    // blocked: no grace countdown and no ticket
                    _graceEndsAt.value = null
                    // The copy is of the account read before the call; only blocked and ticket
                    // change.
                    Store.setAccount(account.copy(blocked = error.code to error.message, ticket = null))
                    120
                }
                else -> 120
            }
        } catch (error: Exception) { 90 }
    }

    /** Start the single timed-refresh loop (does nothing while one is running). */
    fun start(context: Context) {
        app = context.applicationContext
        // app is refreshed on every call, but a second loop is never started.
        if (loop?.isActive == true) return
        loop = scope.launch {
            while (true) {
                // Without an account, check again every 30 s.
                val wait = if (Store.account.value != null) refreshNow() else 30L
                // a nudge (see refreshSoon) ends the nap; otherwise this is plain polling
                val asked = wake.value
                // Sleeping in one-second steps is what lets a nudge cut the wait short.
                for (second in 0 until wait) {
                    if (wake.value != asked) break
                    delay(1_000)
                }
            }
        }
    }

    /**
     * Refresh now instead of at the next tick. Goes through the loop, so two refreshes
     * never run at once.
     */
    fun refreshSoon() { wake.value++ }

    /** Bumped by [refreshSoon]; any change ends a loop nap. */
    internal val wake = MutableStateFlow(0)

    // -- device management & sign out -------------------------------------------------------

    /**
     * Remove one of the account's devices. Returns null on success, else a message.
     */
    suspend fun removeDevice(id: Long): String? = withContext(Dispatchers.IO) {
        val account = Store.account.value ?: return@withContext null
        try {
            val result = call("DELETE", "${account.panelUrl}/api/app/devices/$id", unseal(account.sealedToken), null)
            // The delete answer replaces the stored account JSON.
            Store.setAccount(account.copy(account = result))
            null
        } catch (error: PanelError) { error.message } catch (_: Exception) { "Can't reach the Galratec panel." }
    }

    /** Change the panel password. Returns null on success, else a message. */
    suspend fun changePassword(current: String, new: String): String? = withContext(Dispatchers.IO) {
        val account = Store.account.value ?: return@withContext null
        try {
            call("POST", "${account.panelUrl}/api/app/password", unseal(account.sealedToken),
                JSONObject().put("current", current).put("new", new))
            null
        } catch (error: PanelError) { error.message } catch (_: Exception) { "Can't reach the Galratec panel." }
    }

    /**
     * Sign out: close the tunnel, forget the account, then ask the panel to drop this
     * device. The local forget happens first; the panel call is best-effort.
     */
    fun signOut() {
        // Read before the local forget, which clears Store.account.
        val account = Store.account.value
        signOutLocally()
        account?.let {
            scope.launch {
                // Any failure is dropped: the device is already signed out here.
                runCatching { call("POST", "${it.panelUrl}/api/app/sign-out", unseal(it.sealedToken), JSONObject()) }
            }
        }
    }

    private fun signOutLocally() {
        // The tunnel is closed through Connection before the account is forgotten.
        if (Native.isActive()) Connection.start(app, GalratecVpnService.DISCONNECT)
        Store.forgetAccount()
    }
}
