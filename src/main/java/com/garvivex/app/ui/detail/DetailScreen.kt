/*
 * Renders one title's detail page from DetailViewModel state: a header, playback and download
 * controls, the description, episodes, and suggestions. The view model loads by subjectId with
 * alternateFetchIds as fallbacks; until detail arrives, a spinner or the error shows instead.
 * Playback goes through detailContentPlayUrl, which builds the player id, and detailContentPlay,
 * which first passes title and episode count to onRememberTitle. Episode totals come from the
 * resolution row that matches the selected resolution, falling back to the first resource
 * detector.
 */
package com.garvivex.app.ui.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garvivex.app.data.model.MovieDetail
import com.garvivex.app.data.model.UgEpisode
import com.garvivex.app.download.DownloadSheet
import com.garvivex.app.ui.home.PosterCard
import com.garvivex.app.ui.theme.accentPrimary
import com.garvivex.app.ui.theme.bgDeep
import com.garvivex.app.ui.theme.textHigh
import com.garvivex.app.ui.theme.textLow
import com.garvivex.app.ui.theme.textMed
import kotlin.math.ceil
import kotlin.math.max

@Composable
fun DetailScreen(
    subjectId: String,
    alternateFetchIds: List<String>,
    onPlayStream: (String) -> Unit,
    onRememberTitle: (String, Int) -> Unit,
    onBackClick: () -> Unit,
) {
    val vm: DetailViewModel = viewModel()
    // Loaded once per id: coming back from the player keeps the loaded detail.
    LaunchedEffect(subjectId) { if (vm.detail.value?.subjectId != subjectId) vm.loadDetail(subjectId, alternateFetchIds) }
    val detail by vm.detail.collectAsState()
    val error by vm.error.collectAsState()
    val resolutions by vm.resolutions.collectAsState()
    val selectedResolution by vm.selectedResolution.collectAsState()
    val suggested by vm.suggested.collectAsState()
    val qualityLabels by vm.qualityLabels.collectAsState()
    // Kept across configuration changes; the index selects among subjectId followed by
    // alternateFetchIds in DetailContentItem.
    val selectedIdIndex = rememberSaveable { mutableStateOf(0) }
    val showDownloadSheet = rememberSaveable { mutableStateOf(false) }

    val d = detail
    Box(Modifier.fillMaxSize().background(bgDeep)) {
        // An error takes priority over the spinner. Back is always offered, and return@Box skips
        // everything below, the download sheet included.
        if (error != null || d == null) {
            Column(Modifier.align(Alignment.Center).padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                if (error != null) Text(error!!, color = textHigh) else CircularProgressIndicator(color = accentPrimary)
                TextButton(onClick = onBackClick) { Text("Back", color = accentPrimary) }
            }
            return@Box
        }
        // A subjectType of 2 is treated as a series.
        val isSeries = d.subjectType == 2
        // Seasons and episodes per season, worked out as DownloadSheet does.
        val totalSeasons = max(1, d.seNum ?: 0)
        val totalEpisodes = d.resourceDetectors?.firstOrNull()?.totalEpisode ?: 0
        // The total of the resolution row that matches selectedResolution; 0 when there is no
        // match or no total, which switches to the detector count on the next line.
        val rowEps = resolutions.firstOrNull { it.resolution == selectedResolution }?.totalEpisode ?: 0
        val totalEpForRes = if (rowEps > 0) rowEps else totalEpisodes
        // Episodes per season, rounded up. For example, 25 episodes over 2 seasons gives
        // ceil(12.5) = 13, and 0 known episodes gives 12. seNum below 1 or null counts as one
        // season.
        val avgEps = if (totalEpForRes > 0) max(1, ceil(totalEpForRes.toFloat() / totalSeasons).toInt()) else 12

        LazyColumn(Modifier.fillMaxSize()) {
            item { DetailHeaderItem(d, onBackClick)(this) }
            item {
                // The id list always starts with subjectId.
                DetailContentItem(
                    d, resolutions, selectedResolution, vm::selectResolution, listOf(subjectId) + alternateFetchIds,
                    isSeries, onRememberTitle, totalEpForRes, onPlayStream, selectedIdIndex, showDownloadSheet, qualityLabels
                )(this)
            }
            if (!d.description.isNullOrEmpty()) item {
                Text(d.description, color = textMed, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(20.dp, 0.dp, 20.dp, 20.dp))
            }
            // Episodes supplied with the detail win. A series without them gets the generated
            // season and episode list, and a movie without them shows neither.
            if (!d.episodes.isNullOrEmpty()) item { EpisodesItem(d, totalEpForRes, onRememberTitle, onPlayStream) }
            else if (isSeries) item {
                DetailItemContent(totalSeasons, totalEpForRes, avgEps, onRememberTitle, d, totalEpForRes, onPlayStream, selectedResolution)(this)
            }
            if (suggested.isNotEmpty()) item {
                Column(Modifier.padding(vertical = 20.dp)) {
                    Box(Modifier.padding(horizontal = 20.dp)) { SectionHeader("More Like This") }
                    LazyRow(contentPadding = PaddingValues(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Each suggested poster gets its own click action built from onPlayStream
                        // and the movie.
                        items(suggested) { m -> PosterCard(m, Modifier.width(110.dp), PlayMovieAction(onPlayStream, m)) }
                    }
                }
            }
        }
        if (showDownloadSheet.value) {
            // Receives the detector total, not the per-resolution one, plus all resolution rows.
            // Closing the sheet resets the saveable flag.
            DownloadSheet(d.title, subjectId, d.cover?.url, isSeries, totalSeasons, totalEpisodes, resolutions) { showDownloadSheet.value = false }
        }
    }
}

@Composable
fun SectionHeader(title: String) {
    Text(title, color = textHigh, style = MaterialTheme.typography.titleMedium)
}

@Composable
fun MetaDot() {
    Box(Modifier.size(3.dp).background(textLow, CircleShape))
}

@Composable
fun EpisodeRow(season: Int, episode: Int, onClick: () -> Unit) {
    // The whole row is clickable and reads like "S2 · Episode 5".
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(20.dp, 14.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Default.PlayArrow, null, Modifier.size(20.dp), accentPrimary)
        Text("S$season · Episode $episode", color = textHigh, modifier = Modifier.padding(start = 12.dp))
    }
}

