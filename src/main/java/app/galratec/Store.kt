/*
 * Keeps the app's persisted state in one process-wide object: the identity keypair, the server
 * list, settings, the signed-in account and today's cellular byte count. init must run before any
 * other method, because it assigns prefs and the lateinit keys. Each mutator first sets its
 * StateFlow, so observers see the change at once. It then writes the JSON-encoded value to
 * SharedPreferences with apply(), which writes to disk in the background. Servers with a panelId
 * are swapped wholesale by applyPanelServers, while the user's own servers are set aside under
 * "ownServers" during a non-admin login.
 */
package app.galratec

import android.content.Context
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

/** A present, non-empty string field, else null (unlike optString, treats JSON null as absent). */
fun JSONObject.optStringOrNull(key: String): String? =
    if (isNull(key)) null else optString(key).takeIf { it.isNotEmpty() }

/** Small app-scoped store: flows for the UI, SharedPreferences for persistence. */
object Store {
    /**
     * Assigned only in init from the stored "keys" object, so reading either before init throws
     * UninitializedPropertyAccessException.
     */
    lateinit var privateKey: String
        private set
    lateinit var publicKey: String
        private set

    private val _servers = MutableStateFlow<List<Server>>(emptyList())
    val servers = _servers.asStateFlow()

    private val _settings = MutableStateFlow(Settings())
    val settings = _settings.asStateFlow()

    private val _account = MutableStateFlow<Account?>(null)
    val account = _account.asStateFlow()

    /**
     * Bytes counted for the day held in "usageDay" in prefs; it is zero after a rollover.
     */
    private val _cellularToday = MutableStateFlow(0L)
    val cellularToday = _cellularToday.asStateFlow()

    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences("galratec", Context.MODE_PRIVATE)

        // Identity: generated once, then kept in prefs.
        val keys = prefs.getString("keys", null)
            ?.let { JSONObject(it) }
            ?: JSONObject(Native.newKeypair()!!).also {
                // Runs only when no "keys" entry exists, so later inits reuse this keypair; the
                // `!!` throws if Native.newKeypair returns null.
                prefs.edit().putString("keys", it.toString()).apply()
            }
        privateKey = keys.getString("privateKey")
        publicKey = keys.getString("publicKey")

        // A stored list that doesn't parse throws from init, whereas a bad account below is
        // swallowed by runCatching.
        _servers.value = prefs.getString("servers", null)?.let { raw ->
            JSONArray(raw).let { arr ->
                (0 until arr.length()).map { Server.fromJson(arr.getJSONObject(it)) }
            }
        } ?: emptyList()

        _settings.value = prefs.getString("settings", null)
            ?.let { parseSettings(it) }
            ?: Settings()

        // An unparsable stored account becomes null instead of failing startup.
        _account.value = prefs.getString("account", null)
            ?.let { runCatching { Account.fromJson(JSONObject(it)) }.getOrNull() }

