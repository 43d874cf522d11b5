/*
 * Shows a modal bottom sheet where the user picks a quality and, for a series, what part of it to
 * download, then starts that download. A `step` string switches between a resolution list and a
 * scope picker. A movie never leaves the resolution step and enqueues one DownloadItem through
 * DownloadRepo. A series moves on to the scope step and calls startScopedDownload with the chosen
 * season, episode and episode counts derived from totals. A `downloading` flag disables the action
 * button and shows a spinner while the launched coroutine runs, and onDismiss closes the sheet
 * after a call succeeds.
 */
package com.garvivex.app.download

import android.widget.Toast
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvivex.app.data.model.DownloadItem
import com.garvivex.app.data.model.ResolutionRow
import com.garvivex.app.ui.theme.*
import kotlinx.coroutines.launch
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * Download bottom sheet.
 *
 * Steps:
 *   1. "resolution"  — choose quality (always shown for movies; first step for TV).
 *   2. "scope"       — for series only: pick one episode / whole season / all seasons.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DownloadSheet(
    title: String,
    subjectId: String,
    posterUrl: String?,
    isSeries: Boolean,
    totalSeasons: Int,
    totalEpisodes: Int,
    resolutions: List<ResolutionRow>,
    onDismiss: () -> Unit,
) {
    // Context used both for the movie-branch Toast and for the repository and scoped-download
    // calls.
    val ctx = LocalContext.current
    // The scope belongs to this composition, so a download coroutine still running when the sheet
    // leaves composition is cancelled with it.
    val scope = rememberCoroutineScope()
    // Skipping the partially expanded state makes the sheet open at full height rather than
    // stopping halfway.
    val sheetState: SheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Only ever compared with "resolution". Any other value, in practice "scope", shows the scope
    // step, and only for a series.
    var step by remember { mutableStateOf("resolution") }
    // Starts on the first offered resolution. With an empty list it falls back to 720, but the
    // Continue/Download button is then disabled by canProceed.
    var selectedResolution by remember { mutableStateOf(resolutions.firstOrNull()?.resolution ?: 720) }
    // True while a launched download call runs. It disables the action button so a second tap
    // cannot start a duplicate request.
    var downloading by remember { mutableStateOf(false) }

    // Series-scope picker state
    var scopeMode by remember { mutableStateOf("episode") }   // "episode" | "season" | "all"
    // Season and episode numbers are one-based, matching the ranges the pickers iterate.
    var selSeason by remember { mutableStateOf(1) }
    // Reset to 1 whenever a season is tapped. It is clamped when leaving the resolution step, so
    // it never points past the estimated episode count.
    var selEpisode by remember { mutableStateOf(1) }

    // Null when the selected resolution is not in the list, for example the 720 fallback with no
    // rows. The total then comes from totalEpisodes.
    val selectedRow = resolutions.firstOrNull { it.resolution == selectedResolution }
    // Prefers the selected row's positive totalEpisode and otherwise uses the totalEpisodes
    // argument. The `!!` relies on the positive check just before it.
    val totalEpForRes: Int = if ((selectedRow?.totalEpisode ?: 0) > 0) selectedRow!!.totalEpisode!! else totalEpisodes
    // Even split rounded up, for example 25 episodes over 3 seasons gives ceil(8.33) = 9 per
    // season. When either count is zero or less, the estimate falls back to 12.
    val avgPerSeason = if (totalSeasons > 0 && totalEpForRes > 0)
                            max(1, ceil(totalEpForRes.toFloat() / totalSeasons).toInt())
                       else 12
    // The last season takes the remainder, for example 25 − 9 × 2 = 7. With 5 episodes over 4
    // seasons the average is 2 and the remainder 5 − 6 = −1, which max clamps to 1. Every other
    // season gets the average.
    val episodesThisSeason = if (selSeason == totalSeasons && totalEpForRes > 0) max(1, totalEpForRes - avgPerSeason * (totalSeasons - 1))
                             else avgPerSeason

    // Swiping the sheet away or tapping outside calls onDismiss, and so does the end of a
    // successful download. The caller decides whether the sheet stays shown.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = bgCard,
        dragHandle = { BottomSheetDefaults.DragHandle(color = textLow) },
    ) {
        // Scrolling lets long season and episode lists fit. animateContentSize smooths the height
        // change when the step or scope mode switches.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp).padding(bottom = 40.dp)
                .animateContentSize()
        ) {
            // Header
            Row(Modifier.padding(bottom = 20.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Download, contentDescription = null, modifier = Modifier.size(22.dp), tint = accentPrimary)
                Spacer(Modifier.width(10.dp))
                Column {
                    Text("Download", color = textHigh, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Text(title, color = textMed, fontSize = 13.sp, maxLines = 1)
                }
            }

            when {
                // The scope step needs isSeries, so a movie always renders the resolution branch
                // below.
                step != "resolution" && isSeries -> {
                    // Going back keeps scopeMode, selSeason and selEpisode. Returning to the scope
                    // step shows the earlier choices, with the episode clamped again.
                    TextButton(
                        onClick = { step = "resolution" }, modifier = Modifier.padding(bottom = 4.dp)
                    ) { Text("← Back", color = textMed, fontSize = 13.sp) }
                    Text("What to Download", color = textMed, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(bottom = 12.dp))
                    // Each Triple is the scopeMode id, the title and the subtitle. The "all"
                    // subtitle reflects the episode total for the chosen quality.
                    listOf(
                        Triple("episode", "Single Episode", "Download one specific episode"),
                        Triple("season",  "Entire Season",  "Download all episodes in a season"),
                        Triple("all",     "All Seasons",    "Download the complete series ($totalEpForRes eps)"),
                    ).forEach { (id, lbl, sub) ->
                        val selected = scopeMode == id
                        // The whole row and its radio button both set scopeMode. The row has no
                        // ripple, and the radio button gives the visual feedback.
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .padding(bottom = 8.dp)
                                .background(if (selected) accentPrimary.copy(alpha = 0.10f) else Color.Transparent, RoundedCornerShape(4.dp))
                                .border(1.dp, if (selected) accentPrimary else borderVis, RoundedCornerShape(4.dp))
                                .clip(RoundedCornerShape(4.dp))
                                .clickable(interactionSource = MutableInteractionSource(), indication = null) { scopeMode = id }
                                .padding(horizontal = 16.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Sets the same scopeMode as the row's click, so tapping either one
                            // gives the same result.
                            RadioButton(
                                selected = selected,
                                onClick = { scopeMode = id },
                                colors = RadioButtonDefaults.colors(selectedColor = accentPrimary, unselectedColor = textLow),
                            )
                            Spacer(Modifier.width(10.dp))
                            Column {
                                Text(lbl, color = textHigh, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                                Text(sub, color = textMed, fontSize = 12.sp)
                            }
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                    // The season list serves both "episode" and "season" modes. "all" covers every
                    // season, so it needs no season choice.
                    if (scopeMode == "episode" || scopeMode == "season") {
                        Text("Season", color = textMed, fontSize = 12.sp, modifier = Modifier.padding(bottom = 8.dp))
                        // Lists seasons 1 through totalSeasons, and at least one row even when
                        // totalSeasons is zero or less.
                        Column(Modifier.fillMaxWidth().background(bgDeep, RoundedCornerShape(4.dp))) {
                            (1..max(1, totalSeasons)).forEach { s ->
                                val sel = selSeason == s
                                // Tapping a season also resets the episode to 1, because the new
                                // season's estimated count can be smaller than the old selection.
                                Row(
                                    Modifier
                                        .fillMaxWidth()
                                        .clickable { selSeason = s; selEpisode = 1 }
                                        .background(if (sel) accentPrimary.copy(alpha = 0.15f) else Color.Transparent)
                                        .padding(horizontal = 16.dp, vertical = 11.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // A same-size spacer stands in for the check icon so
                                    // unselected labels line up with the selected one.
                                    if (sel) Icon(Icons.Default.Check, null, Modifier.size(16.dp), tint = accentPrimary)
                                    else Spacer(Modifier.size(16.dp))
                                    Spacer(Modifier.width(10.dp))
                                    Text("Season $s", color = if (sel) textHigh else textMed, fontSize = 14.sp)
                                }
                            }
                        }
                        Spacer(Modifier.height(10.dp))
                    }
                    if (scopeMode == "episode") {
                        // The shown count is the per-season estimate, not a figure reported per
                        // season.
                        Text("Episode  ($episodesThisSeason available)", color = textMed, fontSize = 12.sp, modifier = Modifier.padding(bottom = 8.dp))
                        Column(Modifier.fillMaxWidth().background(bgDeep, RoundedCornerShape(4.dp))) {
                            (1..max(1, episodesThisSeason)).forEach { e ->
                                val sel = selEpisode == e
                                // Episode rows only set selEpisode. The range above makes at least
                                // Episode 1 selectable even when the estimate is small.
                                Row(
                                    Modifier
                                        .fillMaxWidth()
                                        .clickable { selEpisode = e }
                                        .background(if (sel) accentPrimary.copy(alpha = 0.15f) else Color.Transparent)
                                        .padding(horizontal = 16.dp, vertical = 11.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    if (sel) Icon(Icons.Default.Check, null, Modifier.size(16.dp), tint = accentPrimary)
                                    else Spacer(Modifier.size(16.dp))
                                    Spacer(Modifier.width(10.dp))
                                    Text("Episode $e", color = if (sel) textHigh else textMed, fontSize = 14.sp)
                                }
                            }
                        }
                        Spacer(Modifier.height(10.dp))
                    }

                    // Summary of exactly what will be requested. padStart gives two digits, for
                    // example season 1, episode 5 at 720 shows "S01 · E05 · 720p". Numbers of
                    // three or more digits print in full.
                    val label = when (scopeMode) {
                        "episode" -> "S${selSeason.toString().padStart(2, '0')} · E${selEpisode.toString().padStart(2, '0')} · ${selectedResolution}p"
                        "season"  -> "Season $selSeason · $episodesThisSeason episodes · ${selectedResolution}p"
                        else      -> "All $totalSeasons seasons · $totalEpForRes episodes · ${selectedResolution}p"
                    }
                    Text(label, color = accentPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium, modifier = Modifier.padding(bottom = 12.dp))
                    // The button label follows scopeMode, and "all" shows the same totalEpForRes
                    // as the subtitle.
                    Button(
                        onClick = {
                            scope.launch {
                                // Set before the suspend call so the button disables and shows the
                                // spinner on the next recomposition.
                                downloading = true
                                try {
                                    // Receives the same derived avgPerSeason, episodesThisSeason
                                    // and totalEpForRes that the labels show, so the request
                                    // matches the summary text.
                                    startScopedDownload(
                                        ctx = ctx,
                                        title = title, subjectId = subjectId, posterUrl = posterUrl,
                                        scopeMode = scopeMode, selSeason = selSeason, selEpisode = selEpisode,
                                        totalEpForRes = totalEpForRes, avgPerSeason = avgPerSeason,
                                        selectedResolution = selectedResolution,
                                        totalSeasons = totalSeasons, epsThisSeason = episodesThisSeason,
                                    )
                                    // Reached only when startScopedDownload returns normally. This
                                    // branch has no catch, so an exception skips onDismiss and the
                                    // finally still clears downloading.
                                    onDismiss()
                                } finally { downloading = false }
                            }
                        },
                        enabled = !downloading,
                        modifier = Modifier.fillMaxWidth().height(52.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = accentPrimary),
                        shape = RoundedCornerShape(4.dp),
                    ) {
                        // The spinner replaces the label while a request is in flight. It is drawn
                        // in black to contrast with the accent button.
                        if (downloading) CircularProgressIndicator(Modifier.size(18.dp), color = Color.Black, strokeWidth = 2.dp)
                        else Text(
                            when (scopeMode) {
                                "episode" -> "Download Episode"
                                "season"  -> "Download Season $selSeason"
                                else      -> "Download $totalEpForRes Episodes"
                            },
                            color = Color.Black, fontWeight = FontWeight.Bold
                        )
                    }
                }

                else -> {
                    // Resolution step
                    Text("Choose Quality", color = textMed, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(bottom = 12.dp))
                    // One selectable card per offered resolution, in list order. Tapping the card
                    // or its radio updates selectedResolution and with it the derived episode
                    // counts.
                    resolutions.forEach { row ->
                        val selected = selectedResolution == row.resolution
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .padding(bottom = 8.dp)
                                .background(if (selected) accentPrimary.copy(alpha = 0.10f) else Color.Transparent, RoundedCornerShape(4.dp))
                                .border(1.dp, if (selected) accentPrimary else borderVis, RoundedCornerShape(4.dp))
                                .clip(RoundedCornerShape(4.dp))
                                .clickable(interactionSource = MutableInteractionSource(), indication = null) { selectedResolution = row.resolution }
                                .padding(horizontal = 16.dp, vertical = 14.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Mirrors the card's click so both targets choose the same resolution.
                            RadioButton(selected = selected, onClick = { selectedResolution = row.resolution },
                                colors = RadioButtonDefaults.colors(selectedColor = accentPrimary, unselectedColor = textLow))
                            Spacer(Modifier.width(10.dp))
                            // weight(1f) lets the label column take the free width and pushes the
                            // resolution badge to the right edge.
                            Column(Modifier.weight(1f)) {
                                Text(row.label, color = textHigh, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                                // The episode line appears only when the row reports a positive
                                // count. Rows without one fall back to totalEpisodes in the
                                // calculations above.
                                if ((row.totalEpisode ?: 0) > 0) Text("${row.totalEpisode} episodes", color = textMed, fontSize = 12.sp)
                            }
                            // Three badge tiers by threshold, for example 2160 and 1080 share the
                            // first, 720 gets the second, and 480 falls to the third.
                            val badgeColor = when {
                                row.resolution >= 1080 -> Color(0xFF2196F3)
                                row.resolution >= 720  -> Color(0xFF4CAF50)
                                else                   -> Color(0xFF607D8B)
                            }
                            Text("${row.resolution}p",
                                modifier = Modifier.background(badgeColor, RoundedCornerShape(4.dp)).padding(horizontal = 8.dp, vertical = 3.dp),
                                color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                    // Also false with no resolutions, which prevents both the movie download and
                    // the move to the scope step.
                    val canProceed = !downloading && resolutions.isNotEmpty()
                    // For a series this button only switches step. The clamp uses
                    // episodesThisSeason as computed for the currently selected resolution.
                    Button(
                        onClick = {
                            // An episode past the count at this quality falls back to its last one.
                            if (isSeries) { step = "scope"; selEpisode = min(selEpisode, episodesThisSeason) } else {
                                // Movie path. The enqueue runs in the composition scope with the
                                // same downloading guard as the scoped download.
                                scope.launch {
                                    downloading = true
                                    try {
                                        // The id joins subjectId, "_m_" and the resolution, for
                                        // example "42_m_720", so one movie at one quality always
                                        // yields the same id. movieId becomes 0 when subjectId is
                                        // not numeric. The file name keeps only letters, digits,
                                        // spaces, underscores and hyphens, for example
                                        // "Spider-Man: Home" becomes "Spider-Man Home_720p.mp4".
                                        val item = DownloadItem(
                                            id = "${subjectId}_m_$selectedResolution",
                                            movieId = subjectId.toLongOrNull() ?: 0L,
                                            quality = "${selectedResolution}p",
                                            language = "English",
                                            fileName = "${title.replace(Regex("[^a-zA-Z0-9 _-]"), "").trim()}_${selectedResolution}p.mp4",
                                            status = "queued",
                                            progress = 0f,
                                            title = title,
                                            posterUrl = posterUrl,
                                            addedMs = System.currentTimeMillis(),
                                            resolution = selectedResolution,
                                        )
                                        // Hands the queued item to DownloadRepo with this context.
                                        DownloadRepo.enqueue(ctx, item)
                                        // Closes the sheet only after enqueue returns without
                                        // throwing.
                                        onDismiss()
                                    } catch (e: Exception) {
                                        // Failures leave the sheet open with the same selection,
                                        // so the user can tap Download again once downloading
                                        // resets.
                                        Toast.makeText(ctx, "Error: ${e.message}", Toast.LENGTH_LONG).show()
                                    } finally { downloading = false }
                                }
                            }
                        },
                        enabled = canProceed,
                        modifier = Modifier.fillMaxWidth().height(52.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = accentPrimary),
                        shape = RoundedCornerShape(4.dp),
                    ) {
                        // The label says "Continue →" for a series because this button leads to
                        // the scope step instead of downloading.
                        if (downloading) CircularProgressIndicator(Modifier.size(18.dp), color = Color.Black, strokeWidth = 2.dp)
                        else Text(if (isSeries) "Continue →" else "Download", color = Color.Black, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}