@Composable
fun UgEpisodeRow(ep: UgEpisode, onClick: () -> Unit, onDownloadClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp), verticalAlignment = Alignment.CenterVertically) {
        // Only the title column plays; the trailing button downloads, so the two taps never
        // overlap. The vjname line appears only when it is non-empty.
        Column(Modifier.weight(1f).clickable(onClick = onClick).padding(vertical = 12.dp)) {
            Text(ep.title, color = textHigh)
            if (!ep.vjname.isNullOrEmpty()) Text(ep.vjname, color = textMed, style = MaterialTheme.typography.bodySmall)
        }
        IconButton(onClick = onDownloadClick) { Icon(Icons.Default.Download, "Download ${ep.title}", tint = textHigh) }
    }
}

fun updateSelectedSeason(state: MutableState<Int>, season: Int) {
    state.value = season
}

/** Remembers the title and episode count for the player, then opens it with the id. */
fun detailContentPlay(
    onSavePlayState: (String, Int) -> Unit,
    detail: MovieDetail,
    totalEpisodes: Int,
    onPlayClick: (String) -> Unit,
    playBaseUrl: String,
) {
    // The title and count are saved before navigation, so the player can read them when it opens.
    onSavePlayState(detail.title, totalEpisodes)
    onPlayClick(playBaseUrl)
}

/** The player id as PlayerViewModel.loadStream parses it: "id?season=S&episode=E&resolution=R", known parts only. */
fun detailContentPlayUrl(selectedResolution: Int?, subjectId: String, season: Int? = null, episode: Int? = null): String {
    // Missing parts are dropped. For example, (1080, "abc", 2, 5) gives
    // "abc?season=2&episode=5&resolution=1080", (null, "abc", null, 3) gives "abc?episode=3", and
    // all null gives just "abc".
    val q = listOfNotNull(season?.let { "season=$it" }, episode?.let { "episode=$it" }, selectedResolution?.let { "resolution=$it" })
    return if (q.isEmpty()) subjectId else subjectId + "?" + q.joinToString("&")
}
