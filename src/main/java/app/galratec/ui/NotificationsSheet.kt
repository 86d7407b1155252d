/*
 * Shows the notifications sheet: either the available release with its notes and actions, or an
 * up-to-date line. After that come any update error and the recent events as given. The update
 * actions reuse UpdateActions, so the download, cancel and install steps behave exactly as in the
 * update banner. The scrolling area is capped at 420 dp, so Close remains reachable.
 */
package app.galratec.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.galratec.Updater

/** The update (or "up to date") and the recent connection events, newest first. */
@Composable
fun NotificationsSheet(
    release: Updater.Release?,
    step: Updater.Step,
    error: String?,
    version: String,
    events: List<String>,
    onDownload: () -> Unit,
    onCancel: () -> Unit,
    onInstall: () -> Unit,
    onDismiss: () -> Unit,
) {
    val p = LocalPalette.current
    SheetDialog(onDismiss) {
        T("Notifications", 18.sp, FontWeight.Bold)
        // Long notes or many events scroll here, so Close stays on screen.
        Column(
            Modifier.fillMaxWidth().heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // A null release means no newer version is known, so the else branch reports the
            // installed version instead.
            if (release != null) {
                Column {
                    T("Galratec ${release.version}", 14.5.sp, FontWeight.SemiBold)
                    T("You have v$version", 11.5.sp, color = p.muted, mono = true)
                }
                // Blank notes are skipped entirely; others show trimmed, in full, unlike the
                // banner's first line.
                if (release.notes.isNotBlank()) T(release.notes.trim(), 12.5.sp, color = p.muted, lineHeight = 17.sp)
                UpdateActions(step, onDownload, onCancel, onInstall)
            } else {
                T("Galratec v$version is up to date.", 13.sp, color = p.muted)
            }
            // The error shows whether or not a release exists.
            error?.let { T(it, 12.sp, color = Color(0xFFFF4757), lineHeight = 16.sp) }
            SectionLabel("RECENT EVENTS")
            // Events show in the order received; this composable does not sort them.
            if (events.isEmpty()) T("Nothing yet.", 12.sp, color = p.muted)
            else Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                for (event in events) T(event, 11.sp, color = p.muted, mono = true, lineHeight = 15.sp)
            }
        }
        // Close sits outside the scrolling column, so long content never pushes it off screen.
        Button("Close", false, Modifier.fillMaxWidth(), onClick = onDismiss)
    }
}
