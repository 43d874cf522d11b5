/*
 * Builds the settings screen as one scrolling list of toggle rows and tappable action rows, plus
 * two dialogs and a snackbar. Each toggle starts from a value in a private shared-preferences
 * file, and every flip writes the new value to both Compose state and that file. The action rows
 * either open a web page through a VIEW intent or set a flag that shows a dialog. The
 * clear-downloads dialog deletes files and then raises a flag that a LaunchedEffect turns into a
 * snackbar. SettingsSectionHeader, ToggleRow and ActionRow are stateless building blocks that take
 * everything from their arguments.
 */
package com.garvivex.app.ui.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Hd
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.MovieFilter
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.garvivex.app.download.CineDownloadManager
import com.garvivex.app.ui.theme.accentPrimary
import com.garvivex.app.ui.theme.bgCard
import com.garvivex.app.ui.theme.bgChip
import com.garvivex.app.ui.theme.bgDeep
import com.garvivex.app.ui.theme.bgSurface
import com.garvivex.app.ui.theme.borderSubtle
import com.garvivex.app.ui.theme.borderVis
import com.garvivex.app.ui.theme.textHigh
import com.garvivex.app.ui.theme.textLow
import com.garvivex.app.ui.theme.textMed

@Composable
fun SettingsScreen() {
    val context = LocalContext.current
    // The preferences object is remembered so the lookup happens once while this screen stays in
    // composition, not on every recomposition.
    val prefs   = remember { context.getSharedPreferences("pica_settings", Context.MODE_PRIVATE) }
    // The status-bar height goes into a Spacer in the first list item, so the header starts below
    // the status bar and scrolls away with the content.
    val topPad  = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()

    // Each switch is seeded from its stored key, with the second argument as the default when the
    // key is absent. For example, autoplay reads true and HD streaming reads false on a fresh
    // install.
    var autoplayOn       by remember { mutableStateOf(prefs.getBoolean("autoplay",      true)) }
    var hdStreamingOn    by remember { mutableStateOf(prefs.getBoolean("hd_streaming",  false)) }
    var notificationsOn  by remember { mutableStateOf(prefs.getBoolean("notifications", true)) }
    var subtitlesOn      by remember { mutableStateOf(prefs.getBoolean("subtitles",     false)) }
    var showAboutDialog  by remember { mutableStateOf(false) }
    var showClearDialog  by remember { mutableStateOf(false) }
    // This one-shot flag links the delete action to the snackbar effect below. It must go back to
    // false after use, or a second clear would set true on top of true and no new snackbar would
    // appear.
    var clearDoneToast   by remember { mutableStateOf(false) }

    val snackState = remember { SnackbarHostState() }
    // Keyed on the flag, the effect restarts whenever the flag changes. When it is true, it shows
    // the message and suspends until the snackbar goes away, then resets the flag. That reset
    // restarts the effect once more with false, which does nothing.
    LaunchedEffect(clearDoneToast) {
        if (clearDoneToast) {
            snackState.showSnackbar("Downloads cleared successfully")
            clearDoneToast = false
        }
    }

    // A Box is used so the snackbar host can be stacked over the list and pinned to the bottom.
    Box(modifier = Modifier.fillMaxSize()) {
        // The 100dp bottom content padding lets the last rows scroll clear of the bottom strip,
        // where the snackbar is lifted 96dp.
        LazyColumn(
            modifier = Modifier.fillMaxSize().background(bgDeep),
            contentPadding = PaddingValues(bottom = 100.dp)
        ) {
            item {
                Spacer(Modifier.height(topPad))
                PageHeader(title = "Settings", subtitle = "Customize your experience")
            }

            // ── Playback ──────────────────────────────────────────────────
            item { SettingsSectionHeader("Playback") }
            // The toggle handlers all follow the same pattern. They update the state first so the
            // switch redraws at once, then store the value with apply(), which commits to memory
            // right away and writes to disk in the background without blocking the UI thread.
            item {
                ToggleRow(
                    icon     = Icons.Default.MovieFilter,
                    title    = "Autoplay",
                    subtitle = "Automatically play next episode",
                    checked  = autoplayOn,
                    onToggle = { v -> autoplayOn = v; prefs.edit().putBoolean("autoplay", v).apply() }
                )
            }
            item {
                ToggleRow(
                    icon     = Icons.Default.Hd,
                    title    = "HD Streaming",
                    subtitle = "Prefer 1080p when available",
                    checked  = hdStreamingOn,
                    onToggle = { v -> hdStreamingOn = v; prefs.edit().putBoolean("hd_streaming", v).apply() }
                )
            }
            item {
                ToggleRow(
                    icon     = Icons.Default.Subtitles,
                    title    = "Subtitles",
                    subtitle = "Enable subtitles when available",
                    checked  = subtitlesOn,
                    onToggle = { v -> subtitlesOn = v; prefs.edit().putBoolean("subtitles", v).apply() }
                )
            }

            // ── Notifications ─────────────────────────────────────────────
            item { SettingsSectionHeader("Notifications") }
            item {
                ToggleRow(
                    icon     = Icons.Default.Notifications,
                    title    = "Notifications",
                    subtitle = "New releases & recommendations",
                    checked  = notificationsOn,
                    onToggle = { v -> notificationsOn = v; prefs.edit().putBoolean("notifications", v).apply() }
                )
            }

            // ── Storage ───────────────────────────────────────────────────
            item { SettingsSectionHeader("Storage") }
            // This row opens only a confirmation dialog; the actual deletion waits for the confirm
            // button.
            item {
                ActionRow(
                    icon     = Icons.Default.Download,
                    title    = "Clear Downloads",
                    subtitle = "Remove all downloaded shows",
                    onClick  = { showClearDialog = true }
                )
            }

            // ── App ───────────────────────────────────────────────────────
            item { SettingsSectionHeader("App") }
            // These rows hand a fixed web address to whichever installed app handles VIEW intents
            // for it, using the composition's context.
            item {
                ActionRow(
                    icon     = Icons.Default.HelpOutline,
                    title    = "Help & Support",
                    subtitle = "Get help with playback issues",
                    onClick  = {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://video-app.example")))
                    }
                )
            }
            item {
                ActionRow(
                    icon     = Icons.Default.Menu,
                    title    = "Terms of Service",
                    subtitle = "Review our terms",
                    onClick  = {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://video-app.example/tos")))
                    }
                )
            }
            item {
                ActionRow(
                    icon     = Icons.Default.Lock,
                    title    = "Privacy Policy",
                    subtitle = "How we handle your data",
                    onClick  = {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://video-app.example/privacy")))
                    }
                )
            }
            item {
                ActionRow(
                    icon     = Icons.Default.Info,
                    title    = "About PicaMovies",
                    subtitle = "Version 1.0.0",
                    onClick  = { showAboutDialog = true }
                )
            }
            // The share row is built by creating a ShareRowItem with the context and calling its
            // Content() inside a with-scope, so Content runs with that object as its receiver.
            item { with(ShareRowItem(context)) { Content() } }
        }

        // The host is declared after the list inside the Box, so it draws on top of the list
        // items.
        SnackbarHost(
            hostState = snackState,
            modifier  = Modifier.align(Alignment.BottomCenter).padding(bottom = 96.dp)
        )
    }

    // ── About dialog ──────────────────────────────────────────────────────────
    if (showAboutDialog) {
        // The Dialog opens its own window, so its position after the Box in the composition does
        // not affect where it appears. Tapping outside or pressing back clears the flag and
        // removes it.
        Dialog(onDismissRequest = { showAboutDialog = false }) {
            Column(
                modifier = Modifier
                    .background(bgSurface, RoundedCornerShape(4.dp))
                    .border(1.dp, borderVis, RoundedCornerShape(4.dp))
                    .padding(28.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // A 64dp rounded square with a radial gradient from the accent colour to a fixed
                // colour acts as a text logo.
                Box(
                    modifier = Modifier
                        .size(64.dp)
                        .background(
                            Brush.radialGradient(listOf(accentPrimary, Color(0xFF8B0000))),
                            RoundedCornerShape(4.dp)
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Text("PICA", color = bgDeep, fontSize = 14.sp, fontWeight = FontWeight.Black)
                }
                Spacer(Modifier.height(16.dp))
                Text("PicaMovies", color = textHigh, fontSize = 20.sp, fontWeight = FontWeight.Black)
                Text("Version 1.0.0", color = textMed, modifier = Modifier.padding(top = 4.dp), style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(16.dp))
                Text(
                    "Stream the world. Movies, series, and kids content — all in one place.",
                    color = textMed,
                    modifier = Modifier.padding(horizontal = 8.dp),
                    style = MaterialTheme.typography.bodySmall
                )
                Spacer(Modifier.height(8.dp))
                Text("video-app.example", color = accentPrimary, style = MaterialTheme.typography.labelMedium)
                Spacer(Modifier.height(20.dp))
                // This button only clears the flag. The shaped background fills the full width, so
                // it reads as a solid accent bar.
                TextButton(
                    onClick = { showAboutDialog = false },
                    modifier = Modifier.fillMaxWidth().background(accentPrimary, RoundedCornerShape(4.dp))
                ) { Text("Got it", color = bgDeep, fontWeight = FontWeight.SemiBold) }
            }
        }
    }

    // ── Clear downloads dialog ─────────────────────────────────────────────────
    if (showClearDialog) {
        // Confirming closes the dialog first and then does the work. The target folder is a
        // subfolder of the app-specific external Movies directory, or of filesDir/Movies when
        // getExternalFilesDir returns null. Only the folder's direct entries are passed to delete,
        // each boolean result is ignored, and a null from listFiles skips the loop.
        // CineDownloadManager.cancelAll() is called next. Setting clearDoneToast last starts the
        // snackbar effect.
        AlertDialog(
            onDismissRequest = { showClearDialog = false },
            title = { Text("Clear Downloads", color = textHigh, fontWeight = FontWeight.Bold) },
            text = { Text("This will permanently delete all downloaded files. This cannot be undone.", color = textMed) },
            confirmButton = {
                TextButton(onClick = {
                    showClearDialog = false
                    val dir = (context.getExternalFilesDir(Environment.DIRECTORY_MOVIES)
                        ?: context.filesDir.resolve("Movies")).resolve("PicaMovies")
                    if (dir.exists()) dir.listFiles()?.forEach { it.delete() }
                    CineDownloadManager.cancelAll()
                    clearDoneToast = true
                }) { Text("Delete", color = Color(0xFFFF5252)) }
            },
            dismissButton = {
                TextButton(onClick = { showClearDialog = false }) { Text("Cancel", color = textMed) }
            },
            containerColor = bgSurface,
            tonalElevation = 0.dp
        )
    }
}

// ── Section header ────────────────────────────────────────────────────────────
@Composable
private fun SettingsSectionHeader(title: String) {
    // uppercase() ignores the device locale, so "Playback" always renders as "PLAYBACK".
    Text(
        text = title.uppercase(),
        color = textMed,
        style = MaterialTheme.typography.labelMedium,
        modifier = Modifier.padding(start = 20.dp, end = 20.dp, top = 22.dp, bottom = 8.dp)
    )
}

// ── Toggle row ────────────────────────────────────────────────────────────────
@Composable
internal fun ToggleRow(icon: ImageVector, title: String, subtitle: String, checked: Boolean, onToggle: (Boolean) -> Unit) {
    // The order of modifiers matters here. The first padding is an outer margin, so the card
    // background and border start inside it, and the last padding spaces the content from the card
    // edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp, vertical = 4.dp)
            .background(bgCard, RoundedCornerShape(4.dp))
            .border(1.dp, borderSubtle, RoundedCornerShape(4.dp))
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon has a null content description, so screen readers skip it and announce the
        // title text instead.
        Box(
            modifier = Modifier.size(40.dp).background(bgChip, RoundedCornerShape(4.dp)),
            contentAlignment = Alignment.Center
        ) { Icon(icon, null, Modifier.size(20.dp), tint = accentPrimary) }
        Spacer(Modifier.width(14.dp))
        // The weight makes the text column take all leftover width, which keeps the switch pressed
        // against the right edge whatever the title length.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = textHigh, style = MaterialTheme.typography.titleSmall)
            Text(subtitle, color = textMed, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 2.dp))
        }
        // Only the switch reacts to taps, not the whole row. onCheckedChange passes the requested
        // new value, and the row shows it only once the caller feeds it back through checked.
        Switch(
            checked = checked,
            onCheckedChange = onToggle,
            colors = SwitchDefaults.colors(
                checkedThumbColor = bgDeep,
                checkedTrackColor = accentPrimary,
                uncheckedThumbColor = textMed,
                uncheckedTrackColor = bgChip
            )
        )
    }
}

