/*
 * Shows the screen where the user chooses which installed apps go through the tunnel: the whole
 * device, only the picked apps, or everything except them. Settings come from Store as state, and
 * every toggle writes back through Store.updateSettings. The installed-app list loads in the
 * background and is filtered by the search text, with only the first rows drawn. When the mode,
 * the picked apps or the all-games flag change, Native refreshes the device in the running tunnel.
 * AppRow draws one app with its icon, which is loaded separately.
 */
package app.galratec.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.galratec.InstalledApp
import app.galratec.InstalledApps
import app.galratec.Native
import app.galratec.Store
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Order matches the segment labels, so a segment index maps straight to the stored appMode string.
 */
private val MODES = listOf("all", "only", "except")

@Composable
fun AppsScreen() {
  val p = LocalPalette.current
  val context = LocalContext.current
  val s by Store.settings.collectAsState()
  // Stays null until InstalledApps.list returns, and that null shows the loading text below.
  val installed by produceState<List<InstalledApp>?>(null) {
    value = InstalledApps.list(context)
  }
  var query by remember { mutableStateOf("") }
  // Caps how many rows are drawn; a new query resets it to 40 and each "Show more" tap adds 60.
  var limit by remember { mutableIntStateOf(40) }
  val mode = s.appMode

  // The first run only marks the screen as shown; later changes of the app
  // scope refresh the device in the running tunnel after a short pause.
  var mounted by remember { mutableStateOf(true) }
  LaunchedEffect(s.appMode, s.apps, s.allGames) {
    if (mounted) { mounted = false; return@LaunchedEffect }
    // Changing a key restarts the effect and cancels a pending delay, so quick toggles within 700
    // ms lead to one refresh.
    delay(700)
    if (Native.isActive()) withContext(Dispatchers.IO) { Native.refreshDevice() }
  }

  val list = installed
  val games = list?.count { it.game } ?: 0
  // Counts stored packages that are still installed, e.g. apps {a, b} with only a installed gives
  // 1; while the list is loading every stored package counts.
  val picked = s.apps.count { pkg -> list == null || list.any { it.pkg == pkg } }

  Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
    PageTitle("Apps", "Choose what goes through the bonded tunnel.")
    Segmented(
      listOf("Whole device", "Only these", "All except"),
      MODES.indexOf(mode).coerceAtLeast(0),
      { Store.updateSettings { cur -> cur.copy(appMode = MODES[it]) } },
    )
    Card(gap = 6.dp) {
      T(
        when (mode) {
          "only" -> "Only the apps you pick"
          "except" -> "Everything except the apps you pick"
          else -> "The whole device"
        },
        14.sp, FontWeight.SemiBold,
      )
      T(
        when (mode) {
          "only" -> if (picked == 0 && !(s.allGames && games > 0))
            "Pick at least one app below. Until then the whole device uses the tunnel."
            else "The rest of the phone uses Wi-Fi and mobile data as usual, so your plan's traffic goes to what matters."
          "except" -> "Handy for banking apps or streaming that should see your normal connection."
          else -> "Every app on this device uses the tunnel. Pick single apps to save your plan's traffic."
        },
        12.sp, color = p.muted, lineHeight = 17.sp,
      )
    }

    if (mode != "all") {
      if (mode == "only") Card(padding = 0.dp, gap = 0.dp) {
        SettingRow(
          "All games",
          if (games > 0) "$games on this device, and games you install later"
          else "Games you install join by themselves",
        ) {
          Toggle(s.allGames) { v -> Store.updateSettings { it.copy(allGames = v) } }
        }
      }

      Field(query, { query = it; limit = 40 }, "Search apps")

      if (list == null) T("Looking at your apps\u2026", 12.5.sp, color = p.muted)
      else {
        val q = query.trim()
        // A blank query matches every app; otherwise the label or package must contain it,
        // ignoring case.
        val filtered = list.filter {
          q.isEmpty() || it.label.contains(q, true) || it.pkg.contains(q, true)
        }
        // Uses the raw size of s.apps, so packages no longer installed still count here, unlike
        // picked.
        T(
          "${s.apps.size} picked"
            + (if (mode == "only" && s.allGames) " \u00b7 plus all games" else ""),
          11.5.sp, color = p.muted, modifier = Modifier.padding(start = 4.dp),
        )
        Card(padding = 0.dp, gap = 0.dp) {
          filtered.take(limit).forEachIndexed { i, a ->
            if (i > 0) Divider()
            // With All games in "only" mode, games show as on and cannot be toggled one by one,
            // and their entry in s.apps is left untouched.
            val locked = mode == "only" && s.allGames && a.game
            // The new set is built from cur inside updateSettings, not from the s read at
            // composition.
            AppRow(a, on = locked || a.pkg in s.apps, locked) { v ->
              Store.updateSettings { cur ->
                cur.copy(apps = if (v) cur.apps + a.pkg else cur.apps - a.pkg)
              }
            }
          }
          if (filtered.isEmpty()) T("No app matches.", 12.5.sp, color = p.muted,
            modifier = Modifier.padding(16.dp))
        }
        // E.g. 100 matches with limit 40 shows "Show 60 more"; one tap sets limit to 100 and the
        // button goes away.
        if (filtered.size > limit) Button(
          "Show ${filtered.size - limit} more", primary = true,
          modifier = Modifier.fillMaxWidth(),
        ) { limit += 60 }
      }
    }
  }
}

@Composable
private fun AppRow(app: InstalledApp, on: Boolean, locked: Boolean, onChange: (Boolean) -> Unit) {
  val p = LocalPalette.current
  val context = LocalContext.current
  // Icon size in pixels for the current density, e.g. 108 px at density 3.
  val px = with(LocalDensity.current) { 36.dp.roundToPx() }
  // Keyed on the package so the icon reloads if the row shows another app; until then the box
  // stays an empty panel.
  val bmp by produceState<Bitmap?>(null, app.pkg) {
    value = InstalledApps.icon(context, app.pkg, px)
  }
  Row(
    modifier = Modifier.fillMaxWidth()
      .let { if (locked) it else it.pressable { onChange(!on) } }
      .padding(horizontal = 14.dp, vertical = 10.dp),
    horizontalArrangement = Arrangement.spacedBy(12.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Box(Modifier.size(36.dp).clip(RoundedCornerShape(9.dp)).background(p.panel2), contentAlignment = Alignment.Center) {
      bmp?.let { Image(it.asImageBitmap(), null, modifier = Modifier.size(36.dp)) }
    }
    Column(Modifier.weight(1f)) {
      T(app.label, 14.sp, FontWeight.Medium, maxLines = 1)
      T(
        if (locked) "Game \u00b7 with All games"
        else if (app.game) "Game" else app.pkg,
        11.sp, color = p.muted, mono = !app.game, maxLines = 1,
      )
    }
    // The switch checks locked again, since it can be tapped on its own apart from the row.
    Toggle(on) { v -> if (!locked) onChange(v) }
  }
}
