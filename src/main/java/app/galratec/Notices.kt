/*
 * Keeps the panel's message list and the ids dismissed on this device, stored in the "notices"
 * preferences. apply replaces the list from a panel view, prunes stale dismissals, publishes the
 * rest through shown and announces its first entry once. dismiss removes one entry, and heard asks
 * Panel for a refresh when a newer id appears.
 */
package app.galratec

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationCompat

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import org.json.JSONException
import org.json.JSONObject

// Messages from the panel view, minus those dismissed on this device; the newest one not yet
// notified is announced once as a notification.
object Notices {
    private const val CHANNEL = "messages"
    private const val NOTIFY_ID = 5

    private var all: List<Notice> = emptyList()
    /**
     * Highest notice id from the last applied view; heard compares against it.
     */
    @Volatile var latest: Long = 0L; private set
    /**
     * Last id that heard already refreshed for, so repeats of one id refresh only once.
     */
    private var asked = 0L

    private val _shown = MutableStateFlow<List<Notice>>(emptyList())
    /** Live view, minus what this phone has dismissed. */
    val shown: StateFlow<List<Notice>> = _shown

    private fun prefs(c: Context) = c.getSharedPreferences("notices", Context.MODE_PRIVATE)

    @Throws(JSONException::class)
    fun apply(context: Context, view: JSONObject) {
        latest = view.optLong("notice_latest")
        val arr = view.optJSONArray("notices")
        // A missing array gives an empty list; the !! runs only for indexes below the array's
        // length.
        all = (0 until (arr?.length() ?: 0)).map { arr!!.getJSONObject(it) }.map {
            Notice(it.optLong("id"), it.optString("title"), it.optString("body"), it.optString("level", "info"))
        }
        // Drop dismissed ids the panel no longer holds.
        val dismissed = prefs(context).getStringSet("dismissed", emptySet())!!
            .filter { d -> all.any { it.id.toString() == d } }.toSet()
        // Writing back the pruned set stops it from growing with ids the panel has dropped.
        prefs(context).edit().putStringSet("dismissed", dismissed).apply()
        _shown.value = all.filter { it.id.toString() !in dismissed }
        announce(context)
    }

    fun dismiss(context: Context, id: Long) {
        // The plus operator builds a new set and leaves the one getStringSet returned unchanged.
        val dismissed = prefs(context).getStringSet("dismissed", emptySet())!! + id.toString()
        prefs(context).edit().putStringSet("dismissed", dismissed).apply()
        _shown.value = _shown.value.filter { it.id != id }
    }

    fun heard(notice: Long) {
        // With latest 7, hearing 9 sets asked to 9 and refreshes; hearing 9 again does nothing.
        if (notice > latest && notice != asked) { asked = notice; Panel.refreshSoon() }
    }

    private fun announce(context: Context) {
        val newest = _shown.value.firstOrNull() ?: return
        val p = prefs(context)
        // "notified" holds the highest announced id, so with 12 stored, a newest id of 12 returns
        // here.
        if (newest.id <= p.getLong("notified", 0)) return
        // The id is stored before the permission check, so a message skipped for lack of
        // permission is never announced later.
        p.edit().putLong("notified", newest.id).apply()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED) return
        val nm = context.getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) nm.createNotificationChannel(
            NotificationChannel(CHANNEL, "Messages", NotificationManager.IMPORTANCE_DEFAULT))
        // A tap opens MainActivity with SINGLE_TOP, and auto-cancel then clears the notification.
        val tap = PendingIntent.getActivity(context, 6,
            Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        nm.notify(NOTIFY_ID, NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification).setContentTitle(newest.title)
            .setContentText(newest.body.ifBlank { "A message from Galratec." })
            .setStyle(NotificationCompat.BigTextStyle().bigText(newest.body.ifBlank { newest.title }))
            .setContentIntent(tap).setAutoCancel(true).build())
    }
}