// ── Action row ────────────────────────────────────────────────────────────────
@Composable
internal fun ActionRow(icon: ImageVector, title: String, subtitle: String, onClick: () -> Unit = {}) {
    // The interaction source is remembered so the clickable keeps the same one across
    // recompositions. With indication set to null, pressing the row shows no ripple or highlight.
    val interaction = remember { MutableInteractionSource() }
    // Compared with ToggleRow, clip comes after the border and before clickable, so the tappable
    // area starts inside the outer margin and lies within the rounded card. The final padding is
    // applied after clickable, so taps on that inner spacing still count.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp, vertical = 4.dp)
            .background(bgCard, RoundedCornerShape(4.dp))
            .border(1.dp, borderSubtle, RoundedCornerShape(4.dp))
            .clip(RoundedCornerShape(4.dp))
            .clickable(interactionSource = interaction, indication = null) { onClick() }
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier.size(40.dp).background(bgChip, RoundedCornerShape(4.dp)),
            contentAlignment = Alignment.Center
        ) { Icon(icon, null, Modifier.size(20.dp), tint = accentPrimary) }
        Spacer(Modifier.width(14.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = textHigh, style = MaterialTheme.typography.titleSmall)
            Text(subtitle, color = textMed, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 2.dp))
        }
        // The trailing chevron is decorative and uses the lowest-emphasis text colour. It marks
        // the row as navigable, in place of a switch.
        Icon(Icons.Default.KeyboardArrowRight, null, Modifier.size(20.dp), tint = textLow)
    }
}