        // Cellular usage resets when the day rolls over.
        val day = prefs.getString("usageDay", "")
        // The stored count is used only if it belongs to today; a count saved on an earlier day
        // starts over at 0.
        _cellularToday.value = if (day == today()) prefs.getLong("usageBytes", 0L) else 0L
    }

    /**
     * Falls back to the first server when nothing is selected or the selected id was removed, and
     * returns null when the list is empty.
     */
    fun selectedServer(): Server? {
        val servers = _servers.value
        return servers.firstOrNull { it.id == _settings.value.selected }
            ?: servers.firstOrNull()
    }

    /** Adds (or updates) a server from a pasted connection or share code. */
    fun addFromCode(code: String): Result<Server> {
        // The return inside the argument exits early with a failure when decodeCode yields null. A
        // decoded object lacking address or publicKey throws JSONException from getString instead.
        val obj = JSONObject(
            Native.decodeCode(code.trim())
                ?: return Result.failure(IllegalArgumentException("That isn't a Galratec connection or share code."))
        )
        val address = obj.getString("address")
        val current = _servers.value
        // Same server re-shared: keep its id.
        val existing = current.firstOrNull { it.address == address && it.publicKey == obj.getString("publicKey") }
        val server = Server(
            id = existing?.id ?: UUID.randomUUID().toString(),
            name = obj.optStringOrNull("name") ?: existing?.name ?: address,
            address = address,
            publicKey = obj.getString("publicKey"),
            // Codes without doctorKey keep one we already know.
            doctorKey = obj.optStringOrNull("doctorKey") ?: existing?.doctorKey,
            invite = obj.optStringOrNull("invite") ?: existing?.invite,
        )
        // Removing by id and then appending means an updated server moves to the end of the list.
        saveServers(current.filterNot { it.id == server.id } + server)
        // Only the first server added while nothing is selected becomes the selection.
        if (_settings.value.selected == null) {
            updateSettings { it.copy(selected = server.id) }
        }
        return Result.success(server)
    }

    fun rename(id: String, name: String) {
        saveServers(_servers.value.map {
            // A blank or whitespace-only name keeps the old one; for example, "  " leaves it
            // unchanged.
            if (it.id == id) it.copy(name = name.trim().ifEmpty { it.name }) else it
        })
    }

    fun remove(id: String) {
        saveServers(_servers.value.filterNot { it.id == id })
        if (_settings.value.selected == id) {
            // Runs after saveServers, so the removed id is already gone and the new first server
            // (or null) is picked.
            updateSettings { it.copy(selected = _servers.value.firstOrNull()?.id) }
        }
    }

    /** Drops a spent invite token. */
    fun spendInvite(id: String) {
        val current = _servers.value
        // Skips the write when there is no matching server or its invite is already null.
        if (current.any { it.id == id && it.invite != null }) {
            saveServers(current.map { if (it.id == id) it.copy(invite = null) else it })
        }
    }

    // --- account + panel servers ---
    fun setAccount(account: Account?) {
        _account.value = account
        prefs.edit().apply {
            // Passing null deletes the key, so the next init restores no account.
            if (account == null) remove("account") else putString("account", account.toJson().toString())
        }.apply()
    }

    /**
     * Swaps panel-derived servers in, keeping manually added ones. Panel servers
     * carry a panelId so a deleted assignment or a forgotten account clears them
     * without touching the user's own pastes.
     */
    fun applyPanelServers(panel: List<Server>, admin: Boolean) {
        val current = _servers.value
        // Own servers are the non-panel entries in the list plus any stashed by a member login.
        // For example, 2 in the list plus 1 stashed gives 3.
        val own = current.filter { it.panelId == null } + loadOwn()
        // Admins get the whole fleet plus their own; members see assigned servers
        // only, and their own pastes are kept aside until a later admin login
        // brings them back.
        val merged = if (admin) panel + own else panel
        // Admins clear the stash because their own servers are now in the list; members stash them
        // so they survive being dropped from the list.
        prefs.edit().putString("ownServers", JSONArray(
            (if (admin) emptyList() else own).map { it.toJson() }
        ).toString()).apply()
        saveServers(merged)
        // Repoints the selection when the selected server did not survive the merge, or clears it
        // if the list is empty.
        if (merged.none { it.id == _settings.value.selected }) {
            updateSettings { it.copy(selected = merged.firstOrNull()?.id) }
        }
    }

    /** Clears the account and any panel-derived servers. */
    fun forgetAccount() {
        // Clears the account before the servers, so account observers update first.
        setAccount(null)
        // With an empty panel and admin=true, only the user's own servers stay: those in the list
        // and any stashed by a member login.
        applyPanelServers(emptyList(), admin = true)
    }

    private fun loadOwn(): List<Server> =
        prefs.getString("ownServers", null)?.let { raw ->
            JSONArray(raw).let { arr -> (0 until arr.length()).map { Server.fromJson(arr.getJSONObject(it)) } }
        } ?: emptyList()

    fun updateSettings(change: (Settings) -> Settings) {
        _settings.update(change)
        // Reads the value after update, so the saved JSON matches what the flow holds.
        prefs.edit().putString("settings", settingsJson(_settings.value).toString()).apply()
    }

    fun addCellularBytes(bytes: Long) {
        // Zero or negative counts are ignored.
        if (bytes <= 0) return
        val day = today()
        // The base is read from prefs, not the flow, so a day change since the last call restarts
        // the count. For example, the same day with 500 stored plus 200 gives 700, while a new day
        // gives 0 + 200 = 200.
        val base = if (prefs.getString("usageDay", "") == day) prefs.getLong("usageBytes", 0L) else 0L
        val total = base + bytes
        _cellularToday.value = total
        prefs.edit().putString("usageDay", day).putLong("usageBytes", total).apply()
    }

    fun refreshDay() {
        // Only zeroes the flow; prefs keep the old day until addCellularBytes writes the new one.
        if (prefs.getString("usageDay", "") != today()) _cellularToday.value = 0L
    }

    private fun today(): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    private fun saveServers(list: List<Server>) {
        _servers.value = list
        // The whole list is re-serialized on every change.
        prefs.edit().putString("servers", JSONArray(list.map { it.toJson() }).toString()).apply()
    }

    private fun settingsJson(s: Settings) = JSONObject()
        .put("direction", s.direction)
        .put("dark", s.dark)
        .put("bond", s.bond)
        .put("autoPick", s.autoPick)
        .put("capOn", s.capOn)
        .put("capMb", s.capMb)
        .put("killSwitch", s.killSwitch)
        .put("notify", s.notify)
        .put("haptics", s.haptics)
        .put("selected", s.selected ?: JSONObject.NULL)
        .put("appMode", s.appMode)
        .put("apps", JSONArray(s.apps.sorted()))
        .put("allGames", s.allGames)

    /**
     * Each missing key falls back to its Settings() default, so older stored JSON still parses.
     */
    private fun parseSettings(raw: String): Settings {
        val o = JSONObject(raw)
        val d = Settings()
        return Settings(
            direction = o.optString("direction", d.direction),
            dark = o.optBoolean("dark", d.dark),
            bond = o.optBoolean("bond", d.bond),
            autoPick = o.optBoolean("autoPick", d.autoPick),
            capOn = o.optBoolean("capOn", d.capOn),
            capMb = o.optInt("capMb", d.capMb),
            killSwitch = o.optBoolean("killSwitch", d.killSwitch),
            notify = o.optBoolean("notify", d.notify),
            haptics = o.optBoolean("haptics", d.haptics),
            selected = o.optStringOrNull("selected"),
            appMode = o.optString("appMode", d.appMode).let {
                // An unrecognized appMode reverts to the default rather than being kept.
                if (it in setOf(
                        "all",
                        "only",
                        "except",
                    )
                ) {
                    it
                } else {
                    d.appMode
                }
            },
            apps = o.optJSONArray("apps")?.let { arr -> (0 until arr.length()).map { arr.getString(it) }.toSet() } ?: d.apps,
            allGames = o.optBoolean("allGames", d.allGames),
        )
    }
}
