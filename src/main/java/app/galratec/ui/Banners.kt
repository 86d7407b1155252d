/*
 * Builds the banners shown above the pages and the helpers behind them. accountBanner decides the
 * account message and its urgency, using timeLeft for the countdown text. rememberGraceLeft feeds
 * it milliseconds from Panel.graceEndsAt, ticking once a second. MessageBanner shows a panel
 * notice with a dismiss action. UpdateBanner wraps UpdateActions, which steps through Idle,
 * Downloading, Ready and Installing and is also used by the notifications sheet.
 */
package app.galratec.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.galratec.Account
import app.galratec.Notice
import app.galratec.Panel
import app.galratec.Updater
import kotlinx.coroutines.delay

private val Danger = Color(0xFFFF4757)

@Composable
fun AccountBanner(text: String, urgent: Boolean, onClick: () -> Unit) {
    val p = LocalPalette.current
    val tint = if (urgent) Danger else p.acc
    Card(border = tint.copy(alpha = 0.55f), onClick = onClick) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            IconBadge(Icons.alert, tint)
            T(text, 13.sp, FontWeight.SemiBold, lineHeight = 18.sp, modifier = Modifier.weight(1f))
            Icon(Icons.chevron, p.muted, 16.dp)
        }
    }
}

/** The account banner's text and whether it is urgent, or null when there is nothing to say. */
fun accountBanner(account: Account, graceLeft: Long?): Pair<String, Boolean>? {
    // A block takes precedence over grace. A blank block message falls back to the generic text.
    account.blocked?.let { return it.second.ifBlank { "This account is blocked." } to true }
    if (graceLeft == null) return null
    // The banner is urgent under one day: 86,400,000 ms is 24 × 60 × 60 × 1000.
    return "Your plan has ended · ${timeLeft(graceLeft)} to renew" to (graceLeft < 86_400_000L)
}

/** "2 days left", "5 h left" or "12 min left"; partial minutes count as a whole one. */
internal fun timeLeft(ms: Long): String {
    // This rounds up to whole minutes. For example, 61,000 ms gives (61,000 + 59,999) / 60,000 =
    // 2, and 0 ms gives 0.
    val minutes = (ms + 59_999) / 60_000
    return when {
        // The count is whole days, truncated: 2,999 minutes gives 2999 / 1440 = 2 days. Exactly
        // one day uses the singular.
        minutes >= 1440 -> (minutes / 1440).let { "$it day${if (it == 1L) "" else "s"} left" }
        // From 60 to 1,439 minutes the result shows truncated hours, so 119 minutes reads "1 h
        // left".
        minutes >= 60 -> "${minutes / 60} h left"
        else -> "$minutes min left"
    }
}

/** Milliseconds left in the grace window, ticking once a second; null when not in grace. */
@Composable
fun rememberGraceLeft(): Long? {
    val endsAt by Panel.graceEndsAt.collectAsState()
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The effect is keyed on whether grace is active, not on endsAt itself. It restarts when grace
    // begins or ends. A changed end time is still picked up, because the return reads endsAt
    // directly.
    LaunchedEffect(endsAt != null) {
        while (endsAt != null) {
            now = System.currentTimeMillis()
            delay(1_000)
        }
    }
    // A grace end already past reads as 0 ms, which timeLeft shows as "0 min left".
    return endsAt?.let { (it - now).coerceAtLeast(0) }
}

@Composable
fun MessageBanner(notice: Notice, onDismiss: () -> Unit) {
    val p = LocalPalette.current
    // Any level other than "info" or "warning" gets the danger red.
    val tint = when (notice.level) {
        "info" -> p.acc
        "warning" -> Color(0xFFF5B942)
        else -> Danger
    }
    Card {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            IconBadge(if (notice.level == "info") Icons.bell else Icons.alert, tint)
            Column(Modifier.weight(1f)) {
                T(notice.title, 14.sp, FontWeight.SemiBold)
                if (notice.body.isNotBlank()) T(notice.body, 12.5.sp, color = p.muted, lineHeight = 17.sp,
                    modifier = Modifier.padding(top = 2.dp))
            }
            T("Dismiss", 12.5.sp, FontWeight.SemiBold, p.muted,
                modifier = Modifier.pressable(onClick = onDismiss).padding(4.dp))
        }
    }
}

@Composable
fun UpdateBanner(
    release: Updater.Release,
    step: Updater.Step,
    onDownload: () -> Unit,
    onCancel: () -> Unit,
    onInstall: () -> Unit,
    onMore: () -> Unit,
) {
    val p = LocalPalette.current
    Card(border = p.acc.copy(alpha = 0.55f), gap = 12.dp) {
        Row(
            Modifier.fillMaxWidth().pressable(onClick = onMore),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconBadge(Icons.bell, p.acc)
            Column(Modifier.weight(1f)) {
                T("Update available · v${release.version}", 14.sp, FontWeight.SemiBold)
                // Only the first non-blank line of the release notes shows, trimmed and cut to one
                // line.
                release.notes.lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() }?.let {
                    T(it, 12.sp, color = p.muted, maxLines = 1, modifier = Modifier.padding(top = 2.dp))
                }
            }
            Icon(Icons.chevron, p.muted, 16.dp)
        }
        UpdateActions(step, onDownload, onCancel, onInstall)
    }
}

/** What can be done with an update at this step; shared by the banner and the notifications sheet. */
@Composable
internal fun UpdateActions(step: Updater.Step, onDownload: () -> Unit, onCancel: () -> Unit, onInstall: () -> Unit) {
    val p = LocalPalette.current
    when (step) {
        Updater.Step.Idle -> Button("Download", true, Modifier.fillMaxWidth(), onClick = onDownload)
        is Updater.Step.Downloading -> Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Bar(step.progress, p.acc)
                // Progress is a fraction, so 0.375 shows as "Downloading · 37%" after truncation.
                T("Downloading · ${(step.progress * 100).toInt()}%", 11.5.sp, color = p.muted, mono = true)
            }
            Button("Cancel", false, Modifier.width(110.dp), onClick = onCancel)
        }
        Updater.Step.Ready -> Button("Install", true, Modifier.fillMaxWidth(), onClick = onInstall)
        Updater.Step.Installing -> Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Spinner(p.muted)
            T("Installing…", 13.sp, color = p.muted)
        }
    }
}
